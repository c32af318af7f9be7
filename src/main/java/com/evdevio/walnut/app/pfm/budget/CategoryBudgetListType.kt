/*
 * Captures the generic type ArrayList<CategoryBudget> so Gson can deserialize budget lists.
 */
package com.evdevio.walnut.app.pfm.budget

import com.evdevio.walnut.app.components.CategoryBudget
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class CategoryBudgetListType : TypeToken<ArrayList<CategoryBudget>>()
