package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.groups.home.HomeLayoutGroupsState
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.HomeLayoutAccountsState
import com.evdevio.walnut.app.pfm.pfmhomescreen.reminders.HomeLayoutRemindersState
import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsState
import com.evdevio.walnut.app.pfm.pfmhomescreen.tags.HomeLayoutTagsState
import com.evdevio.walnut.app.repository.CardState
import com.evdevio.walnut.app.repository.HomeCardState
import com.evdevio.walnut.app.repository.OffersState
import com.evdevio.walnut.app.repository.PromptState
import com.evdevio.walnut.app.repository.StatementState
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateState

/** The analysis or categorization running: its text and how far it is. */
data class ProgressState(val text: String, val progress: Int, val max: Int)

/**
 * The PFM home: its card sections (each null until loaded), its sections' slices, the running
 * analysis, and the cards and tips it shows.
 */
data class PfmHomeState(
    val progressData: ProgressState? = null,
    val homeCardState: HomeCardState? = null,
    val offersState: OffersState? = null,
    val statementState: StatementState? = null,
    val cardState: CardState? = null,
    val promptState: PromptState? = null,
    val upswingState: UpswingFdDelegateState? = null,
    val loadingStateHomeCards: Boolean = true,
    val loadingStateOffers: Boolean = true,
    val loadingStateStatements: Boolean = true,
    val loadingStateCards: Boolean = true,
    val loadingStateMainLayout: Boolean = true,
    val showFindStore: Boolean = false,
    val showLocationPermCard: Boolean = false,
    val showXiaomiAutoStartAppMessage: Boolean = false,
    val showMiUiHomeCard: Boolean = false,
    val showAccounts: Boolean = false,
    val accountsUiState: HomeLayoutAccountsState? = null,
    val groupsUiState: HomeLayoutGroupsState? = null,
    val remindersUiState: HomeLayoutRemindersState? = null,
    val showSpends: Boolean = false,
    val spendsUiState: HomeLayoutSpendsState? = null,
    val spendsPrimaryText: String? = null,
    val spendsSecondaryText: String? = null,
    val spendsTertiaryText: String? = null,
    val spendsLottieUrl: String? = null,
    val spendsLottieText: String? = null,
    val tagsUiState: HomeLayoutTagsState? = null,
    val upswingFdUiState: UpswingFdDelegateState? = null
)
