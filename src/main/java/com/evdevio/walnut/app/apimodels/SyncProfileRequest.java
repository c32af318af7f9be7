/*
 * Gson-mapped body for a profile sync request: five nullable fields, each bound by @SerializedName
 * to a snake_case JSON key, filled through setters and read through getters, with no validation or
 * defaults applied here.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class SyncProfileRequest {
    /**
     * Boxed Boolean, so it can stay null; with Gson's default settings a null field is left out of
     * the JSON rather than sent as false.
     */
    @SerializedName("pfm_activated")
    private Boolean pfmActivated;

    /**
     * Attribute fields are plain Strings, so any structure inside them travels as one JSON string
     * value and is not parsed or checked by this class.
     */
    @SerializedName("pfm_profile_attributes")
    private String pfmProfileAttributes;

    @SerializedName("pfm_profile_id")
    private String pfmProfileId;

    @SerializedName("profile_id")
    private String profileId;

    @SerializedName("user_profile_attributes")
    private String userProfileAttributes;

    public Boolean getPfmActivated() {
        return pfmActivated;
    }

    public String getPfmProfileAttributes() {
        return pfmProfileAttributes;
    }

    public String getPfmProfileId() {
        return pfmProfileId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getUserProfileAttributes() {
        return userProfileAttributes;
    }

    public void setPfmActivated(Boolean pfmActivated) {
        this.pfmActivated = pfmActivated;
    }

    public void setPfmProfileAttributes(String pfmProfileAttributes) {
        this.pfmProfileAttributes = pfmProfileAttributes;
    }

    public void setPfmProfileId(String pfmProfileId) {
        this.pfmProfileId = pfmProfileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setUserProfileAttributes(String userProfileAttributes) {
        this.userProfileAttributes = userProfileAttributes;
    }
}
