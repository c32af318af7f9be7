package com.evdevio.walnut.app.w369.paylater

import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp

/** What the pay-later tab shows. */
data class PayLaterViewState(val content: PayLaterContentState)

/**
 * The pay-later apps that have a bill; whether the apps are still loading, and whether the user's
 * bill is still being fetched (before any fetch of the apps has succeeded).
 */
data class PayLaterContentState(
    val appsWithBill: List<PayLaterApp> = emptyList(),
    val isAppsLoading: Boolean = true,
    val isWalavaniaFetchingBill: Boolean = false,
)
