package com.zenremex.voice.webview

/** 预处理后的图片：字节 + MIME。 */
internal class PreparedImage(val bytes: ByteArray, val mime: String)
