/*
 * Describes one mapping between a debit-side pos string and a refund-side pos string, with a
 * mapping id, a days count and a restrict_accounts flag. Gson maps the snake_case keys through
 * @SerializedName, while days uses its field name. Setters chain by returning this, and toString
 * lists all five fields.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMRefundPosMapping {
    /**
     * This is a boxed Long, so a missing "days" key gives null, not 0. Unboxing that null into a
     * long throws NullPointerException.
     */
    private Long days;

    @SerializedName("debit_txn_pos")
    private String debitTxnPos;

    @SerializedName("mapping_id")
    private Long mappingId;

    @SerializedName("refund_txn_pos")
    private String refundTxnPos;

    @SerializedName("restrict_accounts")
    private Boolean restrictAccounts;

    public Long getDays() {
        return days;
    }

    public String getDebitTxnPos() {
        return debitTxnPos;
    }

    public Long getMappingId() {
        return mappingId;
    }

    public String getRefundTxnPos() {
        return refundTxnPos;
    }

    public Boolean getRestrictAccounts() {
        return restrictAccounts;
    }

    public ApiPfmMRefundPosMapping setDays(Long days) {
        this.days = days;
        return this;
    }

    public ApiPfmMRefundPosMapping setDebitTxnPos(String debitTxnPos) {
        this.debitTxnPos = debitTxnPos;
        return this;
    }

    public ApiPfmMRefundPosMapping setMappingId(Long mappingId) {
        this.mappingId = mappingId;
        return this;
    }

    public ApiPfmMRefundPosMapping setRefundTxnPos(String refundTxnPos) {
        this.refundTxnPos = refundTxnPos;
        return this;
    }

    public ApiPfmMRefundPosMapping setRestrictAccounts(Boolean restrictAccounts) {
        this.restrictAccounts = restrictAccounts;
        return this;
    }

    @Override
    public String toString() {
        // The two pos strings are wrapped in single quotes, while the numbers and the flag are
        // not. For example, a debitTxnPos of ABC prints as debitTxnPos='ABC'.
        return "ApiPfmMRefundPosMapping{" +
                "days=" + days +
                ", debitTxnPos='" + debitTxnPos + '\'' +
                ", mappingId=" + mappingId +
                ", refundTxnPos='" + refundTxnPos + '\'' +
                ", restrictAccounts=" + restrictAccounts +
                '}';
    }
}
