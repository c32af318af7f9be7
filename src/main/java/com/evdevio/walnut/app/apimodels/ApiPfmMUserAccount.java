/*
 * Holds one account record in the form Gson reads from and writes to JSON, with each snake_case
 * key bound to a camelCase field by @SerializedName. Every field is a wrapper type, so a key
 * missing from the JSON leaves that field null rather than zero or false. Gson fills the fields by
 * reflection through the implicit no-argument constructor. Application code reads them with the
 * getters and builds instances by chaining the setters. No method here validates or converts a
 * value, so the getters return exactly what the JSON held.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMUserAccount {
    /**
     * The annotation value is the exact JSON key. Renaming the Java field is harmless, but
     * changing this string stops matching payloads that use the old key, and the field then
     * silently stays null.
     */
    @SerializedName(value = "account_color")
    private Long accountColor;
    @SerializedName(value = "acct_type")
    private Long acctType;
    /**
     * The sync times and the start, end and updated times are whole JSON numbers stored in Long
     * fields exactly as received, with no unit conversion.
     */
    @SerializedName(value = "bal_last_sync_time")
    private Long balLastSyncTime;
    /**
     * A field without an annotation, like this one, is matched by the Gson instance's naming
     * policy, which by default is the field name itself, so the key here is balance. As a Double
     * it accepts fractional amounts such as 1250.75.
     */
    private Double balance;
    @SerializedName(value = "card_issuer")
    private String cardIssuer;
    @SerializedName(value = "display_name")
    private String displayName;
    @SerializedName(value = "display_pan")
    private String displayPan;
    /**
     * A missing enabled key leaves null, so unboxing it directly, as in if (account.getEnabled()),
     * throws NullPointerException. Use Boolean.TRUE.equals(account.getEnabled()) to treat null as
     * false.
     */
    private Boolean enabled;
    @SerializedName(value = "end_date")
    private Long endDate;
    private Long flags;
    @SerializedName(value = "instrument_uuid")
    private String instrumentUuid;
    @SerializedName(value = "merge_uuid")
    private String mergeUuid;
    @SerializedName(value = "modify_count")
    private Long modifyCount;
    private String name;
    @SerializedName(value = "obal_last_sync_time")
    private Long obalLastSyncTime;
    /**
     * outstandingBalance is also a Double, so it takes fractional values, and its sync time is
     * kept separately in obalLastSyncTime.
     */
    @SerializedName(value = "outstanding_balance")
    private Double outstandingBalance;
    private String pan;
    @SerializedName(value = "recursion_flag")
    private Long recursionFlag;
    @SerializedName(value = "start_date")
    private Long startDate;
    @SerializedName(value = "updated_time")
    private Long updatedTime;
    private String uuid;

    // Getters
    public Long getAccountColor() {
        // Each getter returns the stored value unchanged, null included, and never substitutes a
        // default.
        return accountColor;
    }

    public Long getAcctType() {
        return acctType;
    }

    public Long getBalLastSyncTime() {
        return balLastSyncTime;
    }

    public Double getBalance() {
        return balance;
    }

    public String getCardIssuer() {
        return cardIssuer;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayPan() {
        return displayPan;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Long getEndDate() {
        return endDate;
    }

    public Long getFlags() {
        return flags;
    }

    public String getInstrumentUuid() {
        return instrumentUuid;
    }

    public String getMergeUuid() {
        return mergeUuid;
    }

    public Long getModifyCount() {
        return modifyCount;
    }

    public String getName() {
        return name;
    }

    public Long getObalLastSyncTime() {
        return obalLastSyncTime;
    }

    public Double getOutstandingBalance() {
        return outstandingBalance;
    }

    public String getPan() {
        return pan;
    }

    public Long getRecursionFlag() {
        return recursionFlag;
    }

    public Long getStartDate() {
        return startDate;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public String getUuid() {
        return uuid;
    }

    // Setters / Builder methods

    public ApiPfmMUserAccount setAccountColor(Long accountColor) {
        // Setters assign without checks and return this, so calls chain as new
        // ApiPfmMUserAccount().setName(n).setBalance(b). Gson writes the fields directly and does
        // not call the setters, so logic added here would not run during deserialization.
        this.accountColor = accountColor;
        return this;
    }

    public ApiPfmMUserAccount setAcctType(Long acctType) {
        this.acctType = acctType;
        return this;
    }

    public ApiPfmMUserAccount setBalLastSyncTime(Long balLastSyncTime) {
        this.balLastSyncTime = balLastSyncTime;
        return this;
    }

    public ApiPfmMUserAccount setBalance(Double balance) {
        this.balance = balance;
        return this;
    }

    public ApiPfmMUserAccount setCardIssuer(String cardIssuer) {
        this.cardIssuer = cardIssuer;
        return this;
    }

    public ApiPfmMUserAccount setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public ApiPfmMUserAccount setDisplayPan(String displayPan) {
        this.displayPan = displayPan;
        return this;
    }

    public ApiPfmMUserAccount setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ApiPfmMUserAccount setEndDate(Long endDate) {
        this.endDate = endDate;
        return this;
    }

    public ApiPfmMUserAccount setFlags(Long flags) {
        this.flags = flags;
        return this;
    }

    public ApiPfmMUserAccount setInstrumentUuid(String instrumentUuid) {
        this.instrumentUuid = instrumentUuid;
        return this;
    }

    public ApiPfmMUserAccount setMergeUuid(String mergeUuid) {
        this.mergeUuid = mergeUuid;
        return this;
    }

    public ApiPfmMUserAccount setModifyCount(Long modifyCount) {
        this.modifyCount = modifyCount;
        return this;
    }

    public ApiPfmMUserAccount setName(String name) {
        this.name = name;
        return this;
    }

    public ApiPfmMUserAccount setObalLastSyncTime(Long obalLastSyncTime) {
        this.obalLastSyncTime = obalLastSyncTime;
        return this;
    }

    public ApiPfmMUserAccount setOutstandingBalance(Double outstandingBalance) {
        this.outstandingBalance = outstandingBalance;
        return this;
    }

    public ApiPfmMUserAccount setPan(String pan) {
        this.pan = pan;
        return this;
    }

    public ApiPfmMUserAccount setRecursionFlag(Long recursionFlag) {
        this.recursionFlag = recursionFlag;
        return this;
    }

    public ApiPfmMUserAccount setStartDate(Long startDate) {
        this.startDate = startDate;
        return this;
    }

    public ApiPfmMUserAccount setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
        return this;
    }

    public ApiPfmMUserAccount setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
}
