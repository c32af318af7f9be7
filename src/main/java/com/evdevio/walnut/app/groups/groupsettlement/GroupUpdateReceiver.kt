/*
 * Refreshes the settlement view model when a group update broadcast arrives.
 */
package com.evdevio.walnut.app.groups.groupsettlement

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evdevio.walnut.app.database.WalnutDatabase

/** On a group update broadcast, reads the group again and rebuilds the settlement screen's state. */
class GroupUpdateReceiver(
    private val viewModel: GroupSettlementVM,
    private val dbHelper: WalnutDatabase
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The group is reassigned first, so buildState works from the row just read.
        viewModel.group = dbHelper.getGroup(viewModel.groupId)
        viewModel.buildState()
    }
}
