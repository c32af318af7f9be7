/*
 * Describes a debit transaction and a refund transaction side by side, each with an amount, a pos
 * string and a uuid, plus a refund_link_modified flag. Every field has an explicit snake_case key
 * through @SerializedName. Every setter returns this, so a whole instance can be built in one
 * chained expression.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMReportRefundLinkChanged {

    /**
     * The amounts are boxed Doubles, so either may be null. As binary floating point they cannot
     * hold every decimal amount exactly; for example, 0.1 + 0.2 evaluates to 0.30000000000000004.
     */
    @SerializedName("debit_txn_amount")
    private Double debitTxnAmount;

    @SerializedName("debit_txn_pos")
    private String debitTxnPos;

    @SerializedName("debit_txn_uuid")
    private String debitTxnUuid;

    /**
     * This is a boxed Boolean: null when the key is absent, which is a separate state from false.
     */
    @SerializedName("refund_link_modified")
    private Boolean refundLinkModified;

    /**
     * This mirrors debitTxnAmount for the refund side and follows the same null rule.
     */
    @SerializedName("refund_txn_amount")
    private Double refundTxnAmount;

    @SerializedName("refund_txn_pos")
    private String refundTxnPos;

    @SerializedName("refund_txn_uuid")
    private String refundTxnUuid;

    public Double getDebitTxnAmount() {
        return debitTxnAmount;
    }

    public String getDebitTxnPos() {
        return debitTxnPos;
    }

    public String getDebitTxnUuid() {
        return debitTxnUuid;
    }

    public Boolean getRefundLinkModified() {
        return refundLinkModified;
    }

    public Double getRefundTxnAmount() {
        return refundTxnAmount;
    }

    public String getRefundTxnPos() {
        return refundTxnPos;
    }

    public String getRefundTxnUuid() {
        return refundTxnUuid;
    }

    public ApiPfmMReportRefundLinkChanged setDebitTxnAmount(Double debitTxnAmount) {
        this.debitTxnAmount = debitTxnAmount;
        return this;
    }

    public ApiPfmMReportRefundLinkChanged setDebitTxnPos(String debitTxnPos) {
        this.debitTxnPos = debitTxnPos;
        return this;
    }

    public ApiPfmMReportRefundLinkChanged setDebitTxnUuid(String debitTxnUuid) {
        this.debitTxnUuid = debitTxnUuid;
        return this;
    }

    public ApiPfmMReportRefundLinkChanged setRefundLinkModified(Boolean refundLinkModified) {
        this.refundLinkModified = refundLinkModified;
        return this;
    }

    public ApiPfmMReportRefundLinkChanged setRefundTxnAmount(Double refundTxnAmount) {
        this.refundTxnAmount = refundTxnAmount;
        return this;
    }

    public ApiPfmMReportRefundLinkChanged setRefundTxnPos(String refundTxnPos) {
        this.refundTxnPos = refundTxnPos;
        return this;
    }

    public ApiPfmMReportRefundLinkChanged setRefundTxnUuid(String refundTxnUuid) {
        this.refundTxnUuid = refundTxnUuid;
        return this;
    }
}
