/*
 * Hosts the home-screen groups Compose UI inside an Android View hierarchy. Writing groupsState
 * recomposes the view and draws HomeLayoutGroups, and nothing is drawn while it is null.
 */
package com.evdevio.walnut.app.homescreen

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.groups.home.HomeLayoutGroupsState
import com.evdevio.walnut.app.groups.home.HomeLayoutGroups

class HomeGroupsComposeView(context: Context, attrs: AttributeSet?)
    : AbstractComposeView(context, attrs) {
    val groupsState: MutableState<HomeLayoutGroupsState?> = mutableStateOf(null)

    var onGroupClick: ((group: Group) -> Unit)? = null

    @Suppress("MemberVisibilityCanBePrivate")
    @Composable
    override fun Content() {
        groupsState.value?.let {
            // onGroupClick is read at click time, so it can be set late, and while it is null,
            // clicks are ignored.
            HomeLayoutGroups(
                groupState = it,
                onGroupClick = { grp -> onGroupClick?.invoke(grp) },
            )
        }
    }
}
