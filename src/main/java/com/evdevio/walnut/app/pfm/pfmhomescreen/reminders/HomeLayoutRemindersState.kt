package com.evdevio.walnut.app.pfm.pfmhomescreen.reminders

import com.evdevio.walnut.app.components.ShortSms

/** The reminders section of the PFM home: the bills and reminders it lists. */
data class HomeLayoutRemindersState(
    val reminders: List<ShortSms> = emptyList()
)
