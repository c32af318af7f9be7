/*
 * Bundles a consent text with a list of terms entries for pay-later display. Each list entry
 * carries its own order number, so an entry's position in this list and that number are separate.
 * A caller that needs that ordering should sort on the number.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiW369MWalnut369PayLaterTnc {

    private String payLaterConsentText;
    private List<ApiW369MWalnut369PayLaterTncList> payLaterTncList;

    public String getPayLaterConsentText() {
        return payLaterConsentText;
    }

    public List<ApiW369MWalnut369PayLaterTncList> getPayLaterTncList() {
        return payLaterTncList;
    }

    public ApiW369MWalnut369PayLaterTnc setPayLaterConsentText(String payLaterConsentText) {
        this.payLaterConsentText = payLaterConsentText;
        return this;
    }

    public ApiW369MWalnut369PayLaterTnc setPayLaterTncList(List<ApiW369MWalnut369PayLaterTncList> payLaterTncList) {
        this.payLaterTncList = payLaterTncList;
        return this;
    }
}
