/*
 * Carries a card's expiry as two Gson-mapped strings. Both start empty rather than null, so both
 * keys are written even when a setter is never called.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A card's expiry month and year.
 */
public class Expiry {
    @Expose
    @SerializedName("year")
    private String year = "";
    @Expose
    @SerializedName("month")
    private String month = "";

    public void setYear(String year) {
        this.year = year;
    }

    public void setMonth(String month) {
        this.month = month;
    }
}
