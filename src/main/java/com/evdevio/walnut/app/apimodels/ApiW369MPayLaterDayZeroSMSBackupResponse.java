/*
 * Wraps a single nullable success flag; a reader that unboxes getSuccess() straight into a boolean
 * throws NullPointerException when the field was never set.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MPayLaterDayZeroSMSBackupResponse {
    private Boolean success;

    public ApiW369MPayLaterDayZeroSMSBackupResponse() {
    }

    public Boolean getSuccess() {
        return this.success;
    }

    public ApiW369MPayLaterDayZeroSMSBackupResponse setSuccess(Boolean success) {
        this.success = success;
        return this;
    }
}
