package com.evdevio.walnut.app.utility;

import android.content.Context;

import com.evdevio.walnut.app.WalnutApp;

import java.text.NumberFormat;

/** The app's currency formats, shared by the screens that format amounts. */
public final class CurrencyUtil {

    /** The app's currency format (its own symbol), once {@link #init} ran. */
    public static NumberFormat currencyFormat;

    /** The currency format without its symbol, made by whoever first needs it. */
    public static NumberFormat numberFormatWithoutSymbol;

    private CurrencyUtil() {
    }

    public static void init(Context context) {
        currencyFormat = ((WalnutApp) context.getApplicationContext()).getCurrencyNumberFormat();
    }
}
