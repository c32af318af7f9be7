package com.evdevio.walnut.app.pfm

import com.evdevio.walnut.app.pfm.chartscreen.TrendsActVM
import com.github.mikephil.charting.utils.ValueFormatter

/** The amount over a spends bar; none over an empty bar. */
class SpendValueFormatter(private val viewModel: TrendsActVM) : ValueFormatter {
    override fun getFormattedValue(value: Float): String =
        if (value == 0f) "" else viewModel.amountFormatter.format(value.toDouble())
}

/** The amount over an income bar, while income shows; none over an empty bar. */
class IncomeValueFormatter(private val viewModel: TrendsActVM) : ValueFormatter {
    override fun getFormattedValue(value: Float): String =
        if (value == 0f || viewModel.viewState.incomeLocked) "" else viewModel.amountFormatter.format(value.toDouble())
}
