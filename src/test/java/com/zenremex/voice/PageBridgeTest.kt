/*
 * Robolectric tests of the page bridge calls. They cover speech with rate and pitch clamping,
 * recognition events and the permission denial path. They also cover the device id, clipboard,
 * versions and toasts, and the WebView file chooser, including its answer on a main-frame error.
 * Calls go through bridge(), and events are read back from the recorded scripts through emitted().
 */
package com.zenremex.voice

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(freshStart).around(compose)

    @Test
    fun pageSpeechAndRecognitionWithEvents() {
        val page = compose.awaitPage(finish = true)
        // Whitespace-only text is refused before it reaches the engine.
        assertEquals("empty text", page.bridge("ttsSpeak", " ", 1.0, 1.0).getString("error"))
        assertTrue(page.bridge("ttsSpeak", "hi", 3.0, 0.1).getBoolean("ok"))
        compose.waitForIdle()
        val engine = RecordingTextToSpeech.made.last()
        assertEquals("hi", Shadow.extract<ShadowTextToSpeech>(engine).lastSpokenText)
        val params = ReflectionHelpers.getField<Bundle>(engine, "mParams")
        // Rate 3.0 and pitch 0.1 lie outside 0.5..2. The engine params read 200 and 50, which are
        // 2.0 and 0.5 times 100, so both values were clamped.
        assertEquals(200 to 50, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE) to params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
        // The state still reads INITIALIZING here, even though the speak call was accepted.
        assertEquals("INITIALIZING", page.bridge("ttsGetState").getString("value"))

        // With the mic granted, sttStart begins listening at once, and RecordingSpeechRecognizer
        // then holds the recognizer so the test can trigger results on it.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        page.bridge("sttStart")
        compose.waitForIdle()
        assertEquals("LISTENING", page.bridge("sttGetState").getString("value"))
        shadowOfListening().triggerOnPartialResults(results("he"))
        compose.waitForIdle()
        shadowOfListening().triggerOnResults(results("hello"))
        compose.waitForIdle()
        // containsAll ignores order and any other events. On failure, the message lists everything
        // that was emitted.
        assertTrue(emitted().toString(), emitted().containsAll(listOf("""tts:state {"state":"INITIALIZING"}""",
            """stt:state {"state":"LISTENING"}""", """stt:partial {"text":"he"}""", """stt:result {"text":"hello"}""",
            """stt:state {"state":"IDLE"}""")))

        // With the mic denied, sttStart asks for permission. The test answers the request as
        // denied and expects the error event to be emitted last.
        shadowOf(compose.activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        page.bridge("sttStart")
        compose.waitForIdle()
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitForIdle()
        assertEquals("""stt:error {"message":"Microphone permission denied"}""", emitted().last())
    }

    @Test
    fun deviceAndAppCalls() {
        val page = compose.awaitPage()
        val id = page.bridge("deviceGetId").getString("value")
        assertTrue(id.isNotBlank())
        // A second call returns the same id, the one stored on first use.
        assertEquals(id, page.bridge("deviceGetId").getString("value"))
        page.bridge("deviceCopyToClipboard", "copied")
        // A fresh install reports shell 1 and the built-in bundle 0.
        assertEquals("""{"shell":1,"bundle":0}""", page.bridge("appGetVersions").getJSONObject("value").toString())
        // A blank toast is refused with ok false.
        assertFalse(page.bridge("appToast", " ").getBoolean("ok"))
        page.bridge("appToast", "hello")
        // Clipboard and toast are checked only after waitForIdle has let the posted UI work run.
        compose.waitForIdle()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        assertEquals("copied", clipboard!!.primaryClip!!.getItemAt(0).text)
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserReturnsTheChosenFileAndNullOnReload() {
        val page = compose.awaitPage()
        // chosen starts as an empty array, not null, so the later wait can tell when the callback
        // has received null.
        var chosen: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>?> { chosen = it }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        compose.runOnUiThread { page.webChromeClient!!.onShowFileChooser(page, callback, params) }
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val uri = Uri.parse("content://files/1")
        // A RESULT_OK with data reaches the callback as a one-element array, through the
        // parseResult shadow.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        assertArrayEquals(arrayOf(uri), chosen)

        compose.runOnUiThread { page.webChromeClient!!.onShowFileChooser(page, callback, params) }
        // A chooser still open when the main frame fails is answered with null.
        compose.runOnUiThread { page.webViewClient.onReceivedError(page, mainFrameRequest(page), loadError) }
        compose.await { chosen == null }
    }
}

/**
 * Builds a main-frame GET request for the page's last loaded URL, so the WebView client treats an
 * error on it as a failure of the page itself.
 */
fun mainFrameRequest(page: android.webkit.WebView) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(shadowOf(page).lastLoadedUrl)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * A fixed file-not-found error that the tests report for the main frame.
 */
val loadError = object : WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND
    override fun getDescription() = "missing"
}
