package com.evdevio.walnut.app.pfm.pfmhomescreen.spends

sealed class HomeLayoutSpendsEvent {
    /** Reads this month's spends again. */
    object Refresh : HomeLayoutSpendsEvent()
}
