/*
 * Robolectric base for the app tests. launch builds and resumes MainActivity with the network
 * online and, by default, permissions granted. Every other getter reads controller, so tests call
 * launch first. The getters reach into the WebView's shadow for the interface registered as Native
 * and for the last loaded URL. Background work is driven by idle, which runs the tasks posted to
 * the paused main looper, and by waitUntil, which polls while idling.
 */
package th.co.bellatra.grandunityapp

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import com.karumi.dexter.DexterActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import th.co.pirsquare.kfcareapp.R
import java.io.ByteArrayOutputStream

/**
 * Starts MainActivity as Android would and gives the tests the page's side: the Native interface
 * that the page calls and the last URL that the app loaded into the WebView.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var controller: ActivityController<MainActivity>

    val activity: MainActivity get() = controller.get()

    val webView: WebView get() = activity.findViewById(R.id.webView)

    val native get() = shadowOf(webView).getJavascriptInterface("Native") as MainActivity.JavaScriptInterface

    val lastLoadedUrl: String get() = shadowOf(webView).lastLoadedUrl

    /** The URL that callJavaScript loads to call the page's function. */
    fun pageCall(call: String) = "javascript:try{$call}catch(error){console.error(error.message)}"

    fun launch(intent: Intent? = null, grantPermissions: Boolean = true) {
        // Set before setup, because the activity is created and resumed inside setup.
        setOnline(true)
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // nextStartedActivity removes the Dexter request from the started list, so tests that
        // later read started activities do not see it.
        if (grantPermissions) startDexter()
        idle()
    }

    /** The device's network has internet or not, as ConnectivityManager reports it. */
    fun setOnline(online: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A new capabilities object starts with none, so offline means no NET_CAPABILITY_INTERNET,
        // and isInternetAvailable then returns false.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Android starts the DexterActivity that a Dexter request asks for; Robolectric leaves it to the test. */
    fun startDexter(): DexterActivity =
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()

    /** A small PNG, as a web server would serve it. */
    fun png(): ByteArray {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** The intent that a chooser offers. */
    @Suppress("DEPRECATION")
    fun Intent.chosen(): Intent = getParcelableExtra(Intent.EXTRA_INTENT)!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until what a background thread posted makes the condition true. */
    fun waitUntil(condition: () -> Boolean) {
        // The ten-second deadline makes check throw "timed out", so a condition that never becomes
        // true fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives other threads time to post. idle then runs what they posted, which
            // the condition may depend on.
            Thread.sleep(10)
            idle()
        }
    }
}
