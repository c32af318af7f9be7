/*
 * One-off requests from the category picker's view model to its screen: close the picker with a
 * category, open preferences through a ready-built intent, show a toast, or ask before deleting a
 * category.
 */
package com.evdevio.walnut.app.pfm.addEditCategories

import android.content.Intent
import com.evdevio.walnut.app.components.CategoryInfoBase

sealed class AddEditCategoriesEffect {
    /** Closes the picker with the category picked. */
    data class NavigateBack(val category: CategoryInfoBase) : AddEditCategoriesEffect()

    data class NavigateToPrefs(val intent: Intent) : AddEditCategoriesEffect()

    data class ShowToast(val message: String) : AddEditCategoriesEffect()

    data class ShowDeleteDialog(val category: CategoryInfoBase) : AddEditCategoriesEffect()
}
