/*
 * Wraps three relay endpoints behind one private request helper: listing room messages, posting
 * one, and uploading an image. Every call opens a fresh HttpURLConnection, blocks until the whole
 * reply is read and then disconnects, so callers must stay off the main thread.
 */
package com.zenremex.voice.im

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Blocking HTTPS client of the IM relay. Each call returns the relay's JSON text as is and throws
 * on any failure, with the relay's `error` as the message when it sent one.
 */
class ImClient(private val baseUrl: String = "https://im-relay.example") {

    /**
     * Only since is URL-encoded; room and limit go into the URL as given.
     */
    fun listRaw(room: String, since: String, limit: Int): String =
        request("GET", "/v1/rooms/$room/messages?since=${URLEncoder.encode(since, "UTF-8")}&limit=$limit")

    fun postRaw(room: String, text: String): String =
        request("POST", "/v1/rooms/$room/messages", JSONObject().put("text", text).toString().toByteArray(),
            "application/json; charset=utf-8")

    fun uploadImageRaw(bytes: ByteArray, mime: String): String =
        request("POST", "/v1/images", bytes, mime)

    private fun request(method: String, path: String, body: ByteArray? = null, contentType: String? = null): String {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            // Connecting and reading each wait at most 15 s, so a stalled relay ends in a timeout
            // exception rather than blocking the caller forever.
            conn.connectTimeout = TIMEOUT_MILLIS
            conn.readTimeout = TIMEOUT_MILLIS
            conn.requestMethod = method
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // Replies outside 2xx are read from errorStream, which can be null; in that case the
            // text is empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (code !in 200..299) {
                // Worked cases: a 404 with body {"error":"no room"} throws IOException("no room").
                // An empty or non-JSON body makes JSONObject throw, so runCatching yields null and
                // the message falls back to "im relay http 404". A blank error string falls back
                // the same way.
                val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw IOException(error?.ifBlank { null } ?: "im relay http $code")
            }
            return text
        } finally {
            // Runs on success and on every throw, so each call releases its connection.
            conn.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 15_000
    }
}
