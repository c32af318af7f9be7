/*
 * Everything the PFM home's screen reports to its view model: launch steps, taps on its panels and
 * cards, permission and activity results, and refreshes. Card taps arrive wrapped in each card's
 * own event type (home, offers, statement, debit or credit card, prompt). Each card's events
 * therefore stay in the repository package, and the home still receives them through this one
 * type.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import androidx.compose.material.SnackbarHostState
import com.evdevio.walnut.app.components.Statement
import com.evdevio.walnut.app.repository.CardEvent
import com.evdevio.walnut.app.repository.HomeCardEvent
import com.evdevio.walnut.app.repository.OffersEvent
import com.evdevio.walnut.app.repository.PromptEvent
import com.evdevio.walnut.app.repository.StatementEvent
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import kotlinx.coroutines.CoroutineScope

/** What the PFM home's screen tells its view model. */
sealed class PfmEvent {
    /** The screen was shown: the one-time passes and the cards' checks run. */
    object PostProcessing : PfmEvent()
    object UpdateLaunchState : PfmEvent()
    object OnLaunch : PfmEvent()
    /**
     * Taps on the home's fixed panels and shortcuts; none of them carries data.
     */
    object OnRemindersClick : PfmEvent()
    object OnAddReminderClick : PfmEvent()
    object OnAllAccountsClick : PfmEvent()
    object OnAllCreditCardsClick : PfmEvent()
    object OnTagsClick : PfmEvent()
    object OnTopPanelClick : PfmEvent()
    object OnAllTransactionsClick : PfmEvent()
    object OnFeatureCardClick : PfmEvent()

    /** Links a payment ([linkPayment]) or a transaction to the bill [statement]. */
    data class OnSelectTxnToLink(val statement: Statement, val linkPayment: Boolean) : PfmEvent()

    /** -2 never ask again, -1 denied, 0 granted. */
    data class OnLocationPermissionResult(val result: Int) : PfmEvent()
    object OnLocationPermUpgradeShown : PfmEvent()

    /** Location was denied: the prompt to allow it from settings goes on [promptInfo]. */
    class OnLocationPermDenied(val coroutineScope: CoroutineScope, val promptInfo: SnackbarHostState) : PfmEvent()
    /**
     * The raw request and result codes from the activity, with no data intent.
     */
    data class OnActivityResult(val requestCode: Int, val resultCode: Int) : PfmEvent()

    /** The service-SMS permission step ended; [showUi] when the home's card asked for it. */
    data class OnCompleteSmsPermission(val showUi: Boolean) : PfmEvent()
    object OnCloseMiUiHomeCard : PfmEvent()
    object OnLaunchedAutostartPage : PfmEvent()
    object ShowAutoStartInfoMsg : PfmEvent()
    object OnDismissXiaomiAutoStartInfoMsg : PfmEvent()
    object OnCloseMIUIAppPerm : PfmEvent()
    object OnAllowMIUIAppPerm : PfmEvent()
    object OnFindStoreClick : PfmEvent()

    /** The ids of the list layouts being edited. */
    data class OnClickListLayoutEditIds(val ids: List<Int>) : PfmEvent()
    object OnLocationPermTileClick : PfmEvent()
    /**
     * The wrapped card event is passed on as it is, so the view model unwraps it to know what was
     * tapped.
     */
    data class OnHomeCardClick(val homeCardEvent: HomeCardEvent) : PfmEvent()
    data class OnOffersCardClick(val offersEvent: OffersEvent) : PfmEvent()
    data class OnStatementCardClick(val statementEvent: StatementEvent) : PfmEvent()
    data class OnDebitCreditCardClick(val cardEvent: CardEvent) : PfmEvent()
    data class OnPromptCardClick(val promptEvent: PromptEvent) : PfmEvent()
    object OnClickSearchView : PfmEvent()
    /**
     * The flag travels with the event; false is a valid value, not a missing one.
     */
    data class OnRefresh(val refresh: Boolean) : PfmEvent()
    /**
     * A delegate's event, wrapped the same way as the card events above.
     */
    data class UpswingEvent(val upswingEvent: UpswingFdDelegateEvent) : PfmEvent()
}
