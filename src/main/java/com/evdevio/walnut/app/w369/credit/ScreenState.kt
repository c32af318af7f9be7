/*
 * The three actions carry no data, so each is a single object compared by identity.
 */
package com.evdevio.walnut.app.w369.credit

/** The credit tab's state: whether it is loading. */
data class ScreenState(val isLoading: Boolean)

/** What the credit tab tells its view model. */
sealed class ShopFragAction {
    object Back : ShopFragAction()
    object NavigateToActivity : ShopFragAction()
    object Close : ShopFragAction()
}
