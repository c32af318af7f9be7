/*
 * Sends the budget field's current text to BudgetCategoryVM when the field gains focus.
 */
package com.evdevio.walnut.app.pfm.budget

import android.view.View

/**
 * Focusing the budget field starts editing it with the amount it holds.
 */
class AmountFocusChangeListener(private val activity: BudgetCategoryActivity) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Losing focus sends nothing; gaining it sends the text as shown, unparsed, with editing
        // set to true.
        if (hasFocus) {
            activity.getViewModel().onViewEvent(
                BudgetCategoryViewEvent.AmountChanged(activity.binding.etAmount.text.toString(), true))
        }
    }
}
