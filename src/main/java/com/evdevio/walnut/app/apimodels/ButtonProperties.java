/*
 * Describes a button shown on a home screen banner: an id, an action URL, dark and light
 * background and title colour values, the button text, and four layout numbers. Gson fills the
 * fields through their @SerializedName keys, and there are no setters, so the values are read-only
 * outside this package. Each getter returns its field directly.
 */
package com.evdevio.walnut.app.apimodels;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class ButtonProperties {
    /**
     * These fields are package-private, so code in this package can write them directly, bypassing
     * the getters.
     */
    @SerializedName("button_UUID")
    String buttonUUID;

    @SerializedName("button_action_url")
    String buttonActionUrl;

    @SerializedName("button_background_dark")
    String buttonBackgroundDark;

    @SerializedName("button_background_light")
    String buttonBackgroundLight;

    @SerializedName("button_text")
    String buttonText;

    @SerializedName("button_titlecolor_dark")
    String buttonTitleColorDark;

    @SerializedName("button_titlecolor_light")
    String buttonTitleColorLight;

    /**
     * The four layout values are primitive doubles, so a key missing from the JSON leaves 0.0
     * rather than null. A height of 0.0 therefore cannot be told apart from an absent height.
     */
    @SerializedName("height_percentage")
    double heightPercentage;

    @SerializedName("left_margin_percentage")
    double leftMarginPercentage;

    @SerializedName("top_margin_percentage")
    double topMarginPercentage;

    @SerializedName("width_percentage")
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
