package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

/**
 * Several flags come from one server code. Example: 5 shows the share button, shares a webpage
 * snapshot and requests an in-app review.
 */
public class AdditionalUrlData {

    @SerializedName("additionalProperty")
    int additionalProperty; // 6 = share the message only, 7 = open link in CCT

    public int getAdditionalProperty(){
        return additionalProperty;
    }

    /**
     * An absent key leaves the code at 0, which matches none of these checks.
     */
    public boolean shouldOpenLinkInCCT(){
        return additionalProperty == 7;
    }

    public boolean shouldShowShareButton(){
        return additionalProperty == 1 || additionalProperty == 2 ||
                additionalProperty == 4 || additionalProperty == 5 || additionalProperty == 6;
    }

    @SerializedName("shareMessage")
    String shareMessage;

    public String getShareMessage(){
        return shareMessage;
    }

    public boolean shouldShareMessageOnly() {
        return additionalProperty == 6;
    }

    public boolean shouldShareWebpageSnapshot() {
        return additionalProperty == 2 || additionalProperty == 5;
    }

    public boolean shouldRequestInAppReview() {
        return additionalProperty == 3 || additionalProperty == 4 || additionalProperty == 5;
    }

}
