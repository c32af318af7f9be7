/*
 * Everything the category picker's screen tells its view model, from reloading and picking to
 * confirming the pick and opening, saving or deleting in the category editor. Most are bare
 * objects with no data; the data classes carry the category concerned or the new category's
 * fields.
 */
package com.evdevio.walnut.app.pfm.addEditCategories

import com.evdevio.walnut.app.components.CategoryInfoBase

sealed class AddEditCategoriesEvent {
    object Reload : AddEditCategoriesEvent()

    data class CategoryClicked(val category: CategoryInfoBase) : AddEditCategoriesEvent()

    data class EditCustomCategory(val category: CategoryInfoBase) : AddEditCategoriesEvent()

    object ConfirmSelection : AddEditCategoriesEvent()

    object AddNewCategory : AddEditCategoriesEvent()

    object StartNewCategory : AddEditCategoriesEvent()

    object ShowEditor : AddEditCategoriesEvent()

    /** Adds a category named [name] with icon [iconIndex]; [onSaved] runs once it is stored. */
    data class SaveCategory(
        val name: String,
        val iconIndex: Int,
        val isCredit: Boolean,
        val onSaved: () -> Unit
    ) : AddEditCategoriesEvent()

    object OpenNewCategoryEditor : AddEditCategoriesEvent()

    object RequestDelete : AddEditCategoriesEvent()
}
