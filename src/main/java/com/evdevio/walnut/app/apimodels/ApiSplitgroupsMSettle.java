/*
 * Records a single settlement inside one group, with each field tied to its JSON key by Gson. It
 * holds an amount, group and object identifiers, from and to users, a date and a transaction
 * identifier. Instances are the elements of ApiSplitgroupsMMultiSettle's groupSettle list. Setters
 * return this for chaining, and boxed fields read as null when their keys are absent.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMSettle {

    private Double amount ;

    @SerializedName("group_uuid")
    private String groupUuid;

    /**
     * objUuid and txnUuid are separate keys held as plain Strings. This class checks neither for
     * format nor links one to the other.
     */
    @SerializedName("obj_uuid")
    private String objUuid;

    @SerializedName("settle_from")
    private ApiSplitgroupsMSplitUser settleFrom;

    @SerializedName("settle_to")
    private ApiSplitgroupsMSplitUser settleTo;

    /**
     * Kept as a raw Long; this class converts neither it nor any other field.
     */
    @SerializedName("txn_date")
    private Long txnDate;

    @SerializedName("txn_uuid")
    private String txnUuid;

    public Double getAmount() {
        return amount;
    }

    public String getGroupUuid() {
        return groupUuid;
    }

    public String getObjUuid() {
        return objUuid;
    }

    public ApiSplitgroupsMSplitUser getSettleFrom() {
        return settleFrom;
    }

    public ApiSplitgroupsMSplitUser getSettleTo() {
        return settleTo;
    }

    public Long getTxnDate() {
        return txnDate;
    }

    public String getTxnUuid() {
        return txnUuid;
    }

    public ApiSplitgroupsMSettle setAmount(Double amount) {
        this.amount = amount;
        return this;
    }

    public ApiSplitgroupsMSettle setGroupUuid(String groupUuid) {
        this.groupUuid = groupUuid;
        return this;
    }

    public ApiSplitgroupsMSettle setObjUuid(String objUuid) {
        this.objUuid = objUuid;
        return this;
    }

    public ApiSplitgroupsMSettle setSettleFrom(ApiSplitgroupsMSplitUser settleFrom) {
        this.settleFrom = settleFrom;
        return this;
    }

    public ApiSplitgroupsMSettle setSettleTo(ApiSplitgroupsMSplitUser settleTo) {
        this.settleTo = settleTo;
        return this;
    }

    public ApiSplitgroupsMSettle setTxnDate(Long txnDate) {
        this.txnDate = txnDate;
        return this;
    }

    public ApiSplitgroupsMSettle setTxnUuid(String txnUuid) {
        this.txnUuid = txnUuid;
        return this;
    }
}
