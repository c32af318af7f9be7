/*
 * Holds the outcome of a registration call: a nullable success flag plus two URL strings,
 * redirectUrl and registrationUrl, each null unless a setter or deserializer fills it.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MW369LineRegistrationResponse {
    private String redirectUrl;
    private String registrationUrl;
    /**
     * Boxed flag, so null and false are distinct states, and unboxing a null value throws
     * NullPointerException.
     */
    private Boolean success;

    public ApiW369MW369LineRegistrationResponse() {
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    public String getRegistrationUrl() {
        return this.registrationUrl;
    }

    public Boolean getSuccess() {
        return this.success;
    }

    public ApiW369MW369LineRegistrationResponse setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public ApiW369MW369LineRegistrationResponse setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
        return this;
    }

    public ApiW369MW369LineRegistrationResponse setSuccess(Boolean success) {
        this.success = success;
        return this;
    }
}
