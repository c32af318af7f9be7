package com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen

import android.content.Intent
import java.util.Calendar

sealed class AddNewReminderAction {
    /** The screen opened; [action] is its intent's action ("recurringTxn" for a recurring spend). */
    data class Init(val action: String?) : AddNewReminderAction()

    data class SaveClicked(val amount: String, val reminderName: String) : AddNewReminderAction()

    data class DateSelected(val date: Calendar?) : AddNewReminderAction()

    data class BillTypeSelected(val position: Int, val reminderName: String, val amount: String) : AddNewReminderAction()

    data class RepeatCycleSelected(val position: Int, val reminderName: String, val amount: String) : AddNewReminderAction()

    object CreditSwitchClicked : AddNewReminderAction()

    object DebitSwitchClicked : AddNewReminderAction()

    object DateContainerClicked : AddNewReminderAction()

    /** Saving was confirmed on leaving the screen. */
    object OkPageExit : AddNewReminderAction()

    data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?) : AddNewReminderAction()

    object SaveInstanceState : AddNewReminderAction()

    data class BackPressed(val reminderName: String, val amount: String) : AddNewReminderAction()
}
