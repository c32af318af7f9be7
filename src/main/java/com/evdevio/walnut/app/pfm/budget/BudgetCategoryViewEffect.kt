/*
 * One-off requests from BudgetCategoryVM to the budget screen.
 */
package com.evdevio.walnut.app.pfm.budget

import com.evdevio.walnut.app.components.CategoryInfoBase

sealed class BudgetCategoryViewEffect {
    /**
     * Holds the debit categories that have no budget yet.
     */
    data class ShowAddCategoryDialog(val categories: ArrayList<CategoryInfoBase>) : BudgetCategoryViewEffect()

    /** Something changed: the caller reloads, and the screen closes. */
    object ReloadData : BudgetCategoryViewEffect()
}
