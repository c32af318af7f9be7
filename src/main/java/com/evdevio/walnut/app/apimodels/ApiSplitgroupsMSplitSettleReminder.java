/*
 * Carries a reminder between two users, mapped field by field by Gson. It holds message text plus
 * both a single group_uuid and a group_uuids list. Setters return this, so a reminder is built by
 * chaining. Fields left unset stay null, and under Gson's default settings null fields are left
 * out when serializing.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class ApiSplitgroupsMSplitSettleReminder {

    /**
     * The single id and the list are independent fields. Nothing here keeps them consistent, so a
     * caller may set either one or both.
     */
    @SerializedName("group_uuid")
    private String groupUuid;

    @SerializedName("group_uuids")
    private List<String> groupUuids;

    @SerializedName("reminder_from")
    private ApiSplitgroupsMSplitUser reminderFrom;

    @SerializedName("reminder_to")
    private ApiSplitgroupsMSplitUser reminderTo;

    @SerializedName("user_message")
    private String userMessage;

    public String getGroupUuid() {
        return groupUuid;
    }

    public List<String> getGroupUuids() {
        return groupUuids;
    }

    public ApiSplitgroupsMSplitUser getReminderFrom() {
        return reminderFrom;
    }

    public ApiSplitgroupsMSplitUser getReminderTo() {
        return reminderTo;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public ApiSplitgroupsMSplitSettleReminder setGroupUuid(String groupUuid) {
        this.groupUuid = groupUuid;
        return this;
    }

    /**
     * Keeps the list reference as passed rather than a copy.
     */
    public ApiSplitgroupsMSplitSettleReminder setGroupUuids(List<String> groupUuids) {
        this.groupUuids = groupUuids;
        return this;
    }

    public ApiSplitgroupsMSplitSettleReminder setReminderFrom(ApiSplitgroupsMSplitUser reminderFrom) {
        this.reminderFrom = reminderFrom;
        return this;
    }

    public ApiSplitgroupsMSplitSettleReminder setReminderTo(ApiSplitgroupsMSplitUser reminderTo) {
        this.reminderTo = reminderTo;
        return this;
    }

    public ApiSplitgroupsMSplitSettleReminder setUserMessage(String userMessage) {
        this.userMessage = userMessage;
        return this;
    }
}
