/*
 * Backs the merchant details screen: it reads a merchant item, merchant id and promo tag from the
 * SavedStateHandle and starts the view state in a loading, content-less form. An InitEvent fills
 * that state from the merchant item and from the checkout steps the repository holds for the
 * merchant's payment gateway. The click events open the merchant link, copy the coupon, share the
 * offer or open a web page, and activity launches are emitted as view effects. Sharing reads
 * shareMsg from the current state, so it carries an empty text until loadFromMerchantItem has run.
 */
package com.evdevio.walnut.app.w369.merchantdetails

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.repository.W369Repository
import com.evdevio.walnut.app.standalone.registrationscreen.FetchAndLoadWebViewActivity
import com.evdevio.walnut.app.utility.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.analytics.EventsManager
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Drives the screen through view states, one-shot view effects and incoming MerchantDetailsEvent
 * values, all typed through BaseViewModel.
 */
class MerchantDetailsActVM(
    private val application: Application, private val savedStateHandle: SavedStateHandle,
    analytics: FirebaseAnalytics,
    private val eventsManager: EventsManager
) : BaseViewModel<MerchantDetailsViewState, MerchantDetailsViewEffect, MerchantDetailsEvent>(application) {

    private val analytics: FirebaseAnalytics = analytics

    /**
     * The nullable cast turns a missing key into null, which keeps InitEvent away from
     * loadFromMerchantItem; a stored value of another type would throw here.
     */
    private var merchantItem = savedStateHandle["w369MerchantItem"] as W369MerchantItem?
    private val merchantId: String? = savedStateHandle["w369MerchantId"]
    private val promoTag: String? = savedStateHandle["w369PromoTag"]

    init {
        // Starts with showLoading true and contentAvailable false; the unnamed 0 must stay in this
        // position because it is passed positionally between named arguments.
        updateViewState(
            MerchantDetailsViewState(
                heroImage = "",
                featureBadge = "",
                offerTitle = null,
                offerTerms = null,
                offerCode = null,
                offerMsg = null,
                outerOfferView = false,
                checkOutSteps = emptyList(),
                noCostEmi = false,
                title = "",
                redirectCTAText = "",
                showLoading = true,
                contentAvailable = false,
                showCopyOffer = false,
                0,
                shareMsgAvailable = false,
                shareMsg = ""
            ),
        )
    }

    /**
     * Does nothing when merchantItem is null; repository reads run on Dispatchers.IO, and the
     * state update and analytics call happen back in viewModelScope after both reads finish.
     */
    fun loadFromMerchantItem() {
        viewModelScope.launch {
            val merchant = merchantItem
            if (merchant != null) {
                val checkoutFlow =
                    withContext(Dispatchers.IO) { W369Repository.getCheckoutFlow(merchant.paymentGateway) }
                // no checkout flow for this gateway: report it together with the available ones
                val checkoutSteps = checkoutFlow?.checkoutFlowSteps ?: run {
                    // The extra lookup of every flow is only for the log message; the screen still
                    // renders, with an empty step list.
                    val availableFlows =
                        withContext(
                            Dispatchers.IO,
                        ) { W369Repository.getAllCheckoutFlows() }
                    AppLogger.logException(Exception("CheckoutFlow does not exists for ${merchant.paymentGateway}.\nAvailable flows: $availableFlows"))
                    emptyList()
                }

                // Copies the current state so any field not set here keeps its initial value; with
                // no offer, outerOfferView is false, the offer fields are null and shareMsg
                // becomes "".
                updateViewState(
                    currentState().copy(
                        heroImage = merchant.artworkLight,
                        featureBadge = merchant.artworkDark,
                        offerTitle = merchant.offer?.offerTitle,
                        offerTerms = merchant.offer?.offerTerms,
                        offerCode = merchant.offer?.offerCoupon,
                        offerMsg = merchant.offer?.offerCouponMessage,
                        outerOfferView = merchant.offer != null,
                        checkOutSteps = checkoutSteps,
                        noCostEmi = merchant.isNoCost,
                        title = "NO COST EMI",
                        redirectCTAText = "Shop now",
                        showLoading = false,
                        contentAvailable = true,
                        showCopyOffer = TextUtils2.isNotNullOrEmpty(merchant.offer?.offerCoupon),
                        0,
                        shareMsgAvailable = TextUtils2.isNotNullOrEmpty(merchant.offer?.shareMessage),
                        shareMsg = merchant.offer?.shareMessage ?: ""
                    )
                )
                // The view event is logged once per load, after the state is published, with a
                // flag telling whether the merchant has an offer.
                val event = AnalyticsEvent.MerchantDetailsViewed(
                    merchant.name,
                    merchant.merchantId,
                    merchant.offer != null
                )
                eventsManager.logEvent(event)
            }
        }
    }

    /**
     * Routes every screen event; each branch either changes state, writes saved state or emits a
     * view effect.
     */
    fun onViewEvent(viewEvent: MerchantDetailsEvent) {
        when (viewEvent) {
            is MerchantDetailsEvent.InitEvent -> {
                // The when takes the first true branch: an id without an item comes first, then an
                // item, then a promo tag; if none holds, the state stays in loading.
                when {
                    merchantItem == null && TextUtils2.isNotNullOrEmpty(merchantId) -> {
                        viewModelScope.launch {
                        }
                    }

                    merchantItem != null -> {
                        loadFromMerchantItem()
                    }

                    promoTag != null -> {
                        viewModelScope.launch {
                        }
                    }
                }
            }

            // Writes the three inputs back under the same keys the constructor reads, so a
            // recreated ViewModel starts from the same merchant.
            MerchantDetailsEvent.SaveStateEvent -> {
                savedStateHandle["w369MerchantItem"] = merchantItem
                savedStateHandle["w369PromoTag"] = promoTag
                savedStateHandle["w369MerchantId"] = merchantId
            }

            is MerchantDetailsEvent.RedirectClicked -> {
                val context = viewEvent.context
                val merchant = merchantItem
                if (merchant != null) {
                    // Lists the activities that can open the redirect URL, so that Custom Tabs
                    // support is looked for only among them.
                    val uri = Uri.parse(merchant.redirectUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    val pm = context.packageManager
                    val appsResolvingIntent = pm.queryIntentActivities(
                        intent, 0
                    )
                    val defaultBrowserPkgName =
                        CustomTabsClient.getPackageName(
                            context,
                            appsResolvingIntent.map { it.activityInfo?.packageName },
                        )
                    // null when no browser supports Custom Tabs
                    var launchMethod = "FullBrowser"
                    // Without a Custom Tabs browser, a plain ACTION_VIEW is tried first; if
                    // startActivity throws, for example when no app handles the URL, the page
                    // opens in the in-app web view instead.
                    if (defaultBrowserPkgName == null) {
                        try {
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // launchMethod records which path was taken, and the analytics event
                            // below reports it.
                            launchMethod = "WebView"
                            val iFileChooserRequestCode = 128
                            val intent1 =
                                FetchAndLoadWebViewActivity.IntentFactory.createWebIntent(
                                    application, merchant.redirectUrl,
                                    "", merchant.name, false, false, false
                                )
                            // The web view activity is started through a view effect with request
                            // code 128, the same code used by WebViewClicked.
                            sendViewEffect(
                                MerchantDetailsViewEffect.StartActivityEffect(intent1, iFileChooserRequestCode),
                            )
                        }
                    } else {
                        launchMethod = "CustomBrowserTab"
                        val customTabsIntent = CustomTabsIntent.Builder().build()
                        // The Custom Tab intent has no URL until its data is set here; it is
                        // started with no launch options.
                        customTabsIntent.intent.data = Uri.parse(merchant.redirectUrl)
                        ContextCompat.startActivity(
                            context,
                            customTabsIntent.intent,
                            null,
                        )
                    }

                    // hasOffer is reported as true when the merchant carries an offer and false
                    // otherwise, alongside the launch method.
                    merchant.offer?.let {
                        eventsManager.logEvent(
                            AnalyticsEvent.MerchantRedirected(
                                merchant.name,
                                merchant.merchantId,
                                launchMethod,
                                true,
                            )
                        )
                    } ?: eventsManager.logEvent(
                        AnalyticsEvent.MerchantRedirected(
                            merchant.name,
                            merchant.merchantId,
                            launchMethod,
                            false,
                        )
                    )
                }
            }

            MerchantDetailsEvent.CopyCouponClicked -> {
                // Without an offer this does nothing; the copy and the message are separate, so a
                // message can show even when there is no coupon code.
                merchantItem?.offer?.let {
                    val couponCode = it.offerCoupon
                    if (couponCode != null) {
                        TextUtils2.copyToClipboard(application, couponCode)
                    }
                    val copyCouponMessage = it.offerCouponMessage
                    // The message shows only up to API level 31 (S); Android 13 and later display
                    // their own clipboard confirmation.
                    if (copyCouponMessage != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                        sendViewEffect(
                            MerchantDetailsViewEffect.ShowMessageEffect(
                                copyCouponMessage
                            ),
                        )
                    }
                }
            }

            is MerchantDetailsEvent.WebViewClicked -> {
                // Opens the URL carried by the event in the in-app web view, titled with the app
                // name instead of the merchant name.
                val rCode = 128
                val intent1 =
                    FetchAndLoadWebViewActivity.IntentFactory.createWebIntent(
                        application,
                        viewEvent.url,
                        "",
                        getApplication<Application>().getString(R.string.app_name),
                        false,
                        false,
                        false,
                    )
                sendViewEffect(
                    MerchantDetailsViewEffect.StartActivityEffect(intent1, rCode),
                )
            }

            // Sends plain text through the system chooser with the title "Share"; the effect
            // carries no request code, unlike the web view launches.
            MerchantDetailsEvent.ShareClicked -> {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, currentState().shareMsg)
                intent.setType("text/plain")
                val shareIntent = Intent.createChooser(intent, "Share")
                sendViewEffect(
                    MerchantDetailsViewEffect.StartActivityEffect(shareIntent),
                )
            }
        }
    }
}
