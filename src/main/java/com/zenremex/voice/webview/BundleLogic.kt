package com.zenremex.voice.webview

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

/**
 * Shell-side bundle update logic, extracted as pure functions for unit testing.
 *
 * This object must NOT depend on Android framework classes (android.*) so a pure JUnit
 * test can call every function directly.
 */
object BundleLogic {

    /** Single root entry inside the bundle, relative to the unpacked directory root. */
    const val ENTRY_FILE = "index.html"

    /** "Built-in asset installed" sentinel version. */
    const val BUILT_IN_VERSION: Int = 0

    /** Maximum bytes allowed for the unpacked bundle, defense against zip bombs. */
    const val MAX_UNPACKED_BYTES: Long = 64L * 1024L * 1024L

    /** Maximum zip entry count; defense against abnormal file amplification. */
    const val MAX_ENTRY_COUNT: Int = 2000

    /**
     * Only install a download when both conditions hold:
     * 1. Remote version is strictly greater than the currently installed version.
     * 2. The locally running shell is new enough (shellVersionCode >= minShellVersion).
     */
    fun shouldDownload(
        remoteVersion: Int,
        localVersion: Int,
        minShellVersion: Int,
        shellVersionCode: Int,
    ): Boolean =
        isNewerBundle(remoteVersion, localVersion) &&
            isShellCompatible(minShellVersion, shellVersionCode)

    /** Remote bundle version is strictly newer than installed version. */
    fun isNewerBundle(remoteVersion: Int, localVersion: Int): Boolean =
        remoteVersion > localVersion

    /**
     * Whether the shell is compatible with a new bundle: shell >= minShellVersion.
     */
    fun isShellCompatible(minShellVersion: Int, shellVersionCode: Int): Boolean =
        shellVersionCode >= minShellVersion

    /** Whether a URL is HTTPS. Reject HTTP/other schemes to avoid MITM tampering. */
    fun isSecureUrl(url: String?): Boolean = (url?.trim() ?: "").startsWith("https://", ignoreCase = true)

    // --- SHA-256 ---

    private const val HEX_DIGITS = "0123456789abcdef"
    /**
     * A SHA-256 digest is 32 bytes, and each byte becomes two hex characters, giving 64.
     */
    const val SHA256_HEX_LENGTH = 64

    /**
     * Null becomes "", which has length 0 and so never passes isValidSha256.
     */
    fun normalizeSha256(raw: String?): String = raw?.trim()?.lowercase(Locale.ROOT) ?: ""

    fun isValidSha256(raw: String?): Boolean {
        val normalized = normalizeSha256(raw)
        if (normalized.length != SHA256_HEX_LENGTH) return false
        // Input is lowercased first, so uppercase hex passes; any non-hex character fails.
        return normalized.all { it in '0'..'9' || it in 'a'..'f' }
    }

    fun sha256Matches(expected: String?, actual: String?): Boolean {
        val normalizedExpected = normalizeSha256(expected)
        val normalizedActual = normalizeSha256(actual)
        // Both sides must be well formed, so two null or empty values never count as a match.
        if (!isValidSha256(normalizedExpected) || !isValidSha256(normalizedActual)) return false
        return normalizedExpected == normalizedActual
    }

    fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        // `and 0xff` maps signed bytes into 0..255, so byte -1 becomes 255 and then "ff".
        bytes.forEach { b ->
            val value = b.toInt() and 0xff
            // High nibble, then low nibble; 0xAB appends 'a' then 'b'.
            sb.append(HEX_DIGITS[value ushr 4])
            sb.append(HEX_DIGITS[value and 0x0f])
        }
        return sb.toString()
    }

    fun sha256Hex(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        return toHex(digest)
    }

    // --- Zip entry name validation (zip-slip defense) ---

    private const val CONTROL_CHAR_LIMIT = 32
    /**
     * DEL is rejected along with the codes below 32.
     */
    private const val DEL_CHAR = 127

    /**
     * Whether a zip entry name is safe. Reject blank names, control characters, absolute paths,
     * backslashes, colons and `..` path segments.
     */
    fun isSafeZipEntryName(rawName: String?): Boolean {
        val name = rawName ?: return false
        if (name.isBlank()) return false
        // Control characters (including \r\n) must not appear.
        if (name.any { it.code < CONTROL_CHAR_LIMIT || it.code == DEL_CHAR }) return false
        // A leading slash would resolve outside the unpack root.
        if (name.startsWith("/") || name.startsWith("\\")) return false
        if (name.contains('\\')) return false
        // Windows drive letters and UNC
        if (name.contains(':')) return false
        // Only whole ".." segments are rejected; "a..b" or "..." remain allowed names.
        val segments = name.split('/')
        return segments.none { it == ".." }
    }

    /**
     * Whether the canonical path of [child] is strictly under the canonical path of [root].
     * The root itself is also accepted (when child writes the root directory itself).
     *
     * Uses canonicalPath to normalize "/../" sequences and symlinks, rejecting
     * zip entries that traverse out via symlinks.
     */
    fun isInsideDirectory(root: File, child: File): Boolean {
        return try {
            val rootCanonical = root.canonicalPath
            val childCanonical = child.canonicalPath
            // Allows an entry that resolves to the root directory itself.
            if (childCanonical == rootCanonical) return true
            // The separator is appended so "/x/app2" is not treated as inside "/x/app".
            childCanonical.startsWith(rootCanonical + File.separator)
        } catch (e: IOException) {
            // If a canonical path cannot be resolved, the child is treated as outside.
            false
        }
    }
}
