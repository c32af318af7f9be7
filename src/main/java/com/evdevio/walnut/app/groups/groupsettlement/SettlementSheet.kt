/*
 * A dialog fragment that shows the settle sheet for the contact in the settlement view model's
 * state and sends a reminder from it. It reads the title and amount once, when the view is
 * created. On any dismissal it tells the view model to clear the settle contact.
 */
package com.evdevio.walnut.app.groups.groupsettlement

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.evdevio.walnut.app.R
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * The settle sheet of the contact the settlement screen opened: who and how much, and a reminder
 * with an optional message. Closing it clears the contact from the screen's state.
 */
class SettlementSheet : AppCompatDialogFragment() {
    /**
     * The cast fails unless the host is GroupSettlementActivity.
     */
    private val activity get() = requireActivity() as GroupSettlementActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bsd_settle_reminder, container, false)
        val state = activity.viewModel.currentState()
        view.findViewById<TextView>(R.id.bsdSettleTitle).text = state.contactTitle
        view.findViewById<TextView>(R.id.bsdSettleAmount).text = state.settleForAmount
        val message = view.findViewById<EditText>(R.id.bsdSettleMessage)
        view.findViewById<View>(R.id.bsdSettleSend).setOnClickListener {
            activity.viewModel.handleViewEvent(SettlementViewEvent.SendReminder(message.text.toString()))
            // dismiss() leads to onDismiss, so a send is always followed by DismissSettle.
            dismiss()
        }
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The activity's reference is cleared only if it still points at this sheet, so dismissing
        // an older sheet leaves a newer one in place.
        if (activity.sheet === this) activity.sheet = null
        activity.viewModel.handleViewEvent(SettlementViewEvent.DismissSettle)
    }
}

/** The screen holds a second settle sheet under this name. */
typealias SecondSettlementSheet = SettlementSheet
