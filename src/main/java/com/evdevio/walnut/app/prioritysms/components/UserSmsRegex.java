/*
 * Mutable holder for a sender-linked regex with ids, UUIDs and a probability. toString prints
 * sender, senderUUID, regex and probability on separate lines, leaving out _id and uuid.
 */
package com.evdevio.walnut.app.prioritysms.components;

public class UserSmsRegex {
    public long _id;
    public String sender;
    public String senderUUID;
    public String regex;
    public String uuid;
    public double probability;

    public UserSmsRegex() {

    }

    @Override
    public String toString() {
        return "\n" +
                "sender :" + sender + "\n" +
                "senderUUID :" + senderUUID + "\n" +
                "regex :" + regex + "\n" +
                "probability :" + probability
                ;
    }
}
