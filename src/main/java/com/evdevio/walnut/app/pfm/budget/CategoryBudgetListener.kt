/*
 * Receives CategoryBudgetAdapter's row actions: a tap on the add row, an amount confirmed with
 * done, and a remove.
 */
package com.evdevio.walnut.app.pfm.budget

import com.evdevio.walnut.app.components.CategoryBudget

interface CategoryBudgetListener {
    fun onAddCategory()

    fun onCategoryBudgetClicked(categoryBudget: CategoryBudget)

    fun onCategoryBudgetRemoved(categoryBudget: CategoryBudget)
}
