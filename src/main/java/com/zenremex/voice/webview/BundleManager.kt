/*
 * Keeps the page bundle for the WebView under filesDir/bundle and replaces it over HTTPS.
 * checkForUpdate fetches and checks a JSON manifest, then download streams the zip to a temporary
 * file while hashing it, compares the SHA-256 and unpacks into staging under path, count and size
 * limits, recording staged_version last. promoteStagingIfReady, run from prepare and
 * applyStagedNow, renames current to previous and staging to current, then rewrites the version
 * keys. rollback and prepare fall back to previous and then to the copy in assets. A directory
 * counts as a bundle only when index.html sits at its top level.
 */
package com.zenremex.voice.webview

import android.content.Context
import android.util.Log
import com.zenremex.voice.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

const val DEFAULT_VERSION_URL = "https://bundles.example/bundle/version.json"

// Event names for shell-to-page notifications.
const val EVENT_TTS_STATE = "tts:state"
const val EVENT_STT_PARTIAL = "stt:partial"
const val EVENT_STT_RESULT = "stt:result"
const val EVENT_STT_STATE = "stt:state"
const val EVENT_STT_ERROR = "stt:error"
/**
 * Update events carry JSON payloads built below: available has bundleVersion and notes, ready has
 * bundleVersion, progress has an integer percent, and failed has a localized reason string.
 */
const val EVENT_UPDATE_AVAILABLE = "update:available"
const val EVENT_UPDATE_READY = "update:ready"
const val EVENT_UPDATE_PROGRESS = "update:progress"
const val EVENT_UPDATE_FAILED = "update:failed"

/**
 * Управляет жизненным циклом WebView-бандла TMA + OTA-обновлениями.
 *
 * Layout внутри `context.filesDir/bundle/`:
 *   current/    активный бандл (с index.html)
 *   previous/   прошлый успешный — для одноуровнего rollback
 *   staging/    свежескачанный, пока приложение работает со старым
 *   download.zip  временный файл скачивания, удаляется после распаковки
 *
 * SharedPreferences `agi_bundle` хранит:
 *   current_version (Int)
 *   previous_version (Int)
 *   staged_version (Int)
 *
 * Поток обновления:
 *   1. checkForUpdate() — сравнить bundleVersion с current + staged,
 *      проверить minShellVersion.
 *   2. download() — стримит zip с событиями прогресса, считает SHA-256
 *      на лету, падает на невалидном hash/unsafe entry — стейджит в staging/.
 *   3. promoteStagingIfReady() — вызывается на старте (prepare) и из applyStagedNow:
 *      переименовывает current → previous, staging → current, пишет версии.
 *   4. rollback() — переименовывает previous → current (одноуровнево).
 */
class BundleManager(context: Context, private val versionUrl: String = "https://updates.example/bundle/version.json") {

    /**
     * Uses the application context, so an Activity passed as context is not held by this object.
     */
    private val appContext = context.applicationContext
    /**
     * The folder name "bundle" also serves as the assets path that installBuiltIn copies from.
     */
    private val root = File(appContext.filesDir, ASSET_BUNDLE_DIR)
    val currentDir = File(root, "current")
    val previousDir = File(root, "previous")
    val stagingDir = File(root, "staging")
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Read from prefs on every access and never cached; a missing key reads as 0, the same value
     * as BUILT_IN_VERSION.
     */
    val currentVersion: Int get() = prefs.getInt(KEY_CURRENT_VERSION, 0)

    /**
     * 0 means nothing staged; hasStagedUpdate and promoteStagingIfReady both require a value above
     * 0.
     */
    private val stagedVersion: Int get() = prefs.getInt(KEY_STAGED_VERSION, 0)

    private val previousVersion: Int get() = prefs.getInt(KEY_PREVIOUS_VERSION, 0)

    /**
     * Готовит бандл к загрузке в WebView: гарантирует, что `current/` существует.
     * На первом запуске копирует bundle из assets в `current/`. Возвращает версию
     * текущего бандла. Безопасна к многократным вызовам.
     */
    suspend fun prepare(): Int = withContext(Dispatchers.IO) {
        // Creates the root first so the later renames between its child directories have a parent.
        root.mkdirs()
        // Применяем staged-бандл, если он готов.
        promoteStagingIfReady()
        // Нет рабочего current: пробуем восстановить из previous, иначе из assets.
        if (!isUsable(currentDir) && !restorePrevious() && !installBuiltIn()) {
            // Совсем ничего нет — нечего показать.
            Log.e(TAG, "no usable bundle after prepare()")
        }
        // Reports the version after any promotion or fallback; when no usable bundle was found it
        // is simply whatever prefs hold.
        currentVersion
    }

    /**
     * A file: URI ending in bundle/current/index.html; the path never changes, so after a
     * promotion the same URL loads the new files.
     */
    fun entryUrl(): String = File(currentDir, BundleLogic.ENTRY_FILE).toURI().toString()

    /**
     * Применяет свежий staged-бандл прямо сейчас. Возвращает true, если
     * staging был переведён в current.
     */
    suspend fun applyStagedNow(): Boolean = withContext(Dispatchers.IO) {
        // False when nothing is staged, when the staged version is not newer (it is then
        // discarded), or when a rename fails.
        promoteStagingIfReady()
    }

    /** Если в staging лежит что-то свежее current — true. */
    fun hasStagedUpdate(): Boolean {
        // Example: staged 5 over current 4 with an index.html in staging gives true, staged 4 over
        // current 4 gives false; stale staging is not removed here, promoteStagingIfReady does
        // that.
        return stagedVersion > 0 && BundleLogic.isNewerBundle(stagedVersion, currentVersion) && isUsable(stagingDir)
    }

    /**
     * Откатывает на previous → current. Возвращает true при успехе, false если
     * откатываться некуда.
     */
    suspend fun rollback(): Boolean = withContext(Dispatchers.IO) {
        // Drops any staged bundle first so a later prepare does not promote it over the restored
        // version.
        clearStaged()
        // Without a usable previous: a downloaded or broken current is replaced by the assets
        // copy, while a usable built-in current (version 0) is already the lowest level, so the
        // result is false.
        if (!isUsable(previousDir)) {
            // Нет прошлого бандла; выкинуть ломаный current и перейти на built-in.
            if (currentVersion != BundleLogic.BUILT_IN_VERSION || !isUsable(currentDir)) {
                return@withContext installBuiltIn()
            }
            return@withContext false
        }
        // False if the rename of previous to current fails.
        restorePrevious()
    }

    /**
     * OTA цикл: GET version.json → если есть обновление → download →
     * verify SHA-256 → unzip в staging. Статус отдаётся через [sink] —
     * имя события и JSON-строка с данными.
     */
    suspend fun checkForUpdate(
        shellVersionCode: Int,
        sink: (event: String, payload: String) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // IOExceptions from fetching, redirects, the 32 MB cap or file writes are reported as
        // network failures, and SecurityExceptions from unzipSafely as unsafe-zip failures; other
        // exceptions propagate to the caller.
        try {
            // Null covers an insecure versionUrl, a failed fetch and malformed or incomplete JSON
            // alike.
            val manifest = fetchManifest() ?: run {
                sink(EVENT_UPDATE_FAILED, reason(R.string.update_failed_manifest))
                return@withContext
            }
            // The checks run in a fixed order (HTTPS url, hash format, shell version, bundle
            // version); only the first three report a failure.
            if (!BundleLogic.isSecureUrl(manifest.url)) {
                sink(EVENT_UPDATE_FAILED, reason(R.string.update_failed_insecure_url))
                return@withContext
            }
            if (!BundleLogic.isValidSha256(manifest.sha256)) {
                sink(EVENT_UPDATE_FAILED, reason(R.string.update_failed_bad_sha_field))
                return@withContext
            }
            if (!BundleLogic.isShellCompatible(manifest.minShellVersion, shellVersionCode)) {
                sink(EVENT_UPDATE_FAILED, reason(R.string.update_failed_shell_too_old))
                return@withContext
            }
            // Compares against the higher of current and staged so an already staged version is
            // not fetched again: current 3, staged 5, manifest 5 stops here; manifest 6 downloads
            // and replaces staging.
            val baseline = max(currentVersion, stagedVersion)
            if (!BundleLogic.isNewerBundle(manifest.bundleVersion, baseline)) {
                // Молча — нет обновления.
                return@withContext
            }
            // Sent before the download starts; download then emits progress events and finally
            // ready or failed.
            sink(EVENT_UPDATE_AVAILABLE, JSONObject()
                .put("bundleVersion", manifest.bundleVersion)
                .put("notes", manifest.releaseNotes)
                .toString())
            download(manifest, sink)
        } catch (e: IOException) {
            Log.w(TAG, "update check failed", e)
            sink(EVENT_UPDATE_FAILED, reason(R.string.update_failed_network))
        } catch (e: SecurityException) {
            Log.w(TAG, "update rejected", e)
            sink(EVENT_UPDATE_FAILED, reason(R.string.update_failed_unsafe_zip))
        }
    }

    private fun fetchManifest(): BundleManifest? {
        if (!BundleLogic.isSecureUrl(versionUrl)) return null
        val text = try {
            openHttps(versionUrl).use { stream ->
                stream.readBytes().toString(Charsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.w(TAG, "fetch version.json failed", e)
            return null
        }
        return parseManifest(text)
    }

    /**
     * The temporary zip is deleted before starting and again in finally, so a partial or leftover
     * file is never unpacked later or kept on disk.
     */
    private fun download(manifest: BundleManifest, sink: (event: String, payload: String) -> Unit) {
        val downloadFile = File(root, "download.zip")
        downloadFile.delete()
        try {
            val digest = downloadTo(manifest, downloadFile, sink)
            // Both hashes are trimmed and lowercased before comparing; the manifest hash was
            // already checked for format.
            if (!BundleLogic.sha256Matches(manifest.sha256, digest)) {
                sink(EVENT_UPDATE_FAILED, reason(R.string.update_failed_sha_mismatch))
                return
            }
            // Clears the old staging and its version key before unpacking, so if unzipSafely
            // throws midway no staged_version points at the partial files and promotion ignores
            // them.
            clearStaged()
            stagingDir.mkdirs()
            unzipSafely(downloadFile, stagingDir)
            // An archive without a top-level index.html is discarded rather than staged.
            if (!isUsable(stagingDir)) {
                stagingDir.deleteRecursively()
                sink(EVENT_UPDATE_FAILED, reason(R.string.update_failed_no_entry))
                return
            }
            // The staged version is recorded only after unpacking and the usability check succeed;
            // apply() writes to disk asynchronously.
            prefs.edit().putInt(KEY_STAGED_VERSION, manifest.bundleVersion).apply()
            sink(EVENT_UPDATE_READY, JSONObject().put("bundleVersion", manifest.bundleVersion).toString())
        } finally {
            downloadFile.delete()
        }
    }

    private fun downloadTo(
        manifest: BundleManifest,
        dest: File,
        sink: (event: String, payload: String) -> Unit,
    ): String {
        // Hashes exactly the bytes written to disk, so the file never has to be read back for
        // verification.
        val digest = MessageDigest.getInstance("SHA-256")
        openHttps(manifest.url).use { stream ->
            FileOutputStream(dest).use { out ->
                val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                var total = 0L
                // Starts at -1 so the first chunk reports even 0 percent; later events fire only
                // when the integer percent rises, giving at most 101 progress events.
                var lastReported = -1
                while (true) {
                    val n = stream.read(buffer)
                    if (n <= 0) break
                    out.write(buffer, 0, n)
                    digest.update(buffer, 0, n)
                    total += n
                    // The 32 MB cap does not depend on the manifest's sizeBytes; the IOException
                    // ends the download, and download's finally deletes the partial file.
                    if (total > MAX_DOWNLOAD_BYTES) {
                        throw IOException("bundle too large: $total bytes")
                    }
                    // With sizeBytes 0 (absent from the manifest) percentOf always returns 0, so
                    // only one progress event is sent.
                    val percent = percentOf(total, manifest.sizeBytes)
                    if (percent > lastReported) {
                        sink(EVENT_UPDATE_PROGRESS, JSONObject().put("percent", percent).toString())
                        lastReported = percent
                    }
                }
            }
        }
        // Lowercase hex of the 32-byte digest, 64 characters.
        return BundleLogic.toHex(digest.digest())
    }

    /**
     * Follows redirects itself so every hop passes the HTTPS check; the caller owns the returned
     * stream and closing it releases the connection.
     */
    private fun openHttps(startUrl: String): InputStream {
        var url = startUrl
        var redirects = 0
        while (true) {
            if (!BundleLogic.isSecureUrl(url)) throw IOException("refuse non-https url")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                // Automatic redirects are off so each new location goes back through isSecureUrl
                // at the top of the loop.
                instanceFollowRedirects = false
                requestMethod = "GET"
                // Asks for no content encoding, so the bytes hashed and saved are the zip as
                // served.
                setRequestProperty("Accept-Encoding", "identity")
            }
            val code = conn.responseCode
            when {
                // Редиректы проходим вручную: новый URL снова проверяется на HTTPS в начале цикла.
                code in REDIRECT_CODES -> {
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    // Counted before the check: three redirects followed by a 200 succeed, a
                    // fourth redirect throws; a redirect without Location also throws.
                    redirects++
                    if (location.isNullOrBlank() || redirects > MAX_REDIRECTS) {
                        throw IOException("too many redirects")
                    }
                    // Resolves Location against the current URL, so a relative value such as
                    // /v2/bundle.zip works.
                    url = URL(URL(url), location).toString()
                }
                // The connection stays open while the stream is read.
                code == HttpURLConnection.HTTP_OK -> return conn.inputStream
                else -> {
                    conn.disconnect()
                    throw IOException("unexpected http status $code")
                }
            }
        }
    }

    /**
     * Each entry goes through the count limit, the name check and the canonical path check before
     * anything is written; any failure throws SecurityException, leaving the files written so far
     * in place.
     */
    private fun unzipSafely(zip: File, targetDir: File) {
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            var entryCount = 0
            var totalBytes = 0L
            while (true) {
                val entry = zis.nextEntry ?: break
                entryCount++
                if (entryCount > BundleLogic.MAX_ENTRY_COUNT) throw SecurityException("too many zip entries")
                val name = entry.name
                if (!BundleLogic.isSafeZipEntryName(name)) {
                    throw SecurityException("unsafe zip entry: $name")
                }
                // The canonical check also catches escapes through symlinks already on disk, which
                // the plain name filter cannot see.
                val outFile = File(targetDir, name)
                if (!BundleLogic.isInsideDirectory(targetDir, outFile)) {
                    throw SecurityException("zip entry escapes target dir: $name")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    // totalBytes runs across all entries, so the 64 MB limit applies to the whole
                    // bundle; directory entries add nothing.
                    val written = writeEntry(zis, outFile, totalBytes)
                    totalBytes += written
                }
                zis.closeEntry()
            }
        }
    }

    /**
     * Returns this entry's byte count; the limit is checked before each write, so the chunk that
     * crosses it is never written, e.g. with 10 KB left a 16 KB chunk throws.
     */
    private fun writeEntry(zis: ZipInputStream, outFile: File, alreadyWritten: Long): Long {
        var written = 0L
        outFile.outputStream().use { out ->
            val buf = ByteArray(DOWNLOAD_BUFFER_BYTES)
            while (true) {
                val n = zis.read(buf)
                if (n <= 0) break
                written += n
                // Распакованный размер лимитит zip-bomb: 64 МБ.
                if (alreadyWritten + written > BundleLogic.MAX_UNPACKED_BYTES) {
                    throw SecurityException("unpacked size limit exceeded")
                }
                out.write(buf, 0, n)
            }
        }
        return written
    }

    /**
     * The steps run in order: clear previous, rename current to previous, rename staging to
     * current, then write versions; e.g. current 3 with staged 5 ends as current 5, previous 3,
     * staged removed.
     */
    private fun promoteStagingIfReady(): Boolean {
        val staged = stagedVersion
        if (staged <= 0 || !isUsable(stagingDir)) return false
        // Staging that is not newer than current is deleted together with its key.
        if (!BundleLogic.isNewerBundle(staged, currentVersion)) {
            // staging содержит версию, не новее current — выкинуть.
            clearStaged()
            return false
        }
        val oldCurrentVersion = currentVersion
        // Сдвигаем previous ← current.
        previousDir.deleteRecursively()
        // current may not exist yet; previous then stays absent while previous_version still
        // receives the old current value.
        if (currentDir.exists()) {
            if (!currentDir.renameTo(previousDir)) {
                Log.w(TAG, "cannot demote current dir")
                return false
            }
        }
        // Сдвигаем current ← staging.
        if (!stagingDir.renameTo(currentDir)) {
            Log.e(TAG, "cannot promote staging dir, restoring previous")
            previousDir.renameTo(currentDir)
            return false
        }
        prefs.edit()
            .putInt(KEY_CURRENT_VERSION, staged)
            .putInt(KEY_PREVIOUS_VERSION, oldCurrentVersion)
            .remove(KEY_STAGED_VERSION)
            .apply()
        return true
    }

    /**
     * Reads the version before the rename; removing previous_version afterwards keeps rollback to
     * a single level.
     */
    private fun restorePrevious(): Boolean {
        if (!isUsable(previousDir)) return false
        val target = previousVersion
        // Deletes current first so the rename has a free target.
        currentDir.deleteRecursively()
        if (!previousDir.renameTo(currentDir)) return false
        prefs.edit().putInt(KEY_CURRENT_VERSION, target).remove(KEY_PREVIOUS_VERSION).apply()
        return true
    }

    /**
     * Replaces current with the assets copy at version 0 and clears previous_version; the result
     * says whether the copy yielded an index.html.
     */
    private fun installBuiltIn(): Boolean {
        try {
            currentDir.deleteRecursively()
            currentDir.mkdirs()
            copyAsset(ASSET_BUNDLE_DIR, currentDir)
            // Версия 0 — встроенный бандл из assets.
            prefs.edit().putInt(KEY_CURRENT_VERSION, BundleLogic.BUILT_IN_VERSION).remove(KEY_PREVIOUS_VERSION).apply()
            return isUsable(currentDir)
        } catch (e: IOException) {
            Log.e(TAG, "install built-in bundle failed", e)
            return false
        }
    }

    /**
     * An empty listing is treated as a file, so a path missing from assets reaches open, whose
     * IOException is caught in installBuiltIn.
     */
    private fun copyAsset(assetPath: String, target: File) {
        val entries = appContext.assets.list(assetPath) ?: emptyArray()
        if (entries.isEmpty()) {
            // Файл.
            target.parentFile?.mkdirs()
            appContext.assets.open(assetPath).use { input ->
                target.outputStream().use { out -> input.copyTo(out) }
            }
        } else {
            target.mkdirs()
            for (child in entries) {
                copyAsset("$assetPath/$child", File(target, child))
            }
        }
    }

    /**
     * Removes both the files and the version key, so promoteStagingIfReady finds nothing to
     * promote.
     */
    private fun clearStaged() {
        stagingDir.deleteRecursively()
        prefs.edit().remove(KEY_STAGED_VERSION).apply()
    }

    /**
     * Only the top-level index.html is checked; other files in the directory are not inspected.
     */
    internal fun isUsable(dir: File): Boolean =
        dir.isDirectory && File(dir, BundleLogic.ENTRY_FILE).isFile

    /**
     * Payload for failed events: a JSON object with a single localized reason string.
     */
    private fun reason(resId: Int): String =
        JSONObject().put("reason", appContext.getString(resId)).toString()

    /**
     * bundleVersion, url and sha256 are required and a missing one makes the whole manifest null;
     * sizeBytes defaults to 0, which disables progress percentages, and minShellVersion 0 accepts
     * any non-negative shell version.
     */
    private fun parseManifest(json: String): BundleManifest? = try {
        val obj = JSONObject(json)
        BundleManifest(
            bundleVersion = obj.getInt("bundleVersion"),
            url = obj.getString("url"),
            sha256 = obj.getString("sha256"),
            sizeBytes = obj.optLong("sizeBytes", 0L),
            minShellVersion = obj.optInt("minShellVersion", 0),
            releaseNotes = obj.optString("releaseNotes"),
            publishedAt = obj.optString("publishedAt"),
        )
    } catch (e: JSONException) {
        Log.w(TAG, "bad version.json", e)
        null
    }

    private companion object {
        private const val TAG = "BundleManager"
        private const val ASSET_BUNDLE_DIR = "bundle"
        private const val PREFS_NAME = "agi_bundle"
        private const val KEY_CURRENT_VERSION = "current_version"
        private const val KEY_PREVIOUS_VERSION = "previous_version"
        private const val KEY_STAGED_VERSION = "staged_version"

        private const val CONNECT_TIMEOUT_MILLIS = 15_000
        private const val READ_TIMEOUT_MILLIS = 30_000
        private const val MAX_REDIRECTS = 3
        private const val DOWNLOAD_BUFFER_BYTES = 16 * 1024
        // Лимит скачиваемого zip: 32 МБ.
        private const val MAX_DOWNLOAD_BYTES = 32L * 1024 * 1024

        /**
         * Any other status than these and 200, including 304, is treated as an error.
         */
        val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

        /**
         * Считает процент из текущего/общего размера, капает в [0, 100].
         */
        fun percentOf(written: Long, total: Long): Int {
            // Integer percent clamped to 0..100: 8 MB of 32 MB gives 25, bytes beyond the declared
            // size give 100, and an unknown total of 0 gives 0.
            if (total <= 0) return 0
            return (written * 100 / total).coerceIn(0, 100).toInt()
        }
    }
}
