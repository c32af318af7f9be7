/*
 * Hosts the split-editing screen in an activity that draws it with Compose and talks to a view
 * model built from the app context, a saved-state handle and the shared database. Each new state
 * is rendered by ComposeViewState, which wraps TxnSplitScreen in a scaffold with a back arrow, a
 * title and a snackbar host. Effects sent from the view model go through handle(), which sets the
 * activity result and finishes, launches another screen, or shows a bottom sheet or toast.
 */
package com.evdevio.walnut.app.groups.txnsplit

import android.app.Activity
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.database.WalnutDatabase
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.evdevio.walnut.app.base.BaseComposeActivity
import com.evdevio.walnut.app.customviews.InformationBottomSheet
import com.evdevio.walnut.app.groups.R

class TxnSplitEditActivity : BaseComposeActivity<TxnSplitEditState, TxnSplitEditEffect, TxnSplitEditEvent, TxnSplitEditActVM>() {

    /**
     * Built lazily on first access, and kept across configuration changes by the view-model store,
     * so provideViewModel and the composable always share this same instance.
     */
    override val viewModel: TxnSplitEditActVM by viewModels {
        viewModelFactory {
            // createSavedStateHandle reads the creation extras that viewModels supplies, so the
            // handle is seeded with this activity's launch arguments.
            initializer { TxnSplitEditActVM(application, createSavedStateHandle(), WalnutDatabase.getInstance(application)) }
        }
    }

    @Composable
    override fun ComposeViewState(
        viewState: TxnSplitEditState
    ) {
        super.ComposeViewState(viewState)

        // Every effect passed to this callback is dispatched to the handle extension below.
        handleSideEffect { effect ->
            effect.handle()
        }

        val snackbarHostState = remember { SnackbarHostState() }
        // Kept across recompositions so the regex is compiled once; it accepts digits with an
        // optional point and at most two decimals, so "12.5" and ".75" match while "3.141" does
        // not.
        val percentageInputPattern = remember { Regex("^\\d*\\.?\\d{0,2}\$") }
        // Remembered so the same value is handed to TxnSplitScreen on every recomposition.
        val focusPinLimit = remember { 10 }

        val statusBarColor = colorResource(R.color.groups_screen_background).toArgb()
        val view = LocalView.current
        // Keyed on the resolved color, so the window's status bar is only set again when the color
        // resource resolves to a different value.
        LaunchedEffect(statusBarColor) {
            // status bar color
            (view.context as Activity).window.statusBarColor = statusBarColor
        }


        // Both horizontal and vertical safe-drawing insets are applied, so the content stays clear
        // of system bars and cutouts on every edge.
        Scaffold(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical)),
            topBar = {
                TopAppBar(
                    modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical)),
                    backgroundColor = Color.Transparent,
                    elevation = 0.dp
                ) {
                    IconButton(
                        modifier = Modifier.requiredSize(30.dp),
                        onClick = { onBackPressedDispatcher.onBackPressed() }
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = "Back",
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    Text(stringResource(R.string.title_edit_splits))
                }
            },
            snackbarHost = {
                SnackbarHost(
                    snackbarHostState,
                    snackbar = { data -> Snackbar(data) }
                )
            },
            backgroundColor = colorResource(com.evdevio.walnut.app.customviews.R.color.groups_screen_background),
            content = {
                Box(Modifier.fillMaxSize().padding(it)) {
                    ConstraintLayout(Modifier.fillMaxSize()) {
                        TxnSplitScreen(
                            state = viewState,
                            viewModel = viewModel,
                            percentagePattern = percentageInputPattern,
                            focusPinLimit = focusPinLimit,
                        )
                    }
                }
            }
        )
    }

    /**
     * Written as an expression over the sealed effect type, so each effect class must have its own
     * branch here.
     */
    private fun TxnSplitEditEffect.handle() = when (this) {
        is TxnSplitEditEffect.Cancel -> {
            // Cancellation is reported with no result data, and the result is set before finish()
            // so that it is delivered to the caller.
            setResult(RESULT_CANCELED, null)
            finish()
        }
        is TxnSplitEditEffect.Done -> {
            when {
                // Result data is returned with RESULT_OK only when an intent is present; otherwise
                // the caller sees a cancellation.
                intent != null -> setResult(RESULT_OK, intent)
                else -> setResult(RESULT_CANCELED)
            }
            finish()
        }
        is TxnSplitEditEffect.Launch -> {
            // Uses request code 0; this activity does not override any result callback to read the
            // answer.
            startActivityForResult(intent, 0)
        }
        is TxnSplitEditEffect.ShowError -> {
            // The tag names the sheet inside the fragment manager, and its button uses the shared
            // "got it" string.
            InformationBottomSheet.newInstance(title, message, getString(com.evdevio.walnut.app.customviews.R.string.got_it))
                .show(supportFragmentManager, "InformationBSD")
        }
        is TxnSplitEditEffect.ShowToast -> {

            Toast.makeText(this@TxnSplitEditActivity, null, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Gives the base class the same lazily created view model that the composable uses.
     */
    override fun provideViewModel(): TxnSplitEditActVM {
        return viewModel
    }

    companion object {
        /** No request code: the editor was opened without waiting for its result. */
        const val NO_REQUEST = -1
    }

}
