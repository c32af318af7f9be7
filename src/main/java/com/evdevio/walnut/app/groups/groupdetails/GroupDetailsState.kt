/*
 * Declares the state of the group details screen, its one-shot effects and the user events it
 * receives.
 */
package com.evdevio.walnut.app.groups.groupdetails

import android.app.Activity
import android.content.Intent
import com.evdevio.walnut.app.components.Contact
import com.evdevio.walnut.app.components.Group

/**
 * What the group details screen shows: the member rows (owner first, self last), the owner's
 * number, the group and whether self owns it, the name shown (empty for a two-person DIRECT
 * group), the banner image and the private flag.
 */
data class GroupDetailsState(
    val contacts: ArrayList<Contact>,
    val number: String,
    val group: Group?,
    val isSelfOwned: Boolean,
    val displayName: String?,
    val imageUrl: String?,
    val isPrivate: Boolean
)

/** One-shot effects of the group details screen. */
sealed class GroupDetailsEffect {
    class ShowToast(val message: String) : GroupDetailsEffect()
    class FinishWithData(val resultCode: Int, val data: Intent?) : GroupDetailsEffect()
    class FinishWithResult(val resultCode: Int) : GroupDetailsEffect()
    /**
     * requestCode is -1 when the sender gives none.
     */
    class LaunchForResult(val intent: Intent, val requestCode: Int = -1) : GroupDetailsEffect()
    /**
     * Both confirmation effects carry the same fields. onConfirm runs when the user picks
     * positiveText. A GroupChangeCallback fits here because it is a () -> Unit.
     */
    class ShowConfirmation(
        val title: String, val message: String?, val positiveText: String, val negativeText: String,
        val onConfirm: () -> Unit
    ) : GroupDetailsEffect()
    class ShowAlternateConfirmation(
        val title: String, val message: String?, val positiveText: String, val negativeText: String,
        val onConfirm: () -> Unit
    ) : GroupDetailsEffect()
}

/** What the user does on the group details screen. */
sealed class GroupDetailsEvent {
    /**
     * Carries the request code, the result code and the data of an activity result; the data may
     * be null.
     */
    class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?) : GroupDetailsEvent()
    object BackPressed : GroupDetailsEvent()
    object EditClicked : GroupDetailsEvent()
    object SettlementClicked : GroupDetailsEvent()
    object AllTransactionsClicked : GroupDetailsEvent()
    /**
     * Unlike the other events, this one carries the Activity itself.
     */
    class ShareClicked(val activity: Activity) : GroupDetailsEvent()
    object DeleteClicked : GroupDetailsEvent()
}
