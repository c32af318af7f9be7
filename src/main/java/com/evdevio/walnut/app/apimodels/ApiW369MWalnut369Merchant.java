/*
 * Groups a category string with a list of merchant detail records, and serves as one element of
 * the results list in the merchant search response. Each setter returns the same instance, so
 * calls can be chained.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MWalnut369Merchant {

    private String category;
    private List<ApiW369MWalnut369MerchantDetails> merchants;

    public String getCategory() {
        return category;
    }

    public List<ApiW369MWalnut369MerchantDetails> getMerchants() {
        return merchants;
    }

    public ApiW369MWalnut369Merchant setCategory(String category) {
        this.category = category;
        return this;
    }

    public ApiW369MWalnut369Merchant setMerchants(List<ApiW369MWalnut369MerchantDetails> merchants) {
        this.merchants = merchants;
        return this;
    }
}
