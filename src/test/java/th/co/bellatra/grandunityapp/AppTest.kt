package th.co.bellatra.grandunityapp

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.karumi.dexter.DexterActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import th.co.pirsquare.kfcareapp.R

/**
 * Starts MainActivity as Android would and gives the tests the page's side: the Native interface
 * that the page calls and the last URL that the app loaded into the WebView.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var activity: MainActivity

    val webView: WebView get() = activity.findViewById(R.id.webView)

    val native get() = shadowOf(webView).getJavascriptInterface("Native") as MainActivity.JavaScriptInterface

    val lastLoadedUrl: String get() = shadowOf(webView).lastLoadedUrl

    fun launch(intent: Intent? = null, grantPermissions: Boolean = true): MainActivity {
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        if (grantPermissions) startDexter()
        idle()
        return activity
    }

    /** Android starts the DexterActivity that a Dexter request asks for; Robolectric leaves it to the test. */
    fun startDexter(): DexterActivity =
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until what a background thread posted makes the condition true. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }
}
