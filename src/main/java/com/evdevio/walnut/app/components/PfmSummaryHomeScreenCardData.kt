/*
 * Carries formatted current-month spend and income strings, plus an Android view visibility value
 * that defaults to GONE.
 */
package com.evdevio.walnut.app.components

import android.view.View

data class PfmSummaryHomeScreenCardData(
    val currentMonthTotalSpendFormatted: String = "",
    val currentMonthTotalIncomeFormatted: String = "",
    val hideIncomeImgVisibility: Int = View.GONE
)
