/*
 * Parses the budget field after each edit and hands the number to an AmountChangeListener, if one
 * is set.
 */
package com.evdevio.walnut.app.pfm.budget

import android.text.Editable
import android.text.TextWatcher

/**
 * Reports the whole amount typed (digits only; anything else reads as 0) to [amountChangeListener].
 */
class AmountTextWatcher : TextWatcher {
    var amountChangeListener: AmountChangeListener? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Non-digits are dropped before parsing, so "1,500" gives 1500; null, empty text or more
        // digits than an Int holds all give 0.
        val digits = s?.toString()?.filter { it.isDigit() } ?: ""
        amountChangeListener?.onAmountChanged(digits.toIntOrNull() ?: 0)
    }
}
