/*
 * Holds the fields of one merchant record as Gson maps them. Snake_case JSON keys come from
 * @SerializedName, and the remaining fields are keyed by their own names. Every field is a boxed
 * type or a list, so any key missing from the JSON leaves null. Setters return this for chaining,
 * and toString renders all seventeen fields.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMMerchant {
    /**
     * This is a boxed Double, so an absent "accuracy" key leaves null, not 0.0.
     */
    private Double accuracy;
    /**
     * The getter returns this same list reference, so edits to the returned list change this
     * merchant.
     */
    private List<String> categories;

    @SerializedName("confidence_flag")
    private Boolean confidenceFlag;

    @SerializedName("conflict_counter")
    private Long conflictCounter;

    /**
     * The annotation fixes the JSON key as "is_upi_txn". The accessors keep the is prefix, which
     * gives the names getIsUpiTxn and setIsUpiTxn.
     */
    @SerializedName("is_upi_txn")
    private Boolean isUpiTxn;

    @SerializedName("is_walnut_upi_txn")
    private Boolean isWalnutUpiTxn;

    /**
     * Lat and lon are separate boxed Doubles, so one can be null while the other is set.
     */
    private Double lat;
    private Double lon;

    /**
     * This is stored as a String, not a Boolean, and the setter keeps whatever value it is given.
     */
    @SerializedName("mark_expense")
    private String markExpense;

    @SerializedName("merchant_id")
    private Long merchantId;

    private String name;
    private Boolean online;
    private String placeid;
    private String posname;

    @SerializedName("return_source")
    private String returnSource;

    private String source;
    private String vicinity;

    public Double getAccuracy() {
        return accuracy;
    }

    public List<String> getCategories() {
        return categories;
    }

    public Boolean getConfidenceFlag() {
        return confidenceFlag;
    }

    public Long getConflictCounter() {
        return conflictCounter;
    }

    public Boolean getIsUpiTxn() {
        return isUpiTxn;
    }

    public Boolean getIsWalnutUpiTxn() {
        return isWalnutUpiTxn;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public String getMarkExpense() {
        return markExpense;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public String getName() {
        return name;
    }

    public Boolean getOnline() {
        return online;
    }

    public String getPlaceid() {
        return placeid;
    }

    public String getPosname() {
        return posname;
    }

    public String getReturnSource() {
        return returnSource;
    }

    public String getSource() {
        return source;
    }

    public String getVicinity() {
        return vicinity;
    }

    public ApiPfmMMerchant setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public ApiPfmMMerchant setCategories(List<String> categories) {
        this.categories = categories;
        return this;
    }

    public ApiPfmMMerchant setConfidenceFlag(Boolean confidenceFlag) {
        this.confidenceFlag = confidenceFlag;
        return this;
    }

    public ApiPfmMMerchant setConflictCounter(Long conflictCounter) {
        this.conflictCounter = conflictCounter;
        return this;
    }

    /**
     * The parameter name upiTxn differs from the field, so the assignment needs no this prefix. If
     * the parameter were renamed to isUpiTxn, this line would assign the parameter to itself and
     * leave the field unchanged.
     */
    public ApiPfmMMerchant setIsUpiTxn(Boolean upiTxn) {
        isUpiTxn = upiTxn;
        return this;
    }

    /**
     * Same pattern as setIsUpiTxn: the parameter name walnutUpiTxn differs from the field, so the
     * assignment reaches the field.
     */
    public ApiPfmMMerchant setIsWalnutUpiTxn(Boolean walnutUpiTxn) {
        isWalnutUpiTxn = walnutUpiTxn;
        return this;
    }

    public ApiPfmMMerchant setLat(Double lat) {
        this.lat = lat;
        return this;
    }

    public ApiPfmMMerchant setLon(Double lon) {
        this.lon = lon;
        return this;
    }

    public ApiPfmMMerchant setMarkExpense(String markExpense) {
        this.markExpense = markExpense;
        return this;
    }

    public ApiPfmMMerchant setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public ApiPfmMMerchant setName(String name) {
        this.name = name;
        return this;
    }

    public ApiPfmMMerchant setOnline(Boolean online) {
        this.online = online;
        return this;
    }

    public ApiPfmMMerchant setPlaceid(String placeid) {
        this.placeid = placeid;
        return this;
    }

    public ApiPfmMMerchant setPosname(String posname) {
        this.posname = posname;
        return this;
    }

    public ApiPfmMMerchant setReturnSource(String returnSource) {
        this.returnSource = returnSource;
        return this;
    }

    public ApiPfmMMerchant setSource(String source) {
        this.source = source;
        return this;
    }

    public ApiPfmMMerchant setVicinity(String vicinity) {
        this.vicinity = vicinity;
        return this;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, while numbers, booleans and the categories
        // list are not. A null string prints inside the quotes, so a null name gives name='null'.
        // The list prints through List.toString, so categories of a and b give categories=[a, b].
        return "ApiPfmMMerchant{" +
                "accuracy=" + accuracy +
                ", categories=" + categories +
                ", confidenceFlag=" + confidenceFlag +
                ", conflictCounter=" + conflictCounter +
                ", isUpiTxn=" + isUpiTxn +
                ", isWalnutUpiTxn=" + isWalnutUpiTxn +
                ", lat=" + lat +
                ", lon=" + lon +
                ", markExpense='" + markExpense + '\'' +
                ", merchantId=" + merchantId +
                ", name='" + name + '\'' +
                ", online=" + online +
                ", placeid='" + placeid + '\'' +
                ", posname='" + posname + '\'' +
                ", returnSource='" + returnSource + '\'' +
                ", source='" + source + '\'' +
                ", vicinity='" + vicinity + '\'' +
                '}';
    }
}
