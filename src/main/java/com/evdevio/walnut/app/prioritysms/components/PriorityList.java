/*
 * Plain public-field holder that groups an account with its SMS list, newest message and unread
 * count; type defaults to TYPE_ACCOUNT, the only type constant here.
 */
package com.evdevio.walnut.app.prioritysms.components;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ShortSms;

import java.util.ArrayList;

public class PriorityList {
    public static final int TYPE_ACCOUNT = 1;
    public int type = TYPE_ACCOUNT;
    public ShortSms mostRecent;
    public Account account;
    public ArrayList<ShortSms> sms;
    public int unreadCnt;

    public String accountRefName ;
}
