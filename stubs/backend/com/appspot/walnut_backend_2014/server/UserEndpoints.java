/*
 * Part of the stand-in for the program's backend: the user's own data. Backup profiles and the
 * backed-up objects (user, userProfile, backup, accounts, syncSettings, report), phone-number
 * verification by OTP (otp, number, referral), the notifications feed (user.whatsNew,
 * notification) and what the app only reports (pong, feedback, sms). OTPs, calls, reports and
 * mail go to the server's outbox instead of a phone or a mailbox.
 */
package com.appspot.walnut_backend_2014.server;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDataCursor;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFeedback;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGetBackup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMarkfavNotification;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMobileNumber;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPingPong;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMReferralInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMReportedSms;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSetBackup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSyncSettings;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserAccount;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserAccounts;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotification;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotifications;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfiles;
import com.google.api.client.util.DateTime;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class UserEndpoints {

    private static final SecureRandom RANDOM = new SecureRandom();

    void register(BackendServer server) {
        server.add("GET", "user_get", this::userGet);
        server.add("POST", "whats_new", this::whatsNew);
        server.add("GET", "get_user_profile", this::userProfileGet);
        server.add("PUT", "set_user_profile", this::userProfileSet);
        server.add("POST", "backup_set", this::backupSet);
        server.add("POST", "backup_get", this::backupGet);
        server.add("POST", "backup_delete", this::backupDelete);
        server.add("POST", "add_accounts", this::accountsSet);
        server.add("GET", "get_sync_settings", this::syncSettingsGet);
        server.add("GET", "generate_report", this::reportGenerate);
        server.add("GET", "otp_get", this::otpGet);
        server.add("POST", "otp_send", this::otpSend);
        server.add("POST", "otp_validate", this::otpValidate);
        server.add("POST", "otp_verify", this::otpVerify);
        server.add("GET", "number_get", this::numberGet);
        server.add("GET", "referral_validate", this::referralValidate);
        server.add("POST", "markfav_notification", this::notificationMarkfav);
        server.add("PUT", "pong", call -> received(call, call.body(WalnutMPingPong.class)));
        server.add("POST", "feedback_set", call -> received(call, call.body(WalnutMFeedback.class)));
        server.add("POST", "report_sms", call -> received(call, call.body(WalnutMReportedSms.class)));
    }

    private Object received(ApiCall call, Object body) {
        call.user().received.add(body);
        return null;
    }

    // ---- backup profiles and backed-up data ----

    private Object userGet(ApiCall call) {
        BackendStore.User user = call.user();
        List<WalnutMUserProfile> profiles = new ArrayList<>();
        for (String deviceUuid : user.profiles.keySet()) {
            profiles.add(profileWithCounts(user, deviceUuid));
        }
        WalnutMUserProfiles result = new WalnutMUserProfiles();
        result.set("user_profiles", profiles);
        return result;
    }

    private Object userProfileSet(ApiCall call) throws ApiException {
        WalnutMUserProfile profile = call.body(WalnutMUserProfile.class);
        String deviceUuid = Fields.string(profile, "device_uuid");
        if (deviceUuid == null) {
            throw new ApiException(400, "Missing device_uuid");
        }
        profile.set("sync_time", new DateTime(System.currentTimeMillis()));
        call.user().profiles.put(deviceUuid, profile);
        return null;
    }

    /**
     * The stored profile, with the verified mobile number added to its attributes (the app reads
     * "mobile_number" from them when restoring).
     */
    private Object userProfileGet(ApiCall call) throws ApiException {
        BackendStore.User user = call.user();
        String deviceUuid = call.required("device_uuid");
        if (!user.profiles.containsKey(deviceUuid)) {
            throw new ApiException(404, "No backup profile for this device");
        }
        WalnutMUserProfile profile = profileWithCounts(user, deviceUuid);
        if (user.mobileNumber != null && profile.getProfileAttrs() != null) {
            try {
                JsonObject attrs = new JsonParser().parse(profile.getProfileAttrs()).getAsJsonObject();
                attrs.addProperty("mobile_number", user.mobileNumber);
                profile.setProfileAttrs(attrs.toString());
            } catch (JsonSyntaxException | IllegalStateException e) {
                // attributes that aren't a JSON object go back as they were sent
            }
        }
        return profile;
    }

    private WalnutMUserProfile profileWithCounts(BackendStore.User user, String deviceUuid) {
        WalnutMUserProfile profile = user.profiles.get(deviceUuid).clone();
        Map<String, Long> counts = new HashMap<>();
        Map<String, WalnutMBackupObject> backup = user.backups.get(deviceUuid);
        if (backup != null) {
            for (WalnutMBackupObject object : backup.values()) {
                Long count = counts.get(object.getOtype());
                counts.put(object.getOtype(), count == null ? 1L : count + 1);
            }
        }
        profile.setTransactionCount(count(counts, "Transaction"));
        profile.setStatementCount(count(counts, "Statement"));
        profile.setEventCount(count(counts, "Event"));
        profile.set("shortsms_count", count(counts, "ShortSms"));
        return profile;
    }

    private static Long count(Map<String, Long> counts, String otype) {
        Long count = counts.get(otype);
        return count == null ? 0L : count;
    }

    private Object backupSet(ApiCall call) throws ApiException {
        WalnutMSetBackup backup = call.body(WalnutMSetBackup.class);
        String deviceUuid = Fields.string(backup, "device_uuid");
        if (deviceUuid == null) {
            throw new ApiException(400, "Missing device_uuid");
        }
        BackendStore.User user = call.user();
        LinkedHashMap<String, WalnutMBackupObject> stored = user.backups.get(deviceUuid);
        if (stored == null) {
            stored = new LinkedHashMap<>();
            user.backups.put(deviceUuid, stored);
        }
        List<WalnutMBackupObject> objects = Fields.list(backup, "data", WalnutMBackupObject.class);
        if (objects != null) {
            for (WalnutMBackupObject object : objects) {
                stored.put(object.getOtype() + "/" + object.getUuid(), object);
            }
        }
        WalnutMUserProfile profile = user.profiles.get(deviceUuid);
        if (profile != null) {
            profile.set("sync_time", new DateTime(System.currentTimeMillis()));
        }
        return null;
    }

    /** Pages through one device's backup, in the order it was sent, by the types asked for. */
    private Object backupGet(ApiCall call) throws ApiException {
        WalnutMDataCursor cursor = call.body(WalnutMDataCursor.class);
        BackendStore.User user = call.user();
        List<WalnutMBackupObject> matching = new ArrayList<>();
        Map<String, WalnutMBackupObject> stored = user.backups.get(Fields.string(cursor, "device_uuid"));
        List<String> otypes = Fields.list(cursor, "otypes", String.class);
        if (stored != null) {
            for (WalnutMBackupObject object : stored.values()) {
                if (otypes == null || otypes.isEmpty() || otypes.contains(object.getOtype())) {
                    matching.add(object);
                }
            }
        }
        int from = 0;
        String position = Fields.string(cursor, "cursor");
        if (position != null && !position.isEmpty()) {
            try {
                from = Integer.parseInt(position);
            } catch (NumberFormatException e) {
                throw new ApiException(400, "Bad cursor");
            }
        }
        from = Math.min(from, matching.size());
        int to = (int) Math.min(matching.size(), from + call.data.number("backup_page_size", 100));

        WalnutMGetBackup result = new WalnutMGetBackup();
        result.set("data", new ArrayList<>(matching.subList(from, to)));
        result.set("cursor", String.valueOf(to));
        result.set("more", to < matching.size());
        result.set("mobile_number", user.mobileNumber);
        if (user.upiDetails != null) {
            result.set("upi_mobile_number", Fields.string(user.upiDetails, "upi_mobile_number"));
        }
        return result;
    }

    private Object backupDelete(ApiCall call) throws ApiException {
        WalnutMUserProfile profile = call.body(WalnutMUserProfile.class);
        BackendStore.User user = call.user();
        String deviceUuid = Fields.string(profile, "device_uuid");
        user.backups.remove(deviceUuid);
        user.accounts.remove(deviceUuid);
        user.profiles.remove(deviceUuid);
        return null;
    }

    private Object accountsSet(ApiCall call) throws ApiException {
        WalnutMUserAccounts accounts = call.body(WalnutMUserAccounts.class);
        BackendStore.User user = call.user();
        String deviceUuid = Fields.string(accounts, "device_uuid");
        Map<String, WalnutMUserAccount> stored = user.accounts.get(deviceUuid);
        if (stored == null) {
            stored = new LinkedHashMap<>();
            user.accounts.put(deviceUuid, stored);
        }
        List<WalnutMUserAccount> sent = Fields.list(accounts, "accounts", WalnutMUserAccount.class);
        if (sent != null) {
            for (WalnutMUserAccount account : sent) {
                stored.put(account.getUuid(), account);
            }
        }
        return null;
    }

    private Object syncSettingsGet(ApiCall call) {
        WalnutMSyncSettings settings = new WalnutMSyncSettings();
        settings.set("sync_count", call.data.number("sync_count", 50));
        return settings;
    }

    /**
     * Mails the user the transactions backed up from the device, with the filters the app chose.
     * The transactions go as the app backed them up.
     */
    private Object reportGenerate(ApiCall call) throws ApiException {
        String email = call.required("user_email");
        String deviceUuid = call.required("device_uuid");
        Map<String, WalnutMBackupObject> stored = call.user().backups.get(deviceUuid);
        if (stored == null) {
            throw new ApiException(400, "No backup found for this device");
        }
        StringBuilder text = new StringBuilder("Expense report");
        for (String filter : new String[] {"start_date", "end_date", "account_uuid", "tag", "merge_uuids", "pan"}) {
            if (call.param(filter) != null) {
                text.append("\n").append(filter).append(": ").append(call.param(filter));
            }
        }
        for (WalnutMBackupObject object : stored.values()) {
            if ("Transaction".equals(object.getOtype())) {
                text.append("\n").append(object.getAttrs());
            }
        }
        call.store.send("mail", email, text.toString());
        return null;
    }

    // ---- phone number verification ----

    private Object otpGet(ApiCall call) throws ApiException {
        String number = checkedNumber(call.required("mobile_number"));
        String referralCode = call.param("referral_code");
        if (referralCode != null && !referralCode.isEmpty() && ownerOfReferralCode(call, referralCode) == null) {
            throw new ApiException(400, "Invalid referral code");
        }
        sendOtp(call, number, call.param("name"), referralCode, call.boolParam("voice"));
        return null;
    }

    private Object otpSend(ApiCall call) throws ApiException {
        String number = checkedNumber(call.required("mobile_number"));
        BackendStore.PendingOtp previous = call.store.otps.get(number);
        sendOtp(call, number, previous == null ? null : previous.name,
                previous == null ? null : previous.referralCode, call.boolParam("voice"));
        return null;
    }

    private void sendOtp(ApiCall call, String number, String name, String referralCode, boolean voice) {
        String otp = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        call.store.otps.put(number, new BackendStore.PendingOtp(otp, name, referralCode));
        call.store.send(voice ? "call" : "sms", number, otp + " is your verification code");
    }

    private static String checkedNumber(String number) throws ApiException {
        if (!number.matches("\\+?[0-9]{10,15}")) {
            throw new ApiException(400, "Invalid number");
        }
        return number;
    }

    /**
     * A right OTP makes the number the caller's verified number. It comes back with the payment
     * settings and the caller's referral code.
     */
    private Object otpValidate(ApiCall call) throws ApiException {
        String number = call.required("mobile_number");
        WalnutMMobileNumber result = checkOtp(call, number, call.required("otp"));
        if (result.getValid()) {
            BackendStore.User user = call.user();
            BackendStore.User previousOwner = call.store.userByNumber(number);
            if (previousOwner != null && previousOwner != user) {
                previousOwner.mobileNumber = null;
            }
            user.mobileNumber = number;
            String name = call.param("name");
            user.name = name != null ? name : user.name;
            String referralCode = call.param("referral_code");
            if (referralCode != null && !referralCode.isEmpty() && user.referredBy == null) {
                BackendStore.User referrer = ownerOfReferralCode(call, referralCode);
                if (referrer != null && referrer != user) {
                    user.referredBy = referrer.account;
                }
            }
            result.set("payment_config", paymentConfig(call));
            result.set("referral_info", referralInfo(call, user));
        }
        return result;
    }

    private Object otpVerify(ApiCall call) throws ApiException {
        return checkOtp(call, call.required("mobile_number"), call.required("otp"));
    }

    /** An OTP verifies once, and only for the number it was sent to. */
    private WalnutMMobileNumber checkOtp(ApiCall call, String number, String otp) {
        BackendStore.PendingOtp pending = call.store.otps.get(number);
        boolean valid = pending != null && pending.otp.equals(otp);
        if (valid) {
            call.store.otps.remove(number);
        }
        WalnutMMobileNumber result = new WalnutMMobileNumber();
        result.set("valid", valid);
        result.set("mobile_number", number);
        result.set("response_msg", valid ? "Number verified" : "Invalid OTP");
        return result;
    }

    /** The number an OTP was sent to (the app read the OTP from the SMS it received). */
    private Object numberGet(ApiCall call) throws ApiException {
        String otp = call.required("otp");
        WalnutMMobileNumber result = new WalnutMMobileNumber();
        result.set("valid", false);
        for (Map.Entry<String, BackendStore.PendingOtp> entry : call.store.otps.entrySet()) {
            if (entry.getValue().otp.equals(otp)) {
                result.set("valid", true);
                result.set("mobile_number", entry.getKey());
            }
        }
        return result;
    }

    private Object referralValidate(ApiCall call) throws ApiException {
        String number = call.required("mobile_number");
        BackendStore.User owner = ownerOfReferralCode(call, call.required("referral_code"));
        if (owner == null || number.equals(owner.mobileNumber)) {
            throw new ApiException(400, "Invalid referral code");
        }
        return null;
    }

    private static BackendStore.User ownerOfReferralCode(ApiCall call, String code) {
        for (BackendStore.User user : call.store.users.values()) {
            if (code.equalsIgnoreCase(user.referralCode)) {
                return user;
            }
        }
        return null;
    }

    /** The code is made from the verified number: the same number always gets the same code. */
    private static WalnutMReferralInfo referralInfo(ApiCall call, BackendStore.User user) {
        if (user.mobileNumber == null) {
            return null;
        }
        if (user.referralCode == null) {
            user.referralCode = "W" + Long.toString(Math.abs((long) user.mobileNumber.hashCode()), 36).toUpperCase(Locale.US);
        }
        JsonObject texts = call.data.object("referral");
        WalnutMReferralInfo info = new WalnutMReferralInfo();
        info.set("referral_code", user.referralCode);
        if (texts.has("information")) {
            info.set("referral_code_information", texts.get("information").getAsString());
        }
        if (texts.has("share_information")) {
            info.set("referral_code_share_information",
                    texts.get("share_information").getAsString().replace("{code}", user.referralCode));
        }
        return info;
    }

    /** The payment settings; the card gateway knows a verified number under ids made from it. */
    private static WalnutMPaymentConfig paymentConfig(ApiCall call) {
        WalnutMPaymentConfig config = call.data.model("payment_config", WalnutMPaymentConfig.class);
        if (config != null && call.user().mobileNumber != null) {
            config.set("user_id", call.user().mobileNumber);
            config.set("alias_id", "alias-" + call.user().mobileNumber);
        }
        return config;
    }

    // ---- notifications ----

    /**
     * Takes the device's registration and attributes, and answers the caller's verification state
     * and the notifications published since the app's last sync (times in seconds).
     */
    private Object whatsNew(ApiCall call) throws ApiException {
        WalnutMUserInfo info = call.body(WalnutMUserInfo.class);
        BackendStore.User user = call.user();
        if (Fields.string(info, "registration_id") != null) {
            user.registrationId = Fields.string(info, "registration_id");
        }
        user.attributes = Fields.string(info, "attributes");
        Long syncTime = Fields.number(info, "notification_sync_time");
        long since = syncTime == null ? 0 : syncTime;
        long now = System.currentTimeMillis() / 1000;

        List<WalnutMUserNotification> feed = call.data.models("notifications", WalnutMUserNotification.class);
        for (String published : call.store.notifications) {
            feed.add(BackendData.toModel(new JsonParser().parse(published), WalnutMUserNotification.class));
        }
        List<WalnutMUserNotification> notifications = new ArrayList<>();
        for (WalnutMUserNotification notification : feed) {
            if (notification.getNotificationTime() == null) {
                notification.set("notification_time", call.store.startMillis / 1000);
            }
            Boolean favourite = user.favouriteSubTypes.get(notification.getNotificationSubType());
            notification.set("favourite", favourite != null && favourite);
            if (notification.getNotificationTime() > since) {
                notifications.add(notification);
            }
        }

        WalnutMUserNotifications result = new WalnutMUserNotifications();
        result.set("objects", notifications);
        result.set("deleted_notification_uuids", Collections.<String>emptyList());
        result.set("notification_sync_time", now);
        result.set("reload", false);
        result.set("otp_validated", user.mobileNumber != null);
        result.set("mobile_number", user.mobileNumber);
        result.set("referral_info", referralInfo(call, user));
        result.set("payment_config", paymentConfig(call));
        result.set("discounts_flag", Boolean.parseBoolean(call.data.string("discounts_flag", "false")));
        return result;
    }

    private Object notificationMarkfav(ApiCall call) throws ApiException {
        WalnutMMarkfavNotification markfav = call.body(WalnutMMarkfavNotification.class);
        call.user().favouriteSubTypes.put(Fields.string(markfav, "sub_type"), Fields.flag(markfav, "favourite"));
        return null;
    }
}
