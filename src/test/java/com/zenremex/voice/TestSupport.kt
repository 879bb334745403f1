/*
 * Shared test support. Robolectric shadows record, in static lists, the text-to-speech engines
 * made, the recognizer that last started listening, and the scripts and URLs each WebView handles.
 * Helpers decode emitted events, reset that state, find the WebView, wait while advancing the main
 * looper, and call bridge methods by reflection. The recordings live in companion objects and
 * outlast each test, so freshStart must run before the activity of every test that reads them.
 */
package com.zenremex.voice

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import android.net.Uri
import android.os.Looper
import java.time.Duration
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSpeechRecognizerImpl
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/** Keeps every TextToSpeech made, in order: the voice card's first, then the web app's. */
@Implements(TextToSpeech::class)
class RecordingTextToSpeech : ShadowTextToSpeech() {
    @RealObject private lateinit var real: TextToSpeech

    @Implementation
    override fun __constructor__(context: Context?, listener: TextToSpeech.OnInitListener?, engine: String?,
        packageName: String?, useFallback: Boolean) {
        super.__constructor__(context, listener, engine, packageName, useFallback)
        // real is the TextToSpeech under construction, and it is recorded after the shadow's own
        // setup.
        made += real
    }

    companion object {
        val made = mutableListOf<TextToSpeech>()
    }
}

/** Remembers the SpeechRecognizer (SDK 35's SpeechRecognizerImpl) that started listening last. */
@Implements(className = "android.speech.SpeechRecognizerImpl")
class RecordingSpeechRecognizer : ShadowSpeechRecognizerImpl() {
    @RealObject private lateinit var real: SpeechRecognizer

    @Implementation
    override fun startListening(intent: Intent?) {
        super.startListening(intent)
        // Only a recognizer that has started listening is kept, and a later start replaces the
        // earlier one.
        listening = real
    }

    companion object {
        var listening: SpeechRecognizer? = null
    }
}

/** Keeps every script that a WebView evaluates and every URL it loads. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // Scripts and URLs are recorded after the shadow handles them, so the shadow's own
        // last-value getters keep working.
        scripts += script
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        loads += url
    }

    companion object {
        val scripts = mutableListOf<String>()
        val loads = mutableListOf<String>()
    }
}

/**
 * Example: the script __agiEmit("stt:partial","{\"text\":\"he\"}") matches. Parsing both groups as
 * one JSON array unescapes them to stt:partial {"text":"he"}. Only the first call in each script
 * is found.
 */
private val EMIT = Regex("""__agiEmit\(("[^"]*"),("(?:[^"\\]|\\.)*")\)""")

/** The events sent to pages so far, each as "name payload". */
fun emitted(): List<String> = RecordingWebView.scripts.mapNotNull { EMIT.find(it) }
    .map { JSONArray("[${it.groupValues[1]},${it.groupValues[2]}]").let { a -> "${a.getString(0)} ${a.getString(1)}" } }

/**
 * Requires some recognizer to have started listening since freshStart; otherwise the !! throws.
 */
fun shadowOfListening(): ShadowSpeechRecognizer = Shadow.extract(RecordingSpeechRecognizer.listening!!)

/**
 * Builds the results bundle a recognizer hands to its listener, with the given text as the only
 * hypothesis.
 */
fun results(text: String) =
    android.os.Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

/** Forgets earlier engines and makes speech recognition available; done before the activity starts. */
val freshStart = object : ExternalResource() { override fun before() {
    // Static recordings persist between tests in the same JVM, so they are cleared before each
    // activity launch.
    RecordingTextToSpeech.made.clear()
    RecordingSpeechRecognizer.listening = null
    RecordingWebView.scripts.clear()
    RecordingWebView.loads.clear()
    // Registers a service that answers the RecognitionService interface, so the package manager
    // finds a recognition service. addServiceIfNotPresent adds it only once across tests.
    val cn = ComponentName("com.example.asr", "com.example.asr.Service")
    val pm = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
    pm.addServiceIfNotPresent(cn)
    pm.addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
} }

/**
 * Depth-first search that returns the first WebView found, or null when none is attached, as after
 * the failure screen replaces it.
 */
fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/** Waits for [done], letting the main looper's clock run so that work resumed on it goes on. */
fun AndroidComposeTestRule<*, *>.await(done: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

/** Waits until prepare() has run and the WebView has loaded the bundle's entry; [finish] ends that load. */
fun AndroidComposeTestRule<*, MainActivity>.awaitPage(finish: Boolean = false): WebView {
    // Each poll goes through await, which advances the main looper by 20 ms, so the start-up work
    // resumed on it can finish.
    await { findWebView(activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
    val page = findWebView(activity.window.decorView)!!
    // onPageFinished is called by hand here, and that call is what makes the client inject its
    // script.
    if (finish) runOnUiThread { page.webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl) }
    return page
}

/** Calls a method of the page's AgiNativeRaw object, as the shim does, and parses the envelope. */
fun WebView.bridge(name: String, vararg args: Any?): JSONObject {
    // The raw interface object registered under AgiNativeRaw.
    val raw = shadowOf(this).getJavascriptInterface("AgiNativeRaw")
    // The first public method with that name is taken, so the arguments must match its Java
    // parameter types, for example Double for rate and pitch and Int for limit. A wrong count or
    // type makes invoke throw.
    val method = raw.javaClass.methods.first { it.name == name }
    // Every bridge method returns a JSON envelope string holding ok and either value or error.
    return JSONObject(method.invoke(raw, *args) as String)
}

/** The WebView provider's part of parseResult, which Robolectric lacks: the chosen Uri, if any. */
@Implements(WebChromeClient.FileChooserParams::class)
class WebViewProviderFileChooserParams {
    companion object {
        /**
         * Only RESULT_OK with data gives a one-element array; a cancel or missing data gives null.
         */
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
