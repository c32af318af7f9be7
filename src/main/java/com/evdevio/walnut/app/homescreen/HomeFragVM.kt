/*
 * Drives the home screen as a view model, turning view events from the fragment into copies of
 * HomeScreenState and one-shot HomeScreenEffect values such as tab switches, activity launches and
 * dialogs. Init binds four delegates (spends, accounts, groups and the FD client) with callbacks
 * that fold each delegate's state into its own slice of the home state and translate its effects
 * into home effects. Custom cards are fetched over the network, cached in homeScreenCardsResponse
 * and republished from that cache unless a refresh is forced. Preferences supply the setup,
 * approval and day-zero flags, and links leave through openUrl as a deep link, a browser or custom
 * tab, or the in-app web view.
 */
package com.evdevio.walnut.app.homescreen

import com.evdevio.walnut.app.analytics.AnalyticsEvent
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.PfmFeatureLandingActivity
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.apimodels.ApiHomeScreenCardsResponse
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369GetUserIDResponse
import com.evdevio.walnut.app.apimodels.HomeScreenCardItem
import com.evdevio.walnut.app.components.CreditTabPosition
import com.evdevio.walnut.app.components.w369.PayLaterAppStatus
import com.evdevio.walnut.app.groups.home.CardRepository
import com.evdevio.walnut.app.groups.home.HomeLayoutGroupsEffect
import com.evdevio.walnut.app.groups.home.HomeLayoutGroupsEvent
import com.evdevio.walnut.app.groups.home.HomeLayoutGroupsState
import com.evdevio.walnut.app.loc.components.LOCStrings
import com.evdevio.walnut.app.personalloan.dayzeropermission.DayZeroPermissionFragment
import com.evdevio.walnut.app.personalloan.smsbackupscreen.DayZeroSmsBackupActivity
import com.evdevio.walnut.app.AllAccountsActivity
import com.evdevio.walnut.app.TxnListActivity
import com.evdevio.walnut.app.pfm.manualtxnscreen.PFMManualTxnActivity
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.HomeLayoutAccountsEffect
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.HomeLayoutAccountsEvent
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.HomeLayoutAccountsState
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.StatementRepository
import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsDelegate
import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsEffect
import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsEvent
import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsState
import com.evdevio.walnut.app.repository.AppInfoRepository
import com.evdevio.walnut.app.repository.GroupRepository
import com.evdevio.walnut.app.repository.HomeScreenNetworkRepository
import com.evdevio.walnut.app.standalone.registrationscreen.FetchAndLoadWebViewActivity
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEffect
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateState
import com.evdevio.walnut.app.utility.CurrencyUtil
import com.evdevio.walnut.app.w369.merchantdetails.MerchantDetailsActivity
import com.evdevio.walnut.app.w369.searchmerchants.SearchMerchantsActivity
import com.evdevio.walnut.app.personalloan.dayzeropermission.Utilities
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.loc.components.LOCApi
import com.evdevio.walnut.app.loc.components.LoanApplication
import com.evdevio.walnut.app.loc.views.LOCTopupsActivity
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.analytics.EventsManager
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The delegates are owned here: init binds them to viewModelScope, and onCleared clears the
 * spends, accounts and groups delegates when the view model goes away.
 */
class HomeFragVM (
    private val appContext: Application,
    private val groupNewRepo: GroupRepository,
    private val prefs: SharedPreferences,
    private val eventsManager: EventsManager,
    private val spendsManager: HomeLayoutSpendsDelegate,
    private val accountsManager: StatementRepository,
    private val groupsManager: CardRepository,
    private val upswingFdDelegate: UpswingClient,
) : BaseViewModel<HomeScreenState, HomeScreenEffect, HomeScreenViewEvent>(appContext) {
    private val tag = "HomeFragVM"
    /**
     * Lazy, so the start of day is computed on first access and then kept for the life of the view
     * model; later reads return that same instant.
     */
    private val startDate: Calendar by lazy {
        val instance = Calendar.getInstance()
        AppUtils.CalendarHelper.setStartOfDay(instance)
        instance
    }
    /**
     * Same lazy pattern as startDate. The pair is read only by MonthTransactionsClicked.
     */
    private val endDate: Calendar by lazy {
        val instance = Calendar.getInstance()
        AppUtils.CalendarHelper.setEndOfDay(instance)
        instance
    }
    private val numberFormat: NumberFormat by lazy {
        // Shared formatter without currency symbol, created once from the currency format
        if (CurrencyUtil.numberFormatWithoutSymbol == null) {
            CurrencyUtil.init(appContext)
            // Cloned so that blanking the symbol does not alter the shared currencyFormat.
            CurrencyUtil.numberFormatWithoutSymbol = CurrencyUtil.currencyFormat.clone() as NumberFormat
            // DecimalFormat returns a copy of its symbols, so the edited symbols must be written
            // back to take effect.
            val symbols = (CurrencyUtil.numberFormatWithoutSymbol as DecimalFormat).decimalFormatSymbols
            symbols.currencySymbol = ""
            (CurrencyUtil.numberFormatWithoutSymbol as DecimalFormat).decimalFormatSymbols = symbols
        }
        // Formats balances as bare numbers; TextUtils2.formatAmount then adds the final
        // presentation in the UpdateW369Card branch.
        CurrencyUtil.numberFormatWithoutSymbol
    }
    /**
     * Latest loan application seen by handleWalnutPrimeLoanApp. WalnutPrimeDashboardClicked passes
     * its uuid, or null when no application is stored.
     */
    var loanApp: LoanApplication? = null
    /**
     * Read by handleWalnutPrimeLoanApp as one of the three conditions for showing the loan card
     * and tab. This class only reads it, and its false start keeps the card hidden until something
     * else sets it.
     */
    var walnutPrimeDrawdownsFetched = false
    /**
     * Cache for the custom card response. It is assigned only after a non-null network result, and
     * its isInitialized check decides between the cached path and a fetch.
     */
    lateinit var homeScreenCardsResponse: ApiHomeScreenCardsResponse

    init {
        // The state is set before any delegate is bound because every delegate callback builds on
        // currentState().copy(...).
        setState(
            HomeScreenState(
                false, false, false, false, false, false, true, null, 0.0f, "", "",
                PayLaterBillViewState(0), "", "", 8, false, null, null, false, "", false,
                OverviewCardsState(), OverviewSummaryState(0), null, null, null, null
            )
        )
        // Each bind hands over the scope plus one state handler and one effect handler. From then
        // on the delegates push updates into the home state through those method references.
        spendsManager.bind(viewModelScope, this::handleSpendsDelegateViewState, this::handleSpendsDelegateViewEffect)
        accountsManager.bind(viewModelScope, this::handleAccountsDelegateViewState, this::handleAccountsDelegateViewEffect)
        groupsManager.bind(viewModelScope, this::handleGroupsDelegateViewState, this::handleGroupsDelegateViewEffect)
        // Set before bind, so the FD client already knows it is on the home screen when it starts
        // emitting.
        upswingFdDelegate.isOnHomeScreen = true
        upswingFdDelegate.bind(viewModelScope, this::handleUpswingFdDelegateViewState, this::handleUpswingFdDelegateViewEffect)
    }

    /**
     * The FD delegate gets no clear call here; its work is tied to the viewModelScope it was bound
     * with.
     */
    override fun onCleared() {
        super.onCleared()
        spendsManager.clear()
        accountsManager.clear()
        groupsManager.clear()
    }

    /**
     * Publishes from the cache as a fixed sequence: banner first through OpenWebEffect, then the
     * card list through ShowPermissionEffect. With no cache and isForced false, it sends only
     * OpenWebEffect(null), so the UI still gets a banner update.
     */
    fun publishHomeScreenCards(isForced: Boolean) {
        if (!this::homeScreenCardsResponse.isInitialized && !isForced) {
            sendEffect(HomeScreenEffect.OpenWebEffect(null))
        } else {
            // Reached only when the cache is set or isForced is true. Every caller in this class
            // passes true only right after assigning the cache.
            val homescreenBanner = homeScreenCardsResponse.homescreenBanner
            sendEffect(HomeScreenEffect.OpenWebEffect(homescreenBanner))

            val homescreencardList: List<HomeScreenCardItem> = homeScreenCardsResponse.homescreencardList
            sendEffect(HomeScreenEffect.ShowPermissionEffect(homescreencardList))
        }
    }

    /**
     * A cache hit republishes without any network call. A miss, or forceRefresh true, launches a
     * fetch in viewModelScope.
     */
    fun fetchAndAddCustomScreenCards(forceRefresh: Boolean) {
        if (this::homeScreenCardsResponse.isInitialized && !forceRefresh) {
            AppLogger.debug(tag, "fetchAndAddCustomScreenCards() called -> using cached")
            publishHomeScreenCards(false)
        } else {
            AppLogger.debug(tag, "fetchAndAddCustomScreenCards() called -> fetch latest")
            // The fetch is suspending and runs in viewModelScope, so it is cancelled if the view
            // model is cleared before it returns.
            viewModelScope.launch {
                val apiHomeScreenCardsResponse: ApiHomeScreenCardsResponse? =
                    HomeScreenNetworkRepository.fetchHomeScreenCards()
                // On success the new response replaces the cache. The cache is now initialized, so
                // publish sends banner and cards whatever forceRefresh is.
                if (apiHomeScreenCardsResponse != null) {
                    homeScreenCardsResponse = apiHomeScreenCardsResponse
                    publishHomeScreenCards(forceRefresh)
                } else {
                    // On a failed fetch, a cache from an earlier load is still republished. With
                    // no earlier load only OpenWebEffect(null) goes out.
                    publishHomeScreenCards(false)
                }
            }
        }
    }

    /**
     * Picks one of three routes in order: a deep link scheme wins over everything, then the
     * external-app flag, and otherwise the in-app web view with all share and review options
     * passed as extras. BannerClicked always passes false for shouldOpenInExternalApp, so banners
     * never take the external route.
     */
    fun openUrl(
        url: String,
        shareMessage: String,
        shouldShowShareButton: Boolean,
        shouldShareWebpageSnapshot: Boolean,
        shouldRequestInAppReview: Boolean,
        shouldOpenInExternalApp: Boolean,
        customCardUuid: String,
    ) {
        val context = appContext
        // The scheme check ignores case. Deep links go to the main screen, with
        // CLEAR_TOP and SINGLE_TOP so an existing instance is reused. All share and external flags
        // are ignored on this path.
        if (url.startsWith("axio://", true)) {
            // The target activity is looked up by its class name string at run time.
            val intent = Intent(
                context,
                Class.forName("com.evdevio.walnut.app.MainActivity")
            )
            intent.data = Uri.parse(url)
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Deep links and the web-view fallback both use request code 1111; the direct web view
            // uses 4809.
            sendEffect(HomeScreenEffect.StartActivityForResultEffect(intent, 1111))
            return
        }
        // External route: try a custom tab, else a plain browser intent, else the in-app web view.
        if (shouldOpenInExternalApp) {
            // Local function, so the fallback can capture url and is reachable only from the
            // failure branch below.
            fun fallbackLogic() {
                val subtitle = appContext.getString(R.string.app_name)
                val intent = FetchAndLoadWebViewActivity.IntentFactory.createWebIntent(
                    appContext,
                    url,
                    null,
                    subtitle,
                    false,
                    false,
                    false,
                    true
                )
                sendEffect(HomeScreenEffect.StartActivityForResultEffect(intent, 1111))
            }

            // This intent is used both to find capable apps and as the plain browser launch.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            val packageManager = context.packageManager
            // Lists every activity that can view the url, reduced to package names; an entry can
            // be null when activityInfo is absent.
            val packages = packageManager.queryIntentActivities(
                browserIntent, 0
            ).map { it.activityInfo?.packageName }
            // Picks a package from that list that supports custom tabs. Null means none of them
            // does, and the plain intent is used.
            val customTabsPackage = CustomTabsClient.getPackageName(context, packages)
            if (customTabsPackage == null) {
                try {
                    // Started straight from the application context, not through an effect. Any
                    // exception sends the user to the in-app web view instead.
                    context.startActivity(browserIntent)
                } catch (e: java.lang.Exception) {
                    fallbackLogic()
                }
                return
            }
            // A browser supporting custom tabs is present, so open the link in a custom tab
            val customTabsIntent = CustomTabsIntent.Builder()
                .build()
            val uri = Uri.parse(url)
            customTabsIntent.intent.data = uri
            // The custom tab is launched from the application context rather than an activity, and
            // Android requires NEW_TASK for launches from a non-activity context.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextCompat.startActivity(context, customTabsIntent.intent, null)
            return
        }
        // In-app route: the extra keys below are how the web-view activity receives the url and
        // options. customCardUuid rides along so the card stays identifiable there.
        val intent = FetchAndLoadWebViewActivity.IntentFactory.createBaseIntent(context)
        intent.putExtra("isForDirectWebLoading", true)
        intent.putExtra("directWebLoadingURL", url)
        intent.putExtra("ShareMessage", shareMessage)
        intent.putExtra("shouldShowShareButton", shouldShowShareButton)
        intent.putExtra("shouldShareWebpageSnapshot", shouldShareWebpageSnapshot)
        intent.putExtra("shouldRequestInAppReview", shouldRequestInAppReview)
        intent.putExtra("customCardUUID", customCardUuid)
        intent.putExtra("isAppBarVisible", true)
        sendEffect(HomeScreenEffect.StartActivityForResultEffect(intent, 4809))
    }

    /**
     * Decides between three outcomes. If the day-zero flow applies and any permission is denied,
     * the permission request runs. If it applies and none is denied, the SMS backup screen opens.
     * If it does not apply, the pay-later web view opens with request code 4807.
     */
    fun checkDayZeroPermissions(activity: Activity){
            eventsManager.logEvent(AnalyticsEvent.PayLaterDayZeroCheckStarted)
            // Filled only by UpdateW369Card, so it stays null until that event arrives.
            val dayZeroExemptAppStatuses = currentState().dayZeroExemptAppStatuses
            val isAppStatusRequiringDayZero = if (dayZeroExemptAppStatuses != null) {
                // With no stored status the NOT_ACTIVATED name is used. So if the exempt list
                // contains that name, a user with nothing stored is treated as exempt.
                val appStatus = prefs.getString(
                    "Prefs-PayLater-DayZero-required-app-status",
                    PayLaterAppStatus.NOT_ACTIVATED.name
                ) as String
                // Exemption is exact string membership. For example, stored NOT_ACTIVATED with an
                // exempt list holding NOT_ACTIVATED gives false, and the web view path follows.
                appStatus !in dayZeroExemptAppStatuses
            } else {
                // without a status list the permissions are requested anyway
                true
            }
            // Both the global preference flag and a non-exempt status are needed. With the flag
            // off, the web view opens even when the status requires day zero.
            val shouldShowDayZeroSmsBackupScreen =
                prefs.getBoolean("Prefs-PayLater-DayZero-global-feature-flag", false) && isAppStatusRequiringDayZero
            val effect = if (shouldShowDayZeroSmsBackupScreen) {
                // The three preference flags choose which permissions are checked. Only the first
                // element of the returned pair, the denied set, is read, and any entry in it
                // counts as a denial.
                val atLeastOnePermDenied = Utilities.getDeniedDayZeroPermissions(
                    activity,
                    prefs.getBoolean("Prefs-PayLater-DayZero-sms-perm-flag", false),
                    prefs.getBoolean("Prefs-PayLater-DayZero-location-perm-flag", false),
                    prefs.getBoolean("Prefs-PayLater-DayZero-phone-state-perm-flag", false)
                ).first.isNotEmpty()
                // The SMS backup screen is launched with the one-argument effect, so it carries
                // that effect's default request code rather than a number chosen here.
                if (atLeastOnePermDenied) HomeScreenEffect.RequestDayZeroPermissionsEffect else HomeScreenEffect.StartActivityForResultEffect(
                    DayZeroSmsBackupActivity.IntentFactory.createIntent(
                        false,
                        appContext
                    )
                )
            } else {
                // Request code 4807 for the pay-later web view.
                val intent = FetchAndLoadWebViewActivity.IntentFactory.createPayLaterLineIntent(appContext)
                HomeScreenEffect.StartActivityForResultEffect(intent, 4807)
            }
            sendEffect(effect)
    }

    /**
     * One if-else chain dispatches each event. Parameterless events are matched with ==, events
     * that carry data with is, and any event not listed is ignored.
     */
    fun process(viewEvent: HomeScreenViewEvent) {
        // The setup preference decides which card shows. The two flags are always opposites, so
        // exactly one of the setup card and the summary is visible.
        if (viewEvent == HomeScreenViewEvent.ScreenCreated) {
            val isSetupComplete = prefs.getBoolean("Pref-SetupComplete", false)
            val existing = currentState()
            // Full English month name of the current date. The Elvis falls back to an empty string
            // if no name is returned.
            val displayName = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH)
            setState(existing.copy(
                shouldShowPfmSetupCard = !isSetupComplete,
                shouldShowPfmSummary = isSetupComplete,
                payLaterBillMonth = displayName ?: "",
            ))
        } else if (viewEvent == HomeScreenViewEvent.PfmCardClicked) {
            // After setup the click only switches to tab 1, the same tab PfmTabClicked selects.
            // Before setup it logs and opens the landing screen with request code 4588.
            val isSetupComplete = prefs.getBoolean("Pref-SetupComplete", false)
            if (isSetupComplete) {
                sendEffect(HomeScreenEffect.SelectTabEffect(1, null))
            } else {
                eventsManager.logEvent(AnalyticsEvent.PfmSetupLandingOpened)
                val intent = Intent(
                    appContext,
                    PfmFeatureLandingActivity::class.java
                )
                sendEffect(HomeScreenEffect.StartActivityForResultEffect(intent, 4588))
            }
        } else if (viewEvent == HomeScreenViewEvent.RefreshPfmSetup) {
            // Same rule as ScreenCreated, re-read from preferences, so a setup finished elsewhere
            // shows up without recreating the screen.
            val isSetupComplete = prefs.getBoolean("Pref-SetupComplete", false)
            setState(
                if (isSetupComplete)
                    currentState().copy(shouldShowPfmSetupCard = false, shouldShowPfmSummary = true)
                else
                    currentState().copy(shouldShowPfmSetupCard = true, shouldShowPfmSummary = false)
            )
        } else if (viewEvent == HomeScreenViewEvent.AxioPayLaterCardClicked) {
            // The card click and the summary click both go to tab 3 at the same sub-tab position;
            // they differ only in the analytics event logged.
            sendEffect(HomeScreenEffect.SelectTabEffect(3, CreditTabPosition.AXIO_PAY_LATER_TAB_POSITION))
            eventsManager.logEvent(AnalyticsEvent.AxioPayLaterCardClicked)
        } else if (viewEvent is HomeScreenViewEvent.UpdateW369Card) {
            val dayZeroExemptAppStatuses = viewEvent.dayZeroExemptAppStatuses
            val shouldShowAxioPayLaterDisabledOrRejectedCard = viewEvent.axioPayLaterDisabledOrRejectedCardVisibility
            val shouldShowAxioPayLaterUnlockCard = viewEvent.axioPayLaterUnlockCardVisibility
            val shouldShowAxioPayLaterVerifyKycCard = viewEvent.axioPayLaterVerifyKycCardVisibility
            val shouldShowAxioPayLaterSummaryCard = viewEvent.axioPayLaterSummaryCardVisibility
            val indicateProgressWhileFetchUserAppDetails = viewEvent.indicateProgressWhileFetchUserAppDetails
            val availableBalance = viewEvent.availableBalance
            val totalBalance = viewEvent.totalBalance
            val waveProgressLevel = viewEvent.waveProgressLevel
            val payLaterBillViewState = viewEvent.payLaterBillViewState
            // The logged shimmer value uses the same formula as shouldShowAxioPayLaterShimmerCard
            // below, so the log matches what is stored.
            val logMsg = """updateW369Card() called with:
                |axioPayLaterDisabledOrRejectedCardVisibility = $shouldShowAxioPayLaterDisabledOrRejectedCard,
                |axioPayLaterUnlockCardVisibility = $shouldShowAxioPayLaterUnlockCard,
                |axioPayLaterVerifyKycCardVisibility = $shouldShowAxioPayLaterVerifyKycCard,
                |axioPayLaterSummaryCardVisibility = $shouldShowAxioPayLaterSummaryCard,
                |axioPayLaterShimmerVisibility = ${(!shouldShowAxioPayLaterDisabledOrRejectedCard
                    && !shouldShowAxioPayLaterUnlockCard
                    && !shouldShowAxioPayLaterSummaryCard)},
                |indicateProgressWhileFetchUserAppDetails = $indicateProgressWhileFetchUserAppDetails
                |availableBalance = $availableBalance,
                |totalBalance = $totalBalance,
                |waveProgressLevel = $waveProgressLevel,
                |payLaterBillViewState = $payLaterBillViewState""".trimMargin()
            AppLogger.debug(tag, logMsg)

            val existing = currentState()
            // Progress overrides the card. For example, verify-KYC true with progress true stores
            // false, and it shows only once progress turns false.
            val shouldShowVerifyKycCard = shouldShowAxioPayLaterVerifyKycCard && !indicateProgressWhileFetchUserAppDetails
            // The shimmer placeholder shows only when none of the disabled, unlock and summary
            // cards is shown. With all three false it is true; any one true hides it. The
            // verify-KYC card is not part of this check.
            val shouldShowAxioPayLaterShimmerCard = !shouldShowAxioPayLaterDisabledOrRejectedCard
                    && !shouldShowAxioPayLaterUnlockCard
                    && !shouldShowAxioPayLaterSummaryCard
            setState(existing.copy(
                shouldShowAxioPayLaterDisabledCard = shouldShowAxioPayLaterDisabledOrRejectedCard,
                shouldShowAxioPayLaterUnlockCard = shouldShowAxioPayLaterUnlockCard,
                shouldShowAxioPayLaterSummaryCard = shouldShowAxioPayLaterSummaryCard,
                shouldShowAxioPayLaterShimmer = shouldShowAxioPayLaterShimmerCard,
                dayZeroExemptAppStatuses = dayZeroExemptAppStatuses,
                axioPayLaterWaveProgressLevel = waveProgressLevel,
                axioPayLaterAvailableBalance = TextUtils2.formatAmount(numberFormat.format(availableBalance)),
                axioPayLaterTotalBalance = TextUtils2.formatAmount(numberFormat.format(totalBalance)),
                axioPayLaterBillState = payLaterBillViewState,
                shouldShowAxioPayLaterVerifyKycCard = shouldShowVerifyKycCard,
            ))
        } else if (viewEvent == HomeScreenViewEvent.AxioPayLaterSummaryClicked) {
            sendEffect(HomeScreenEffect.SelectTabEffect(3, CreditTabPosition.AXIO_PAY_LATER_TAB_POSITION))
            eventsManager.logEvent(AnalyticsEvent.AxioPayLaterSummaryClicked)
        } else if (viewEvent == HomeScreenViewEvent.AllAccountsClicked) {
            val intent = AllAccountsActivity.launchIntent(appContext, "ExcludeCreditCard")
            sendEffect(HomeScreenEffect.StartActivityForResultEffect(intent, 4527))
            eventsManager.logEvent(AnalyticsEvent.AllAccountsOpened)
        } else if (viewEvent == HomeScreenViewEvent.PfmTabClicked) {
            sendEffect(HomeScreenEffect.SelectTabEffect(1, null))
            eventsManager.logEvent(AnalyticsEvent.PfmTabOpened)
        } else if (viewEvent is HomeScreenViewEvent.MoreOptionsClicked) {
            sendEffect(HomeScreenEffect.ShowMoreOptionsEffect)
        } else if (viewEvent == HomeScreenViewEvent.AmazonPayLaterCardClicked) {
            sendEffect(HomeScreenEffect.SelectTabEffect(3, CreditTabPosition.AMAZON_PAY_LATER_TAB_POSITION))
            // The clicked card is inferred from state. A non-empty unlock image means the unlock
            // card; otherwise a non-null balance image means the balance card. If neither holds,
            // nothing is logged, though the tab switch has already been sent.
            if (TextUtils2.isNotEmpty(currentState().amazonPayLaterUnlockCardImage)) {
                eventsManager.logEvent(AnalyticsEvent.AmazonPayLaterUnlockCardClicked)
            } else if (currentState().amazonPayLaterCheckBalanceOrSummaryCardImage != null) {
                eventsManager.logEvent(AnalyticsEvent.AmazonPayLaterBalanceCardClicked)
            }
        } else if (viewEvent is HomeScreenViewEvent.CheckDayZeroPermissions) {
            checkDayZeroPermissions(viewEvent.activity)
        } else if (viewEvent is HomeScreenViewEvent.AllTransactionsClicked) {
            // Fresh calendars on every click, unlike MonthTransactionsClicked, which reuses the
            // lazily cached startDate and endDate.
            val start = Calendar.getInstance()
            AppUtils.CalendarHelper.setStartOfDay(start)
            val end = Calendar.getInstance()
            AppUtils.CalendarHelper.setEndOfDay(end)
            val intent = TxnListActivity.launchIntent(
                appContext,
                -1,
                start.timeInMillis,
                end.timeInMillis,
                appContext.getString(R.string.all_transactions),
                start.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
            )
            sendEffect(HomeScreenEffect.StartActivityForResultEffect(intent, 4448))
        } else if (viewEvent is HomeScreenViewEvent.ShopPromotionClicked) {
            val shopPromotionItem = viewEvent.shopPromotionItem
            val merchantId = shopPromotionItem.merchantID
            val promoTag = shopPromotionItem.tag
            eventsManager.logEvent(AnalyticsEvent.ShopPromotionClicked(merchantId, promoTag))
            val promoCode = shopPromotionItem.promotionCode
            // The promo code, when present, is copied to the clipboard before the screen opens,
            // whichever screen that is.
            promoCode?.let {
                TextUtils2.copyToClipboard(appContext, it)
            }
            // List-type promotions open merchant search, filtered by the tag only when one exists.
            // Other promotions open the merchant details screen with merchant id and tag, either
            // of which may be null.
            val effect = if (shopPromotionItem.isListType) {
                val searchTag = shopPromotionItem.tag
                val intent = Intent(
                    appContext,
                    SearchMerchantsActivity::class.java
                )
                searchTag?.let {
                    intent.putExtra("MerchantSearchTag", it)
                }
                HomeScreenEffect.StartActivityForResultEffect(intent)
            } else {
                val detailsMerchantId = shopPromotionItem.merchantID
                val detailsTag = shopPromotionItem.tag
                val intent = Intent(
                    appContext,
                    MerchantDetailsActivity::class.java
                )
                intent.putExtra("w369PromoTag", detailsTag)
                intent.putExtra("w369MerchantId", detailsMerchantId)
                HomeScreenEffect.StartActivityForResultEffect(intent)
            }
            sendEffect(effect)
        } else if (viewEvent is HomeScreenViewEvent.WalnutPrimeDashboardClicked) {
            // Uses whatever loanApp was last stored, which may be null.
            val intent = LOCTopupsActivity.launchIntent(appContext, loanApp?.uuid)
            sendEffect(HomeScreenEffect.StartActivityForResultEffect(intent))
            eventsManager.logEvent(AnalyticsEvent.WalnutPrimeDashboardOpened)
        } else if (viewEvent is HomeScreenViewEvent.FetchW369UserId) {
            // The stored user id is the guard: once "GA4UserID" exists, this event does nothing. A
            // failed or unsuccessful response stores nothing, so the next event tries again.
            if (!prefs.contains("GA4UserID")) {
                // flowOn moves only the upstream fetch to Dispatchers.Default. The onEach handling
                // below runs in viewModelScope's context.
                HomeScreenNetworkRepository.getW369UserId()
                    .flowOn(Dispatchers.Default)
                    .onEach { response: ApiW369MWalnut369GetUserIDResponse ->
                        val success: Boolean = response.success
                        if (success) {
                            AppLogger.debug(tag, "getW369UserId Response: $response")
                            // Stored before the analytics calls, so the guard above holds even if
                            // logging fails later.
                            TextUtils2.putPref(prefs, "GA4UserID", response.userId)
                            // Sent in a fixed order: the identifiers (user id, its second id form
                            // and the device id) go first, then the event delay, then UserIdsSet.
                            eventsManager.logEvent(
                                AnalyticsEvent.SetUserIds(
                                    response.userId,
                                    response.userIdCt,
                                    AppInfoRepository.getDeviceId(appContext)
                                )
                            )
                            eventsManager.logEvent(AnalyticsEvent.SetCtEventDelay(response.ctEventDelay))
                            eventsManager.logEvent(AnalyticsEvent.UserIdsSet)
                        } else {
                            AppLogger.warn(tag, "getW369UserId Error; empty response: $response")
                        }
                    }
                    .catch { e -> AppLogger.error(tag, "getW369UserId Exception", e) }
                    .launchIn(viewModelScope)
            }

        } else if (viewEvent is HomeScreenViewEvent.ShopTabClicked) {
            sendEffect(HomeScreenEffect.SelectTabEffect(2, null))
            eventsManager.logEvent(AnalyticsEvent.ShopTabOpened)
        } else if (viewEvent is HomeScreenViewEvent.MonthTransactionsClicked) {
            // Request code 4448 and the -1 argument are shared with AllTransactionsClicked; only
            // the source of the date range differs.
            val intent = TxnListActivity.launchIntent(
                appContext,
                -1,
                startDate.timeInMillis,
                endDate.timeInMillis,
                appContext.getString(R.string.all_transactions),
                startDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
            )
            sendEffect(HomeScreenEffect.StartActivityForResultEffect(intent, 4448))
            eventsManager.logEvent(AnalyticsEvent.MonthTransactionsOpened)
        } else if (viewEvent is HomeScreenViewEvent.UpdateAmazonCard) {
            val shouldShowHomeCardAndTab = viewEvent.shouldAddHomeCardAndTab
            val amazonPayLaterUnlockCardVisibility = viewEvent.amazonPayLaterUnlockCardVisibility
            val amazonPayLaterCheckBalanceOrSummaryCardVisibility = viewEvent.amazonPayLaterCheckBalanceOrSummaryCardVisibility
            val amazonUnlockCardImageUrl = viewEvent.amazonUnlockCardImageUrl
            val amazonCheckBalanceCardImageResId = viewEvent.amazonCheckBalanceCardImageResId
            AppLogger.debug(tag,
                """updateAmazonCard() called with: 
                |shouldAddHomeCardAndTab = $shouldShowHomeCardAndTab, 
                |amazonPayLaterUnlockCardVisibility = $amazonPayLaterUnlockCardVisibility, 
                |amazonPayLaterCheckBalanceOrSummaryCardVisibility = $amazonPayLaterCheckBalanceOrSummaryCardVisibility, 
                |amazonUnlockCardImageUrl = $amazonUnlockCardImageUrl, 
                |amazonCheckBalanceCardImageResId = $amazonCheckBalanceCardImageResId""".trimMargin()
            )
            val existing = currentState()
            // The visibility flags gate the images. When a card is not visible, its image is
            // stored as null, and the click branch above reads those nulls to decide which event
            // to log.
            setState(existing.copy(
                shouldShowAmazonPayLaterHomeCardAndTab = shouldShowHomeCardAndTab,
                amazonPayLaterUnlockCardImage = if (amazonPayLaterUnlockCardVisibility) amazonUnlockCardImageUrl else null,
                amazonPayLaterCheckBalanceOrSummaryCardImage = if (amazonPayLaterCheckBalanceOrSummaryCardVisibility) amazonCheckBalanceCardImageResId else null,
            ))
        } else if (viewEvent is HomeScreenViewEvent.AddCashExpenseClicked) {
            val intent = Intent(
                appContext,
                PFMManualTxnActivity::class.java
            )
            // The action and Origin extra tell the manual transaction screen how it was opened.
            // The result comes back with request code 4445.
            intent.action = "AddCashExpense"
            intent.putExtra("Origin", "com.evdevio.walnut.app.MainActivity")
            sendEffect(HomeScreenEffect.StartActivityForResultEffect(intent, 4445))
        } else if (viewEvent == HomeScreenViewEvent.CheckWalnutPrimeApproval) {
            val isWalnutPrimeApproved = prefs.getBoolean("Pref-is-user-walnut-prime-approved", false)
            // Approved users get a loading effect while drawdowns are fetched on the
            // LOC executor. Unapproved users have the loan card and tab hidden.
            if (isWalnutPrimeApproved) {
                sendEffect(HomeScreenEffect.ShowLoadingEffect)
                // The listener receives this view model. The task runs on the LOC thread pool
                // rather than in viewModelScope, so it is not cancelled when the view model is
                // cleared.
                val listener = DrawdownsFetchListener(this)
                LOCApi.SetGetDrawDownsTask(appContext, null, listener)
                    .executeOnExecutor(LOCApi.getThreadPoolExecutor())
            } else {
                val existing = currentState()
                setState(existing.copy(shouldShowWalnutPrimeLoanCardAndTab = false))
            }
        } else if (viewEvent is HomeScreenViewEvent.WalnutPrimeLoanAppChanged) {
            handleWalnutPrimeLoanApp(viewEvent.loanApp)
        } else if (viewEvent is HomeScreenViewEvent.ActivityResult) {
            val activity = viewEvent.activity
            val requestCode = viewEvent.requestCode
            val fragmentManager = viewEvent.fragmentManager
            // Only two request codes trigger work here. Results for every other code, including
            // the ones this class starts, are ignored.
            when (requestCode) {
                // Returning with 4808 runs the whole day-zero check again with the returned
                // activity.
                4808 -> {
                    checkDayZeroPermissions(activity)
                }
                // Returning with 4817 forwards an entry event to the FD delegate, carrying the
                // activity, the fragment manager and the same request code.
                4817 -> {
                    upswingFdDelegate.handleEvent(
                        UpswingFdDelegateEvent.HandleUpswingFdEntryEvent(activity, fragmentManager, 8, false, false, requestCode, null, null)
                    )
                }
            }
        } else if (viewEvent is HomeScreenViewEvent.CustomCardClicked) {
            eventsManager.logEvent(AnalyticsEvent.CustomCardClicked(viewEvent.uuid))
            openUrl(
                viewEvent.url,
                viewEvent.shareMessage,
                viewEvent.shouldShowShareButton,
                viewEvent.shouldShareWebpageSnapshot,
                viewEvent.shouldRequestInAppReview,
                viewEvent.shouldOpenInExternalApp,
                viewEvent.uuid
            )
        } else if (viewEvent is HomeScreenViewEvent.VisibilityChanged) {
            // Becoming visible refreshes custom cards from the cache when one exists, then
            // refreshes groups, spends and accounts.
            if (viewEvent.isVisible) {
                fetchAndAddCustomScreenCards(false)
                groupsManager.onEvent(HomeLayoutGroupsEvent.Refresh)
                spendsManager.onEvent(HomeLayoutSpendsEvent.Refresh)
                accountsManager.onEvent(HomeLayoutAccountsEvent.Refresh)
                // Groups get Visible only after their Refresh, and Hidden when the screen goes
                // away. The other delegates get no visibility events.
                groupsManager.onEvent(HomeLayoutGroupsEvent.Visible)
            } else {
                groupsManager.onEvent(HomeLayoutGroupsEvent.Hidden)
            }
        } else if (viewEvent is HomeScreenViewEvent.BannerClicked) {
            // A tagged banner whose tag is null logs no event at all, but the url is still opened
            // below.
            if (viewEvent.isTagged) {
                viewEvent.tag?.let {
                    eventsManager.logEvent(AnalyticsEvent.BannerTagClicked(it))
                }
            } else {
                eventsManager.logEvent(AnalyticsEvent.BannerClicked(viewEvent.uuid))
            }
            // Banners pass false for shouldOpenInExternalApp, so they open as a deep link or in
            // the in-app web view.
            openUrl(
                viewEvent.url,
                viewEvent.shareMessage,
                viewEvent.shouldShowShareButton,
                viewEvent.shouldShareWebpageSnapshot,
                viewEvent.shouldRequestInAppReview,
                false,
                viewEvent.uuid
            )
        } else if (viewEvent is HomeScreenViewEvent.OverviewUpdated) {
            // All three overview fields are replaced together from one update, so they never mix
            // values from different updates.
            val existing = currentState()
            val overviewUpdate = viewEvent.overviewUpdate
            setState(existing.copy(
                showOverview = overviewUpdate.showOverview,
                overviewCardsState = overviewUpdate.cardsState,
                overviewSummaryState = overviewUpdate.summaryState))
        } else if (viewEvent is HomeScreenViewEvent.FetchCustomCards) {
            fetchAndAddCustomScreenCards(viewEvent.forceRefresh)
        } else if (viewEvent == HomeScreenViewEvent.ShowReminderViewEvent) {
            eventsManager.logEvent(AnalyticsEvent.PersonalLoanCardClicked)
            sendEffect(HomeScreenEffect.SelectTabEffect(3, CreditTabPosition.PERSONAL_LOAN_TAB_POSITION))
        } else if (viewEvent == HomeScreenViewEvent.PersonalLoanAgreementsClicked) {
            eventsManager.logEvent(AnalyticsEvent.PersonalLoanAgreementsOpened)
            val intent = FetchAndLoadWebViewActivity.IntentFactory.createPersonalLoanIntent(appContext, true, true)
            sendEffect(HomeScreenEffect.StartActivityForResultEffect(intent, 4810))
        } else if (viewEvent == HomeScreenViewEvent.PersonalLoanTabClicked) {
            eventsManager.logEvent(AnalyticsEvent.PersonalLoanTabOpened)
            sendEffect(HomeScreenEffect.SelectTabEffect(3, CreditTabPosition.PERSONAL_LOAN_TAB_POSITION))
        } else if (viewEvent is HomeScreenViewEvent.AccountsEvent) {
            accountsManager.onEvent(viewEvent.event)
        } else if (viewEvent is HomeScreenViewEvent.SpendsEvent) {
            spendsManager.onEvent(viewEvent.event)
        } else if (viewEvent is HomeScreenViewEvent.GroupsEvent) {
            groupsManager.onEvent(viewEvent.event)
        } else if (viewEvent == HomeScreenViewEvent.ContactsPermissionDenied) {
            sendEffect(HomeScreenEffect.ShowDialogEffect(appContext.getString(R.string.contacts_permission_needed), appContext.getString(R.string.settings)))
        } else if (viewEvent is HomeScreenViewEvent.UpswingFdEvent) {
            upswingFdDelegate.handleEvent(viewEvent.event)
        }
    }

    /**
     * Stores the application and recomputes card visibility. For example, an application with
     * strings loaded but the drawdown flag still false stores loanApp yet hides the card. The log
     * tag differs from the class tag.
     */
    fun handleWalnutPrimeLoanApp(walnutPrimeLoanApp: LoanApplication?) {
        AppLogger.debug("HomeFragment", """WalnutPrimeViewModel observed 
                        |loanApp is null?: ${walnutPrimeLoanApp == null} 
                        |LOCStrings is null?: ${LOCStrings.getInstance(appContext) == null}
                        |isWalnutPrimeDrawdownsFetched: $walnutPrimeDrawdownsFetched""".trimMargin())
        loanApp = walnutPrimeLoanApp
        // All three must hold: a non-null application, a non-null LOCStrings instance and a true
        // drawdown flag. Every call re-evaluates them, and the shown event is logged on each call
        // that passes, not just the first.
        val shouldShowWalnutPrimeLoanManagerCardAndTab = walnutPrimeLoanApp != null && LOCStrings.getInstance(appContext) != null
                && walnutPrimeDrawdownsFetched
        if(shouldShowWalnutPrimeLoanManagerCardAndTab){
            eventsManager.logEvent(AnalyticsEvent.WalnutPrimeLoanCardShown)
        }
        val existing = currentState()
        setState(existing.copy(
            shouldShowWalnutPrimeLoanCardAndTab = shouldShowWalnutPrimeLoanManagerCardAndTab
        ))
    }

    /**
     * Each state handler replaces only its own slice of the home state, so updates from different
     * delegates do not overwrite each other.
     */
    fun handleSpendsDelegateViewState(spendsState: HomeLayoutSpendsState){
        setState(currentState().copy(spendsCardsengagementState = spendsState))
    }

    /**
     * Only the start-activity effect is forwarded; any other spends effect is dropped.
     */
    fun handleSpendsDelegateViewEffect(effect: HomeLayoutSpendsEffect){
        if(effect is HomeLayoutSpendsEffect.SpendsStartActivityEffect){
            sendEffect(HomeScreenEffect.StartActivityForResultEffect(effect.intent, effect.requestCode))
        }
    }

    fun handleAccountsDelegateViewState(accountsState: HomeLayoutAccountsState){
        setState(currentState().copy(accountsCardsengagementState = accountsState))
    }

    /**
     * The when is exhaustive over both accounts effect types. A selection becomes the account
     * options effect, with its callback passed through for the UI to invoke.
     */
    fun handleAccountsDelegateViewEffect(effect: HomeLayoutAccountsEffect){
        val outputEffect = when(effect){
            is HomeLayoutAccountsEffect.AccountsSelectEffect -> HomeScreenEffect.ShowAccountOptionsEffect(effect.account, effect.accounts, effect.callback)
            is HomeLayoutAccountsEffect.AccountsStartActivityEffect -> HomeScreenEffect.StartActivityForResultEffect(effect.intent, effect.requestCode)
        }
        sendEffect(outputEffect)
    }

    fun handleGroupsDelegateViewState(groupsState: HomeLayoutGroupsState){
        setState(currentState().copy(groupsCardsEngagementState = groupsState))
    }

    /**
     * The groups no-op still produces a GroupsUpdatedEffect, so the UI is told whenever the groups
     * delegate emits.
     */
    fun handleGroupsDelegateViewEffect(effect: HomeLayoutGroupsEffect){
        val outputEffect = when(effect){
            is HomeLayoutGroupsEffect.GroupsNoopEffect -> HomeScreenEffect.GroupsUpdatedEffect()
            is HomeLayoutGroupsEffect.GroupsStartActivityEffect -> HomeScreenEffect.StartActivityForResultEffect(effect.intent, effect.requestCode)
        }
        sendEffect(outputEffect)
    }

    fun handleUpswingFdDelegateViewState(state : UpswingFdDelegateState){
        setState(currentState().copy(upswingFdEngageState = state))
    }

    /**
     * Unlike the other effect handlers, this one sends no home effect and acts directly on the
     * fragment manager that the effect carries.
     */
    fun handleUpswingFdDelegateViewEffect(fxn: UpswingFdDelegateEffect){
        if(fxn is UpswingFdDelegateEffect.ShowDayZeroPermissionEffect){
            // The fragment is created in UpswingFd mode and shown under the tag "DayZeroPermFrag".
            val frag = DayZeroPermissionFragment
                .newInstance(DayZeroPermissionFragment.DayZeroPermissionMode.UpswingFd)
            frag.show(fxn.fragmentManager, "DayZeroPermFrag")
        } else if(fxn is UpswingFdDelegateEffect.NoOp){
            // The client opened the journey's screen itself; the home has nothing to start.
        }
    }
}
