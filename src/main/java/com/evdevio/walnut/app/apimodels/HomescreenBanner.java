/*
 * Describes a home screen banner parsed by Gson: dark and light background image URLs, a card
 * UUID, a background action URL and a nested ButtonProperties object, added to what it inherits
 * from AdditionalUrlData.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public class HomescreenBanner extends AdditionalUrlData {
    @SerializedName("background_image_url_dark")
    String backgroundImageUrlDark;

    @SerializedName("background_image_url_light")
    String backgroundImageUrlLight;

    @SerializedName("card_UUID")
    String cardUUID;

    /**
     * This nested object is bound from the button_properties key and is null when that key is
     * absent, so callers should check it before reading its fields.
     */
    @SerializedName("button_properties")
    ButtonProperties buttonProperties;

    @SerializedName("background_action_url")
    String backgroundActionUrl;

    public String getBackgroundActionUrl() {
        return backgroundActionUrl;
    }

    public String getBackgroundImageUrlDark() {
        return backgroundImageUrlDark;
    }

    public String getBackgroundImageUrlLight() {
        return backgroundImageUrlLight;
    }

    public ButtonProperties getButtonProperties() {
        return buttonProperties;
    }

    public String getCardUUID() {
        return cardUUID;
    }
}
