/*
 * Pairs a list of ApiW369MWalnut369Promotion entries with a Long sync time.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MWalnut369GetPromotionsResponse {
    private List<ApiW369MWalnut369Promotion> promotions;
    /**
     * Boxed Long, null when absent; this class fixes no unit, so compare it only with values from
     * the same source.
     */
    private Long promotionsLastSyncTime;

    public ApiW369MWalnut369GetPromotionsResponse() {
    }

    public List<ApiW369MWalnut369Promotion> getPromotions() {
        return this.promotions;
    }

    public Long getPromotionsLastSyncTime() {
        return this.promotionsLastSyncTime;
    }

    /**
     * Stores the list reference as passed, so a null list and an empty list remain distinct.
     */
    public ApiW369MWalnut369GetPromotionsResponse setPromotions(List<ApiW369MWalnut369Promotion> promotions) {
        this.promotions = promotions;
        return this;
    }

    public ApiW369MWalnut369GetPromotionsResponse setPromotionsLastSyncTime(Long promotionsLastSyncTime) {
        this.promotionsLastSyncTime = promotionsLastSyncTime;
        return this;
    }
}
