/*
 * Hosts a bundled web app in a WebView inside Compose and links it to native text-to-speech,
 * speech recognition, an image picker, a file chooser and bundle update tasks through a JavaScript
 * interface object. On start the BundleManager is prepared and its entry URL stored; until then a
 * spinner shows, and repeated main-frame load errors end in a failure screen with a retry button.
 * Changes in controller state reach the page as single-field JSON strings passed to the event bus.
 * The WebView's update block loads only when the URL or the reload token differs from what was
 * last loaded, so bumping the token reloads the same URL.
 */
package com.zenremex.voice.webview

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.zenremex.voice.R
import com.zenremex.voice.stt.SttController
import com.zenremex.voice.stt.SttState
import com.zenremex.voice.stt.rememberSttController
import com.zenremex.voice.tts.TtsController
import com.zenremex.voice.tts.rememberTtsController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * Caps automatic recoveries after main-frame errors: with 2, the first two errors each trigger
 * reloadAfterError and the third shows the failure screen.
 */
private const val MAX_ROLLBACK_TRIES: Int = 2

/**
 * Five minutes, passed to imagePicker.await as the longest time pickImageUri waits for a picked
 * image.
 */
private const val IMAGE_PICK_TIMEOUT_MILLIS: Long = 300_000

@Composable
fun WebAppScreen(modifier: Modifier = Modifier) {
    // In a Compose preview or inspection pass, a placeholder text is shown and the function
    // returns before any controller, launcher or WebView is created.
    if (LocalInspectionMode.current) {
        WebAppMessage(
            text = stringResource(R.string.webapp_preview),
            modifier = modifier,
        )
        return
    }
    val context: Context = LocalContext.current
    val tts: TtsController = rememberTtsController()
    val stt: SttController = rememberSttController()

    val scope: CoroutineScope = rememberCoroutineScope()
    // Keyed on context, so a new context gives a new BundleManager and re-reads the shell version,
    // while the bus and load state survive.
    val manager: BundleManager = remember(context) { BundleManager(context) }
    val bus: WebAppEventBus = remember { WebAppEventBus() }
    // Holds the URL and token last passed to loadUrl, so the update block can skip loads across
    // recompositions.
    val loadState: WebViewLoadState = remember { WebViewLoadState() }
    val shellVersion: Int = remember(context) { readShellVersionCode(context) }
    // Stays null until the LaunchedEffect below sets it; while null the loading spinner is shown
    // instead of the WebView.
    val entryUrl = remember { mutableStateOf<String?>(null) }
    val reloadToken = remember { mutableIntStateOf(0) }
    val loadFailed = remember { mutableStateOf(false) }
    // Counts automatic reloads since the last manual retry; only the retry button resets it to 0.
    val retryCount = remember { mutableIntStateOf(0) }

    // Receives the answer to the RECORD_AUDIO request: granted starts listening, denied sends an
    // STT error event carrying the localized message.
    val micLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted: Boolean ->
        if (granted) {
            beginListening(tts = tts, stt = stt, bus = bus)
        } else {
            bus.emit(EVENT_STT_ERROR, jsonField("message", permissionDeniedMessage(context)))
        }
    }

    val fileChooserHolder = remember { FileChooserHolder() }
    // The pending callback is taken and the holder cleared before delivery, so each page callback
    // is answered at most once.
    val chooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback: ValueCallback<Array<Uri>?>? = fileChooserHolder.callback
        fileChooserHolder.callback = null
        callback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
        )
    }

    val imagePicker = remember { ImagePickCoordinator() }
    // GetContent yields a null Uri when the user cancels, and that null is delivered to the
    // coordinator as well.
    val imagePickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri -> imagePicker.deliver(uri) }

    // The object handed to JsBridge; it is rebuilt only when manager or shellVersion changes and
    // otherwise keeps the controllers, launchers and scope it captured.
    val capabilities = remember(manager, shellVersion) {
        object : NativeCapabilities {
            override fun speak(text: String, rate: Float, pitch: Float) {
                tts.speak(text, rate, pitch)
            }
            override fun stopSpeaking() { tts.stop() }
            override fun ttsState(): String = tts.state.name
            /**
             * Listening starts at once if the microphone permission is already held; otherwise the
             * system request runs and micLauncher's result decides.
             */
            override fun startListening() {
                val granted: Boolean = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    beginListening(tts = tts, stt = stt, bus = bus)
                } else {
                    micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
            override fun stopListening() { stt.stop() }
            override fun sttState(): String = stt.state.name
            override fun shellVersionCode(): Int = shellVersion
            override fun bundleVersion(): Int = manager.currentVersion
            /**
             * Both update calls return immediately; the work runs in the composition's coroutine
             * scope and results reach the page through the bus, and applyUpdate gets entryUrl and
             * reloadToken so it can change what the WebView loads.
             */
            override fun checkUpdate() {
                scope.launch { checkUpdateTask(manager, shellVersion, bus) }
            }
            override fun applyUpdate() {
                scope.launch { applyUpdateTask(manager, bus, entryUrl, reloadToken) }
            }
            override fun hasPendingUpdate(): Boolean = manager.hasStagedUpdate()
            override fun pickImageUri(): Uri? {
                // Called off the main thread; the picker itself must be launched on the main looper.
                val launchHandler: Handler = Handler(Looper.getMainLooper())
                return imagePicker.await(IMAGE_PICK_TIMEOUT_MILLIS) {
                    launchHandler.post { imagePickLauncher.launch("image/*") }
                }
            }
        }
    }
    // prepare must finish before entryUrl is read; reportBundle runs as a child coroutine so it
    // does not hold up that step.
    LaunchedEffect(manager) {
        manager.prepare()
        entryUrl.value = manager.entryUrl()
        launch { reportBundle(manager, shellVersion, bus) }
    }
    // Each effect reruns when its key changes and forwards the new value; the partial-text and
    // error effects skip blank strings so clearing them sends no event.
    LaunchedEffect(tts.state) { bus.emit(EVENT_TTS_STATE, jsonField("state", tts.state.name)) }
    LaunchedEffect(stt.state) { bus.emit(EVENT_STT_STATE, jsonField("state", stt.state.name)) }
    LaunchedEffect(stt.partialText) {
        if (stt.partialText.isNotBlank()) {
            bus.emit(EVENT_STT_PARTIAL, jsonField("text", stt.partialText))
        }
    }
    LaunchedEffect(stt.errorMessage) {
        if (stt.errorMessage.isNotBlank()) {
            bus.emit(EVENT_STT_ERROR, jsonField("message", stt.errorMessage))
        }
    }

    // Retry clears the flag and the counter and bumps the token, so the update block reloads even
    // when the URL is unchanged.
    if (loadFailed.value) {
        WebAppFailure(
            onRetry = {
                loadFailed.value = false
                retryCount.intValue = 0
                reloadToken.intValue = reloadToken.intValue + 1
            },
            modifier = modifier,
        )
        return
    }
    val url: String? = entryUrl.value
    if (url == null) {
        WebAppLoading(modifier = modifier)
        return
    }

    // With retryCount 0 or 1 the count rises and a reload is launched; when it has reached 2 the
    // failure screen is shown instead.
    val onMainFrameError: () -> Unit = {
        val atLimit: Boolean = retryCount.intValue >= MAX_ROLLBACK_TRIES
        if (atLimit) {
            loadFailed.value = true
        } else {
            retryCount.intValue = retryCount.intValue + 1
            scope.launch { reloadAfterError(manager, entryUrl, reloadToken, loadFailed) }
        }
    }

    // The factory applies settings, the start script, the bridge and both clients before attaching
    // the bus; the first loadUrl happens only in the update block.
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { ctx ->
            val webView: WebView = WebView(ctx)
            webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            applySecureSettings(webView)
            installStartupScript(webView)
            webView.addJavascriptInterface(
                JsBridge(ctx, capabilities),
                BRIDGE_OBJECT_NAME,
            )
            webView.webViewClient = createWebViewClient(bus, onMainFrameError)
            webView.webChromeClient = createFileChooserChromeClient(fileChooserHolder) { intent ->
                chooserLauncher.launch(intent)
            }
            bus.attach(webView)
            webView
        },
        update = { webView: WebView ->
            val target: String? = entryUrl.value
            val needsLoad: Boolean = target != null
                && (loadState.loadedUrl != target || loadState.token != reloadToken.intValue)
            if (needsLoad) {
                // URL and token are recorded before loading, so a recomposition during the load
                // does not start it again.
                loadState.loadedUrl = target
                loadState.token = reloadToken.intValue
                // Any callback the old page left pending is flushed, since the new page cannot
                // receive it.
                fileChooserHolder.flush()
                bus.markLoading()
                webView.loadUrl(target)
            }
        },
        onRelease = { webView: WebView ->
            fileChooserHolder.flush()
            bus.detach()
            webView.stopLoading()
            webView.destroy()
        },
    )
}

/**
 * A start request is ignored while recognition is LISTENING or PROCESSING; speech output is
 * stopped before recognition begins, and each final text is emitted as an STT result event.
 */
private fun beginListening(tts: TtsController, stt: SttController, bus: WebAppEventBus) {
    val busy: Boolean = stt.state == SttState.LISTENING || stt.state == SttState.PROCESSING
    if (!busy) {
        tts.stop()
        stt.start { text: String -> bus.emit(EVENT_STT_RESULT, jsonField("text", text)) }
    }
}

/**
 * The long version code is narrowed to Int, and 0 is returned if the package lookup fails.
 */
private fun readShellVersionCode(context: Context): Int {
    try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info).toInt()
    } catch (notFound: PackageManager.NameNotFoundException) {
        return 0
    }
}

@Composable
private fun WebAppLoading(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

@Composable
private fun WebAppMessage(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Shows two fixed texts and a button that calls onRetry.
 */
@Composable
private fun WebAppFailure(onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.webapp_load_failed),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.webapp_load_failed_hint),
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(onClick = onRetry) {
            Text(text = stringResource(R.string.webapp_retry))
        }
    }
}

/**
 * JavaScript and DOM storage are on; file: pages may load but file: URLs get no file-scheme or
 * universal access, content: URLs are off, media may play without a gesture, the cache is not
 * used, and new windows are refused.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun applySecureSettings(webView: WebView) {
    val settings: WebSettings = webView.settings
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.allowFileAccessFromFileURLs = false
    settings.allowUniversalAccessFromFileURLs = false
    settings.allowFileAccess = true
    settings.allowContentAccess = false
    settings.mediaPlaybackRequiresUserGesture = false
    settings.cacheMode = WebSettings.LOAD_NO_CACHE
    settings.setSupportMultipleWindows(false)
    settings.javaScriptCanOpenWindowsAutomatically = false
    webView.isVerticalScrollBarEnabled = false
    webView.overScrollMode = View.OVER_SCROLL_NEVER
}

@SuppressLint("JavascriptInterface")
private fun installStartupScript(webView: WebView) {
    // When the WebView supports document-start scripts, the shim is injected for every origin
    // ("*"); otherwise only the evaluateJavascript calls in the client run it.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        WebViewCompat.addDocumentStartJavaScript(
            webView,
            BRIDGE_SHIM_JS,
            setOf("*"),
        )
    }
}

private fun createWebViewClient(bus: WebAppEventBus, onMainFrameError: () -> Unit): WebViewClient {
    return object : WebViewClient() {
        @SuppressLint("JavascriptInterface")
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // The shim also runs on every page start and finish, in addition to any document-start
            // injection, so a page can run it more than once.
            view.evaluateJavascript(BRIDGE_SHIM_JS, null)
        }
        @SuppressLint("JavascriptInterface")
        override fun onPageFinished(view: WebView, url: String?) {
            view.evaluateJavascript(BRIDGE_SHIM_JS, null)
            // The bus is marked ready only after the shim has been evaluated on the finished page.
            bus.markReady()
        }
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Only main-frame failures count toward retries; errors on subresources are ignored.
            if (request.isForMainFrame) onMainFrameError()
        }
        // Only file: navigation stays inside the WebView; every other scheme is blocked.
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean = request.url.scheme?.lowercase(Locale.ROOT) != "file"
    }
}

private fun createFileChooserChromeClient(
    holder: FileChooserHolder,
    launch: (Intent) -> Unit,
): WebChromeClient {
    return object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>?>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // A callback still pending from an earlier request is flushed first, since the WebView
            // expects each one to be answered.
            holder.flush()
            holder.callback = filePathCallback
            return try {
                launch(fileChooserParams.createIntent())
                true
            } catch (noActivity: ActivityNotFoundException) {
                // With no activity to handle the intent, the callback is cleared and answered with
                // null, and false is returned.
                holder.callback = null
                filePathCallback.onReceiveValue(null)
                false
            }
        }
    }
}

/**
 * Builds a one-key object with JSONObject escaping the value, e.g. jsonField("state", "IDLE")
 * gives {"state":"IDLE"}.
 */
internal fun jsonField(key: String, value: String): String {
    return JSONObject().put(key, value).toString()
}

/**
 * Reads the localized text sent with the STT error event when the microphone permission is denied.
 */
private fun permissionDeniedMessage(context: Context): String {
    return context.getString(R.string.stt_permission_denied)
}
