// Stand-in for the bundle update server: serves /bundle/version.json and the zip it names, both
// made from the bundle folder and version it is given (the zip built from the folder, sha256 and
// sizeBytes computed from that zip). Other files put under [files] are served as they are.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

class UpdateServerStub : HttpHandler {
    @Volatile var bundleDir: File? = null
    @Volatile var bundleVersion = 0
    @Volatile var minShellVersion = 0
    val files = ConcurrentHashMap<String, ByteArray>()

    /** Offers [dir] as bundle [version]. */
    fun publish(dir: File, version: Int) {
        bundleDir = dir
        bundleVersion = version
    }

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val dir = bundleDir
        files[path]?.let { return exchange.reply(200, it, "application/octet-stream") }
        if (dir == null) return exchange.reply(404, ByteArray(0))
        val zipName = "/bundle/bundle-$bundleVersion.zip"
        when (path) {
            "/bundle/version.json" -> {
                val zip = zipOf(dir)
                val sha = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
                val manifest = JSONObject()
                    .put("bundleVersion", bundleVersion)
                    .put("url", "https://updates.example$zipName")
                    .put("sha256", sha)
                    .put("sizeBytes", zip.size)
                    .put("minShellVersion", minShellVersion)
                    .put("releaseNotes", "bundle $bundleVersion")
                exchange.reply(200, manifest.toString().toByteArray())
            }
            zipName -> exchange.reply(200, zipOf(dir), "application/zip")
            else -> exchange.reply(404, ByteArray(0))
        }
    }

    private fun zipOf(dir: File): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                val entry = ZipEntry(file.relativeTo(dir).invariantSeparatorsPath)
                entry.time = 0
                zip.putNextEntry(entry)
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }
}
