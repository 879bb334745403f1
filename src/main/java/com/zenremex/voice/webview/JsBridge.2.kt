package com.zenremex.voice.webview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.ByteArrayOutputStream

/** 单边最大像素：任意一边超过就按等比缩小。 */
private const val IMAGE_MAX_DIMENSION = 1600

/** 处理后图片的字节上限，超过即失败。 */
private const val IMAGE_MAX_BYTES = 4 * 1024 * 1024

/** 原样返回 / JPEG 逐级降质的目标大小。 */
private const val IMAGE_TARGET_BYTES = 600 * 1024

/** 原生注入到 WebView 的原始桥对象名。 */
internal const val BRIDGE_OBJECT_NAME = "AgiNativeRaw"

/**
 * 业务网页使用的 JS 垫片。
 *
 * 把 WebView 原生注入的 [BRIDGE_OBJECT_NAME] 原始对象，收敛成业务页
 * 使用的 `window.AgiNative` 契约：
 *  - 原始对象每个方法返回一段 JSON 字符串。
 *  - 这里统一做 JSON.parse；TTS getState / STT getState 在调用失败时
 *    返回 "UNAVAILABLE"。
 */
internal const val BRIDGE_SHIM_JS = """
(function () {
  if (window.AgiNative && window.AgiNative.__shim) { return; }
  var raw = window.AgiNativeRaw;
  function call(name) {
    var args = Array.prototype.slice.call(arguments, 1);
    if (!raw || typeof raw[name] !== 'function') {
      return { ok: false, error: 'bridge unavailable' };
    }
    try {
      return JSON.parse(raw[name].apply(raw, args));
    } catch (e) {
      return { ok: false, error: String(e) };
    }
  }
  function num(v, dflt) { var n = Number(v); return isFinite(n) ? n : dflt; }
  function str(v) { return (v === null || v === undefined) ? '' : String(v); }
  window.AgiNative = {
    __shim: 1,
    tts: {
      speak: function (text, rate, pitch) {
        return call('ttsSpeak', str(text), num(rate, 1), num(pitch, 1));
      },
      stop: function () { return call('ttsStop'); },
      getState: function () {
        var r = call('ttsGetState');
        return r.ok ? r.value : 'UNAVAILABLE';
      }
    },
    stt: {
      start: function () { return call('sttStart'); },
      stop: function () { return call('sttStop'); },
      getState: function () {
        var r = call('sttGetState');
        return r.ok ? r.value : 'UNAVAILABLE';
      }
    },
    device: {
      getId: function () {
        var r = call('deviceGetId');
        return r.ok ? r.value : '';
      },
      copyToClipboard: function (text) { return call('deviceCopyToClipboard', str(text)); }
    },
    app: {
      getVersions: function () {
        var r = call('appGetVersions');
        return r.ok ? r.value : { shell: 0, bundle: 0 };
      },
      checkUpdate: function () { return call('appCheckUpdate'); },
      // 应用已下载的新版本并就地重载（不用杀 App 重开）
      applyUpdate: function () { return call('appApplyUpdate'); },
      // 有没有等着生效的新版本，用来决定要不要显示「点此刷新」提示条
      hasPendingUpdate: function () {
        var r = call('appHasPendingUpdate');
        return r.ok ? !!r.value : false;
      },
      toast: function (msg) { return call('appToast', str(msg)); }
    },
    im: {
      list: function (room, since, limit) {
        var r = call('imListMessages', str(room), str(since), num(limit, 50));
        if (!r.ok) { return r; }
        try {
          return { ok: true, value: JSON.parse(r.value) };
        } catch (e) {
          return { ok: false, error: String(e) };
        }
      },
      post: function (room, text) {
        var r = call('imPostMessage', str(room), str(text));
        if (!r.ok) { return r; }
        try {
          return { ok: true, value: JSON.parse(r.value) };
        } catch (e) {
          return { ok: false, error: String(e) };
        }
      },
      pickImage: function () {
        // 原生已把 value 拼成 {key,url} 对象，直接透传信封，不用再 parse
        return call('imPickImage');
      }
    }
  };
})();
"""

/**
 * 聊天图片预处理：小的受支持格式（JPEG/PNG/WebP/GIF）原样返回；
 * 其余解码后按需缩放到最长边 ≤1600px，再以递降质量压成 JPEG（目标 ≤600KB）。
 * 无法读取、无法解码或压缩后仍超过 4MB 时返回 null。
 */
internal fun prepareImage(context: Context, uri: Uri): PreparedImage? {
  // The whole stream is read into memory before any size check. A null stream or an empty read
  // returns null.
  val cr = context.contentResolver
  val raw = cr.openInputStream(uri)?.use { it.readBytes() } ?: return null
  if (raw.isEmpty()) { return null }
  // MIME comes from the resolver and is lowercased to match ALLOWED_IMAGE_MIME. A null type never
  // takes either pass-through branch.
  val desired = cr.getType(uri)?.lowercase()
  // 小且本就是受支持的格式 → 原样返回
  if (raw.size <= IMAGE_TARGET_BYTES && desired != null && desired in ALLOWED_IMAGE_MIME) {
    return PreparedImage(raw, desired)
  }
  // 不超过 IMAGE_MAX_BYTES 的 GIF 原样返回。
  if (desired == "image/gif" && raw.size <= IMAGE_MAX_BYTES) {
    return PreparedImage(raw, desired)
  }
  // 其余一律重编码为 JPEG；压缩后仍超过 IMAGE_MAX_BYTES 则返回 null。
  val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  // Bounds-only decode returns no bitmap and only fills outWidth/outHeight. These stay
  // non-positive when the bytes are not a decodable image.
  BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
  if (opts.outWidth <= 0 || opts.outHeight <= 0) { return null } // 无法解码
  var sample = 1
  // Doubles the sample until the longest side fits. For example, 5000px needs 4, since 5000/2 =
  // 2500 > 1600 but 5000/4 = 1250.
  while (maxOf(opts.outWidth, opts.outHeight) / sample > IMAGE_MAX_DIMENSION) { sample *= 2 }
  val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
  val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size, decodeOpts) ?: return null
  return try {
    // Tries qualities 85, 75, 65, 55 and 45, then stops once quality reaches 35. The last result
    // may still exceed 600KB and is accepted up to 4MB.
    var quality = 85
    var encoded: ByteArray
    do {
      val out = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
      encoded = out.toByteArray()
      quality -= 10
    } while (encoded.size > IMAGE_TARGET_BYTES && quality >= 40)
    if (encoded.size > IMAGE_MAX_BYTES) { null } // 最低质量仍超过上限 → 失败
    else PreparedImage(encoded, "image/jpeg")
  } finally {
    // Recycled in finally so the pixel memory is released even if compress throws.
    bitmap.recycle()
  }
}

private val ALLOWED_IMAGE_MIME = setOf("image/jpeg", "image/png", "image/webp", "image/gif")
