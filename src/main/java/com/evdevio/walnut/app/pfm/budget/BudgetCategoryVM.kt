/*
 * Holds the budget screen's monthly budget and per-category budgets, read once from default shared
 * preferences when the view model is made and written back on each change. Screen events enter
 * through onViewEvent; every branch that changes data stores it, sets changed and pushes a new
 * state through render, which recomputes the summary line and copies the category list. ReloadData
 * is sent only on Back, and only when changed is set.
 */
package com.evdevio.walnut.app.pfm.budget

import android.app.Application
import androidx.preference.PreferenceManager
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.components.CategoryBudget
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.repository.DebitCategoryRepository
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.google.gson.Gson

/**
 * The monthly budget ("Pref-Credit-Limit", as the main program's budget dialog keeps it) and the
 * category budgets ("Pref-Category-Budget-List"). Every change is stored at once; leaving the
 * screen after one asks the caller to reload.
 */
class BudgetCategoryVM(application: Application) :
    BaseViewModel<BudgetCategoryViewState, BudgetCategoryViewEffect, BudgetCategoryViewEvent>(application) {

    private val app = application
    private val prefs = PreferenceManager.getDefaultSharedPreferences(application)
    private val gson = Gson()
    /**
     * 0 means no budget; render then shows the set-now text instead of what is left.
     */
    private var budget = prefs.getInt(PREF_BUDGET, 0)
    /**
     * Parsed from JSON with CategoryBudgetListType, or empty when the key is missing; the list is
     * changed in place and written out whole on each save.
     */
    private val categoryBudgets: ArrayList<CategoryBudget> =
        prefs.getString(PREF_CATEGORY_BUDGETS, null)?.let { gson.fromJson<ArrayList<CategoryBudget>>(it, CategoryBudgetListType().type) }
            ?: ArrayList()
    /**
     * Set by every stored change and never cleared, so a single save during the session makes Back
     * ask for a reload.
     */
    private var changed = false

    init {
        // A zero or negative budget shows an empty field rather than "0".
        val amount = if (budget > 0) budget.toString() else ""
        setState(render(BudgetCategoryViewState(amount = amount, amountText = amount)))
    }

    fun onViewEvent(event: BudgetCategoryViewEvent) {
        when (event) {
            BudgetCategoryViewEvent.AddCategory -> {
                // Offers only debit categories that have no budget yet, matched on the category
                // key rather than the name.
                val categories = ArrayList<CategoryInfoBase>(
                    DebitCategoryRepository.getInstance().loadAllDebitCategories(app).values
                        .filter { category -> categoryBudgets.none { it.category == category.category } })
                sendEffect(BudgetCategoryViewEffect.ShowAddCategoryDialog(categories))
            }
            is BudgetCategoryViewEvent.CategorySelected -> {
                // Keeps each category key in the list at most once.
                if (categoryBudgets.none { it.category == event.category.category }) {
                    categoryBudgets.add(CategoryBudget(event.category.category, event.category.categoryName))
                    saveCategoryBudgets()
                }
            }
            is BudgetCategoryViewEvent.AmountChanged ->
                setState(render(state.copy(amount = event.amount, amountText = event.amount)))
            is BudgetCategoryViewEvent.SaveBudget -> {
                // toInt drops the fraction, so 1500.75 is stored as 1500.
                budget = event.amount.toInt()
                prefs.edit().putInt(PREF_BUDGET, budget).apply()
                changed = true
                // The field is reset to the stored whole amount, or blank for 0.
                val amount = if (budget > 0) budget.toString() else ""
                setState(render(state.copy(amount = amount, amountText = amount)))
            }
            is BudgetCategoryViewEvent.CategoryBudgetClicked -> {
                // The edited budget replaces the stored one with the same key; an unknown key is
                // ignored and nothing is saved.
                val index = categoryBudgets.indexOfFirst { it.category == event.categoryBudget.category }
                if (index >= 0) {
                    categoryBudgets[index] = event.categoryBudget
                    saveCategoryBudgets()
                }
            }
            is BudgetCategoryViewEvent.CategoryBudgetRemoved -> {
                // removeAll reports whether anything was removed, so removing an absent key stores
                // nothing and leaves changed alone.
                if (categoryBudgets.removeAll { it.category == event.categoryBudget.category }) saveCategoryBudgets()
            }
            // Nothing needs storing on stop, since every change was stored when it was made.
            BudgetCategoryViewEvent.Stopped -> {}
            // With no stored change, Back sends nothing.
            BudgetCategoryViewEvent.Back -> if (changed) sendEffect(BudgetCategoryViewEffect.ReloadData)
        }
    }

    private fun saveCategoryBudgets() {
        // The whole list is serialized each time; apply writes it to disk in the background.
        prefs.edit().putString(PREF_CATEGORY_BUDGETS, gson.toJson(categoryBudgets, CategoryBudgetListType().type)).apply()
        changed = true
        // Rerenders the current state so the summary line and the list copy reflect the edit.
        setState(render(state))
    }

    /**
     * How much of the monthly budget the category budgets leave, or by how much they exceed it.
     */
    private fun render(state: BudgetCategoryViewState): BudgetCategoryViewState {
        val format = NumberFormatUtils.getCurrencyFormat(app)
        // Category budgets with no amount count as 0.
        val allotted = categoryBudgets.sumOf { it.budgetAmount ?: 0 }
        // Example: a budget of 10000 with category budgets of 3000 and 4500 gives 2500 left in the
        // income colour; with 6000 and 5000 it gives 1000 over in the spends colour; an exact
        // match shows 0 left.
        val (text, color) = when {
            budget <= 0 -> app.getString(R.string.budget_set_now_pfm_home) to R.color.appprimary
            allotted <= budget -> app.getString(R.string.budget_left_pfm_home, format.format(budget - allotted)) to R.color.chart_income_selected
            else -> app.getString(R.string.budget_over_pfm_home, format.format(allotted - budget)) to R.color.chart_spends_selected
        }
        // The list is copied so the state never shares the mutable list this view model keeps
        // changing.
        return state.copy(setNowText = text, setNowColor = color, categoryBudgets = ArrayList(categoryBudgets))
    }

    companion object {
        /**
         * Changing these keys would leave the values already stored under them unread.
         */
        const val PREF_BUDGET = "Pref-Credit-Limit"
        const val PREF_CATEGORY_BUDGETS = "Pref-Category-Budget-List"
    }
}
