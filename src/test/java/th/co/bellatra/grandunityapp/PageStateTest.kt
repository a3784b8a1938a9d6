/*
 * Tests state that passes between the page and the app. Login data is kept in shared preferences
 * and removed on logout, the app version is reported as a string, and the keyboard's height
 * reaches the page. The WebView's top margin moves while the keyboard shows.
 */
package th.co.bellatra.grandunityapp

import android.content.Context
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import th.co.pirsquare.kfcareapp.R

class PageStateTest : AppTest() {

    @Before
    fun start() {
        launch()
    }

    @Test
    fun loginIsSavedAndLogoutRemovesIt() {
        val preferences = activity.getSharedPreferences("BellaTra", Context.MODE_PRIVATE)
        native.onLogin("""{"token":"abc"}""")
        assertEquals("""{"token":"abc"}""", preferences.getString("KEY_AUTH", null))
        native.onLogout()
        assertFalse(preferences.contains("KEY_AUTH"))
    }

    @Test
    fun appVersionIsTheOneTheCodeNames() {
        assertEquals("5.0.7", native.getAppVersion())
    }

    @Test
    fun keyboardTellsThePageAndLiftsTheFirstPage() {
        // Loading a page route hides the progress bar. The margin checks below apply while this
        // page is shown.
        native.onLoadingPage("/login/1")
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)
        val root = webView.rootView
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())

        // The keyboard takes the bottom 200 pixels of the visible frame
        display.setHeight(root.height - 200)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        idle()
        // The height reaches the page as a Double, hence 200.0 rather than 200.
        assertEquals(pageCall("keyboardVisibilityChanged(200.0)"), lastLoadedUrl)
        // The WebView is lifted by a negative top margin while the keyboard shows.
        assertEquals(-80, (webView.layoutParams as RelativeLayout.LayoutParams).topMargin)

        display.setHeight(root.height)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        idle()
        assertEquals(pageCall("keyboardVisibilityChanged(0.0)"), lastLoadedUrl)
        // Restoring the full height reports 0.0 and puts the margin back to 0.
        assertEquals(0, (webView.layoutParams as RelativeLayout.LayoutParams).topMargin)
    }
}
