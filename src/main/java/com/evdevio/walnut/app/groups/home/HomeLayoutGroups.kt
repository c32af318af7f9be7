/*
 * Lists the home screen's groups as tappable text rows, one per entry of
 * HomeLayoutGroupsState.groups, and hands the tapped Group to the caller.
 */
package com.evdevio.walnut.app.groups.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevio.walnut.app.components.Group

/** The home screens' groups section: one row a group, a tap opens it. */
@Composable
fun HomeLayoutGroups(groupState: HomeLayoutGroupsState, onGroupClick: (Group) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        groupState.groups.forEach { group ->
            Text(
                group.name ?: "",
                Modifier
                    .fillMaxWidth()
                    .clickable { onGroupClick(group) }
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            )
        }
    }
}
