package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model with one field, read from the JSON key "access_token".
 */
public final class ApiPfmMAuthTokenWrapper {
    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public ApiPfmMAuthTokenWrapper setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }
}
