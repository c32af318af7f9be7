/*
 * Holds one transaction as an SMS record of type 3: the parsed pan, amount, date, pos and type, a
 * flags word, the merchant found for the pos, the user's category, tags, note and photo,
 * foreign-currency values, and links to related transactions. Flags are single bits in one int,
 * changed through setFlag, so a setter for one bit leaves all the others as they are. Merchant
 * data comes either from a LocalMerchant through updateFromMerchant or is copied from an earlier
 * transaction at the same pos through findSimilarTxnAndUpdate, and both write it back with
 * DBHelper.updateTransactionMerchant. Static helpers map type codes to names and group the codes
 * into the type lists that queries and screens use.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.payments.PaymentTransaction;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A spend, credit or balance update parsed from an SMS or added by hand.
 *
 * txnType codes (the names are what the parsing rules give):
 * 1 debit_card, 2 credit_card, 3 debit_atm, 4 net_banking, 5 bill_pay, 6 cheque, 7 cash,
 * 9 wallet, 10 prepaid, 12 balance (no amount), 13 emi, 14 manual, 15 credit_atm,
 * 16 prepaid_card, 17 credit (money in), 18 upi.
 * 97 to 100 are only list placeholders (month navigation, empty state, footer, header).
 */
public class Transaction extends ShortSms {
    private static final String TAG = Transaction.class.getSimpleName();

    // flags
    // 0x1 : not an expense, 0x2 : no pos, 0x4 : accurate date from the SMS,
    // 0x8 : account disabled, 0x10 : deleted, 0x20 : split, 0x40 : paid through the app,
    // 0x80 : foreign currency, 0x100 : incomplete, 0x200 : no pan, 0x400 : the rule overrides the
    // app's expense logic, 0x800 / 0x1000 / 0x2000 : the merchant card's rating (loved, happy,
    // sad), 0x4000 : paid to a merchant, 0x8000 : converted to prime emi, 0x10000 : duplicate
    private static final int FLAG_NOT_AN_EXPENSE = 0x1;
    /**
     * Bits 0x8, 0x10 and the three rating bits have no named constant here; isDeleted and the
     * rating methods test their literal values.
     */
    private static final int FLAG_NO_POS = 0x2;
    private static final int FLAG_ACCURATE_DATE = 0x4;
    private static final int FLAG_SPLIT = 0x20;
    private static final int FLAG_PAYMENT = 0x40;
    private static final int FLAG_FOREIGN_CURRENCY = 0x80;
    private static final int FLAG_NO_PAN = 0x200;
    private static final int FLAG_OVERRIDE_EXPENSE_LOGIC = 0x400;
    private static final int FLAG_MERCHANT_PAYMENT = 0x4000;
    private static final int FLAG_PRIME_EMI = 0x8000;
    private static final int FLAG_DUPLICATE = 0x10000;
    // set on the original of a duplicate, and on a derived balance that can be trusted
    private static final int FLAG_HAS_DUPLICATE = 0x20000;
    private static final int FLAG_BALANCE_VALID = 0x40000;

    /**
     * Indexed by type code, so a name's position is its code, for example index 18 is "upi". The
     * null entries at 0, 8 and 11 are codes with no name, and the placeholder codes 97 to 100 lie
     * past the end of the array.
     */
    private static final String[] TXN_TYPE_NAMES = {
            null, "debit_card", "credit_card", "debit_atm", "net_banking", "bill_pay", "cheque",
            "cash", null, "wallet", "prepaid", null, "balance", "emi", "manual", "credit_atm",
            "prepaid_card", "credit", "upi"};

    private String pan;
    private String displayPan;
    private double amount;
    private Date txnDate;
    private String pos;
    private int txnType;
    private int flags;
    private String UUID;

    private String placeName;
    private String placeId;
    private Location placeLocation;
    private String placeAlternateName;
    /**
     * 0 means no merchant; isPosMerchantTxn treats any value above 0 as matched, and
     * updateFromMerchant leaves this unchanged when the merchant has no id.
     */
    private int merchantId;

    /**
     * Starts as "other", which isNotCategorised counts as uncategorised; it can hold several
     * categories separated by commas, which is how getWalnutMMerchant reads it.
     */
    private String txnCategories = "other";
    private String txnTags;
    private String txnNote;
    private String txnPhoto;
    private String txnPhotoServerPath;

    private String currencySymbol;
    private double currencyAmount;
    private double conversionRate;

    private AccountBalance balance;
    private String recursionAccountUUID;

    // The links the transaction screens make: the transaction this one is linked to (a credit and
    // the debit it settles), the one it repeats, the balance worked out from the amounts, the
    // refunds (refundLinkedBy 0: none; the amount left after them) and who categorised a credit.
    private String linkedTxnUUID;
    private String duplicateOfTxnUUID;
    private Double derivedBalance;
    private int refundLinkedBy;
    private double amountAfterRefund;
    private ArrayList<RefundTxnDetail> refundLinkedTxnDetails = new ArrayList<>();
    private int creditTxnCategorisedBy;
    private Object customData;

    /**
     * One refund link: the other transaction's UUID and the amount it refunds.
     */
    public static class RefundTxnDetail {
        public String txnUUID;
        public double amount;

        public RefundTxnDetail(String txnUUID, double amount) {
            this.txnUUID = txnUUID;
            this.amount = amount;
        }

        public String getTxnUUID() {
            return txnUUID;
        }
    }

    /**
     * Transactions are sms type 3.
     */
    public Transaction(String number, String body, Date date) {
        super(number, body, date);
        setSmsType(3);
    }

    /**
     * Sets the five fields a spend is made of. The place name starts as the pos.
     */
    public void setTransaction(String pan, Double amount, Date txnDate, String pos, int txnType) {
        this.pan = pan;
        // A null amount is stored as 0, since the field is a primitive double.
        this.amount = amount != null ? amount : 0;
        this.txnDate = txnDate;
        this.pos = pos;
        this.txnType = txnType;
    }

    public String getPanNo() {
        return pan;
    }

    public void setPanNo(String pan) {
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

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Boxed overload: a null from a parser becomes 0 instead of throwing when it is unboxed.
     */
    public void setAmount(Double amount) {
        this.amount = amount != null ? amount : 0;
    }

    public Date getTxnDate() {
        return txnDate;
    }

    public void setTxnDate(Date txnDate) {
        this.txnDate = txnDate;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public int getTxnType() {
        return txnType;
    }

    public void setTxnType(int txnType) {
        this.txnType = txnType;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Replaces every bit at once, unlike setFlag; all the is and has methods below read from this
     * word.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Sets or clears one bit and keeps the rest: with flags 0x21, setFlag(0x20, false) leaves 0x1.
     * Every single-flag setter in this class goes through here.
     */
    private void setFlag(int bit, boolean set) {
        if (set) {
            flags |= bit;
        } else {
            flags &= ~bit;
        }
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public boolean isAnExpense() {
        return (flags & FLAG_NOT_AN_EXPENSE) == 0;
    }

    public boolean isNotAnExpense() {
        return (flags & FLAG_NOT_AN_EXPENSE) != 0;
    }

    public void setIsExpense() {
        setFlag(FLAG_NOT_AN_EXPENSE, false);
    }

    public void setIsNotAnExpense() {
        setFlag(FLAG_NOT_AN_EXPENSE, true);
    }

    /**
     * A credit counts as income unless the user marked it otherwise; it shares the flag bit that
     * marks a spend as not an expense.
     */
    public boolean isAnIncome() {
        return (flags & FLAG_NOT_AN_EXPENSE) == 0;
    }

    public void setIsNotAnIncome() {
        setFlag(FLAG_NOT_AN_EXPENSE, true);
    }

    /**
     * The bit is set to mean there is no pos, so a new transaction with flags 0 has both a pos and
     * a pan.
     */
    public boolean hasPos() {
        return (flags & FLAG_NO_POS) == 0;
    }

    public void setNoPos() {
        setFlag(FLAG_NO_POS, true);
    }

    public boolean hasPan() {
        return (flags & FLAG_NO_PAN) == 0;
    }

    public void setNoPan() {
        setFlag(FLAG_NO_PAN, true);
    }

    public boolean hasAccurateDate() {
        return (flags & FLAG_ACCURATE_DATE) != 0;
    }

    public void setHasAccurateDate() {
        setFlag(FLAG_ACCURATE_DATE, true);
    }

    public boolean isDeleted() {
        // Within this class only setFlags can set 0x10, since no setter writes this bit.
        return (flags & 0x10) != 0;
    }

    public boolean isTxnSplit() {
        return (flags & FLAG_SPLIT) != 0;
    }

    public void setIsTxnSplit(boolean split) {
        setFlag(FLAG_SPLIT, split);
    }

    public boolean isTxnPayment() {
        return (flags & FLAG_PAYMENT) != 0;
    }

    public void setTxnPayment(boolean payment) {
        setFlag(FLAG_PAYMENT, payment);
    }

    public boolean isMerchantTxn() {
        return (flags & FLAG_MERCHANT_PAYMENT) != 0;
    }

    public void setMerchantPayment(boolean merchantPayment) {
        setFlag(FLAG_MERCHANT_PAYMENT, merchantPayment);
    }

    public boolean isForeignCurrencyTxn() {
        return (flags & FLAG_FOREIGN_CURRENCY) != 0;
    }

    public void setTxnFlagForeignCurrencyTxn(boolean foreign) {
        setFlag(FLAG_FOREIGN_CURRENCY, foreign);
    }

    public boolean isOverrideAppExpenseLogic() {
        return (flags & FLAG_OVERRIDE_EXPENSE_LOGIC) != 0;
    }

    public void setOverrideAppExpenseLogic(boolean override) {
        setFlag(FLAG_OVERRIDE_EXPENSE_LOGIC, override);
    }

    public boolean isConvertedToPrimeEmi() {
        return (flags & FLAG_PRIME_EMI) != 0;
    }

    public void setConvertedToPrimeEmi(boolean emi) {
        setFlag(FLAG_PRIME_EMI, emi);
    }

    public boolean isDuplicate() {
        return (flags & FLAG_DUPLICATE) != 0;
    }

    public void setDuplicate(boolean duplicate) {
        setFlag(FLAG_DUPLICATE, duplicate);
    }

    /**
     * The merchant card's rating of this visit: 2048 loved, 4096 happy, 8192 sad, as
     * views.summary.MerchantView writes them. At most one is set.
     */
    public boolean isRateLoved() {
        return (flags & 2048) != 0;
    }

    public boolean isRateHappy() {
        return (flags & 4096) != 0;
    }

    public boolean isRateSad() {
        return (flags & 8192) != 0;
    }

    public boolean isRated() {
        return isRateLoved() || isRateHappy() || isRateSad();
    }

    public void resetRateFlag() {
        // Clears all three rating bits in one step and keeps every other flag, so flags 0x1801
        // become 0x1.
        flags &= ~(2048 | 4096 | 8192);
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    /**
     * The merchant name when one is known, else the pos as the SMS gave it.
     */
    public String getPlaceNameOrPos() {
        return TextUtils.isEmpty(placeName) ? pos : placeName;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public Location getPlaceLocation() {
        return placeLocation;
    }

    public void setPlaceLocation(Location placeLocation) {
        this.placeLocation = placeLocation;
    }

    public String getPlaceAlternateName() {
        return placeAlternateName;
    }

    public void setPlaceAlternateName(String placeAlternateName) {
        this.placeAlternateName = placeAlternateName;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public String getTxnCategories() {
        return txnCategories;
    }

    public void setTxnCategories(String txnCategories) {
        this.txnCategories = txnCategories;
    }

    /**
     * No category, the default "other", or the uncategorised one.
     */
    public boolean isNotCategorised() {
        // Reads the uncategorised id through WalnutApp.getInstance on every call, so the
        // application must exist. A list such as "food,travel" matches none of the three values
        // and counts as categorised.
        return TextUtils.isEmpty(txnCategories) || TextUtils.equals(txnCategories, "other")
                || TextUtils.equals(txnCategories, WalnutApp.getInstance().getString(R.string.category_id_uncategorized));
    }

    public String getTxnTags() {
        return txnTags;
    }

    public void setTxnTags(String txnTags) {
        this.txnTags = txnTags;
    }

    public String getTxnNote() {
        return txnNote;
    }

    public void setTxnNote(String txnNote) {
        this.txnNote = txnNote;
    }

    public String getTxnPhoto() {
        return txnPhoto;
    }

    public void setTxnPhoto(String txnPhoto) {
        this.txnPhoto = txnPhoto;
    }

    /**
     * Where the backup keeps the photo; set once it is uploaded.
     */
    public String getTxnPhotoServerPath() {
        return txnPhotoServerPath;
    }

    public void setTxnPhotoServerPath(String txnPhotoServerPath) {
        this.txnPhotoServerPath = txnPhotoServerPath;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public double getCurrencyAmount() {
        return currencyAmount;
    }

    public void setCurrencyAmount(double currencyAmount) {
        this.currencyAmount = currencyAmount;
    }

    public double getConversionRate() {
        return conversionRate;
    }

    public void setConversionRate(double conversionRate) {
        this.conversionRate = conversionRate;
    }

    public AccountBalance getBalance() {
        return balance;
    }

    public void setBalance(AccountBalance balance) {
        this.balance = balance;
    }

    public String getRecursionAccountUUID() {
        return recursionAccountUUID;
    }

    public void setRecursionAccountUUID(String recursionAccountUUID) {
        this.recursionAccountUUID = recursionAccountUUID;
    }

    /**
     * Takes the payee of an in-app payment as the place of this transaction and notes the payment.
     */
    public void setPaymentTxnDetails(Context context, PaymentTransaction paymentTxn) {
        setTxnPayment(true);
        String payee = paymentTxn.getReceiverName();
        if (!TextUtils.isEmpty(payee)) {
            // Order matters: the alternate name is read through getPlaceNameOrPos before
            // setPlaceName replaces the place name with the payee.
            setPlaceAlternateName(getPlaceNameOrPos());
            setPlaceName(payee);
        }
        // A note that is already there wins over the payment's message.
        if (TextUtils.isEmpty(getTxnNote()) && !TextUtils.isEmpty(paymentTxn.getMessage())) {
            setTxnNote(paymentTxn.getMessage());
        }
    }

    /**
     * Applies a merchant found for this transaction's pos: its name (only when overridePos is set
     * or no name is known yet), place id, location, merchant id and first category (only while
     * uncategorised), then stores the merchant fields. Unless noAutoCheckin is set, the merchant
     * is also checked in with the backend.
     */
    public void updateFromMerchant(DBHelper dbHelper, LocalMerchant merchant, boolean noAutoCheckin, boolean overridePos) {
        if (merchant == null) {
            return;
        }
        if (!TextUtils.isEmpty(merchant.name) && (overridePos || TextUtils.isEmpty(placeName))) {
            placeName = merchant.name;
        }
        // The place id is always replaced, even by a null from the merchant, whereas the name is
        // replaced only by a non-empty value.
        placeId = merchant.placeID;
        if (merchant.merchantId != null) {
            merchantId = merchant.merchantId.intValue();
        }
        // A location is built only when both coordinates are present; otherwise the earlier
        // location stays.
        if (merchant.geometry != null && merchant.geometry.location != null
                && merchant.geometry.location.lat != null && merchant.geometry.location.lng != null) {
            Location location = new Location("merchant");
            location.setLatitude(merchant.geometry.location.lat);
            location.setLongitude(merchant.geometry.location.lng);
            placeLocation = location;
        }
        // Only the merchant's first category is taken, and only while the transaction is
        // uncategorised, so a category the user chose is kept.
        if (merchant.categories != null && !merchant.categories.isEmpty() && isNotCategorised()) {
            txnCategories = merchant.categories.get(0);
        }
        // expense is text: "true" in any case marks the transaction an expense, any other
        // non-empty text such as "yes" marks it not an expense, and empty text leaves the flag as
        // it was.
        if (!TextUtils.isEmpty(merchant.expense)) {
            if (Boolean.parseBoolean(merchant.expense)) {
                setIsExpense();
            } else {
                setIsNotAnExpense();
            }
        }
        // The row is written whether or not a check-in follows.
        dbHelper.updateTransactionMerchant(this);

        if (!noAutoCheckin) {
            merchant.setTransaction(this);
            merchant.checkin();
        }
    }

    /**
     * Looks for an earlier transaction at the same pos that already has a merchant or a category
     * and copies them onto this one. Returns that transaction, or null when there is none.
     */
    public Transaction findSimilarTxnAndUpdate(Context context, DBHelper dbHelper) {
        if (TextUtils.isEmpty(pos)) {
            return null;
        }
        // Every result is cast to Transaction below, so this query must return only transactions.
        ArrayList<ShortSms> similar = dbHelper.getTransactions(null, getAllTypes(), pos, null, null, false);
        for (ShortSms sms : similar) {
            Transaction txn = (Transaction) sms;
            // Skips its own row, matched by database id, so a saved transaction never copies from
            // itself.
            if (txn.get_id() == get_id()) {
                continue;
            }
            // The first match in query order wins. A match needs a place id or a real category,
            // and all its place fields are then copied, null ones included, overwriting what this
            // transaction had.
            if (!TextUtils.isEmpty(txn.getPlaceId()) || !txn.isNotCategorised()) {
                placeName = txn.getPlaceName();
                placeId = txn.getPlaceId();
                placeLocation = txn.getPlaceLocation();
                placeAlternateName = txn.getPlaceAlternateName();
                merchantId = txn.getMerchantId();
                if (isNotCategorised()) {
                    txnCategories = txn.getTxnCategories();
                }
                dbHelper.updateTransactionMerchant(this);
                return txn;
            }
        }
        return null;
    }

    /**
     * The line shown under a transaction notification for a place visited before.
     */
    public String getPlaceVisitNotificationMessage(int visits) {
        return Util.getPlaceVisitMessage(WalnutApp.getInstance(), getPlaceNameOrPos(), visits);
    }

    /**
     * Value of one field by the name the chaining rules use, or null for an unknown name.
     */
    public String getFieldValue(String key) {
        // Numbers come back as text, so an amount of 250.0 gives "250.0". "date" is the
        // transaction date and "sms_time" is the SMS's own date from ShortSms, both in epoch
        // milliseconds.
        switch (key) {
            case "pan":
                return String.valueOf(getPanNo());
            case "amount":
                return String.valueOf(getAmount());
            case "date":
                return String.valueOf(getTxnDate().getTime());
            case "sms_time":
                return String.valueOf(getDate().getTime());
            case "pos":
                return getPos();
            case "note":
                return getTxnNote();
            case "transaction_type":
                return String.valueOf(getTxnType());
        }
        return null;
    }

    /**
     * Null or empty values and unknown names are ignored.
     */
    public void setFieldValue(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        Log.d(TAG, "updating childField " + key + " with " + value);
        // There is no "sms_time" case, so the SMS date can be read by name but not written.
        switch (key) {
            case "pan":
                setPanNo(value);
                break;
            case "amount":
                // Text that is not a number throws NumberFormatException here, and the same holds
                // for "date", which expects epoch milliseconds, and for "transaction_type".
                setAmount(Double.valueOf(value));
                break;
            case "date":
                setTxnDate(new Date(Long.valueOf(value)));
                break;
            case "pos":
                setPos(value);
                // Setting the pos also resets the place name to it, dropping any merchant name
                // found before.
                setPlaceName(value);
                break;
            case "note":
                setTxnNote(value);
                break;
            case "transaction_type":
                setTxnType(Integer.valueOf(value));
                break;
        }
    }

    /**
     * Builds the "New Spend" notification: amount, place and the account it went from.
     */
    public static SummaryNotification buildNotification(Transaction txn, Context context) {
        NumberFormat nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        String amount = nf.format(txn.getAmount());
        String title;
        // Type 17 reads as money in, and types 3 and 15 as ATM withdrawals. Every other type reads
        // as a spend, with " at " and the place added only when the pos flag says there is one.
        if (txn.getTxnType() == 17) {
            title = "Money in : " + amount;
        } else if (txn.getTxnType() == 3 || txn.getTxnType() == 15) {
            title = "ATM withdrawal : " + amount;
        } else {
            title = "New Spend : " + amount + (txn.hasPos() ? " at " + Util.toCamelCase(txn.getPlaceNameOrPos()) : "");
        }

        // The account's display name comes first, falling back to getCategory; a display pan other
        // than "Unknown", in any case, is added in brackets.
        String message = txn.getAccountDisplayName() != null ? txn.getAccountDisplayName() : txn.getCategory();
        if (!TextUtils.isEmpty(txn.getDisplayPan()) && !"Unknown".equalsIgnoreCase(txn.getDisplayPan())) {
            message = message + " (" + txn.getDisplayPan() + ")";
        }

        // The SMS body becomes the tag and the id stays 0 unless the caller sets one, so a later
        // notification for the same body replaces this one. The long message is the title and the
        // message joined, shown expanded since no lines or picture are set here.
        SummaryNotification notification = new SummaryNotification(context, title, message,
                title + " " + message, R.drawable.ic_walnut_logo_white, txn.getBody(), "1015");
        // The bank-account icon is filled with the account's colour and turned into a bitmap,
        // since the notification's large icon is a Bitmap.
        Drawable icon = WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_transaction_bank_account_white,
                WalnutResourceFactory.getAccountColor(context, txn));
        notification.setLargeIcon(WalnutResourceFactory.drawableToBitmap(context, icon));
        return notification;
    }

    /**
     * The category id for a category name, as WalnutApp.getCategoryByName gives it.
     */
    public static String getCategoryByName(Context context, String catName) {
        return WalnutApp.getCategoryByName(context, catName);
    }

    /**
     * The category name for a category id, as WalnutApp.getCategoryName gives it.
     */
    public static String getCategoryName(Context context, String catId) {
        return WalnutApp.getCategoryName(context, catId);
    }

    /**
     * The prime EMI offer shows for a spend when the line of credit allows drawdowns, shows prime
     * EMI for this application, and the amount reaches the EMI threshold.
     */
    public boolean showEmiOption(Context context, LoanApplication loanApplication) {
        // The threshold is read first and -1 hides the offer; with a threshold of 5000, a spend of
        // 4999 gets no offer and one of 5000 does.
        long emiMinAmount = LOCUtil.getPrimeTxnEmiAmount(context);
        return loanApplication != null
                && !isConvertedToPrimeEmi()
                && !LOCUtil.isLOCSuspended(context)
                && LOCUtil.isDrawDownAllowed(context)
                && LOCUtil.showPrimeEmi(context, loanApplication)
                && emiMinAmount != -1 && getAmount() >= emiMinAmount;
    }

    /**
     * Case-insensitive; an unknown or null name gives 0.
     */
    public static int getTransactionTypeInt(String type) {
        if (type == null) {
            return 0;
        }
        // A linear scan by index, so "UPI" matches index 18 and returns 18; null entries never
        // match, because equalsIgnoreCase returns false for null.
        for (int i = 0; i < TXN_TYPE_NAMES.length; i++) {
            if (type.equalsIgnoreCase(TXN_TYPE_NAMES[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Inverse of getTransactionTypeInt; any other code gives "unknown".
     */
    public static String getTransactionType(int type) {
        // Codes 0, 8 and 11, negative codes and anything above 18, such as the placeholder 99,
        // give "unknown"; for example, getTransactionType(getTransactionTypeInt("x")) is
        // "unknown".
        if (type > 0 && type < TXN_TYPE_NAMES.length && TXN_TYPE_NAMES[type] != null) {
            return TXN_TYPE_NAMES[type];
        }
        return "unknown";
    }

    /**
     * The word added to the bank name to name the account a transaction comes from: card
     * spends and ATM withdrawals with a debit card go to "<bank> debit", bill payments to
     * "<bank> billpay"; other types follow the account type.
     */
    public static String getAccountNamePostfix(int txnType, int accountType) {
        switch (txnType) {
            case 1:
            case 3:
                return "debit";
            case 5:
                return "billpay";
        }
        return Account.getAccountNamePostfix(accountType);
    }

    /**
     * Every named code from 1 to 18 except 8 and 11; the placeholders 97 to 100 are left out.
     */
    public static int[] getAllTypes() {
        return new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 12, 13, 14, 15, 16, 17, 18};
    }

    /**
     * Same as getAllTypes but without balance (12) and money in (17).
     */
    public static int[] getAllSpendsTypes() {
        return new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 13, 14, 15, 16, 18};
    }

    /**
     * The spend types, the summary screens' name for them.
     */
    public static int[] getAllExpenseTypes() {
        return getAllSpendsTypes();
    }

    /**
     * The spends and money in (17).
     */
    public static int[] getAllTypesIncludingCredit() {
        return new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 13, 14, 15, 16, 17, 18};
    }

    /**
     * Money in (17) is the credit type.
     */
    public static boolean isCreditType(int txnType) {
        return txnType == 17;
    }

    /**
     * Categories of places one visits (food, groceries, travel, fuel, entertainment, shopping,
     * medical), whose merchants the summary counts visits of.
     */
    public static boolean isMerchantVisitCategory(Context context, String category) {
        // Compared against the app's category strings, so the category must be exactly that text;
        // a null category matches none of them.
        int[] visitCategories = {R.string.category_food, R.string.category_groceries, R.string.category_travel,
                R.string.category_fuel, R.string.category_entertainment, R.string.category_shopping, R.string.category_medical};
        for (int res : visitCategories) {
            if (TextUtils.equals(category, context.getString(res))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type of money coming in, as a type list for the queries that take several.
     */
    /** ATM withdrawals (types 3 and 15). */
    public static int[] getAllATMTypes() {
        return new int[]{3, 15};
    }

    public static int[] getCreditType() {
        return new int[]{17};
    }

    public static int[] getAllCardSwipeTypes() {
        // Debit card, credit card and prepaid card spends.
        return new int[]{1, 2, 16};
    }

    /**
     * Types whose pos names a merchant, so the merchant search can categorise them.
     */
    public static int[] getAllAutoCategoriseTypes() {
        return new int[]{1, 2, 4, 9, 10, 16, 18};
    }

    public static boolean isSpendType(int txnType) {
        // Membership in getAllSpendsTypes, so 12, 17 and the placeholder codes are never spends.
        for (int type : getAllSpendsTypes()) {
            if (type == txnType) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMerchantCardType(int txnType) {
        // The card swipe types plus UPI (18), which getAllCardSwipeTypes leaves out.
        return txnType == 1 || txnType == 2 || txnType == 16 || txnType == 18;
    }

    /**
     * Balance updates and money in never count as spends.
     */
    public static boolean isNotExpenseTxnTypes(int txnType) {
        return txnType == 12 || txnType == 17;
    }

    public static boolean isBillTxnTypes(int txnType) {
        // Bill payment (5) and EMI (13).
        return txnType == 5 || txnType == 13;
    }

    /**
     * Money in (type 17).
     */
    public boolean isCredit() {
        return isCreditType(txnType);
    }

    /**
     * A credit counts as income unless it is marked otherwise (the not-an-expense flag).
     */
    public void setIsAnIncome() {
        setFlag(FLAG_NOT_AN_EXPENSE, false);
    }

    /**
     * The pos was matched to a known merchant.
     */
    public boolean isPosMerchantTxn() {
        return merchantId > 0;
    }

    public String getLinkedTxnUUID() {
        return linkedTxnUUID;
    }

    public void setLinkedTxnUUID(String linkedTxnUUID) {
        this.linkedTxnUUID = linkedTxnUUID;
    }

    public String getDuplicateOfTxnUUID() {
        return duplicateOfTxnUUID;
    }

    public void setDuplicateOfTxnUUID(String duplicateOfTxnUUID) {
        this.duplicateOfTxnUUID = duplicateOfTxnUUID;
    }

    public boolean hasDuplicateTxn() {
        return (flags & FLAG_HAS_DUPLICATE) != 0;
    }

    public void setHasDuplicateTxn(boolean hasDuplicateTxn) {
        setFlag(FLAG_HAS_DUPLICATE, hasDuplicateTxn);
    }

    public Double getDerivedBalance() {
        return derivedBalance;
    }

    public void setDerivedBalance(Double derivedBalance) {
        this.derivedBalance = derivedBalance;
    }

    public boolean isBalanceValid() {
        return (flags & FLAG_BALANCE_VALID) != 0;
    }

    public void setBalanceValid(boolean balanceValid) {
        setFlag(FLAG_BALANCE_VALID, balanceValid);
    }

    public int getRefundLinkedBy() {
        return refundLinkedBy;
    }

    public void setRefundLinkedBy(int refundLinkedBy) {
        this.refundLinkedBy = refundLinkedBy;
    }

    public double getAmountAfterRefund() {
        return amountAfterRefund;
    }

    public void setAmountAfterRefund(double amountAfterRefund) {
        this.amountAfterRefund = amountAfterRefund;
    }

    public ArrayList<RefundTxnDetail> getRefundLinkedTxnDetails() {
        return refundLinkedTxnDetails;
    }

    public void setRefundLinkedTxnDetails(ArrayList<RefundTxnDetail> refundLinkedTxnDetails) {
        // A null list is swapped for an empty one, so the getter never returns null and callers
        // can iterate without a check.
        this.refundLinkedTxnDetails = refundLinkedTxnDetails != null ? refundLinkedTxnDetails : new ArrayList<>();
    }

    public int getCreditTxnCategorisedBy() {
        return creditTxnCategorisedBy;
    }

    public void setCreditTxnCategorisedBy(int creditTxnCategorisedBy) {
        this.creditTxnCategorisedBy = creditTxnCategorisedBy;
    }

    /**
     * A mark a screen puts on a transaction it lists (the refund list ticks its rows).
     */
    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    /**
     * The place of this transaction as the merchant check-in sends it.
     */
    public com.evdevio.walnut.app.apimodels.ApiPfmMMerchant getWalnutMMerchant(Context context) {
        // The model has no setters: it is filled the way it is read, from its JSON keys.
        com.google.gson.JsonObject merchant = new com.google.gson.JsonObject();
        merchant.addProperty("name", placeName);
        merchant.addProperty("posname", pos);
        merchant.addProperty("placeid", placeId);
        com.google.gson.JsonArray categories = new com.google.gson.JsonArray();
        if (txnCategories != null) {
            // Split on commas with empty pieces dropped, so "food,,travel" sends
            // ["food","travel"].
            for (String category : txnCategories.split(",")) {
                if (!category.isEmpty()) {
                    categories.add(category);
                }
            }
        }
        merchant.add("categories", categories);
        // Without a location, the lat and lon keys are left out rather than sent as zero.
        if (placeLocation != null) {
            merchant.addProperty("lat", placeLocation.getLatitude());
            merchant.addProperty("lon", placeLocation.getLongitude());
        }
        merchant.addProperty("is_upi_txn", txnType == 18);
        merchant.addProperty("merchant_id", merchantId);
        // Gson ignores any key that the model does not map to a field.
        return new com.google.gson.Gson().fromJson(merchant, com.evdevio.walnut.app.apimodels.ApiPfmMMerchant.class);
    }

    @Override
    public String toString() {
        // Meant for logs; it leaves out the place, merchant and link fields.
        return super.toString() + "\npan : " + pan + "\namount : " + amount + "\ntxnDate : " + txnDate
                + "\npos : " + pos + "\ntxnType : " + txnType + "\nflags : " + flags
                + "\ncategories : " + txnCategories;
    }
}
