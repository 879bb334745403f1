package com.zenremex.voice.webview

/**
 * WebView 最近一次加载的 URL 与加载令牌（初始为 -1）。
 */
internal class WebViewLoadState {
  /**
   * Plain mutable fields without synchronization; null and -1 are the initial values.
   */
  var loadedUrl: String? = null
  var token: Int = -1
}
