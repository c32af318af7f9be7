/*
 * Carries the text of one merchant offer: coupon code, coupon message, tag title, terms, title and
 * a shareable message. A merchant details record references it through a single offer field. Every
 * field is a String that stays null until its setter runs. Setters return this, so a full offer
 * can be assembled in one chain.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MWalnut369Offers {

    /**
     * The coupon code and its message are separate fields, so either one can be null while the
     * other is set. A caller that shows one must check the other on its own.
     */
    private String offerCoupon;
    private String offerCouponMessage;
    private String offerTagTitle;
    private String offerTerms;
    private String offerTitle;
    private String shareableMessage;

    public String getOfferCoupon() {
        return offerCoupon;
    }

    public String getOfferCouponMessage() {
        return offerCouponMessage;
    }

    public String getOfferTagTitle() {
        return offerTagTitle;
    }

    public String getOfferTerms() {
        return offerTerms;
    }

    public String getOfferTitle() {
        return offerTitle;
    }

    public String getShareableMessage() {
        return shareableMessage;
    }

    public ApiW369MWalnut369Offers setOfferCoupon(String offerCoupon) {
        this.offerCoupon = offerCoupon;
        return this;
    }

    public ApiW369MWalnut369Offers setOfferCouponMessage(String offerCouponMessage) {
        this.offerCouponMessage = offerCouponMessage;
        return this;
    }

    public ApiW369MWalnut369Offers setOfferTagTitle(String offerTagTitle) {
        this.offerTagTitle = offerTagTitle;
        return this;
    }

    public ApiW369MWalnut369Offers setOfferTerms(String offerTerms) {
        this.offerTerms = offerTerms;
        return this;
    }

    public ApiW369MWalnut369Offers setOfferTitle(String offerTitle) {
        this.offerTitle = offerTitle;
        return this;
    }

    public ApiW369MWalnut369Offers setShareableMessage(String shareableMessage) {
        this.shareableMessage = shareableMessage;
        return this;
    }
}
