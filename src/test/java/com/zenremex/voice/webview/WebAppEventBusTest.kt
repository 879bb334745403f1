/*
 * Checks WebAppEventBus's buffering against a WebView whose scripts are recorded. Events emitted
 * before markReady are held, only the newest 64 of them, and are flushed in order on markReady.
 * Events held after markLoading are dropped by detach. Each assertion first idles the main looper
 * so that anything the bus posted has run.
 */
package com.zenremex.voice.webview

import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.zenremex.voice.RecordingWebView
import com.zenremex.voice.emitted
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebAppEventBusTest {
    @Test
    fun buffersUntilReadyKeepsTheNewest64AndForgetsThemOnDetach() {
        // The recorded scripts are cleared first so only this test's count.
        RecordingWebView.scripts.clear()
        val view = WebView(ApplicationProvider.getApplicationContext())
        val bus = WebAppEventBus()
        bus.attach(view)
        repeat(70) { bus.emit("e", jsonField("n", "$it")) }
        ShadowLooper.idleMainLooper()
        // Before markReady nothing reaches the view.
        assertEquals(emptyList<String>(), emitted())
        bus.markReady()
        bus.emit("now", "{}")
        ShadowLooper.idleMainLooper()
        // 70 buffered events minus the oldest 6 leaves 64, events 6 to 69, followed by the one
        // emitted after ready.
        assertEquals((6 until 70).map { """e {"n":"$it"}""" } + "now {}", emitted())

        bus.markLoading()
        // Emitted while loading, so it is held rather than delivered.
        bus.emit("stale", "{}")
        ShadowLooper.idleMainLooper()
        bus.detach()
        bus.attach(view)
        bus.markReady()
        ShadowLooper.idleMainLooper()
        // Still 65, which is 64 plus "now": the stale event was dropped by detach and not
        // delivered on the new markReady.
        assertEquals(65, emitted().size)
    }
}
