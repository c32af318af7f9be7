/*
 * Describes a settlement between a from user and a to user that spans several groups. It holds a
 * total amount and a list of per-group ApiSplitgroupsMSettle entries. Gson maps each field to its
 * snake_case key, and setters return this for chaining.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMMultiSettle {

    /**
     * Each entry carries its own from and to users and its own amount. No code here ties those to
     * settleFrom, settleTo or settleAmount, or checks that the entry amounts add up to the total.
     */
    @SerializedName("group_settle")
    private List<ApiSplitgroupsMSettle> groupSettle;

    @SerializedName("settle_amount")
    private Double settleAmount;

    @SerializedName("settle_from")
    private ApiSplitgroupsMSplitUser settleFrom;

    @SerializedName("settle_to")
    private ApiSplitgroupsMSplitUser settleTo;

    public List<ApiSplitgroupsMSettle> getGroupSettle() {
        return groupSettle;
    }

    public Double getSettleAmount() {
        return settleAmount;
    }

    public ApiSplitgroupsMSplitUser getSettleFrom() {
        return settleFrom;
    }

    public ApiSplitgroupsMSplitUser getSettleTo() {
        return settleTo;
    }

    public ApiSplitgroupsMMultiSettle setGroupSettle(List<ApiSplitgroupsMSettle> groupSettle) {
        this.groupSettle = groupSettle;
        return this;
    }

    public ApiSplitgroupsMMultiSettle setSettleAmount(Double settleAmount) {
        this.settleAmount = settleAmount;
        return this;
    }

    public ApiSplitgroupsMMultiSettle setSettleFrom(ApiSplitgroupsMSplitUser settleFrom) {
        this.settleFrom = settleFrom;
        return this;
    }

    public ApiSplitgroupsMMultiSettle setSettleTo(ApiSplitgroupsMSplitUser settleTo) {
        this.settleTo = settleTo;
        return this;
    }
}
