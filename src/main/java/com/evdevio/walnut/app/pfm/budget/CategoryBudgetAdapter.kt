/*
 * Shows BudgetCategoryVM's category budgets as a RecyclerView list: positions 0 to size minus 1
 * are budget rows and position size is the add row. Amount edits and removals go to
 * CategoryBudgetListener; the list's members change only when updateList brings new state, so a
 * removed row stays until then.
 */
package com.evdevio.walnut.app.pfm.budget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.CategoryBudget

/**
 * The category budgets, each with its amount to edit and a remove button, and a last row to add a
 * category. An amount confirmed with the keyboard's done key is reported as a click on its budget.
 */
class CategoryBudgetAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until the screen sets it; every tap is then dropped.
     */
    var categoryBudgetListener: CategoryBudgetListener? = null
    private val items = ArrayList<CategoryBudget>()

    /**
     * Replaces every item and redraws all rows; no per-item change is tracked.
     */
    fun updateList(categoryBudgets: List<CategoryBudget>) {
        items.clear()
        items.addAll(categoryBudgets)
        notifyDataSetChanged()
    }

    /**
     * Example: with 2 budgets, positions 0 and 1 are budget rows and position 2 is the add row.
     */
    override fun getItemViewType(position: Int): Int =
        if (position == items.size) CategoryBudget.ADD_NEW_VIEW_TYPE else CategoryBudget.DEFAULT_VIEW_TYPE

    /**
     * One more than the budgets for the add row, so an empty list still shows it.
     */
    override fun getItemCount(): Int = items.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == CategoryBudget.ADD_NEW_VIEW_TYPE) {
            // The add row has no fields to hold, so an anonymous holder is enough.
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_add_category_budget, parent, false)) {}
        } else {
            BudgetHolder(inflater.inflate(R.layout.item_category_budget, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only the add row uses a plain holder; its tap asks to add a category.
        if (holder !is BudgetHolder) {
            holder.itemView.setOnClickListener { categoryBudgetListener?.onAddCategory() }
            return
        }
        val budget = items[position]
        holder.name.text = budget.categoryName
        // A budget with no amount shows an empty field.
        holder.amount.setText(budget.budgetAmount?.toString() ?: "")
        holder.amount.setOnEditorActionListener { v, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            // Writes into the item itself before reporting, so the object sent is the one this
            // adapter holds; text that isn't a whole number sets the amount to null.
            budget.budgetAmount = v.text.toString().toIntOrNull()
            categoryBudgetListener?.onCategoryBudgetClicked(budget)
            true
        }
        // The row stays until the listener's handling leads to a new updateList.
        holder.remove.setOnClickListener { categoryBudgetListener?.onCategoryBudgetRemoved(budget) }
    }

    class BudgetHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvCategoryBudgetName)
        val amount: EditText = view.findViewById(R.id.etCategoryBudgetAmount)
        val remove: View = view.findViewById(R.id.ivCategoryBudgetRemove)
    }
}
