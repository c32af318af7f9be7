/*
 * Handles the row callbacks of the category list in the budget screen's add-category dialog,
 * forwarding a pick to BudgetCategoryVM.
 */
package com.evdevio.walnut.app.pfm.budget

import android.app.AlertDialog
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.pfm.preferences.category.CategoryPrefAdapter

/**
 * The add-category dialog's rows: picking a category gives it a budget and closes the dialog.
 */
class BudgetCategoryDialogHelper(
    private val dialog: AlertDialog,
    private val activity: BudgetCategoryActivity
) : CategoryPrefAdapter.CategoryActionCallbacks {

    override fun onItemClick(categoryInfo: CategoryInfoBase) {
        // The view model ignores a category that already has a budget, so a repeated pick adds
        // nothing; the dialog closes either way.
        activity.getViewModel().onViewEvent(BudgetCategoryViewEvent.CategorySelected(categoryInfo))
        dialog.dismiss()
    }

    /**
     * Delete, edit and colour taps do nothing in this dialog.
     */
    override fun onDeleteClick(categoryInfo: CategoryInfoBase) {}

    override fun onEditClick(categoryInfo: CategoryInfoBase) {}

    override fun onColorClick(categoryInfo: CategoryInfoBase) {}
}
