/*
 * Holds one group record in the shape Gson reads and writes. Each field maps to a JSON key, and
 * @SerializedName supplies the snake_case key wherever it differs from the Java name. Every setter
 * returns the same instance, so a group can be built in one chained expression. Members and owner
 * are both nested ApiSplitgroupsMSplitUser values, so one user shape serves both. Every field is a
 * reference type, so a key missing from the JSON leaves its field null rather than false or zero.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMGroup {

    @SerializedName("creation_date")
    private Long creationDate;

    @SerializedName("default_image_url")
    private String defaultImageUrl;

    private Boolean deleted;

    @SerializedName("last_updated_at")
    private Long lastUpdatedAt;

    private List<ApiSplitgroupsMSplitUser> members;

    private String name;

    private ApiSplitgroupsMSplitUser owner;

    /**
     * "private" is a Java keyword and cannot name a field, so the field is called privateFlag
     * while the annotation keeps the JSON key "private". Its accessors are getPrivate and
     * setPrivate.
     */
    @SerializedName("private")
    private Boolean privateFlag;

    private Boolean silent;

    @SerializedName("uploaded_image_name")
    private String uploadedImageName;

    private String uuid;

    public Long getCreationDate() {
        return creationDate;
    }

    public String getDefaultImageUrl() {
        return defaultImageUrl;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public Long getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    public List<ApiSplitgroupsMSplitUser> getMembers() {
        return members;
    }

    public String getName() {
        return name;
    }

    public ApiSplitgroupsMSplitUser getOwner() {
        return owner;
    }

    public Boolean getPrivate() {
        return privateFlag;
    }

    public Boolean getSilent() {
        return silent;
    }

    public String getUploadedImageName() {
        return uploadedImageName;
    }

    public String getUuid() {
        return uuid;
    }

    public ApiSplitgroupsMGroup setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public ApiSplitgroupsMGroup setDefaultImageUrl(String defaultImageUrl) {
        this.defaultImageUrl = defaultImageUrl;
        return this;
    }

    public ApiSplitgroupsMGroup setDeleted(Boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public ApiSplitgroupsMGroup setLastUpdatedAt(Long lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
        return this;
    }

    /**
     * Stores the list reference exactly as passed, so later changes the caller makes to that list
     * show through getMembers.
     */
    public ApiSplitgroupsMGroup setMembers(List<ApiSplitgroupsMSplitUser> members) {
        this.members = members;
        return this;
    }

    public ApiSplitgroupsMGroup setName(String name) {
        this.name = name;
        return this;
    }

    public ApiSplitgroupsMGroup setOwner(ApiSplitgroupsMSplitUser owner) {
        this.owner = owner;
        return this;
    }

    public ApiSplitgroupsMGroup setPrivate(Boolean privateFlag) {
        this.privateFlag = privateFlag;
        return this;
    }

    public ApiSplitgroupsMGroup setSilent(Boolean silent) {
        this.silent = silent;
        return this;
    }

    public ApiSplitgroupsMGroup setUploadedImageName(String uploadedImageName) {
        this.uploadedImageName = uploadedImageName;
        return this;
    }

    public ApiSplitgroupsMGroup setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
}
