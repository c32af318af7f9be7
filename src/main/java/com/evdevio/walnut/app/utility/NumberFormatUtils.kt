/*
 * Every getter returns WalnutApp's currencyNumberFormat, reached by casting the application
 * context, so the app's application class must be WalnutApp; getAmountFormat, getNumberFormat,
 * getInstance and currencyFormat are aliases.
 */
package com.evdevio.walnut.app.utility

import android.content.Context
import com.evdevio.walnut.app.WalnutApp
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * The app's amount formats as the other versions ask for them: the rupee currency format that
 * [WalnutApp] builds (two decimals, e.g. "₹1,234.50").
 */
object NumberFormatUtils {

    @JvmStatic
    fun getCurrencyFormat(context: Context): NumberFormat =
        (context.applicationContext as WalnutApp).currencyNumberFormat

    @JvmStatic
    fun getAmountFormat(context: Context) = getCurrencyFormat(context)

    @JvmStatic
    fun getNumberFormat(context: Context) = getCurrencyFormat(context)

    @JvmStatic
    fun getInstance(context: Context) = getCurrencyFormat(context)

    @JvmStatic
    fun currencyFormat(context: Context) = getCurrencyFormat(context)

    /** The currency format with a space after the symbol, e.g. "₹ 1,234.50". */
    @JvmStatic
    fun currencyWithSpaceFormat(context: Context): NumberFormat {
        // Cloned, so the added space stays on this copy and not on the format that the other
        // getters return.
        val format = getCurrencyFormat(context).clone() as DecimalFormat
        // The symbols come back as a copy, which is why they are set back on the format after the
        // edit.
        val symbols = format.decimalFormatSymbols
        symbols.currencySymbol = symbols.currencySymbol + " "
        format.decimalFormatSymbols = symbols
        return format
    }
}
