/*
 * Part of the stand-in for the program's backend: everything the stand-in was sent, kept in
 * memory for as long as the server runs. Users are the Google accounts that sign the calls; what
 * users share (groups, files, payments, ATMs, merchants, OTPs) is kept apart from them. Access is
 * serialised by the server (one call at a time).
 */
package com.appspot.walnut_backend_2014.server;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMATM;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDown;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLineOfCredit;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPRegex;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstrument;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIAccount;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIDetails;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIInstrument;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransaction;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIVpa;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserAccount;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BackendStore {

    /**
     * Something the backend sent (sms, call, push, mail) or received (sms). The address is where
     * it went, or for one received, where it came from.
     */
    public static final class Message {
        public final String channel;
        public final String address;
        public final String text;
        public final long time = System.currentTimeMillis();

        Message(String channel, String address, String text) {
            this.channel = channel;
            this.address = address;
            this.text = text;
        }

        @Override
        public String toString() {
            return channel + " " + address + ": " + text;
        }
    }

    static final class User {
        final String account;
        String mobileNumber;
        String name;
        String referralCode;
        String referredBy;
        String registrationId;
        String attributes;
        final Map<String, WalnutMUserProfile> profiles = new LinkedHashMap<>();
        final Map<String, LinkedHashMap<String, WalnutMBackupObject>> backups = new HashMap<>();
        final Map<String, Map<String, WalnutMUserAccount>> accounts = new HashMap<>();
        final Map<String, Boolean> favouriteSubTypes = new HashMap<>();
        final Map<String, WalnutMPaymentInstrument> cards = new LinkedHashMap<>();
        final Map<String, Long> cardUpdated = new HashMap<>();
        WalnutMUPIDetails upiDetails;
        final Map<String, WalnutMUPIAccount> upiAccounts = new LinkedHashMap<>();
        final Map<String, WalnutMUPIVpa> upiVpas = new LinkedHashMap<>();
        final Map<String, WalnutMUPIInstrument> upiInstruments = new LinkedHashMap<>();
        WalnutMLineOfCredit loc;
        final Map<String, WalnutMDrawDown> drawdowns = new LinkedHashMap<>();
        final List<Object> received = new ArrayList<>();

        User(String account) {
            this.account = account;
        }
    }

    static final class PendingOtp {
        final String otp;
        final String name;
        final String referralCode;

        PendingOtp(String otp, String name, String referralCode) {
            this.otp = otp;
            this.name = name;
            this.referralCode = referralCode;
        }
    }

    /** A group with everything posted to it: split transactions, comments and settlements. */
    static final class Group {
        WalnutMGroup group;
        final Map<String, WalnutMTransaction> entries = new LinkedHashMap<>();
        /** When each entry last changed, in the group's microsecond clock. */
        final Map<String, Long> entryVersion = new HashMap<>();
        long version;

        Group(WalnutMGroup group, long version) {
            this.group = group;
            this.version = version;
        }
    }

    static final class Word {
        final String uuid;
        final String word;
        double probability;
        long updated;

        Word(String uuid, String word, double probability, long updated) {
            this.uuid = uuid;
            this.word = word;
            this.probability = probability;
            this.updated = updated;
        }
    }

    final Map<String, User> users = new HashMap<>();
    final Map<String, PendingOtp> otps = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, WalnutMFile> files = new HashMap<>();
    final Map<String, WalnutMATM> atms = new LinkedHashMap<>();
    final List<WalnutMMerchant> merchants = new ArrayList<>();
    final Map<String, Word> words = new LinkedHashMap<>();
    final List<WalnutMPRegex> regexes = new ArrayList<>();
    final long regexTime;
    final List<String> rules = new ArrayList<>();
    /** Notifications published to every user's feed after the start, as JSON. */
    final List<String> notifications = new ArrayList<>();
    final Map<Long, Long> ruleHits = new HashMap<>();
    final Map<String, WalnutMUPIPaymentTransaction> payments = new LinkedHashMap<>();
    final List<Message> outbox = new ArrayList<>();
    final List<Message> inbox = new ArrayList<>();
    /** Start time of the server; data-file content counts as published then. */
    final long startMillis = System.currentTimeMillis();
    private long mLastMicros;

    BackendStore(BackendData data) {
        for (WalnutMATM atm : data.models("atms", WalnutMATM.class)) {
            atms.put(atm.getUuid(), atm);
        }
        merchants.addAll(data.models("merchants", WalnutMMerchant.class));
        JsonObject priority = data.object("priority");
        if (priority.has("words")) {
            for (JsonElement element : priority.getAsJsonArray("words")) {
                JsonObject word = element.getAsJsonObject();
                String text = word.get("word").getAsString();
                words.put(text, new Word("w-" + text, text, word.get("probability").getAsDouble(), startMillis));
            }
        }
        if (priority.has("regex")) {
            for (JsonElement element : priority.getAsJsonArray("regex")) {
                regexes.add(BackendData.toModel(element, WalnutMPRegex.class));
            }
        }
        regexTime = startMillis;
        for (JsonElement element : data.array("rules")) {
            rules.add(element.toString());
        }
    }

    User user(String account) {
        User user = users.get(account);
        if (user == null) {
            user = new User(account);
            users.put(account, user);
        }
        return user;
    }

    User userByNumber(String number) {
        for (User user : users.values()) {
            if (number != null && number.equals(user.mobileNumber)) {
                return user;
            }
        }
        return null;
    }

    void send(String channel, String to, String text) {
        outbox.add(new Message(channel, to, text));
    }

    /** A strictly increasing microsecond clock, for group sync times. */
    long nextMicros() {
        mLastMicros = Math.max(mLastMicros + 1, System.currentTimeMillis() * 1000);
        return mLastMicros;
    }
}
