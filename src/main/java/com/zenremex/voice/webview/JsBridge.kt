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

/**
 * Native methods exposed to the WebView page: TTS/STT methods, IM relay methods,
 * device methods, and app methods.
 *
 * Protocol: every method synchronously returns a JSON string `{ok,value}` / `{ok,error}`.
 *
 * Capability calls are posted to the main thread via Handler(mainLooper).
 */
class JsBridge(
    context: Context,
    private val capabilities: NativeCapabilities,
    private val imClient: ImClient = ImClient(),
) {
    /**
     * The application context keeps the bridge from holding the Activity it was given.
     */
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun ttsSpeak(text: String?, rate: Double, pitch: Double): String {
        val clean = text ?: ""
        if (clean.isBlank()) {
            return fail("empty text")
        }
        // Rate and pitch are both held to 0.5..2.0; for example, 3.0 becomes 2.0.
        val clampedRate = clamp(rate)
        val clampedPitch = clamp(pitch)
        // ok only means the call was queued; speech starts later on the main thread.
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
        // State is read directly on the bridge thread, not posted.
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
        val clean = text ?: ""
        mainHandler.post {
            val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            // If the service is missing, nothing is copied, yet ok is still returned.
            clipboard?.setPrimaryClip(ClipData.newPlainText(CLIP_LABEL, clean))
        }
        return ok()
    }

    // --- app.* (shell/bundle versions + bundle-update lifecycle) ---

    @JavascriptInterface
    fun appGetVersions(): String {
        val versions = JSONObject()
            .put("shell", capabilities.shellVersionCode())
            .put("bundle", capabilities.bundleVersion())
        // value is a JSON object here, whereas ok(value) would put it in as a string.
        return JSONObject().put("ok", true).put("value", versions).toString()
    }

    /**
     * Asks the shell to check for a bundle update.
     * Maps to NativeCapabilities.checkUpdate().
     */
    @JavascriptInterface
    fun appCheckUpdate(): String {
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
        // value is a JSON boolean, not a string.
        return JSONObject().put("ok", true).put("value", capabilities.hasPendingUpdate()).toString()
    }

    /**
     * Short toast, shown from the main thread.
     */
    @JavascriptInterface
    fun appToast(message: String?): String {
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
            // A return inside try still yields the fail envelope.
            val normalizedRoom = normalizeRoom(room) ?: return fail("invalid room")
            // A missing since is sent as "".
            ok(imClient.listRaw(normalizedRoom, since ?: "", limit))
        } catch (e: Exception) {
            // Any failure from the IM client is flattened into {ok:false}.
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
        return try {
            // Runs on the bridge thread without posting; null means no image was chosen.
            val uri = capabilities.pickImageUri() ?: return fail("cancelled")
            val prepared = prepareImage(appContext, uri) ?: return fail("图片读取或压缩失败")
            val raw = imClient.uploadImageRaw(prepared.bytes, prepared.mime)
            // A malformed response throws here and is caught below.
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
            JSONObject().put("ok", true).put("value", value).toString()
        } catch (e: Exception) {
            fail(e.message ?: "选图上传失败")
        }
    }

    private fun normalizeRoom(room: String?): String? {
        // A null or blank room becomes "lab"; "a b" fails the pattern and yields null.
        val value = room?.trim().orEmpty().ifEmpty { "lab" }
        return value.takeIf { ROOM_PATTERN.matches(it) }
    }

    private fun ok(): String = JSONObject().put("ok", true).toString()

    private fun ok(value: String): String =
        JSONObject().put("ok", true).put("value", value).toString()

    private fun fail(message: String): String =
        JSONObject().put("ok", false).put("error", message).toString()

    private fun clamp(value: Double): Float {
        // NaN and infinities fall back to 1, which sits inside the clamp range.
        if (value.isNaN() || value.isInfinite()) {
            return 1f
        }
        return value.coerceIn(MIN_RATE, MAX_RATE).toFloat()
    }

    private companion object {
        const val MIN_RATE = 0.5
        const val MAX_RATE = 2.0
        /**
         * 1 to 64 characters, each a letter, digit, underscore or hyphen.
         */
        val ROOM_PATTERN = Regex("^[a-zA-Z0-9_-]{1,64}$")

        const val CLIP_LABEL = "AGI Voice"
    }
}
