/*
 * Connects the reminders section to the home screen. Each HomeLayoutRemindersEffect is mapped
 * one-to-one onto a PfmEffect, then emitted through the shared PfmFragVM.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.pfm.pfmhomescreen.reminders.HomeLayoutRemindersEffect

internal class RemindersEffectHandler(
    private val viewModel: PfmFragVM
) : (HomeLayoutRemindersEffect) -> Unit {

    override fun invoke(e: HomeLayoutRemindersEffect) {
        // Every branch passes its payload on unchanged. Callbacks such as callback, onResult and
        // onAction travel inside the PfmEffect, so whatever consumes the effect is what ends up
        // invoking them.
        val effect = when (e) {
            is HomeLayoutRemindersEffect.RemindersStartActivityEffect ->
                PfmEffect.StartActivityEffect(e.intent, e.requestCode)
            is HomeLayoutRemindersEffect.RemindersStatementEffect ->
                PfmEffect.ShowStatementEffect(e.statement)
            is HomeLayoutRemindersEffect.RemindersStatementActionEffect ->
                PfmEffect.ShowStatementActionEffect(e.statement, e.callback)
            is HomeLayoutRemindersEffect.RemindersShortSmsEffect ->
                PfmEffect.ShowShortSmsEffect(e.shortSms, e.text, e.onResult)
            is HomeLayoutRemindersEffect.RemindersTransactionEffect ->
                PfmEffect.ShowTransactionEffect(e.transaction)
            is HomeLayoutRemindersEffect.RemindersTransactionActionEffect ->
                PfmEffect.TransactionActionEffect(e.transaction)
            is HomeLayoutRemindersEffect.RemindersMessageEffect ->
                PfmEffect.ShowMessageEffect(e.message)
            is HomeLayoutRemindersEffect.RemindersDialogEffect ->
                PfmEffect.ShowReminderEffect(e.message, e.actionRes, e.onAction)
        }

        viewModel.sendEffect(effect)
    }
}
