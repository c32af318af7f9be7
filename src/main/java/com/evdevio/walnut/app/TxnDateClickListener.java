/*
 * First step of a date-then-time picker chain for the ShowTxnActivity transaction time. A click
 * opens a DatePickerDialog seeded from activity.txnCal. TxnDateSetListener and then
 * TxnTimeSetListener write the chosen values back into that same calendar, and the last step
 * refreshes the date text field.
 */
package com.evdevio.walnut.app;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.evdevio.walnut.app.components.Util;

import java.util.Calendar;

class TxnDateClickListener implements View.OnClickListener{
    final ShowTxnActivity activity;

    TxnDateClickListener(ShowTxnActivity acitivity){
        this.activity = acitivity;
    }

    @Override
    public void onClick(View view) {

        // The fields are read from a copy, so the shared calendar is not touched until a date is
        // actually set.
        Calendar currCal = Calendar.getInstance();
        currCal.setTime(activity.txnCal.getTime());

        int year = currCal.get(Calendar.YEAR);
        int month = currCal.get(Calendar.MONTH);
        int day = currCal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mDateDialog = new DatePickerDialog(activity, Util.getDatePickerDialogTheme(),
                new TxnDateSetListener(this), year, month, day);

        DatePicker datePicker= mDateDialog.getDatePicker();
        // Starts from now, moves to January 1970 and passes the result to Util's
        // beginning-of-month helper. That instant becomes the picker's lower bound.
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.MONTH, Calendar.JANUARY);
        minDate.set(Calendar.YEAR, 1970);
        Util.DateTimeUtil.setTimeToBeginningOfMonth(minDate);
        datePicker.setMinDate(minDate.getTimeInMillis());

        // Dialog buttons don't exist until the dialog is shown, so their colors can only be set
        // from the show listener.
        mDateDialog.setOnShowListener(dialog -> {
            Button cancelBtn = mDateDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            cancelBtn.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
            Button okBtn = mDateDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okBtn.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        });
        mDateDialog.show();
    }
}
