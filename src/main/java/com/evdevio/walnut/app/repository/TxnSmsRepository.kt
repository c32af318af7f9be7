/*
 * Opens the message a transaction came from in SmsViewActivity, and copies text to the system
 * clipboard.
 */
package com.evdevio.walnut.app.repository

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.prioritysms.views.SmsViewActivity

/** The message a transaction was read from. */
object TxnSmsRepository {

    /** Shows the transaction's message; a transaction not read from a message has none to show. */
    @JvmStatic
    fun openTxnSms(context: Context, txn: Transaction?) {
        if (txn == null || txn.smsId <= 0) return
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application context,
        // start the screen.
        context.startActivity(SmsViewActivity.launchIntent(context, txn.smsId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A null text copies an empty string, under the clip label "Walnut".
        clipboard.setPrimaryClip(ClipData.newPlainText("Walnut", text ?: ""))
    }
}
