/*
 * Holds one remitter record: an id under "remitter_id", a place name under "place_name", and
 * category and posname keyed by their own field names. Setters return this for chaining, and
 * toString prints all four fields with the strings in single quotes.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMRemitter {
    private String category;

    @SerializedName("place_name")
    private String placeName;

    private String posname;

    /**
     * This is a boxed Long, so it is null when the key is absent. Two equal ids outside the small
     * range that Long.valueOf caches are separate objects, so == compares identity while equals
     * compares value.
     */
    @SerializedName("remitter_id")
    private Long remitterId;

    public String getCategory() {
        return category;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getPosname() {
        return posname;
    }

    public Long getRemitterId() {
        return remitterId;
    }

    public ApiPfmMRemitter setCategory(String category) {
        this.category = category;
        return this;
    }

    public ApiPfmMRemitter setPlaceName(String placeName) {
        this.placeName = placeName;
        return this;
    }

    public ApiPfmMRemitter setPosname(String posname) {
        this.posname = posname;
        return this;
    }

    public ApiPfmMRemitter setRemitterId(Long remitterId) {
        this.remitterId = remitterId;
        return this;
    }

    @Override
    public String toString() {
        return "ApiPfmMRemitter{" +
                "category='" + category + '\'' +
                ", placeName='" + placeName + '\'' +
                ", posname='" + posname + '\'' +
                ", remitterId=" + remitterId +
                '}';
    }
}
