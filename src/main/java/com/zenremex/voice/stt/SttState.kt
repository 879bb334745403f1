package com.zenremex.voice.stt

/** 语音输入控制器状态机。 */
enum class SttState {
    /** 空闲 */
    IDLE,

    /** 正在录音并转写 */
    LISTENING,

    /** 已停止录音，等待识别引擎给最终结果 */
    PROCESSING,

    /** 识别引擎不可用（无系统引擎、创建失败或未初始化引擎） */
    UNAVAILABLE,
}
