/*
 * Describes one promotion: identity values (UUID, code, name, tag), a link to a merchant by
 * merchantId, images for the home screen and for dark and light variants, a toast message, two
 * flags, an ordering number and a validity window. No logic here combines these fields, so
 * deciding whether a promotion is current or shown is left to callers. Each setter stores its
 * value as given and returns this. Every non-String field is boxed, so any field can be null.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MWalnut369Promotion {

    private String homeScreenImageUrl;
    private String imageDark;
    private String imageLight;
    /**
     * isActive and isListType are boxed Booleans, and null is distinct from false. Writing if
     * (promo.getIsActive()) throws NullPointerException when the value is null, whereas
     * Boolean.TRUE.equals(promo.getIsActive()) treats null as false.
     */
    private Boolean isActive;
    private Boolean isListType;
    /**
     * This field has the same name and type as the merchant id in merchant details, so a promotion
     * can be matched to its merchant by string equality.
     */
    private String merchantId;
    private String name;
    /**
     * This is a boxed Long, so sorting promotions by it needs a rule for nulls, because unboxing a
     * null value throws.
     */
    private Long orderId;
    private String promotionCode;
    private String promotionToastMessage;
    /**
     * The UUID is kept as a String, and nothing here checks its format.
     */
    private String promotionUUID;
    private String tag;
    /**
     * validFrom and validUpto are bounds stored as boxed Longs, and nothing checks that validFrom
     * is not after validUpto. A caller testing a time against this window must handle null bounds
     * and decide whether each bound is inclusive.
     */
    private Long validFrom;
    private Long validUpto;

    public String getHomeScreenImageUrl() {
        return homeScreenImageUrl;
    }

    public String getImageDark() {
        return imageDark;
    }

    public String getImageLight() {
        return imageLight;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public Boolean getIsListType() {
        return isListType;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getName() {
        return name;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public String getPromotionToastMessage() {
        return promotionToastMessage;
    }

    public String getPromotionUUID() {
        return promotionUUID;
    }

    public String getTag() {
        return tag;
    }

    public Long getValidFrom() {
        return validFrom;
    }

    public Long getValidUpto() {
        return validUpto;
    }

    public ApiW369MWalnut369Promotion setHomeScreenImageUrl(String homeScreenImageUrl) {
        this.homeScreenImageUrl = homeScreenImageUrl;
        return this;
    }

    public ApiW369MWalnut369Promotion setImageDark(String imageDark) {
        this.imageDark = imageDark;
        return this;
    }

    public ApiW369MWalnut369Promotion setImageLight(String imageLight) {
        this.imageLight = imageLight;
        return this;
    }

    public ApiW369MWalnut369Promotion setIsActive(Boolean isActive) {
        this.isActive = isActive;
        return this;
    }

    public ApiW369MWalnut369Promotion setIsListType(Boolean isListType) {
        this.isListType = isListType;
        return this;
    }

    public ApiW369MWalnut369Promotion setMerchantId(String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public ApiW369MWalnut369Promotion setName(String name) {
        this.name = name;
        return this;
    }

    public ApiW369MWalnut369Promotion setOrderId(Long orderId) {
        this.orderId = orderId;
        return this;
    }

    public ApiW369MWalnut369Promotion setPromotionCode(String promotionCode) {
        this.promotionCode = promotionCode;
        return this;
    }

    public ApiW369MWalnut369Promotion setPromotionToastMessage(String promotionToastMessage) {
        this.promotionToastMessage = promotionToastMessage;
        return this;
    }

    public ApiW369MWalnut369Promotion setPromotionUUID(String promotionUUID) {
        this.promotionUUID = promotionUUID;
        return this;
    }

    public ApiW369MWalnut369Promotion setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public ApiW369MWalnut369Promotion setValidFrom(Long validFrom) {
        this.validFrom = validFrom;
        return this;
    }

    public ApiW369MWalnut369Promotion setValidUpto(Long validUpto) {
        this.validUpto = validUpto;
        return this;
    }
}
