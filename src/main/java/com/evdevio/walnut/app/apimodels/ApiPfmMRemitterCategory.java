/*
 * Carries old and new category strings, old and new place names, a message body, a count, a
 * posname and a sender. Only the two category fields carry @SerializedName; every other field,
 * including both place names, goes to JSON under its Java field name as written. Setters return
 * this so they chain.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMRemitterCategory {
    private String body;
    private Long count;

    @SerializedName("new_category")
    private String newCategory;

    /**
     * Unlike new_category, this key stays camelCase as "newPlaceName". Under Gson's default
     * naming, JSON that uses "new_place_name" would leave this field null.
     */
    private String newPlaceName;

    @SerializedName("old_category")
    private String oldCategory;

    /**
     * Likewise, this is keyed as "oldPlaceName", not in snake_case.
     */
    private String oldPlaceName;
    private String posname;
    private String sender;

    public String getBody() {
        return body;
    }

    public Long getCount() {
        return count;
    }

    public String getNewCategory() {
        return newCategory;
    }

    public String getNewPlaceName() {
        return newPlaceName;
    }

    public String getOldCategory() {
        return oldCategory;
    }

    public String getOldPlaceName() {
        return oldPlaceName;
    }

    public String getPosname() {
        return posname;
    }

    public String getSender() {
        return sender;
    }

    public ApiPfmMRemitterCategory setBody(String body) {
        this.body = body;
        return this;
    }

    public ApiPfmMRemitterCategory setCount(Long count) {
        this.count = count;
        return this;
    }

    public ApiPfmMRemitterCategory setNewCategory(String newCategory) {
        this.newCategory = newCategory;
        return this;
    }

    public ApiPfmMRemitterCategory setNewPlaceName(String newPlaceName) {
        this.newPlaceName = newPlaceName;
        return this;
    }

    public ApiPfmMRemitterCategory setOldCategory(String oldCategory) {
        this.oldCategory = oldCategory;
        return this;
    }

    public ApiPfmMRemitterCategory setOldPlaceName(String oldPlaceName) {
        this.oldPlaceName = oldPlaceName;
        return this;
    }

    public ApiPfmMRemitterCategory setPosname(String posname) {
        this.posname = posname;
        return this;
    }

    public ApiPfmMRemitterCategory setSender(String sender) {
        this.sender = sender;
        return this;
    }
}
