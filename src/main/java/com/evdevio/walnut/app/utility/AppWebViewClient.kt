/*
 * Every navigation returns true, so the WebView never loads a URL itself and callbacks.onRedirect
 * decides what to do with it. Each finished page calls onClose. Errors call onWebError only for
 * the main frame, while errors in loaded parts of the page are just logged. Nothing reaches the
 * callbacks while the activity is finishing.
 */
package com.evdevio.walnut.app.utility

import android.app.Activity
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evdevio.walnut.app.standalone.registrationscreen.WebViewCallbacks

/**
 * The app's WebViewClient: every navigation the page starts goes to [callbacks] (which decides
 * how to load it), as do the end of a load and a failed main page.
 */
class AppWebViewClient(
    private val tag: String,
    private val activity: Activity,
    private val callbacks: WebViewCallbacks
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        AppLogger.log(tag, "shouldOverrideUrlLoading() ${request.url}")
        // The URL is still claimed while finishing, so nothing loads.
        if (activity.isFinishing) return true
        callbacks.onRedirect(request.url.toString())
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        AppLogger.log(tag, "onPageFinished() $url")
        if (!activity.isFinishing) callbacks.onClose()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        AppLogger.log(tag, "onReceivedError() ${request.url} ${error.description}")
        // Failed images or scripts do not count as a page error.
        if (request.isForMainFrame && !activity.isFinishing) callbacks.onWebError(error.description.toString())
    }
}
