/*
 * Gson target for a profile sync reply: eleven fields bound by @SerializedName to JSON keys,
 * filled when the reply is parsed and read back through getters. Every field is a boxed type or a
 * List, so any key missing from the JSON leaves its field null, and callers must check before
 * unboxing or iterating. Setters let the object be built by hand as well.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class SyncProfileResponse {
    @SerializedName("app_update_available")
    private Boolean appUpdateAvailable;

    /**
     * The field name differs from the JSON key "email"; the annotation, not the field name,
     * decides the mapping, so renaming the field leaves the wire format unchanged while editing
     * the annotation changes it.
     */
    @SerializedName("email")
    private String emailId;

    @SerializedName("flexible_update")
    private Boolean flexibleUpdate;

    /**
     * Gson builds this list from a JSON array; a missing key leaves it null rather than empty, so
     * callers must check for null before iterating.
     */
    @SerializedName("in_app_review_request_interval")
    private List<Long> inAppReviewRequestInterval;

    /**
     * The is-prefixed fields get accessors without the prefix (getActive,
     * setUserWalnutPrimeApproved); Gson reads fields directly, so the JSON keys shown still apply.
     */
    @SerializedName("is_active")
    private Boolean isActive;

    @SerializedName("is_user_walnut_prime_approved")
    private Boolean isUserWalnutPrimeApproved;

    @SerializedName("mobile_number")
    private String mobileNumber;

    @SerializedName("pfm_profile_id")
    private String pfmProfileId;

    @SerializedName("profile_id")
    private String profileId;

    @SerializedName("show_in_app_review_card_on")
    private List<String> showInAppReviewCardOn;

    /**
     * Integer rather than int, so an absent key yields null instead of 0; assigning it straight to
     * an int throws NullPointerException in that case.
     */
    @SerializedName("update_request_interval")
    private Integer updateRequestInterval;

    /**
     * Returns the Boolean as stored; writing if (getActive()) throws NullPointerException when the
     * reply had no is_active key.
     */
    public Boolean getActive() {
        return isActive;
    }

    public Boolean getAppUpdateAvailable() {
        return appUpdateAvailable;
    }

    public String getEmailId() {
        return emailId;
    }

    public Boolean getFlexibleUpdate() {
        return flexibleUpdate;
    }

    public List<Long> getInAppReviewRequestInterval() {
        return inAppReviewRequestInterval;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getPfmProfileId() {
        return pfmProfileId;
    }

    public String getProfileId() {
        return profileId;
    }

    public List<String> getShowInAppReviewCardOn() {
        return showInAppReviewCardOn;
    }

    public Integer getUpdateRequestInterval() {
        return updateRequestInterval;
    }

    public Boolean getUserWalnutPrimeApproved() {
        return isUserWalnutPrimeApproved;
    }

    public void setActive(Boolean active) {
        isActive = active;
    }

    public void setAppUpdateAvailable(Boolean appUpdateAvailable) {
        this.appUpdateAvailable = appUpdateAvailable;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setFlexibleUpdate(Boolean flexibleUpdate) {
        this.flexibleUpdate = flexibleUpdate;
    }

    public void setInAppReviewRequestInterval(List<Long> inAppReviewRequestInterval) {
        this.inAppReviewRequestInterval = inAppReviewRequestInterval;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setPfmProfileId(String pfmProfileId) {
        this.pfmProfileId = pfmProfileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setShowInAppReviewCardOn(List<String> showInAppReviewCardOn) {
        this.showInAppReviewCardOn = showInAppReviewCardOn;
    }

    public void setUpdateRequestInterval(Integer updateRequestInterval) {
        this.updateRequestInterval = updateRequestInterval;
    }

    public void setUserWalnutPrimeApproved(Boolean userWalnutPrimeApproved) {
        isUserWalnutPrimeApproved = userWalnutPrimeApproved;
    }
}
