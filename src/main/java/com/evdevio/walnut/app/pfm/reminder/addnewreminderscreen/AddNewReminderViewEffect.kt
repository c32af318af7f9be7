package com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen

import android.content.Intent
import java.util.Calendar

sealed class AddNewReminderViewEffect {
    data class ShowDatePicker(val calendar: Calendar, val minDate: Calendar?, val maxDate: Calendar?) : AddNewReminderViewEffect()

    object NavigateBack : AddNewReminderViewEffect()

    data class ShowDialog(val message: String, val positiveText: String, val negativeText: String) : AddNewReminderViewEffect()

    object Finish : AddNewReminderViewEffect()

    data class SetResult(val resultCode: Int, val intent: Intent?) : AddNewReminderViewEffect()

    data class StartActivity(val intent: Intent, val requestCode: Int) : AddNewReminderViewEffect()

    data class ShowToast(val message: String) : AddNewReminderViewEffect()

    /** The kinds of reminder to choose from, names with their icons. */
    data class ShowBillTypes(val names: List<String>, val resIds: List<Int>) : AddNewReminderViewEffect()
}
