/*
 * One message record holding body text, a sender string and a Long date, all null until their
 * chained setters run.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiW369MPayLaterDayZeroSMSObject {
    private String smsBody;
    private Long smsDate;
    private String smsSender;

    public ApiW369MPayLaterDayZeroSMSObject() {
    }

    public String getSmsBody() {
        return this.smsBody;
    }

    public Long getSmsDate() {
        return this.smsDate;
    }

    public String getSmsSender() {
        return this.smsSender;
    }

    public ApiW369MPayLaterDayZeroSMSObject setSmsBody(String smsBody) {
        this.smsBody = smsBody;
        return this;
    }

    /**
     * The date is boxed, so an unset value stays null rather than zero, and callers must check for
     * null before unboxing.
     */
    public ApiW369MPayLaterDayZeroSMSObject setSmsDate(Long smsDate) {
        this.smsDate = smsDate;
        return this;
    }

    public ApiW369MPayLaterDayZeroSMSObject setSmsSender(String smsSender) {
        this.smsSender = smsSender;
        return this;
    }
}
