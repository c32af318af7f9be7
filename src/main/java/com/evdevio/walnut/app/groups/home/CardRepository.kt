/*
 * Builds the home screen's groups section state by reading every group from the database helper in
 * loadState.
 */
package com.evdevio.walnut.app.groups.home

import android.content.Context
import com.evdevio.walnut.app.db.DBHelper
import com.evdevio.walnut.app.repository.HomeSectionRepository

/** The home screen's groups section: the groups kept. */
class CardRepository(context: Context) : HomeSectionRepository<HomeLayoutGroupsState, HomeLayoutGroupsEvent>(context) {
    override suspend fun loadState() = HomeLayoutGroupsState(DBHelper.getInstance(context).groups)
}
