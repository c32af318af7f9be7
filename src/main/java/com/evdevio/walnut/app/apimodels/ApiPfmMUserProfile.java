package com.evdevio.walnut.app.apimodels;

import ym.b_2;

/**
 * All counts are Long and stay null until set, so a missing count is not the same as 0.
 */
public final class ApiPfmMUserProfile {
    @b_2(value = "event_count")
    private Long eventCount;
    @b_2(value = "pfm_profile_id")
    private String pfmProfileId;
    @b_2(value = "profile_attrs")
    private String profileAttrs;
    @b_2(value = "profile_type")
    private String profileType;
    @b_2(value = "shortsms_count")
    private Long shortsmsCount;
    @b_2(value = "statement_count")
    private Long statementCount;
    @b_2(value = "transaction_count")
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
     * Unlike the other setters this one returns void. It cannot sit in the middle of a setter
     * chain and must be called as a separate statement.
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
