package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class ApiHomeScreenCardsResponse {

    @SerializedName("homescreen_banner")
    HomescreenBanner homescreenBanner;
    /**
     * Starts empty, so an absent key yields an empty list; an explicit JSON null still replaces it
     * with null.
     */
    @SerializedName("homescreencard_list")
    List<HomeScreenCardItem> homescreencardList = new ArrayList<>();

    public HomescreenBanner getHomescreenBanner() {
        return homescreenBanner;
    }

    public List<HomeScreenCardItem> getHomescreencardList() {
        return homescreencardList;
    }
}
