package com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen

/**
 * What the reminder editor shows. isCredit picks the kind of reminder: a bill to pay (bill types
 * 1-6) or money to receive (types 10-12). repeatCycle is the repeat count the reminder account
 * stores (0 none, 1 monthly, 2 quarterly, 3 half-yearly, 4 yearly).
 */
data class AddNewReminderViewState(
    val amount: String = "",
    val isCredit: Boolean = true,
    val billTypeId: Int = 1,
    val repeatCycle: Int = 0,
    val dateText: String = "",
    val reminderNameError: String? = null,
    val reminderName: String = "",
    val reminderNameHint: String = ""
)
