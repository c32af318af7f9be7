/*
 * Opens a date dialog seeded from the activity's transaction calendar, and once a date is chosen,
 * opens a time dialog seeded from that same calendar. Both dialogs write straight into
 * ManualTxnActivity's mTxnCalendar and refresh its mDateTV text. Selectable dates run from the
 * start of January 1970 to the end of tomorrow. Both dialogs recolor their positive and negative
 * buttons once they appear.
 */
package com.evdevio.walnut.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.evdevio.walnut.app.components.Util;

import java.util.Calendar;

/**
 * Holds the activity whose mTxnCalendar it both reads as the dialog default and overwrites with
 * the user's choice.
 */
class DatePickerClickListener implements View.OnClickListener {
    final ManualTxnActivity activity;

    DatePickerClickListener(ManualTxnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // Use the transaction's date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        c.setTime(activity.mTxnCalendar.getTime());
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog
        final DatePickerDialog datePicker = new DatePickerDialog(activity, Util.getDatePickerDialogTheme(),
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The date is written and shown before the time dialog opens, so cancelling
                        // the time dialog keeps the new date with the old time.
                        activity.mTxnCalendar.set(Calendar.YEAR, year);
                        activity.mTxnCalendar.set(Calendar.MONTH, month);
                        activity.mTxnCalendar.set(Calendar.DAY_OF_MONTH, day);
                        activity.mDateTV.setText(Util.DateTimeUtil.getTxnFormattedDate(activity.mTxnCalendar));

                        // The calendar is read after the new date fields were set, so the time
                        // dialog opens at the transaction's existing hour and minute.
                        final Calendar cal = Calendar.getInstance();
                        cal.setTime(activity.mTxnCalendar.getTime());
                        int timeHour = cal.get(Calendar.HOUR_OF_DAY);
                        int timeMinute = cal.get(Calendar.MINUTE);
                        // The final false argument asks for a 12-hour clock with AM/PM rather than
                        // a 24-hour view.
                        TimePickerDialog timePicker = new TimePickerDialog(activity, Util.getTimePickerDialogTheme(),
                                new TimePickerDialog.OnTimeSetListener(){
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // Only hour and minute change here; seconds and
                                        // milliseconds keep whatever the calendar already held.
                                        activity.mTxnCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        activity.mTxnCalendar.set(Calendar.MINUTE, minute);
                                        final Calendar dateTimeCal = Calendar.getInstance();
                                        dateTimeCal.setTime(activity.mTxnCalendar.getTime());
                                        activity.mDateTV.setText(Util.DateTimeUtil.getTxnFormattedDate(dateTimeCal));
                                    }
                                }, timeHour, timeMinute, false);
                        // The dialog buttons can only be fetched once the dialog is showing, so
                        // the coloring waits for the show callback.
                        timePicker.setOnShowListener(dialog -> {
                            Button nb = timePicker.getButton(DialogInterface.BUTTON_POSITIVE);
                            nb.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                            Button nb2 = timePicker.getButton(DialogInterface.BUTTON_NEGATIVE);
                            nb2.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                        });
                        timePicker.show();
                    }
                }, year, month, day);
        DatePicker dp = datePicker.getDatePicker();
        // The lower bound starts from now, switches to January 1970, and is then moved to the
        // start of that month by setTimeToBeginningOfMonth.
        final Calendar minCal = Calendar.getInstance();
        minCal.set(Calendar.MONTH, 0);
        minCal.set(Calendar.YEAR, 1970);
        Util.DateTimeUtil.setTimeToBeginningOfMonth(minCal);
        dp.setMinDate(minCal.getTimeInMillis());
        Calendar maxCal = Calendar.getInstance();
        // The upper bound is tomorrow at the end of the day, so a date one day ahead of today can
        // still be picked.
        maxCal.add(Calendar.DAY_OF_YEAR, 1);
        Util.DateTimeUtil.setTimeToEndofDay(maxCal);
        dp.setMaxDate(maxCal.getTimeInMillis());
        datePicker.setOnShowListener(dialog -> {
            Button nb = datePicker.getButton(DialogInterface.BUTTON_POSITIVE);
            nb.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            Button nb2 = datePicker.getButton(DialogInterface.BUTTON_NEGATIVE);
            nb2.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        });
        datePicker.show();
    }
}
