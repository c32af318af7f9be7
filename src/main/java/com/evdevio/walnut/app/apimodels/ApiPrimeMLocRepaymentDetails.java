/*
 * Describes one repayment as JSON fields: an account number, an amount, the drawdown it refers to,
 * a date, a mode, a type, a remark and a transaction reference number. Gson fills it by field
 * using the @SerializedName keys, except for amount and remark, which use their own names. Unlike
 * ApiPrimeMEMI and ApiPrimeMRepayments it defines no toString, so printing it gives Object's
 * default class name and hash form.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPrimeMLocRepaymentDetails {

    @SerializedName("account_number")
    private String accountNumber;
    /**
     * amount is a Double, so fractional values such as 1500.75 are kept, unlike the Long amounts
     * in ApiPrimeMEMI; it is null when the key is missing.
     */
    private Double amount;
    @SerializedName("drawdown_uuid")
    private String drawdownUuid;
    /**
     * paymentDate is stored as text, with no parsing or format check here.
     */
    @SerializedName("payment_date")
    private String paymentDate;
    @SerializedName("payment_mode")
    private String paymentMode;
    @SerializedName("payment_type")
    private String paymentType;
    private String remark;
    @SerializedName("transaction_reference_number")
    private String transactionReferenceNumber;

    public String getAccountNumber() {
        return accountNumber;
    }

    public Double getAmount() {
        return amount;
    }

    public String getDrawdownUuid() {
        return drawdownUuid;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getRemark() {
        return remark;
    }

    public String getTransactionReferenceNumber() {
        return transactionReferenceNumber;
    }

    /**
     * Setters accept any value, including null, and return this, so a request body can be built in
     * one chained expression.
     */
    public ApiPrimeMLocRepaymentDetails setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
        return this;
    }

    public ApiPrimeMLocRepaymentDetails setAmount(Double amount) {
        this.amount = amount;
        return this;
    }

    public ApiPrimeMLocRepaymentDetails setDrawdownUuid(String drawdownUuid) {
        this.drawdownUuid = drawdownUuid;
        return this;
    }

    public ApiPrimeMLocRepaymentDetails setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
        return this;
    }

    public ApiPrimeMLocRepaymentDetails setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
        return this;
    }

    public ApiPrimeMLocRepaymentDetails setPaymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public ApiPrimeMLocRepaymentDetails setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public ApiPrimeMLocRepaymentDetails setTransactionReferenceNumber(String transactionReferenceNumber) {
        this.transactionReferenceNumber = transactionReferenceNumber;
        return this;
    }
}
