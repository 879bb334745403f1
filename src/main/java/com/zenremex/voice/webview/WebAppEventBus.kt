/*
 * Sends native events one way into the page by running a script that calls window.__agiEmit. emit,
 * markLoading and markReady all post to the main looper, so ready and pending change in posting
 * order on one thread. Events emitted before markReady, or while no view is attached, wait in a
 * bounded buffer that markReady replays.
 */
package com.zenremex.voice.webview

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import org.json.JSONObject

/**
 * 原生 → WebView 单向事件管道，通过 `window.__agiEmit(event, json)` 派发。
 *
 * 派发与缓冲都在主线程 [handler] 上执行。[markLoading] 之后、[markReady] 之前
 * 不派发；期间 [emit] 的事件缓冲在 [pending] 中（最多 [MAX_PENDING] 条，
 * 超出时丢弃最旧的），在 [markReady] 时重放。
 */
internal class WebAppEventBus {
  private companion object {
    /** 待派发事件的缓冲上限。 */
    private const val MAX_PENDING = 64
  }

  /**
   * Posting to this main-looper handler serializes state changes and runs evaluateJavascript on
   * the UI thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var webView: WebView? = null
  private var ready = false
  private val pending = mutableListOf<Pair<String, String>>()

  fun attach(view: WebView) { webView = view }

  /** 解除绑定：清除就绪状态和缓冲区，使得陈旧事件
   *  不会派发到新文档。 */
  fun detach() {
    webView = null
    ready = false
    pending.clear()
  }

  /** 开始加载新文档：在 [markReady] 之前停止派发。 */
  fun markLoading() { handler.post { ready = false } }

  /** 标记就绪并重放所有缓冲的事件。 */
  fun markReady() {
    handler.post {
      ready = true
      val drained = pending.toList()
      pending.clear()
      drained.forEach { (event, json) -> dispatch(event, json) }
    }
  }

  /** 跨线程安全发射。就绪时立即派发，否则排队（有界）。 */
  fun emit(event: String, payloadJson: String) {
    handler.post {
      if (ready && webView != null) {
        dispatch(event, payloadJson)
      } else {
        // With 64 events already buffered, a 65th removes the oldest first, so the buffer stays at
        // 64.
        if (pending.size >= MAX_PENDING) pending.removeAt(0)
        pending.add(event to payloadJson)
      }
    }
  }

  private fun dispatch(event: String, payloadJson: String) {
    // 页面没有 __agiEmit 时什么也不做，页面内的异常也被吞掉。
    val js = "(function(){try{if(typeof window.__agiEmit==='function'){" +
      "window.__agiEmit(${JSONObject.quote(event)}," +
      "${JSONObject.quote(payloadJson)});}}catch(e){}})()"
    webView?.evaluateJavascript(js, null)
  }
}
