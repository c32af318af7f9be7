/*
 * Gson-keyed body pairing an app id with an offset string that may be null.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PassBookBody(
    @field:SerializedName("app_id") val appID: String,
    @field:SerializedName("offset") val offset: String?
)
