/*
 * Plain holder with public fields and no methods, filled in directly by the list code. The icon
 * fields start null or false until they are set.
 */
package com.evdevio.walnut.app.components;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One row of the SMS inbox lists: a sender with its latest message and unread count, or a header
 * or action row (the type says which). The icon fields are filled lazily by the adapter.
 */
public class Sender {
    public int type;
    public String sender;
    public String senderName;
    public String accountUUID;
    public Account account;
    public long date;
    public String description;
    public ShortSms mostRecentSMS;
    public int unreadCnt;
    public int count;
    /**
     * Null until a caller assigns a list, since nothing here creates one.
     */
    public ArrayList<ShortSms> smses;
    public int color;
    public boolean showStar;

    // icon, worked out by the adapter
    public ContactInfo cInfo;
    public Drawable drawable;
    public Integer resId;
    public boolean isLocalImageAvailable;
    public boolean isPersonalSender;
}
