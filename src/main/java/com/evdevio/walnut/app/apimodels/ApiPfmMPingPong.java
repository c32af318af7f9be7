/*
 * Pairs a ping id and a profile id, both strings that Gson reads from or writes to the "ping_id"
 * and "profile_id" keys. The setters return this, so they chain.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMPingPong {

    @SerializedName("ping_id")
    private String pingId;

    @SerializedName("profile_id")
    private String profileId;

    public String getPingId() {
        return pingId;
    }

    public String getProfileId() {
        return profileId;
    }

    public ApiPfmMPingPong setPingId(String pingId) {
        this.pingId = pingId;
        return this;
    }

    public ApiPfmMPingPong setProfileId(String profileId) {
        this.profileId = profileId;
        return this;
    }
}
