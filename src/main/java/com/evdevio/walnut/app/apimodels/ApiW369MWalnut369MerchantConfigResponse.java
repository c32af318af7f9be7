/*
 * Holds the merchant configuration payload: category and merchant lists, checkout and payment flow
 * lists, a last-sync timestamp and two display flags. Getters return the stored references
 * directly, so a caller that changes a returned list changes the list held here. Setters assign
 * without checks and return this, which allows a builder-style chain such as new
 * ApiW369MWalnut369MerchantConfigResponse().setCategories(c).setShowPromotions(true).
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MWalnut369MerchantConfigResponse {

    private List<ApiW369MWalnut369Category> categories;
    private List<ApiW369MWalnut369CheckoutFlow> checkoutFlow;
    /**
     * This is a boxed Long rather than a long, so a missing value stays null instead of becoming
     * 0. Callers that unbox it must check for null first.
     */
    private Long configLastSyncTime;
    private List<ApiW369MWalnut369PaymentFlow> paymentFlow;
    /**
     * Both display flags are boxed Booleans with three states: true, false, and null when never
     * set. Auto-unboxing a null flag in a condition throws NullPointerException.
     */
    private Boolean showIdeaboard;
    private Boolean showPromotions;

    public List<ApiW369MWalnut369Category> getCategories() {
        return categories;
    }

    public List<ApiW369MWalnut369CheckoutFlow> getCheckoutFlow() {
        return checkoutFlow;
    }

    public Long getConfigLastSyncTime() {
        return configLastSyncTime;
    }

    public List<ApiW369MWalnut369PaymentFlow> getPaymentFlow() {
        return paymentFlow;
    }

    public Boolean getShowIdeaboard() {
        return showIdeaboard;
    }

    public Boolean getShowPromotions() {
        return showPromotions;
    }

    public ApiW369MWalnut369MerchantConfigResponse setCategories(List<ApiW369MWalnut369Category> categories) {
        this.categories = categories;
        return this;
    }

    public ApiW369MWalnut369MerchantConfigResponse setCheckoutFlow(List<ApiW369MWalnut369CheckoutFlow> checkoutFlow) {
        this.checkoutFlow = checkoutFlow;
        return this;
    }

    public ApiW369MWalnut369MerchantConfigResponse setConfigLastSyncTime(Long configLastSyncTime) {
        this.configLastSyncTime = configLastSyncTime;
        return this;
    }

    public ApiW369MWalnut369MerchantConfigResponse setPaymentFlow(List<ApiW369MWalnut369PaymentFlow> paymentFlow) {
        this.paymentFlow = paymentFlow;
        return this;
    }

    public ApiW369MWalnut369MerchantConfigResponse setShowIdeaboard(Boolean showIdeaboard) {
        this.showIdeaboard = showIdeaboard;
        return this;
    }

    public ApiW369MWalnut369MerchantConfigResponse setShowPromotions(Boolean showPromotions) {
        this.showPromotions = showPromotions;
        return this;
    }
}
