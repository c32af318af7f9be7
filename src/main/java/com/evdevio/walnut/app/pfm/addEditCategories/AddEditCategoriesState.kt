package com.evdevio.walnut.app.pfm.addEditCategories

import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.CreditCategoryInfo

/**
 * The category picker: the categories to pick from (credit ones also split into income and
 * expense), the one picked, and the category being added or edited.
 */
data class AddEditCategoriesState(
    val categories: List<CategoryInfoBase> = emptyList(),
    val incomeCategories: List<CreditCategoryInfo> = emptyList(),
    val expenseCategories: List<CreditCategoryInfo> = emptyList(),
    val selectedCategory: String = "",
    val isCreditCategory: Boolean = false,
    val isNewCategory: Boolean = false,
    val editingCategoryId: String = "",
    val editingCategoryName: String = "",
    val isEditorVisible: Boolean = false
)
