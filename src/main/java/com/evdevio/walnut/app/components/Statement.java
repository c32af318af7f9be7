/*
 * Holds a bill or balance statement read from an SMS, adding to ShortSms the card or account
 * number, amount, due and payment dates, a statement type code and a word of bit flags. Static
 * helpers turn type codes into their string names and back, pick a ringed icon for each type, and
 * build the new-bill notification from a statement's fields. Linked payments are loaded from
 * DBHelper by matching their statement UUID to this one's and kept in mLinkedPaymentTxns.
 * readLinkedPaymentTxnAmount totals only that cached list, so it returns zero until
 * readLinkedPaymentTxns has run. getFieldValue and setFieldValue expose a few fields by string
 * key.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.payments.PaymentTransaction;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Statement extends ShortSms {
    final private static String TAG = Statement.class.getSimpleName();

    // 1 : bill
    // 2 : balance statement
    // 3 : credit card bill
    // 4 : mobile postpaid bills
    // 10 : dth recharge
    // 11 : electricity bill
    // 12 : insurance premium
    // 13 : loan emi
    // 14 : internet broadband bill
    // 15 : gas bill
    private int stmtType;

    /**
     * Raw number taken from the SMS; getDisplayPan falls back to it.
     */
    private String pan;
    private String displayPan;  // shown instead of pan when set
    private String UUID;

    private String txnUUID;
    private String creditTxnUUID;

    private double txnAmount;

    /**
     * Read here only for type 7 icons, where 2 and 3 select the card and mobile icons.
     */
    private int billType;

    // bit 1 : paid, bit 4 : converted to prime emi
    private int flags;

    private Date dueDate;
    private Date paymentDate;
    private double amount;

    /**
     * Stays -1 until setMinDueAmount is called; only its getter and toString read it here.
     */
    private double minDueAmount = -1;

    // payment transactions linked to this statement through its UUID
    public ArrayList<PaymentTransaction> mLinkedPaymentTxns = null;

    // Statement is linked to PaymentTxn or a Txn
    public Transaction mLinkedTxn = null;

    public Statement(String from, String body, Date smsDate) {
        super(from, body, smsDate);
    }

    /**
     * Sets the four core fields in one call; flags, UUIDs and the payment date keep their values.
     */
    public void setStatement(String pan, double amount, Date dueDate, int stmtType) {
        this.pan = pan;
        this.amount = amount;
        this.dueDate = dueDate;
        this.stmtType = stmtType;
    }

    /**
     * Tests only bit 1, so flags of 6 (the manual and prime EMI bits) read as unpaid, while 7
     * reads as paid.
     */
    public boolean isPaid() {
        return ((flags & 1) == 1);
    }

    /**
     * Sets or clears bit 1 without touching the other bits, e.g. flags 4 becomes 5 when paid and
     * goes back to 4 when unpaid.
     */
    public void setPaid(boolean paid) {
        if(paid) {
            flags = flags | 1;
        } else {
            flags = flags &  ~1;
        }
    }

    /**
     * The bit with value 2 records a payment the user marked by hand; it keeps the other bits.
     */
    public void setMarkedAsPaidManually(boolean manually) {
        if(manually) {
            flags = flags | 2;
        } else {
            flags = flags &  ~2;
        }
    }

    /**
     * Bit 4 is set and cleared the same way as the paid bit, so the other flags survive.
     */
    public void setConvertedToPrimeEmi(boolean emi) {
        if(emi) {
            flags = flags | 4;
        } else {
            flags = flags &  ~4;
        }
    }

    public String getPanNo() {
        return pan;
    }

    public void setPanNo(String pan) {
        this.pan = pan;
    }

    /**
     * Returns pan whenever displayPan is null or empty.
     */
    public String getDisplayPan() {
        return TextUtils.isEmpty(displayPan) ? pan : displayPan;
    }

    public void setDisplayPan(String pan) {
        this.displayPan = pan;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * A threshold of -1 disallows the option. Otherwise the bill amount must reach the threshold,
     * e.g. a threshold of 5000 allows 5000.0 but not 4999.5.
     */
    public boolean primeEmiOptionAllowed(Context context) {
        long emiMinAmount = LOCUtil.getPrimeStmtEmiAmount(context);
        return (emiMinAmount != -1 && getAmount() >= emiMinAmount);
    }

    public double getMinDueAmount() {
        return minDueAmount;
    }

    public void setMinDueAmount(double minDue) {
        this.minDueAmount = minDue;
    }

    public int getStmtType() {
        return stmtType;
    }

    public void setStmtType(int type) {
        this.stmtType = type;
    }

    public void setTxnUUID(String txnUUID) {
        this.txnUUID = txnUUID;
    }

    public String getTxnUUID() {
        return this.txnUUID;
    }

    /**
     * The money-in transaction that paid the bill (a credit card's payment received).
     */
    public String getCreditTxnUUID() {
        return creditTxnUUID;
    }

    public void setCreditTxnUUID(String creditTxnUUID) {
        this.creditTxnUUID = creditTxnUUID;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public int getBillType() {
        return billType;
    }

    public void setBillType(int type) {
        this.billType = type;
    }

    public double getTxnAmount() {
        return txnAmount;
    }

    public void setTxnAmount(double txnAmount) {
        this.txnAmount = txnAmount;
    }

    /**
     * Builds the new-bill notification. The title holds the issuer and the amount in the device's
     * currency format, with the currency symbol replaced by the inr_symbol string. The text says
     * how far away the due date is. The statement's due date must be non-null.
     */
    public static SummaryNotification buildNotification(Statement stmt, Context ctx) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        DecimalFormat foo = (DecimalFormat) format;
        DecimalFormatSymbols fs = foo.getDecimalFormatSymbols();
        fs.setCurrencySymbol(ctx.getString(R.string.inr_symbol));
        foo.setDecimalFormatSymbols(fs);

        // The doubled quote prints a literal apostrophe, so the 5th of March prints as 05'Mar.
        SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM", Locale.US);
        String dueDateString = sdf.format(stmt.getDueDate().getTime());

        String issuer;
        // Uses the account display name if there is one. Otherwise it joins the category and the
        // type suffix: type 3 gives "<category> credit", and other types leave a trailing space
        // that the later trim removes.
        if(!TextUtils.isEmpty(stmt.getAccountDisplayName())) {
            issuer = stmt.getAccountDisplayName();
        } else {
            issuer = stmt.getCategory() + " " + getAccountNamePostfix(stmt.getStmtType());
        }

        // A display pan of "unknown", in any letter case, is left out of the issuer.
        if(!("unknown").equalsIgnoreCase(stmt.getDisplayPan())) {
            issuer = issuer.trim() + " ("+stmt.getDisplayPan()+")";
        }

        Calendar today = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToBeginningOfDay(today);
        long todayInMilli = today.getTime().getTime();
        long dueDate = stmt.getDueDate().getTime();
        // Counts whole days from midnight today to the raw due time, rounding down. A due time 2.5
        // days ahead gives 2, and a past date gives zero or less.
        long daysToPay = (dueDate - todayInMilli) / DateUtils.DAY_IN_MILLIS;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dueDate);
        // The due date is also moved to midnight, so a due time at any hour of today counts as due
        // today.
        Util.DateTimeUtil.setTimeToBeginningOfDay(calendar);
        String payDate = "Due on " + dueDateString;
        // "Due today" takes priority. A future date adds the day count, as in "Due on 05'Mar
        // (3d)", and a past date shows only the date.
        if(calendar.getTime().getTime() == todayInMilli) {
            payDate = "Due today";
        } else if(daysToPay > 0){
            payDate = payDate + " ("+daysToPay+"d)";
        }

        String title = "New Bill : " + issuer.trim() +" "+ format.format(stmt.getAmount());
        String longMessage = title + " " + payDate;
        // Besides the short title and the due text, the full SMS body is handed to the
        // notification.
        SummaryNotification notification = new SummaryNotification(ctx, title, payDate, longMessage,
                                                 R.drawable.ic_walnut_logo_white,
                                                 stmt.getBody(), "1016");

        // The large icon is the statement type icon in the account's colour, turned into a bitmap.
        Drawable stmtTypeIcon = getStmtTypeRoundedDrawable(ctx, stmt, WalnutResourceFactory.getAccountColor(ctx, stmt));
        notification.setLargeIcon(WalnutResourceFactory.drawableToBitmap(ctx, stmtTypeIcon));
        return notification;
    }

    /**
     * Maps type names to codes, ignoring letter case. "default" and any name not listed give 9,
     * and a null name throws.
     */
    public static int getStatementTypeInt(String type) {
        int typeInt;

        if(type.equalsIgnoreCase("bill")) {
            typeInt = 1;
        } else if(type.equalsIgnoreCase("balance")) {
            typeInt = 2;
        } else if(type.equalsIgnoreCase("credit_card_bill")) {
            typeInt = 3;
        } else if(type.equalsIgnoreCase("mobile_bill")) {
            typeInt = 4;
        }  else if(type.equalsIgnoreCase("dth_recharge")) {
            typeInt = 10;
        } else if(type.equalsIgnoreCase("electricity_bill")) {
            typeInt = 11;
        } else if(type.equalsIgnoreCase("insurance_premium")) {
            typeInt = 12;
        } else if(type.equalsIgnoreCase("loan_emi")) {
            typeInt = 13;
        } else if(type.equalsIgnoreCase("internet_bill")) {
            typeInt = 14;
        } else if(type.equalsIgnoreCase("gas_bill")) {
            typeInt = 15;
        } else if(type.equalsIgnoreCase("default")) {
            typeInt = 9;
        } else {
            typeInt = 9;
        }

        return typeInt;
    }

    /**
     * Type 7 picks its icon by bill type, and types 3 to 6 and 10 to 15 each have their own icon.
     * Every other code, including 1, 2 and 9, falls back to the bank account icon.
     */
    public static Drawable getStmtTypeRoundedDrawable(Context ctx, Statement stmt, int color) {
        Drawable d;
        switch (stmt.getStmtType()) {
            case 3:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_small_creditcard, color);
                break;
            case 4:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_mobile_bill_white, color);
                break;
            case 5:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_kirana_white, color);
                break;
            case 6:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_percent_white, color);
                break;
            case 7:
                if(stmt.getBillType()==2)
                    d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_small_creditcard, color);
                else if(stmt.getBillType()==3)
                    d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_mobile_bill_white, color);
                else
                    d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_bank_account_white, color);
                break;
            case 10:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_cast_connected_white, color);
                break;
            case 11:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_flash_white, color);
                break;
            case 12:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_insurance_white, color);
                break;
            case 13:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_loan_white, color);
                break;
            case 14:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_internet_white, color);
                break;
            case 15:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_flame_white, color);
                break;
            default:
                d = WalnutResourceFactory.getFilledDrawableWithRing(ctx, R.drawable.ic_transaction_bank_account_white, color);
                break;
        }
        return d;
    }

    @Override
    public String toString() {
        // Adds one labelled line per core field after the parent's text; UUIDs, the display pan
        // and the payment date are not included.
        String statement = super.toString();
        statement += ("\npan : "+pan);
        statement += ("\nstmtType : "+stmtType);
        statement += ("\namount : "+amount);
        statement += ("\nminDueAmount : "+minDueAmount);
        statement += ("\nDueDate : "+dueDate);
        statement += ("\nflags : "+flags);
        return statement;
    }

    /**
     * Only type 3 yields "credit"; every other code gives an empty string.
     */
    public static String getAccountNamePostfix(int stmtType) {
        String prefix = "";
        switch (stmtType) {
            case 3:
                prefix = "credit";
        }
        return prefix;
    }

    /**
     * Reverses getStatementTypeInt for codes 1 to 4 and 9 to 15. Any other code gives "unknown",
     * which getStatementTypeInt turns into 9.
     */
    public static String getStatementType(int type) {
        String typeStr = "unknown";

        switch (type) {
            case 1:
                typeStr = "bill";
                break;

            case 2:
                typeStr = "balance";
                break;

            case 3:
                typeStr = "credit_card_bill";
                break;

            case 4:
                typeStr = "mobile_bill";
                break;


            case 9:
                typeStr = "default";
                break;

            case 10:
                typeStr = "dth_recharge";
                break;

            case 11:
                typeStr = "electricity_bill";
                break;

            case 12:
                typeStr = "insurance_premium";
                break;

            case 13:
                typeStr = "loan_emi";
                break;

            case 14:
                typeStr = "internet_bill";
                break;

            case 15:
                typeStr = "gas_bill";
                break;
        }

        return typeStr;
    }

    /**
     * Clears the cache, then scans every card payment from the database and keeps those whose
     * statement UUID equals this one's. Reversed payments stay in the list but are left out of the
     * total: 500 paid plus 200 reversed gives 500. With no match the list stays null and 0 is
     * returned.
     */
    public double readLinkedPaymentTxns(DBHelper db) {
        mLinkedPaymentTxns = null;
        double total = 0;

        ArrayList<PaymentTransaction> savedPayments = db.getPaymentTxnsForCardPayments();
        for (PaymentTransaction paymentTransaction: savedPayments) {
            if(TextUtils.equals(paymentTransaction.getWalnutStmtUUID(), getUUID())) {
                if(mLinkedPaymentTxns == null) mLinkedPaymentTxns = new ArrayList<>();
                mLinkedPaymentTxns.add(paymentTransaction);
                if(paymentTransaction.getTxnStatus() != PaymentTransaction.TXN_REVERSED) {
                    total = Util.add(total, paymentTransaction.getAmount());
                }
            }
        }
        return total;
    }

    /**
     * Works out the same total from the cached list, without the database, and checks each entry's
     * statement UUID against the current one. It returns 0 before readLinkedPaymentTxns has run,
     * or when that call found nothing.
     */
    public double readLinkedPaymentTxnAmount() {
        double total = 0;
        if(mLinkedPaymentTxns == null) return total;
        for (PaymentTransaction paymentTransaction: mLinkedPaymentTxns) {
            if(TextUtils.equals(paymentTransaction.getWalnutStmtUUID(), getUUID())) {
                if(paymentTransaction.getTxnStatus() != PaymentTransaction.TXN_REVERSED) {
                    total = Util.add(total, paymentTransaction.getAmount());
                }
            }
        }
        return total;
    }

    /**
     * Every condition must hold: a LOC minimum app version of at most 417, a non-null loan
     * application, LOC not suspended, drawdown allowed, LOCUtil's prime EMI check, and this bill's
     * amount threshold. Checking stops at the first condition that fails, so a null
     * loanApplication never reaches showPrimeEmi.
     */
    public boolean showEmiOption(Context context, LoanApplication loanApplication) {
        // check if loc is present and have emi flag as active
        if(LOCUtil.getMinAppVersion(context) <= 417L
                && loanApplication != null
                && !LOCUtil.isLOCSuspended(context)
                && LOCUtil.isDrawDownAllowed(context)
                && LOCUtil.showPrimeEmi(context, loanApplication)
                && primeEmiOptionAllowed(context)) {
            return true;
        }
        return false;
    }

    /**
     * Unknown keys return null. "pan" with a null pan returns the text "null". "date" and
     * "sms_time" return epoch milliseconds, and "date" needs a non-null due date.
     */
    public String getFieldValue(String key) {
        String value = null;
        switch (key) {
            case "pan":
                value = String.valueOf(getPanNo());
                break;

            case "amount":
                value = String.valueOf(getAmount());
                break;

            case "date":
                value = String.valueOf(getDueDate().getTime());
                break;

            case "sms_time":
                value = String.valueOf(getDate().getTime());
                break;

            case "statement_type":
                value = String.valueOf(getStmtType());
                break;
        }

        return value;
    }

    /**
     * Null or empty values are ignored, and "sms_time" or an unknown key changes nothing. Numbers
     * are parsed as given, so a non-numeric amount, date or type throws NumberFormatException.
     * "date" takes epoch milliseconds, the same form getFieldValue returns.
     */
    public void setFieldValue(String key, String updateValue) {
        if(TextUtils.isEmpty(updateValue)) return;

        Log.d(TAG, "updating childField "+key+" with "+updateValue);
        switch (key) {
            case "pan":
                setPanNo(updateValue);
                break;

            case "amount":
                setAmount(Double.valueOf(updateValue));
                break;

            case "date":
                setDueDate(new Date(Long.valueOf(updateValue)));
                break;

            case "statement_type":
                setStmtType(Integer.valueOf(updateValue));
                break;
        }
    }
};
