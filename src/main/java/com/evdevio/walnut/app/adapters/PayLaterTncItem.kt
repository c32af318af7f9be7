/*
 * Holds one item's sort order, text and two icon URLs.
 */
package com.evdevio.walnut.app.adapters

import androidx.annotation.Keep

@Keep
data class PayLaterTncItem(
    val order: Long,
    val tncIconUrl: String,
    val tncText: String,
    val tncIconLightUrl: String,
)
