/*
 * A ViewModel for a web-view screen. At creation it reads launch flags and URLs from saved state,
 * sets a loading state, and picks how to get the page URL: fetched from a server endpoint, from
 * the pay-later or personal-loan repository, or taken directly. Once a URL is known,
 * loadMainContent emits a load effect, adding a bearer header for one HTTPS host. The view reports
 * clicks, navigation, errors and share taps through onViewEvent. That method updates visibility
 * state and emits effects to finish with a result, open PDFs, show or hide the app bar, and share
 * text or a JPEG snapshot. mainContentUrl and extraClosureUrl are mutable state that these paths
 * share.
 */
package com.evdevio.walnut.app.standalone.registrationscreen

import com.evdevio.walnut.app.analytics.AnalyticsEvent
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import com.evdevio.walnut.app.repository.PayLaterRepository
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.standalone.R
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.network.AxioApiFactory
import com.evdevio.walnut.app.utility.AppDispatchers
import com.evdevio.walnut.app.analytics.EventsManager
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.base.BaseViewModel

/**
 * The screen state, one-shot effects and incoming view events are the three generic types of
 * BaseViewModel; the view applies the state and runs each effect, while this class never touches a
 * View except in the snapshot branch.
 */
class FetchAndLoadWebViewActVM(
    private val application: Application,
    savedState: SavedStateHandle,
    private val eventsManager: EventsManager,
    private val payLaterRepository: PayLaterRepository,
    private val personalLoanRepository: PersonalLoanRepository
) : BaseViewModel<FetchAndLoadWebViewState, FetchAndLoadWebViewEffect, FetchAndLoadWebViewEvent>(application) {

    private val logTag = "FetchAndLoadWebActVM"
    /**
     * May be null from saved state; startFlow or loadFetchedPage sets or checks it before
     * loadMainContent, which unwraps it with !!.
     */
    var mainContentUrl = savedState.get<String>("mainContentUrl")
    /**
     * A URL prefix that marks the end of the flow; a fetched closure URL replaces it only when
     * that URL is non-null.
     */
    var extraClosureUrl = savedState.get<String>("ExtraClosureUrl")
    /**
     * Every boolean flag defaults to false and every string to empty when its key is missing from
     * saved state.
     */
    val isAppBarVisible = savedState.get<Boolean>("isAppBarVisible") ?: false
    val isForAxioPayLaterLineRegistration =
        savedState.get<Boolean>("isForAxioPayLaterLineRegistration") ?: false
    val isForDynamicContentLoading =
        savedState.get<Boolean>("isForDynamicContentLoading") ?: false
    val dynamicContentQueryParam =
        savedState.get<String>("dynamicContentQueryParam") ?: ""
    val isForDirectWebLoading = savedState.get<Boolean>("isForDirectWebLoading") ?: false
    val directWebLoadingUrl = savedState.get<String>("directWebLoadingURL") ?: ""
    var shouldShowShareButton = savedState.get<Boolean>("shouldShowShareButton") ?: false
    var shouldShareWebpageSnapshot = savedState.get<Boolean>("shouldShareWebpageSnapshot") ?: false
    /**
     * Not read from saved state, so the share text includes mainContentUrl unless some caller sets
     * this to true.
     */
    var shouldShareMessageOnly = false
    var shouldRequestInAppReview = savedState.get<Boolean>("shouldRequestInAppReview") ?: false
    var shareMessage = savedState.get<String>("ShareMessage") ?: ""
    val customCardUuid = savedState.get<String>("customCardUUID") ?: ""
    val isForPersonalLoanRegistration =
        savedState.get<Boolean>("isForPersonalLoanRegistration") ?: false
    val isForPersonalLoanTopup = savedState.get<Boolean>("isForPersonalLoanTopup") ?: false

    /**
     * The initial state must be set before startFlow, because every branch there builds on
     * getState().copy.
     */
    init {
        setState(
            FetchAndLoadWebViewState(
                progressVisibility = View.VISIBLE,
                contentVisibility = View.VISIBLE,
                shareVisibility = View.GONE,
                errorVisibility = View.GONE,
                errorCode = 1,
                isAppBarVisible = isAppBarVisible,
                title = savedState.get<String>("appBarTitle") ?: ""
            )
        )
        startFlow()
    }

    private fun startFlow() {
        // The first matching branch wins. For example, with the dynamic flag set but an empty
        // query param, and the pay-later flag also true, the pay-later branch runs.
        when {
            isForDynamicContentLoading && TextUtils2.isNotNullOrEmpty(dynamicContentQueryParam) -> {
                AppLogger.log(logTag, "fetchDynamicContentUrls() called")
                setState(
                    getState().copy(
                        progressVisibility = View.VISIBLE,
                        contentVisibility = View.VISIBLE,
                        errorVisibility = View.GONE
                    )
                )

                // The coroutine finishes after startFlow has returned, so the app-bar update at
                // the end of startFlow runs before the URL arrives.
                viewModelScope.launch {
                    loadFetchedPage {
                        // The response is reduced to a (main URL, closure deeplink) pair for
                        // loadFetchedPage.
                        AxioApiFactory.create(application).getDynamicContentUrls(dynamicContentQueryParam, 860, "android")
                            .let { it.mainContentUrl to it.closureLandingDeeplink }
                    }
                }
            }

            isForAxioPayLaterLineRegistration -> {
                AppLogger.log(logTag, "fetchLineActivationUrls() called")
                viewModelScope.launch {
                    loadFetchedPage { payLaterRepository.registerLine().let { it.registrationUrl to it.redirectUrl } }
                }
            }
            isForPersonalLoanRegistration -> {
                viewModelScope.launch {
                    loadFetchedPage {
                        // The top-up flag is passed through, so one repository call serves both
                        // registration and top-up.
                        personalLoanRepository.getRegistrationUrls(isForPersonalLoanTopup).let { it.registrationURL to it.closureUrl }
                    }
                }
            }

            else -> {
                // A non-empty direct URL takes priority over the mainContentUrl from saved state
                // and overwrites it.
                if (isForDirectWebLoading && TextUtils2.isNotNullOrEmpty(directWebLoadingUrl)) {
                    mainContentUrl = directWebLoadingUrl
                    loadMainContent()
                } else if (TextUtils2.isNotNullOrEmpty(mainContentUrl)) {
                    loadMainContent()
                } else {
                    AppLogger.log(
                        logTag,
                        "checkAndStartFlow() called with empty mainContentUrl. Finishing..."
                    )
                    // With neither a direct URL nor a saved URL, nothing can load, so the screen
                    // is asked to close.
                    sendEffect(FetchAndLoadWebViewEffect.CloseScreen)
                }
            }
        }
        // For the synchronous branches this replaces the true app-bar value that showError may
        // have just set with the saved flag; the coroutine branches apply their state later and
        // keep it.
        setState(getState().copy(isAppBarVisible = isAppBarVisible))
    }

    /**
     * Builds a new map on each call, holding one Authorization header with the access token read
     * from app preferences.
     */
    fun getAuthHeaders(): HashMap<String, String> {
        val sharedPref = TextUtils2.getPrefs(application)
        val accessToken = sharedPref?.getString("Pref-AccessToken", null)
        var headers = HashMap<String, String>()
        headers.put("Authorization", "Bearer $accessToken")
        return headers
    }

    /**
     * Loads the page [fetchUrls] names, with the URL that ends the flow, both fetched from the
     * server off the main thread; without a page the error shows (offline: try again).
     */
    private suspend fun loadFetchedPage(fetchUrls: suspend () -> Pair<String?, String?>) {
        // runCatching covers both the dispatcher switch and the fetch, so any thrown exception is
        // logged and becomes a null result.
        val urls = runCatching { withContext(AppDispatchers.io) { fetchUrls() } }
            .onFailure { AppLogger.error(logTag, it.message, it) }.getOrNull()
        val page = urls?.first
        if (page.isNullOrEmpty()) {
            // Code 2 means the device is online but no page came back; code 1 means it is offline.
            showError(if (TextUtils2.isNetworkAvailable(getContext())) 2 else 1)
            return
        }
        mainContentUrl = page
        // A null closure URL keeps the value from saved state instead of clearing it.
        urls.second?.let { extraClosureUrl = it }
        loadMainContent()
    }

    private fun loadMainContent() {
        // Connectivity is checked at load time, so a URL obtained while online still shows error 1
        // if the network has since dropped.
        if (TextUtils2.isNetworkAvailable(getContext())) {
            setState(
                getState().copy(
                    progressVisibility = View.VISIBLE,
                    contentVisibility = View.VISIBLE,
                    errorVisibility = View.GONE,
                    shareVisibility = if (shouldShowShareButton) View.VISIBLE else View.GONE
                )
            )

            // Only one HTTPS host gets the auth header; every other URL loads without the token.
            val shouldAppendAuthHeader = isAuthContentUrl(mainContentUrl!!)

            val effect: FetchAndLoadWebViewEffect = if (shouldAppendAuthHeader) {
                FetchAndLoadWebViewEffect.LoadUrlWithHeaders(mainContentUrl!!, getAuthHeaders())
            } else {
                FetchAndLoadWebViewEffect.LoadUrl(mainContentUrl!!)
            }
            sendEffect(effect)
        } else {
            showError(1)
        }
    }

    /**
     * Hides the progress indicator and the content, and forces the app bar visible whatever the
     * launch flag says.
     */
    private fun showError(errorCode: Int) {
        setState(
            getState().copy(
                progressVisibility = View.GONE,
                contentVisibility = View.GONE,
                errorVisibility = View.VISIBLE,
                errorCode = errorCode,
                isAppBarVisible = true
            )
        )
    }

    /**
     * Each event type updates state, emits effects, or both; the view consumes the effects.
     */
    fun onViewEvent(viewEvent: FetchAndLoadWebViewEvent) {
        when (viewEvent) {
            is FetchAndLoadWebViewEvent.UrlClicked -> {
                // A null URL skips the closure check and only resets the screen to its loading
                // look.
                viewEvent.url?.let { url ->
                    if (TextUtils2.isNotNullOrEmpty(extraClosureUrl) && url.startsWith(extraClosureUrl!!)) {
                        // The return skips the loading-state update below, since the screen is
                        // finishing.
                        sendEffect(
                            FetchAndLoadWebViewEffect.SetResultAndFinish(Activity.RESULT_OK, shouldRequestInAppReview)
                        )
                        return
                    }
                }

                setState(
                    getState().copy(
                        progressVisibility = View.VISIBLE,
                        contentVisibility = View.VISIBLE,
                        errorVisibility = View.GONE
                    )
                )
            }

            is FetchAndLoadWebViewEvent.RefreshRequested -> {
                // A refresh hides progress, re-applies share visibility and sends an OK result
                // with the in-app-review flag, without reloading anything.
                setState(
                    getState().copy(
                        progressVisibility = View.GONE,
                        shareVisibility = if (shouldShowShareButton) View.VISIBLE else View.GONE
                    )
                )
                sendEffect(FetchAndLoadWebViewEffect.SetResultWithIntent(Activity.RESULT_OK, shouldRequestInAppReview))
            }

            is FetchAndLoadWebViewEvent.BackPressed -> {
                // Back only asks the view to show an exit confirmation; leaving is up to the view.
                sendEffect(FetchAndLoadWebViewEffect.ShowMessage(R.string.are_you_sure_exit))
            }

            is FetchAndLoadWebViewEvent.LinkClicked -> {
                // Only the branch that loads in the web view sets this, so the app-bar check below
                // is skipped for closure and PDF links.
                var urlConsumed = false
                if (TextUtils2.isNotNullOrEmpty(extraClosureUrl) && viewEvent.url.startsWith(extraClosureUrl!!)) {
                    sendEffect(
                        FetchAndLoadWebViewEffect.SetResultAndFinish(Activity.RESULT_OK, shouldRequestInAppReview)
                    )
                } else if (isPdfUrl(viewEvent.url)) {
                    // PDFs open outside the web view through a system chooser. The effect is sent
                    // only when resolveActivity finds a handler; otherwise nothing happens.
                    val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(viewEvent.url))
                    var chooserIntent = Intent.createChooser(intent, "Open file using")
                    chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    if (application.packageManager.resolveActivity(chooserIntent, 0) != null) {
                        sendEffect(FetchAndLoadWebViewEffect.StartActivity(chooserIntent))
                    }
                } else {
                    val shouldAppendAuthHeader = isAuthContentUrl(viewEvent.url)

                    val effect: FetchAndLoadWebViewEffect = if (shouldAppendAuthHeader) {
                        FetchAndLoadWebViewEffect.LoadUrlWithHeaders(viewEvent.url, getAuthHeaders())
                    } else {
                        FetchAndLoadWebViewEffect.LoadUrl(viewEvent.url)
                    }
                    sendEffect(effect)
                    urlConsumed = true
                }

                // show the app bar once navigation leaves the main content's host
                if (!isAppBarVisible && urlConsumed) {
                    val currentHost = Uri.parse(mainContentUrl).host
                    val newHost = Uri.parse(viewEvent.url).host
                    if (newHost == currentHost) {
                        setState(
                            getState().copy(
                                isAppBarVisible = false
                            )
                        )
                    } else {
                        setState(
                            getState().copy(
                                isAppBarVisible = true,
                            )
                        )
                    }
                }
            }

            is FetchAndLoadWebViewEvent.ErrorReceived -> {
                // Recoverable errors map to code 1 and others to code 2, the same codes used for
                // offline and for no page.
                val code = if (viewEvent.isRecoverable) 1 else 2
                showError(code)
            }

            is FetchAndLoadWebViewEvent.PageLoaded -> {
                // Re-runs the whole flow, so a fetched-URL screen asks its source again and
                // reloads the main content.
                startFlow()
            }

            is FetchAndLoadWebViewEvent.NavigationRequested -> {
                // Uses the same host rule as LinkClicked but emits no load effect.
                if (!isAppBarVisible) {
                    val currentHost = Uri.parse(mainContentUrl).host
                    val newHost = Uri.parse(viewEvent.url).host
                    if (newHost == currentHost) {
                        setState(
                            getState().copy(
                                isAppBarVisible = false
                            )
                        )
                    } else {
                        setState(
                            getState().copy(
                                isAppBarVisible = true,
                            )
                        )
                    }
                }
            }

            is FetchAndLoadWebViewEvent.ContentViewReady -> {
                // The share tap is tracked on every ContentViewReady event, even when neither
                // share branch below runs.
                eventsManager.trackEvent(AnalyticsEvent.ShareTapped(customCardUuid))
                val contentView = viewEvent.view

                // Sharing is only offered in direct-web and dynamic-content modes; in the other
                // modes this event only logs analytics.
                if (isForDirectWebLoading || isForDynamicContentLoading) {
                    if (shouldShareWebpageSnapshot) {
                        // UNSPECIFIED specs with size 0 ask the view for its full natural size,
                        // and the layout at the origin makes the draw below cover all of it.
                        contentView.measure(
                            View.MeasureSpec.makeMeasureSpec(
                                0, View.MeasureSpec.UNSPECIFIED
                            ), View.MeasureSpec.makeMeasureSpec(
                                0, View.MeasureSpec.UNSPECIFIED
                            )
                        )
                        contentView.layout(
                            0, 0, contentView.measuredWidth, contentView.measuredHeight
                        )
                        // A view that measures to zero in either dimension shares nothing, since a
                        // bitmap cannot be created at that size.
                        if (contentView.measuredWidth > 0 && contentView.measuredHeight > 0) {
                            val imageBitmap = Bitmap.createBitmap(
                                contentView.measuredWidth,
                                contentView.measuredHeight,
                                Bitmap.Config.ARGB_8888
                            )
                            val canvasHolder = Canvas(imageBitmap)
                            contentView.draw(canvasHolder)

                            // save the snapshot as a JPEG under Receipts
                            val cropResPath =
                                application.getExternalFilesDir("Receipts")
                            // The file name has second precision, so two snapshots taken in the
                            // same second write to the same file.
                            val cropFilePath = "IMG_" + SimpleDateFormat(
                                "yyyyMMdd_HHmmss",
                                Locale.US
                            ).format(Date()) + ".jpg"
                            val cropResFileDir = File("$cropResPath")

                            if (!cropResFileDir.exists()) cropResFileDir.mkdirs()
                            val cropResFile = File(cropResFileDir, cropFilePath)
                            // A write failure is only printed; the share still goes ahead with the
                            // file's Uri.
                            try {
                                val out = FileOutputStream(cropResFile)
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                                out.flush()
                                out.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // FileProvider needs this authority to match a provider declared for
                            // the app, and getUriForFile throws if it does not.
                            val imageUri = FileProvider.getUriForFile(
                                application,
                                "${application.packageName}.fileprovider",
                                cropResFile
                            )
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                            // The read grant lets the receiving app open the content Uri without
                            // storage permission.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            shareIntent.type = "image/jpeg"
                            if (shareIntent.resolveActivity(application.packageManager) != null) {
                                sendEffect(FetchAndLoadWebViewEffect.StartActivity(shareIntent))
                            }
                        }
                    } else if (shouldShowShareButton) {
                        val share = Intent()
                        share.action = Intent.ACTION_SEND
                        // Shares either the message alone or the message followed by a space and
                        // the main URL, as plain text.
                        if (shouldShareMessageOnly) {
                            share.putExtra(
                                Intent.EXTRA_TEXT, shareMessage
                            )
                        } else {
                            share.putExtra(
                                Intent.EXTRA_TEXT, "$shareMessage $mainContentUrl"
                            )
                        }
                        share.type = "text/plain"
                        if (share.resolveActivity(application.packageManager) != null) {
                            sendEffect(FetchAndLoadWebViewEffect.StartActivity(share))
                        }
                    }
                }
            }

            is FetchAndLoadWebViewEvent.FileOpenRequested -> {
                // Only URLs ending in .pdf are handled here; other file requests are ignored.
                if (isPdfUrl(viewEvent.url)) {
                    val intent =
                        Intent(Intent.ACTION_VIEW).setData(Uri.parse(viewEvent.url))
                    var intentChooser = Intent.createChooser(intent, "Open file using")
                    intentChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (application.packageManager.resolveActivity(intentChooser, 0) != null) {
                        sendEffect(FetchAndLoadWebViewEffect.StartActivity(intentChooser))
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Returns true only for the https scheme on one fixed host, case-insensitively. For
         * example, http on that host returns false.
         */
        private fun isAuthContentUrl(url: String): Boolean {
            val uri = Uri.parse(url)
            return "https".equals(uri.scheme, ignoreCase = true) &&
                "content.axio.live".equals(uri.host, ignoreCase = true)
        }

        private fun isPdfUrl(url: String): Boolean {
            // Drop any query string before checking the extension
            val fileName = url.split("?")[0]
            return fileName.endsWith(".pdf", ignoreCase = true)
        }
    }
}
