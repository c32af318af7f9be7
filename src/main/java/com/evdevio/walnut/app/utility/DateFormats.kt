package com.evdevio.walnut.app.utility

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A date as the loan screens show it, e.g. "05 Mar 2024". */
fun formatDateMillis(millis: Long): String = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(millis))
