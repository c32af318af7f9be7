/*
 * Leaves only onItemSelected to implement, since onNothingSelected here does nothing when a
 * spinner's selection clears.
 */
package com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen

import android.widget.AdapterView

/**
 * A selection listener for spinners that only care about the item chosen.
 */
interface ItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
