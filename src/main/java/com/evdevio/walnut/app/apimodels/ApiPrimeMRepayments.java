/*
 * Records one repayment entry with an amount, a date, a source and a type, each mapped from a
 * snake_case JSON key by Gson. Setters chain by returning this, and toString prints the amount
 * bare and the three strings in single quotes.
 */
package com.evdevio.walnut.app.apimodels;


import com.google.gson.annotations.SerializedName;

public final class ApiPrimeMRepayments {

    @SerializedName("repay_amount")
    private Double repayAmount;
    @SerializedName("repay_date")
    private String repayDate;
    @SerializedName("repay_source")
    private String repaySource;
    @SerializedName("repay_type")
    private String repayType;

    public Double getRepayAmount() {
        return repayAmount;
    }

    public String getRepayDate() {
        return repayDate;
    }

    public String getRepaySource() {
        return repaySource;
    }

    public String getRepayType() {
        return repayType;
    }

    public ApiPrimeMRepayments setRepayAmount(Double repayAmount) {
        this.repayAmount = repayAmount;
        return this;
    }

    public ApiPrimeMRepayments setRepayDate(String repayDate) {
        this.repayDate = repayDate;
        return this;
    }

    public ApiPrimeMRepayments setRepaySource(String repaySource) {
        this.repaySource = repaySource;
        return this;
    }

    public ApiPrimeMRepayments setRepayType(String repayType) {
        this.repayType = repayType;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("ApiPrimeMRepayments{repayAmount=");
        stringBuilder.append(this.repayAmount);
        stringBuilder.append(", repayDate='");
        stringBuilder.append(this.repayDate);
        stringBuilder.append("', repaySource='");
        stringBuilder.append(this.repaySource);
        stringBuilder.append("', repayType='");
        // The builder, the last string and the closing quote and brace go to
        // StringFormatter.format, whose result is returned as the summary.
        return StringFormatter.format(stringBuilder, this.repayType, "'}");
    }
}
