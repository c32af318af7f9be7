/*
 * Holds one SMS record as four plain strings: content, date, group and sender. None of the fields
 * is annotated, so each is keyed in JSON by its field name. The date stays a String and is never
 * parsed here, and the setters return this for chaining.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiPfmMReportedSms {
    private String content;
    private String date;
    private String group;
    private String sender;

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getGroup() {
        return group;
    }

    public String getSender() {
        return sender;
    }

    public ApiPfmMReportedSms setContent(String content) {
        this.content = content;
        return this;
    }

    public ApiPfmMReportedSms setDate(String date) {
        this.date = date;
        return this;
    }

    public ApiPfmMReportedSms setGroup(String group) {
        this.group = group;
        return this;
    }

    public ApiPfmMReportedSms setSender(String sender) {
        this.sender = sender;
        return this;
    }
}
