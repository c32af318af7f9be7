/*
 * Plain holder for one stored account, plus static lookups between type codes, names and icons.
 * Type codes map to parsing-rule names through TYPE_NAMES, whose index is the code. Flags are a
 * bitmask changed one bit at a time through setFlag. The display name and pan fall back to the
 * stored name and pan. For reminders, the pan carries the amount and endDate the repetition, both
 * of which createNextStatement reads to schedule the next bill. Per-month totals, counts and cycle
 * labels live in maps the screens fill, keyed by month start time.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * An account as stored in walnutAccounts: a bank account or card, a biller, a cash or wallet
 * account, an SMS sender, or a reminder the user made.
 *
 * Types (the names are what the parsing rules give): 1 debit_card, 2 bank_account (takes in
 * the "<bank> debit" and "<bank> billpay" accounts), 3 credit_card, 4 billpay, 5 prepaid,
 * 6 postpaid, 7 cash, 8 loan, 9 messages, 10 offers, 11 kirana, 12 lending, 13 reminder,
 * 17 wallet, 18 upi, 98 personal, 99 unknown, 9999 ignore.
 */
public class Account {
    private static final String TAG = Account.class.getSimpleName();

    // flags
    // 0x1 : deleted, 0x2 : reminders stopped, 0x4 : balance not up to date,
    // 0x8 : outstanding balance not up to date, 0x10 : not an expense account,
    // 0x20 : name resolved through an SMS, 0x40 : recurring reminder not yet confirmed
    private static final int FLAG_REMINDER_STOPPED = 0x2;
    /**
     * Only the bits with a constant here are read or changed by this class; setFlags and getFlags
     * pass any other bits through untouched.
     */
    private static final int FLAG_BALANCE_STALE = 0x4;
    private static final int FLAG_OUTBALANCE_STALE = 0x8;
    private static final int FLAG_NOT_AN_EXPENSE = 0x10;
    private static final int FLAG_NAME_RESOLVED_VIA_SMS = 0x20;

    /**
     * The index is the type code: getAccountTypeInt returns the index of the matching name and
     * getAccountType reads it back, so 3 pairs with "credit_card". The null slots 0 and 14 to 16
     * have no name and never match, since equalsIgnoreCase(null) is false.
     */
    private static final String[] TYPE_NAMES = {
            null, "debit_card", "bank_account", "credit_card", "billpay", "prepaid", "postpaid",
            "cash", "loan", "messages", "offers", "kirana", "lending", "reminder", null, null, null,
            "wallet", "upi"};

    /**
     * Stays -1 until set_id gives the row id.
     */
    private int _id = -1;
    private String name;
    private String displayName;
    private String pan;
    private String displayPan;
    private int type;
    private int flags;
    // for reminders: the first due date in seconds, and the repetition
    // (0 none, 1 monthly, 2 quarterly, 3 half-yearly, 4 yearly)
    private int startDate;
    /**
     * For reminders this holds the repetition code rather than a date; getClusterCycle and
     * getRepeatMonths both read it.
     */
    private int endDate;
    private boolean enabled = true;
    private String uuid;
    private String MUUID;
    private AccountBalance balanceInfo;
    private long updatedDate;
    private int colorIndex;
    private String cardIssuer;
    private int billType;
    private int recursionFlag;
    /**
     * Defaults to the first of the month.
     */
    private int billCycleDay = 1;
    /**
     * One of the two ways isMerged counts an account as merged; a non-empty MUUID is the other.
     */
    private boolean merged;
    private AccountMiscInfo miscInfo;

    /**
     * Filled by the screens; nothing in this class removes entries except setCycleMonthMap.
     */
    private final HashMap<Long, Double> mTotals = new HashMap<>();
    private final HashMap<Long, Integer> mTxnCounts = new HashMap<>();
    private final HashMap<Long, String> mCycleMonths = new HashMap<>();
    private final HashMap<String, ArrayList<ShortSms>> mSmsMap = new HashMap<>();

    // set by AccountTable.createAccount when the row was inserted by that call
    public boolean newlyAdded = false;
    // time of the newest transaction, filled by the home screen
    public long lastTxnTime;

    public Account() {
    }

    /**
     * The display name and pan start out equal to the name and pan, so the display getters return
     * the same values until they are edited.
     */
    public Account(String name, String pan, int type) {
        this.name = name;
        this.pan = pan;
        this.displayName = name;
        this.displayPan = pan;
        this.type = type;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to the name when no display name is set.
     */
    public String getDisplayName() {
        // An empty string counts as unset, so "" also falls back to the name.
        return TextUtils.isEmpty(displayName) ? name : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The display name with the display pan, e.g. "HDFC Bank (XX1234)"; the pan is left out when
     * it is empty or "Unknown".
     */
    public String getDisplayFullName() {
        String dPan = getDisplayPan();
        // Display name "Cash" with display pan "unknown" gives "Cash", while pan "XX1234" gives
        // "Cash (XX1234)".
        if (TextUtils.isEmpty(dPan) || "unknown".equalsIgnoreCase(dPan)) {
            return getDisplayName();
        }
        return getDisplayName() + " (" + dPan + ")";
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    /**
     * Falls back to the pan when no display pan is set.
     */
    public String getDisplayPan() {
        return TextUtils.isEmpty(displayPan) ? pan : displayPan;
    }

    public void setDisplayPan(String displayPan) {
        this.displayPan = displayPan;
    }

    /**
     * The display pan as the user edits it, without the masking letters in front: "XX1234"
     * gives "1234".
     */
    public String getFormatedPan() {
        String dPan = getDisplayPan();
        if (dPan == null) {
            return "";
        }
        // Strips only a leading run of X, x or *: "**12X4" gives "12X4", and a pan with no mask
        // comes back unchanged.
        return dPan.replaceFirst("^[Xx*]+", "");
    }

    /**
     * The inverse of getFormatedPan for what the user typed: digits get the mask back when the
     * stored pan has one, "1234" gives "XX1234".
     */
    public String getFormatedDisplayPan(String editedPan) {
        String dPan = getDisplayPan();
        // Both tests must hold: the edit is all digits, and the stored display pan starts with a
        // mask. "XX1234" with "5678" gives "XX5678"; "12ab", or a stored pan without a mask,
        // returns the edit as typed.
        if (editedPan != null && editedPan.matches("[0-9]+") && dPan != null && dPan.matches("^[Xx*]+.*")) {
            // $1 keeps only the mask prefix of the stored pan and drops its digits.
            return dPan.replaceFirst("^([Xx*]+).*", "$1") + editedPan;
        }
        return editedPan;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Sets or clears one bit and leaves the others alone: flags 0x12 with (0x10, false) gives 0x2.
     */
    private void setFlag(int bit, boolean set) {
        if (set) {
            flags |= bit;
        } else {
            flags &= ~bit;
        }
    }

    public int getStartDate() {
        return startDate;
    }

    public void setStartDate(int startDate) {
        this.startDate = startDate;
    }

    public int getEndDate() {
        return endDate;
    }

    public void setEndDate(int endDate) {
        this.endDate = endDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * UUID of the account this one was merged into, or null.
     */
    public String getMUUID() {
        return MUUID;
    }

    public void setMUUID(String MUUID) {
        this.MUUID = MUUID;
    }

    /**
     * The digits of the PAN, e.g. "1234" for "xx1234", to compare accounts by their numbers.
     */
    public String getPanDigits() {
        // Drops every non-digit, so "xx12-34" gives "1234"; null gives "", so callers can compare
        // without a null check.
        return pan == null ? "" : pan.replaceAll("\\D", "");
    }

    public boolean isMerged() {
        return merged || !TextUtils.isEmpty(MUUID);
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public AccountBalance getBalanceInfo() {
        return balanceInfo;
    }

    public void setBalanceInfo(AccountBalance balanceInfo) {
        this.balanceInfo = balanceInfo;
    }

    /**
     * Accounts whose SMS carry a balance: bank accounts, cards and wallets.
     */
    public boolean isBalanceInfoAccount() {
        return type == 1 || type == 2 || type == 3 || type == 17;
    }

    public boolean isBalUptoDate() {
        // A clear bit means up to date, so a new account with flags 0 reports both amounts as
        // current.
        return (flags & FLAG_BALANCE_STALE) == 0;
    }

    public boolean isOutbalUptoDate() {
        return (flags & FLAG_OUTBALANCE_STALE) == 0;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(long updatedDate) {
        this.updatedDate = updatedDate;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public String getCardIssuer() {
        return cardIssuer;
    }

    public void setCardIssuer(String cardIssuer) {
        this.cardIssuer = cardIssuer;
    }

    public int getBillType() {
        return billType;
    }

    public void setBillType(int billType) {
        this.billType = billType;
    }

    public int getRecursionFlag() {
        return recursionFlag;
    }

    public void setRecursionFlag(int recursionFlag) {
        this.recursionFlag = recursionFlag;
    }

    /**
     * Day of the month a credit card's bill cycle starts; the screens keep it in preferences.
     */
    public int getBillCycleDay() {
        return billCycleDay;
    }

    public void setBillCycleDay(int billCycleDay) {
        this.billCycleDay = billCycleDay;
    }

    public boolean isNotAnExpenseAccount() {
        return (flags & FLAG_NOT_AN_EXPENSE) != 0;
    }

    public void setAsExpenseAccount() {
        setFlag(FLAG_NOT_AN_EXPENSE, false);
    }

    public void setAsNotAnExpenseAccount() {
        setFlag(FLAG_NOT_AN_EXPENSE, true);
    }

    public boolean isReminderStopped() {
        return (flags & FLAG_REMINDER_STOPPED) != 0;
    }

    public void stopReminders(boolean stop) {
        setFlag(FLAG_REMINDER_STOPPED, stop);
    }

    public boolean isNameResolvedViaSms() {
        return (flags & FLAG_NAME_RESOLVED_VIA_SMS) != 0;
    }

    public void setNameResolvedViaSms() {
        setFlag(FLAG_NAME_RESOLVED_VIA_SMS, true);
    }

    /**
     * The bank's balance enquiry details from the parsing rules, looked up once.
     */
    public AccountMiscInfo getMiscInfo() {
        // Cached only once a non-null result comes back; a null answer is requested again on the
        // next call.
        if (miscInfo == null) {
            miscInfo = WalnutApp.getInstance().getAccountMiscInfo(this);
        }
        return miscInfo;
    }

    // Per-month figures the screens compute, keyed by the month's start time.
    public double getTotal(long monthStart) {
        Double total = mTotals.get(monthStart);
        // A month with no total reads as 0, the same as a real zero total.
        return total != null ? total : 0;
    }

    public void setTotal(long monthStart, double total) {
        mTotals.put(monthStart, total);
    }

    /**
     * Null when no count was set for that month.
     */
    public Integer getTxnCount(long monthStart) {
        // Unlike getTotal, this keeps an unset month apart from a zero count.
        return mTxnCounts.get(monthStart);
    }

    public void setTxnCount(long monthStart, int count) {
        mTxnCounts.put(monthStart, count);
    }

    public String getCycleMonth(long monthStart) {
        return mCycleMonths.get(monthStart);
    }

    public void setCycleMonth(long monthStart, String cycle) {
        mCycleMonths.put(monthStart, cycle);
    }

    public HashMap<Long, String> getCycleMonthMap() {
        // Returns the live map, so changes made by the caller show up in getCycleMonth.
        return mCycleMonths;
    }

    public void setCycleMonthMap(HashMap<Long, String> cycleMonths) {
        // Copies the entries in rather than keeping the given map; null just empties it.
        mCycleMonths.clear();
        if (cycleMonths != null) {
            mCycleMonths.putAll(cycleMonths);
        }
    }

    /**
     * Name and pan, the key the screens keep per-account preferences under.
     */
    public String getKey() {
        // Built by concatenation, so a null name or pan becomes the text "null", as in
        // "Cash-null".
        return name + "-" + pan;
    }

    /**
     * Bank accounts and cards that are not merged into another account: the link/unlink popup
     * suggests linking them.
     */
    public boolean isSuggestedAccount() {
        return (type == 1 || type == 2 || type == 3) && !isMerged();
    }

    /**
     * Messages of this account grouped by kind ("Messages", "Bills", ...).
     */
    public HashMap<String, ArrayList<ShortSms>> getSmsMap() {
        return mSmsMap;
    }

    public void addShortSmsList(ArrayList<ShortSms> list, String key) {
        // Replaces any list already stored under that key; the list itself is stored, not copied.
        mSmsMap.put(key, list);
    }

    /**
     * A reminder's repetition as a cycle in days: 31, 93, 183 or 366; 0 when it does not repeat.
     */
    public int getClusterCycle() {
        // Each day count rounds the period up: 31 for a month, 93 for a quarter, 183 for a
        // half-year, 366 for a year.
        switch (endDate) {
            case 1:
                return 31;
            case 2:
                return 93;
            case 3:
                return 183;
            case 4:
                return 366;
        }
        return 0;
    }

    /**
     * The inverse of getClusterCycle: the repetition for a cycle in days.
     */
    public int getEndDateFromClusterCycle(int cycle) {
        // Any other cycle, such as 30, gives 0, meaning no repetition.
        switch (cycle) {
            case 31:
                return 1;
            case 93:
                return 2;
            case 183:
                return 3;
            case 366:
                return 4;
        }
        return 0;
    }

    /**
     * Calendar months per repetition code, used to step due dates forward; 0 for no repetition or
     * an unknown code.
     */
    private static int getRepeatMonths(int repetition) {
        switch (repetition) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 12;
        }
        return 0;
    }

    /**
     * For a repeating reminder whose latest statement is due today or earlier, writes the next
     * statement one repetition later, with the reminder's amount (kept as its pan). Nothing happens
     * for reminders that do not repeat, are stopped, or have no statement yet.
     */
    public static void createNextStatement(DBHelper dbHelper, Account account) {
        int months = getRepeatMonths(account.getEndDate());
        if (months == 0 || account.isReminderStopped()) {
            return;
        }
        // Fetches the statements of this one account id; the first one returned is taken as the
        // latest.
        ArrayList<ShortSms> statements = dbHelper.getStatements(new int[]{account.get_id()}, null, null, null, false);
        if (statements == null || statements.isEmpty()) {
            return;
        }
        Statement latest = (Statement) statements.get(0);
        Calendar now = Calendar.getInstance();
        // A due date equal to now still counts as due, because after() is false for equal times.
        if (latest.getDueDate() == null || latest.getDueDate().after(now.getTime())) {
            return;
        }
        Calendar next = Calendar.getInstance();
        next.setTime(latest.getDueDate());
        // Calendar.add keeps the day of the month where it can and clamps it otherwise: a monthly
        // reminder due 31 Jan gets 28 or 29 Feb, and a quarterly one due 10 Jan gets 10 Apr.
        next.add(Calendar.MONTH, months);

        double amount = 0;
        try {
            // A pan of "1500" gives 1500.0. An empty or non-numeric pan leaves the amount at 0,
            // and the statement is still written.
            if (!TextUtils.isEmpty(account.getPan())) {
                amount = Double.parseDouble(account.getPan());
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "No amount in reminder pan " + account.getPan());
        }
        Statement statement = new Statement(null, null, null);
        statement.setStatement(account.getPan(), amount, new Date(next.getTimeInMillis()), 7);
        statement.setAccountId(account.get_id());
        statement.setBillType(account.getBillType());
        // One call writes one statement. If several repetitions have passed, the new statement is
        // already due itself, and a later call writes the one after it.
        dbHelper.writeStatementToDb(statement);
        Log.i(TAG, "Next statement created " + statement);
    }

    /**
     * Icon of an account type.
     */
    public static int getResourceId(Account account) {
        if (account == null) {
            return R.drawable.ic_transaction_bank_account_white;
        }
        // Types not listed, such as 1 or 99, fall through to the bank icon, as does a null
        // account.
        switch (account.getType()) {
            case 2:
            case 3:
                return R.drawable.ic_small_creditcard;
            case 4:
            case 6:
            case 13:
                return R.drawable.ic_bill;
            case 7:
            case 17:
                return R.drawable.ic_account_balance_wallet_white;
            case 9:
            case 98:
                return R.drawable.ic_person_white_24dp;
        }
        return R.drawable.ic_transaction_bank_account_white;
    }

    /**
     * The account's icon on a filled circle of the given colour.
     */
    public static Drawable getDrawable(Context context, Account account, int color) {
        return WalnutResourceFactory.getFilledDrawable(context, getResourceId(account), color);
    }

    /**
     * A readable name of the type, e.g. "Credit Card", or null for types without one.
     */
    public static String getAccountTypeName(int type) {
        switch (type) {
            case 1:
                return "Debit Card";
            case 2:
                return "Bank Account";
            case 3:
                return "Credit Card";
            case 17:
                return "Wallet";
            case 18:
                return "UPI";
        }
        return null;
    }

    /**
     * Case-insensitive; an unknown name gives 99 and "ignore" gives 9999.
     */
    public static int getAccountTypeInt(String type) {
        // These two names are checked before the table because their codes lie outside its index
        // range.
        if (type == null) {
            return 99;
        }
        if (type.equalsIgnoreCase("ignore")) {
            return 9999;
        }
        if (type.equalsIgnoreCase("personal")) {
            return 98;
        }
        // The index of the first matching name is the code, and case is ignored, so "CREDIT_CARD"
        // gives 3.
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (type.equalsIgnoreCase(TYPE_NAMES[i])) {
                return i;
            }
        }
        return 99;
    }

    /**
     * Inverse of getAccountTypeInt; any other code gives "unknown".
     */
    public static String getAccountType(int type) {
        if (type == 9999) {
            return "ignore";
        }
        if (type == 98) {
            return "personal";
        }
        // 0, 14 to 16, 99 and negative codes all fail these checks and give "unknown".
        if (type > 0 && type < TYPE_NAMES.length && TYPE_NAMES[type] != null) {
            return TYPE_NAMES[type];
        }
        return "unknown";
    }

    /**
     * The word added to the bank name to name an account of this type; the auto merge strips
     * "debit" and "billpay" again to find the matching card.
     */
    /**
     * The ids of an account and of the accounts linked to it, for queries over all of them.
     */
    public static int[] getAccountIds(Account account, ArrayList<Account> linkedAccounts) {
        // The given account comes first, then the linked ones in list order: account 5 linked to 8
        // and 9 gives {5, 8, 9}, and an empty list gives {5}. linkedAccounts must not be null.
        int[] ids = new int[1 + linkedAccounts.size()];
        ids[0] = account.get_id();
        for (int i = 0; i < linkedAccounts.size(); i++) {
            ids[i + 1] = linkedAccounts.get(i).get_id();
        }
        return ids;
    }

    /**
     * Types 2, 17 and every other code give an empty postfix.
     */
    public static String getAccountNamePostfix(int accountType) {
        switch (accountType) {
            case 1:
                return "debit";
            case 3:
                return "credit";
            case 4:
                return "billpay";
        }
        return "";
    }

    @Override
    public String toString() {
        // Balances, dates and the per-month maps are left out.
        return "Account{_id=" + _id + ", name='" + name + "', displayName='" + displayName + "', pan='" + pan
                + "', type=" + type + ", flags=" + flags + ", enabled=" + enabled + ", uuid=" + uuid + "}";
    }
}
