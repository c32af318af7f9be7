/*
 * Fills the pay-later view model's state when data is first loaded. If the registration flag is
 * stored, it first refreshes bill-linked apps without a reset. If fetchConfig is true, it starts
 * two config requests in parallel and waits for both. It then reloads the apps with a reset,
 * copies the cached terms list, consent text and card image links from prefs into a new view
 * state, and preloads card images when the card is visible.
 */
package com.evdevio.walnut.app.w369.paylater

import bs.CoroutineBridge
import bs.CoroutineScope
import com.evdevio.walnut.app.adapters.PayLaterTncItem
import com.evdevio.walnut.app.utility.AppUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.TextUtils2
import me.GlideHelper
import r8.ImageOptions
import b8.BitmapTransform
import cn.AppLogger
import ye.PayLaterViewState

internal suspend fun PayLaterFragVM.initiateDataBody(scope: CoroutineScope, fetchConfig: Boolean) {
    // Only the presence of the key matters, not its value, and this fetch runs before any config
    // refresh.
    if (prefs.contains("Pref-w369-line-registration-flag")) {
        fetchPayLaterAppsWithBill(reset = false, forceNetworkCall = false, refreshData = false)
    }

    if (fetchConfig) {
        AppLogger.log(tag, "Calling config apis")
        // Both config requests are started before either is awaited
        val configJob = CoroutineBridge.launch(scope) {
            ConfigFetchTask()
        }
        val deferred = CoroutineBridge.async(scope) {
            AmazonConfigFetcher()
        }
        // Waiting on both here makes the reset fetch and the prefs reads below run only after both
        // requests end; await rethrows a failure from the async task.
        configJob.join()
        deferred.await()
    }

    fetchPayLaterAppsWithBill(reset = true, forceNetworkCall = false, refreshData = false)

    // An empty stored value gives an empty list, and any exception thrown while reading or parsing
    // the JSON also falls back to an empty list.
    val tncItemList: List<PayLaterTncItem> = runCatching {
        if (TextUtils2.isNotEmpty(prefs.getString("Pref-pay-later-tnc-list", "")!!)) {
            Gson().fromJson<List<PayLaterTncItem>>(prefs.getString("Pref-pay-later-tnc-list", "")!!,
                object : TypeToken<List<PayLaterTncItem>>() {}.type)
        } else {
            emptyList<PayLaterTncItem>()
        }
    }.getOrDefault(emptyList())

    PayLaterFragVM.stateOf(this)
    val state = viewState()
    // A missing key reads as an empty string.
    val tncConsentText = prefs.getString("Pref-pay-later-tnc-consent-text", "")!!
    val unlockDetailsTopImage = prefs.getString("Prefs-AmazonPayLater-unlock-details-top-image", "")!!
    val unlockDetailsBottomImage = prefs.getString("Prefs-AmazonPayLater-unlock-details-bottom-image", "")!!
    val unlockCardImage = prefs.getString("Prefs-AmazonPayLater-unlock-card-image", "")!!
    val redirectUrl = prefs.getString("Prefs-AmazonPayLater-redirect-url", "")!!
    val unlockCardImageLight = prefs.getString("Prefs-AmazonPayLater-unlock-card-image-light", "")!!
    val unlockDetailsTopImageLight = prefs.getString("Prefs-AmazonPayLater-unlock-details-top-image-light", "")!!
    val unlockDetailsBottomImageLight = prefs.getString("Prefs-AmazonPayLater-unlock-details-bottom-image-light", "")!!

    // Only the listed fields are replaced; every other content and card field is copied from the
    // state read just above.
    setViewState(
        PayLaterViewState(
            content = state.content.copy(
                tncConsentText = tncConsentText,
                tncItemList = tncItemList,
            ),
            card = state.card.copy(
                unlockDetailsTopImage = unlockDetailsTopImage,
                unlockDetailsBottomImage = unlockDetailsBottomImage,
                unlockCardImage = unlockCardImage,
                redirectUrl = redirectUrl,
                unlockCardImageLight = unlockCardImageLight,
                unlockDetailsTopImageLight = unlockDetailsTopImageLight,
                unlockDetailsBottomImageLight = unlockDetailsBottomImageLight,
            ),
        )
    )

    // Preload the unlock detail images
    val cardState = viewState().card
    if (cardState.isVisible) {
        val requestManager = GlideHelper.with(appContext)
        // The manager is saved to the field, and the bottom-image loads below go through that
        // field.
        glideRequestManager = requestManager
        requestManager.asBitmap().load(cardState.unlockDetailsTopImage)
            .apply(ImageOptions.bitmapTransform(BitmapTransform.DEFAULT)).preload()

        // The bottom image follows the theme: the plain link in dark mode and the light link
        // otherwise. The top image always uses the plain link.
        if (AppUtils.isDarkMode(appContext)) {
            glideRequestManager.asBitmap().load(cardState.unlockDetailsBottomImage)
                .apply(ImageOptions.bitmapTransform(BitmapTransform.DEFAULT)).preload()
        } else {
            glideRequestManager.asBitmap().load(cardState.unlockDetailsBottomImageLight)
                .apply(ImageOptions.bitmapTransform(BitmapTransform.DEFAULT)).preload()
        }
    }
}
