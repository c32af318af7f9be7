package com.evdevio.walnut.app.pfm.preferences.category

import com.evdevio.walnut.app.components.CategoryInfoBase

/** The categories the preferences screen lists, spend or credit ones. */
data class CategoryPrefState(val categories: List<CategoryInfoBase> = emptyList())
