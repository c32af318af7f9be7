/*
 * Holds an EMI status string and separate dark and light color strings, each mapped by Gson from
 * snake_case JSON keys.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

data class PlConfigEmiStatus(
    @field:SerializedName("emi_status") val emiStatus: String,
    @field:SerializedName("emi_status_color_dark") val emiStatusColorDark: String,
    @field:SerializedName("emi_status_color_light") val emiStatusColorLight: String
)
