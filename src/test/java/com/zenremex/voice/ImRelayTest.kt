/*
 * Robolectric tests of the page's IM bridge against the stub relay. They cover posting, listing
 * and input checks, picking an image through the system picker and uploading it, and the image
 * preparation step on its own. A small content provider under the images authority serves temp
 * files, so picked URIs resolve to real bytes with a chosen MIME type.
 */
package com.zenremex.voice

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.zenremex.voice.webview.prepareImage
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Serves files as content://images/PATH?type=MIME, as a gallery app would. */
class Images : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = uri.getQueryParameter("type")
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Query, insert, update and delete do nothing; only type lookup and file opening are used.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ImRelayTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val relay = object : ExternalResource() {
        override fun before() {
            StubServer.start()
            // The provider is registered before the activity starts, so picked content URIs
            // resolve.
            Robolectric.setupContentProvider(Images::class.java, "images")
        }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(freshStart).around(relay).around(compose)

    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat): File =
        File.createTempFile("img", ".bin").also { f ->
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            // A solid-colour bitmap of the given size is compressed into the temp file at quality
            // 90, a value that affects only lossy formats.
            f.outputStream().use { bitmap.compress(format, 90, it) }
        }

    /** Runs the blocking imPickImage on a bridge thread and answers the picker with [result]. */
    private fun pick(result: Intent?): JSONObject {
        val page = compose.awaitPage()
        var answer: JSONObject? = null
        // imPickImage blocks until the picker answers, so it runs on its own thread while the test
        // thread drives the UI.
        val bridgeThread = thread { answer = page.bridge("imPickImage") }
        // Waits until the bridge call has actually launched the picker before the test takes its
        // intent.
        compose.await { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        compose.runOnUiThread {
            // Delivers the result on the UI thread. A null result is sent as RESULT_CANCELED with
            // no data.
            shadowOf(compose.activity).receiveResult(started.intent,
                if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        // Waits up to 20 s. If the thread is still blocked, answer stays null and the !! below
        // fails the test.
        bridgeThread.join(20_000)
        return answer!!
    }

    @Test
    fun postListAndPickImageThroughTheRelay() {
        val page = compose.awaitPage()
        // The message posted with an empty room is then listed in lab, so an empty room posts to
        // lab.
        assertTrue(page.bridge("imPostMessage", "", "hello lab").getBoolean("ok"))
        val listed = JSONObject(page.bridge("imListMessages", "lab", "", 50).getString("value"))
        assertEquals("hello lab", listed.getJSONArray("messages").getJSONObject(0).getString("text"))
        // A room with a space, or one longer than 64 characters, is rejected as invalid room.
        // Whitespace-only text gives empty text. A limit of 0 is out of range, and the whole
        // envelope is then ok false with the error.
        assertEquals("invalid room", page.bridge("imPostMessage", "a b", "x").getString("error"))
        assertEquals("invalid room", page.bridge("imListMessages", "r".repeat(65), "", 50).getString("error"))
        assertEquals("empty text", page.bridge("imPostMessage", "lab", " ").getString("error"))
        assertEquals("""{"ok":false,"error":"limit out of range"}""", page.bridge("imListMessages", "lab", "", 0).toString())

        val png = image(40, 30, Bitmap.CompressFormat.PNG)
        // The content URI joins the authority with the temp file's absolute path and asks for
        // image/png.
        val value = pick(Intent().setData(Uri.parse("content://images${png.path}?type=image/png"))).getJSONObject("value")
        val key = value.getString("key")
        // The bridge returns the relay key and the public URL built from it. The stored bytes
        // equal the original file, so a small PNG is uploaded unchanged.
        assertEquals("https://im-relay.example/v1/images/$key", value.getString("url"))
        assertArrayEquals(png.readBytes(), StubServer.relay.image(key))
        // Cancelling the picker yields ok false with cancelled.
        assertEquals("""{"ok":false,"error":"cancelled"}""", pick(null).toString())
    }

    @Test
    fun prepareImageReencodesLargeOrUntypedImagesAndRefusesUnreadableOnes() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A 3300 by 40 PNG comes back as a JPEG of 825 by 10, a quarter of each side. Decoding
        // with inJustDecodeBounds reads only the size.
        val wide = prepareImage(context, Uri.fromFile(image(3300, 40, Bitmap.CompressFormat.PNG)))!!
        assertEquals("image/jpeg", wide.mime)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(wide.bytes, 0, wide.bytes.size, bounds)
        assertEquals(825 to 10, bounds.outWidth to bounds.outHeight)
        val junk = File.createTempFile("junk", ".bin").apply { writeText("not an image") }
        // Text bytes under an unknown type cannot be decoded, so prepareImage returns null.
        assertNull(prepareImage(context, Uri.parse("content://images${junk.path}?type=image/png2")))
    }
}
