/*
 * The one event the accounts section takes from its screen.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.accounts

sealed class HomeLayoutAccountsEvent {
    /** Reads the accounts again. */
    object Refresh : HomeLayoutAccountsEvent()
}
