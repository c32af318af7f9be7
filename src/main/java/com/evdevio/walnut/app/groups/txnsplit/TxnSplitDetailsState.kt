/*
 * Holds the state, effects and events of the split expense details screen. TxnSplitDetailsState
 * carries ready-made display strings and two SnapshotStateLists of share rows. MemberSplitItem is
 * used for group members and NonMemberSplitItem for other numbers. Both build a ContactInfo for
 * the shared SplitItem base. Events go from the screen to its view model, and effects come back to
 * the screen.
 */
package com.evdevio.walnut.app.groups.txnsplit

import android.content.Intent
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evdevio.walnut.app.components.ContactInfo
import com.evdevio.walnut.app.components.Group

/**
 * One split expense: where and when, who paid, the amount, whether self may edit it, the
 * transaction it came from (txtId, when there is one), and each person's share.
 */
data class TxnSplitDetailsState(
    val canEdit: Boolean,
    val placeName: String,
    val txtId: Long?,
    val dateTxt: String,
    val payerName: String,
    val amountTxt: String,
    val memberSplits: SnapshotStateList<MemberSplitItem>,
    val nonMemberSplits: SnapshotStateList<NonMemberSplitItem>
)

/** A person's share of the split, as a row: the contact, the name shown and the amount. */
abstract class SplitItem(val contact: ContactInfo) {
    /**
     * Starts empty and selected, since SplitItem sets no amount of its own; whoever builds the
     * rows fills it in.
     */
    var amount: String = ""
    var isSelected: Boolean = true
    /**
     * Falls back from the display name to the phone number, then to an empty string. A
     * NonMemberSplitItem, built with only phoneNo, therefore shows its number.
     */
    val contactName: String get() = contact.displayName ?: contact.phoneNo ?: ""
}

/** The share of a group member. */
class MemberSplitItem(member: Group.GroupMember) : SplitItem(ContactInfo().apply {
    phoneNo = member.number
    displayName = member.name
})

/** The share of a number that is not (or no longer) in the group. */
class NonMemberSplitItem(mobileNumber: String?) : SplitItem(ContactInfo().apply { phoneNo = mobileNumber })

sealed class TxnSplitDetailsEffect {
    class ShowToast(val message: String) : TxnSplitDetailsEffect()
    class FinishWithResult(val resultCode: Int, val data: Intent?) : TxnSplitDetailsEffect()
    class Finish(val data: Intent?) : TxnSplitDetailsEffect()
    class StartActivityForResult(val intent: Intent, val requestCode: Int) : TxnSplitDetailsEffect()
    // Carries the action to run on confirmation as onConfirm, next to the dialog's texts.
    class ShowConfirmation(
        val title: String, val message: String?, val positiveText: String, val negativeText: String,
        val onConfirm: () -> Unit
    ) : TxnSplitDetailsEffect()
}

/** What the user does on the split details screen. */
sealed class TxnSplitDetailsEvent {
    object Close : TxnSplitDetailsEvent()
    object EditClicked : TxnSplitDetailsEvent()
    /**
     * Brings a started activity's request code, result code and data back to the view model as an
     * event.
     */
    class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?) : TxnSplitDetailsEvent()
    object ViewTransaction : TxnSplitDetailsEvent()
    object DeleteClicked : TxnSplitDetailsEvent()
}
