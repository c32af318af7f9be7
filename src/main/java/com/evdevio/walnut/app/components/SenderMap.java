/*
 * Plain data holder for one row of the sender map table, mapping a sender id to a name and a URL.
 * Each field has a getter and a setter and no checks.
 */
package com.evdevio.walnut.app.components;

/**
 * The name and logo URL the server knows for an SMS sender id, as kept in the sender map table.
 */
public class SenderMap {
    /**
     * Table row id, 0 until set.
     */
    private int _id;
    private String senderId;
    private String senderName;
    private String senderUrl;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderUrl() {
        return senderUrl;
    }

    public void setSenderUrl(String senderUrl) {
        this.senderUrl = senderUrl;
    }
}
