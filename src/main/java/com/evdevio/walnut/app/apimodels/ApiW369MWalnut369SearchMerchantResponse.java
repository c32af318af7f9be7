/*
 * Response of a merchant search: a status string and a list of category groupings, each holding
 * its own merchant details list. The results list may be null if it was never set, so read it with
 * a null check.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MWalnut369SearchMerchantResponse {

    private List<ApiW369MWalnut369Merchant> results;
    private String status;

    public List<ApiW369MWalnut369Merchant> getResults() {
        return results;
    }

    public String getStatus() {
        return status;
    }

    public ApiW369MWalnut369SearchMerchantResponse setResults(List<ApiW369MWalnut369Merchant> results) {
        this.results = results;
        return this;
    }

    public ApiW369MWalnut369SearchMerchantResponse setStatus(String status) {
        this.status = status;
        return this;
    }
}
