/*
 * Builds and at once displays an alert dialog that shows an SMS body under the transaction's place
 * name.
 */
package com.evdevio.walnut.app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;

/**
 * Shows the SMS a transaction was read from.
 */
public final class SmsDialogs {

    /**
     * Private, so the class holds only its static factory.
     */
    private SmsDialogs() {
    }

    /**
     * The dialog is titled with the transaction's place and shows body; listener (may be null)
     * gets the OK button.
     */
    public static Dialog create(Activity activity, Transaction txn, DialogInterface.OnClickListener listener, String body) {
        // show() both builds and displays the dialog, so the Dialog returned is already on screen;
        // the title is the place name or POS passed through Util.toCamelCase.
        return new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle_AndroidX)
                .setTitle(Util.toCamelCase(txn.getPlaceNameOrPos()))
                .setMessage(body)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }
}
