/*
 * Pins BundleLogic's pure checks with plain values: when an update is worth downloading, which
 * URLs and SHA-256 strings pass, and which zip entry names and target files stay inside the bundle
 * directory.
 */
package com.zenremex.voice.webview

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BundleLogicTest {
    @Test
    fun versionsUrlsAndSha256() {
        // By these three cases, equal first two arguments give false, and a third argument above
        // the fourth gives false even when the first is larger.
        assertTrue(BundleLogic.shouldDownload(3, 2, 5, 5))
        assertFalse(BundleLogic.shouldDownload(2, 2, 0, 5))
        assertFalse(BundleLogic.shouldDownload(3, 2, 6, 5))
        // Leading blanks and an upper-case scheme are accepted; plain http and null are not.
        assertTrue(BundleLogic.isSecureUrl(" HTTPS://updates.example/x"))
        assertFalse(BundleLogic.isSecureUrl("http://updates.example/x"))
        assertFalse(BundleLogic.isSecureUrl(null))
        val sha = BundleLogic.sha256Hex("abc".toByteArray())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha)
        // Matching ignores surrounding blanks and letter case.
        assertTrue(BundleLogic.sha256Matches(" ${sha.uppercase()} ", sha))
        // A valid digest needs all 64 characters and only hex digits, so 63 characters fail, and
        // so does a 'g' in place of the last one.
        assertFalse(BundleLogic.isValidSha256(sha.dropLast(1)))
        assertFalse(BundleLogic.isValidSha256(sha.dropLast(1) + "g"))
        // Two nulls never match.
        assertFalse(BundleLogic.sha256Matches(null, null))
    }

    @Test
    fun zipEntriesStayInsideTheBundle() {
        // Dots are refused only as a whole ".." segment, so "a..b" and "..." pass.
        listOf("index.html", "a/b.js", "a..b", "...").forEach { assertTrue(it, BundleLogic.isSafeZipEntryName(it)) }
        // Refused: null and blank names, parent segments, absolute paths, backslashes, a
        // drive-style colon and control characters such as newline and DEL.
        listOf(null, " ", "../x", "a/../../x", "/etc/x", "a\\b", "C:x", "a\nb", "a\u007fb")
            .forEach { assertFalse("$it", BundleLogic.isSafeZipEntryName(it)) }
        val root = File("/x/app")
        assertTrue(BundleLogic.isInsideDirectory(root, File(root, "a/b")))
        // The root itself counts as inside.
        assertTrue(BundleLogic.isInsideDirectory(root, root))
        // "/x/app2" starts with the text "/x/app" yet counts as outside, so the check is not a
        // plain string-prefix test.
        assertFalse(BundleLogic.isInsideDirectory(root, File("/x/app2/a")))
    }
}
