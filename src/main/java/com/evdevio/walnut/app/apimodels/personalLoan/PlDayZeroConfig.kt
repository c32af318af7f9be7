/*
 * Holds day-zero settings: a global flag, a flag and message for each of the SMS, location and
 * phone permissions, SMS sender exclusions, an SMS data window in months, and a required app
 * status.
 */
package com.evdevio.walnut.app.apimodels.personalLoan

import com.google.gson.annotations.SerializedName

/**
 * Only smsExcludeSenderConfig is nullable; several names differ from their keys, e.g. smsDataFlag
 * reads sms_permission_flag.
 */
data class PlDayZeroConfig(
    @SerializedName("global_flag")
    val globalFlag: Boolean,
    @SerializedName("sms_permission_flag")
    val smsDataFlag: Boolean,
    @SerializedName("sms_permission_message")
    val smsPermissionMessage: String,
    @SerializedName("location_permission_flag")
    val locationFlag: Boolean,
    @SerializedName("location_permission_message")
    val locationPermissionMessage: String,
    @SerializedName("phone_permission_flag")
    val phoneStateFlag: Boolean,
    @SerializedName("phone_permission_message")
    val phonePermissionMessage: String,
    @SerializedName("sms_excluded_sender_config")
    val smsExcludeSenderConfig: String?,
    @SerializedName("sms_data_duration_months")
    val smsDataDuration: Long,
    @SerializedName("required_app_status")
    val requiredAppStatus: String
)
