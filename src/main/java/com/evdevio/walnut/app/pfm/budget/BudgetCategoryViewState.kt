package com.evdevio.walnut.app.pfm.budget

import android.view.View
import com.evdevio.walnut.app.components.CategoryBudget

/**
 * The budget screen: the monthly budget being entered ([amountText], its whole amount in
 * [amount]), a line on how much of it the category budgets leave ([setNowText], in [setNowColor]),
 * and the category budgets.
 */
data class BudgetCategoryViewState(
    val amount: String = "",
    val amountText: String = "",
    val setNowText: String = "",
    val setNowColor: Int = 0,
    val setNowVisibility: Int = View.VISIBLE,
    val editBudgetVisibility: Int = View.VISIBLE,
    val categoryBudgets: List<CategoryBudget> = emptyList()
)
