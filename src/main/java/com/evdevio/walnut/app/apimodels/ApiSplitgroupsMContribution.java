/*
 * Links an amount to one ApiSplitgroupsMSplitUser member. Neither field has @SerializedName, so
 * Gson uses the keys amount and member, and setters return this for chaining.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiSplitgroupsMContribution {

    private Double amount;
    private ApiSplitgroupsMSplitUser member;

    public Double getAmount() {
        return amount;
    }

    public ApiSplitgroupsMSplitUser getMember() {
        return member;
    }

    public ApiSplitgroupsMContribution setAmount(Double amount) {
        this.amount = amount;
        return this;
    }

    public ApiSplitgroupsMContribution setMember(ApiSplitgroupsMSplitUser member) {
        this.member = member;
        return this;
    }
}
