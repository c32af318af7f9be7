/*
 * Draws the accounts section from its state as a plain column of rows and leaves every action to
 * the four callbacks passed in, so the composable keeps no state of its own. Each callback
 * receives the Account its row was drawn for.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.accounts

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevio.walnut.app.components.Account

/**
 * The home screens' accounts section: one row an account (tap opens it, a long press selects it),
 * with its actions and its extra details a tap away. Nothing shows while [HomeLayoutAccountsState.showAccounts] is off.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeLayoutAccounts(
    accountState: HomeLayoutAccountsState,
    onAccountClick: (Account) -> Unit,
    onAccountSelect: (Account) -> Unit,
    onAction: (Account) -> Unit,
    onShowExtra: (Account) -> Unit,
) {
    if (!accountState.showAccounts) return
    Column(Modifier.fillMaxWidth()) {
        // One row per account, in list order; an empty list draws an empty column.
        accountState.accounts.forEach { account ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(onClick = { onAccountClick(account) }, onLongClick = { onAccountSelect(account) })
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // Weight 1 gives the name column whatever width the two buttons leave, which keeps
                // the buttons at the row's end.
                Column(Modifier.weight(1f)) {
                    // Falls back from the display name to the name, then to an empty string.
                    Text(account.displayName ?: account.name ?: "")
                    Text(account.displayPan ?: "")
                }
                // Each button takes its own tap, apart from the row's tap and long press.
                TextButton(onClick = { onShowExtra(account) }) { Text("…") }
                TextButton(onClick = { onAction(account) }) { Text("⋮") }
            }
        }
    }
}
