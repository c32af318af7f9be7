/*
 * Issuance year, month and date-time as strings, all empty by default; the payment builder
 * attaches an empty one to each new instrument.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Issuance {
    @Expose
    @SerializedName("year")
    private String year = "";
    @Expose
    @SerializedName("month")
    private String month = "";
    @Expose
    @SerializedName("dateTime")
    private String dateTime = "";
}
