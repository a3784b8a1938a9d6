/*
 * Exercises two calls on the Native bridge. viewImage fetches an image from a local MockWebServer
 * and shows it in the full-screen viewer until the overlay's close button is pressed. getFCMToken
 * must end with the page being called with the push token.
 */
package th.co.bellatra.grandunityapp

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.google.firebase.messaging.FirebaseMessaging
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ViewerAndPushTest : AppTest() {

    @Test
    fun viewImageShowsTheImageFullScreenUntilClosed() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(Buffer().write(png())))
        server.start()
        launch()

        native.viewImage(server.url("/photo.png").toString())
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val root = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val image = root.getChildAt(0) as ImageView
        // The image arrives asynchronously, so the test polls for a drawable before checking that
        // the server received the request.
        waitUntil { image.drawable != null }
        assertEquals("/photo.png", server.takeRequest().path)

        ((root.getChildAt(1) as ViewGroup).getChildAt(0) as ImageButton).performClick()
        // The root's second child is the overlay, and its first child is the close button;
        // pressing that button dismisses the dialog.
        assertFalse(dialog.isShowing)
        server.shutdown()
    }

    @Test
    fun getFcmTokenHandsThePageThePushToken() {
        launch()
        native.getFCMToken()
        idle()
        val token = FirebaseMessaging.getInstance().token.result
        // The token is the same every time within a process, so reading it after the call gives
        // the value that was handed to the page.
        assertEquals(pageCall("receiveFCM('$token')"), lastLoadedUrl)
    }
}
