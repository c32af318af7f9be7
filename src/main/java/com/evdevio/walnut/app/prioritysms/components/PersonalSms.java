/*
 * Adds a public accountUUID to ShortSms; number, body and date go straight to ShortSms.
 */
package com.evdevio.walnut.app.prioritysms.components;

import com.evdevio.walnut.app.components.ShortSms;

import java.util.Date;

public class PersonalSms extends ShortSms {
    public String accountUUID;
    public PersonalSms(String number, String body, Date date) {
        super(number, body, date);
    }
}
