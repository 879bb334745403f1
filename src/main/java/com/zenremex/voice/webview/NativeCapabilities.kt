/*
 * Declares the native operations this web view layer uses: speech output and input with their
 * state strings, bundle and shell version numbers, checking for and applying an update, and a
 * blocking image pick.
 */
package com.zenremex.voice.webview

import android.net.Uri

/**
 * 原生能力边界：TTS / STT、版本、更新与图片选择。
 */
internal interface NativeCapabilities {
  fun ttsState(): String
  fun sttState(): String
  fun speak(text: String, rate: Float, pitch: Float)
  fun stopSpeaking()
  fun startListening()
  fun stopListening()

  // --- 版本 -----------------------------------------------
  fun bundleVersion(): Int
  fun shellVersionCode(): Int

  // --- 应用更新 -------------------------------------------
  fun checkUpdate()
  fun hasPendingUpdate(): Boolean
  fun applyUpdate()

  // --- IM 图片选择器（阻塞） -----------------------
  /** 阻塞等待用户选择图片，返回其 URI（可能为 null）。 */
  @Throws(InterruptedException::class)
  fun pickImageUri(): Uri?
}
