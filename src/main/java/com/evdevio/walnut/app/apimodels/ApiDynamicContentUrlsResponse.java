package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

/**
 * Gson also fills the inherited additionalProperty and shareMessage fields from the same JSON
 * object.
 */
public final class ApiDynamicContentUrlsResponse extends AdditionalUrlData {
    @SerializedName("app_landing_url")
    private String closureLandingDeeplink;

    @SerializedName("redirection_url")
    private String mainContentUrl;

    public String getClosureLandingDeeplink(){
        return closureLandingDeeplink;
    }

    public String getMainContentUrl(){
        return mainContentUrl;
    }

}
