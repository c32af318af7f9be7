package com.evdevio.walnut.app.groups

/** The group screen's banner: its picture and whether the group is private. */
data class GroupViewState(
    val imageUrl: String?,
    val isPrivate: Boolean
)

/** The group screen's view model sends no effects. */
sealed class GroupViewEffect

/** The group screen sends its view model no events. */
sealed class GroupViewEvent
