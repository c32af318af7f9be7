/*
 * Defines the web screen's data: the state it renders, the one-off effects it carries out, and the
 * events that the page and the user report. The visibility values are View visibility constants.
 * The data class's generated equals and copy let a new state be compared with the last one and
 * derived from it.
 */
package com.evdevio.walnut.app.standalone.registrationscreen

import android.content.Intent
import android.view.View

/**
 * The web screen: visibility of the progress, the page, the share button and the error view, the
 * error's kind (1 offline or recoverable, 2 other), whether the app bar shows, and its title.
 */
data class FetchAndLoadWebViewState(
    val progressVisibility: Int,
    val contentVisibility: Int,
    val shareVisibility: Int,
    val errorVisibility: Int,
    val errorCode: Int,
    val isAppBarVisible: Boolean,
    val title: String
)

/**
 * One-off commands that the screen carries out once each, as opposed to the state, which describes
 * what is shown.
 */
sealed class FetchAndLoadWebViewEffect {
    class LoadUrl(val url: String) : FetchAndLoadWebViewEffect()
    class LoadUrlWithHeaders(val url: String, val headers: Map<String, String>) : FetchAndLoadWebViewEffect()
    class ShowMessage(val messageRes: Int) : FetchAndLoadWebViewEffect()
    object CloseScreen : FetchAndLoadWebViewEffect()
    class SetResultAndFinish(val resultCode: Int, val shouldRequestInAppReview: Boolean) : FetchAndLoadWebViewEffect()
    class StartActivityForResult(val intent: Intent, val requestCode: Int) : FetchAndLoadWebViewEffect()
    class StartActivity(val intent: Intent) : FetchAndLoadWebViewEffect()
    class SetResultWithIntent(val resultCode: Int, val shouldRequestInAppReview: Boolean) : FetchAndLoadWebViewEffect()
}

/** What the page and the user do on the web screen. */
sealed class FetchAndLoadWebViewEvent {
    /**
     * The url is nullable here and in NavigationRequested, so their handlers must cope with a
     * missing address. LinkClicked and FileOpenRequested always carry one.
     */
    class UrlClicked(val url: String?) : FetchAndLoadWebViewEvent()
    object RefreshRequested : FetchAndLoadWebViewEvent()
    object BackPressed : FetchAndLoadWebViewEvent()
    class LinkClicked(val url: String) : FetchAndLoadWebViewEvent()
    class ErrorReceived(val isRecoverable: Boolean) : FetchAndLoadWebViewEvent()
    object PageLoaded : FetchAndLoadWebViewEvent()
    class NavigationRequested(val url: String?) : FetchAndLoadWebViewEvent()
    class ContentViewReady(val view: View) : FetchAndLoadWebViewEvent()
    class FileOpenRequested(val url: String) : FetchAndLoadWebViewEvent()
}
