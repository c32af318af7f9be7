/*
 * Shows a group's settlement screen in Compose. A view model built with saved state, analytics,
 * the database and a group repository supplies SettlementViewState, which is drawn as a header
 * followed by either a settled-up message or the settlement list and footer. One-off
 * SettlementEffect values are handled alongside the state: Navigate starts the carried intent, and
 * ShowError shows any non-blank message and then closes the two sheets held in the activity's
 * mutable fields. The status bar is tinted to the screen background colour.
 */
package com.evdevio.walnut.app.groups.groupsettlement

import android.app.Activity

import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.repository.GroupRepository
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evdevio.walnut.app.groups.R

import com.evdevio.walnut.app.utility.AppText
import com.evdevio.walnut.app.customviews.AppToolbar

import com.evdevio.walnut.app.utility.TextUtils2

import com.evdevio.walnut.app.base.BaseViewModel

import com.evdevio.walnut.app.base.ComposeBaseActivity

/**
 * The two type arguments fix the state type passed to ComposeViewState and the effect type that
 * HandleEffects delivers.
 */
class GroupSettlementActivity : ComposeBaseActivity<SettlementViewState, SettlementEffect>() {

    /**
     * These are public mutable fields, so code outside this class can assign them; in this class
     * only the ShowError branch clears them.
     */
    var sheet: SettlementSheet? = null
    var secondSheet: SecondSettlementSheet? = null

    /**
     * viewModels creates the VM lazily on first access and keeps it across configuration changes,
     * so the initializer runs only when no instance exists yet.
     */
    override val viewModel: GroupSettlementVM by viewModels {
        viewModelFactory {
            initializer {
                GroupSettlementVM(application, createSavedStateHandle(), AnalyticsTracker.getEventsManager(application),
                    WalnutDatabase.getInstance(application), GroupRepository(application))
            }
        }
    }

    /**
     * Returns the same lazily created instance, so the base class and this screen work with one
     * VM.
     */
    override fun provideViewModel(): BaseViewModel<*, *, *> {
        return viewModel
    }

    @Composable
    override fun ComposeViewState(viewState: SettlementViewState) {
        // Runs the base class's composition for this state before the screen adds its own content.
        super.ComposeViewState(viewState)

        HandleEffects { effect: SettlementEffect ->
            when (effect) {
                is SettlementEffect.Navigate -> {
                    // The intent is started exactly as the effect carries it, from this activity's
                    // context.
                    startActivity(effect.intent)
                }
                is SettlementEffect.ShowError -> {
                    if (effect.message.isNotBlank()) {
                        TextUtils2.showMessage(this@GroupSettlementActivity, effect.message)
                    }
                    // On an error, each sheet that is still held is dismissed and the reference is
                    // then cleared, so a later ShowError finds null and skips that sheet. This
                    // happens even when the message is blank.
                    sheet?.dismiss()
                    sheet = null
                    secondSheet?.dismiss()
                    secondSheet = null
                }
            }
        }

        // colorResource only works inside composition, so the colour is resolved here and
        // converted to an ARGB Int, the type that Window.statusBarColor takes.
        val statusBarColor = colorResource(R.color.groups_screen_background).toArgb()

        // Tint the status bar with the screen background
        val view = LocalView.current
        // Because the effect is keyed on the colour, it runs once on entry and again only when the
        // resolved colour changes, not on every recomposition.
        LaunchedEffect(statusBarColor) {
            (view.context as Activity).window.statusBarColor = statusBarColor
        }

        Scaffold(
            topBar = {
                AppToolbar(
                    navigationIcon = R.drawable.ic_arrow_back_new,
                    onNavigationClick = { finish() },
                    navigationModifier = Modifier
                        .padding(horizontal = 8.dp)
                        .background(colorResource(R.color.back_arrow_background), CircleShape)
                        .size(32.dp)
                        .padding(4.dp),
                    navigationColorFilter = ColorFilter.tint(colorResource(R.color.back_arrow_color)),
                    title = stringResource(R.string.settlements)
                )
            },
            backgroundColor = colorResource(R.color.groups_screen_background)
        ) { padding ->
            val scrollState = rememberScrollState()
            // Applying the Scaffold's inner padding keeps the content from being drawn under the
            // toolbar.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding)
            ) {
                // The scroll state is remembered, so the scroll position survives recompositions
                // caused by new view states.
                Column(
                    modifier = Modifier.verticalScroll(scrollState)
                ) {
                    SettlementHeader(viewState)

                    // Nothing left in any list: the group is settled up
                    if (viewState.rowsToSettle.isEmpty() && viewState.rowsToReceive.isEmpty() && viewState.rowsOthersOwe.isEmpty()) {
                        AppText(
                            stringResource(R.string.group_is_settled_up),
                            17,
                            2,
                            colorResource(R.color.primary_text_color),
                            Modifier.padding(16.dp).align(Alignment.CenterHorizontally),
                            true
                        )
                    } else {
                        // This branch is reached when at least one of the three lists has rows.
                        // Each handler object is given the activity.
                        SettlementList(
                            viewState,
                            PfmEffect(this@GroupSettlementActivity),
                            PfmEvent(this@GroupSettlementActivity),
                            SettlementAction(this@GroupSettlementActivity)
                        )
                        // The footer is drawn only in this branch, so a settled-up group shows no
                        // footer or history action.
                        SettlementFooter(viewState, HistoryAction(this@GroupSettlementActivity))
                    }
                }
            }
        }
    }
}
