/*
 * Events the home screen sends to its groups section: read the groups again, or the section
 * showing or hiding.
 */
package com.evdevio.walnut.app.groups.home

sealed class HomeLayoutGroupsEvent {
    /** Reads the groups again. */
    object Refresh : HomeLayoutGroupsEvent()

    /** The section came into view. */
    object Visible : HomeLayoutGroupsEvent()

    /** The section went out of view. */
    object Hidden : HomeLayoutGroupsEvent()
}
