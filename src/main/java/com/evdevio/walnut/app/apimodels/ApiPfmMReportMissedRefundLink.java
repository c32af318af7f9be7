/*
 * Identifies one transaction by a pos name, a txn_date number and a txn_uuid string. The posName
 * field has no annotation, so its JSON key is "posName" as written. Setters chain by returning
 * this.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMReportMissedRefundLink {
    private String posName;

    /**
     * This is a boxed Long, so an absent key leaves null, and unboxing that null would throw.
     */
    @SerializedName("txn_date")
    private Long txnDate;

    @SerializedName("txn_uuid")
    private String txnUuid;

    public String getPosName() {
        return posName;
    }

    public Long getTxnDate() {
        return txnDate;
    }

    public String getTxnUuid() {
        return txnUuid;
    }

    public ApiPfmMReportMissedRefundLink setPosName(String posName) {
        this.posName = posName;
        return this;
    }

    public ApiPfmMReportMissedRefundLink setTxnDate(Long txnDate) {
        this.txnDate = txnDate;
        return this;
    }

    public ApiPfmMReportMissedRefundLink setTxnUuid(String txnUuid) {
        this.txnUuid = txnUuid;
        return this;
    }
}
