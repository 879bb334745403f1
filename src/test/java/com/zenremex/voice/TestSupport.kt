package com.zenremex.voice

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import org.robolectric.Shadows.shadowOf

fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/** Waits until prepare() has run and the WebView has loaded the bundle's entry. */
fun AndroidComposeTestRule<*, MainActivity>.awaitPage(): WebView {
    waitUntil(10_000) { findWebView(activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
    return findWebView(activity.window.decorView)!!
}
