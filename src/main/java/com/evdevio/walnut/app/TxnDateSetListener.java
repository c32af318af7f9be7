/*
 * Second step of the transaction date chain. It stores the picked date into ShowTxnActivity.txnCal
 * and then opens a TimePickerDialog seeded with that calendar's current hour and minute. Its
 * TxnTimeSetListener finishes the chain.
 */
package com.evdevio.walnut.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.DatePicker;

import com.evdevio.walnut.app.components.Util;

import java.util.Calendar;

class TxnDateSetListener implements DatePickerDialog.OnDateSetListener{
    final TxnDateClickListener clickListener;

    TxnDateSetListener(TxnDateClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The date is written at once, so it stays changed even if the time dialog is cancelled.
        // The text field is only refreshed by TxnTimeSetListener.
        clickListener.activity.txnCal.set(Calendar.YEAR, year);
        clickListener.activity.txnCal.set(Calendar.MONTH, month);
        clickListener.activity.txnCal.set(Calendar.DAY_OF_MONTH, day);

        Calendar currTime = Calendar.getInstance();
        currTime.setTime(clickListener.activity.txnCal.getTime());

        int currHour = currTime.get(Calendar.HOUR_OF_DAY);
        int currMin = currTime.get(Calendar.MINUTE);

        // false selects the 12-hour clock layout. Callbacks still deliver hour in 0–23, which
        // suits HOUR_OF_DAY.
        TimePickerDialog timePickerDialog = new TimePickerDialog(clickListener.activity, Util.getTimePickerDialogTheme(),
                new TxnTimeSetListener(this), currHour, currMin, false);

        // As with the date dialog, button colors can only be set once the dialog exists on screen.
        timePickerDialog.setOnShowListener(dialog -> {
            Button cancelBtn = timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            cancelBtn.setTextColor(ContextCompat.getColor(clickListener.activity, R.color.colorAccent));
            Button okBtn = timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okBtn.setTextColor(ContextCompat.getColor(clickListener.activity, R.color.colorAccent));
        });
        timePickerDialog.show();
    }
}
