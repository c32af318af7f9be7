package com.evdevio.walnut.app.apimodels;

/**
 * Both JSON keys match the field names; rate stays null when the server omits it.
 */
public final class ApiPfmMConversionRate {
    private String currency;
    private Double rate;

    public String getCurrency() {
        return currency;
    }

    public Double getRate() {
        return rate;
    }

    public ApiPfmMConversionRate setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public ApiPfmMConversionRate setRate(Double rate) {
        this.rate = rate;
        return this;
    }
}
