/*
 * Robolectric tests of the bundle update flow end to end. The start-up check downloads bundle 2
 * into staging, and a recreated activity promotes it. Bridge calls then check for bundle 3 and
 * apply it with a reload, and main-frame load errors roll back until a failure screen with a retry
 * is left. Each bundle is a temp directory holding a single index.html whose text names its
 * version, so file contents show which bundle sits in current, previous or staging.
 */
package com.zenremex.voice

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Jobs 5 and 6 from MainActivity, against the update-server stand-in that offers bundle 2. */
@RunWith(RobolectricTestRunner::class)
class BundleUpdateTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val updateServer = object : ExternalResource() {
        override fun before() {
            StubServer.start()
            StubServer.updates.publish(bundle("v2"), 2)
        }
        // Clears the published bundle directory so the next test starts without it.
        override fun after() { StubServer.updates.bundleDir = null }
    }
    /**
     * Order matters: recordings are cleared and bundle 2 is published before the activity
     * launches, so the very first start-up check sees it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(freshStart).around(updateServer).around(compose)

    private fun bundle(text: String) = Files.createTempDirectory("bundle").toFile()
        .also { File(it, "index.html").writeText(text) }

    private fun bundleFile(dir: String) = File(compose.activity.filesDir, "bundle/$dir/index.html").readText()

    /** The start-up check stages bundle 2; a new start promotes it. */
    private fun stageAndRestart() {
        compose.awaitPage(finish = true)
        // Staging is complete once the update:ready event has been sent to the page.
        compose.await { emitted().any { it.startsWith("update:ready") } }
        assertEquals("v2", bundleFile("staging"))
        // Recreating the activity runs start-up again, and that is when a staged bundle is
        // promoted.
        compose.activityRule.scenario.recreate()
    }

    @Test
    fun updatesAreStagedPromotedAtStartAndAppliedWithAReload() {
        stageAndRestart()
        // The first start emits exactly available, 100 percent progress and ready, in that order.
        // The second start adds no update events because it already runs bundle 2.
        assertEquals(listOf("""update:available {"bundleVersion":2,"notes":"bundle 2"}""",
            """update:progress {"percent":100}""", """update:ready {"bundleVersion":2}"""),
            emitted().filter { it.startsWith("update:") })
        val page = compose.awaitPage(finish = true)
        assertEquals("v2", bundleFile("current"))
        assertEquals(2, page.bridge("appGetVersions").getJSONObject("value").getInt("bundle"))

        StubServer.updates.publish(bundle("v3"), 3)
        page.bridge("appCheckUpdate")
        compose.await { emitted().contains("""update:ready {"bundleVersion":3}""") }
        assertTrue(page.bridge("appHasPendingUpdate").getBoolean("value"))
        // Counting loads before the call lets the wait detect the reload that applying the update
        // triggers.
        val loads = RecordingWebView.loads.size
        page.bridge("appApplyUpdate")
        compose.await { RecordingWebView.loads.size > loads }
        // Applying shifts the bundles: v3 becomes current and v2 moves to previous.
        assertEquals("v3" to "v2", bundleFile("current") to bundleFile("previous"))
        assertFalse(page.bridge("appHasPendingUpdate").getBoolean("value"))
    }

    @Test
    fun loadErrorsRollBackAndReloadTwiceThenTheFailureScreenRetries() {
        stageAndRestart()
        val page = compose.awaitPage()
        fun fail() = compose.runOnUiThread { page.webViewClient.onReceivedError(page, mainFrameRequest(page), loadError) }
        // The first two errors each roll back and reload, which leaves the built-in bundle 0 in
        // current.
        repeat(2) {
            val loads = RecordingWebView.loads.size
            fail()
            compose.await { RecordingWebView.loads.size > loads }
        }
        assertTrue(bundleFile("current").contains("AGI Voice bundle 0"))
        // The third error removes the WebView, and the failure screen takes its place.
        fail()
        compose.await { findWebView(compose.activity.window.decorView) == null }
        val loads = RecordingWebView.loads.size
        compose.onNodeWithText("The web app failed to load").assertExists()
        // Retry loads the page again, which shows up as one more entry in the recorded loads.
        compose.onNodeWithText("Retry").performClick()
        compose.await { RecordingWebView.loads.size > loads }
    }
}
