/*
 * Models one draw-down record as Gson maps it from JSON. It holds beneficiary bank details, status
 * and naming strings, loan amounts and terms, and two nested lists: cf_repayments of
 * ApiPrimeMRepayments and emi_table of ApiPrimeMEMI. Every field is a wrapper or reference type,
 * so absent keys come back as null. Dates stay as Strings and amounts are split between Long and
 * Double fields, so parsing and arithmetic are left to callers. ApiPrimeMDrawDowns holds a list of
 * these, and its toString delegates to the one here.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiPrimeMDrawDown {
    @SerializedName(value = "beneficiary_account_no")
    private String beneficiaryAccountNo;
    @SerializedName(value = "beneficiary_account_type")
    private String beneficiaryAccountType;
    @SerializedName(value = "beneficiary_bank")
    private String beneficiaryBank;
    @SerializedName(value = "beneficiary_ifsc")
    private String beneficiaryIfsc;
    @SerializedName(value = "beneficiary_name")
    private String beneficiaryName;
    @SerializedName(value = "cf_payment_link")
    private String cfPaymentLink;
    /**
     * Gson builds the list elements from the generic type in the field declaration, so each array
     * item becomes an ApiPrimeMRepayments. A missing key gives null, while an empty JSON array
     * gives an empty list.
     */
    @SerializedName(value = "cf_repayments")
    private List<ApiPrimeMRepayments> cfRepayments;
    @SerializedName(value = "closed_on")
    private String closedOn;
    /**
     * Balance and total due are Double and accept fractions, but emi_amount and loan_amount below
     * are Long. A JSON 5000.0 reads into a Long as 5000, while 5000.5 makes Gson throw a
     * JsonSyntaxException that fails the whole object.
     */
    @SerializedName(value = "credit_account_balance")
    private Double creditAccountBalance;
    @SerializedName(value = "dd_category")
    private String ddCategory;
    @SerializedName(value = "dd_message")
    private String ddMessage;
    @SerializedName(value = "dd_name")
    private String ddName;
    /**
     * dd_status and dd_sub_status are free-form Strings with no allowed values enforced here, so
     * callers comparing them must match the sender's spelling exactly, case included.
     */
    @SerializedName(value = "dd_status")
    private String ddStatus;
    @SerializedName(value = "dd_sub_status")
    private String ddSubStatus;
    @SerializedName(value = "dd_uuid")
    private String ddUuid;
    @SerializedName(value = "emi_amount")
    private Long emiAmount;
    @SerializedName(value = "emi_table")
    private List<ApiPrimeMEMI> emiTable;
    /**
     * first_emi_date, start_date and closed_on are kept as raw Strings and never converted.
     * Comparing them as strings orders them correctly only if the sender's format sorts lexically.
     */
    @SerializedName(value = "first_emi_date")
    private String firstEmiDate;
    /**
     * The Boolean fields interest_free, is_one_time_payment and pre_pay_link_disable are null when
     * their keys are absent. Unboxing null, as in if (dd.getInterestFree()), throws
     * NullPointerException.
     */
    @SerializedName(value = "interest_free")
    private Boolean interestFree;
    @SerializedName(value = "is_one_time_payment")
    private Boolean isOneTimePayment;
    @SerializedName(value = "loan_amount")
    private Long loanAmount;
    @SerializedName(value = "loan_uuid")
    private String loanUuid;
    @SerializedName(value = "pre_pay_link_disable")
    private Boolean prePayLinkDisable;
    @SerializedName(value = "start_date")
    private String startDate;
    /**
     * tenure has no annotation, so the Gson naming policy matches it, which by default gives the
     * key tenure. tenure_type beside it is a separate String, and nothing checks one against the
     * other.
     */
    private Long tenure;
    @SerializedName(value = "tenure_type")
    private String tenureType;
    @SerializedName(value = "total_due_amount")
    private Double totalDueAmount;

    public String getBeneficiaryAccountNo() {
        return beneficiaryAccountNo;
    }

    public String getBeneficiaryAccountType() {
        return beneficiaryAccountType;
    }

    public String getBeneficiaryBank() {
        return beneficiaryBank;
    }

    public String getBeneficiaryIfsc() {
        return beneficiaryIfsc;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public String getCfPaymentLink() {
        return cfPaymentLink;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it show up in this
     * object and in toString.
     */
    public List<ApiPrimeMRepayments> getCfRepayments() {
        return cfRepayments;
    }

    public String getClosedOn() {
        return closedOn;
    }

    public Double getCreditAccountBalance() {
        return creditAccountBalance;
    }

    public String getDdCategory() {
        return ddCategory;
    }

    public String getDdMessage() {
        return ddMessage;
    }

    public String getDdName() {
        return ddName;
    }

    public String getDdStatus() {
        return ddStatus;
    }

    public String getDdSubStatus() {
        return ddSubStatus;
    }

    public String getDdUuid() {
        return ddUuid;
    }

    public Long getEmiAmount() {
        return emiAmount;
    }

    /**
     * Like getCfRepayments, this returns the live list or null, so code iterating it needs a null
     * check whenever emi_table may be absent.
     */
    public List<ApiPrimeMEMI> getEmiTable() {
        return emiTable;
    }

    public String getFirstEmiDate() {
        return firstEmiDate;
    }

    public Boolean getInterestFree() {
        return interestFree;
    }

    public Boolean getIsOneTimePayment() {
        return isOneTimePayment;
    }

    public Long getLoanAmount() {
        return loanAmount;
    }

    public String getLoanUuid() {
        return loanUuid;
    }

    public Boolean getPrePayLinkDisable() {
        return prePayLinkDisable;
    }

    public String getStartDate() {
        return startDate;
    }

    public Long getTenure() {
        return tenure;
    }

    public String getTenureType() {
        return tenureType;
    }

    public Double getTotalDueAmount() {
        return totalDueAmount;
    }

    /**
     * Setters store their argument unchecked and return this for chaining. Gson does not call them
     * during deserialization, because it writes the fields directly.
     */
    public ApiPrimeMDrawDown setBeneficiaryAccountNo(String beneficiaryAccountNo) {
        this.beneficiaryAccountNo = beneficiaryAccountNo;
        return this;
    }

    public ApiPrimeMDrawDown setBeneficiaryAccountType(String beneficiaryAccountType) {
        this.beneficiaryAccountType = beneficiaryAccountType;
        return this;
    }

    public ApiPrimeMDrawDown setBeneficiaryBank(String beneficiaryBank) {
        this.beneficiaryBank = beneficiaryBank;
        return this;
    }

    public ApiPrimeMDrawDown setBeneficiaryIfsc(String beneficiaryIfsc) {
        this.beneficiaryIfsc = beneficiaryIfsc;
        return this;
    }

    public ApiPrimeMDrawDown setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
        return this;
    }

    public ApiPrimeMDrawDown setCfPaymentLink(String cfPaymentLink) {
        this.cfPaymentLink = cfPaymentLink;
        return this;
    }

    /**
     * Keeps the reference passed in, so later changes the caller makes to that list are visible
     * here.
     */
    public ApiPrimeMDrawDown setCfRepayments(List<ApiPrimeMRepayments> cfRepayments) {
        this.cfRepayments = cfRepayments;
        return this;
    }

    public ApiPrimeMDrawDown setClosedOn(String closedOn) {
        this.closedOn = closedOn;
        return this;
    }

    public ApiPrimeMDrawDown setCreditAccountBalance(Double creditAccountBalance) {
        this.creditAccountBalance = creditAccountBalance;
        return this;
    }

    public ApiPrimeMDrawDown setDdCategory(String ddCategory) {
        this.ddCategory = ddCategory;
        return this;
    }

    public ApiPrimeMDrawDown setDdMessage(String ddMessage) {
        this.ddMessage = ddMessage;
        return this;
    }

    public ApiPrimeMDrawDown setDdName(String ddName) {
        this.ddName = ddName;
        return this;
    }

    public ApiPrimeMDrawDown setDdStatus(String ddStatus) {
        this.ddStatus = ddStatus;
        return this;
    }

    public ApiPrimeMDrawDown setDdSubStatus(String ddSubStatus) {
        this.ddSubStatus = ddSubStatus;
        return this;
    }

    public ApiPrimeMDrawDown setDdUuid(String ddUuid) {
        this.ddUuid = ddUuid;
        return this;
    }

    public ApiPrimeMDrawDown setEmiAmount(Long emiAmount) {
        this.emiAmount = emiAmount;
        return this;
    }

    public ApiPrimeMDrawDown setEmiTable(List<ApiPrimeMEMI> emiTable) {
        this.emiTable = emiTable;
        return this;
    }

    public ApiPrimeMDrawDown setFirstEmiDate(String firstEmiDate) {
        this.firstEmiDate = firstEmiDate;
        return this;
    }

    public ApiPrimeMDrawDown setInterestFree(Boolean interestFree) {
        this.interestFree = interestFree;
        return this;
    }

    public ApiPrimeMDrawDown setIsOneTimePayment(Boolean isOneTimePayment) {
        this.isOneTimePayment = isOneTimePayment;
        return this;
    }

    public ApiPrimeMDrawDown setLoanAmount(Long loanAmount) {
        this.loanAmount = loanAmount;
        return this;
    }

    public ApiPrimeMDrawDown setLoanUuid(String loanUuid) {
        this.loanUuid = loanUuid;
        return this;
    }

    public ApiPrimeMDrawDown setPrePayLinkDisable(Boolean prePayLinkDisable) {
        this.prePayLinkDisable = prePayLinkDisable;
        return this;
    }

    public ApiPrimeMDrawDown setStartDate(String startDate) {
        this.startDate = startDate;
        return this;
    }

    public ApiPrimeMDrawDown setTenure(Long tenure) {
        this.tenure = tenure;
        return this;
    }

    public ApiPrimeMDrawDown setTenureType(String tenureType) {
        this.tenureType = tenureType;
        return this;
    }

    public ApiPrimeMDrawDown setTotalDueAmount(Double totalDueAmount) {
        this.totalDueAmount = totalDueAmount;
        return this;
    }

    @Override
    public String toString() {
        // Concatenates every field. The two lists print through List.toString, which calls each
        // element's own toString. String fields are single-quoted, so a null String prints as
        // 'null', while a null number or Boolean prints as bare null.
        return "ApiPrimeMDrawDown{" +
                "beneficiaryAccountNo='" + beneficiaryAccountNo + '\'' +
                ", beneficiaryAccountType='" + beneficiaryAccountType + '\'' +
                ", beneficiaryBank='" + beneficiaryBank + '\'' +
                ", beneficiaryIfsc='" + beneficiaryIfsc + '\'' +
                ", beneficiaryName='" + beneficiaryName + '\'' +
                ", cfPaymentLink='" + cfPaymentLink + '\'' +
                ", cfRepayments=" + cfRepayments +
                ", closedOn='" + closedOn + '\'' +
                ", creditAccountBalance=" + creditAccountBalance +
                ", ddCategory='" + ddCategory + '\'' +
                ", ddMessage='" + ddMessage + '\'' +
                ", ddName='" + ddName + '\'' +
                ", ddStatus='" + ddStatus + '\'' +
                ", ddSubStatus='" + ddSubStatus + '\'' +
                ", ddUuid='" + ddUuid + '\'' +
                ", emiAmount=" + emiAmount +
                ", emiTable=" + emiTable +
                ", firstEmiDate='" + firstEmiDate + '\'' +
                ", interestFree=" + interestFree +
                ", isOneTimePayment=" + isOneTimePayment +
                ", loanAmount=" + loanAmount +
                ", loanUuid='" + loanUuid + '\'' +
                ", prePayLinkDisable=" + prePayLinkDisable +
                ", startDate='" + startDate + '\'' +
                ", tenure=" + tenure +
                ", tenureType='" + tenureType + '\'' +
                ", totalDueAmount=" + totalDueAmount +
                '}';
    }
}
