/*
 * Effects the home groups section can ask of its screen: start an activity for a result, or do
 * nothing.
 */
package com.evdevio.walnut.app.groups.home

import android.content.Intent

sealed class HomeLayoutGroupsEffect {
    data class GroupsStartActivityEffect(val intent: Intent, val requestCode: Int) : HomeLayoutGroupsEffect()

    /** The groups were read again; nothing for the screen to do. */
    object GroupsNoopEffect : HomeLayoutGroupsEffect()
}
