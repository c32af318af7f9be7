/*
 * Describes one home screen card parsed by Gson: background image and action URLs, a UUID, and
 * integer position, type and size codes, added to the fields it inherits from AdditionalUrlData.
 */
package com.evdevio.walnut.app.apimodels;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class HomeScreenCardItem extends AdditionalUrlData {
    @SerializedName("background_image_url")
    String backgroundImageUrl;

    /**
     * Position, type and size are primitive ints, so an absent JSON key leaves 0. A card placed at
     * position 0 and a card with no position key therefore look the same.
     */
    @SerializedName("card_position")
    int cardPosition;

    @SerializedName("card_type")
    int cardType;

    @SerializedName("card_size")
    int cardSize;

    @SerializedName("card_UUID")
    String cardUUID;

    @SerializedName("background_action_url")
    String backgroundActionUrl;

    public String getBackgroundActionUrl() {
        return backgroundActionUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public int getCardPosition() {
        return cardPosition;
    }

    public int getCardSize() {
        return cardSize;
    }

    public int getCardType() {
        return cardType;
    }

    @NonNull
    public String getCardUUID() {
        return cardUUID;
    }
}
