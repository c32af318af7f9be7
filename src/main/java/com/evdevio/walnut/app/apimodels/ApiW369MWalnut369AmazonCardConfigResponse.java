/*
 * Holds display settings for a promotional card: a redirect URL, three image URLs for the home,
 * details-top and details-bottom positions, each with a separate Light variant, and two boolean
 * flags. Nothing here chooses between a URL and its Light counterpart; the reader picks the field
 * it needs. All fields start null, and each setter returns this for chaining.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MWalnut369AmazonCardConfigResponse {
    private String amazonCardRedirectUrl;
    /**
     * The details screen has a top and a bottom image, each in two variants, so four of the seven
     * URL fields serve that screen.
     */
    private String amazonDetailsBottomCardUrl;
    private String amazonDetailsBottomCardUrlLight;
    private String amazonDetailsTopCardUrl;
    private String amazonDetailsTopCardUrlLight;
    /**
     * The home image also comes in a plain and a Light variant; if only one is set, the other
     * stays null and nothing here falls back to its partner.
     */
    private String amazonHomeCardUrl;
    private String amazonHomeCardUrlLight;
    /**
     * Both flags are boxed Booleans, so each has three states: true, false and null when absent;
     * treat null explicitly before unboxing.
     */
    private Boolean deWhitelistedUserFlag;
    private Boolean showAmazonCardFlag;

    public ApiW369MWalnut369AmazonCardConfigResponse() {
    }

    public String getAmazonCardRedirectUrl() {
        return this.amazonCardRedirectUrl;
    }

    public String getAmazonDetailsBottomCardUrl() {
        return this.amazonDetailsBottomCardUrl;
    }

    public String getAmazonDetailsBottomCardUrlLight() {
        return this.amazonDetailsBottomCardUrlLight;
    }

    public String getAmazonDetailsTopCardUrl() {
        return this.amazonDetailsTopCardUrl;
    }

    public String getAmazonDetailsTopCardUrlLight() {
        return this.amazonDetailsTopCardUrlLight;
    }

    public String getAmazonHomeCardUrl() {
        return this.amazonHomeCardUrl;
    }

    public String getAmazonHomeCardUrlLight() {
        return this.amazonHomeCardUrlLight;
    }

    public Boolean getDeWhitelistedUserFlag() {
        return this.deWhitelistedUserFlag;
    }

    public Boolean getShowAmazonCardFlag() {
        return this.showAmazonCardFlag;
    }

    public ApiW369MWalnut369AmazonCardConfigResponse setAmazonCardRedirectUrl(String amazonCardRedirectUrl) {
        this.amazonCardRedirectUrl = amazonCardRedirectUrl;
        return this;
    }

    public ApiW369MWalnut369AmazonCardConfigResponse setAmazonDetailsBottomCardUrl(String amazonDetailsBottomCardUrl) {
        this.amazonDetailsBottomCardUrl = amazonDetailsBottomCardUrl;
        return this;
    }

    public ApiW369MWalnut369AmazonCardConfigResponse setAmazonDetailsBottomCardUrlLight(String amazonDetailsBottomCardUrlLight) {
        this.amazonDetailsBottomCardUrlLight = amazonDetailsBottomCardUrlLight;
        return this;
    }

    public ApiW369MWalnut369AmazonCardConfigResponse setAmazonDetailsTopCardUrl(String amazonDetailsTopCardUrl) {
        this.amazonDetailsTopCardUrl = amazonDetailsTopCardUrl;
        return this;
    }

    public ApiW369MWalnut369AmazonCardConfigResponse setAmazonDetailsTopCardUrlLight(String amazonDetailsTopCardUrlLight) {
        this.amazonDetailsTopCardUrlLight = amazonDetailsTopCardUrlLight;
        return this;
    }

    public ApiW369MWalnut369AmazonCardConfigResponse setAmazonHomeCardUrl(String amazonHomeCardUrl) {
        this.amazonHomeCardUrl = amazonHomeCardUrl;
        return this;
    }

    public ApiW369MWalnut369AmazonCardConfigResponse setAmazonHomeCardUrlLight(String amazonHomeCardUrlLight) {
        this.amazonHomeCardUrlLight = amazonHomeCardUrlLight;
        return this;
    }

    /**
     * Like every setter in this class, stores the value as given without validation and returns
     * the same object.
     */
    public ApiW369MWalnut369AmazonCardConfigResponse setDeWhitelistedUserFlag(Boolean deWhitelistedUserFlag) {
        this.deWhitelistedUserFlag = deWhitelistedUserFlag;
        return this;
    }

    public ApiW369MWalnut369AmazonCardConfigResponse setShowAmazonCardFlag(Boolean showAmazonCardFlag) {
        this.showAmazonCardFlag = showAmazonCardFlag;
        return this;
    }
}
