package com.evdevio.walnut.app.apimodels;

import androidx.annotation.NonNull;

import ym.b_2;

/**
 * Home screen card data. cardPosition, cardType and cardSize are primitive ints, so an absent
 * value reads as 0, not null.
 */
public class HomeScreenCardItem extends AdditionalUrlData {
    @b_2("background_image_url")
    String backgroundImageUrl;

    @b_2("card_position")
    int cardPosition;

    @b_2("card_type")
    int cardType;

    @b_2("card_size")
    int cardSize;

    @b_2("card_UUID")
    String cardUUID;

    @b_2("background_action_url")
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
