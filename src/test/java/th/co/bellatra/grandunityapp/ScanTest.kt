/*
 * Tests the QR scanner overlay. It opens through the Native interface once Dexter grants the
 * camera. A scanned code or a manual redeem reaches the page as JavaScript calls, and the
 * privilege panel's texts follow the language or the page. Back presses close the overlay or leave
 * the app. openScan starts the DexterActivity that the permission request asks for and then idles
 * so that the overlay can show.
 */
package th.co.bellatra.grandunityapp

import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import th.co.pirsquare.kfcareapp.R
import java.time.Duration

class ScanTest : AppTest() {

    @Before
    fun start() {
        launch()
    }

    private val scanner get() = activity.findViewById<ZXingScannerView>(R.id.qrScannerView)
    private val panel get() = activity.findViewById<View>(R.id.manualRedeemPanel)
    private val button get() = activity.findViewById<Button>(R.id.manualRedeemButton)
    private val label get() = activity.findViewById<TextView>(R.id.manualRedeemLabel)

    private fun openScan(privilege: Boolean) {
        // Privilege mode also shows the manual redeem panel; the plain scan leaves it hidden.
        if (privilege) native.openScanPrivilege() else native.openScanQrCode()
        startDexter()
        idle()
    }

    private fun pressBack() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
    }

    @Test
    fun scannedCodeReachesThePage() {
        openScan(privilege = false)
        assertEquals(View.VISIBLE, scanner.visibility)
        assertEquals(View.GONE, panel.visibility)

        // The camera would decode a code and hand it to the scanner's result handler
        ReflectionHelpers.getField<ZXingScannerView.ResultHandler>(scanner, "mResultHandler")
            .handleResult(Result("CODE-1", null, null, BarcodeFormat.QR_CODE))
        // The scanner hides at once, before the page is told.
        assertEquals(View.GONE, scanner.visibility)
        // The page call appears only after the looper has run 300 ms forward.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(300))
        assertEquals(pageCall("receiveQrResult('CODE-1')"), lastLoadedUrl)
    }

    @Test
    fun privilegePanelFollowsTheLanguageAndTextsAndRedeemsManually() {
        native.setAppLanguage("th")
        openScan(privilege = true)
        assertEquals(View.VISIBLE, panel.visibility)
        // Button and label are compared as a pair, with the default texts for the chosen language.
        assertEquals("กรอกรหัส" to "กรอกรหัสเพื่อรับสิทธิพิเศษ", button.text.toString() to label.text.toString())

        native.setAppLanguage("en")
        openScan(privilege = true)
        assertEquals("Code" to "Enter code to get special privileges", button.text.toString() to label.text.toString())

        // Texts set by the page replace the language defaults the next time the scanner opens.
        native.setRedeemButton("Redeem")
        native.setRedeemText("Type your code")
        openScan(privilege = true)
        assertEquals("Redeem" to "Type your code", button.text.toString() to label.text.toString())

        // A click hides both the scanner and the panel and calls manualRedeemPrivilege on the
        // page.
        button.performClick()
        idle()
        assertEquals(View.GONE, scanner.visibility)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(pageCall("manualRedeemPrivilege()"), lastLoadedUrl)
    }

    @Test
    fun backTellsThePageClosesTheScannerAndExitsOnASecondPress() {
        // With no scanner open, back is passed to the page as backPressed().
        pressBack()
        assertEquals(pageCall("backPressed()"), lastLoadedUrl)

        openScan(privilege = true)
        webView.loadUrl("https://portal-app.example/home")
        // With the scanner open, back only closes it: the WebView loads nothing new and the
        // activity stays.
        pressBack()
        assertEquals(View.GONE, scanner.visibility)
        assertEquals(View.GONE, panel.visibility)
        assertEquals("https://portal-app.example/home", lastLoadedUrl)
        assertFalse(activity.isFinishing)

        // After canBack(false), the first back press asks for a second one, and the second press
        // finishes the activity.
        native.canBack(false)
        pressBack()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        pressBack()
        assertTrue(activity.isFinishing)
    }
}
