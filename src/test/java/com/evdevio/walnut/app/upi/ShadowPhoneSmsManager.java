package com.evdevio.walnut.app.upi;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * The SMS manager of a phone with a SIM: Robolectric's records what is sent; a phone's also
 * divides a long text into parts (160 characters in one SMS, else parts of 153), which needs the
 * telephony service Robolectric lacks.
 */
@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= 160) {
            parts.add(text);
            return parts;
        }
        for (int start = 0; start < text.length(); start += 153) {
            parts.add(text.substring(start, Math.min(text.length(), start + 153)));
        }
        return parts;
    }
}
