/*
 * Renders a screen listing a group's transactions, driven by the GroupsAllTransactionsState that
 * the view model supplies. The top bar holds a back arrow and a search icon; tapping the icon
 * turns it into a focused text field, and every change to that field is sent to the view model as
 * a SearchChanged event. The body shows, in order of priority, a no-results message, a loading
 * indicator, an empty-state placeholder, or a scrolling list with a total-spends header and a card
 * of rows for each date. A back callback registered while the screen is composed closes search
 * first, sending Reload, and finishes the activity only when search is already closed.
 */
package com.evdevio.walnut.app.groups.alltransactions

import android.app.Activity
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.database.WalnutDatabase
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.evdevio.walnut.app.groups.R
import com.evdevio.walnut.app.base.BaseComposeActivity
import com.evdevio.walnut.app.utility.AppText
import com.evdevio.walnut.app.customviews.LoadingIndicator

class GroupsAllTransactionsActivity :
    BaseComposeActivity<GroupsAllTransactionsState, GroupsAllTransactionsEffect, GroupsAllTransactionsEvent, GroupsAllTransactionsVM>() {

    /**
     * The factory passes the application, a SavedStateHandle built from the creation extras, and
     * the shared database instance into the view model. The viewModels delegate creates it on
     * first access and keeps it across configuration changes.
     */
    override val viewModel: GroupsAllTransactionsVM by viewModels {
        viewModelFactory {
            initializer { GroupsAllTransactionsVM(application, createSavedStateHandle(), WalnutDatabase.getInstance(application)) }
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun ComposeViewState(viewState: GroupsAllTransactionsState) {
        super.ComposeViewState(viewState)
        // this screen reacts to no view effects
        HandleViewEffect { }
        val scrollState = rememberScrollState()
        // True while search mode is open, which swaps the search icon for the text field. Because
        // it is held with remember rather than rememberSaveable, it resets to false when the
        // activity is recreated.
        val selectionState = remember { mutableStateOf(false) }
        val searchState = remember { mutableStateOf(TextFieldValue("")) }
        // Created with enabled set to true, so it takes every back press while registered. It is
        // remembered so that the DisposableEffect below adds and removes this same instance.
        val backCallback = remember { object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (readBooleanState(selectionState)) {
                    // Clearing the text also changes searchState, so the search effect below runs
                    // again and sends SearchChanged with an empty string in addition to the Reload
                    // sent here.
                    searchState.value = TextFieldValue("")
                    selectionState.value = false
                    viewModel.onViewEvent(GroupsAllTransactionsEvent.Reload)
                } else {
                    finish()
                }
            }
        } }
        // forward every change of the search text to the view model
        LaunchedEffect(searchState.value) {
            viewModel.onViewEvent(GroupsAllTransactionsEvent.SearchChanged(searchState.value.text))
        }
        val keyboardController = LocalSoftwareKeyboardController.current
        // This requester is attached to the search TextField, so requesting focus on it focuses
        // the search input.
        val listState = remember { FocusRequester() }
        // Effects run after the composition is applied, so when the flag turns true the TextField
        // and its focusRequester are already attached before requestFocus is called.
        LaunchedEffect(readBooleanState(selectionState)) {
            if (readBooleanState(selectionState)) {
                listState.requestFocus()
            }
        }
        val statusBarColor = colorResource(R.color.groups_screen_background).toArgb()
        val view = LocalView.current
        // Keyed on the resolved colour, so the window's status bar colour is written again only
        // when that colour changes. The view's context is cast to Activity to reach the window.
        LaunchedEffect(statusBarColor) {
            (view.context as Activity).window.statusBarColor = statusBarColor
        }
        Scaffold(
            topBar = {
                ConstraintLayout(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                    val (backButton, searchContent) = createRefs()
                    IconButton(
                        onClick = { onBackPressedDispatcher.onBackPressed() },
                        modifier = Modifier.constrainAs(backButton) {
                            start.linkTo(parent.start)
                            centerVerticallyTo(parent)
                        }
                    ) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null)
                    }
                    if (readBooleanState(selectionState)) {
                        TextField(
                            value = searchState.value,
                            onValueChange = { searchState.value = it },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
                            modifier = Modifier
                                .focusRequester(listState)
                                .constrainAs(searchContent) {
                                    start.linkTo(backButton.end)
                                    end.linkTo(parent.end)
                                    centerVerticallyTo(parent)
                                    // The field stretches from the back button's end to the
                                    // parent's end.
                                    width = Dimension.fillToConstraints
                                }
                        )
                    } else {
                        IconButton(
                            onClick = { selectionState.value = true },
                            modifier = Modifier.constrainAs(searchContent) {
                                end.linkTo(parent.end)
                                centerVerticallyTo(parent)
                            }
                        ) {
                            Icon(imageVector = Icons.Default.Search, contentDescription = null)
                        }
                    }
                }
            },
            backgroundColor = colorResource(R.color.groups_screen_background)
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // noSearchResults is checked before isLoading, so the no-results message wins even
                // while loading is set. An empty list with neither flag set falls through to the
                // clock placeholder.
                if (viewState.noSearchResults) {
                    AppText(
                        stringResource(R.string.sorry_no_results_fonud),
                        14,
                        2,
                        colorResource(R.color.secondary_text_color),
                        Modifier.fillMaxWidth().padding(16.dp),
                        true,
                        textAlign = TextAlign.Center
                    )
                } else if (viewState.isLoading) {
                    LoadingIndicator()
                } else {
                    val transactions = viewState.transactions
                    if (transactions.isEmpty()) {
                        Column(modifier = Modifier.padding(top = 74.dp, bottom = 24.dp)) {
                            Image(
                                painter = painterResource(R.drawable.clock_monochrome),
                                contentDescription = "",
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                                colorFilter = ColorFilter.tint(colorResource(R.color.icon_tint))
                            )
                            AppText(
                                stringResource(R.string.no_group_transactions),
                                14,
                                2,
                                colorResource(R.color.secondary_text_color),
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 24.dp),
                                true,
                                textAlign = TextAlign.Center
                            )
                        }
                    } else {
                        Column(modifier = Modifier.verticalScroll(scrollState).padding(bottom = 16.dp)) {
                            // The header sits above the dated groups and scrolls with them in the
                            // same column.
                            TotalSpendsHeader(
                                Modifier.padding(horizontal = 16.dp),
                                stringResource(R.string.total_spends),
                                viewState.totalSpends
                            )
                            // Each entry is destructured into a date label and its transactions.
                            // Entries with no items are skipped entirely, so a date heading never
                            // appears without a card beneath it.
                            transactions.map { (date, items) ->
                                if (items.isNotEmpty()) {
                                    AppText(
                                        date,
                                        17,
                                        2,
                                        colorResource(R.color.primary_text_color),
                                        Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp).padding(top = 16.dp),
                                        true
                                    )
                                    Column(
                                        modifier = Modifier
                                            .padding(horizontal = 16.dp)
                                            .background(
                                                colorResource(R.color.group_background_level1),
                                                RoundedCornerShape(16.dp)
                                            )
                                    ) {
                                        // Every row, the last one included, is followed by a 1 dp
                                        // divider in the screen background colour, so the rows
                                        // look separated by gaps inside the rounded card.
                                        for (item in items) {
                                            GroupTransactionRow(transaction = item)
                                            Divider(
                                                modifier = Modifier.height(1.dp),
                                                color = colorResource(R.color.groups_screen_background)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Keyed on Unit, so the callback is added once each time this content enters composition
        // and removed when it leaves. The activity is passed as lifecycle owner, so the callback
        // is active only while the activity is started. The dispatcher gives later-added callbacks
        // priority over earlier ones.
        DisposableEffect(Unit) {
            onBackPressedDispatcher.addCallback(this@GroupsAllTransactionsActivity, backCallback)
            onDispose { backCallback.remove() }
        }
    }

    companion object {
        /**
         * Reading state.value inside a composable or an effect key subscribes that scope to
         * recomposition when the value changes. Inside the back callback it simply returns the
         * value at the moment back is pressed.
         */
        fun readBooleanState(state: State<Boolean>): Boolean {
            return state.value
        }
    }
}
