/*
 * Opens the platform date picker at latestDate's day and hands the pick to the listener; each
 * bound is applied only when it is given.
 */
package com.evdevio.walnut.app.utility

import android.app.Activity
import android.app.DatePickerDialog
import java.util.Calendar

/**
 * A date picker starting at a date, limited to an optional range, reporting the date picked.
 */
object DatePickerHelper {
    interface Listener {
        fun onScheduledDateSelected(latestDate: Calendar?)
    }

    @JvmStatic
    fun showDatePicker(activity: Activity, minDate: Calendar?, maxDate: Calendar?, latestDate: Calendar, listener: Listener) {
        val dialog = DatePickerDialog(activity, { _, year, month, day ->
            val picked = latestDate.clone() as Calendar
            picked.set(year, month, day)
            listener.onScheduledDateSelected(picked)
        }, latestDate.get(Calendar.YEAR), latestDate.get(Calendar.MONTH), latestDate.get(Calendar.DATE))
        minDate?.let { dialog.datePicker.minDate = it.timeInMillis }
        maxDate?.let { dialog.datePicker.maxDate = it.timeInMillis }
        dialog.show()
    }
}
