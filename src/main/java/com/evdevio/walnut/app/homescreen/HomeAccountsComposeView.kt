/*
 * Hosts the home-screen accounts Compose UI inside an Android View hierarchy. Callers write a
 * HomeLayoutAccountsState into accountsState and assign the four callbacks. Because accountsState
 * is Compose state, each new value recomposes Content, which draws HomeLayoutAccounts only while
 * the state is non-null.
 */
package com.evdevio.walnut.app.homescreen

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.HomeLayoutAccounts
import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.HomeLayoutAccountsState

class HomeAccountsComposeView(context: Context, attrs: AttributeSet?)
    : AbstractComposeView(context, attrs) {
    val accountsState: MutableState<HomeLayoutAccountsState?> = mutableStateOf(null)

    var onAccountClick: ((account: Account) -> Unit)? = null
    var onAccountSelect: ((account: Account) -> Unit)? = null
    var onAccountAction: ((account: Account) -> Unit)? = null
    var onAccountExtra: ((account: Account) -> Unit)? = null

    @Suppress("MemberVisibilityCanBePrivate")
    @Composable
    override fun Content() {
        accountsState.value?.let {
            // Each lambda reads its callback property at click time, so callbacks can be set or
            // replaced after composition, and a null callback drops the event.
            HomeLayoutAccounts(
                accountState = it,
                onAccountClick = { acc -> onAccountClick?.invoke(acc) },
                onAccountSelect = { acc -> onAccountSelect?.invoke(acc) },
                onAction = { acc -> onAccountAction?.invoke(acc) },
                onShowExtra = { acc -> onAccountExtra?.invoke(acc) },
            )
        }
    }
}
