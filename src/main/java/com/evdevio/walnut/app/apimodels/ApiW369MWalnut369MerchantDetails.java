/*
 * Describes a single merchant: identifiers, display text, an image list, tag and category string
 * lists, an optional offer object and payment-related strings. It is the element type of the
 * merchants list inside a category grouping, and it links to the image and offer models by direct
 * reference. Each setter stores its argument as given and returns this, so a record can be filled
 * in one chained expression. No value is validated or defaulted.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MWalnut369MerchantDetails {

    private List<String> categories;
    private List<ApiW369MWalnut369MerchantImages> images;
    /**
     * This is a boxed Boolean, so null means the value was never set, which differs from false.
     * Unboxing a null value throws NullPointerException.
     */
    private Boolean isNoCost;
    private String merchantId;
    /**
     * Rank is kept as a String, so sorting by it compares text. For example, "10" sorts before "9"
     * unless the caller parses the value to a number first.
     */
    private String merchantRank;
    private String name;
    /**
     * A merchant holds a single offer, not a list, and the field stays null when no offer was set.
     */
    private ApiW369MWalnut369Offers offer;
    /**
     * This gateway string has the same name and type as the one in a payment flow, so a merchant
     * can be matched to its flow by string equality.
     */
    private String paymentGateway;
    private String redirectUrl;
    private String tagline;
    private List<String> tags;

    public List<String> getCategories() {
        return categories;
    }

    public List<ApiW369MWalnut369MerchantImages> getImages() {
        return images;
    }

    public Boolean getIsNoCost() {
        return isNoCost;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantRank() {
        return merchantRank;
    }

    public String getName() {
        return name;
    }

    public ApiW369MWalnut369Offers getOffer() {
        return offer;
    }

    public String getPaymentGateway() {
        return paymentGateway;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getTagline() {
        return tagline;
    }

    public List<String> getTags() {
        return tags;
    }

    public ApiW369MWalnut369MerchantDetails setCategories(List<String> categories) {
        this.categories = categories;
        return this;
    }

    public ApiW369MWalnut369MerchantDetails setImages(List<ApiW369MWalnut369MerchantImages> images) {
        this.images = images;
        return this;
    }

    public ApiW369MWalnut369MerchantDetails setIsNoCost(Boolean isNoCost) {
        this.isNoCost = isNoCost;
        return this;
    }

    public ApiW369MWalnut369MerchantDetails setMerchantId(String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public ApiW369MWalnut369MerchantDetails setMerchantRank(String merchantRank) {
        this.merchantRank = merchantRank;
        return this;
    }

    public ApiW369MWalnut369MerchantDetails setName(String name) {
        this.name = name;
        return this;
    }

    public ApiW369MWalnut369MerchantDetails setOffer(ApiW369MWalnut369Offers offer) {
        this.offer = offer;
        return this;
    }

    public ApiW369MWalnut369MerchantDetails setPaymentGateway(String paymentGateway) {
        this.paymentGateway = paymentGateway;
        return this;
    }

    public ApiW369MWalnut369MerchantDetails setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public ApiW369MWalnut369MerchantDetails setTagline(String tagline) {
        this.tagline = tagline;
        return this;
    }

    public ApiW369MWalnut369MerchantDetails setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }
}
