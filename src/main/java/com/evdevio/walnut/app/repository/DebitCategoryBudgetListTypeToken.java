/*
 * Gson type token for ArrayList<CategoryBudget>; subclassing TypeToken keeps the list's element
 * type readable by Gson at runtime.
 */
package com.evdevio.walnut.app.repository;

import com.evdevio.walnut.app.components.CategoryBudget;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class DebitCategoryBudgetListTypeToken extends TypeToken<ArrayList<CategoryBudget>>
{
    public DebitCategoryBudgetListTypeToken() {}
}
