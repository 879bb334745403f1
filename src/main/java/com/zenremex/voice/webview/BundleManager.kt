package com.zenremex.voice.webview

/**
 * HTTPS, so it passes isSecureUrl.
 */
const val DEFAULT_VERSION_URL = "https://bundles.example/bundle/version.json"

// Event names for shell-to-page notifications.
const val EVENT_TTS_STATE = "tts:state"
const val EVENT_STT_PARTIAL = "stt:partial"
const val EVENT_STT_RESULT = "stt:result"
const val EVENT_STT_STATE = "stt:state"
const val EVENT_STT_ERROR = "stt:error"
const val EVENT_UPDATE_AVAILABLE = "update:available"
const val EVENT_UPDATE_READY = "update:ready"
const val EVENT_UPDATE_PROGRESS = "update:progress"
const val EVENT_UPDATE_FAILED = "update:failed"
