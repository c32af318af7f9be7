/*
 * Carries one payment record read from and written to JSON by Gson: a due date, two Long amounts,
 * identifiers, status strings, a payment link and a message. Each field is bound to a snake_case
 * key by @SerializedName, except status, which uses its own name under Gson's default naming
 * policy. No field has a default value, so any key missing from the JSON leaves its field null.
 * Getters return fields as stored, setters return this so calls can be chained, and toString
 * builds a one-line summary for logging.
 */
package com.evdevio.walnut.app.apimodels;


import com.google.gson.annotations.SerializedName;

public final class ApiPrimeMEMI {

    /**
     * dueDate is kept as the raw JSON text; nothing in this class parses or checks its format, so
     * callers must parse it themselves.
     */
    @SerializedName("due_date")
    private String dueDate;
    /**
     * Gson reads this Long with JsonReader.nextLong, which accepts 1500 or 1500.0 but rejects
     * 1500.5 with a parse error that fails the whole object. It is boxed, so it is null when the
     * key is absent, and unboxing that null throws NullPointerException.
     */
    @SerializedName("emi_amount")
    private Long emiAmount;
    @SerializedName("emi_uuid")
    private String emiUuid;
    /**
     * nachBounceFee follows the same integer-only rule as emiAmount.
     */
    @SerializedName("nach_bounce_fee")
    private Long nachBounceFee;
    @SerializedName("nach_bounce_fee_date")
    private String nachBounceFeeDate;
    @SerializedName("nach_bounce_fee_status")
    private String nachBounceFeeStatus;
    @SerializedName("payment_link")
    private String paymentLink;
    @SerializedName("payment_message")
    private String paymentMessage;
    @SerializedName("payment_method_expected")
    private String paymentMethodExpected;
    @SerializedName("repay_status")
    private String repayStatus;
    @SerializedName("repay_type")
    private String repayType;
    private String status;

    public String getDueDate() {
        return dueDate;
    }

    public Long getEmiAmount() {
        return emiAmount;
    }

    public String getEmiUuid() {
        return emiUuid;
    }

    public Long getNachBounceFee() {
        return nachBounceFee;
    }

    public String getNachBounceFeeDate() {
        return nachBounceFeeDate;
    }

    public String getNachBounceFeeStatus() {
        return nachBounceFeeStatus;
    }

    public String getPaymentLink() {
        return paymentLink;
    }

    public String getPaymentMessage() {
        return paymentMessage;
    }

    public String getPaymentMethodExpected() {
        return paymentMethodExpected;
    }

    public String getRepayStatus() {
        return repayStatus;
    }

    public String getRepayType() {
        return repayType;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Setters do no validation and accept null; each returns this, so new
     * ApiPrimeMEMI().setDueDate(d).setEmiAmount(1500L) sets both fields in one expression.
     */
    public ApiPrimeMEMI setDueDate(String dueDate) {
        this.dueDate = dueDate;
        return this;
    }

    public ApiPrimeMEMI setEmiAmount(Long emiAmount) {
        this.emiAmount = emiAmount;
        return this;
    }

    public ApiPrimeMEMI setEmiUuid(String emiUuid) {
        this.emiUuid = emiUuid;
        return this;
    }

    public ApiPrimeMEMI setNachBounceFee(Long nachBounceFee) {
        this.nachBounceFee = nachBounceFee;
        return this;
    }

    public ApiPrimeMEMI setNachBounceFeeDate(String nachBounceFeeDate) {
        this.nachBounceFeeDate = nachBounceFeeDate;
        return this;
    }

    public ApiPrimeMEMI setNachBounceFeeStatus(String nachBounceFeeStatus) {
        this.nachBounceFeeStatus = nachBounceFeeStatus;
        return this;
    }

    public ApiPrimeMEMI setPaymentLink(String paymentLink) {
        this.paymentLink = paymentLink;
        return this;
    }

    public ApiPrimeMEMI setPaymentMessage(String paymentMessage) {
        this.paymentMessage = paymentMessage;
        return this;
    }

    public ApiPrimeMEMI setPaymentMethodExpected(String paymentMethodExpected) {
        this.paymentMethodExpected = paymentMethodExpected;
        return this;
    }

    public ApiPrimeMEMI setRepayStatus(String repayStatus) {
        this.repayStatus = repayStatus;
        return this;
    }

    public ApiPrimeMEMI setRepayType(String repayType) {
        this.repayType = repayType;
        return this;
    }

    public ApiPrimeMEMI setStatus(String status) {
        this.status = status;
        return this;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes while numbers are not, and a null field
        // prints as the text null: a null dueDate gives dueDate='null' and a null emiAmount gives
        // emiAmount=null.
        StringBuilder stringBuilder = new StringBuilder("ApiPrimeMEMI{dueDate='");
        stringBuilder.append(this.dueDate);
        stringBuilder.append("', emiAmount=");
        stringBuilder.append(this.emiAmount);
        stringBuilder.append(", emiUuid='");
        stringBuilder.append(this.emiUuid);
        stringBuilder.append("', nachBounceFee=");
        stringBuilder.append(this.nachBounceFee);
        stringBuilder.append(", nachBounceFeeDate='");
        stringBuilder.append(this.nachBounceFeeDate);
        stringBuilder.append("', nachBounceFeeStatus='");
        stringBuilder.append(this.nachBounceFeeStatus);
        stringBuilder.append("', paymentLink='");
        stringBuilder.append(this.paymentLink);
        stringBuilder.append("', paymentMessage='");
        stringBuilder.append(this.paymentMessage);
        stringBuilder.append("', paymentMethodExpected='");
        stringBuilder.append(this.paymentMethodExpected);
        stringBuilder.append("', repayStatus='");
        stringBuilder.append(this.repayStatus);
        stringBuilder.append("', repayType='");
        stringBuilder.append(this.repayType);
        stringBuilder.append("', status='");
        // The builder, the last field and the closing quote and brace are passed to
        // StringFormatter.format, and its result is the returned string.
        return StringFormatter.format(stringBuilder, this.status, "'}");
    }
}
