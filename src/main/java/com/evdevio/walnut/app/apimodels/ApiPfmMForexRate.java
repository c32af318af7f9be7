/*
 * Holds one currency's rate data as Gson maps it: the currency string keyed by its field name, a
 * single rate under "inr_rate", and a list of ApiPfmMConversionRate entries under "top_inr_rates".
 * Each setter returns this, so calls can chain.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMForexRate {
    private String currency;

    /**
     * This is a boxed Double, so a missing or null "inr_rate" key leaves it null rather than 0.0.
     */
    @SerializedName("inr_rate")
    private Double inrRate;

    @SerializedName("top_inr_rates")
    private List<ApiPfmMConversionRate> topInrRates;

    public String getCurrency() {
        return currency;
    }

    public Double getInrRate() {
        return inrRate;
    }

    public List<ApiPfmMConversionRate> getTopInrRates() {
        return topInrRates;
    }

    public ApiPfmMForexRate setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public ApiPfmMForexRate setInrRate(Double inrRate) {
        this.inrRate = inrRate;
        return this;
    }

    public ApiPfmMForexRate setTopInrRates(List<ApiPfmMConversionRate> topInrRates) {
        this.topInrRates = topInrRates;
        return this;
    }
}
