/*
 * Declares the merchant page's state, the effects sent to the page, the events the page raises,
 * and two callbacks that turn taps into events. Both callbacks look up the view model through the
 * activity on every call instead of holding it.
 */
package com.evdevio.walnut.app.w369.merchantdetails

import android.content.Context
import android.content.Intent
import com.evdevio.walnut.app.components.w369.W369CheckoutFlowSteps

/** A merchant's page: its artwork, offer, checkout steps and the call to action. */
data class MerchantDetailsViewState(
    val heroImage: String,
    val featureBadge: String,
    val offerTitle: String?,
    val offerTerms: String?,
    val offerCode: String?,
    val offerMsg: String?,
    val outerOfferView: Boolean,
    val checkOutSteps: List<W369CheckoutFlowSteps>,
    val noCostEmi: Boolean,
    val title: String,
    val redirectCTAText: String,
    val showLoading: Boolean,
    val contentAvailable: Boolean,
    val showCopyOffer: Boolean,
    /** The error the page shows; 0 for none. */
    val errorStateRes: Int,
    val shareMsgAvailable: Boolean,
    val shareMsg: String
)

sealed class MerchantDetailsViewEffect {
    data class StartActivityEffect(val intent: Intent, val requestCode: Int = -1) : MerchantDetailsViewEffect()
    data class ShowMessageEffect(val message: String) : MerchantDetailsViewEffect()
}

sealed class MerchantDetailsEvent {
    /**
     * Sent both to load the page and, through ErrorRetryAction, to load it again.
     */
    object InitEvent : MerchantDetailsEvent()
    object SaveStateEvent : MerchantDetailsEvent()
    data class RedirectClicked(val context: Context) : MerchantDetailsEvent()
    object CopyCouponClicked : MerchantDetailsEvent()
    /**
     * Raised by OfferMessageLinkAction with the tapped URL.
     */
    data class WebViewClicked(val url: String) : MerchantDetailsEvent()
    object ShareClicked : MerchantDetailsEvent()
}

/** A link in the offer's message: opens it in the app's web view. */
class OfferMessageLinkAction(private val activity: MerchantDetailsActivity) : (String) -> Unit {
    /**
     * Wraps the URL in a WebViewClicked event; opening it is left to the view model.
     */
    override fun invoke(url: String) = activity.getViewModel().onViewEvent(MerchantDetailsEvent.WebViewClicked(url))
}

/** The page's error view: loads the merchant again. */
class ErrorRetryAction(private val activity: MerchantDetailsActivity) : (Boolean) -> Unit {
    /**
     * The no-internet flag is ignored, so every error reloads the same way.
     */
    override fun invoke(isNoInternet: Boolean) = activity.getViewModel().onViewEvent(MerchantDetailsEvent.InitEvent)
}
