package com.evdevio.walnut.app.pfm.preferences.category

import com.evdevio.walnut.app.components.CategoryInfoBase

sealed class CategoryPrefAction {
    data class LoadCategoriesAction(val isSpendCategory: Boolean) : CategoryPrefAction()

    data class DeleteCategoryAction(val categoryInfo: CategoryInfoBase) : CategoryPrefAction()

    data class ModifyCategoryAction(
        val categoryId: String,
        val categoryName: String,
        val color: Int,
        val addAsKeyword: Boolean
    ) : CategoryPrefAction()

    data class UpdateCategoryColorAction(val categoryId: String, val color: Int) : CategoryPrefAction()
}
