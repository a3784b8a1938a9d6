/*
 * Tests where links and page requests lead: openUrl, openFullScreenPage, closePage and shareUrl on
 * the Native interface, and shouldOverrideUrlLoading in the WebViewClient. Each check reads the
 * intent the activity started through nextStartedActivity, which also removes it from the list.
 * Chooser intents are unwrapped with chosen().
 */
package th.co.bellatra.grandunityapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PageLinksTest : AppTest() {

    @Before
    fun start() {
        launch()
    }

    private fun startedIntent(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun openUrlOpensOutsideWithHttpsAndBasicAuthorization() {
        // A URL without a scheme is given https and opened through a chooser.
        native.openUrl("example.org/x")
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Uri.parse("https://example.org/x"), chooser.chosen().data)

        // With a user and a password the link opens as a plain VIEW intent rather than a chooser.
        // The credentials travel in the browser headers bundle.
        native.openUrl("https://example.org/private", "user", "secret")
        val view = startedIntent()
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.org/private"), view.action to view.data)
        // The Authorization value is compared as one fixed string.
        assertEquals("Basic dXNlcjpzZWNyZXQ=", view.getBundleExtra("com.android.browser.headers")!!.getString("Authorization"))
    }

    @Test
    fun fullScreenPageOpensInANewMainActivityAndClosePageFinishes() {
        native.openFullScreenPage("portal-app.example/event")
        val intent = startedIntent()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("fullScreen", false))
        // The new activity gets the https-completed URL in newUrl and fullScreen set to true.
        assertEquals("https://portal-app.example/event", intent.getStringExtra("newUrl"))

        native.closePage()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareUrlStartsAShareChooserOrSaysThereIsNoLink() {
        native.shareUrl("https://portal-app.example/news/1")
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.chosen().action)
        assertEquals("https://portal-app.example/news/1", chooser.chosen().getStringExtra(Intent.EXTRA_TEXT))

        native.shareUrl(null)
        // A null URL shows a toast instead of starting anything.
        assertEquals("This link is not available to share", ShadowToast.getTextOfLatestToast())
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageLinksDialWriteMapStayInTheWebViewOrOpenOutside() {
        val client = shadowOf(webView).webViewClient

        // true means the app handled the link itself, here by starting a dial intent for the same
        // tel URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:021234567")))
        val dial = startedIntent()
        assertEquals(Intent.ACTION_DIAL to Uri.parse("tel:021234567"), dial.action to dial.data)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:care@example.org")))
        val mail = startedIntent()
        assertEquals(Intent.ACTION_SENDTO to Uri.parse("mailto:care@example.org"), mail.action to mail.data)

        // A Maps directions link becomes a geo URI built from the daddr coordinates and aimed at
        // the Maps app package.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://maps.google.com/maps?daddr=13.7,100.5")))
        val map = startedIntent()
        assertEquals(Uri.parse("geo:13.7,100.5"), map.data)
        assertEquals("com.google.android.apps.maps", map.`package`)

        // The portal's pages are left to the WebView to load once; other sites open outside
        val loaded = lastLoadedUrl
        // false hands loading back to the WebView. The app makes no loadUrl call of its own, so
        // lastLoadedUrl is unchanged and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal-app.example/next")))
        assertEquals(loaded, lastLoadedUrl)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // A foreign site is handled by the app through a chooser, and the WebView's URL stays the
        // same.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/x")))
        assertEquals(Uri.parse("https://elsewhere.example/x"), startedIntent().chosen().data)
        assertEquals(loaded, lastLoadedUrl)
    }
}
