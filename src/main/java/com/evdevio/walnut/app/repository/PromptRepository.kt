/*
 * Supplies the prompts section of the home. Each bind and each Reload reads the notifications
 * currently stored through DBHelper.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.components.Notification
import com.evdevio.walnut.app.db.DBHelper

/** The program's notifications, shown as prompts on the home. */
data class PromptState(val prompts: List<Notification>)

sealed class PromptEvent {
    object Reload : PromptEvent()
}

class PromptRepository(context: Context) : HomeSectionRepository<PromptState, PromptEvent>(context) {
    override suspend fun loadState() = PromptState(DBHelper.getInstance(context).notifications)
}
