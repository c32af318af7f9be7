package com.evdevio.walnut.app.pfm.pfmhomescreen.reminders

import android.content.Intent
import com.evdevio.walnut.app.components.ShortSms
import com.evdevio.walnut.app.components.Statement
import com.evdevio.walnut.app.components.Transaction

sealed class HomeLayoutRemindersEffect {
    data class RemindersStartActivityEffect(val intent: Intent, val requestCode: Int) : HomeLayoutRemindersEffect()

    data class RemindersStatementEffect(val statement: Statement) : HomeLayoutRemindersEffect()

    data class RemindersStatementActionEffect(
        val statement: Statement,
        val callback: (Statement) -> Unit
    ) : HomeLayoutRemindersEffect()

    data class RemindersShortSmsEffect(
        val shortSms: ShortSms,
        val text: String,
        val onResult: (Boolean) -> Unit
    ) : HomeLayoutRemindersEffect()

    data class RemindersTransactionEffect(val transaction: Transaction) : HomeLayoutRemindersEffect()

    data class RemindersTransactionActionEffect(val transaction: Transaction) : HomeLayoutRemindersEffect()

    data class RemindersMessageEffect(val message: String) : HomeLayoutRemindersEffect()

    data class RemindersDialogEffect(
        val message: String,
        val actionRes: Int,
        val onAction: () -> Unit
    ) : HomeLayoutRemindersEffect()
}
