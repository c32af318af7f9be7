/*
 * Hosts a WebView whose page loading and navigation are driven by a view model: launch extras
 * built by IntentFactory set up the theme, back button, zoom and app bar, and onCreate configures
 * the WebView and its clients. Page events from AppWebViewClient pass through webViewCallbacks
 * into viewModel.onViewEvent, and the view model answers with states drawn in onViewState and
 * one-shot effects handled in onViewEffect, which load URLs, show dialogs, set results or finish.
 * Location, camera and file prompts from the main WebView and from popup windows go to companion
 * helpers that receive the activity as emitter and use its fields. A flag kept in saved instance
 * state makes onStart reload the page once.
 */
package com.evdevio.walnut.app.standalone.registrationscreen

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.repository.PayLaterRepository
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible

import com.evdevio.walnut.app.utility.AppLogger

import com.evdevio.walnut.app.permissions.PermissionRequester
import com.evdevio.walnut.app.standalone.R
import com.evdevio.walnut.app.databinding.ActivityFetchAndLoadWebviewBinding
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.utility.AppWebViewClient
import com.evdevio.walnut.app.utility.SingleRuntimePermissionHelper

import com.evdevio.walnut.app.analytics.AnalyticsTracker

import com.evdevio.walnut.app.utility.GpsStatusCheckUtil
import com.evdevio.walnut.app.utility.TextUtils2

import com.evdevio.walnut.app.analytics.EventsManager

import com.evdevio.walnut.app.base.BaseActivity

class FetchAndLoadWebViewActivity : BaseActivity<Any, Any>() {

    /**
     * Every builder goes through createBaseIntent. onCreate reads FORCE_DARK_THEME,
     * BACK_BUTTON_DISABLED, shouldForceWebTextZoom100 and isForPersonalLoanRegistration. The other
     * extras are not read in this class; the view model's SavedStateHandle is seeded from the
     * intent extras.
     */
    object IntentFactory {

        /**
         * No content URL is put here. BACK_BUTTON_DISABLED is absent, so onCreate reads it as
         * false and the back button stays visible.
         */
        fun createPayLaterLineIntent(application: Application): Intent =
            createBaseIntent(application).apply {
                putExtra("isForAxioPayLaterLineRegistration", true)
                putExtra("isAppBarVisible", false)    // Hide Appbar
                putExtra("FORCE_DARK_THEME", true)
            }


        /**
         * The back button is always hidden here. The registration flag also makes onBackPressed
         * hand every back press to the view model instead of to web history.
         */
        fun createPersonalLoanIntent(context: ContextWrapper, isTopUp: Boolean, isAppBarVisible: Boolean) =
            createBaseIntent(context).apply {
                putExtra("isForPersonalLoanRegistration", true)
                putExtra("isForPersonalLoanTopup", isTopUp)
                putExtra("FORCE_DARK_THEME", true)
                putExtra("BACK_BUTTON_DISABLED", true)
                putExtra("isAppBarVisible", isAppBarVisible)
            }

        /**
         * With CLEAR_TOP and SINGLE_TOP together, an existing instance of this activity has the
         * activities above it cleared and is reused instead of a second copy being stacked.
         */
        fun createBaseIntent(context: Context) =
            Intent(context, FetchAndLoadWebViewActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }


        /**
         * createLaunchIntent passes these arguments by position, so reordering them silently
         * changes which flags it sets.
         */
        fun createWebIntent(
            context: Context,
            contentUrl: String,
            closureUrl: String?,
            title: String,
            shouldForceWebTextZoom100: Boolean = false,
            shouldForceDarkTheme: Boolean,
            BACK_BUTTON_DISABLED: Boolean,
            isAppBarVisible: Boolean = true,
        ) = createBaseIntent(context).apply {
            putExtra("mainContentUrl", contentUrl)
            // A null closureUrl leaves the extra out entirely, so readers see it as missing rather
            // than as a stored null.
            closureUrl?.let {
                putExtra("ExtraClosureUrl", closureUrl)
            }
            putExtra("appBarTitle", title)
            putExtra("shouldForceWebTextZoom100", shouldForceWebTextZoom100)
            putExtra("FORCE_DARK_THEME", shouldForceDarkTheme)
            putExtra("BACK_BUTTON_DISABLED", BACK_BUTTON_DISABLED)
            putExtra("isAppBarVisible", isAppBarVisible)
        }


    }



    /**
     * Assigned in onCreate; reading it before that throws, as it does for any lateinit.
     */
    private lateinit var analyticsTracker: EventsManager

    /**
     * Chrome client for the main WebView. Its prompt handlers pass "baseWindow" only so that log
     * lines name their source; popups and window.close are handled here too.
     */
    private val baseWindowChromeClient: WebChromeClient = object : WebChromeClient() {

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback,
        ) {
            handleLocationPermissionRequest(callback, this@FetchAndLoadWebViewActivity ,"baseWindow" , origin)
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            handleCameraPermissionRequest(this@FetchAndLoadWebViewActivity , "baseWindow" , request)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            return handleFileChooserRequest(this@FetchAndLoadWebViewActivity , "baseWindow" , filePathCallback , fileChooserParams)
        }

        // Runs only because setSupportMultipleWindows(true) is set in onCreate. The popup is a
        // child WebView added inside the main one and set up with the same cache, storage and
        // script settings. Returning true tells WebView that the window was made.
        override fun onCreateWindow(
            webView: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?,
        ): Boolean {
            AppLogger.log("FetchAndLoadWebViewAct", "baseWindow onCreateWindow() called")
            val webView2 = WebView(this@FetchAndLoadWebViewActivity)
            webView?.addView(webView2)
            val webTransport = resultMsg?.obj as WebView.WebViewTransport
            val returnVal: Boolean
            webView2.webViewClient = AppWebViewClient(
                "FetchAndLoadWebViewAct->newWindow",
                this@FetchAndLoadWebViewActivity, webViewCallbacks)
            // The popup's client does not override onCreateWindow, so the default WebChromeClient
            // returns false and a popup cannot open a further window.
            webView2.webChromeClient = newWindowChromeClient
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView2, true)
            // This setting is static and applies to every WebView in the process, not just the
            // popup.
            WebView.setWebContentsDebuggingEnabled(false)
            val settings = webView2.settings
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.domStorageEnabled = true
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            // The transport must hold the new WebView before the message is sent, because sending
            // it is what makes WebView load the popup into it.
            webTransport.webView = webView2
            resultMsg!!.sendToTarget()
            returnVal = true
            return returnVal
        }

        // A page in the main window calling window.close ends the whole screen with RESULT_OK.
        override fun onCloseWindow(webView: WebView?) {
            AppLogger.log("FetchAndLoadWebViewAct", "baseWindow onCloseWindow called")
            super.onCloseWindow(webView)
            setResult(RESULT_OK)
            finish()
        }

    }

    /**
     * Chrome client for popups only. It has no onCloseWindow, so closing a popup does not finish
     * the activity; popups are removed as child views in onBackPressed.
     */
    private val newWindowChromeClient: WebChromeClient = object : WebChromeClient() {

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback,
        ) {
            super.onGeolocationPermissionsShowPrompt(origin, callback)
            handleLocationPermissionRequest(callback, this@FetchAndLoadWebViewActivity , "newWindow" , origin)
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            handleCameraPermissionRequest(this@FetchAndLoadWebViewActivity , "newWindow" , request)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            return handleFileChooserRequest(this@FetchAndLoadWebViewActivity , "newWindow" , filePathCallback , fileChooserParams)
        }
    }

    /**
     * Shared by the AppWebViewClient of the main window and of every popup, so events from both
     * reach the same view model.
     */
    private val webViewCallbacks = object : WebViewCallbacks {
        override fun onRedirect(url: String) =
            viewModel.onViewEvent(FetchAndLoadWebViewEvent.LinkClicked(url))

        override fun onClose() = viewModel.onViewEvent(FetchAndLoadWebViewEvent.RefreshRequested)

        // Offline, the error offers to try again; any other failure offers to go back.
        override fun onWebError(messageRes: String) =
            viewModel.onViewEvent(FetchAndLoadWebViewEvent.ErrorReceived(!TextUtils2.isNetworkAvailable(this@FetchAndLoadWebViewActivity)))

        override fun onRetry() =
            viewModel.onViewEvent(FetchAndLoadWebViewEvent.PageLoaded)
    }

    /**
     * Holds the callback from the latest file chooser request until onActivityResult delivers the
     * picked files to it.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    private lateinit var singleRuntimePermissionHelper: SingleRuntimePermissionHelper
    private lateinit var gpsStatusCheckUtil: GpsStatusCheckUtil
    /**
     * Set only when a camera request has to ask for the runtime permission. While it is null,
     * onRequestPermissionsResult forwards nothing.
     */
    private var permissionHelper: PermissionRequester? = null

    /**
     * Restored from and saved to the bundle under savedStateKey; onStart reloads once and then
     * clears it.
     */
    private var shouldReloadOnStart = false
    private val savedStateKey = "intentExtraIsFromSettings"

    private var isPersonalLoanRegistration = false

    /**
     * Without this JvmName the property's getter would compile to getViewModel(), clashing with
     * the overridden getViewModel() below.
     */
    @get:JvmName("webViewModel")
    private val viewModel by viewModels<FetchAndLoadWebViewActVM> {
        viewModelFactory {
            initializer {
                FetchAndLoadWebViewActVM(application, createSavedStateHandle(), AnalyticsTracker.getEventsManager(application),
                    PayLaterRepository.getInstance(application), PersonalLoanRepository.getInstance(application))
            }
        }
    }

    /**
     * Inflated on first access, which is the setContentView call in onCreate; that is also where
     * the WebView is created.
     */
    val binding by lazy { ActivityFetchAndLoadWebviewBinding.inflate(layoutInflater) }


    override fun getViewModel() = viewModel

    /**
     * The error view is rearmed with a new RetryAction on every state, and only then is its
     * visibility set from the state.
     */
    override fun onViewState(viewState: Any) {
        viewState as FetchAndLoadWebViewState
        binding.toolbar.isVisible = viewState.isAppBarVisible
        binding.flShare.visibility = viewState.shareVisibility
        binding.webView.visibility = viewState.contentVisibility
        binding.progress.visibility = viewState.progressVisibility
        binding.tvTitle.text = viewState.title
        binding.eivError.run {
            showErrorWithAction(
                viewState.errorCode,
                true,
                RetryAction(this@FetchAndLoadWebViewActivity)
            )
            visibility = viewState.errorVisibility
        }
    }

    /**
     * The isFinishing checks stop URL loads from reaching a WebView that is being torn down.
     */
    override fun onViewEffect(viewEffect: Any) {
        viewEffect as FetchAndLoadWebViewEffect
        when (viewEffect) {
            is FetchAndLoadWebViewEffect.LoadUrl -> if (!isFinishing) {
                binding.webView.loadUrl(viewEffect.url)
            }

            is FetchAndLoadWebViewEffect.LoadUrlWithHeaders -> if (!isFinishing) {
                AppLogger.log("FetchAndLoadWebViewAct", "loadUrl called with custom Headers")
                binding.webView.loadUrl(viewEffect.url, viewEffect.headers)
            }

            is FetchAndLoadWebViewEffect.ShowMessage -> TextUtils2.showMessageDialog(
                this,
                null,
                getString(viewEffect.messageRes),
                null,
                null,
                false,
                MessageDialogCallback(this)
            )
            FetchAndLoadWebViewEffect.CloseScreen -> {
                setResult(RESULT_OK)
                finish()
            }
            is FetchAndLoadWebViewEffect.SetResultAndFinish -> {
                intent.putExtra(
                    "shouldRequestInAppReview", viewEffect.shouldRequestInAppReview
                )
                setResult(viewEffect.resultCode, intent)
                finish()
            }
            is FetchAndLoadWebViewEffect.StartActivityForResult -> startActivityForResult(viewEffect.intent, viewEffect.requestCode)
            is FetchAndLoadWebViewEffect.StartActivity -> {
                startActivity(viewEffect.intent)
                finish()
            }
            is FetchAndLoadWebViewEffect.SetResultWithIntent -> {
                intent.putExtra("shouldRequestInAppReview", viewEffect.shouldRequestInAppReview)
                setResult(viewEffect.resultCode, intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.log("FetchAndLoadWebViewAct", "onCreate() called with: savedInstanceState = $savedInstanceState")

        // This must run before any WebView exists, so it comes before setContentView inflates the
        // binding.
        if (intent.getBooleanExtra("shouldShareWebpageSnapshot", false)) {
            AppLogger.log("FetchAndLoadWebViewAct", "onCreate() called enableSlowWholeDocumentDraw")
            WebView.enableSlowWholeDocumentDraw()
        }

        setContentView(binding.root)

        analyticsTracker = AnalyticsTracker.getInstance(this.applicationContext)

        if (intent.getBooleanExtra("FORCE_DARK_THEME", false)) {
            // Colors are forced only when the system is not already in dark mode. Drawing edge to
            // edge puts content under the translucent bars, and the light-bar flags are cleared so
            // the bar icons stay readable.
            if (!AppUtils.isDarkTheme(this)) {
                AppLogger.log("FetchAndLoadWebViewAct", "onCreate() called: Force dark color")
                window.statusBarColor = ContextCompat.getColor(this, R.color.blackdarktransp)
                window.navigationBarColor = ContextCompat.getColor(this, R.color.blackdarktransp)
                binding.toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blackdarktransp))
                WindowCompat.setDecorFitsSystemWindows(window, false)
                WindowInsetsControllerCompat(window, binding.root).apply {
                    isAppearanceLightStatusBars = false
                    isAppearanceLightNavigationBars = false
                }
            }
        }

        // A fresh launch has no bundle, so the flag stays false.
        savedInstanceState?.let {
            shouldReloadOnStart = it.getBoolean(savedStateKey, false)
        }
        isPersonalLoanRegistration = intent.getBooleanExtra("isForPersonalLoanRegistration", false)

        val isForDynamicContentLoading =
            intent.getBooleanExtra("isForDynamicContentLoading", false)
        val isForDirectWebLoading =
            intent.getBooleanExtra("isForDirectWebLoading", false)
        val shouldForceWebTextZoom100 =
            intent.getBooleanExtra("shouldForceWebTextZoom100", false)

        setSupportActionBar(binding.toolbar)
        binding.tvTitle.text = getString(R.string.app_name)
        if (intent.getBooleanExtra("BACK_BUTTON_DISABLED", false)) {
            TextUtils2.hide(binding.flBack)
        } else {
            TextUtils2.show(binding.flBack)
        }
        singleRuntimePermissionHelper = SingleRuntimePermissionHelper.createNewInstance(this)
        gpsStatusCheckUtil = GpsStatusCheckUtil.createNewInstance(this)

        binding.run {
            flBack.setOnClickListener {
                onBackPressed()
            }

            flClose.setOnClickListener {
                setResult(RESULT_OK)
                finish()
            }

            // The share button sends the live WebView itself to the view model.
            flShare.setOnClickListener {
                viewModel.onViewEvent(FetchAndLoadWebViewEvent.ContentViewReady(binding.webView))
            }
        }


        // Cookies are cleared on every creation, including recreation after a config change. The
        // removal is asynchronous and reports to RemoveCookiesCallback.
        CookieManager.getInstance().removeAllCookies(RemoveCookiesCallback())

        with(binding.webView) {
            webViewClient = AppWebViewClient(
                "FetchAndLoadWebViewAct->baseWindow",
                this@FetchAndLoadWebViewActivity, webViewCallbacks)
            webChromeClient = baseWindowChromeClient
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            WebView.setWebContentsDebuggingEnabled(false)

            with(settings) {
                cacheMode = WebSettings.LOAD_NO_CACHE
                domStorageEnabled = true
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                // Needed so that window.open reaches onCreateWindow in baseWindowChromeClient.
                setSupportMultipleWindows(true)
                // Zoom and overview settings are used only for dynamic or direct web loading;
                // every other launch keeps the WebView defaults.
                if (isForDynamicContentLoading || isForDirectWebLoading) {
                    AppLogger.log("FetchAndLoadWebViewAct", "onCreate() Enable special WebView config")
                    setSupportZoom(true)
                    builtInZoomControls = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                }
                if (shouldForceWebTextZoom100) {
                    textZoom = 100
                }
                // The suffix is added to the default user agent of the main WebView only; popups
                // made in onCreateWindow keep the default.
                userAgentString += " axio_v860"
            }
        }
        binding.webView.setDownloadListener(DownloadCallback(this))
    }


    /**
     * parseResult returns the picked Uris, or null when the chooser is cancelled. The callback is
     * still answered on cancel, so the page gets a reply either way.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            val result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
            fileChooserCallback?.onReceiveValue(result)
        }
    }

    /**
     * Three paths: personal loan registration lets the view model decide, web history goes back
     * one page, and otherwise the screen closes with RESULT_OK. canGoBack implies currentIndex is
     * at least 1, so currentIndex - 1 is a valid entry; for example, at index 2 the URL of entry 1
     * is reported before goBack. removeAllViews then drops any popup WebViews that were added as
     * children.
     */
    override fun onBackPressed() {
        val webView = binding.webView
        if (isPersonalLoanRegistration) {
            viewModel.onViewEvent(FetchAndLoadWebViewEvent.BackPressed)
        } else if (webView.canGoBack()) {
            val webBackForwardList = binding.webView.copyBackForwardList()
            viewModel.onViewEvent(
                FetchAndLoadWebViewEvent.NavigationRequested(
                    webBackForwardList.getItemAtIndex(webBackForwardList.currentIndex - 1).url
                )
            )
            webView.goBack()
            webView.removeAllViews()
        } else {
            setResult(RESULT_OK)
            super.onBackPressed()
        }
    }

    /**
     * Both helpers are lateinit and set in onCreate, so they are initialized whenever onCreate has
     * finished.
     */
    override fun onDestroy() {
        AppLogger.log("FetchAndLoadWebViewAct", "onDestroy() called")
        binding.webView.destroy()

        singleRuntimePermissionHelper.clear()
        gpsStatusCheckUtil.clear()

        super.onDestroy()
    }

    /**
     * The back key is consumed on key down, so onBackPressed runs here and the framework's own
     * key-up back handling is not reached.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper?.onRequestPermissionsResult(
            this,
            requestCode,
            permissions,
            grantResults)
    }

    /**
     * The WebView's back/forward state is written into the same bundle as the reload flag.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        binding.webView.saveState(outState)
        outState.putBoolean(savedStateKey, shouldReloadOnStart)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        if (shouldReloadOnStart) {
            shouldReloadOnStart = false
            binding.webView.reload()
        }
    }


    companion object {
        /**
         * onActivityResult uses this code to pick out file chooser results from other activity
         * results.
         */
        const val FILE_CHOOSER_REQUEST_CODE = 4811

        /**
         * from becomes the content URL. There is no closure URL, no forced text zoom or dark
         * theme, the back button is enabled and the app bar is visible.
         */
        fun createLaunchIntent(context: Context, from: String, title: String): Intent {
            return IntentFactory.createWebIntent(context, from, null, title, false, false, false, true)
        }

        /**
         * The geolocation prompt is not answered here: the GPS status check runs first, and
         * GpsStatusCallback holds the WebView callback and origin so it can answer later.
         */
        private fun handleLocationPermissionRequest(
            callback: GeolocationPermissions.Callback, emitter: FetchAndLoadWebViewActivity, clientType:String,
            origin: String
        ) {
            AppLogger.log(
                "FetchAndLoadWebViewAct",
                "$clientType handleLocationPermissionRequest() called. origin= $origin"
            )
            val tag = "FetchAndLoadWebViewAct->$clientType"
            emitter.gpsStatusCheckUtil.checkGpsStatus(
                emitter,
                tag,
                GpsStatusCallback(callback, emitter, clientType, origin)
            )
        }

        /**
         * The callback is stored before launching so onActivityResult can answer it. The method
         * returns true only when an activity resolves the chooser intent; a false return tells
         * WebView that no chooser was shown.
         */
        private fun handleFileChooserRequest(
            emitter: FetchAndLoadWebViewActivity,
            clientType : String,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {

            emitter.fileChooserCallback = filePathCallback
            val intent = fileChooserParams?.createIntent()

            AppLogger.log(
                "FetchAndLoadWebViewAct",
                "$clientType: handleFileChooserRequestPermission() called Intent: $intent  IntentExtras: ${intent?.extras}"
            )
            var returnVal = false
            if (intent != null && emitter.packageManager.resolveActivity(intent, 0) != null) {
                AppLogger.log(
                    "FetchAndLoadWebViewAct",
                    "$clientType: handleFileChooserRequestPermission() invoking chooser intent"
                )
                emitter.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
                returnVal = true
            }
            return returnVal
        }

        /**
         * Only RESOURCE_VIDEO_CAPTURE is acted on; other requested resources are neither granted
         * nor denied here. With the camera permission already held, only video capture is granted,
         * even if the page asked for more. Otherwise a non-mandatory PermissionRequester asks with
         * the selfie message, is stored in permissionHelper so results reach it, and
         * CameraPermissionCallback answers the request.
         */
        private fun handleCameraPermissionRequest(
            emitter: FetchAndLoadWebViewActivity,
            clientType : String,
            request: PermissionRequest?,
        ) {
            AppLogger.log("FetchAndLoadWebViewAct", "$clientType handleCameraPermissionRequest() called")
            val requestedResources = request!!.resources
            for (r in requestedResources) {
                if (r == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                    if (ContextCompat.checkSelfPermission(emitter, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        emitter.permissionHelper = PermissionRequester().also {
                            it.isMandatory = false
                            it.requestPermission(
                                emitter,
                                emitter.getString(R.string.axio_needs_camera_permission_to_take_selfie),
                                CameraPermissionCallback(request, emitter),
                            )
                        }
                    } else {
                        AppLogger.log("FetchAndLoadWebViewAct", "OnPermissionsDenied() already granted")
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    }
                }
            }
        }
    }
}
