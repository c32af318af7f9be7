/*
 * Shows a group's details screen in Compose: a banner image, the group name, a card listing the
 * members, and a card of actions for settlements, transactions, inviting, and deleting or leaving
 * the group. Taps, back presses and activity results become GroupDetailsEvent values sent to the
 * view model through onViewEvent. The view model answers with GroupDetailsEffect values, which
 * handleEffect turns into toasts, confirmation sheets, launched activities or finishing with a
 * result. The layout is drawn only from GroupDetailsState. isSelfOwned picks the toolbar edit
 * action and the last action row, and isPrivate picks the banner pattern and the lock badge.
 */
package com.evdevio.walnut.app.groups.groupdetails

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.repository.GroupRepository
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evdevio.walnut.app.base.BaseComposeActivity
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.evdevio.walnut.app.GroupViewActivity
import com.evdevio.walnut.app.groups.R
import com.evdevio.walnut.app.repository.CurrentUserProvider
import com.evdevio.walnut.app.utility.appClickable
import com.evdevio.walnut.app.customviews.AppIcon
import com.evdevio.walnut.app.utility.AppText
import com.evdevio.walnut.app.customviews.AppToolbar
import com.evdevio.walnut.app.customviews.ConfirmationBottomSheet
import com.evdevio.walnut.app.customviews.ContactAvatar
import com.evdevio.walnut.app.utility.TextUtils2
import java.io.Serializable

class GroupDetailsActivity :
    BaseComposeActivity<GroupDetailsState,
            GroupDetailsEffect,
            GroupDetailsEvent,
            GroupDetailsActVM>() {

    companion object {
        @JvmStatic
        fun createIntent(activity: GroupViewActivity, groupId: Long): Intent {
            return Intent(activity, GroupDetailsActivity::class.java)
                .apply {
                    putExtra("GroupId", groupId)
                    // The cast to Serializable? makes Kotlin choose the Serializable overload of
                    // putExtra, since a bare null fits several overloads. The "Contact" key is
                    // stored with a null value.
                    putExtra("Contact", null as Serializable?)
                    putExtra("Origin", "GroupViewActivity")
                    putExtra("Action", "EditGroup")
                }
        }
    }

    /**
     * The view model is created lazily on first access and kept across configuration changes.
     * createSavedStateHandle works inside initializer because the activity supplies its intent
     * extras as the handle's default values. This is how the extras from createIntent reach
     * GroupDetailsActVM.
     */
    override val viewModel: GroupDetailsActVM by viewModels {
        viewModelFactory {
            initializer {
                GroupDetailsActVM(application, createSavedStateHandle(), GroupRepository(application),
                    AnalyticsTracker.getEventsManager(application))
            }
        }
    }

    /**
     * Maps each one-off effect from the view model to a platform action. The when is exhaustive
     * only if GroupDetailsEffect is sealed, so a new effect type needs a branch here.
     */
    private fun handleEffect(effect: GroupDetailsEffect) {
        when (effect) {
            is GroupDetailsEffect.ShowToast -> {
                Toast.makeText(this, effect.message, Toast.LENGTH_SHORT).show()
            }
            is GroupDetailsEffect.FinishWithData -> {
                // setResult must come before finish so the caller's onActivityResult receives this
                // resultCode and data. FinishWithResult below does the same without a data intent.
                setResult(effect.resultCode, effect.data)
                finish()
            }
            is GroupDetailsEffect.FinishWithResult -> {
                setResult(effect.resultCode)
                finish()
            }
            is GroupDetailsEffect.LaunchForResult -> {
                // The result of the launched screen comes back through onActivityResult below with
                // this same requestCode, and from there it returns to the view model.
                startActivityForResult(effect.intent, effect.requestCode)
            }
            is GroupDetailsEffect.ShowConfirmation -> {
                // The negative button has an empty handler. onConfirm runs only when the positive
                // button is pressed, so the view model gets no signal when the user cancels.
                val dialog = ConfirmationBottomSheet.newInstance(effect.title, effect.message, true)
                dialog.setNegativeButton(effect.negativeText) {}
                dialog.setPositiveButton(effect.positiveText) { effect.onConfirm() }
                dialog.show(supportFragmentManager, "ConfirmationBSD")
            }
            is GroupDetailsEffect.ShowAlternateConfirmation -> {
                // Handled exactly like ShowConfirmation, with the same sheet, buttons and fragment
                // tag. The two effect types differ only in how the view model uses them.
                val dialog = ConfirmationBottomSheet.newInstance(effect.title, effect.message, true)
                dialog.setNegativeButton(effect.negativeText) {}
                dialog.setPositiveButton(effect.positiveText) { effect.onConfirm() }
                dialog.show(supportFragmentManager, "ConfirmationBSD")
            }
        }
    }

    /**
     * Every result is forwarded unfiltered, after super, as an ActivityResult event. The view
     * model tells the flows apart by requestCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.onViewEvent(GroupDetailsEvent.ActivityResult(requestCode, resultCode, data))
    }

    /**
     * Called with each new view state. The base content comes first, then the effect collector is
     * hooked to handleEffect, and then the screen is laid out from viewState.
     */
    @Composable
    override fun ComposeViewState(viewState: GroupDetailsState) {

        super.ComposeViewState(viewState)

        CollectEffects { effect -> handleEffect(effect) }

        // Status bar color sync
        val statusBarColor = colorResource(R.color.groups_screen_background).toArgb()
        val view = LocalView.current
        // Keyed on the color value, so the window's status bar is set again only when the resolved
        // color changes, not on every recomposition. The cast assumes the view's context is the
        // Activity itself.
        LaunchedEffect(statusBarColor) {
            (view.context as Activity).window.statusBarColor = statusBarColor
        }

        val groupsScreenColor = colorResource(R.color.groups_screen_background)

        Scaffold(
            topBar = {
                AppToolbar(
                    navigationIcon = R.drawable.ic_arrow_back_new,
                    onNavigationClick = {
                        viewModel.onViewEvent(GroupDetailsEvent.BackPressed)
                    },
                    navigationModifier = Modifier
                        .padding(horizontal = 8.dp)
                        .background(colorResource(R.color.back_arrow_background), CircleShape)
                        .size(32.dp)
                        .padding(4.dp),
                    navigationColorFilter = ColorFilter.tint(colorResource(R.color.back_arrow_color)),
                    title = stringResource(id = R.string.group_details),
                    actionIcon = if (viewState.isSelfOwned) R.drawable.ic_edit else null,
                    actionModifier = Modifier
                        .padding(start = 8.dp, end = 12.dp)
                        .background(colorResource(R.color.back_arrow_background), CircleShape)
                        .size(32.dp)
                        .padding(4.dp),
                    actionColorFilter = ColorFilter.tint(colorResource(R.color.back_arrow_color)),
                    onActionClick = {
                        viewModel.onViewEvent(GroupDetailsEvent.EditClicked)
                    }
                )
            },
            backgroundColor = groupsScreenColor

        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // The whole body scrolls as one column. The member list below is a plain forEach
                // rather than a lazy list, so every contact row is composed at once.
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {

                    // Group banner: image loaded from the view state, pattern as placeholder and fallback
                    Box(
                        modifier = Modifier
                            .padding(
                                start = 16.dp,
                                top = dimensionResource(R.dimen.vertical_card_top_margin),
                                end = 16.dp
                            )
                            .height(240.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(colorResource(R.color.private_group_background_color))
                            .paint(
                                rememberAsyncImagePainter(
                                    model = ImageRequest.Builder(LocalContext.current)
                                        .data(viewState.imageUrl)
                                        .build(),
                                    placeholder = painterResource(
                                        if (viewState.isPrivate) R.drawable.private_group_pattern1
                                        else R.drawable.public_group_pattern1
                                    ),
                                    error = painterResource(
                                        if (viewState.isPrivate) R.drawable.private_group_pattern1
                                        else R.drawable.public_group_pattern1
                                    )
                                ),
                                contentScale = ContentScale.Crop
                            )
                            .padding(16.dp)
                            .fillMaxWidth()
                    ) {
                        // Private groups get a circular lock badge in the banner's top-end corner.
                        // Public groups show only the banner.
                        if (viewState.isPrivate) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(colorResource(R.color.grey63)),
                                contentAlignment = Alignment.Center
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.ic_action_private_dark),
                                    contentDescription = "Private group image",
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(CircleShape),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                    }

                    val groupName = viewState.displayName
                    // The name line is skipped unless TextUtils2.isNotEmpty accepts it, so no
                    // padded blank line is left under the banner.
                    if (TextUtils2.isNotEmpty(groupName)) {
                        AppText(
                            groupName.toString(), 22, 2,
                            colorResource(R.color.secondary_text_color),
                            Modifier
                                .padding(16.dp)
                                .align(Alignment.CenterHorizontally)
                        )
                    }

                    AppText(
                        stringResource(R.string.members1), 17, 2,
                        colorResource(R.color.primary_text_color),
                        Modifier.padding(16.dp),
                        true
                    )

                    Column(
                        modifier = Modifier
                            .padding(bottom = 16.dp)
                            .padding(horizontal = 16.dp)
                            .background(
                                colorResource(R.color.group_background_level1),
                                RoundedCornerShape(24.dp)
                            )
                            .fillMaxWidth()
                    ) {
                        // One row per contact, in the order held by viewState.contacts. The label
                        // is built in steps: display name, then the "you" replacement, then the
                        // owner suffix.
                        viewState.contacts.forEach {

                            Row(modifier = Modifier.padding(16.dp)) {

                                // The avatar initial is the first character of the display name,
                                // uppercased. For example, "ravi" gives "R". A null display name
                                // gives null initials.
                                val profileLabel =
                                    it.displayName?.let { name -> name[0].toString().uppercase() }

                                ContactAvatar(thumbnail = it.thumbnail, initials = profileLabel)

                                var contactName = it.displayName

                                // The comparison is an exact string match against the current
                                // user's number, so the same number written in another format is
                                // not recognised as self. getSelfNumber is called once per contact
                                // on each recomposition.
                                if (it.phoneNo.equals(CurrentUserProvider.getSelfNumber(this@GroupDetailsActivity))) {
                                    contactName = stringResource(com.evdevio.walnut.app.customviews.R.string.you)
                                }

                                // The owner suffix is appended after the self check. So when the
                                // current user owns the group, the label is the "you" string
                                // followed by the owner string.
                                if (viewState.number == it.phoneNo) {
                                    contactName += stringResource(R.string.owner)
                                }

                                Column {
                                    AppText(
                                        contactName, 14, 2,
                                        colorResource(R.color.primary_text_color),
                                        Modifier.padding(start = 16.dp)
                                    )

                                    AppText(
                                        it.phoneNo, 12, 2,
                                        colorResource(R.color.secondary_text_color),
                                        Modifier.padding(start = 16.dp)
                                    )
                                }
                            }

                            if (!it.phoneNo.equals(viewState.contacts.first().phoneNo))
                                Divider(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = colorResource(R.color.groups_screen_background),
                                    thickness = 1.dp
                                )

                        }
                    }

                    // The action card. Each row only sends an event, and the view model decides
                    // what happens through the effects handled above.
                    Column(
                        modifier = Modifier
                            .padding(16.dp)
                            .background(
                                colorResource(R.color.group_background_level1),
                                RoundedCornerShape(24.dp)
                            )
                            .fillMaxWidth()
                    ) {
                        SettingsRow(
                            Modifier,
                            iconRes = R.drawable.ic_settlement,
                            iconColor = R.color.primary_text_color,
                            titleText = stringResource(R.string.settlements),
                            titleColor = R.color.primary_text_color,
                            trailingIcon = R.drawable.ic_arrow_right,
                            trailingColor = R.color.secondary_text_color,
                            onClick = {
                                viewModel.onViewEvent(GroupDetailsEvent.SettlementClicked)
                            }
                        )
                        Divider(modifier = Modifier.fillMaxWidth(), color = colorResource(R.color.groups_screen_background), thickness = 1.dp)
                        SettingsRow(
                            Modifier,
                            iconRes = R.drawable.ic_transactions,
                            iconColor = R.color.primary_text_color,
                            titleText = stringResource(R.string.transactions),
                            titleColor = R.color.primary_text_color,
                            trailingIcon = R.drawable.ic_arrow_right,
                            trailingColor = R.color.secondary_text_color,
                            onClick = {
                                viewModel.onViewEvent(GroupDetailsEvent.AllTransactionsClicked)
                            }
                        )
                        Divider(modifier = Modifier.fillMaxWidth(), color = colorResource(R.color.groups_screen_background), thickness = 1.dp)
                        // The activity itself travels in the event, so the view model can start
                        // sharing from a real context.
                        SettingsRow(
                            Modifier,
                            iconRes = R.drawable.ic_share,
                            iconColor = R.color.primary_text_color,
                            titleText = stringResource(R.string.invite_members),
                            titleColor = R.color.primary_text_color,
                            trailingIcon = null,
                            trailingColor = null,
                            onClick = {
                                viewModel.onViewEvent(GroupDetailsEvent.ShareClicked(this@GroupDetailsActivity))
                            }
                        )

                        Divider(modifier = Modifier.fillMaxWidth(), color = colorResource(R.color.groups_screen_background), thickness = 1.dp)

                        // Owners see a delete icon and non-owners a leave icon. Both versions of
                        // the row send the same DeleteClicked event, and the view model tells the
                        // cases apart.
                        val itemResId = if (viewState.isSelfOwned) {
                            R.drawable.ic_delete_option
                        } else {
                            R.drawable.ic_leave_group
                        }

                        val itemText = if (viewState.isSelfOwned) {
                            R.string.delete_group
                        } else {
                            R.string.leave_group
                        }
                        SettingsRow(
                            Modifier,
                            iconRes = itemResId,
                            iconColor = R.color.group_red_color,
                            titleText = stringResource(itemText),
                            titleColor = R.color.group_red_color,
                            trailingIcon = null,
                            trailingColor = null,
                            onClick = {
                                viewModel.onViewEvent(GroupDetailsEvent.DeleteClicked)
                            }
                        )
                    }
                }
            }
        }

        // Enabled from the start, so system back goes to the view model as BackPressed, like the
        // toolbar arrow, instead of finishing the activity directly.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                viewModel.onViewEvent(GroupDetailsEvent.BackPressed)
            }
        }
        // Registered with the activity as lifecycle owner, so the dispatcher removes the callback
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

    }

    /**
     * A full-width tappable row with a tinted leading icon, a title and an optional trailing icon.
     * The color parameters are resource ids, resolved through colorResource or passed to AppIcon
     * as tint resources, not color values.
     */
    @Composable
    fun SettingsRow(
        modifier: Modifier = Modifier,
        iconRes: Int,
        iconColor: Int,
        titleText: CharSequence,
        titleColor: Int,
        trailingIcon: Int?,
        trailingColor: Int?,
        onClick: () -> Unit
    ) {
        // appClickable is applied before padding, so the padded area is part of the touch target.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .appClickable { onClick() }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Leading icon
            AppIcon(iconRes = iconRes, tintRes = iconColor, size = 20, circular = false)

            // Title
            AppText(
                titleText, 14, 2,
                colorResource(titleColor),
                Modifier.padding(start = 16.dp)
            )

            // Trailing icon (optional), pushed to the end of the row
            if (trailingIcon != null) {
                // The weighted spacer takes all leftover width, pushing the trailing icon to the
                // row's end. Rows without a trailing icon get no spacer, so their title stays
                // directly beside the leading icon.
                Spacer(Modifier.weight(1f))
                AppIcon(iconRes = trailingIcon, tintRes = trailingColor, size = 24, circular = false)
            }
        }
    }

}
