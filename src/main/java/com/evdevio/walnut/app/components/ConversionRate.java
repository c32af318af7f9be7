/*
 * Plain data holder for one row of the conversion rate table: row id, currency symbol and rate,
 * each with a getter and a setter and no checks.
 */
package com.evdevio.walnut.app.components;

/**
 * Rupees per unit of a foreign currency, as kept in the conversion rate table.
 */
public class ConversionRate {
    /**
     * Table row id, 0 until set.
     */
    private int _id;
    private String currencySymbol;
    private double conversionRate;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public double getConversionRate() {
        return conversionRate;
    }

    public void setConversionRate(double conversionRate) {
        this.conversionRate = conversionRate;
    }
}
