/*
 * Response that holds the PayLaterApp records parsed from the JSON "apps" array.
 */
package com.evdevio.walnut.app.apimodels.paylater

import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp
import com.google.gson.annotations.SerializedName

data class PayLaterBalancesAndBillResponse(

    @SerializedName("apps")
    val apps: List<PayLaterApp>
)
