/*
 * Plain holder that groups ShortSms messages under an Account, with a TYPE_* category
 * (TYPE_PRIORITY by default), the newest message and an unread count.
 */
package com.evdevio.walnut.app.components;

import java.util.ArrayList;

public class PriorityList {
    public static final int TYPE_PRIORITY = 1;
    public static final int TYPE_LOW_PRIORITY = 2;
    public static final int TYPE_SPAM = 3;

    public Account account;
    public int type = TYPE_PRIORITY;
    public ArrayList<ShortSms> sms;
    public ShortSms mostRecent;
    public String description;
    public int unreadCnt;
    public String accountRefName;

}
