/*
 * Captures the generic type ArrayList<CategoryBudget> so Gson can deserialize a JSON array into
 * that list.
 */
package com.evdevio.walnut.app.pfm;

import com.evdevio.walnut.app.components.CategoryBudget;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class CategoryBudgetListToken extends TypeToken<ArrayList<CategoryBudget>> {
    public CategoryBudgetListToken() {}
}
