/*
 * Models one message and everything the app keeps about it: the raw SMS data, the parsing results,
 * and a bit field of states. The bit field is read and written through paired accessors that all
 * go through setSmsFlagBit. The class is Parcelable but carries only part of its fields. It also
 * derives a loose regex and a full sender name from the body, reads choices from the chaining
 * rule, keeps the priority inbox thresholds in the default shared preferences, and builds its own
 * notification. The notification builder uses the message's _id as the notification id and in the
 * pending intent request codes, so _id must be set before a notification is built.
 */
package com.evdevio.walnut.app.components;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.google.api.client.util.DateTime;

import java.util.ArrayList;
import java.util.Date;

/**
 * One message as the app keeps it: the SMS itself (sender, body, time, provider id and uri) and
 * what parsing made of it (account, category, rule, priority probability and the smsFlags bits).
 * Transactions, statements, events and OTP messages extend it.
 */
public class ShortSms implements Parcelable {
    private static final String TAG = ShortSms.class.getSimpleName();

    /**
     * These are the values setType takes; only SMS_OUTGOING changes anything, by setting the
     * outgoing bit.
     */
    public static final int SMS_INCOMING = 1;
    public static final int SMS_OUTGOING = 2;

    // smsFlags bits
    // 0x1 : reported, 0x2 : unread, 0x4 : outgoing, 0x8 : draft (not sent), 0x10 : sending,
    // 0x20 : personal, 0x40 : delivered, 0x80 : prioritized by user,
    // 0x100 : prioritized by a previous sms, 0x200 : prioritized because the sender is in priority,
    // 0x400 : blacklisted
    private static final int FLAG_REPORTED = 0x1;
    /**
     * Each flag is a distinct bit, so several can be held at once. For example, an unread personal
     * message has smsFlag 0x22.
     */
    private static final int FLAG_UNREAD = 0x2;
    private static final int FLAG_OUTGOING = 0x4;
    private static final int FLAG_DRAFT = 0x8;
    private static final int FLAG_SENDING = 0x10;
    private static final int FLAG_PERSONAL = 0x20;
    private static final int FLAG_DELIVERED = 0x40;
    private static final int FLAG_PRIORITIZED_BY_USER = 0x80;
    private static final int FLAG_PRIORITIZED_BY_PREVIOUS_SMS = 0x100;
    private static final int FLAG_PRIORITIZED_BY_SENDER = 0x200;
    private static final int FLAG_BLACKLISTED = 0x400;

    /**
     * -1 marks a message not yet stored; the notification code casts this value to int for its
     * ids.
     */
    protected long _id = -1;
    protected long smsId;
    /**
     * The sender address, which also serves as the notification title and the clip label.
     */
    protected String number;
    protected String body;
    protected Date date;
    protected int accountId = -1;
    protected int accountType;
    protected String accountName;
    protected String accountDisplayName;
    protected String accountOverrideName;
    protected int accountColorIndex;
    protected boolean expenseAccount = true;
    protected boolean accountEnabled = true;
    protected String category;
    protected String subCategory;
    protected int smsType;
    protected boolean parsed;
    protected double probability;
    /**
     * Holds the FLAG_ bits above. setSmsFlag replaces all of them at once, while the per-flag
     * setters change one bit each.
     */
    protected int smsFlag;
    protected String smsUUID;
    protected String smsPreviousUUID;
    protected Location location;
    protected Rule rule;
    protected String creator;
    protected int threadId;
    protected String uri;
    protected int simSlotId;
    protected int simSubscriptionId;
    protected boolean showNotification = true;
    /**
     * Chaining data from the parsing rule. chainingRule may stay null, which the chaining helpers
     * below treat as no rule.
     */
    protected boolean chainingEnabled;
    protected ChainingRule chainingRule;

    // list state of the inbox screens
    public boolean selected = false;
    public boolean isHeader = false;

    /**
     * Every field keeps its initializer, so _id and accountId are -1, smsFlag is 0, and
     * showNotification, expenseAccount and accountEnabled are true.
     */
    public ShortSms() {
    }

    public ShortSms(String number, String body, Date date) {
        this.number = number;
        this.body = body;
        this.date = date;
    }

    /**
     * A message read from the SMS provider: its provider id, thread, creator package and read
     * state come along.
     */
    public ShortSms(String number, String body, Date date, String creator, int threadId, long smsId, boolean isUnread) {
        // Chains to the three-argument constructor, then records the read state as a flag bit.
        // smsFlag starts at 0, so FLAG_UNREAD is the only bit set here.
        this(number, body, date);
        this.creator = creator;
        this.threadId = threadId;
        this.smsId = smsId;
        setUnread(isUnread);
    }

    /**
     * A message written in the app (an outgoing SMS): the time comes as a DateTime.
     */
    public ShortSms(String smsUUID, String number, DateTime date, String body, String creator, Location location, double probability) {
        // The DateTime becomes a Date through its millisecond value, and a null DateTime gives a
        // null date instead of failing.
        this(number, body, date != null ? new Date(date.getValue()) : null);
        this.smsUUID = smsUUID;
        this.creator = creator;
        this.location = location;
        this.probability = probability;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing one side
     * without the other shifts every later field. Fields not read here, such as the account and
     * category data, rule, location and chaining rule, come back at their initializer values.
     */
    protected ShortSms(Parcel in) {
        _id = in.readLong();
        smsId = in.readLong();
        number = in.readString();
        body = in.readString();
        long time = in.readLong();
        // -1 is the marker writeToParcel uses for a null date, so a stored time of exactly -1 ms
        // also reads back as null.
        date = time == -1 ? null : new Date(time);
        creator = in.readString();
        threadId = in.readInt();
        uri = in.readString();
        simSlotId = in.readInt();
        simSubscriptionId = in.readInt();
        smsFlag = in.readInt();
        probability = in.readDouble();
        smsUUID = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(smsId);
        dest.writeString(number);
        dest.writeString(body);
        // A null date is written as -1 because writeLong cannot carry null.
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeString(creator);
        dest.writeInt(threadId);
        dest.writeString(uri);
        dest.writeInt(simSlotId);
        dest.writeInt(simSubscriptionId);
        dest.writeInt(smsFlag);
        dest.writeDouble(probability);
        dest.writeString(smsUUID);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    /**
     * Always creates a plain ShortSms, whatever subclass was written.
     */
    public static final Creator<ShortSms> CREATOR = new Creator<ShortSms>() {
        @Override
        public ShortSms createFromParcel(Parcel in) {
            return new ShortSms(in);
        }

        @Override
        public ShortSms[] newArray(int size) {
            return new ShortSms[size];
        }
    };

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getSmsId() {
        return smsId;
    }

    public void setSmsId(long smsId) {
        this.smsId = smsId;
    }

    public String getNumber() {
        return number;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountDisplayName() {
        return accountDisplayName;
    }

    public void setAccountDisplayName(String accountDisplayName) {
        this.accountDisplayName = accountDisplayName;
    }

    public String getAccountOverrideName() {
        return accountOverrideName;
    }

    public void setAccountOverrideName(String accountOverrideName) {
        this.accountOverrideName = accountOverrideName;
    }

    public int getAccountColorIndex() {
        return accountColorIndex;
    }

    public void setAccountColorIndex(int accountColorIndex) {
        this.accountColorIndex = accountColorIndex;
    }

    public boolean isAccountEnabled() {
        return accountEnabled;
    }

    public void setIsAccountEnabled(boolean enabled) {
        this.accountEnabled = enabled;
    }

    public boolean isExpenseAccount() {
        return expenseAccount;
    }

    public void setIsExpenseAcc(boolean isExpenseAccount) {
        this.expenseAccount = isExpenseAccount;
    }

    /**
     * category is the sender's name (bank, biller or sender id) and subCategory the kind of
     * message ("Spends", "Bills", "events", "Messages").
     */
    public void setCategories(String category, String subCategory) {
        this.category = category;
        this.subCategory = subCategory;
    }

    public String getCategory() {
        return category;
    }

    public int getSmsType() {
        return smsType;
    }

    public void setSmsType(int smsType) {
        this.smsType = smsType;
    }

    /**
     * SMS_OUTGOING marks a message sent from this app; any other type is an incoming one.
     */
    public void setType(int type) {
        // Any value other than SMS_OUTGOING, SMS_INCOMING included, clears the outgoing bit, so a
        // later call overwrites the earlier choice.
        setOutgoing(type == SMS_OUTGOING);
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public double getProbability() {
        return probability;
    }

    /**
     * A new score replaces whatever decided the old one, so the three "prioritized by" bits are
     * cleared; callers that set the score on someone's behalf set their bit again afterwards.
     */
    public void setProbability(double probability) {
        this.probability = probability;
        // For example, a flag of 0x382 (unread plus all three prioritized bits) becomes 0x002.
        smsFlag &= ~(FLAG_PRIORITIZED_BY_USER | FLAG_PRIORITIZED_BY_PREVIOUS_SMS | FLAG_PRIORITIZED_BY_SENDER);
    }

    public void setProbability(Double probability) {
        // A null score is stored as 0 and, as with the primitive overload, clears the prioritized
        // bits.
        setProbability(probability != null ? probability.doubleValue() : 0);
    }

    public int getSmsFlag() {
        return smsFlag;
    }

    public void setSmsFlag(int smsFlag) {
        // Replaces every bit at once, including those the per-flag setters manage.
        this.smsFlag = smsFlag;
    }

    /**
     * The one place where a bit is set or cleared. For example, setting 0x20 on a flag of 0x2
     * gives 0x22, and clearing 0x2 then gives 0x20.
     */
    private void setSmsFlagBit(int bit, boolean set) {
        if (set) {
            smsFlag |= bit;
        } else {
            smsFlag &= ~bit;
        }
    }

    /**
     * No single-bit setter exists for this flag; it is set through setSmsFlag or by direct access
     * to smsFlag.
     */
    public boolean isReported() {
        return (smsFlag & FLAG_REPORTED) != 0;
    }

    public boolean isUnread() {
        return (smsFlag & FLAG_UNREAD) != 0;
    }

    public void setUnread(boolean unread) {
        setSmsFlagBit(FLAG_UNREAD, unread);
    }

    public boolean isOutgoing() {
        return (smsFlag & FLAG_OUTGOING) != 0;
    }

    public void setOutgoing(boolean outgoing) {
        setSmsFlagBit(FLAG_OUTGOING, outgoing);
    }

    public boolean isInDraft() {
        return (smsFlag & FLAG_DRAFT) != 0;
    }

    public void setDraft(boolean draft) {
        setSmsFlagBit(FLAG_DRAFT, draft);
    }

    public boolean isSending() {
        return (smsFlag & FLAG_SENDING) != 0;
    }

    public void setSending(boolean sending) {
        setSmsFlagBit(FLAG_SENDING, sending);
    }

    public boolean isPersonal() {
        return (smsFlag & FLAG_PERSONAL) != 0;
    }

    public void setPersonal(boolean personal) {
        setSmsFlagBit(FLAG_PERSONAL, personal);
    }

    public boolean isDelivered() {
        return (smsFlag & FLAG_DELIVERED) != 0;
    }

    public void setDelivered(boolean delivered) {
        setSmsFlagBit(FLAG_DELIVERED, delivered);
    }

    public boolean isPrioritizedByUser() {
        return (smsFlag & FLAG_PRIORITIZED_BY_USER) != 0;
    }

    public void setPrioritizedByUser(boolean prioritized) {
        setSmsFlagBit(FLAG_PRIORITIZED_BY_USER, prioritized);
    }

    public boolean isPrioritizedByPreviousSms() {
        return (smsFlag & FLAG_PRIORITIZED_BY_PREVIOUS_SMS) != 0;
    }

    public void setPrioritizedByPreviousSms(boolean prioritized) {
        setSmsFlagBit(FLAG_PRIORITIZED_BY_PREVIOUS_SMS, prioritized);
    }

    public boolean isPrioritizedBySenderInPrio() {
        return (smsFlag & FLAG_PRIORITIZED_BY_SENDER) != 0;
    }

    public void setPrioritizedBySenderInPrio(boolean prioritized) {
        setSmsFlagBit(FLAG_PRIORITIZED_BY_SENDER, prioritized);
    }

    public boolean isBlacklisted() {
        return (smsFlag & FLAG_BLACKLISTED) != 0;
    }

    public void setBlacklisted(boolean blacklisted) {
        setSmsFlagBit(FLAG_BLACKLISTED, blacklisted);
    }

    /**
     * OTP messages are kept as blacklisted: they are never scored or shown as priority.
     */
    public void setOtpSms(boolean otpSms) {
        // Clearing it also clears the blacklisted bit, because the two share one bit.
        setBlacklisted(otpSms);
    }

    public String getSmsUUID() {
        return smsUUID;
    }

    public void setSmsUUID(String smsUUID) {
        this.smsUUID = smsUUID;
    }

    public String getSmsPreviousUUID() {
        return smsPreviousUUID;
    }

    public void setSmsPreviousUUID(String smsPreviousUUID) {
        this.smsPreviousUUID = smsPreviousUUID;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Rule getRule() {
        return rule;
    }

    public void setRule(Rule rule) {
        this.rule = rule;
    }

    /**
     * The pattern that matched this message: the parsing rule's regex, or else a loose one made
     * from the first seven words of the body, e.g. ".*Your.*order.*is.*".
     */
    public String getRegEx() {
        // The rule's own regex wins whenever it is non-empty; the fallback applies only to
        // messages with no rule or an empty one.
        if (rule != null && !TextUtils.isEmpty(rule.getRegex())) {
            return rule.getRegex();
        }
        // A null or empty body gives null, since there are no words to build from.
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        // Splitting on single spaces means a run of spaces gives empty words, which count toward
        // the seven and add only another ".*".
        String[] words = body.trim().split(" ");
        StringBuilder sb = new StringBuilder(".*");
        for (int i = 0; i < 7 && i < words.length; i++) {
            // Every regex special character, backslash included, gets a backslash in front, so a
            // word like "Rs.500" becomes "Rs\.500" and matches literally.
            sb.append(words[i].replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0")).append(".*");
        }
        // Shorter bodies use all their words; for example, "Hi there" gives ".*Hi.*there.*".
        return sb.toString();
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getSimSlotId() {
        return simSlotId;
    }

    public void setSimSlotId(int simSlotId) {
        this.simSlotId = simSlotId;
    }

    public int getSimSubscriptionId() {
        return simSubscriptionId;
    }

    public void setSimSubscriptionId(int simSubscriptionId) {
        this.simSubscriptionId = simSubscriptionId;
    }

    /**
     * False when the parsing rule asks for no notification of this message.
     */
    public boolean showNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    /**
     * A chaining rule links this message to an earlier one of the same account (a parent), e.g.
     * a reversal to its spend.
     */
    public boolean isChainingEnabled() {
        return chainingEnabled;
    }

    public void setIsChainingEnabled(boolean chainingEnabled) {
        this.chainingEnabled = chainingEnabled;
    }

    public ChainingRule getChainingRule() {
        return chainingRule;
    }

    public void setChainingRule(ChainingRule chainingRule) {
        this.chainingRule = chainingRule;
    }

    /**
     * How to find the parent, or an empty list without a chaining rule.
     */
    public ArrayList<ChainingRule.MatchingCriteria> getParentSelectionCriteriaList() {
        // Without a rule, a fresh empty list is returned, so items added to it are not kept. With
        // a rule, the rule's own list is returned, so changes made to it stay in the rule.
        if (chainingRule == null || chainingRule.getParentSelections() == null) {
            return new ArrayList<>();
        }
        return chainingRule.getParentSelections();
    }

    /**
     * When no parent is found: true if the rule's no-match part deletes this message.
     */
    public boolean shouldDeleteChild() {
        // Any missing link (no rule, no no-match outcome, or no child list) means nothing is
        // deleted.
        if (chainingRule == null || chainingRule.getParentNoMatch() == null
                || chainingRule.getParentNoMatch().getChildOverride() == null) {
            return false;
        }
        // One criterion with overrideDeleted set is enough, and the rest are not examined.
        for (ChainingRule.MatchingCriteria criteria : chainingRule.getParentNoMatch().getChildOverride()) {
            if (criteria.isOverrideDeleted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sender's full name when the body spells out the sender id, e.g. "HDFC Bank" in a
     * message from "HDFCBK": the first run of one to four capitalised words whose letters hold
     * the id's letters in order, starting with the same one. Null when there is none.
     */
    public String getCompleteSender(String senderId) {
        if (TextUtils.isEmpty(senderId) || TextUtils.isEmpty(body)) {
            return null;
        }
        // Drops a two-letter prefix followed by a dash, so "AD-HDFCBK" becomes "HDFCBK", then
        // keeps only the letters and upper-cases them.
        String id = senderId.replaceFirst("^[A-Za-z]{2}-", "").replaceAll("[^A-Za-z]", "").toUpperCase();
        // Fewer than three letters after cleanup gives null without scanning the body.
        if (id.length() < 3) {
            return null;
        }
        // Words are runs of letters and '&'. A body starting with any other character gives an
        // empty first word, at which the inner loop stops.
        String[] words = body.split("[^A-Za-z&]+");
        for (int start = 0; start < words.length; start++) {
            StringBuilder letters = new StringBuilder();
            StringBuilder name = new StringBuilder();
            // From each start it tries runs of one to four words, stopping at the first word that
            // is empty or not capitalised.
            for (int end = start; end < words.length && end < start + 4; end++) {
                String word = words[end];
                if (word.isEmpty() || !Character.isUpperCase(word.charAt(0))) {
                    break;
                }
                letters.append(word.toUpperCase());
                if (name.length() > 0) {
                    name.append(" ");
                }
                name.append(word);
                // For "HDFCBK" and the words "HDFC Bank": "HDFC" alone is too short to hold all
                // six letters, while "HDFCBANK" holds H, D, F, C, B and K in order, so "HDFC Bank"
                // is returned. A run whose letters equal the id exactly, such as the word "HDFCBK"
                // itself, is skipped, so the id is never returned as the name.
                if (letters.charAt(0) == id.charAt(0) && isSubsequence(id, letters.toString())
                        && !TextUtils.equals(letters, id)) {
                    // The joined words pass through Util.toCamelCase before being returned.
                    return Util.toCamelCase(name.toString());
                }
            }
        }
        return null;
    }

    /**
     * Greedy check that the characters of part appear in whole in order, not necessarily next to
     * each other. For example, "HDFCBK" in "HDFCBANK" matches H, D, F, C and B, then skips A and N
     * to find K.
     */
    private static boolean isSubsequence(String part, String whole) {
        int i = 0;
        for (int j = 0; j < whole.length() && i < part.length(); j++) {
            if (whole.charAt(j) == part.charAt(i)) {
                i++;
            }
        }
        return i == part.length();
    }

    // Priority inbox thresholds. Messages at or above the priority threshold are important, those
    // below the spam threshold are spam, and the super spam threshold marks spam that even a
    // priority sender does not lift. The server sends the values; these are the defaults.
    public static float getPriorityThreshold(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("Pref-PriorityThreshold", 0.5f);
    }

    public static void setPriorityThreshold(Context context, float threshold) {
        // apply() writes in the background, but later reads in this process already see the new
        // value; the same holds for the other setters here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("Pref-PriorityThreshold", threshold).apply();
    }

    public static float getSpamThreshold(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("Pref-SpamThreshold", -0.5f);
    }

    public static void setSpamThreshold(Context context, float threshold) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("Pref-SpamThreshold", threshold).apply();
    }

    public static float getSuperSpamThreshold(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("Pref-SuperSpamThreshold", -2.0f);
    }

    public static void setSuperSpamThreshold(Context context, float threshold) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("Pref-SuperSpamThreshold", threshold).apply();
    }

    /**
     * The JSON of PrioritySMSStrings as the server last sent it; null clears it.
     */
    public static String getCleanSMSStrings(Context context) {
        // Null when nothing has been stored yet or after it was cleared.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Pref-CleanSMSStrings", null);
    }

    public static void setCleanSMSStrings(Context context, String json) {
        // One editor handles both cases, so exactly one apply() runs.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (json == null) {
            editor.remove("Pref-CleanSMSStrings");
        } else {
            editor.putString("Pref-CleanSMSStrings", json);
        }
        editor.apply();
    }

    public static void copyToClipboard(Activity activity, ShortSms sms) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is the sender number and its text is the body.
        clipboard.setPrimaryClip(ClipData.newPlainText(sms.getNumber(), sms.getBody()));
        Toast.makeText(activity, "Message copied", Toast.LENGTH_SHORT).show();
    }

    public NotificationBuilder getNotificationBuilder(Context context) {
        // Each call gives a new builder with its own counter and settings.
        return new NotificationBuilder(context, this);
    }

    /**
     * Builds the notification for a new message. The message's id is the notification id, so a
     * later notification for the same message replaces it; the group keeps the messages of one
     * priority band together.
     */
    public static class NotificationBuilder {
        private final Context mContext;
        private final ShortSms mSms;
        private final NotificationCompat.Builder mBuilder;
        private String mGroup;
        private String mPriorityText;

        // notifications of this group already showing, this one included
        public int cnt = 1;

        /**
         * Package-private, so it is built through getNotificationBuilder or from this package.
         */
        NotificationBuilder(Context context, ShortSms sms) {
            mContext = context;
            mSms = sms;
            mBuilder = new NotificationCompat.Builder(context, "1010");
            // The title is the sender number, and both the collapsed and the expanded text are the
            // body.
            mBuilder.setColor(ContextCompat.getColor(context, R.color.notifications_color))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setAutoCancel(true)
                    .setContentTitle(sms.getNumber())
                    .setContentText(sms.getBody())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(sms.getBody()));
            // Without a date, the builder keeps its own default time.
            if (sms.getDate() != null) {
                mBuilder.setWhen(sms.getDate().getTime());
            }
        }

        public NotificationBuilder setGroup(String group) {
            // Kept for the log line in show().
            mGroup = group;
            mBuilder.setGroup(group);
            // Resets the count so that calling setGroup again does not add to an earlier count.
            cnt = 1;
            // getActiveNotifications exists from Android M on; before that, the count stays 1 and
            // no number is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    // The notification carrying this message's own id is skipped because show()
                    // will replace it. For example, two other messages in the group plus an older
                    // notification for this message give cnt 3.
                    if (TextUtils.equals(group, sbn.getNotification().getGroup()) && sbn.getId() != (int) mSms.get_id()) {
                        cnt++;
                    }
                }
            }
            return this;
        }

        public NotificationBuilder setPriorityText(String priorityText) {
            mPriorityText = priorityText;
            mBuilder.setSubText(priorityText);
            return this;
        }

        public NotificationBuilder soundVibrateAll() {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            return this;
        }

        /**
         * Back from the opened screen leads to parentIntent when given, else to MainActivity.
         */
        public NotificationBuilder setContentIntentWithMainStack(Context context, Intent intent, Intent parentIntent) {
            Intent mainIntent = new Intent(context, MainActivity.class);
            // NEW_TASK with CLEAR_TASK starts the task afresh, so back from the opened screen
            // walks the rebuilt stack instead of whatever was open before.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The "TabName" extra is set to "inbox" for MainActivity to read.
            mainIntent.putExtra("TabName", "inbox");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(mainIntent);
            if (parentIntent != null) {
                stackBuilder.addNextIntent(parentIntent);
            }
            // The target goes last so that it is the screen the notification opens.
            stackBuilder.addNextIntent(intent);
            // The message id is the request code, so each message keeps its own pending intent,
            // and FLAG_UPDATE_CURRENT refreshes the extras when the same message notifies again.
            mBuilder.setContentIntent(stackBuilder.getPendingIntent((int) mSms.get_id(), PendingIntent.FLAG_UPDATE_CURRENT));
            return this;
        }

        public NotificationBuilder addMarkAsReadActionIntent(Intent markReadIntent) {
            // Service pending intents are kept apart from activity ones even with the same request
            // code, so the plain message id is enough here.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, (int) mSms.get_id(), markReadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_stat_notification, "Mark as read", pendingIntent);
            return this;
        }

        public NotificationBuilder addActionIntentService(Intent serviceIntent, int icon, String title) {
            // The title's hash is added to the id so that several actions on one message get
            // distinct request codes. Otherwise FLAG_UPDATE_CURRENT would let the last action
            // overwrite earlier ones whose intents differ only in extras.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, (int) mSms.get_id() + title.hashCode(), serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(icon, title, pendingIntent);
            return this;
        }

        public NotificationBuilder addActionIntentWithMainActivity(Context context, Intent intent, int icon, String title) {
            Intent mainIntent = new Intent(context, MainActivity.class);
            // Unlike setContentIntentWithMainStack, this adds no tab extra and no parent step.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(mainIntent);
            stackBuilder.addNextIntent(intent);
            mBuilder.addAction(icon, title, stackBuilder.getPendingIntent((int) mSms.get_id() + title.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT));
            return this;
        }

        public void show() {
            // The count badge is set only when other notifications share the group.
            if (cnt > 1) {
                mBuilder.setNumber(cnt);
            }
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with the same id replaces any notification already shown for this message.
            nm.notify((int) mSms.get_id(), mBuilder.build());
            Log.d(TAG, "Notification " + mGroup + " " + mPriorityText + " for " + mSms.get_id());
        }
    }

    @Override
    public String toString() {
        // Multi-line text for debugging that includes the full number and body.
        return "_id : " + _id + "\nsmsId : " + smsId + "\nnumber : " + number + "\nbody : " + body
                + "\ndate : " + date + "\naccountId : " + accountId + "\naccountType : " + accountType
                + "\ncategory : " + category + "\nsmsType : " + smsType + "\nparsed : " + parsed
                + "\nprobability : " + probability + "\nsmsFlag : " + smsFlag;
    }
}
