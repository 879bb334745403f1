/*
 * Wraps the platform text-to-speech engine and exposes its lifecycle as Compose-observable state.
 * The constructor starts the engine asynchronously, and its init callback chooses a language,
 * attaches the progress listener and moves state to READY, or to UNAVAILABLE on failure. After
 * that, speak replaces whatever is queued, and the listener moves state between SPEAKING and
 * READY. rememberTtsController ties one instance to the composition and releases the engine when
 * it leaves.
 */
package com.zenremex.voice.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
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
 * 系统级语音合成引擎控制器。使用手机已安装的系统 TTS 引擎播报文本，
 * 仅通过 [speak] 接收文本。本类持有引擎实例。
 */
class TtsController(context: Context, initEngine: Boolean = true) {

    /**
     * Stays INITIALIZING until the engine callback runs, so UI reading it recomposes when the
     * engine becomes usable.
     */
    var state: TtsState by mutableStateOf(TtsState.INITIALIZING)
        private set

    /** 当前系统引擎包名；引擎不可用时为空。 */
    var engineLabel: String by mutableStateOf("")
        private set

    private var engine: TextToSpeech? = null

    init {
        if (!initEngine) {
            state = TtsState.UNAVAILABLE
        } else {
            engine = TextToSpeech(context.applicationContext) { status -> onEngineInit(status) }
        }
    }

    private fun onEngineInit(status: Int) {
        val tts = engine
        // A null engine here means release already ran, so a late init callback leaves the
        // controller UNAVAILABLE.
        if (status != TextToSpeech.SUCCESS || tts == null) {
            state = TtsState.UNAVAILABLE
            return
        }
        // 首选系统中文语音；不支持时回退到设备默认语言
        val langResult = tts.setLanguage(Locale.SIMPLIFIED_CHINESE)
        // Other results, such as available or country-available, keep simplified Chinese.
        if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setLanguage(Locale.getDefault())
        }
        engineLabel = tts.defaultEngine ?: "system"
        tts.setOnUtteranceProgressListener(progressListener)
        state = TtsState.READY
    }

    /**
     * Every callback sets state regardless of utteranceId; errors return to READY so the UI is not
     * stuck in SPEAKING.
     */
    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) { state = TtsState.SPEAKING }
        override fun onDone(utteranceId: String?) { state = TtsState.READY }
        override fun onError(utteranceId: String?) { state = TtsState.READY }
        override fun onError(utteranceId: String?, errorCode: Int) { state = TtsState.READY }
    }

    /**
     * 播报一段文本；引擎不可用或文本为空白时忽略。
     *
     * @param speechRate 语速倍率。
     * @param pitch 音调倍率。
     */
    fun speak(text: String, speechRate: Float, pitch: Float) {
        val tts = engine ?: return
        if (state == TtsState.UNAVAILABLE) return
        if (text.isBlank()) return
        tts.setSpeechRate(speechRate)
        tts.setPitch(pitch)
        // QUEUE_FLUSH drops any current or queued utterance, so only the latest text plays, always
        // under the same id.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
    }

    /** 停止当前播报。 */
    fun stop() {
        engine?.stop()
        // Resets state at once rather than waiting for a listener callback.
        if (state == TtsState.SPEAKING) state = TtsState.READY
    }

    /** 释放引擎（离开组合时由 rememberTtsController 调用）。 */
    fun release() {
        engine?.stop()
        engine?.shutdown()
        // Once released, speak and stop become no-ops, while state keeps its last value.
        engine = null
    }

    private companion object {
        const val UTTERANCE_ID = "agi-voice-utterance"
    }
}

/**
 * 记住一个 [TtsController]，离开组合时释放其引擎。在预览（检查）模式下不创建
 * 系统 TTS 引擎，返回一个处于 UNAVAILABLE 状态的控制器实例。
 */
@Composable
fun rememberTtsController(): TtsController {
    val context = LocalContext.current
    val inspecting = LocalInspectionMode.current
    // remember has no keys, so the inspection flag is read only on first composition.
    val controller = remember { TtsController(context, initEngine = !inspecting) }
    DisposableEffect(controller) {
        onDispose { controller.release() }
    }
    return controller
}
