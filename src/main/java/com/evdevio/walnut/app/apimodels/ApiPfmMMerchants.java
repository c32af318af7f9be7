/*
 * Wraps a list of ApiPfmMMerchant under the JSON key "merchants". Its toString prints the list,
 * which renders each element through ApiPfmMMerchant.toString.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiPfmMMerchants {
    private List<ApiPfmMMerchant> merchants;

    public List<ApiPfmMMerchant> getMerchants() {
        return merchants;
    }

    public ApiPfmMMerchants setMerchants(List<ApiPfmMMerchant> merchants) {
        this.merchants = merchants;
        return this;
    }

    @Override
    public String toString() {
        return "ApiPfmMMerchants{" +
                "merchants=" + merchants +
                '}';
    }
}
