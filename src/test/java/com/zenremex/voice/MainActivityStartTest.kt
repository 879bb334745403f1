/*
 * A single Robolectric test of a clean start. It checks that the built-in bundle is copied to
 * current, that the WebView loads it, that the native bridge is attached and its shim injected,
 * and that the voice card is on screen. It then draws the window into target/start-screen.png and
 * prints every text node on screen.
 */
package com.zenremex.voice

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The start: also the README's start command, which draws the screen into target/start-screen.png. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // The stub servers start once for the class, before any activity launches.
        @JvmStatic @BeforeClass fun startStubs() = StubServer.start()
    }

    @Test
    fun startsWithVoiceCardAndBuiltInBundle() {
        val webView = rule.awaitPage()
        val current = File(rule.activity.filesDir, "bundle/current/index.html")
        assertTrue(current.isFile)
        assertEquals(current.toURI().toString(), shadowOf(webView).lastLoadedUrl)
        // AgiNativeRaw is the raw Java interface. The script injected when the page finishes wraps
        // it as window.AgiNative.
        assertTrue(shadowOf(webView).getJavascriptInterface("AgiNativeRaw") != null)
        webView.webViewClient.onPageFinished(webView, current.toURI().toString())
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.AgiNative = {"))
        rule.onNodeWithText("Voice debug").assertExists()

        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // An empty substring matches every node that has text, so this prints all visible text.
        rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen text: $it") }
        }
        println("screen drawn to target/start-screen.png; web app at ${shadowOf(webView).lastLoadedUrl}")
    }
}
