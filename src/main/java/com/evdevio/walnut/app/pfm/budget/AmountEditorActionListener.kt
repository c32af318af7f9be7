/*
 * Bridges the keyboard's editor action on BudgetCategoryActivity's budget field to its save
 * button.
 */
package com.evdevio.walnut.app.pfm.budget

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

/**
 * The keyboard's done key saves the budget typed, as the save button does.
 */
class AmountEditorActionListener(private val activity: BudgetCategoryActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Any other action returns false so the keyboard keeps its default handling; done is
        // consumed after the click.
        if (actionId != EditorInfo.IME_ACTION_DONE) return false
        activity.binding.btnSaveNow.performClick()
        return true
    }
}
