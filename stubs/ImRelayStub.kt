// Stand-in for the IM relay: keeps each room's messages and the uploaded images in memory.
// GET/POST /v1/rooms/{room}/messages, POST /v1/images (body = image, Content-Type = its mime),
// GET /v1/images/{key}. Errors are {"ok":false,"error":...} with a 4xx status.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ImRelayStub : HttpHandler {
    private val rooms = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val images = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private var nextId = 0L

    /** The bytes stored under [key], if any. */
    fun image(key: String): ByteArray? = images[key]?.second

    override fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        val method = exchange.requestMethod
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        try {
            when {
                parts.size == 4 && parts[1] == "rooms" && parts[3] == "messages" && method == "GET" -> {
                    val since = query["since"]?.toLongOrNull() ?: 0L
                    val limit = query["limit"]?.toIntOrNull() ?: 50
                    if (limit !in 1..200) return fail(exchange, 400, "limit out of range")
                    val list = synchronized(this) { rooms[parts[2]].orEmpty().filter { it.getLong("id") > since }.take(limit) }
                    ok(exchange, JSONObject().put("messages", JSONArray(list)))
                }
                parts.size == 4 && parts[1] == "rooms" && parts[3] == "messages" && method == "POST" -> {
                    val text = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("text")
                    if (text.isBlank()) return fail(exchange, 400, "empty text")
                    val message = synchronized(this) {
                        JSONObject().put("id", ++nextId).put("text", text).put("ts", System.currentTimeMillis())
                            .also { rooms.getOrPut(parts[2]) { mutableListOf() }.add(it) }
                    }
                    ok(exchange, JSONObject().put("message", message))
                }
                parts.size == 2 && parts[1] == "images" && method == "POST" -> {
                    val bytes = exchange.requestBody.readBytes()
                    if (bytes.isEmpty()) return fail(exchange, 400, "empty image")
                    val key = UUID.randomUUID().toString()
                    images[key] = (exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to bytes
                    ok(exchange, JSONObject().put("key", key).put("url", "/v1/images/$key"))
                }
                parts.size == 3 && parts[1] == "images" && method == "GET" -> {
                    val (mime, bytes) = images[parts[2]] ?: return fail(exchange, 404, "no such image")
                    exchange.reply(200, bytes, mime)
                }
                else -> fail(exchange, 404, "not found")
            }
        } catch (e: Exception) {
            fail(exchange, 400, e.message ?: "bad request")
        }
    }

    private fun ok(exchange: HttpExchange, body: JSONObject) =
        exchange.reply(200, body.put("ok", true).toString().toByteArray())

    private fun fail(exchange: HttpExchange, code: Int, error: String) =
        exchange.reply(code, JSONObject().put("ok", false).put("error", error).toString().toByteArray())
}
