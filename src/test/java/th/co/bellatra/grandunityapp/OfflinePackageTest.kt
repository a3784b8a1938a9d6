/*
 * Tests the offline web package. checkVersionHtmlOffline downloads a zip, unzips it into the app's
 * data folder, stores the version in shared preferences and shows progress in the load-file
 * layout. The served zip has a nested entry so that created folders are checked too. The tests
 * wait for the install-success title because the work finishes off the main thread.
 */
package th.co.bellatra.grandunityapp

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import th.co.pirsquare.kfcareapp.R
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class OfflinePackageTest : AppTest() {

    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        launch()
    }

    @After
    fun stop() = server.shutdown()

    private fun zipResponse(): MockResponse {
        val zip = Buffer()
        // The ZipOutputStream writes straight into an okio Buffer. use closes it, which finishes
        // the archive before the buffer becomes the body.
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<h1>offline</h1>".toByteArray())
            it.putNextEntry(ZipEntry("js/app.js"))
            it.write("start()".toByteArray())
        }
        return MockResponse().setBody(zip)
    }

    private val title get() = activity.findViewById<TextView>(R.id.tvTitle).text.toString()

    /**
     * Stays null until a download and unzip have succeeded.
     */
    private val version get() = activity.getSharedPreferences("BellaTra", Context.MODE_PRIVATE).getString("KEY_VERSION", null)

    private fun installed() = waitUntil { title == activity.getString(R.string.message_install_success) }

    @Test
    fun downloadsAndUnzipsTheNewVersionOnce() {
        server.enqueue(zipResponse())
        native.checkVersionHtmlOffline(server.url("/web.zip").toString(), "2")
        installed()

        val folder = File(activity.applicationInfo.dataDir, "web-kfcare")
        assertEquals("<h1>offline</h1>", File(folder, "index.html").readText())
        assertEquals("start()", File(folder, "js/app.js").readText())
        assertEquals("2", version)
        // The layout is still shown for a while after success; after three seconds of looper time
        // it must be gone.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.layoutLoadFile).visibility)

        // The same version again starts no download, so the request count stays at one.
        native.checkVersionHtmlOffline(server.url("/web.zip").toString(), "2")
        idle()
        assertEquals(1, server.requestCount)
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.layoutLoadFile).visibility)
    }

    @Test
    fun aFailedDownloadSavesNoVersionAndALaterCallTriesAgain() {
        server.enqueue(MockResponse().setResponseCode(404))
        native.checkVersionHtmlOffline(server.url("/web.zip").toString(), "2")
        // isProcessDownloadStaticHtml turning false marks the end of the failed attempt, which
        // saved no version.
        waitUntil { !activity.isProcessDownloadStaticHtml }
        assertNull(version)

        server.enqueue(zipResponse())
        native.checkVersionHtmlOffline(server.url("/web.zip").toString(), "2")
        installed()
        assertEquals("2", version)
    }
}
