/*
 * Last step of the transaction date chain: writes the picked time into ShowTxnActivity.txnCal and
 * shows the formatted date-time in txnDateTimeET.
 */
package com.evdevio.walnut.app;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.evdevio.walnut.app.components.Util;

import java.util.Calendar;

class TxnTimeSetListener implements TimePickerDialog.OnTimeSetListener{
    final TxnDateSetListener dateListener;

    TxnTimeSetListener(TxnDateSetListener setListener){
        dateListener = setListener;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

        // HOUR_OF_DAY takes the 0–23 value directly, so for example 3 PM arrives as 15 and needs
        // no AM/PM field.
        dateListener.clickListener.activity.txnCal.set(Calendar.HOUR_OF_DAY, hour);
        dateListener.clickListener.activity.txnCal.set(Calendar.MINUTE, minute);

        Calendar readableCal = Calendar.getInstance();
        readableCal.setTime(dateListener.clickListener.activity.txnCal.getTime());
        String dateForUI = Util.DateTimeUtil.getTxnFormattedDate(readableCal);
        dateListener.clickListener.activity.txnDateTimeET.setText(dateForUI);
    }
}
