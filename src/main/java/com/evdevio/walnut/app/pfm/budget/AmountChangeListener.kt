/*
 * Receives the whole-number budget that AmountTextWatcher parses from the budget field.
 */
package com.evdevio.walnut.app.pfm.budget

interface AmountChangeListener {
    fun onAmountChanged(amount: Int)
}
