package com.zenremex.voice.tts

/** TTS 引擎生命周期状态。 */
enum class TtsState { INITIALIZING, READY, SPEAKING, UNAVAILABLE }
