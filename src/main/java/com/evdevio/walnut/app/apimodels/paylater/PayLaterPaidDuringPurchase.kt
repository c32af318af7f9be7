/*
 * Holds one labelled line of a purchase summary that Gson fills from snake_case JSON keys.
 */
package com.evdevio.walnut.app.apimodels.paylater

import com.google.gson.annotations.SerializedName

/**
 * Both the name and the value arrive as strings, and order is a Long.
 */
data class PayLaterPaidDuringPurchase(

    @SerializedName("display_name")
    val displayName: String,
    @SerializedName("order")
    val order: Long,
    @SerializedName("display_value")
    val displayValue: String)
