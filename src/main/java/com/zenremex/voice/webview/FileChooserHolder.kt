package com.zenremex.voice.webview

import android.net.Uri
import android.webkit.ValueCallback

/**
 * Holds the pending <input type="file"> callback. flush() delivers null to it and clears it,
 * so the page is not left waiting for a result.
 */
internal class FileChooserHolder {
    var callback: ValueCallback<Array<Uri>?>? = null

    fun flush() {
        // Cleared before delivery, so a callback set during onReceiveValue is kept and not wiped.
        val pending = callback
        callback = null
        pending?.onReceiveValue(null)
    }
}
