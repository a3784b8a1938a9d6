/*
 * Checks how MainActivity starts, using the launch helpers and accessors inherited from AppTest.
 * The tests cover the default page and the Native bridge, the progress bar across a page load, the
 * newUrl and fullScreen extras, notification paths and the permissions asked for at start.
 * Robolectric's WebView only records URLs, so the tests call the WebViewClient callbacks by hand
 * to stand in for page events.
 */
package th.co.bellatra.grandunityapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import th.co.pirsquare.kfcareapp.R

class StartTest : AppTest() {

    @Test
    fun opensMainUrlRegistersNativeAndShowsProgressWhileLoading() {
        launch()
        assertEquals("https://portal-app.example/", lastLoadedUrl)
        assertNotNull(native)

        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, lastLoadedUrl, null)
        // The bar is shown between onPageStarted and onPageFinished, and each callback changes its
        // visibility.
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)
        client.onPageFinished(webView, lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)
    }

    @Test
    fun opensTheNewUrlExtraFullScreen() {
        launch(
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra("newUrl", "https://portal-app.example/news")
                .putExtra("fullScreen", true)
        )
        assertEquals("https://portal-app.example/news", lastLoadedUrl)
        val flags = activity.window.attributes.flags
        // Full screen appears as two separate window flags, translucent status and translucent
        // navigation, and each bit is tested on its own.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION != 0)
    }

    @Test
    fun notificationPathsLoadAfterTheFirstPageAndAtOnceOnNewIntent() {
        val app = RuntimeEnvironment.getApplication()
        launch(Intent(app, MainActivity::class.java).putExtra("Path", "/promo/1"))
        // A Path extra is held until the first page finishes. Only then does it load, joined to
        // the base URL with exactly one slash.
        shadowOf(webView).webViewClient.onPageFinished(webView, lastLoadedUrl)
        assertEquals("https://portal-app.example/promo/1", lastLoadedUrl)

        // KEY_NOTIFICATION_PATH behaves the same way: the base page loads first. The path news/2
        // has no leading slash, yet it still ends up as base plus news/2, just as /promo/1 did.
        launch(Intent(app, MainActivity::class.java).putExtra("KEY_NOTIFICATION_PATH", "news/2"))
        assertEquals("https://portal-app.example/", lastLoadedUrl)
        shadowOf(webView).webViewClient.onPageFinished(webView, lastLoadedUrl)
        assertEquals("https://portal-app.example/news/2", lastLoadedUrl)

        // An intent sent to the running activity loads its path at once, without waiting for
        // another onPageFinished.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("KEY_NOTIFICATION_PATH", "news/3"))
        assertEquals("https://portal-app.example/news/3", lastLoadedUrl)
    }

    @Test
    fun startAsksDexterForCameraAndNotifications() {
        launch(grantPermissions = false)
        val dexter = startDexter()
        val request = shadowOf(dexter).lastRequestedPermission
        // Camera and notification permissions go out together in a single request, camera first.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Answer as Android would, which ends Dexter's request
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
    }
}
