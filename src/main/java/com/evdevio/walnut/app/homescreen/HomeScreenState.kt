/*
 * Defines the state, effects and events that pass between the home screen and its view model.
 * HomeScreenState is one immutable snapshot of every card's flags and texts, plus the optional
 * states of the spends, accounts, groups and fixed-deposit sections. The screen sends
 * HomeScreenViewEvent values up, wrapping each section's own events so that one handler receives
 * them all. HomeScreenEffect values come back to the screen for navigation, dialogs and tab
 * changes. The small view states at the top are pieces of HomeScreenState, and some events carry
 * them as well.
 */
package com.evdevio.walnut.app.homescreen

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentManager
import com.evdevio.walnut.app.apimodels.HomeScreenCardItem
import com.evdevio.walnut.app.apimodels.HomescreenBanner
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.w369.ShopPromotionItem
import com.evdevio.walnut.app.groups.home.HomeLayoutGroupsEvent
import com.evdevio.walnut.app.groups.home.HomeLayoutGroupsState
import com.evdevio.walnut.app.loc.components.LoanApplication
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.HomeLayoutAccountsEvent
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.HomeLayoutAccountsState
import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsEvent
import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsState
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateState

/** The pay-later bill card: how many bills are due. */
data class PayLaterBillViewState(val dueBills: Int)

/** The overview's cards; none until the overview is worked out. */
data class OverviewCardsState(val cards: List<String> = emptyList())

/** The overview's summary: how many items it covers. */
data class OverviewSummaryState(val count: Int)

/** What the overview shows, as its screen reports it. */
data class OverviewUpdate(val showOverview: Boolean, val cardsState: OverviewCardsState, val summaryState: OverviewSummaryState)

/** The home screen: its cards (PFM setup or summary, pay later, loans, overview) and its sections' slices. */
data class HomeScreenState(
    val shouldShowPfmSetupCard: Boolean,
    val shouldShowPfmSummary: Boolean,
    val shouldShowAxioPayLaterDisabledCard: Boolean,
    val shouldShowAxioPayLaterUnlockCard: Boolean,
    val shouldShowAxioPayLaterSummaryCard: Boolean,
    val shouldShowAxioPayLaterVerifyKycCard: Boolean,
    val shouldShowAxioPayLaterShimmer: Boolean,
    val dayZeroExemptAppStatuses: List<String>?,
    val axioPayLaterWaveProgressLevel: Float,
    val axioPayLaterAvailableBalance: String,
    val axioPayLaterTotalBalance: String,
    val axioPayLaterBillState: PayLaterBillViewState,
    val payLaterBillMonth: String,
    val payLaterBillAmount: String,
    val payLaterBillVisibility: Int,
    val shouldShowAmazonPayLaterHomeCardAndTab: Boolean,
    val amazonPayLaterUnlockCardImage: String?,
    val amazonPayLaterCheckBalanceOrSummaryCardImage: Int?,
    val shouldShowWalnutPrimeLoanCardAndTab: Boolean,
    val walnutPrimeLoanAmount: String,
    val showOverview: Boolean,
    val overviewCardsState: OverviewCardsState,
    val overviewSummaryState: OverviewSummaryState,
    val spendsCardsengagementState: HomeLayoutSpendsState?,
    val accountsCardsengagementState: HomeLayoutAccountsState?,
    val groupsCardsEngagementState: HomeLayoutGroupsState?,
    val upswingFdEngageState: UpswingFdDelegateState?
)

/** What the home screen's view model asks of its screen. */
sealed class HomeScreenEffect {
    /** The home banner the server sent (none: no banner). */
    data class OpenWebEffect(val banner: HomescreenBanner?) : HomeScreenEffect()

    /** The custom cards the server sent. */
    data class ShowPermissionEffect(val cards: List<HomeScreenCardItem>) : HomeScreenEffect()

    /** Starts a screen; with a request code its result comes back. */
    data class StartActivityForResultEffect(val intent: Intent, val requestCode: Int = -1) : HomeScreenEffect()
    object RequestDayZeroPermissionsEffect : HomeScreenEffect()

    /** Selects a tab of the main screen (1 PFM, 2 shop, 3 credit) and its sub-tab. */
    data class SelectTabEffect(val tab: Int, val subTab: Any?) : HomeScreenEffect()
    object ShowMoreOptionsEffect : HomeScreenEffect()
    object ShowLoadingEffect : HomeScreenEffect()
    /**
     * Carries the callback to call with the picked account, so the choice goes back without
     * another event. As a data class it compares the lambda too, so two effects with equal lists
     * but different callbacks are not equal.
     */
    data class ShowAccountOptionsEffect(val account: Account, val accounts: List<Account>, val callback: (Account) -> Unit) : HomeScreenEffect()
    /**
     * A plain class rather than an object or data class, so equals compares identity and every
     * instance is distinct, even two updates in a row.
     */
    class GroupsUpdatedEffect : HomeScreenEffect()
    /**
     * message is the text to show, and action is the dialog's action text.
     */
    data class ShowDialogEffect(val message: String, val action: String) : HomeScreenEffect()
}

/** What the home screen tells its view model. */
sealed class HomeScreenViewEvent {
    /**
     * Sent once the screen exists, before any of the other events that fill its cards.
     */
    object ScreenCreated : HomeScreenViewEvent()
    object PfmCardClicked : HomeScreenViewEvent()
    object RefreshPfmSetup : HomeScreenViewEvent()
    object AxioPayLaterCardClicked : HomeScreenViewEvent()
    /**
     * Reports the pay-later cards' visibilities, balances and bill state. The balances arrive as
     * Double while HomeScreenState keeps them as String, so they must be turned into text on the
     * way.
     */
    data class UpdateW369Card(
        val dayZeroExemptAppStatuses: List<String>?,
        val axioPayLaterDisabledOrRejectedCardVisibility: Boolean,
        val axioPayLaterUnlockCardVisibility: Boolean,
        val axioPayLaterVerifyKycCardVisibility: Boolean,
        val axioPayLaterSummaryCardVisibility: Boolean,
        val indicateProgressWhileFetchUserAppDetails: Boolean,
        val availableBalance: Double,
        val totalBalance: Double,
        val waveProgressLevel: Float,
        val payLaterBillViewState: PayLaterBillViewState
    ) : HomeScreenViewEvent()
    object AxioPayLaterSummaryClicked : HomeScreenViewEvent()
    object AllAccountsClicked : HomeScreenViewEvent()
    object PfmTabClicked : HomeScreenViewEvent()
    object MoreOptionsClicked : HomeScreenViewEvent()
    object AmazonPayLaterCardClicked : HomeScreenViewEvent()
    /**
     * Carries the Activity so the permission check has one to work with.
     */
    data class CheckDayZeroPermissions(val activity: Activity) : HomeScreenViewEvent()
    object AllTransactionsClicked : HomeScreenViewEvent()
    data class ShopPromotionClicked(val shopPromotionItem: ShopPromotionItem) : HomeScreenViewEvent()
    object WalnutPrimeDashboardClicked : HomeScreenViewEvent()
    object FetchW369UserId : HomeScreenViewEvent()
    object ShopTabClicked : HomeScreenViewEvent()
    object MonthTransactionsClicked : HomeScreenViewEvent()
    /**
     * The card image comes either as a URL string or as a drawable resource id, and either may be
     * null, matching the two image fields of HomeScreenState.
     */
    data class UpdateAmazonCard(
        val shouldAddHomeCardAndTab: Boolean,
        val amazonPayLaterUnlockCardVisibility: Boolean,
        val amazonPayLaterCheckBalanceOrSummaryCardVisibility: Boolean,
        val amazonUnlockCardImageUrl: String?,
        val amazonCheckBalanceCardImageResId: Int?
    ) : HomeScreenViewEvent()
    object AddCashExpenseClicked : HomeScreenViewEvent()
    object CheckWalnutPrimeApproval : HomeScreenViewEvent()
    /**
     * A null loanApp is passed on as it is.
     */
    data class WalnutPrimeLoanAppChanged(val loanApp: LoanApplication?) : HomeScreenViewEvent()
    /**
     * Carries the request code with the activity and fragment manager to act on it, but not a
     * result code or data.
     */
    data class ActivityResult(val activity: Activity, val requestCode: Int, val fragmentManager: FragmentManager) : HomeScreenViewEvent()
    /**
     * The url to open, with a flag for each way of opening it: share button, page snapshot, in-app
     * review or an external app.
     */
    data class CustomCardClicked(
        val url: String,
        val shareMessage: String,
        val shouldShowShareButton: Boolean,
        val shouldShareWebpageSnapshot: Boolean,
        val shouldRequestInAppReview: Boolean,
        val shouldOpenInExternalApp: Boolean,
        val uuid: String
    ) : HomeScreenViewEvent()
    /**
     * Sent as the home screen is shown or hidden.
     */
    data class VisibilityChanged(val isVisible: Boolean) : HomeScreenViewEvent()
    /**
     * Like CustomCardClicked but without the external-app flag, and with isTagged and tag for a
     * tagged banner.
     */
    data class BannerClicked(
        val isTagged: Boolean,
        val tag: String?,
        val uuid: String,
        val url: String,
        val shareMessage: String,
        val shouldShowShareButton: Boolean,
        val shouldShareWebpageSnapshot: Boolean,
        val shouldRequestInAppReview: Boolean
    ) : HomeScreenViewEvent()
    /**
     * Wraps OverviewUpdate, whose three fields have the types of showOverview, overviewCardsState
     * and overviewSummaryState in HomeScreenState.
     */
    data class OverviewUpdated(val overviewUpdate: OverviewUpdate) : HomeScreenViewEvent()
    /**
     * forceRefresh is passed through as the caller's choice of whether to fetch again.
     */
    data class FetchCustomCards(val forceRefresh: Boolean) : HomeScreenViewEvent()
    object ShowReminderViewEvent : HomeScreenViewEvent()
    object PersonalLoanAgreementsClicked : HomeScreenViewEvent()
    object PersonalLoanTabClicked : HomeScreenViewEvent()
    /**
     * Section events are wrapped, so the home view model has one entry point and can pass each one
     * on to its section.
     */
    data class AccountsEvent(val event: HomeLayoutAccountsEvent) : HomeScreenViewEvent()
    data class SpendsEvent(val event: HomeLayoutSpendsEvent) : HomeScreenViewEvent()
    data class GroupsEvent(val event: HomeLayoutGroupsEvent) : HomeScreenViewEvent()
    object ContactsPermissionDenied : HomeScreenViewEvent()
    data class UpswingFdEvent(val event: UpswingFdDelegateEvent) : HomeScreenViewEvent()
}
