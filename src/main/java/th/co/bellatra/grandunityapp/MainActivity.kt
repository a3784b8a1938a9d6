/*
 * Hosts a web portal in one WebView and links it to native features. onCreate sets up the
 * downloader, queue and network singletons and applies optional fullscreen flags. It then requests
 * permissions, installs the custom clients and the Native bridge, and loads either the intent's
 * URL or mainURL. The page calls JavaScriptInterface methods for scanning, image viewing, sharing,
 * offline HTML and queued requests, and native code answers by loading javascript: URLs through
 * callJavaScript. Mutable fields at the end of the class carry state between these asynchronous
 * callbacks, such as the pending chooser callback, the deferred notification URL and the back-key
 * flags.
 */
package th.co.bellatra.grandunityapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.single.PermissionListener
import com.stfalcon.imageviewer.StfalconImageViewer

import java.io.File
import java.io.IOException
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.dm7.barcodescanner.zxing.ZXingScannerView

import th.co.bellatra.grandunityapp.extensions.loadAndSaveImage
import th.co.bellatra.grandunityapp.model.OfflineRequest
import th.co.bellatra.grandunityapp.utils.NetworkManager
import th.co.bellatra.grandunityapp.utils.QueueManager
import th.co.bellatra.grandunityapp.utils.ZipManager
import th.co.pirsquare.kfcareapp.R

/**
 * Implements CoroutineScope, so launch calls inside this activity run on the main dispatcher as
 * children of job, which onDestroy cancels.
 */
class MainActivity: AppCompatActivity(), CoroutineScope {

    /**
     * Parent of every coroutine launched here, so cancelling it in onDestroy also cancels the
     * unzip coroutine started after an offline HTML download.
     */
    private val job = Job()
    /**
     * Combines job with Dispatchers.Main, so launched blocks start on the UI thread and must
     * switch to Dispatchers.IO for blocking file work.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Order matters here: the singletons are initialized before anything loads, because bridge
     * calls such as saveDataOffline use QueueManager. setupWebView also runs before loadUrl, so
     * the Native interface and both clients are in place for the first page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Init PRDownloader
        PRDownloader.initialize(applicationContext)

        // Init Queue manager
        QueueManager.instance.init(applicationContext)

        // Init network manager
        NetworkManager.instance.init(applicationContext)

        // Clears the guard that makes checkVersionHtmlOffline ignore repeated calls while a
        // download or unzip is in progress.
        isProcessDownloadStaticHtml = false

        // Set when openFullScreenPage starts a new instance of this activity; the translucent
        // flags let the page draw behind the status and navigation bars.
        if (intent.getBooleanExtra(EXTRA_FULLSCREEN, false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

            // layoutInDisplayCutoutMode exists only from API 28, where short-edges mode lets
            // content extend into the cutout area.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        // Request permission for access camera and photo library via system dialog
        requestAllPermission()

        // Setup webView
        setupWebView(findViewById(R.id.webView))

        // Load website
        findViewById<WebView>(R.id.webView).loadUrl(intent.getStringExtra(EXTRA_URL) ?: mainURL)

        // Handle keyboard visible change
        handleKeyboard()

        // The token arrives asynchronously and is kept under fcmToken in the activity's private
        // preferences. Both onPageFinished and getFCMToken read it there and fall back to an empty
        // string until this listener has stored a value.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                // On failure nothing is written, so any token saved by an earlier launch stays in
                // preferences and is still used.
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // Log token and keep it for getFCMToken
            val msg = token.toString()
            Log.d("FCM Token", msg)
            getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString("fcmToken", msg).apply()
        })

        // Check if app opened by notification
        if (intent != null && intent.extras != null) {
            // The KEY_NOTIFICATION_PATH value is appended to mainURL unchanged, so it is expected
            // not to start with a slash.
            val notificationPath: String? = intent.extras!!.getString("KEY_NOTIFICATION_PATH")
            if (notificationPath != null) {
                val target = "${mainURL}$notificationPath"
                Log.d("CHECK_URL", target)
                // Not loaded yet: onPageFinished loads this target after the first page has
                // finished, then clears it.
                urlOpenByNotification = target
            }
        }

        // Check if app opened by notification
        if (intent != null && intent.extras != null) {
            // Second notification key; when both keys are present this block runs last, so its
            // target overwrites the one set above.
            val notificationPath: String? = intent.extras!!.getString("Path")
            if (notificationPath != null) {
                // Drop a leading '/' so the path does not produce a double slash after mainURL
                var pathString = notificationPath
                if (pathString.firstOrNull() == '/') {
                    try {
                        // Example: /news/5 becomes news/5, giving mainURL followed by news/5.
                        pathString = notificationPath.drop(1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val target = "${mainURL}$pathString"
                Log.d("CHECK_URL", target)
                urlOpenByNotification = target
            }
        }
    }

    /**
     * Handles a notification tap while this activity already exists. Unlike onCreate it reads only
     * KEY_NOTIFICATION_PATH and loads the target at once instead of deferring it to
     * onPageFinished. setIntent is not called, so getIntent still returns the launching intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val notificationPath: String? = intent?.extras?.getString("KEY_NOTIFICATION_PATH")
        notificationPath?.run {
            val target = "${mainURL}$this"
            Log.d("CHECK_URL", target)
            findViewById<WebView>(R.id.webView).loadUrl(target)
        }
    }

    /**
     * Shows one image full-screen with StfalconImageViewer, with Glide loading the URL into the
     * page view. A vertical overlay layout carries a close button aligned to the end edge.
     */
    private fun viewImageByUrl(imageUrl: String) {

        val images: Array<String> = arrayOf(imageUrl)
        val layout = LinearLayout(this)
        // Captured by the close button's listener before any value is set; it stays null until the
        // posted block runs show(), so a tap before then does nothing.
        var viewer: StfalconImageViewer<String>? = null
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.END

        val closeButton = ImageButton(this)
        closeButton.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        closeButton.background = null
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        closeButton.setPadding(20,20,20,20)
        closeButton.setOnClickListener{
            viewer?.close()
        }
        layout.addView(closeButton)

        // Posted to the WebView because this method is reached from a JavaScript bridge call,
        // which WebView delivers on a background thread, while the viewer must be built and shown
        // on the UI thread.
        findViewById<WebView>(R.id.webView).post {
            viewer = StfalconImageViewer.Builder<String>(
                this,
                images
            ) { view, image -> Glide.with(this).load(image).into(view) }
                .allowSwipeToDismiss(true)
                .withOverlayView(layout)
                .show()
        }
    }

    /**
     * A null URL from the page only produces a toast; otherwise a plain-text share chooser is
     * started with the URL as its text.
     */
    private fun shareUrlToSocial(url: String?) {
        if (url != null) {
            ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setChooserTitle("Share this link to")
                .setText(url)
                .startChooser()
        } else {
            Toast.makeText(this, "This link is not available to share", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Installs the custom clients and the Native bridge and sets the WebView options. It also
     * wires the manual redeem button, which lives in the native layout outside the WebView.
     */
    private fun setupWebView(webView: WebView) {
        CookieManager.getInstance().setAcceptCookie(true)

        // This switch is static and applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false)

        webView.webViewClient = CustomWebViewClient()
        webView.webChromeClient = CustomWebChromeClient()
        // Exposes a JavaScriptInterface instance to the page as window.Native; only its methods
        // annotated with @JavascriptInterface can be called from script.
        webView.addJavascriptInterface(JavaScriptInterface(), "Native")

        // webview configuration
        val settings = webView.settings

        settings.javaScriptEnabled = true
        settings.allowContentAccess = true
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = true
        settings.setGeolocationEnabled(true)
        settings.mediaPlaybackRequiresUserGesture = false

        // Together with useWideViewPort, pages lay out at the width from their viewport meta tag
        // and are zoomed out to fit the screen.
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL

        // Disable Zoom Features
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setJavaScriptCanOpenWindowsAutomatically(true)

        // Disable zooming of the WebView
        settings.setSupportZoom(false)

        // Always load from the network, never from cache
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // DOM storage lets the page keep localStorage and sessionStorage data even though HTTP
        // caching is off.
        settings.domStorageEnabled = true

        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Closes the scanner and its panel the same way a scan result does, then asks the page to
        // show its own code entry through manualRedeemPrivilege.
        findViewById<Button>(R.id.manualRedeemButton)?.setOnClickListener{
            findViewById<ZXingScannerView>(R.id.qrScannerView)?.stopCamera()
            findViewById<ZXingScannerView>(R.id.qrScannerView)?.stopCameraPreview()
            findViewById<ZXingScannerView>(R.id.qrScannerView)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.manualRedeemPanel).visibility = View.GONE

            callJavaScript(JSFunction.MANUAL_REDEEM_PRIVILEGE.script)
        }
    }

    /**
     * Reports the keyboard height to the page and injects a style rule that hides
     * .btn-summit-wrapper while the height is above 0 and shows it otherwise. Each call appends a
     * new style element, and the latest one wins by cascade order because the selectors are
     * identical.
     */
    private fun onKeyboardVisibilityChanged(keyboardHeight: Float) {

        val javascriptFunction = """javascript:(function() {

        var node = document.createElement('style');

        node.type = 'text/css';
        node.innerHTML = `.btn-summit-wrapper {
            ${if (keyboardHeight > 0) "display: none;" else "display: block;"}
        }`;
        document.head.appendChild(node);

    })()""".trimIndent()

        // The height is a Float, so callJavaScript writes it unquoted, for example
        // keyboardVisibilityChanged(780.0).
        callJavaScript(JSFunction.KEYBOARD_VISIBILITY_CHANGED.script, keyboardHeight)
        findViewById<WebView>(R.id.webView).loadUrl(javascriptFunction)
    }

    /**
     * Returns the bottom navigation bar height in pixels so handleKeyboard can take it out of the
     * visible-frame gap; returns 0 when no bar is detected.
     */
    private fun getNavigationBarHeight(): Float {
        // From API 30 the current window metrics give the actual bottom inset of the navigation
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return windowManager.currentWindowMetrics
                .windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom.toFloat()
        } else {
            // On older releases the framework config flag decides. If that resource is missing, a
            // software bar is assumed only when the device has neither a permanent menu key nor a
            // hardware back key.
            val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
            val hasNavigationBar =
                if (id > 0) {
                    resources.getBoolean(id)
                } else { // Check for keys
                    val hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey()
                    val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                    !hasMenuKey && !hasBackKey
                }

            // Uses the framework navigation_bar_height dimension, which getDimension returns
            // already converted to pixels.
            val navigationHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (hasNavigationBar && navigationHeightId > 0) {
                return resources.getDimension(navigationHeightId)
            }
        }

        return 0f
    }


    /**
     * Handle keyboard visible change on WebView
     */
    private fun handleKeyboard() {
        // The root view covers the whole window, so comparing its height with the visible frame
        // shows how much the keyboard covers.
        val activityRootView = findViewById<WebView>(R.id.webView).rootView
        // Captured by the listener so visibility changes are reported once per transition, not on
        // every layout pass.
        var isKeyboardShowing = false

        // Runs after every layout pass in the window, including ones unrelated to the keyboard,
        // hence the state check below.
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()

            //r will be populated with the coordinates of your view that area still visible.
            activityRootView.getWindowVisibleDisplayFrame(r)

            // Example: root height 2400, visible frame bottom 1500 and navigation bar 120 give
            // heightDiff 780.
            val heightDiff: Float = activityRootView.height - r.bottom - getNavigationBarHeight()

            // The threshold is 15% of the root height, 0.15 × 2400 = 360, so 780 counts as the
            // keyboard showing while small gaps such as bar insets do not.
            if (heightDiff > activityRootView.height * 0.15) { // if more than 15% of the screen

                if (isKeyboardShowing == false) {
                    isKeyboardShowing = true
                    onKeyboardVisibilityChanged(heightDiff)

                    // isOnFirstPage is true only while onLoadingPage last reported /login/1; only
                    // on that page is the WebView shifted.
                    if (isOnFirstPage) {

                        val params =
                            findViewById<WebView>(R.id.webView).layoutParams as RelativeLayout.LayoutParams
                        // Shifts the WebView up by 40% of the keyboard height; with heightDiff 780
                        // the top margin becomes -312 pixels.
                        params.topMargin = -((heightDiff * 0.4).toInt())
                        findViewById<WebView>(R.id.webView).layoutParams = params
                    }
                }
            } else {
                if (isKeyboardShowing == true) {
                    isKeyboardShowing = false
                    onKeyboardVisibilityChanged(heightDiff)

                    if (isOnFirstPage) {
                        val params =
                            findViewById<WebView>(R.id.webView).layoutParams as RelativeLayout.LayoutParams
                        // Restores the original position; the cast requires the WebView's parent
                        // to be a RelativeLayout.
                        params.topMargin = 0
                        findViewById<WebView>(R.id.webView).layoutParams = params
                    }
                }
            }
        }
    }

    /**
     * Asks at startup for camera and notification permissions, and also write storage before API
     * 33. The report is not acted on; scanning and image saving request their permissions again
     * when they are used.
     */
    private fun requestAllPermission() {
        var multiplePermission: MutableList<String> = arrayListOf()

        // From API 33 write storage is left out, because that permission no longer grants access
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            multiplePermission = mutableListOf(
                Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        } else {
            multiplePermission = mutableListOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        }

        // Dexter prompts only for permissions not yet granted; check() starts the request.
        Dexter.withActivity(this)
            .withPermissions(multiplePermission)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {}
                // Called before asking again for a permission the user denied earlier. Continuing
                // resumes the system prompt and cancelling ends the request.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest?>?,
                    token: PermissionToken?,
                ) {
                    // Needs permission
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.app_name)
                        .setMessage("Both camera and storage permission are needed to take pictures")
                        .setNegativeButton(android.R.string.cancel) { dialog, which ->
                            dialog.dismiss()
                            token?.cancelPermissionRequest()
                        }
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            dialog.dismiss()
                            token?.continuePermissionRequest()
                        }
                        .setOnDismissListener {
                            // Also runs when the dialog is closed without either button, so the
                            // token is not left pending.
                            token?.cancelPermissionRequest()
                        }
                        .show()
                }
            })
            .check()


    }

    /**
     * Requests write-storage permission, with an explanatory dialog before a repeated request.
     * Grant and deny need no follow-up here.
     */
    private fun validatePermissionsStorage(name: String, data: String) {
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {}
                override fun onPermissionDenied(response: PermissionDeniedResponse?) {}
                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?,
                ) {
                    // Needs permission
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("")
                        .setMessage("Require for save photo")
                        .setNegativeButton(android.R.string.cancel) { dialog, which ->
                            dialog.dismiss()
                            token?.cancelPermissionRequest()
                        }
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            dialog.dismiss()
                            token?.continuePermissionRequest()
                        }
                        .setOnDismissListener {
                            token?.cancelPermissionRequest()
                        }
                        .show()
                }
            })
            .check()
    }

    /**
     * Gate for the scanner: startScanQrCode runs only when every listed permission is granted.
     * That is the camera, plus write storage before API 33; if any is denied the scanner does not
     * open.
     */
    private fun validatePermissionsCameraScanQr(withManualRedeem: Boolean) {

        var multiplePermission: MutableList<String> = arrayListOf()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            multiplePermission = mutableListOf(Manifest.permission.CAMERA)
        } else {
            multiplePermission = mutableListOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        }

        Dexter.withActivity(this)
            .withPermissions(multiplePermission)
            .withListener(object : MultiplePermissionsListener {

                // Same rationale flow as requestAllPermission: OK resumes the system prompt, while
                // Cancel or dismissal ends it.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?,
                ) {
                    // Needs permission
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.app_name)
                        .setMessage("camera permission are needed to scan QR code")
                        .setNegativeButton(android.R.string.cancel) { dialog, which ->
                            dialog.dismiss()
                            token?.cancelPermissionRequest()
                        }
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            dialog.dismiss()
                            token?.continuePermissionRequest()
                        }
                        .setOnDismissListener {
                            token?.cancelPermissionRequest()
                        }
                        .show()
                }

                // Runs after the prompts resolve, or at once when everything was already granted.
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        startScanQrCode(withManualRedeem)
                    }
                }

            }).check()
    }

    /**
     * Shows the scanner over the WebView and starts the camera; withManualRedeem also shows the
     * panel that lets the user type a code instead.
     */
    private fun startScanQrCode(withManualRedeem: Boolean) {
        findViewById<ZXingScannerView>(R.id.qrScannerView)?.setAspectTolerance(0.5f)
        findViewById<ZXingScannerView>(R.id.qrScannerView)?.setAutoFocus(true)
        findViewById<ZXingScannerView>(R.id.qrScannerView)?.startCamera()
        // The handler gets one decoded result. The camera and overlay are shut down before the
        // result is passed on, so the page is visible again when it receives it.
        findViewById<ZXingScannerView>(R.id.qrScannerView)?.setResultHandler {
            findViewById<ZXingScannerView>(R.id.qrScannerView)?.stopCamera()
            findViewById<ZXingScannerView>(R.id.qrScannerView)?.stopCameraPreview()
            findViewById<ZXingScannerView>(R.id.qrScannerView)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.manualRedeemPanel).visibility = View.GONE

            // The 300 ms delay lets the scanner view leave the screen before receiveQrResult gets
            // the result's string form.
            findViewById<ZXingScannerView>(R.id.qrScannerView)?.postDelayed(
                {
                    callJavaScript(JSFunction.RECEIVE_QR_RESULT.script, it.toString())
                },
                300
            )
        }
        findViewById<ZXingScannerView>(R.id.qrScannerView).visibility = View.VISIBLE
        // Only openScanPrivilege passes true.
        if (withManualRedeem) {
            findViewById<RelativeLayout>(R.id.manualRedeemPanel).visibility = View.VISIBLE

            // Language code set by the web page, otherwise the device display language
            val isThai = if (appLanguage == null) {
                // Without a code from setAppLanguage, the device display-language name is compared
                // with a fixed native-script name.
                Locale.getDefault().displayLanguage == "ไทย"
            } else {
                appLanguage == "th"
            }

            if (isThai) {
                // Texts from setRedeemButton and setRedeemText take priority over the built-in
                // defaults in both languages.
                findViewById<Button>(R.id.manualRedeemButton).text = redeemButtonTitle ?: "กรอกรหัส"
                findViewById<TextView>(R.id.manualRedeemLabel).text = redeemText ?: "กรอกรหัสเพื่อรับสิทธิพิเศษ"
            } else {
                findViewById<Button>(R.id.manualRedeemButton).text = redeemButtonTitle ?: "Code"
                findViewById<TextView>(R.id.manualRedeemLabel).text = redeemText ?: "Enter code to get special privileges"
            }
        }
    }

    /**
     * Builds a javascript: URL that calls a page function inside try/catch, so a missing function
     * is logged to the console instead of throwing. Strings are single-quoted and escaped, and
     * other values use toString, with null written as null. Example: ("receiveFCM", "it's") yields
     * javascript:try{receiveFCM('it\'s')}catch(error){console.error(error.message)}. Backslashes
     * are escaped first so the ones added for quotes and newlines are not doubled.
     */
    private fun callJavaScript(methodName: String, vararg params: Any?) {
        // String arguments are escaped so they stay inside the single-quoted JS literal, on one line
        val call = "javascript:try{${methodName}(${
            params.joinToString(",") {
                if (it is String) "'${it.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")}'" else it.toString()
            }
        })}catch(error){console.error(error.message)}"
        Log.d(TAG, "callJavaScript: call=$call")
        // Posted because many callers are bridge methods on a background thread, and WebView calls
        // must happen on the UI thread.
        findViewById<WebView>(R.id.webView).post {
            findViewById<WebView>(R.id.webView).loadUrl(call)
        }
    }

    /**
     * Names of the global page functions that native code calls; script is the exact JavaScript
     * identifier passed to callJavaScript.
     */
    enum class JSFunction(val script: String) {
        RECEIVE_FCM("receiveFCM"),
        MANUAL_REDEEM_PRIVILEGE("manualRedeemPrivilege"),
        RECEIVE_QR_RESULT("receiveQrResult"),
        BACK_PRESSED("backPressed"),
        KEYBOARD_VISIBILITY_CHANGED("keyboardVisibilityChanged"),
    }

    // -----------------------------------------------------------------//
    // ------------------ WEB VIEW CONFIGURATION MANAGER ----------------//
    // -----------------------------------------------------------------//

    // Override behavior of WebView
    private inner class CustomWebViewClient : WebViewClient() {
        /**
         * Shows the progress spinner whenever a page starts; onPageFinished and several bridge
         * calls hide it.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (onFirstLoad) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }

        /**
         * Hides the spinner, logs the stored token to the page console, and carries out a deferred
         * notification navigation once.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            onFirstLoad = false

            val token = getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getString("fcmToken", null) ?: ""

            // The token is an empty string when the FCM listener has not stored a value yet.
            findViewById<WebView>(R.id.webView).loadUrl("javascript:console.log(`FCM Token => $token`)")
            // Cleared right after loading, so the onPageFinished that follows for the notification
            // page does not navigate again.
            if (urlOpenByNotification != null) {
                view?.loadUrl(urlOpenByNotification!!)
                urlOpenByNotification = null
            }
        }

        /**
         * String-based overload called by older WebView versions; it routes URLs the same way as
         * the WebResourceRequest overload below.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            when {

                // Dial action
                url.startsWith("tel:") -> {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startActivity(intent)
                    view.reload()
                    return true
                }

                // Open google map with navigation
                url.startsWith("http://maps") -> {
                    // Keeps everything after the first '=' and turns each & into ?. For a maps URL
                    // ending in ?q=13.7,100.5&z=15 this gives geo:13.7,100.5?z=15.
                    val mapUrl = "geo:${url.substringAfter("=").replace("&", "?")}"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl)).apply {
                        // Pinned to the Google Maps package, so only that app handles the geo
                        // intent.
                        setPackage("com.google.android.apps.maps")
                    }
                    startActivity(intent)
                    return true
                }

                // Mail action
                url.startsWith("mailto:") -> {
                    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                    return true
                }

                // Open any site but the portal outside, away from the Native bridge
                !url.startsWith(mainURL) -> {
                    // Order matters: tel, maps and mailto are tested first because their URLs
                    // would also fail the mainURL prefix test.
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Open with"))
                    return true
                }
            }
            // The portal's own pages are left to the WebView to load
            return false
        }

        /**
         * Newer WebView versions call this overload; the routing matches the String one, but the
         * intents use request.url directly.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            val url = request.url.toString()
            return when {

                // Dial action
                url.startsWith("tel:") -> {
                    val intent = Intent(Intent.ACTION_DIAL, request.url)
                    startActivity(intent)
                    view.reload()
                    true
                }

                // Open google map with navigation
                url.startsWith("http://maps") -> {
                    val mapUrl = "geo:${url.substringAfter("=").replace("&", "?")}"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl)).apply {
                        setPackage("com.google.android.apps.maps")
                    }
                    startActivity(intent)
                    true
                }

                // Mail action
                url.startsWith("mailto:") -> {
                    startActivity(Intent(Intent.ACTION_SENDTO, request.url))
                    true
                }

                // Open any site but the portal outside, away from the Native bridge
                !url.startsWith(mainURL) -> {
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, request.url), "Open with"))
                    true
                }

                // The portal's own pages are left to the WebView to load
                else -> false
            }
        }
    }


    // Handle file choosers, permission requests and console messages
    private inner class CustomWebChromeClient : WebChromeClient() {

        /**
         * Legacy openFileChooser overloads for old WebView versions. They open a generic picker
         * with request code 11, which onActivityResult passes straight to super because it is not
         * REQUEST_FILE_CHOOSER.
         */
        fun openFileChooser(filePathCallback: ValueCallback<Uri>) {
            val i =
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 11)
        }

        fun openFileChooser(filePathCallback: ValueCallback<String>, acceptType: String) {
            val i =
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 11)
        }

        @Suppress("VIRTUAL_MEMBER_HIDDEN")
        fun openFileChooser(
            filePathCallback: ValueCallback<Uri>,
            acceptType: String,
            capture: String,
        ) {
            val i =
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 11)
        }

        /**
         * Stores the page's callback in filePath and starts a picker; onActivityResult answers it
         * later. Returning true tells WebView that the callback will be invoked.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            // acceptTypes come from the input's accept attribute; null params are treated as no
            // types.
            val acceptTypes = fileChooserParams?.acceptTypes ?: arrayOf()

            val allowsImage = acceptTypes.any { it.startsWith("image") }
            val accept: String = if (acceptTypes.isEmpty() || acceptTypes[0].isBlank()) "*/*" else acceptTypes[0]

            // A chooser still pending is answered with null first, so its page-side request
            // completes before the new callback replaces it.
            filePath?.run {
                onReceiveValue(null)
                filePath = null
            }
            filePath = filePathCallback

            // For image inputs the chooser also offers the camera, when the permission is held and
            // a capture activity exists.
            if (allowsImage) {
                var takePictureIntent: Intent? = null

                // First, we need to check that we can call the camera.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                ) {
                    takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                    // Next, we need to create at least one file where the photo should go.
                    if (takePictureIntent.resolveActivity(packageManager) != null) {
                        var photoFile: File? = null
                        try {
                            // createImageFile also records cameraPhotoPath, which onActivityResult
                            // uses when the camera returns no data URI.
                            photoFile = createImageFile()
                        } catch (ex: IOException) {
                            Log.e("ErrorCreatingFile", "Unable to create Image File", ex)
                        }
                        if (photoFile != null) {
                            // Camera apps receive a content URI from FileProvider rather than a
                            // raw path; the authority string must match the provider declared for
                            // this app.
                            val photoUri = FileProvider.getUriForFile(
                                applicationContext,
                                "th.co.knightfrank.kf_care_android.fileprovider",
                                photoFile,
                            )
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        }
                    }
                }

                // Lastly, select files from photo library or pick image from the camera.
                val contentSelectionIntent =
                    Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = accept

                        if (acceptTypes.isNotEmpty()) {
                            putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
                        }
                    }

                // EXTRA_INITIAL_INTENTS adds the camera intent to the chooser next to the picker
                // apps; null leaves only the picker.
                val intentArray: Array<Intent>? =
                    if (takePictureIntent != null) {
                        arrayOf(takePictureIntent)
                    } else {
                        null
                    }

                val chooserIntent =
                    Intent(Intent.ACTION_CHOOSER).apply {
                        putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                        putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                    }

                startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER)
            } else {
                val i =
                    Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = accept

                        if (acceptTypes.isNotEmpty()) {
                            putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
                        }
                    }

                startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_CHOOSER)
            }

            return true
        }

        /**
         * Creates an empty JPEG for the camera to fill and stores its file: URI in
         * cameraPhotoPath. The name is IMG_, a day-month-year-hour-minute stamp and an underscore.
         * createTempFile adds a random number, so two photos in the same minute get different
         * files.
         */
        @Throws(IOException::class)
        private fun createImageFile(): File? {
            // Create an image file name
            val timeStamp: String =
                SimpleDateFormat("ddMMyy-HHmm", Locale.US).format(Date())
            val imageFileName = "IMG_" + timeStamp + "_"

            // This can be null when external storage is unavailable; createTempFile then falls
            // back to the default temporary directory.
            val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

            val imageFile = File.createTempFile(imageFileName, ".jpg", storageDir)

            imageFile?.run {
                cameraPhotoPath = "file:${absolutePath}"
            }

            return imageFile
        }

        /**
         * Answers page requests for media resources; grant(resources) passes back exactly the
         * resource list the page asked for.
         */
        override fun onPermissionRequest(request: android.webkit.PermissionRequest?) {
            request?.run {
                // Only the portal's own pages get the camera and microphone
                if (origin.host == Uri.parse(mainURL).host) grant(resources) else deny()
            }
        }

        /**
         * Forwards page console output to Logcat as message @ line: source; returning true marks
         * the message as handled.
         */
        override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
            Log.d(
                TAG,
                String.format(
                    "%s @ %d: %s",
                    cm.message(),
                    cm.lineNumber(),
                    cm.sourceId(),
                ),
            )
            return true
        }
    }

    // -----------------------------------------------------------------//
    // ------------------ JAVA SCRIPT INTERFACE -------------------------//
    // -----------------------------------------------------------------//

    inner class JavaScriptInterface {

        /**
         * Opens the scanner without the manual redeem panel; the camera starts only after the
         * permission check resolves.
         */
        @JavascriptInterface
        fun openScanQrCode() {
            validatePermissionsCameraScanQr(false)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        /**
         * Same scanner flow, with the manual redeem panel shown and labelled.
         */
        @JavascriptInterface
        fun openScanPrivilege() {
            validatePermissionsCameraScanQr(true)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }


        @SuppressLint("QueryPermissionsNeeded")
        @JavascriptInterface
        fun openUrl(url: String) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(if (url.startsWith("http") || url.startsWith("https")) Uri.parse(url) else Uri.parse("https://$url"))
            startActivity(Intent.createChooser(intent, "Open with"))
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        @SuppressLint("QueryPermissionsNeeded")
        @JavascriptInterface
        fun openUrl(url: String, authorizeUser: String, authorizePassword: String) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(if (url.startsWith("http") || url.startsWith("https")) Uri.parse(url) else Uri.parse("https://$url"))
            val credentials = "$authorizeUser:$authorizePassword"
            val encodedString: String =
                Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            val headers = Bundle()
            headers.putString("Authorization", "Basic $encodedString")
            intent.putExtra("com.android.browser.headers", headers)
            startActivity(intent)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        @SuppressLint("QueryPermissionsNeeded")
        @JavascriptInterface
        fun openFullScreenPage(url: String) {
            val link = if (url.startsWith("http") || url.startsWith("https")) url else "https://$url"
            startActivity(
                Intent(
                    this@MainActivity,
                    MainActivity::class.java,
                ).apply {
                    putExtra(EXTRA_FULLSCREEN, true)
                    putExtra(EXTRA_URL, link)
                },
            )
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        @JavascriptInterface
        fun closePage() {
            // Finishes this instance; for a full-screen page this returns to the activity that
            // opened it.
            finish()
        }

        @JavascriptInterface
        fun getFCMToken() {
            val token = getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getString("fcmToken", null) ?: ""
            callJavaScript(JSFunction.RECEIVE_FCM.script, token)
        }

        @JavascriptInterface
        fun onLoadingPage(pageUrl: String) {
            Log.e("onLoadingPage", "-> $pageUrl")
            isOnFirstPage = (pageUrl == "/login/1")
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        @JavascriptInterface
        fun canBack(canBack: Boolean) {
            Log.e("canBack", "-> $canBack")
            webCanBack = canBack
        }

        @JavascriptInterface
        fun viewImage(imageUrl: String) {
            viewImageByUrl(imageUrl)
        }

        @JavascriptInterface
        fun shareUrl(url: String?) {
            shareUrlToSocial(url)
        }

        @JavascriptInterface
        fun setAppLanguage(code: String?) {
            // Read by startScanQrCode; null brings back the device-language check.
            appLanguage = code
        }

        @JavascriptInterface
        fun setRedeemButton(text: String?) {
            // Overrides the manual redeem button label the next time the scanner opens with the
            // panel.
            redeemButtonTitle = text
        }

        @JavascriptInterface
        fun setRedeemText(text: String?) {
            // Overrides the manual redeem panel text the next time the scanner opens with it.
            redeemText = text
        }

        @JavascriptInterface
        fun checkVersionHtmlOffline(url: String?, version: String) {

            runOnUiThread {
                // Check version download new html
                val pref = getSharedPreferences(TAG, Context.MODE_PRIVATE)
                val oldVersion = pref.getString("KEY_VERSION", "")

                // The comparison ignores case. Stored 1.2 with requested 1.3 downloads, stored 1.2
                // with requested 1.2 is skipped, and an empty version always downloads.
                if (!oldVersion.equals(version, true) || version.isEmpty()) {
                    try {
                        val pInfo: PackageInfo =
                            packageManager.getPackageInfo(packageName, 0)
                        val zipFile =
                            pInfo.applicationInfo.dataDir + "/web-kfcare.zip"
                        val unZipFolder = pInfo.applicationInfo.dataDir + "/web-kfcare"

                        // Handle double request call from web
                        if (isProcessDownloadStaticHtml) return@runOnUiThread
                        // Set before the old files are deleted, so a second call during download
                        // or unzip returns early. Cancel, error, success and unzip failure all
                        // clear it.
                        isProcessDownloadStaticHtml = true

                        // Remove zip file
                        if (File(zipFile).exists()) {
                            // The old zip and extracted folder are removed first, so the new unzip
                            // never mixes files from two versions.
                            File(zipFile).delete()
                        }

                        // Remove unzip file
                        if (File(unZipFolder).exists()) {
                            File(unZipFolder).deleteRecursively()
                        }

                        findViewById<LinearLayout>(R.id.layoutLoadFile).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.message_downloading)
                        findViewById<ProgressBar>(R.id.progressBarLoadFile).isIndeterminate = false

                        // Writes web-kfcare.zip into the data directory, the same file zipFile
                        // names, so the unzip step finds it there.
                        PRDownloader.download(
                            url,
                            pInfo.applicationInfo.dataDir,
                            "web-kfcare.zip",
                        )
                            .build()
                            .setOnStartOrResumeListener {}
                            .setOnPauseListener {}
                            .setOnCancelListener {
                                isProcessDownloadStaticHtml = false

                                findViewById<LinearLayout>(R.id.layoutLoadFile).visibility =
                                    View.GONE
                            }
                            .setOnProgressListener { progress ->
                                Log.d(
                                    "CHECK_DOWNLOAD",
                                    (100 * progress.currentBytes / progress.totalBytes).toString(),
                                )

                                // Integer percentage: 3,000 of 12,000 bytes gives 100 × 3000 /
                                // 12000 = 25.
                                findViewById<ProgressBar>(R.id.progressBarLoadFile).progress =
                                    (100 * progress.currentBytes / progress.totalBytes).toInt()
                            }
                            .start(object : OnDownloadListener {
                                // Switches the overlay to an indeterminate installing state and
                                // unzips off the main thread.
                                override fun onDownloadComplete() {

                                    findViewById<TextView>(R.id.tvTitle).text =
                                        getString(R.string.message_installing)

                                    findViewById<ProgressBar>(R.id.progressBarLoadFile).progress = 100
                                    findViewById<ProgressBar>(R.id.progressBarLoadFile).isIndeterminate = true

                                    // Unzip the downloaded file
                                    this@MainActivity.launch {
                                        try {
                                            withContext(Dispatchers.IO) {
                                                if (File(zipFile).exists()) {
                                                    ZipManager.unzip(zipFile, unZipFolder)
                                                }
                                            }

                                            // Cleared as soon as unzip returns, before the success
                                            // UI and the version save.
                                            isProcessDownloadStaticHtml = false

                                            // Call on ui thread
                                            runOnUiThread {
                                                findViewById<ProgressBar>(R.id.progressBarLoadFile).isIndeterminate = false
                                                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.message_install_success)
                                                // Hides the overlay three seconds after the success
                                                // text appears.
                                                Looper.myLooper()?.let {
                                                    Handler(it).postDelayed(
                                                        {
                                                            findViewById<LinearLayout>(R.id.layoutLoadFile).visibility = View.GONE
                                                        },
                                                        3000,
                                                    )
                                                }
                                            }

                                            // Save version
                                            val pref = getSharedPreferences(TAG, Context.MODE_PRIVATE)
                                            // Saved only when no exception was thrown, so a failed
                                            // unzip is tried again on the next call with the same
                                            // version.
                                            pref.edit().putString("KEY_VERSION", version).apply()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            isProcessDownloadStaticHtml = false
                                            findViewById<LinearLayout>(R.id.layoutLoadFile).visibility = View.GONE
                                        }
                                    }
                                }

                                override fun onError(error: com.downloader.Error?) {
                                    // Clears the guard so a later call can start the download
                                    // again.
                                    isProcessDownloadStaticHtml = false

                                    Log.d("CHECK_DOWNLOAD", error.toString())
                                }
                            })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        @JavascriptInterface
        fun saveDataOffline(url: String?, method: String?, header: String?, body: String?) {
            val request = OfflineRequest(url, method, header, body)
            QueueManager.instance.saveQueue(request)
            runOnUiThread {
                // Inform success
                findViewById<WebView>(R.id.webView).evaluateJavascript("javascript:onSaveOfflineSuccess('success')", null)
            }
        }


        @JavascriptInterface
        fun onLogin(message: String?) {
            val pref = getSharedPreferences(TAG, Context.MODE_PRIVATE)
            pref.edit().putString("KEY_AUTH", message).apply()
        }


        @JavascriptInterface
        fun onLogout() {
            val pref = getSharedPreferences(TAG, Context.MODE_PRIVATE)
            pref.edit().remove("KEY_AUTH").apply()
        }


        @JavascriptInterface
        fun saveImage(url: String?) {
            // Storage permission is only requested up to API 32
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                // Rationale is skipped by continuing the request directly; loadAndSaveImage runs
                // only when the permission is granted.
                Dexter.withContext(this@MainActivity)
                    .withPermissions(mutableListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    .withListener(object : MultiplePermissionsListener {
                        override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                            if (report?.areAllPermissionsGranted() == true) {
                                this@MainActivity.loadAndSaveImage(url)
                            }
                        }

                        override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                            token?.continuePermissionRequest()
                        }
                    }).check()
            } else {
                this@MainActivity.loadAndSaveImage(url)
            }
        }

        @JavascriptInterface
        fun getAppVersion(): String {
            return versionName
        }
    }

    /**
     * With the scanner hidden, the back key notifies the page through backPressed and the event is
     * consumed. If the page reports it cannot go back, a second press within BACK_PRESSED_DURATION
     * finishes the activity. With the scanner showing, it is closed instead and false is returned,
     * so the event is not consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return if (findViewById<ZXingScannerView>(R.id.qrScannerView)?.visibility != View.VISIBLE) {
                callJavaScript(JSFunction.BACK_PRESSED.script)
                if (!webCanBack) {
                    val now = System.currentTimeMillis()
                    // Example: a first press at 10,000 ms only shows the toast. A second press at
                    // 11,200 ms passes 10,000 + 1,500 > 11,200 and finishes. A press at 11,600 ms
                    // would only show the toast again.
                    if (backPressedAt + BACK_PRESSED_DURATION > now) {
                        finish()
                    } else {
                        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
                    }
                    // Updated on every press, so each toast starts a new 1.5 s window.
                    backPressedAt = now
                }
                true
            } else {
                findViewById<ZXingScannerView>(R.id.qrScannerView)?.stopCamera()
                findViewById<ZXingScannerView>(R.id.qrScannerView)?.stopCameraPreview()
                findViewById<ZXingScannerView>(R.id.qrScannerView)?.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.manualRedeemPanel).visibility = View.GONE
                Log.e("MainActivity", "onKeyDown: $keyCode > $webCanBack")
                false
            }
        }
        // Other keys return false without calling super.
        return false
    }

    /**
     * Default back handling runs only when the launching intent carried can_back; otherwise the
     * call does nothing.
     */
    override fun onBackPressed() {
        Log.e("MainActivity", "onBackPressed")
        if (intent.getBooleanExtra("can_back", false)) {
            super.onBackPressed()
            // Passing 0 for both animations closes the screen without a transition.
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Answers the callback that onShowFileChooser stored. Other request codes, or no pending
     * callback, go to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_FILE_CHOOSER || filePath == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // Stays null when the user cancels, which tells WebView that no file was chosen.
        var results: Array<Uri>? = null

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {

            val photoPath = cameraPhotoPath

            // A camera that wrote to EXTRA_OUTPUT returns no data URI, so the file created before
            // capture is reported instead.
            if (data?.dataString == null && photoPath != null) {
                // If there is not data, then we may have taken a photo
                results = arrayOf(Uri.parse(photoPath))
            } else if (data?.dataString != null) {
                results = arrayOf(Uri.parse(data.dataString!!))
            } else {
                // Covers camera apps that return only a bitmap in the data extra. The bitmap is
                // inserted into MediaStore and that content URI is returned.
                val returnedImage = data?.extras?.get("data")
                if (returnedImage != null) {
                    val bitmap = returnedImage as Bitmap
                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                    val path = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "image", null)
                    results = arrayOf(Uri.parse(path))
                }
            }
        }

        // Cleared after answering, so each callback is invoked at most once.
        filePath?.run {
            onReceiveValue(results)
            filePath = null
        }
    }

    /**
     * Every return to the foreground is a chance to send requests queued by saveDataOffline.
     */
    override fun onResume() {
        super.onResume()

        // Check queue when resume app to upload
        QueueManager.instance.uploadQueue()
    }

    /**
     * Cancels the coroutine job and releases the singletons set up in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Stop the unzip that still holds this activity's views
        job.cancel()

        // Clear queue
        QueueManager.instance.onDestroy()

        // Clear network manager
        NetworkManager.instance.onDestroy()
    }

    companion object {

        const val TAG = "BellaTra"
        private const val versionName = "5.0.7"

        /**
         * Base for notification paths and the prefix that decides which URLs stay in the WebView.
         * Paths are appended to it directly, so it ends with a slash.
         */
        private const val mainURL = "https://portal-app.example/"

        /**
         * Matched in onActivityResult; the legacy openFileChooser overloads use 11 instead.
         */
        private const val REQUEST_FILE_CHOOSER = 1001
        private const val EXTRA_FULLSCREEN = "fullScreen"
        private const val EXTRA_URL = "newUrl"
        /**
         * Milliseconds allowed between two back presses for the second to exit.
         */
        private const val BACK_PRESSED_DURATION = 1500
    }

    /**
     * Cleared by the first onPageFinished.
     */
    private var onFirstLoad = true
    /**
     * The page's pending chooser callback; at most one is held, and it is set to null once
     * answered.
     */
    private var filePath: ValueCallback<Array<Uri>>? = null
    private var redeemButtonTitle: String? = null
    private var redeemText: String? = null
    /**
     * file: URI string of the last image file created for the camera.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Target from a notification extra, loaded once by onPageFinished and then cleared.
     */
    private var urlOpenByNotification: String? = null
    /**
     * Language code from setAppLanguage; null means the device language decides.
     */
    private var appLanguage: String? = null

    /**
     * Time of the last back press in milliseconds; 0 means no press yet.
     */
    private var backPressedAt = 0L
    /**
     * Starts true, so back presses only notify the page until canBack reports otherwise.
     */
    private var webCanBack = true

    /**
     * Re-entrancy guard for checkVersionHtmlOffline, shared by the download and unzip callbacks.
     */
    var isProcessDownloadStaticHtml = false

    /**
     * Set by onLoadingPage; controls whether handleKeyboard moves the WebView.
     */
    private var isOnFirstPage = false
}
