/*
 * Builds, byte by byte, the PDU that the SMS_RECEIVED broadcast carries, so that tests can deliver
 * a bank message through the app's own receiver. received writes the header fields and a
 * swapped-BCD time stamp, and pack turns both the sender and the body into 7-bit septets.
 */
package com.evdevio.walnut.app.services;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The SMS_RECEIVED broadcast the system sends for one incoming message: a GSM SMS-DELIVER PDU
 * (7-bit text, sender in the alphanumeric form bank senders use, time stamp in UTC).
 */
public final class BankSms {

    private BankSms() {
    }

    public static Intent received(String sender, String body, long timeMillis) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                      // no service centre address
        pdu.write(0x04);                      // SMS-DELIVER, no more messages
        byte[] address = pack(sender);
        // This is the number of semi-octets in the packed septets, rounded up: AD-HDFCBK has 9
        // characters, which take 63 bits, and (63 + 3) / 4 = 16.
        pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0);                      // alphanumeric address
        pdu.write(address, 0, address.length);
        pdu.write(0x00);                      // protocol id
        pdu.write(0x00);                      // 7-bit default alphabet
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(timeMillis);
        int[] stamp = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int v : stamp) {
            // The units digit goes in the high nibble, so 24 becomes 0x42; the trailing zero fills
            // the time-zone field, which matches the UTC calendar.
            pdu.write((v % 10) << 4 | v / 10); // swapped BCD
        }
        byte[] text = pack(body);
        // The user data length counts septets, that is characters, not packed bytes.
        pdu.write(body.length());
        pdu.write(text, 0, text.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    /** Packs text of the GSM characters that ASCII shares with it into septets. */
    private static byte[] pack(String text) {
        // This allocates one byte per 8 bits of septets, rounded up: 9 characters give (63 + 7) /
        // 8 = 8 bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '@' || ch == '$' || ch == '_' || ch > 'z' || ch < ' ' || "[\\]^`".indexOf(ch) >= 0) {
                throw new IllegalArgumentException("not a shared GSM character: " + ch);
            }
            int bit = i * 7;
            // The byte cast drops the bits shifted past the eighth; those bits are the ones
            // written into the next byte below.
            out[bit / 8] |= (byte) (ch << (bit % 8));
            // A septet that starts at bit offset 0 or 1 of a byte ends within that byte; from
            // offset 2 on, its top bits spill into the next byte. At i = 1 the bit offset is 7, so
            // the low bit of ch goes into byte 0 and ch >> 1 goes into byte 1.
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (ch >> (8 - bit % 8));
            }
        }
        return out;
    }
}
