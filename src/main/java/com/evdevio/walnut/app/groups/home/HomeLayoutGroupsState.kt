package com.evdevio.walnut.app.groups.home

import com.evdevio.walnut.app.components.Group

/** The groups section of the home screens: the groups it lists. */
data class HomeLayoutGroupsState(
    val groups: List<Group> = emptyList()
)
