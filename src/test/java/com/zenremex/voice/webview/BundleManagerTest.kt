/*
 * Runs BundleManager's update check against the local HTTPS server in StubServer, which serves
 * whatever manifest and zip bytes a test puts in its files map. Each event the check reports is
 * recorded as one "event payload" string. One test feeds one bad input per failure reason and
 * expects that reason's resource text. The other two check that a failed unpack stages nothing
 * prepare() would promote, and that promote, rollback and restoring the built-in bundle follow
 * each other as expected.
 */
package com.zenremex.voice.webview

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenremex.voice.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class BundleManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every zip built here holds each named entry with its own name as content; good has only
     * index.html.
     */
    private val good = zip("index.html")

    @Before fun start() = StubServer.start()
    /**
     * The server starts once per JVM, so clearing the files map after each test keeps one test's
     * manifest and zip from being served to the next.
     */
    @After fun clear() = StubServer.updates.files.clear()

    private fun zip(vararg names: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()) } }
    }.toByteArray()

    /**
     * The defaults describe a valid version-5 update whose sha256 and sizeBytes come from the
     * given bytes; each failing case changes one field.
     */
    private fun manifest(zip: ByteArray, version: Int = 5, url: String = "https://updates.example/bundle/t/b.zip",
        sha: String = BundleLogic.sha256Hex(zip), minShell: Int = 0) = JSONObject().put("bundleVersion", version)
        .put("url", url).put("sha256", sha).put("sizeBytes", zip.size).put("minShellVersion", minShell).toString()

    private fun check(manifest: String?, zip: ByteArray = good,
        versionUrl: String = "https://updates.example/bundle/t/version.json", manager: BundleManager? = null): List<String> {
        // A null manifest leaves the version path unset, so that fetch gets a 404.
        manifest?.let { StubServer.updates.files["/bundle/t/version.json"] = it.toByteArray() }
        StubServer.updates.files["/bundle/t/b.zip"] = zip
        val events = mutableListOf<String>()
        // As in the app, prepare() has run before any check; a given manager checks again without it.
        runBlocking { (manager ?: BundleManager(context, versionUrl).apply { prepare() }).checkForUpdate(1) { e, p -> events += "$e $p" } }
        return events
    }

    /**
     * A failure is reported as update:failed with a JSON payload whose reason is the resolved
     * resource string, so the expected text is resolved the same way.
     */
    private fun failed(reason: Int) = "update:failed " + JSONObject().put("reason", context.getString(reason))

    @Test
    fun eachFailureGivesItsReason() {
        // A missing manifest, unparsable JSON and an http version URL all fail as the manifest,
        // each with a single event.
        assertEquals(listOf(failed(R.string.update_failed_manifest)), check(null))
        assertEquals(listOf(failed(R.string.update_failed_manifest)), check("{not json"))
        assertEquals(listOf(failed(R.string.update_failed_manifest)),
            check(manifest(good), versionUrl = "http://updates.example/bundle/t/version.json"))
        assertEquals(listOf(failed(R.string.update_failed_insecure_url)),
            check(manifest(good, url = "http://updates.example/bundle/t/b.zip")))
        assertEquals(listOf(failed(R.string.update_failed_bad_sha_field)), check(manifest(good, sha = "abc")))
        // With 1 passed to checkForUpdate, a minShellVersion of 2 fails as too old while 0 passes.
        assertEquals(listOf(failed(R.string.update_failed_shell_too_old)), check(manifest(good, minShell = 2)))
        // Version 0 is no newer than the built-in bundle, so nothing at all is reported, not even
        // a failure.
        assertEquals(emptyList<String>(), check(manifest(good, version = 0)))
        // Only the last event is compared here, as other events may come before it.
        assertEquals(failed(R.string.update_failed_sha_mismatch),
            check(manifest(good, sha = BundleLogic.sha256Hex(byteArrayOf(1)))).last())
        // "../evil.html" has a parent segment and is refused.
        val unsafe = zip("index.html", "../evil.html")
        assertEquals(failed(R.string.update_failed_unsafe_zip), check(manifest(unsafe), unsafe).last())
        // A zip without index.html fails with the no-entry reason.
        val noEntry = zip("main.js")
        assertEquals(failed(R.string.update_failed_no_entry), check(manifest(noEntry), noEntry).last())
        // A zip URL that the server answers with 404 counts as a network failure.
        assertEquals(failed(R.string.update_failed_network),
            check(manifest(good, url = "https://updates.example/bundle/t/missing.zip")).last())
        // None of these failures leaves a staged update for a fresh manager to find.
        assertFalse(BundleManager(context).hasStagedUpdate())
    }

    @Test
    fun aFailedUnpackLeavesNoStagedVersionToPromote() {
        val manager = BundleManager(context, "https://updates.example/bundle/t/version.json")
        // A separate, prepared manager stages version 5 first.
        assertEquals("update:ready {\"bundleVersion\":5}", check(manifest(good)).last())
        // 2001 entries are over the entry limit; index.html is unpacked before the refusal.
        val many = zip(*Array(2001) { if (it == 0) "index.html" else "f$it.js" })
        check(manifest(many, version = 6), many, manager = manager)
        // prepare returns 0, so neither the half-unpacked version 6 nor the version 5 staged
        // before it is promoted.
        assertEquals(0, runBlocking { manager.prepare() })
    }

    @Test
    fun promoteAndRollbackGoOneLevelThenToTheBuiltInBundle() {
        val manager = BundleManager(context)
        // The built-in bundle is version 0 before any update.
        assertEquals(0, runBlocking { manager.prepare() })
        assertEquals("update:ready {\"bundleVersion\":5}", check(manifest(good)).last())
        assertTrue(manager.hasStagedUpdate())
        // prepare promotes the staged update and returns its version.
        assertEquals(5, runBlocking { manager.prepare() })
        // Rollback goes one level, from 5 back to the built-in 0.
        assertTrue(runBlocking { manager.rollback() })
        assertEquals(0, manager.currentVersion)
        // At the built-in bundle, with its files intact, there is nothing further to roll back to.
        assertFalse(runBlocking { manager.rollback() })
        // Deleting index.html damages the current copy; rollback then returns true and restores
        // the file from the built-in bundle.
        File(manager.currentDir, "index.html").delete()
        assertTrue(runBlocking { manager.rollback() })
        assertTrue(File(manager.currentDir, "index.html").readText().contains("AGI Voice bundle 0"))
    }
}
