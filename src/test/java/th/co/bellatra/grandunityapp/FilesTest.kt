/*
 * Tests how MainActivity handles files and device access for the page. Saving a downloaded image
 * puts it in the gallery, and file inputs get chooser intents whose picked URIs go back to the
 * page. WebView camera and microphone requests are granted or denied by origin. Each test drives
 * the Native interface or the WebView's WebChromeClient directly.
 */
package th.co.bellatra.grandunityapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import th.co.pirsquare.kfcareapp.R

class FilesTest : AppTest() {

    @Before
    fun start() {
        launch()
    }

    @Test
    fun saveImageInsertsItIntoTheGalleryAndRefusesOtherSchemes() {
        val server = MockWebServer()
        // A real PNG body lets the download decode as an image. The test then waits for the
        // success toast because the save finishes asynchronously.
        server.enqueue(MockResponse().setBody(Buffer().write(png())))
        server.start()
        native.saveImage(server.url("/photo.png").toString())
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.message_save_image_success) }
        // single() also fails if the save made no insert or more than one.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.contentResolver).insertStatements.single().uri)
        server.shutdown()

        // The ftp URL is refused synchronously: the error toast is already showing on the next
        // line.
        native.saveImage("ftp://example.org/photo.png")
        assertEquals(activity.getString(R.string.message_error_url), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Minimal open-mode params that accept the given MIME types, with a plain GET_CONTENT intent
     * from createIntent.
     */
    private fun params(vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Suppress("DEPRECATION")
    @Test
    fun fileInputsOfferCameraOrPickerAndHandTheChoiceBack() {
        val chrome = shadowOf(webView).webChromeClient
        val chosen = mutableListOf<Array<Uri>?>()

        // An image accept type gives a chooser whose only extra initial intent is the camera
        // capture.
        chrome.onShowFileChooser(webView, { chosen.add(it) }, params("image/*"))
        val imageChooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, imageChooser.action)
        val offers = imageChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, (offers.single() as Intent).action)

        chrome.onShowFileChooser(webView, { chosen.add(it) }, params("application/pdf"))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        val pick = picker.chosen()
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("application/pdf", pick.type)
        assertArrayEquals(arrayOf("application/pdf"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // The pending image callback received null when the second chooser opened, so only that
        // one entry was recorded.
        assertEquals(listOf(null), chosen.map { it?.toList() }) // the image request was let go

        val file = Uri.parse("content://documents/report.pdf")
        // RESULT_OK with a data URI delivers exactly that one URI to the latest callback.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), chosen.last()!!.toList())

        chrome.onShowFileChooser(webView, { chosen.add(it) }, params())
        assertEquals("*/*", shadowOf(activity).nextStartedActivityForResult.intent.chosen().type)
    }

    @Test
    fun thePortalsPermissionRequestsAreGrantedAndOthersDenied() {
        var granted: Array<String>? = null
        var denied = false
        // Fake request that asks for camera and microphone and records whether it was granted or
        // denied.
        fun request(origin: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        val portal = request("https://portal-app.example/")
        shadowOf(webView).webChromeClient.onPermissionRequest(portal)
        // The portal origin is granted every resource it asked for.
        assertArrayEquals(portal.resources, granted)

        granted = null
        shadowOf(webView).webChromeClient.onPermissionRequest(request("https://elsewhere.example/"))
        // Any other origin is denied and granted nothing.
        assertEquals(null to true, granted to denied)
    }
}
