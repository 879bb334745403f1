@file:JvmName("TtsControllerKt")

package com.zenremex.voice.tts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode

/**
 * 记住一个 [TtsController]，离开组合时释放其引擎。在预览（检查）模式下不创建
 * 系统 TTS 引擎，返回一个处于 UNAVAILABLE 状态的控制器实例。
 */
@Composable
fun rememberTtsController(): TtsController {
    val context = LocalContext.current
    val inspecting = LocalInspectionMode.current
    // remember has no keys, so the context and inspection flag from the first composition are kept
    // for the controller's lifetime.
    val controller = remember { TtsController(context, initEngine = !inspecting) }
    // Keyed on the controller, so release runs once, when this call leaves composition.
    DisposableEffect(controller) {
        onDispose { controller.release() }
    }
    return controller
}
