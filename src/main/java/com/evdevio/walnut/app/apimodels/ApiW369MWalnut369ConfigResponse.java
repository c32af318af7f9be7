/*
 * Holds a settings payload of nineteen fields: texts for terms, permission prompts and payment
 * states, several feature flags, a duration, a sender-exclusion string, help and redirect URLs,
 * and a nested ApiW369MWalnut369PayLaterTnc object. Each field has a getter and a setter that
 * returns this, so values can be set in one chain, and the no-argument constructor leaves all
 * nineteen null. No method reads one field to derive another, so any rule tying a flag to its
 * message or URL lives in the callers.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MWalnut369ConfigResponse {
    /**
     * Two separate term strings; this class stores both as given and does not join or check them.
     */
    private String activateLineTerms;
    private String activateLineTncText;
    /**
     * The redirect URL and showLoanInterestButton are independent fields, so a true flag does not
     * guarantee the URL is set.
     */
    private String loanInterestRedirectUrl;
    /**
     * Every flag here is a boxed Boolean, so each can be true, false or null; unboxing a missing
     * flag into a boolean throws NullPointerException, so callers should compare with Boolean.TRUE
     * or check for null first.
     */
    private Boolean payLaterDayZeroGlobalFlag;
    private Boolean payLaterDayZeroLocationFlag;
    /**
     * Each permission message (location, phone, SMS) is stored apart from its flag; a flag being
     * true does not mean its message is non-null.
     */
    private String payLaterDayZeroLocationPermissionMessage;
    private String payLaterDayZeroPhonePermissionMessage;
    private Boolean payLaterDayZeroPhoneStateFlag;
    /**
     * A plain string; this class enforces no set of allowed values.
     */
    private String payLaterDayZeroRequiredAppStatus;
    /**
     * Boxed Long with no unit or range check here; zero, negative and null are all stored
     * unchanged, so callers that work out a time window must handle each case.
     */
    private Long payLaterDayZeroSMSDataDuration;
    private Boolean payLaterDayZeroSMSDataFlag;
    /**
     * Kept as one unparsed string; splitting it into senders, and treating an empty or null value,
     * is left to the reader.
     */
    private String payLaterDayZeroSMSExcludeSenderConfig;
    private String payLaterDayZeroSMSPermissionMessage;
    /**
     * Nested object reference; a null value means the whole nested block is absent, so check the
     * getter's result before use.
     */
    private ApiW369MWalnut369PayLaterTnc payLaterTnc;
    /**
     * Two payment status texts, held verbatim.
     */
    private String paymentFailedMessage;
    private String paymentProcessingMessage;
    private Boolean showLoanInterestButton;
    /**
     * The getter and setter keep the capitalised URL suffix, getW369HelpURL and setW369HelpURL,
     * and a rename must keep them in step with the field.
     */
    private String w369HelpURL;
    private Boolean w369LineRegistrationFlag;

    public ApiW369MWalnut369ConfigResponse() {
    }

    public String getActivateLineTerms() {
        return this.activateLineTerms;
    }

    public String getActivateLineTncText() {
        return this.activateLineTncText;
    }

    public String getLoanInterestRedirectUrl() {
        return this.loanInterestRedirectUrl;
    }

    public Boolean getPayLaterDayZeroGlobalFlag() {
        return this.payLaterDayZeroGlobalFlag;
    }

    public Boolean getPayLaterDayZeroLocationFlag() {
        return this.payLaterDayZeroLocationFlag;
    }

    public String getPayLaterDayZeroLocationPermissionMessage() {
        return this.payLaterDayZeroLocationPermissionMessage;
    }

    public String getPayLaterDayZeroPhonePermissionMessage() {
        return this.payLaterDayZeroPhonePermissionMessage;
    }

    public Boolean getPayLaterDayZeroPhoneStateFlag() {
        return this.payLaterDayZeroPhoneStateFlag;
    }

    public String getPayLaterDayZeroRequiredAppStatus() {
        return this.payLaterDayZeroRequiredAppStatus;
    }

    public Long getPayLaterDayZeroSMSDataDuration() {
        return this.payLaterDayZeroSMSDataDuration;
    }

    public Boolean getPayLaterDayZeroSMSDataFlag() {
        return this.payLaterDayZeroSMSDataFlag;
    }

    public String getPayLaterDayZeroSMSExcludeSenderConfig() {
        return this.payLaterDayZeroSMSExcludeSenderConfig;
    }

    public String getPayLaterDayZeroSMSPermissionMessage() {
        return this.payLaterDayZeroSMSPermissionMessage;
    }

    public ApiW369MWalnut369PayLaterTnc getPayLaterTnc() {
        return this.payLaterTnc;
    }

    public String getPaymentFailedMessage() {
        return this.paymentFailedMessage;
    }

    public String getPaymentProcessingMessage() {
        return this.paymentProcessingMessage;
    }

    public Boolean getShowLoanInterestButton() {
        return this.showLoanInterestButton;
    }

    public String getW369HelpURL() {
        return this.w369HelpURL;
    }

    public Boolean getW369LineRegistrationFlag() {
        return this.w369LineRegistrationFlag;
    }

    public ApiW369MWalnut369ConfigResponse setActivateLineTerms(String activateLineTerms) {
        this.activateLineTerms = activateLineTerms;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setActivateLineTncText(String activateLineTncText) {
        this.activateLineTncText = activateLineTncText;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setLoanInterestRedirectUrl(String loanInterestRedirectUrl) {
        this.loanInterestRedirectUrl = loanInterestRedirectUrl;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPayLaterDayZeroGlobalFlag(Boolean payLaterDayZeroGlobalFlag) {
        this.payLaterDayZeroGlobalFlag = payLaterDayZeroGlobalFlag;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPayLaterDayZeroLocationFlag(Boolean payLaterDayZeroLocationFlag) {
        this.payLaterDayZeroLocationFlag = payLaterDayZeroLocationFlag;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPayLaterDayZeroLocationPermissionMessage(String payLaterDayZeroLocationPermissionMessage) {
        this.payLaterDayZeroLocationPermissionMessage = payLaterDayZeroLocationPermissionMessage;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPayLaterDayZeroPhonePermissionMessage(String payLaterDayZeroPhonePermissionMessage) {
        this.payLaterDayZeroPhonePermissionMessage = payLaterDayZeroPhonePermissionMessage;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPayLaterDayZeroPhoneStateFlag(Boolean payLaterDayZeroPhoneStateFlag) {
        this.payLaterDayZeroPhoneStateFlag = payLaterDayZeroPhoneStateFlag;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPayLaterDayZeroRequiredAppStatus(String payLaterDayZeroRequiredAppStatus) {
        this.payLaterDayZeroRequiredAppStatus = payLaterDayZeroRequiredAppStatus;
        return this;
    }

    /**
     * Stores the Long as passed, so a null argument clears any earlier value.
     */
    public ApiW369MWalnut369ConfigResponse setPayLaterDayZeroSMSDataDuration(Long payLaterDayZeroSMSDataDuration) {
        this.payLaterDayZeroSMSDataDuration = payLaterDayZeroSMSDataDuration;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPayLaterDayZeroSMSDataFlag(Boolean payLaterDayZeroSMSDataFlag) {
        this.payLaterDayZeroSMSDataFlag = payLaterDayZeroSMSDataFlag;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPayLaterDayZeroSMSExcludeSenderConfig(String payLaterDayZeroSMSExcludeSenderConfig) {
        this.payLaterDayZeroSMSExcludeSenderConfig = payLaterDayZeroSMSExcludeSenderConfig;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPayLaterDayZeroSMSPermissionMessage(String payLaterDayZeroSMSPermissionMessage) {
        this.payLaterDayZeroSMSPermissionMessage = payLaterDayZeroSMSPermissionMessage;
        return this;
    }

    /**
     * Keeps the passed object itself, so later changes made to it show through getPayLaterTnc.
     */
    public ApiW369MWalnut369ConfigResponse setPayLaterTnc(ApiW369MWalnut369PayLaterTnc payLaterTnc) {
        this.payLaterTnc = payLaterTnc;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPaymentFailedMessage(String paymentFailedMessage) {
        this.paymentFailedMessage = paymentFailedMessage;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setPaymentProcessingMessage(String paymentProcessingMessage) {
        this.paymentProcessingMessage = paymentProcessingMessage;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setShowLoanInterestButton(Boolean showLoanInterestButton) {
        this.showLoanInterestButton = showLoanInterestButton;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setW369HelpURL(String w369HelpURL) {
        this.w369HelpURL = w369HelpURL;
        return this;
    }

    public ApiW369MWalnut369ConfigResponse setW369LineRegistrationFlag(Boolean w369LineRegistrationFlag) {
        this.w369LineRegistrationFlag = w369LineRegistrationFlag;
        return this;
    }
}
