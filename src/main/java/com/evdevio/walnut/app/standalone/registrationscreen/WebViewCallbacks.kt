package com.evdevio.walnut.app.standalone.registrationscreen

import android.app.Activity
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.TextUtils2

/** What the web screen's WebViewClient reports. */
interface WebViewCallbacks {
    /** The page navigates to [url]. */
    fun onRedirect(url: String)

    /** The page has finished loading. */
    fun onClose()

    /** Loading failed with [messageRes]. */
    fun onWebError(messageRes: String)

    /** The page asks to be loaded again. */
    fun onRetry()
}

/** The error view's button: try again when offline, else leave the screen. */
class RetryAction(private val activity: FetchAndLoadWebViewActivity) : (Boolean) -> Unit {
    override fun invoke(isNoInternet: Boolean) {
        if (isNoInternet) activity.getViewModel().onViewEvent(FetchAndLoadWebViewEvent.PageLoaded) else activity.finish()
    }
}

/** A PDF the page offers for download is opened outside the app. */
class DownloadCallback(private val activity: FetchAndLoadWebViewActivity) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        activity.getViewModel().onViewEvent(FetchAndLoadWebViewEvent.FileOpenRequested(url))
    }
}

/** The exit question: OK leaves the screen with RESULT_OK. */
class MessageDialogCallback(private val activity: Activity) : TextUtils2.Result {
    override fun onResult(which: Int) {
        if (which == 1) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}

/** Logs the end of the cookie removal. */
class RemoveCookiesCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(removed: Boolean?) {
        AppLogger.log("FetchAndLoadWebViewAct", "removeAllCookies() removed=$removed")
    }
}

/** The page's camera request is granted once the camera permission is, and denied otherwise. */
class CameraPermissionCallback(
    private val request: PermissionRequest,
    private val activity: Activity
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        AppLogger.log("FetchAndLoadWebViewAct", "camera permission granted=$granted")
        if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else request.deny()
    }
}

/** The page's location request for [origin] is answered with whether location is on. */
class GpsStatusCallback(
    private val callback: GeolocationPermissions.Callback,
    private val activity: Activity,
    private val clientType: String,
    private val origin: String
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        AppLogger.log("FetchAndLoadWebViewAct", "$clientType location for $origin enabled=$enabled")
        callback.invoke(origin, enabled, false)
    }
}
