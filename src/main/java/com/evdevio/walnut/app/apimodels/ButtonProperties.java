package com.evdevio.walnut.app.apimodels;

import androidx.annotation.NonNull;

import ym.b_2;

/**
 * Button text, action, colours and placement. There are no setters, and the fields are
 * package-private, so only code in this package or reflection can fill them.
 */
public class ButtonProperties {
    @b_2("button_UUID")
    String buttonUUID;

    @b_2("button_action_url")
    String buttonActionUrl;

    @b_2("button_background_dark")
    String buttonBackgroundDark;

    @b_2("button_background_light")
    String buttonBackgroundLight;

    @b_2("button_text")
    String buttonText;

    @b_2("button_titlecolor_dark")
    String buttonTitleColorDark;

    @b_2("button_titlecolor_light")
    String buttonTitleColorLight;

    /**
     * The four placement values are primitive doubles, so a missing one reads as 0.0 rather than
     * null.
     */
    @b_2("height_percentage")
    double heightPercentage;

    @b_2("left_margin_percentage")
    double leftMarginPercentage;

    @b_2("top_margin_percentage")
    double topMarginPercentage;

    @b_2("width_percentage")
    double widthPercentage;

    @NonNull
    public String getButtonActionUrl() {
        return buttonActionUrl;
    }

    @NonNull
    public String getButtonBackgroundDark() {
        return buttonBackgroundDark;
    }

    @NonNull
    public String getButtonBackgroundLight() {
        return buttonBackgroundLight;
    }

    @NonNull
    public String getButtonText() {
        return buttonText;
    }

    @NonNull
    public String getButtonTitleColorDark() {
        return buttonTitleColorDark;
    }

    @NonNull
    public String getButtonTitleColorLight() {
        return buttonTitleColorLight;
    }

    @NonNull
    public String getButtonUUID() {
        return buttonUUID;
    }

    /**
     * Returned exactly as stored. Nothing here says whether the value is a fraction or a whole
     * percentage, or checks its range.
     */
    public double getHeightPercentage() {
        return heightPercentage;
    }

    public double getLeftMarginPercentage() {
        return leftMarginPercentage;
    }

    public double getTopMarginPercentage() {
        return topMarginPercentage;
    }

    public double getWidthPercentage() {
        return widthPercentage;
    }
}
