/*
 * Builds MainActivity through its whole Robolectric lifecycle, passing the url system property as
 * the newUrl extra when it is set. It then prints the lifecycle state, the last URL the WebView
 * loaded and the class registered as the Native JavaScript interface.
 */
package th.co.bellatra.grandunityapp

import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import th.co.pirsquare.kfcareapp.R

/**
 * Starts the app with Robolectric as its host: `mvn -q test -Dtest=StartApp -Durl=<url>`, the URL
 * optional. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("url")?.let { intent.putExtra("newUrl", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The Robolectric shadow records loaded URLs and registered JavaScript interfaces, so they
        // can be read back without a real browser.
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        println("MainActivity resumed: ${activity.lifecycle.currentState}")
        println("WebView loaded: ${webView.lastLoadedUrl}")
        println("JavaScript interface Native: ${webView.getJavascriptInterface("Native")?.javaClass?.name}")
    }
}
