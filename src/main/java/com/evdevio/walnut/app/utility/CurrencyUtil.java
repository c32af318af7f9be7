/*
 * The two formats are static fields. init must run before currencyFormat is read, or readers get
 * null.
 */
package com.evdevio.walnut.app.utility;

import android.content.Context;

import java.text.NumberFormat;

/** The app's currency format ({@link NumberFormatUtils}'s) and, made from it once, the same without its symbol. */
public final class CurrencyUtil {

    /** The app's currency format (its own symbol), once {@link #init} ran. */
    public static NumberFormat currencyFormat;

    /** The currency format without its symbol, made by whoever first needs it. */
    public static NumberFormat numberFormatWithoutSymbol;

    /**
     * The private constructor means the class holds only static members and is never instantiated.
     */
    private CurrencyUtil() {
    }

    public static void init(Context context) {
        // Each call replaces the format, so a second init changes what every later reader gets.
        currencyFormat = NumberFormatUtils.getCurrencyFormat(context);
    }
}
