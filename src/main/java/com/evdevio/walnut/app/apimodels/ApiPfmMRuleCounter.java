/*
 * Carries a single pattern id, a Long that Gson reads from or writes to the "pattern_uid" key; it
 * is null when the key is absent.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMRuleCounter {
    @SerializedName("pattern_uid")
    private Long patternUid;

    public Long getPatternUid() {
        return patternUid;
    }

    public ApiPfmMRuleCounter setPatternUid(Long patternUid) {
        this.patternUid = patternUid;
        return this;
    }
}
