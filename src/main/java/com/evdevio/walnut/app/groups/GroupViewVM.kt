/*
 * Keeps the state for the group view screen, which is set once when the view model is created.
 */
package com.evdevio.walnut.app.groups

import android.app.Application
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.repository.GroupRepository
import com.evdevio.walnut.app.base.BaseViewModel

class GroupViewVM(
    application: Application,
    private val dbHelper: WalnutDatabase,
    private val groupNewRepo: GroupRepository
) : BaseViewModel<GroupViewState, GroupViewEffect, GroupViewEvent>(application) {

    init {
        // The state starts with an empty image URL and a non-private flag, so it is never unset
        // before first use.
        setState(
            GroupViewState(
                imageUrl = "",
                isPrivate = false
            )
        )
    }

}
