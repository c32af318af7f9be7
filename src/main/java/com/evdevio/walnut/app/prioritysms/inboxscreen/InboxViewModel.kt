/*
 * loadInbox reads the priority and low-priority senders on the calling thread and turns each one
 * into a Sender row. It then pushes a fixed run of InboxModel events into a replaying subject:
 * Loading, then Cleared, then either Empty or a header row followed by one SenderLoaded per
 * sender. The subject keeps every event. A late subscriber therefore replays earlier loads as
 * well, and each load's Cleared marks where its own rows begin.
 */
package com.evdevio.walnut.app.prioritysms.inboxscreen

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.Sender
import com.evdevio.walnut.app.db.DBHelper
import com.evdevio.walnut.app.prioritysms.components.SmsUtil
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

/** What the inbox shows while it loads its senders. */
sealed class InboxModel {
    object Loading : InboxModel()
    /** The list is emptied before a load fills it again. */
    object Cleared : InboxModel()
    object Empty : InboxModel()
    class SenderLoaded(val sender: Sender) : InboxModel()
}

/**
 * The business SMS inbox: every sender of priority and low-priority SMS (an account of type 98
 * only when Walnut is the default SMS app), newest first, after a header row.
 */
class InboxViewModel(application: Application) : AndroidViewModel(application) {
    // Replayed, so a subscriber that attaches on another thread after a load still gets all of it.
    private val models = ReplaySubject.create<InboxModel>()

    /**
     * Typed as a plain Observable, so callers subscribe to it rather than push into the subject.
     */
    val inboxModels: Observable<InboxModel> = models

    fun loadInbox(context: Context) {
        models.onNext(InboxModel.Loading)
        val isDefaultSmsApp = SmsUtil.isDefaultSmsApp(context)
        val senders = DBHelper.getInstance(context).getPriorityLowPrioritySenders(context, -1)
            .filter { isDefaultSmsApp || it.account.type != 98 }
            .map { priority ->
                Sender().apply {
                    // Data rows get type 4 and the header row gets type 0.
                    type = 4
                    accountUUID = priority.account.uuid
                    sender = priority.account.displayName
                    senderName = priority.accountRefName
                    account = priority.account
                    date = priority.mostRecent.date.time
                    unreadCnt = priority.unreadCnt
                    description = priority.mostRecent.body
                    mostRecentSMS = priority.mostRecent
                    color = R.color.colorPrimaryDark
                }
            }
        // Cleared is sent only after the read and filtering finish. Between Loading and Cleared, a
        // consumer still holds the previous load's rows.
        models.onNext(InboxModel.Cleared)
        if (senders.isEmpty()) {
            models.onNext(InboxModel.Empty)
            return
        }
        // The header is emitted only when at least one sender exists, and always ahead of the
        // senders. It is a bare Sender with only its type set here.
        models.onNext(InboxModel.SenderLoaded(Sender().apply { type = 0 }))
        senders.forEach { models.onNext(InboxModel.SenderLoaded(it)) }
    }
}
