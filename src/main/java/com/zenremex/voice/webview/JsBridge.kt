/*
 * Exposes native speech, device, app-update and IM calls to page JavaScript, and BRIDGE_SHIM_JS
 * wraps the injected object into window.AgiNative, parsing each returned JSON envelope. Each
 * bridge method answers at once with an ok/value or ok/error JSON string; speech, clipboard, toast
 * and update actions are posted to the main looper, so their ok only means the work was queued.
 * State getters, version reads and IM calls run on the calling bridge thread and return real
 * results. prepareImage turns a picked image into upload bytes, keeping small images in an allowed
 * format as they are and re-encoding the rest to JPEG.
 */
package com.zenremex.voice.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.zenremex.voice.gate.readDeviceId
import com.zenremex.voice.im.ImClient
import org.json.JSONObject
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Native methods exposed to the WebView page: TTS/STT methods, IM relay methods,
 * device methods, and app methods.
 *
 * Protocol: every method synchronously returns a JSON string `{ok,value}` / `{ok,error}`.
 *
 * Capability calls are posted to the main thread via Handler(mainLooper).
 */
internal class JsBridge(
    context: Context,
    private val capabilities: NativeCapabilities,
    private val imClient: ImClient = ImClient(),
) {
    private val appContext = context.applicationContext
    /**
     * JavaScript interface methods are called on a WebView background thread, so work needing the
     * main thread is posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun ttsSpeak(text: String?, rate: Double, pitch: Double): String {
        // Null becomes empty and blank text fails at once, before anything is posted.
        val clean = text ?: ""
        if (clean.isBlank()) {
            return fail("empty text")
        }
        // Rate and pitch are both clamped to 0.5..2.0: 3.0 becomes 2.0, 0.1 becomes 0.5, and NaN
        // or infinity becomes 1.
        val clampedRate = clamp(rate)
        val clampedPitch = clamp(pitch)
        // Only queues the call; a later speech failure is not part of this return value.
        mainHandler.post { capabilities.speak(clean, clampedRate, clampedPitch) }
        return ok()
    }

    @JavascriptInterface
    fun ttsStop(): String {
        mainHandler.post { capabilities.stopSpeaking() }
        return ok()
    }

    @JavascriptInterface
    fun ttsGetState(): String {
        // Read directly on the bridge thread rather than posted.
        return ok(capabilities.ttsState())
    }

    @JavascriptInterface
    fun sttStart(): String {
        mainHandler.post { capabilities.startListening() }
        return ok()
    }

    @JavascriptInterface
    fun sttStop(): String {
        mainHandler.post { capabilities.stopListening() }
        return ok()
    }

    @JavascriptInterface
    fun sttGetState(): String {
        return ok(capabilities.sttState())
    }

    // --- device.* (device identity + clipboard) ---
    // deviceCopyToClipboard posts to the main thread like the other capability methods, while
    // deviceGetId reads synchronously.

    @JavascriptInterface
    fun deviceGetId(): String {
        return ok(readDeviceId(appContext))
    }

    @JavascriptInterface
    fun deviceCopyToClipboard(text: String?): String {
        // Null copies an empty string; unlike ttsSpeak, blank text is accepted.
        val clean = text ?: ""
        mainHandler.post {
            // Safe cast: a missing clipboard service makes the post a no-op.
            val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText(CLIP_LABEL, clean))
        }
        return ok()
    }

    // --- app.* (shell/bundle versions + bundle-update lifecycle) ---

    @JavascriptInterface
    fun appGetVersions(): String {
        // The value is a nested JSON object, not a string, so the shim's app.getVersions returns
        // {shell, bundle} without parsing again.
        val versions = JSONObject()
            .put("shell", capabilities.shellVersionCode())
            .put("bundle", capabilities.bundleVersion())
        return JSONObject().put("ok", true).put("value", versions).toString()
    }

    /**
     * Asks the shell to check for a bundle update.
     * Maps to NativeCapabilities.checkUpdate().
     */
    @JavascriptInterface
    fun appCheckUpdate(): String {
        // Only queues the check; its outcome is not in this return value.
        mainHandler.post { capabilities.checkUpdate() }
        return ok()
    }

    /**
     * Asks the shell to apply a pending bundle update.
     * Maps to NativeCapabilities.applyUpdate().
     */
    @JavascriptInterface
    fun appApplyUpdate(): String {
        mainHandler.post { capabilities.applyUpdate() }
        return ok()
    }

    /**
     * Whether a downloaded update is waiting to be applied.
     */
    @JavascriptInterface
    fun appHasPendingUpdate(): String {
        // The value is a JSON boolean; the shim turns failures into false.
        return JSONObject().put("ok", true).put("value", capabilities.hasPendingUpdate()).toString()
    }

    /**
     * Short toast, shown from the main thread.
     */
    @JavascriptInterface
    fun appToast(message: String?): String {
        // Blank or null messages fail without showing anything.
        val clean = message ?: ""
        if (clean.isBlank()) {
            return fail("empty message")
        }
        mainHandler.post {
            Toast.makeText(appContext, clean, Toast.LENGTH_SHORT).show()
        }
        return ok()
    }

    // --- im.* (native online IM relay) ---
    //
    // ImClient.listRaw/postRaw return a JSON string that is passed through unchanged as value.

    @JavascriptInterface
    fun imListMessages(room: String?, since: String?, limit: Int): String {
        return try {
            // An invalid room returns from inside the try; any exception from the IM client
            // becomes a failure carrying its message.
            val normalizedRoom = normalizeRoom(room) ?: return fail("invalid room")
            // The client's JSON reply is put as a string value, so the shim's im.list parses it a
            // second time; a null since becomes empty.
            ok(imClient.listRaw(normalizedRoom, since ?: "", limit))
        } catch (e: Exception) {
            fail(e.message ?: "im list failed")
        }
    }

    @JavascriptInterface
    fun imPostMessage(room: String?, text: String?): String {
        return try {
            val normalizedRoom = normalizeRoom(room) ?: return fail("invalid room")
            val clean = text ?: ""
            if (clean.isBlank()) {
                return fail("empty text")
            }
            // Same double encoding as imListMessages: the reply string is parsed again by im.post.
            ok(imClient.postRaw(normalizedRoom, clean))
        } catch (e: Exception) {
            fail(e.message ?: "im post failed")
        }
    }

    /**
     * Native system picker → read/compress → upload. Maps to
     * NativeCapabilities.pickImageUri(). Faults (cancelled/read/compress/upload) all flatten to
     * the `{ok:false}` envelope, never an exception escaping into the bridge thread.
     */
    @JavascriptInterface
    fun imPickImage(): String {
        // Runs pick, prepare, upload and reply parsing in sequence on the bridge thread; each step
        // that yields nothing returns its own error, and a reply that is not JSON throws and is
        // caught below.
        return try {
            val uri = capabilities.pickImageUri() ?: return fail("cancelled")
            val prepared = prepareImage(appContext, uri) ?: return fail("图片读取或压缩失败")
            val raw = imClient.uploadImageRaw(prepared.bytes, prepared.mime)
            val result = JSONObject(raw)
            if (!result.optBoolean("ok")) {
                return fail(result.optString("error").ifBlank { "上传失败" })
            }
            val key = result.optString("key")
            if (key.isBlank()) {
                return fail("服务端未返回图片 key")
            }
            val value = JSONObject()
                .put("key", key)
                .put("url", "https://im-relay.example" + result.optString("url", "/v1/images/$key"))
            // The value is an object, so im.pickImage passes the envelope through without a second
            // parse.
            JSONObject().put("ok", true).put("value", value).toString()
        } catch (e: Exception) {
            fail(e.message ?: "选图上传失败")
        }
    }

    private fun normalizeRoom(room: String?): String? {
        // Null or blank rooms default to "lab"; the result must be 1 to 64 letters, digits,
        // underscores or hyphens: " my-room " becomes "my-room", "a b" gives null.
        val value = room?.trim().orEmpty().ifEmpty { "lab" }
        return value.takeIf { ROOM_PATTERN.matches(it) }
    }

    private fun ok(): String = JSONObject().put("ok", true).toString()

    /**
     * The value is stored as a JSON string, so JSON inside it arrives escaped.
     */
    private fun ok(value: String): String =
        JSONObject().put("ok", true).put("value", value).toString()

    private fun fail(message: String): String =
        JSONObject().put("ok", false).put("error", message).toString()

    private fun clamp(value: Double): Float {
        // Non-finite input maps to 1 instead of being clamped.
        if (value.isNaN() || value.isInfinite()) {
            return 1f
        }
        return value.coerceIn(MIN_RATE, MAX_RATE).toFloat()
    }

    private companion object {
        const val MIN_RATE = 0.5
        const val MAX_RATE = 2.0
        val ROOM_PATTERN = Regex("^[a-zA-Z0-9_-]{1,64}$")

        const val CLIP_LABEL = "AGI Voice"
    }
}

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
  // Reads the whole image into memory first; a null stream or zero bytes gives null.
  val cr = context.contentResolver
  val raw = cr.openInputStream(uri)?.use { it.readBytes() } ?: return null
  if (raw.isEmpty()) { return null }
  // Lowercased MIME from the content resolver; an unknown type is null and forces the re-encode
  // path.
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
  // A bounds-only decode fills outWidth and outHeight without allocating pixels.
  BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
  if (opts.outWidth <= 0 || opts.outHeight <= 0) { return null } // 无法解码
  var sample = 1
  // Doubles the sample factor until the longest side fits: 4000 px needs 4 (4000/2 = 2000 is still
  // above 1600), decoding to 1000 px.
  while (maxOf(opts.outWidth, opts.outHeight) / sample > IMAGE_MAX_DIMENSION) { sample *= 2 }
  val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
  // Real decode at the chosen factor; a failed decode gives null.
  val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size, decodeOpts) ?: return null
  return try {
    // Tries quality 85, 75, 65, 55 and 45, stopping at the first result of at most 600 KB, so at
    // most five encodes run.
    var quality = 85
    var encoded: ByteArray
    do {
      val out = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
      encoded = out.toByteArray()
      quality -= 10
    } while (encoded.size > IMAGE_TARGET_BYTES && quality >= 40)
    // A result between 600 KB and 4 MB is still accepted; only one above 4 MB fails.
    if (encoded.size > IMAGE_MAX_BYTES) { null } // 最低质量仍超过上限 → 失败
    else PreparedImage(encoded, "image/jpeg")
  } finally {
    // Frees the bitmap's pixels even if compress throws.
    bitmap.recycle()
  }
}

/**
 * Only these types may skip re-encoding on the small-file path.
 */
private val ALLOWED_IMAGE_MIME = setOf("image/jpeg", "image/png", "image/webp", "image/gif")
