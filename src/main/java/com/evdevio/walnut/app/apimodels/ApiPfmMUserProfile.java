/*
 * Carries one profile record for Gson, binding each snake_case JSON key to a wrapper-typed field,
 * so absent keys read back as null. The count fields are Long: a JSON 3.0 reads as 3, but a value
 * with a fractional part such as 3.5 makes Gson throw a JsonSyntaxException.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMUserProfile {
    @SerializedName(value = "event_count")
    private Long eventCount;
    @SerializedName(value = "pfm_profile_id")
    private String pfmProfileId;
    /**
     * profile_attrs is held as a single String, and this class does not parse any structure inside
     * it.
     */
    @SerializedName(value = "profile_attrs")
    private String profileAttrs;
    @SerializedName(value = "profile_type")
    private String profileType;
    @SerializedName(value = "shortsms_count")
    private Long shortsmsCount;
    @SerializedName(value = "statement_count")
    private Long statementCount;
    @SerializedName(value = "transaction_count")
    private Long transactionCount;

    public Long getEventCount() {
        return eventCount;
    }

    public String getPfmProfileId() {
        return pfmProfileId;
    }

    public String getProfileAttrs() {
        return profileAttrs;
    }

    public String getProfileType() {
        return profileType;
    }

    public Long getShortsmsCount() {
        return shortsmsCount;
    }

    public Long getStatementCount() {
        return statementCount;
    }

    public Long getTransactionCount() {
        return transactionCount;
    }

    public ApiPfmMUserProfile setEventCount(Long eventCount) {
        this.eventCount = eventCount;
        return this;
    }

    /**
     * Unlike the other setters here, this one returns void, so it cannot sit inside a setter chain
     * and must be called as its own statement.
     */
    public void setPfmProfileId(String pfmProfileId) {
        this.pfmProfileId = pfmProfileId;
    }

    public ApiPfmMUserProfile setProfileAttrs(String profileAttrs) {
        this.profileAttrs = profileAttrs;
        return this;
    }

    public ApiPfmMUserProfile setProfileType(String profileType) {
        this.profileType = profileType;
        return this;
    }

    public ApiPfmMUserProfile setShortsmsCount(Long shortsmsCount) {
        this.shortsmsCount = shortsmsCount;
        return this;
    }

    public ApiPfmMUserProfile setStatementCount(Long statementCount) {
        this.statementCount = statementCount;
        return this;
    }

    public ApiPfmMUserProfile setTransactionCount(Long transactionCount) {
        this.transactionCount = transactionCount;
        return this;
    }
}
