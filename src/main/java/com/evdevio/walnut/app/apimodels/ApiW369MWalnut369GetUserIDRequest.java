/*
 * Holds one app version string, the only field of this request, set through a chained setter and
 * null until then.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MWalnut369GetUserIDRequest {
    private String appVersion;

    public ApiW369MWalnut369GetUserIDRequest() {
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public ApiW369MWalnut369GetUserIDRequest setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }
}
