/*
 * Wraps the platform SpeechRecognizer in a controller whose state, partial text and error message
 * are Compose state that the UI can observe. start stores the final-text callback, clears old text
 * and launches free-form Simplified Chinese recognition that asks for partial results and one
 * final candidate. Listener callbacks then move state from LISTENING through PROCESSING back to
 * IDLE, and the callback runs only for a non-blank final result. stop keeps the result, cancel
 * discards it, and release destroys the recognizer. UNAVAILABLE is set only during construction,
 * and no later call leaves it.
 */
package com.zenremex.voice.stt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import java.util.Locale

/**
 * 语音输入控制器：封装系统 SpeechRecognizer，识别出的最终文字交给调用方。
 *
 * 系统识别引擎不可用或创建失败时状态为 [SttState.UNAVAILABLE]；
 * 识别出错时给出一句提示（[errorMessage]）而非静默空结果。
 */
class SttController(context: Context, initEngine: Boolean = true) {
    var state by mutableStateOf(SttState.IDLE)  // 初始 IDLE，init 中再判引擎是否可用
        private set

    /** 识别过程中的中间结果。空串表示无中间结果。 */
    var partialText by mutableStateOf("")
        private set

    /** 识别失败或启动失败时的一句提示。开始新一次识别时清空。 */
    var errorMessage by mutableStateOf("")
        private set

    /**
     * Replaced by each start call; neither cancel nor release clears it.
     */
    private var onResult: ((String) -> Unit)? = null

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) { state = SttState.LISTENING }
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        // The guard stops a state already reset to IDLE, for example by cancel, from being moved
        // to PROCESSING.
        override fun onEndOfSpeech() {
            // 仅在仍处于录音状态时转入 PROCESSING
            if (state == SttState.LISTENING) state = SttState.PROCESSING
        }

        // The stored callback is kept but not invoked, so an error ends the session with only
        // errorMessage set.
        override fun onError(error: Int) {
            partialText = ""
            errorMessage = describeError(error)
            state = SttState.IDLE
        }

        // A null bundle or an empty list gives "", which still resets to IDLE but skips the
        // callback. State becomes IDLE before the callback runs, so the callback may call start
        // again without being rejected.
        override fun onResults(results: Bundle?) {
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            partialText = ""
            state = SttState.IDLE
            if (text.isNotBlank()) onResult?.invoke(text)
        }

        // Blank partials are ignored, so the last non-blank partial stays visible.
        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            if (text.isNotBlank()) partialText = text
        }
    }

    /**
     * It is null when the engine is unavailable, when creation failed, or after release. start
     * then returns without doing anything.
     */
    private var recognizer: SpeechRecognizer? = null

    // init 必须放在 listener 与 recognizer 声明之后：Kotlin 初始化按文本顺序执行，
    // init 内 createSpeechRecognizer 依赖 listener
    init {
        // A false initEngine skips the engine check entirely, which is what preview mode passes.
        if (!initEngine || !SpeechRecognizer.isRecognitionAvailable(context)) {
            state = SttState.UNAVAILABLE
        } else {
            recognizer = try {
                SpeechRecognizer.createSpeechRecognizer(context.applicationContext).apply {
                    setRecognitionListener(listener)
                }
            } catch (e: RuntimeException) {
                // 引擎创建失败；退成不可用
                state = SttState.UNAVAILABLE
                null
            }
        }
    }

    fun start(onFinal: (String) -> Unit) {
        val r = recognizer ?: return
        // A second start during a session is ignored. Calling start from IDLE after an error or a
        // result begins a new session.
        if (state == SttState.LISTENING || state == SttState.PROCESSING) return
        onResult = onFinal
        errorMessage = ""
        partialText = ""
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.SIMPLIFIED_CHINESE.toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        state = SttState.LISTENING  // 立即占位给用户反馈，不等 onReadyForSpeech
        try {
            r.startListening(intent)
        } catch (e: RuntimeException) {
            // startListening 抛异常时退回 IDLE 并提示，而不让异常外抛
            state = SttState.IDLE
            // The exception class name is appended, for example "(SecurityException)".
            errorMessage = "语音识别启动失败，请重试（${e.javaClass.simpleName}）"
        }
    }

    /** 收尾录音（不丢弃结果），让识别器正常结束并回调。 */
    fun stop() {
        try { recognizer?.stopListening() } catch (_: RuntimeException) { /* 安全忽略 */ }
        // Stays PROCESSING until onResults or onError returns it to IDLE. From IDLE the state is
        // unchanged.
        if (state == SttState.LISTENING) state = SttState.PROCESSING
    }

    /** 取消：丢弃本次录音，不回调结果。 */
    fun cancel() {
        try { recognizer?.cancel() } catch (_: RuntimeException) { /* 安全忽略 */ }
        partialText = ""
        // UNAVAILABLE is kept so that cancel cannot make a missing engine look usable.
        if (state != SttState.UNAVAILABLE) state = SttState.IDLE
    }

    /** 彻底释放识别器。 */
    fun release() {
        try {
            recognizer?.cancel()
            recognizer?.destroy()
        } catch (_: RuntimeException) { /* 安全忽略 */ }
        // State is left as it is, but start becomes a no-op from here on.
        recognizer = null
    }

    /**
     * Unlisted codes fall back to a message that shows the raw number.
     */
    private fun describeError(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NO_MATCH -> "没听清，请再说一遍"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有检测到说话"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "网络超时"
        SpeechRecognizer.ERROR_NETWORK -> "网络错误（当前识别引擎需要联网）"
        SpeechRecognizer.ERROR_AUDIO -> "录音出错，检查麦克风是否被其它应用占用"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "识别服务正忙，稍后再试"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "没有麦克风权限"
        SpeechRecognizer.ERROR_SERVER -> "识别服务端错误"
        SpeechRecognizer.ERROR_CLIENT -> "客户端错误"
        else -> "识别失败（错误码 $error）"
    }
}

/** 取一个识别器控制器，离开作用域时释放。预览模式下不创建识别器。 */
@Composable
fun rememberSttController(): SttController {
    val context = LocalContext.current
    val isInspection = LocalInspectionMode.current
    // remember has no keys, so the context and inspection flag from the first composition are used
    // for the controller's whole life.
    val ctrl = remember { SttController(context, !isInspection) }
    // Keyed on ctrl, so the recognizer is released when this leaves composition.
    DisposableEffect(ctrl) { onDispose { ctrl.release() } }
    return ctrl
}
