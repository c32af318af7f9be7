/*
 * Pairs an amount with two ApiSplitgroupsMSplitUser objects, which Gson reads from the keys
 * amount, m_from and m_to; setters return this for chaining.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMBalance {

    private Double amount;
    /**
     * The m prefix is part of the field names, so the accessors are getMFrom and getMTo, and
     * either user is null if its key is absent.
     */
    @SerializedName("m_from")
    private ApiSplitgroupsMSplitUser mFrom;
    @SerializedName("m_to")
    private ApiSplitgroupsMSplitUser mTo;

    public Double getAmount() {
        return amount;
    }

    public ApiSplitgroupsMSplitUser getMFrom() {
        return mFrom;
    }

    public ApiSplitgroupsMSplitUser getMTo() {
        return mTo;
    }

    public ApiSplitgroupsMBalance setAmount(Double amount) {
        this.amount = amount;
        return this;
    }

    public ApiSplitgroupsMBalance setMFrom(ApiSplitgroupsMSplitUser mFrom) {
        this.mFrom = mFrom;
        return this;
    }

    public ApiSplitgroupsMBalance setMTo(ApiSplitgroupsMSplitUser mTo) {
        this.mTo = mTo;
        return this;
    }
}
