/*
 * Holds one SMS's sender, body and date; @Keep preserves it under shrinking.
 */
package com.evdevio.walnut.app.personalloan.smsbackupscreen

import androidx.annotation.Keep

@Keep
data class DayZeroSmsItem(val sender: String, val body: String, val date: Long)
