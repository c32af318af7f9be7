package com.evdevio.walnut.app.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.ChainingRule;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.OtpShortSms;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.AccountTable;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.network.WalnutRuleHit;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.util.ArrayList;
import java.util.Calendar;

public class WalnutService extends Service {
    private static final String TAG;
    final Context context = this;
    private DBHelper dbhelper;
    private SharedPreferences sp;
    private boolean walnutNotificationsEnabled;
    private WalnutApp walnutApp;

    /**
     * Stores one classified message and what it yields. A null shortSMSForLaterUpdation inserts a
     * new message row; otherwise the existing row is reused and no second row is written.
     * isFreshSms gates analytics hits and the event notification, so reprocessing old messages
     * does not count them twice.
     */
    private void storeToDB(ShortSms shortSms, ShortSms shortSMSForLaterUpdation, boolean isFreshSms) {
        ShortSms storedSms = shortSms;
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        Account account;

        // An unparsed message that already has a row has nothing new to store, so return before
        // any account is created.
        if( !shortSms.isParsed() && shortSMSForLaterUpdation != null )
            return;

        if(shortSms.getAccountType() == 99) {
            account=dbhelper.createAccount(shortSms.getCategory(),"Messages", 99);
        } else {
            account=dbhelper.createAccount(shortSms.getCategory(),"Messages", 9);
        }
        // Plain short messages keep this sender account. Transactions and statements replace it
        // with an account of their own below.
        shortSms.setAccountId(account.get_id());
        long rowID;

        // cv is written only by the updateMessage calls below, together with "parsed". The
        // accountId for a reused row is stored only on those paths.
        ContentValues cv = new ContentValues();
        if(shortSMSForLaterUpdation == null) {
            rowID = dbhelper.writeSmsToDb(context, account, shortSms, false);
            shortSms.set_id(rowID);
        } else {
            //update the row
            rowID = shortSMSForLaterUpdation.get_id();
            cv.put("accountId", account.get_id());
            storedSms = shortSMSForLaterUpdation;
        }
        if(shortSms instanceof Transaction) {
            Transaction t1 = (Transaction) shortSms;
            // storedSms is the reused row on the update path, so the link always points at the row
            // that is kept.
            t1.setSmsId(storedSms.get_id());
            if(t1.isChainingEnabled()) {
                ArrayList<ChainingRule.MatchingCriteria> criteriaList = t1.getParentSelectionCriteriaList();
                ArrayList<Account> parentAccount = dbhelper.getAccountsByName(t1.getCategory());
                // With a matching earlier transaction, that one is updated and its notification
                // cancelled. Otherwise bit 0x10 follows shouldDeleteChild.
                Transaction lastMatchingTransaction = dbhelper.getLastMatchingTransaction(parentAccount, criteriaList, t1);
                if(lastMatchingTransaction != null){
                    updateTransaction(t1, lastMatchingTransaction);
                    cancelNotification(lastMatchingTransaction, (int) lastMatchingTransaction.get_id(), shortSms);
                } else {
                    if(t1.shouldDeleteChild()) {
                        t1.setFlags(t1.getFlags() | 0x10);
                    } else {
                        t1.setFlags(t1.getFlags() & ~0x10);
                    }
                }
            }
            // Txn types 12 and 17 use the plain account postfix
            if(t1.getTxnType() == 12 || t1.getTxnType() == 17){
                account = dbhelper.createAccount(t1.getCategory() + " " + Account.getAccountNamePostfix(t1.getAccountType()),
                        t1.getPanNo(), t1.getAccountType(), t1.isExpenseAccount(), t1.getAccountOverrideName());
            } else
            account = dbhelper.createAccount(t1.getCategory() + " " + Transaction.getAccountNamePostfix(t1.getTxnType(),
                    t1.getAccountType()), t1.getPanNo(), t1.getAccountType(), t1.isExpenseAccount(), t1.getAccountOverrideName());

            // Autolinking runs only when the account was created by this call, not for every
            // message on it.
            if(account.newlyAdded)
                checkAccountsForAutolinking(account);

            t1.setAccountId(account.get_id());
            t1.setIsAccountEnabled(account.isEnabled());
            t1.setDisplayPan(account.getDisplayPan());
            t1.setAccountDisplayName(account.getDisplayName());
            if(!account.isEnabled()) {
                t1.setFlags(t1.getFlags() | 8);
            }

            if(t1.getBalance() != null) {
                // A balance belongs to the parent account when there is one.
                Account parentAccount = dbhelper.getParentAccount(account.get_id());
                if(parentAccount != null)
                    account = parentAccount;

                boolean updateAccBal = true, updateAccOutBal = true;
                if(account.getBalanceInfo() != null) {
                    // A stored balance is overwritten only by a message dated after its last sync,
                    // so an older message arriving late cannot roll it back. Each side is checked
                    // on its own.
                    updateAccBal = (AccountBalance.isLatest(t1.getDate(), account.getBalanceInfo().getBalSyncDate()));
                    updateAccOutBal = (AccountBalance.isLatest(t1.getDate(), account.getBalanceInfo().getOutbalSyncdate()));
                }
                AccountBalance accountBalance = new AccountBalance();
                ContentValues accountCV = new ContentValues();

                if(updateAccBal) {
                    accountBalance.setBalance(t1.getBalance().getBalance());
                    accountBalance.setBalSyncDate(t1.getDate());
                } else {
                    // Double.MIN_VALUE is the smallest positive double, not a negative number. It
                    // is what this side holds when it is not newer than the stored one.
                    accountBalance.setBalance(Double.MIN_VALUE);
                }
                if(updateAccOutBal) {
                    accountBalance.setOutstandingBalance(t1.getBalance().getOutstandingBalance());
                    accountBalance.setOutbalSyncdate(t1.getDate());
                } else {
                    accountBalance.setOutstandingBalance(Double.MIN_VALUE);
                }
                account.setBalanceInfo(accountBalance);

                AccountTable.putBalance(accountCV, account.getBalanceInfo());
                // An empty accountCV means putBalance wrote neither side. The transaction is then
                // stored without a balance.
                if(accountCV.size() > 0) {
                    accountCV.put("updatedTime", System.currentTimeMillis());

                    // Bit 4 tracks the balance and bit 8 the outstanding balance. A side written
                    // here has its bit cleared; a side left out has it set.
                    int flags = account.getFlags();
                    if (accountCV.containsKey("balance"))
                        flags = flags & ~4;
                    else
                        flags |= 4;

                    if (accountCV.containsKey("outstandingBalance"))
                        flags = flags & ~8;
                    else
                        flags |= 8;

                    account.setFlags(flags);
                    accountCV.put("flags", flags);
                    dbhelper.updateAccount(account, accountCV);
                } else {
                    t1.setBalance(null);
                }

            } else {
                // Account can also be a parent / top level account
                Account parentAccount = dbhelper.getParentAccount(account.get_id());
                if(parentAccount != null)
                    account = parentAccount;

                // With no balance in the message, bits 4 and 8 are set for each side this
                // transaction is newer than. Nothing here clears them.
                int accountFlags = account.getFlags();

                boolean updateAccBal = true, updateAccOutBal = true;
                if(account.getBalanceInfo() != null) {
                    updateAccBal = (AccountBalance.isLatest(t1.getTxnDate(), account.getBalanceInfo().getBalSyncDate()));
                    updateAccOutBal = (AccountBalance.isLatest(t1.getTxnDate(), account.getBalanceInfo().getOutbalSyncdate()));
                }
                if(updateAccBal) {
                    accountFlags |= 4;
                }
                if(updateAccOutBal) {
                    accountFlags |= 8;
                }
                account.setFlags(accountFlags);

                ContentValues accountCV = new ContentValues();
                accountCV.put("updatedTime", System.currentTimeMillis());
                accountCV.put("flags", accountFlags);
                dbhelper.updateAccount(account, accountCV);
            }

            if(t1.getTxnType() == 12 || t1.getTxnType() == 17){
                // This assigns rather than ORs. Bit 8 from a disabled account and any chaining bit
                // set above are dropped, leaving only 16.
                t1.setFlags(16);
            }

            String categories = t1.getTxnCategories();
            if(! TextUtils.isEmpty(categories)) {
                if(! t1.isOverrideAppExpenseLogic()) {
                    // The threshold falls back to 10000 when the preference is unset. With that
                    // default, type 4 or 18 at 9999.5 counts as an expense, and at 10000 it does
                    // not.
                    int midThresh = sp.getInt(getString(2131690354), 10000);
                    if ((t1.getTxnType() == 4 ||
                            t1.getTxnType() == 18) && t1.getAmount() < midThresh) {
                        t1.setIsExpense();
                        if (t1.getTxnType() == 4) {
                            t1.setTxnCategories(getString(2131689706));
                        }
                    } else if ((t1.getTxnType() == 4
                            || t1.getTxnType() == 18) && t1.getAmount() >= midThresh) {
                        t1.setIsNotAnExpense();
                        t1.setTxnCategories(getString(2131689734));
                    } else if (t1.getTxnType() == 5) {
                        t1.setIsExpense();
                    } else if (Transaction.isNotExpenseTxnTypes(t1.getTxnType()) && categories.equals(getString(2131689736))) {
                        t1.setIsNotAnExpense();
                    }
                }
                if(Transaction.isBillTxnTypes(t1.getTxnType()) && categories.equals(getString(2131689736))){
                    t1.setTxnCategories(getString(2131689706));
                }
            }

            // The transaction is written before the message is marked parsed. If the write fails,
            // the message is left unparsed.
            t1.set_id(dbhelper.writeTransactionToDb(t1));
            cv.put("parsed", true);
            dbhelper.updateMessage(rowID, cv);

            if(isFreshSms) {
                // The amount is truncated for the hit value, so 499.99 is sent as 499.
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("SpendStats")
                        .setAction(String.valueOf(shortSms.getRule().getPatternUID()))
                        .setLabel(shortSms.getRule().getName() + "-" + Account.getAccountType(t1.getAccountType()) + "-" + Transaction.getTransactionType(t1.getTxnType()))
                        .setValue((long) t1.getAmount())
                        .setNonInteraction(true)
                        .build());
                new WalnutRuleHit(shortSms.getRule().getPatternUID()).hit();
            }
        } else if(shortSms instanceof Statement) {
            Statement statement = (Statement) shortSms;

            account = dbhelper.createAccount(statement.getCategory() + " " + Statement.getAccountNamePostfix(statement.getStmtType()),
                    statement.getPanNo(), statement.getAccountType(), statement.isExpenseAccount(), statement.getAccountOverrideName());
            statement.setSmsId(storedSms.get_id());
            statement.setAccountId(account.get_id());
            statement.setIsAccountEnabled(account.isEnabled());
            statement.setAccountColorIndex(account.getColorIndex());
            statement.setAccountDisplayName(account.getDisplayName());
            statement.setDisplayPan(account.getDisplayPan());

            // An invalid statement writes nothing and leaves the message unparsed. Its analytics
            // hit below is still sent.
            if(isStatementValid(statement, isFreshSms)) {
                // -1 means the statement carries no transaction amount.
                if(statement.getTxnAmount() != -1) {
                    dbhelper.createTransactionForStatement(statement, account, this);
                }
                if(statement.isChainingEnabled()) {
                    ArrayList<ChainingRule.MatchingCriteria> criteriaList = statement.getParentSelectionCriteriaList();
                    Statement lastMatchingStatement = dbhelper.getLastMatchingStatement(criteriaList, statement);
                    if(lastMatchingStatement != null){
                        updateStatement(statement, lastMatchingStatement);
                        // The parent's notification stays only when bit 2 is set on this statement
                        // after the update.
                        if((statement.getFlags() & 2) == 0) {
                            cancelNotification(lastMatchingStatement, (int) lastMatchingStatement.get_id(), shortSms);
                        }
                    } else {
                        if(statement.shouldDeleteChild()) {
                            statement.setFlags(statement.getFlags() | 2);
                        } else {
                            statement.setFlags(statement.getFlags() & ~2);
                        }
                    }
                }

                if(!dbhelper.isStmtDuplicate(statement, account)) {
                    statement.set_id(dbhelper.writeStatementToDb(statement));
                } else { // Duplicate
                    // A duplicate is not written and gets id -1. Its message is still marked
                    // parsed.
                    statement.set_id(-1L);
                }

                cv.put("parsed", true);
                dbhelper.updateMessage(rowID, cv);
            }

            if(isFreshSms) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("BillStats")
                        .setAction(String.valueOf(shortSms.getRule().getPatternUID()))
                        .setLabel(shortSms.getRule().getName() + "-" + Account.getAccountType(statement.getAccountType()) + "-" + Statement.getStatementType(statement.getStmtType()))
                        .setValue((long) statement.getAmount())
                        .setNonInteraction(true)
                        .build());
                new WalnutRuleHit(shortSms.getRule().getPatternUID()).hit();
            }
        } else if(shortSms instanceof Event){
            Event event = (Event) shortSms;
            event.setSmsId(storedSms.get_id());

            if(event.isChainingEnabled()) {
                ArrayList<ChainingRule.MatchingCriteria> criteriaList = event.getParentSelectionCriteriaList();
                // Null or empty criteria skip matching, so no flag is touched.
                if (criteriaList != null && !criteriaList.isEmpty()) {
                    Event lastMatchingEvent = dbhelper.getLastMatchingEvent(criteriaList, event);
                    if (lastMatchingEvent != null) {
                        // The event is treated as an update only if the earlier event lacks bit 1.
                        if((lastMatchingEvent.getFlags() & 1) == 0) {
                            event.setIsEventUpdated(true);
                        }
                        updateEvent(event, lastMatchingEvent);
                        cancelNotification(lastMatchingEvent, (int) lastMatchingEvent.get_id(), shortSms);
                    } else {
                        if (event.shouldDeleteChild()) {
                            event.setFlags(event.getFlags() | 1);
                        } else {
                            event.setFlags(event.getFlags() & ~1);
                        }
                    }
                }
            }

            // A duplicate event is not written, but its message is still marked parsed below.
            if(!dbhelper.isEventDuplicate(event)) {
                event.set_id(dbhelper.writeEventToDb(event));
                // Zero-amount events never create a transaction.
                if (event.getAmount() != 0 && event.isCreateTxnForEvent()) {
                    Transaction transaction = dbhelper.createTransactionForEvent(event, this);
                    // Notifications are on when the app is the default SMS app, or when the
                    // preference allows them (default true).
                    walnutNotificationsEnabled = (SmsUtil.isDefaultSmsApp(this) || sp.getBoolean(getString(2131690362), true));
                    if (walnutNotificationsEnabled && isFreshSms)
                        showTransactionNotification(transaction, null);
                }
            }

            cv.put("parsed", true);
            dbhelper.updateMessage(rowID, cv);

            if(isFreshSms) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("EventStats")
                        .setAction(String.valueOf(shortSms.getRule().getPatternUID()))
                        .setLabel(shortSms.getRule().getName() + "-" + Account.getAccountType(event.getAccountType()) + "-" + Event.getEventType(event.getEventType()))
                        .setNonInteraction(true)
                        .build());
                new WalnutRuleHit(shortSms.getRule().getPatternUID()).hit();
            }
        } else { // short sms
            // Among plain short messages, only OTP messages are marked parsed.
            if(shortSms instanceof OtpShortSms) {
                cv.put("parsed", true);
                dbhelper.updateMessage(rowID, cv);
            }
            String name = Util.normalizeNumber(account.getDisplayName());
            // The name is resolved at most once per account. It is skipped when the normalized
            // name ends in ten digits, optionally followed by spaces.
            if(!account.isNameResolvedViaSms() && !name.matches("(?i).*[0-9]{10}\\s*")) {
                String resolvedName = shortSms.getCompleteSender(account.getDisplayName());
                if (resolvedName != null) {
                    Log.d(TAG, "resolvedName " + resolvedName);
                    account.setDisplayName(resolvedName);
                    account.setNameResolvedViaSms();
                    dbhelper.updateAccountDisplayNameAndFlags(account);
                }
            }

            // Applies only as the default SMS app, to a message under the spam threshold from a
            // sender with priority or personal entries.
            if(SmsUtil.isDefaultSmsApp(context) &&
                    shortSms.getProbability() < ShortSms.getSpamThreshold(context) &&
                    dbhelper.getPriorityAndPersonalSenders(context, account.get_id(), 0, false, false).size() > 0) {
                if(shortSms.getProbability() >= ShortSms.getSuperSpamThreshold(context)) {
                    // The probability moves to the midpoint of the priority and spam thresholds.
                    // For example, 0.2 and 0.6 give 0.4.
                    shortSms.setProbability((ShortSms.getPriorityThreshold(context) + ShortSms.getSpamThreshold(context)) / 2.0f);
                    shortSms.setPrioritizedBySenderInPrio(true);
                    dbhelper.updateSmsFlagAndProbability(shortSms);
                }
            }
        }
    }

    /**
     * @param s statement to be validated
     * @return
     *      true, if statement is valid
     *      false, if statement is invalid
     */
    private boolean isStatementValid(Statement s, boolean isFreshSms) {
        // The due date must fall within statement date minus one day and two months after it. A
        // statement on the 10th accepts due dates from the 9th to the 10th two months on. The
        // bounds are exclusive and keep the time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(s.getDate());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        // The UUID is read before the checks because only the stats hits for rejections use it.
        String smsUUID = dbhelper.getSmsUUID(s.getSmsId());

        // Due date must lie between 1 day before and 2 months after the statement date
        if(s.getDueDate().before(calendar.getTime())) {
            if (isFreshSms) {
                walnutApp.sendBackgroundStatsHit("WrongDatePast", smsUUID, s.getRule().getPatternUID());
            }
            return false;
        }

        // This restores the day taken off above before adding two months.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 2);

        if(s.getDueDate().after(calendar.getTime())) {
            if (isFreshSms) {
                walnutApp.sendBackgroundStatsHit("WrongDateFuture", smsUUID, s.getRule().getPatternUID());
            }
            return false;
        }
        return true;
    }
}
