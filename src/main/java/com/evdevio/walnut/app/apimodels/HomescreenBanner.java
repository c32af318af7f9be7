package com.evdevio.walnut.app.apimodels;

import ym.b_2;

/**
 * Banner with dark and light backgrounds and one nested ButtonProperties. The button object is
 * null until assigned, so check it before reading its placement.
 */
public class HomescreenBanner extends AdditionalUrlData {
    @b_2("background_image_url_dark")
    String backgroundImageUrlDark;

    @b_2("background_image_url_light")
    String backgroundImageUrlLight;

    @b_2("card_UUID")
    String cardUUID;

    @b_2("button_properties")
    ButtonProperties buttonProperties;

    @b_2("background_action_url")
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
