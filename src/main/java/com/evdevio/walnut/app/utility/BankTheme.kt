/*
 * Mutable holder of a bank's name, resource id and colour, kept from shrinking.
 */
package com.evdevio.walnut.app.utility

import androidx.annotation.Keep

@Keep
data class BankTheme(
    var bankName: String,
    var bankResId: Int,
    var bankColor: Int
)
