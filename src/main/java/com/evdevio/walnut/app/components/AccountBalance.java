/*
 * Holds two amounts, each paired with the date of the message it came from, plus helpers for
 * judging and showing how fresh they are. Callers pass a newly read message date and the stored
 * sync date to isLatest to decide whether a new amount should overwrite the stored one.
 */
package com.evdevio.walnut.app.components;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The balance and the outstanding (due) amount of an account, each with the time of the SMS it
 * was read from. Double.MIN_VALUE in either amount means the SMS did not carry it.
 */
public class AccountBalance {
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number, so the unset marker
     * must be tested by equality rather than with less than zero.
     */
    private double balance = Double.MIN_VALUE;
    private double outstandingBalance = Double.MIN_VALUE;
    private Date balSyncDate;
    private Date outbalSyncdate;

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * This boxed overload turns null into the unset marker; a primitive argument picks the double
     * overload instead.
     */
    public void setBalance(Double balance) {
        this.balance = balance != null ? balance : Double.MIN_VALUE;
    }

    public double getOutstandingBalance() {
        return outstandingBalance;
    }

    public void setOutstandingBalance(double outstandingBalance) {
        this.outstandingBalance = outstandingBalance;
    }

    public void setOutstandingBalance(Double outstandingBalance) {
        this.outstandingBalance = outstandingBalance != null ? outstandingBalance : Double.MIN_VALUE;
    }

    public Date getBalSyncDate() {
        return balSyncDate;
    }

    public void setBalSyncDate(Date balSyncDate) {
        this.balSyncDate = balSyncDate;
    }

    public Date getOutbalSyncdate() {
        return outbalSyncdate;
    }

    public void setOutbalSyncdate(Date outbalSyncdate) {
        this.outbalSyncdate = outbalSyncdate;
    }

    /**
     * True when a value dated newDate may replace one last synced at syncDate: there is no synced
     * value yet, or the new one is later.
     */
    public static boolean isLatest(Date newDate, Date syncDate) {
        // With no sync date yet, any value is accepted, even one with a null date.
        if (syncDate == null) {
            return true;
        }
        // Only a strictly later date replaces: the same date does not, and a null newDate never
        // replaces an existing value.
        return newDate != null && newDate.after(syncDate);
    }

    /**
     * How a sync date is shown under a balance, e.g. "12 Mar".
     */
    public static String getBalanceDateFormat(Date date) {
        // Month names follow the device locale; a new formatter is made on each call.
        return new SimpleDateFormat("dd MMM", Locale.getDefault()).format(date);
    }

    @Override
    public String toString() {
        return "balance : " + balance + " (" + balSyncDate + ") outstanding : " + outstandingBalance
                + " (" + outbalSyncdate + ")";
    }
}
