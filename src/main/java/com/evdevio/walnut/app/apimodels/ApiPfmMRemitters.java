/*
 * Wraps a list of ApiPfmMRemitter under the "remitters" JSON key. Its toString prints the list,
 * rendering each element with ApiPfmMRemitter.toString.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiPfmMRemitters {
    private List<ApiPfmMRemitter> remitters;

    public List<ApiPfmMRemitter> getRemitters() {
        return remitters;
    }

    public ApiPfmMRemitters setRemitters(List<ApiPfmMRemitter> remitters) {
        this.remitters = remitters;
        return this;
    }

    @Override
    public String toString() {
        return "ApiPfmMRemitters{" +
                "remitters=" + remitters +
                '}';
    }
}
