/*
 * What the budget screen tells BudgetCategoryVM; every case is handled in its onViewEvent.
 */
package com.evdevio.walnut.app.pfm.budget

import com.evdevio.walnut.app.components.CategoryBudget
import com.evdevio.walnut.app.components.CategoryInfoBase

sealed class BudgetCategoryViewEvent {
    /** Asks for the categories that have no budget yet, to add one. */
    object AddCategory : BudgetCategoryViewEvent()

    /** A category was picked from them. */
    data class CategorySelected(val category: CategoryInfoBase) : BudgetCategoryViewEvent()

    /** The budget being typed changed; [editing] is false once it was cleared. */
    data class AmountChanged(val amount: String, val editing: Boolean) : BudgetCategoryViewEvent()

    /**
     * Stored as a whole number: the fraction is dropped.
     */
    data class SaveBudget(val amount: Double) : BudgetCategoryViewEvent()

    /** A category budget's amount was changed in its row. */
    data class CategoryBudgetClicked(val categoryBudget: CategoryBudget) : BudgetCategoryViewEvent()

    /**
     * Removes the budget with the same category key; a missing one changes nothing.
     */
    data class CategoryBudgetRemoved(val categoryBudget: CategoryBudget) : BudgetCategoryViewEvent()

    /**
     * Handled as a no-op.
     */
    object Stopped : BudgetCategoryViewEvent()

    /**
     * Asks for a reload only if something was stored during the session.
     */
    object Back : BudgetCategoryViewEvent()
}
