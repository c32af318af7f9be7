/*
 * Shows the details of one split transaction and hands every user action to a view model as an
 * event. The activity builds the view model, draws each state it receives in ComposeViewState, and
 * carries out the one-shot effects it emits: toasts, finishing with a result, starting other
 * screens for a result, and confirmation sheets. Results from screens started this way come back
 * through onActivityResult and go to the view model as another event. The view model decides what
 * happens, and the activity only displays state and runs effects.
 */
package com.evdevio.walnut.app.groups.txnsplit

import android.app.Activity
import android.content.Intent
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.repository.GroupRepository
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.evdevio.walnut.app.base.BaseComposeActivity
import com.evdevio.walnut.app.components.ContactInfo
import com.evdevio.walnut.app.customviews.R
import com.evdevio.walnut.app.utility.AppText
import com.evdevio.walnut.app.customviews.ConfirmationBottomSheet
import com.evdevio.walnut.app.customviews.ContactAvatar
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import java.util.Locale
import com.evdevio.walnut.app.utility.TextUtils2

/**
 * The four type arguments bind the base class to this screen's state, effect, event and view model
 * types.
 */
class TxnSplitDetailsActivity :
    BaseComposeActivity<TxnSplitDetailsState, TxnSplitDetailsEffect, TxnSplitDetailsEvent, TxnSplitDetailsActVM>() {

    /**
     * A factory is needed because the view model takes constructor arguments.
     * createSavedStateHandle builds its SavedStateHandle from the creation extras that viewModels
     * supplies.
     */
    override val viewModel: TxnSplitDetailsActVM by viewModels {
        viewModelFactory {
            initializer {
                TxnSplitDetailsActVM(application, createSavedStateHandle(), AnalyticsTracker.getEventsManager(application),
                    WalnutDatabase.getInstance(application), GroupRepository(application))
            }
        }
    }

    @Composable
    override fun ComposeViewState(viewState: TxnSplitDetailsState) {
        super.ComposeViewState(viewState)
        // remember keeps one SnackbarHostState across recompositions, so the host does not lose
        // queued messages.
        val snackbarHostState = remember { SnackbarHostState() }

        // Every effect type is handled here, so a new effect subclass must get a branch in this
        // when.
        observeEffects { effect ->
            when (effect) {
                is TxnSplitDetailsEffect.ShowToast -> TextUtils2.showToast(this, effect.message)
                is TxnSplitDetailsEffect.FinishWithResult -> {
                    // setResult must come before finish, or the calling screen would not receive
                    // this code and data.
                    setResult(effect.resultCode, effect.data)
                    finish()
                }
                is TxnSplitDetailsEffect.Finish -> {
                    val data = effect.data
                    // Finish picks the result from the data. For example, a non-null Intent gives
                    // RESULT_OK with it, and null gives RESULT_CANCELED with no data.
                    if (data != null) {
                        setResult(Activity.RESULT_OK, data)
                    } else {
                        setResult(Activity.RESULT_CANCELED)
                    }
                    finish()
                }
                is TxnSplitDetailsEffect.StartActivityForResult ->
                    startActivityForResult(effect.intent, effect.requestCode)
                is TxnSplitDetailsEffect.ShowConfirmation -> {
                    val dialog = ConfirmationBottomSheet.newInstance(effect.title, effect.message, true)
                    // The negative button has an empty handler. Only the positive button runs the
                    // effect's onConfirm callback.
                    dialog.setNegativeButton(effect.negativeText) {}
                    dialog.setPositiveButton(effect.positiveText) { effect.onConfirm() }
                    // The sheet is shown through the fragment manager under the tag
                    // ConfirmationBSD.
                    dialog.show(supportFragmentManager, "ConfirmationBSD")
                }
            }
        }

        val statusBarColor = colorResource(R.color.groups_screen_background).toArgb()
        val view = LocalView.current
        // Keyed on the colour value, so the window's status bar is set again only when the
        // resolved colour changes, not on every recomposition.
        LaunchedEffect(statusBarColor) {
            (view.context as Activity).window.statusBarColor = statusBarColor
        }

        val backgroundColor = colorResource(R.color.groups_screen_background)
        Scaffold(
            modifier = Modifier.navigationBarsPadding().statusBarsPadding(),
            topBar = {
                TopAppBar(
                    modifier = Modifier.statusBarsPadding(),
                    backgroundColor = Color.White,
                    elevation = 0.dp,
                ) {
                    // The toolbar arrow sends the same Close event as the system back callback
                    // below, so both exits go through the view model.
                    IconButton(onClick = { viewModel.handleViewEvent(TxnSplitDetailsEvent.Close) }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                    // weight(1f) lets the title take the free width, which pushes the edit and
                    // delete icons to the end.
                    Text(text = viewState.placeName, modifier = Modifier.weight(1f))
                    // Edit and delete are offered to whoever may edit the split.
                    if (viewState.canEdit) {
                        IconButton(onClick = { viewModel.handleViewEvent(TxnSplitDetailsEvent.EditClicked) }) {
                            Icon(Icons.Default.Edit, contentDescription = null)
                        }
                        IconButton(onClick = { viewModel.handleViewEvent(TxnSplitDetailsEvent.DeleteClicked) }) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) { data -> Snackbar(data) } },
            backgroundColor = backgroundColor,
        ) { contentPadding ->
            Box(Modifier.fillMaxWidth().padding(contentPadding)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The amount, who paid and when; a tap opens the transaction the split came from.
                    item {
                        // clickable comes before padding, so the whole padded block responds to
                        // the tap, not just the text.
                        Column(Modifier.fillMaxWidth().clickable { viewModel.handleViewEvent(TxnSplitDetailsEvent.ViewTransaction) }
                            .padding(16.dp)) {
                            AppText(viewState.amountTxt, 22, 1, colorResource(R.color.primary_text_color), bold = true)
                            AppText(viewState.payerName, 14, 1, colorResource(R.color.secondary_text_color))
                            AppText(viewState.dateTxt, 12, 1, colorResource(R.color.secondary_text_color))
                        }
                    }
                    // Member splits are listed before non-member splits in one combined list.
                    items(viewState.memberSplits + viewState.nonMemberSplits) { row ->
                        ContactRow(row.contact, row.contactName, row.amount, row.isSelected)
                    }
                }
            }
        }

        // The callback is created enabled and sends Close instead of finishing directly, so the
        // view model can decide what result to return.
        val backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                viewModel.handleViewEvent(TxnSplitDetailsEvent.Close)
            }
        }

        // Passing this as the lifecycle owner ties the callback to the activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    @Composable
    fun ContactRow(contact: ContactInfo, contactName: String, amount: String, isSelected: Boolean) {
        // The avatar sits at the start and the amount at the end. The name fills the space between
        // them, and all three are centred vertically.
        ConstraintLayout(Modifier.padding(16.dp).fillMaxWidth()) {
            val (avatarRef, nameRef, amountRef) = createRefs()
            // For the initials, a displayName of "anita" gives "A", while null or empty gives
            // null. Locale.ROOT keeps the result the same whatever the device locale is.
            ContactAvatar(
                modifier = Modifier.constrainAs(avatarRef) {
                    start.linkTo(parent.start)
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                },
                thumbnail = contact.thumbnail,
                // First letter of the display name, shown when there is no thumbnail
                initials = contact.displayName?.takeIf { it.isNotEmpty() }
                    ?.let { it[0].toString().uppercase(Locale.ROOT) },
            )

            val nameModifier = Modifier.padding(horizontal = 12.dp).constrainAs(nameRef) {
                start.linkTo(avatarRef.end)
                end.linkTo(amountRef.start)
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
                // fillToConstraints makes the name's width exactly the gap between the avatar and
                // the amount, so a long name stays inside that gap instead of overlapping the
                // amount.
                width = Dimension.fillToConstraints
            }
            // The name and the amount use the same rule: the primary text colour when the row is
            // selected, and the quaternary colour otherwise.
            val nameColor = colorResource(
                if (isSelected) R.color.primary_text_color else R.color.quaternary_text_color
            )
            AppText(contactName, 14, 2, nameColor, nameModifier)

            val amountModifier = Modifier.constrainAs(amountRef) {
                end.linkTo(parent.end)
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
            }
            val amountColor = colorResource(
                if (isSelected) R.color.primary_text_color else R.color.quaternary_text_color
            )
            // Right alignment keeps amounts lined up at the end edge across rows.
            AppText(amount, 14, 2, amountColor, amountModifier, textAlign = TextAlign.Right)
        }
    }

    /**
     * This overrides the deprecated framework callback that pairs with the startActivityForResult
     * call in the effect handler above.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code, result code and data are passed on unchanged, so the view model
        // receives the same request code that the StartActivityForResult effect used.
        viewModel.handleViewEvent(
            TxnSplitDetailsEvent.ActivityResult(requestCode, resultCode, data),
        )
    }
}
