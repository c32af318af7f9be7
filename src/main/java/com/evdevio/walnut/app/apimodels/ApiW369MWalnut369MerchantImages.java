/*
 * Pairs an image type string with its URL. Instances fill the images list of a merchant details
 * record, and setters return this for chaining.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MWalnut369MerchantImages {

    private String imageType;
    private String imageUrl;

    public String getImageType() {
        return imageType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ApiW369MWalnut369MerchantImages setImageType(String imageType) {
        this.imageType = imageType;
        return this;
    }

    public ApiW369MWalnut369MerchantImages setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }
}
