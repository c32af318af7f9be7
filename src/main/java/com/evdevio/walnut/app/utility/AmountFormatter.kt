/*
 * Every call formats through the one NumberFormat passed in.
 */
package com.evdevio.walnut.app.utility

import java.text.NumberFormat

/** Amounts as the app shows them, in the given format. */
class AmountFormatter(private val format: NumberFormat) {
    fun format(amount: Double): String = format.format(amount)
}
