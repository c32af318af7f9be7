/*
 * Describes one item within a group in the shape Gson reads and writes. It holds amounts, users,
 * three Long date values, place and bank text, a location and a list of splits. The nested users,
 * location and splits reuse ApiSplitgroupsMSplitUser, ApiSplitgroupsMLocation and
 * ApiSplitgroupsMSplit. Every field is a reference type, so missing keys read back as null. Each
 * setter returns this, so a transaction can be built in one chain, and toString walks every field.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMTransaction {

    /**
     * addedBy, owner and receiver are three separate fields of the same user type. This class does
     * not require them to differ or to be set together.
     */
    @SerializedName("added_by")
    private ApiSplitgroupsMSplitUser addedBy;

    private Double amount;

    private String category;

    @SerializedName("creation_date")
    private Long creationDate;

    private Boolean deleted;

    /**
     * Kept as a raw Long; this class neither reads nor combines any bits in it.
     */
    private Long flags;

    @SerializedName("group_uuid")
    private String groupUuid;

    /**
     * The is_ prefix is kept in both the JSON key and the Java field, so the accessor is
     * getIsCrossGroupSettlement rather than isCrossGroupSettlement.
     */
    @SerializedName("is_cross_group_settlement")
    private Boolean isCrossGroupSettlement;

    @SerializedName("is_wpay_settled")
    private Boolean isWpaySettled;

    private ApiSplitgroupsMLocation location;

    private String notes;

    /**
     * objType is a plain String, and nothing here restricts it to a fixed set of values.
     */
    @SerializedName("obj_type")
    private String objType;

    @SerializedName("obj_uuid")
    private String objUuid;

    private ApiSplitgroupsMSplitUser owner;

    @SerializedName("place_id")
    private String placeId;

    @SerializedName("place_name")
    private String placeName;

    /**
     * posname has no annotation, so under Gson's default naming its JSON key is the field name
     * exactly as written.
     */
    private String posname;

    private ApiSplitgroupsMSplitUser receiver;

    @SerializedName("receiver_bank")
    private String receiverBank;

    /**
     * Null means the key was absent, which differs from an explicit false. Callers that unbox this
     * to a boolean need a null check first.
     */
    @SerializedName("receiver_bank_fast_fund_enabled")
    private Boolean receiverBankFastFundEnabled;

    @SerializedName("sender_bank")
    private String senderBank;

    /**
     * Holds the list reference as set or deserialized. Each element pairs a mobile number with an
     * amount.
     */
    private List<ApiSplitgroupsMSplit> splits;

    /**
     * txnDate, creationDate and updatedAt are three separate Long values, and none is derived from
     * another here.
     */
    @SerializedName("txn_date")
    private Long txnDate;

    @SerializedName("txn_uuid")
    private String txnUuid;

    @SerializedName("updated_at")
    private Long updatedAt;

    public ApiSplitgroupsMSplitUser getAddedBy() {
        return addedBy;
    }

    public Double getAmount() {
        return amount;
    }

    public String getCategory() {
        return category;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public Long getFlags() {
        return flags;
    }

    public String getGroupUuid() {
        return groupUuid;
    }

    public Boolean getIsCrossGroupSettlement() {
        return isCrossGroupSettlement;
    }

    public Boolean getIsWpaySettled() {
        return isWpaySettled;
    }

    public ApiSplitgroupsMLocation getLocation() {
        return location;
    }

    public String getNotes() {
        return notes;
    }

    public String getObjType() {
        return objType;
    }

    public String getObjUuid() {
        return objUuid;
    }

    public ApiSplitgroupsMSplitUser getOwner() {
        return owner;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getPosname() {
        return posname;
    }

    public ApiSplitgroupsMSplitUser getReceiver() {
        return receiver;
    }

    public String getReceiverBank() {
        return receiverBank;
    }

    public Boolean getReceiverBankFastFundEnabled() {
        return receiverBankFastFundEnabled;
    }

    public String getSenderBank() {
        return senderBank;
    }

    public List<ApiSplitgroupsMSplit> getSplits() {
        return splits;
    }

    public Long getTxnDate() {
        return txnDate;
    }

    public String getTxnUuid() {
        return txnUuid;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public ApiSplitgroupsMTransaction setAddedBy(ApiSplitgroupsMSplitUser addedBy) {
        this.addedBy = addedBy;
        return this;
    }

    public ApiSplitgroupsMTransaction setAmount(Double amount) {
        this.amount = amount;
        return this;
    }

    public ApiSplitgroupsMTransaction setCategory(String category) {
        this.category = category;
        return this;
    }

    public ApiSplitgroupsMTransaction setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public ApiSplitgroupsMTransaction setDeleted(Boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public ApiSplitgroupsMTransaction setFlags(Long flags) {
        this.flags = flags;
        return this;
    }

    public ApiSplitgroupsMTransaction setGroupUuid(String groupUuid) {
        this.groupUuid = groupUuid;
        return this;
    }

    /**
     * The parameter name drops the is prefix, so the assignment needs no this qualifier; the field
     * written is still isCrossGroupSettlement.
     */
    public ApiSplitgroupsMTransaction setIsCrossGroupSettlement(Boolean crossGroupSettlement) {
        isCrossGroupSettlement = crossGroupSettlement;
        return this;
    }

    /**
     * Follows the same pattern as setIsCrossGroupSettlement, writing isWpaySettled.
     */
    public ApiSplitgroupsMTransaction setIsWpaySettled(Boolean wpaySettled) {
        isWpaySettled = wpaySettled;
        return this;
    }

    public ApiSplitgroupsMTransaction setLocation(ApiSplitgroupsMLocation location) {
        this.location = location;
        return this;
    }

    public ApiSplitgroupsMTransaction setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public ApiSplitgroupsMTransaction setObjType(String objType) {
        this.objType = objType;
        return this;
    }

    public ApiSplitgroupsMTransaction setObjUuid(String objUuid) {
        this.objUuid = objUuid;
        return this;
    }

    public ApiSplitgroupsMTransaction setOwner(ApiSplitgroupsMSplitUser owner) {
        this.owner = owner;
        return this;
    }

    public ApiSplitgroupsMTransaction setPlaceId(String placeId) {
        this.placeId = placeId;
        return this;
    }

    public ApiSplitgroupsMTransaction setPlaceName(String placeName) {
        this.placeName = placeName;
        return this;
    }

    public ApiSplitgroupsMTransaction setPosname(String posname) {
        this.posname = posname;
        return this;
    }

    public ApiSplitgroupsMTransaction setReceiver(ApiSplitgroupsMSplitUser receiver) {
        this.receiver = receiver;
        return this;
    }

    public ApiSplitgroupsMTransaction setReceiverBank(String receiverBank) {
        this.receiverBank = receiverBank;
        return this;
    }

    public ApiSplitgroupsMTransaction setReceiverBankFastFundEnabled(Boolean receiverBankFastFundEnabled) {
        this.receiverBankFastFundEnabled = receiverBankFastFundEnabled;
        return this;
    }

    public ApiSplitgroupsMTransaction setSenderBank(String senderBank) {
        this.senderBank = senderBank;
        return this;
    }

    public ApiSplitgroupsMTransaction setSplits(List<ApiSplitgroupsMSplit> splits) {
        this.splits = splits;
        return this;
    }

    public ApiSplitgroupsMTransaction setTxnDate(Long txnDate) {
        this.txnDate = txnDate;
        return this;
    }

    public ApiSplitgroupsMTransaction setTxnUuid(String txnUuid) {
        this.txnUuid = txnUuid;
        return this;
    }

    public ApiSplitgroupsMTransaction setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    /**
     * String fields are wrapped in single quotes while numbers, booleans and nested objects are
     * not, so a null string prints as 'null' and a null object as null. addedBy, owner, receiver
     * and location print through their own toString overrides. splits prints through the list's
     * toString, and because ApiSplitgroupsMSplit has no override, each element shows as default
     * class-name-and-hash text.
     */
    @Override
    public String toString() {
        return "ApiSplitgroupsMTransaction{" +
                "addedBy=" + addedBy +
                ", amount=" + amount +
                ", category='" + category + '\'' +
                ", creationDate=" + creationDate +
                ", deleted=" + deleted +
                ", flags=" + flags +
                ", groupUuid='" + groupUuid + '\'' +
                ", isCrossGroupSettlement=" + isCrossGroupSettlement +
                ", isWpaySettled=" + isWpaySettled +
                ", location=" + location +
                ", notes='" + notes + '\'' +
                ", objType='" + objType + '\'' +
                ", objUuid='" + objUuid + '\'' +
                ", owner=" + owner +
                ", placeId='" + placeId + '\'' +
                ", placeName='" + placeName + '\'' +
                ", posname='" + posname + '\'' +
                ", receiver=" + receiver +
                ", receiverBank='" + receiverBank + '\'' +
                ", receiverBankFastFundEnabled=" + receiverBankFastFundEnabled +
                ", senderBank='" + senderBank + '\'' +
                ", splits=" + splits +
                ", txnDate=" + txnDate +
                ", txnUuid='" + txnUuid + '\'' +
                ", updatedAt=" + updatedAt +
                '}';
    }
}
