package com.evdevio.walnut.app.services;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.ShowTxnActivity;
import com.evdevio.walnut.app.TxnListActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Cluster;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.SummaryNotification;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.views.GraphValueAmountFormatter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class WalnutService extends Service
{
	private static final String TAG;

    private DBHelper dbhelper;
    private SharedPreferences sp;
    private NumberFormat nf;
    /**
     * The service itself serves as the Context for intents and notifications.
     */
    final Context context = this;


    /**
     * Builds and shows the notification for a parsed transaction. stmt is non-null only when the
     * transaction was matched to a bill statement; it is then linked to the transaction in the
     * database.
     */
    private void showTransactionNotification(Transaction txn, Statement stmt)
    {
        if (!txn.showNotification())
        {
            return;
        }

        // Flagged transactions are only notified for the balance / credit card info types (12, 17)
        if ((txn.getFlags() & 0x10) != 0 && (txn.getTxnType() != 12) && (txn.getTxnType() != 17)) {
            return;
        }
        // Balance and credit info types without balance data produce no notification.
        if((txn.getTxnType() == 12 || txn.getTxnType() == 17) && (txn.getBalance() == null)){
            return;
        }

        if(!txn.isAccountEnabled())
        {
            return;
        }

        // The notification is built from the transaction first; the steps below only clear, append
        // or override its text and actions.
        SummaryNotification notification = Transaction.buildNotification(txn, context);
        Log.d(TAG, "Found TXN SMS");
        Intent txnIntent = new Intent(context, ShowTxnActivity.class);
        txnIntent.setAction("StaTxnCat");
        txnIntent.putExtra("StaTxnId", txn.get_id());
        txnIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent txnPendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(txnIntent)
                .getPendingIntent((int)txn.get_id(),PendingIntent.FLAG_UPDATE_CURRENT);

        // The monthly spend summary applies only to types 1, 2, 3 and 15 in the local currency.
        // The range runs from the first day 00:00 to the last day's end. Example: a 15 Feb
        // transaction in a non-leap year covers 1 Feb to 28 Feb.
        if((txn.getTxnType() == 1 || txn.getTxnType() == 2 || txn.getTxnType() == 3 || txn.getTxnType() == 15) && !txn.isForeignCurrencyTxn())
        {
            Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(txn.getTxnDate().getTime());
            startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
            Util.DateTimeUtil.setTimeToBeginningOfDay(startDate);

            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(txn.getTxnDate().getTime());
            endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
            Util.DateTimeUtil.setTimeToEndofDay(endDate);

            double monthlySpend = dbhelper.getTotalSpends(startDate.getTime(), endDate.getTime());
            // Lines from buildNotification are dropped before the spend summary is added.
            notification.clearLines();
            // A total of -1.0 means no monthly figure, and no spend lines are added.
            if(monthlySpend != -1.0)
            {
                notification.setMessage(notification.getMessage() + " [ " + nf.format(monthlySpend) + " ]");
                int budget = sp.getInt("Pref-Credit-Limit", -1);
                // A missing or non-positive budget skips progress, percentage and the per-day
                // line. The monthly total is still added below.
                if(budget > 0)
                {
                    notification.setProgress((int)monthlySpend,budget);
                    // The percentage is truncated by the int cast: 7500 spent of 10000 shows
                    // "75%". The progress value is truncated the same way.
                    double spendPercent = 100.0 * monthlySpend / budget;
                    int spendPercentInt = (int)spendPercent;
                    notification.setContentInfo(String.valueOf(spendPercentInt) + "%");
                    budget = sp.getInt("Pref-Credit-Limit", 0 );

                    Calendar cold = Calendar.getInstance();
                    int daysOver = cold.get(Calendar.DAY_OF_MONTH);

                    double remainingAmount = budget - (monthlySpend);
                    // daysOver is today's day of month, not the transaction's, while the end day
                    // comes from the transaction's month. For a transaction from an earlier month,
                    // daysLeft can be zero or negative.
                    int daysLeft = endDate.get(Calendar.DAY_OF_MONTH) - daysOver;
                    String remaining;
                    Log.d(TAG, daysLeft + "daysLeft " + daysOver + "daysOver" +budget + "budget " +  monthlySpend + "monthlySpend " + remainingAmount + "remainingAmount");
                    GraphValueAmountFormatter graphValueAmountFormatter = new GraphValueAmountFormatter(WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat());

                    if (remainingAmount > 0)
                    {
                        if (daysLeft > 0)
                        {
                            // Dividing by daysLeft + 1 counts today as a spending day. Example:
                            // 5500 left with today the 20th of a 30-day month gives 5500 / 11 =
                            // 500 per day. When daysLeft is 0 or less, the whole remainder is
                            // shown as one day's allowance.
                            remainingAmount = remainingAmount / (daysLeft + 1);
                        }

                        String remainingText = graphValueAmountFormatter.getFormattedValue((float) remainingAmount);
                        remaining = "Safe to spend " + remainingText + " per day";
                    }
                    else if (remainingAmount < 0)
                    {
                        remainingAmount = Math.abs(remainingAmount);
                        String remainingText = graphValueAmountFormatter.getFormattedValue((float)remainingAmount);
                        remaining = "Over spent by " + remainingText;
                    }
                    else
                    {
                        // Spending exactly equal to the budget adds no line, since an empty text
                        // is skipped.
                        remaining = null;
                    }

                    if (!TextUtils.isEmpty(remaining))
                    {
                        notification.addLineToBigView(remaining);
                    }

                    // On platforms newer than M the message is blanked, so the spend details
                    // appear only in the big-view lines.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    {
                        notification.setMessage("");
                    }
                }
                notification.addLineToBigView("Total " + nf.format(monthlySpend) +" spent in " +
                        startDate.getDisplayName(Calendar.MONTH,Calendar.LONG, Locale.getDefault()));
            }
        }

        // Types 12 and 17 replace this content intent with the account transaction list further
        // down.
        notification.setContentIntent(txnPendingIntent);
        // The id is the transaction id cast to int. For types 12 and 17 it is replaced below by
        // the account id, so those updates share one id per account.
        notification.setNotificationId((int) txn.get_id());
        WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();
        if((txn.getTxnType() != 12  && txn.getTxnType() != 17)) {

            // Only the first matching branch adds its action: foreign currency, then duplicate,
            // then bill payment, then non-expense types, then ordinary expenses.
            if (txn.isForeignCurrencyTxn()) {
                Intent currencyIntent = new Intent(context, ShowTxnActivity.class);
                currencyIntent.setAction("StaAddConversionRate");
                currencyIntent.putExtra("StaTxnId", txn.get_id());
                currencyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent currencyPendingIntent = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(currencyIntent)
                        .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

                notification.addLineToBigView("Foreign currency detected (" + txn.getCurrencySymbol() + ")");
                // A conversion rate of 0 means none is set yet, so "Add" is offered instead of
                // "Change".
                if (txn.getConversionRate() != 0)
                {

                    notification.addLineToBigView(getString(R.string.add_conversion_rate_big, txn.getCurrencySymbol(),
                            txn.getConversionRate()));
                    notification.addAction(R.drawable.ic_action_dup, "Change conversion rate", currencyPendingIntent);
                } else {
                    notification.addAction(R.drawable.ic_action_dup, "Add conversion rate", currencyPendingIntent);
                }
            }
            else if(txn.isDuplicate())
            {
                Intent notDuplicateIntent = new Intent(context, ShowTxnActivity.class);
                notDuplicateIntent.setAction("StaTxnNotDuplicate");
                notDuplicateIntent.putExtra("StaTxnId", txn.get_id());
                notDuplicateIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent notDuplicatePendingIntent = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(notDuplicateIntent)
                        .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

                notification.addLineToBigView("Duplicate detected - not an expense");
                notification.addAction(R.drawable.ic_action_undo, "Not Duplicate", notDuplicatePendingIntent);
            }
            else if(stmt != null)
            {
                Intent notBillIntent = new Intent(context, ShowTxnActivity.class);
                notBillIntent.setAction("StaTxnNotBill");
                notBillIntent.putExtra("StaTxnId", txn.get_id());
                notBillIntent.putExtra("StaStmtId", stmt.get_id());
                notBillIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The statement is linked to this transaction and saved as the notification is
                // built. The link exists even if the user later taps "Not a Bill Payment".
                stmt.setTxnUUID(txn.getUUID());
                dbhelper.updateStatementLinkedTxnUUID(stmt);

                if(stmt.getStmtType() == 7)
                {
                    int accountId = stmt.getAccountId();
                    Account account = dbhelper.getAccountById(accountId, true);

                    // Only type 7 statements whose account has recursion flag 2 tag the
                    // transaction to that account. The tag is written both in the database and on
                    // the in-memory transaction.
                    if((account != null) && (account.getRecursionFlag() == 2))
                    {
                        ArrayList<Transaction> transactions = new ArrayList<>();
                        transactions.add(txn);
                        dbhelper.updateTransactionsForRecursion(transactions, account.getUuid());
                        txn.setRecursionAccountUUID(account.getUuid());
                    }
                }

                PendingIntent notBillPendingIntent = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(notBillIntent)
                        .getPendingIntent((int) stmt.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

                // The card number is left out when it is empty or "Unknown".
                notification.addLineToBigView("Paid " + stmt.getAccountDisplayName() + (TextUtils.isEmpty(stmt.getDisplayPan()) || TextUtils.equals("Unknown", stmt.getDisplayPan()) ? "" : " (" + stmt.getDisplayPan() + ") ") + "Bill");
                // Payment transactions get no "Not a Bill Payment" undo.
                if (!txn.isTxnPayment())
                {
                    notification.addAction(R.drawable.ic_action_undo, "Not a Bill Payment", notBillPendingIntent);
                }
            }
            else if (Transaction.isNotExpenseTxnTypes(txn.getTxnType()))
            {
                Cluster cluster  = getCluster(txn);
                notification.addLineToBigView(notification.getMessage());
                if(cluster == null)
                {
                    notification.addAction(R.drawable.ic_action_dup, getString(R.string.categorise_expense), txnPendingIntent);
                    if(txn.isNotAnExpense())
                    {
                        Intent expenseThisIntent = new Intent(context, ShowTxnActivity.class);
                        expenseThisIntent.setAction("StaTxnAsAnExpense");
                        expenseThisIntent.putExtra("StaTxnId", txn.get_id());
                        expenseThisIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent expenseThisPendingIntent = TaskStackBuilder.create(context)
                                .addNextIntentWithParentStack(expenseThisIntent)
                                .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.addAction(R.drawable.ic_action_done, "Expense this", expenseThisPendingIntent);
                    }
                    else
                    {
                        Intent notAnExpenseIntent = new Intent(context, ShowTxnActivity.class);
                        notAnExpenseIntent.setAction("StaTxnAsNotAnExpense");
                        notAnExpenseIntent.putExtra("StaTxnId", txn.get_id());
                        notAnExpenseIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent notAnExpensePendingIntent = TaskStackBuilder.create(context)
                                .addNextIntentWithParentStack(notAnExpenseIntent)
                                .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.addAction(R.drawable.ic_action_done, "Not An Expense", notAnExpensePendingIntent);
                    }
                }
                else
                {
                    Intent recurringExpIntent = new Intent(context,ShowTxnActivity.class);
                    recurringExpIntent.putExtra("dayCycle",cluster.getRecursionTime());
                    recurringExpIntent.putExtra("StaTxnId", txn.get_id());
                    recurringExpIntent.putExtra("clusterAmount",cluster.getClusterAmount());
                    recurringExpIntent.setAction("NewReminder");
                    recurringExpIntent.putExtra("AccountUUID",cluster.getRecursionAccountUUID());

                    PendingIntent recurringExpPendingIntent = TaskStackBuilder.create(context)
                            .addNextIntentWithParentStack(recurringExpIntent)
                            .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.addLineToBigView(getResources().getString(R.string.recurring_exp_body,Cluster.ClusterRecursion.getRecursionTypeForNotification(cluster.getRecursionTime())));

                    notification.addAction(R.drawable.ic_recurring_notification_action, getString(R.string.recurring_exp_title), recurringExpPendingIntent);
                    WalnutApp.getInstance().sendBackgroundStatsHit("NewRecurringTxnNotification", cluster.getRecursionType() + "-" + Util.toCamelCase(txn.getPlaceNameOrPos()), (long) cluster.getClusterAmount());
                }
            }
            else
            {
                Cluster cluster = getCluster(txn);
                // A reminder is offered only when the cluster carries a recurring account UUID.
                if(cluster != null && !TextUtils.isEmpty(cluster.getRecursionAccountUUID()))
                {
                    Intent newRecurringIntent = new Intent(context,ShowTxnActivity.class);
                    newRecurringIntent.putExtra("dayCycle",cluster.getRecursionTime());
                    newRecurringIntent.putExtra("StaTxnId", txn.get_id());
                    newRecurringIntent.putExtra("clusterAmount",cluster.getClusterAmount());
                    newRecurringIntent.putExtra("AccountUUID",cluster.getRecursionAccountUUID());
                    newRecurringIntent.setAction("NewReminder");

                    PendingIntent recurringRemindPendingIntent = TaskStackBuilder.create(context)
                            .addNextIntentWithParentStack(newRecurringIntent)
                            .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

                    notification.addLineToBigView(getResources().getString(R.string.recurring_exp_body,Cluster.ClusterRecursion.getRecursionTypeForNotification(cluster.getRecursionTime())));
                    notification.addAction(R.drawable.ic_recurring_notification_action, getString(R.string.recurring_exp_title), recurringRemindPendingIntent);
                    WalnutApp.getInstance().sendBackgroundStatsHit("NewRecurringTxnNotification", cluster.getRecursionType() + "-" + Util.toCamelCase(txn.getPlaceNameOrPos()), (long) cluster.getClusterAmount());
                }
                else
                {
                    // Split is hidden while OTP verification is required and for payment
                    // transactions.
                    if (!Otp.isVerificationRequired(context) && !txn.isTxnPayment())
                    {
                        //Split
                        Intent splitIntent = new Intent(context, ShowTxnActivity.class);
                        splitIntent.setAction("StaTxnSplit");
                        splitIntent.putExtra("StaTxnId", txn.get_id());
                        splitIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent splitPendingIntent = TaskStackBuilder.create(context)
                                .addNextIntentWithParentStack(splitIntent)
                                .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.addAction(R.drawable.ic_callsplit_24dp, "Split", splitPendingIntent);
                    }

                    if(txn.hasPos())
                    {
                        ArrayList<ShortSms> transactions;
                        // Matches are looked up by place name when one is known, otherwise by POS.
                        if(!TextUtils.isEmpty(txn.getPlaceName())) {
                                 transactions = DBHelper.getInstance(this).getTransactions(null,
                                null,null,null,false, txn.getPlaceName());
                        }
                        else {
                                 transactions = DBHelper.getInstance(this).getTransactions(null, null,
                                txn.getPos(), null, null, false);
                        }

                        if (transactions != null && transactions.size() > 0 && txn.getAmount() > 0.0)
                        {
                            int otherUsers = 0;
                            for (ShortSms trans : transactions)
                            {
                                // Every ShortSms returned here must be a Transaction, or the cast
                                // throws ClassCastException.
                                Transaction transaction = (Transaction) trans;
                                // Duplicates and zero or negative amounts are not counted toward
                                // the visit count.
                                if (!transaction.isDuplicate() && transaction.getAmount() > 0.0) {
                                    otherUsers++;
                                }
                            }


                            String msg = txn.getPlaceVisitNotificationMessage(otherUsers);
                            notification.addLineToBigView(msg);

                            Intent shareIntent = new Intent(this, ShowTxnActivity.class);
                            shareIntent.setAction("StaTxnShare");
                            shareIntent.putExtra("StaTxnId", txn.get_id());
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent sharePendingIntent = TaskStackBuilder.create(this)
                                    .addNextIntentWithParentStack(shareIntent)
                                    .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

                            notification.addAction(R.drawable.ic_action_share_black, getString(R.string.share_expense), sharePendingIntent);
                        }
                        else
                        {

                            notification.addAction(R.drawable.ic_action_dup, getString(R.string.categorise_expense), txnPendingIntent);
                        }
                    }
                    else
                    {

                        notification.addAction(R.drawable.ic_action_dup, getString(R.string.categorise_expense), txnPendingIntent);
                    }
                }
            }
        }
        else {
            Account acc = dbhelper.getParentAccount(txn.getAccountId());
            String accountName = acc.getDisplayFullName();
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            String duration = null;
            // Credit card account: use the current bill cycle as the range
            if(acc.getType() == 3)
            {
                String accName = acc.getName() + "-" + acc.getPan();
                // The bill cycle day is read from preferences under "name-pan", defaulting to 1.
                // Example: bill day 10 and today 5 Mar gives 10 Feb to 9 Mar; today 15 Mar gives
                // 10 Mar to 9 Apr.
                acc.setBillCycleDay(sp.getInt(accName, 1));

                if (end.get(Calendar.DAY_OF_MONTH) < acc.getBillCycleDay()) {
                    end.set(Calendar.DAY_OF_MONTH, acc.getBillCycleDay());
                    end.add(Calendar.DAY_OF_MONTH, -1);
                    start.add(Calendar.MONTH, -1);
                    start.set(Calendar.DAY_OF_MONTH, acc.getBillCycleDay());
                }
                else
                {
                    end.set(Calendar.DAY_OF_MONTH, acc.getBillCycleDay());
                    end.add(Calendar.MONTH, 1);
                    end.add(Calendar.DAY_OF_MONTH, -1);
                    start.set(Calendar.DAY_OF_MONTH, acc.getBillCycleDay());
                }
                Util.DateTimeUtil.setTimeToBeginningOfDay(start);
                Util.DateTimeUtil.setTimeToEndofDay(end);
                // Built with English short month names, e.g. "10 Feb - 9 Mar", whatever the device
                // locale.
                duration = start.get(Calendar.DAY_OF_MONTH) + " "+ start.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)+ " - " + end.get(Calendar.DAY_OF_MONTH)+ " "+ end.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.ENGLISH);
            }
            else {
                // Accounts other than type 3 use the current month from its first day; duration is
                // just the short month name.
                Util.DateTimeUtil.setTimeToBeginningOfMonth(start);
                duration = start.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.ENGLISH);
            }
            Intent txnListIntent = TxnListActivity.launchIntent(context, acc.get_id(), start.getTimeInMillis(), -1L, accountName, duration);
            PendingIntent pendingTxnListIntent = TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(txnListIntent)
                    .getPendingIntent((int) txn.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pendingTxnListIntent);

            if ((txn.getAccountType() == 3) && (txn.getBalance() != null))
            {
                String msg = getString(R.string.balance_update);
                // Double.MIN_VALUE marks a missing balance or outstanding amount. With both
                // present the summary shows the outstanding total. With only the outstanding
                // amount the "due" text is used.
                if ((txn.getBalance().getBalance() != Double.MIN_VALUE) && (txn.getBalance().getOutstandingBalance() != Double.MIN_VALUE))
                {
                    notification.setSummaryMessage(getString(R.string.balance_total) + " " + nf.format(txn.getBalance().getOutstandingBalance()));
                    msg = getString(R.string.balance_update);
                }
                else if (txn.getBalance().getBalance() != Double.MIN_VALUE)
                {
                    msg = getString(R.string.balance_update);
                }
                else if (txn.getBalance().getOutstandingBalance() != Double.MIN_VALUE)
                {
                    msg = getString(R.string.due_update);
                }
                notification.setMessage(msg + " " + txn.getAccountDisplayName() + " (" + txn.getDisplayPan() + ")");
                notification.updateLineToBigView(msg + " " + txn.getAccountDisplayName() + " (" + txn.getDisplayPan() + ")");
            }
            else
            {
                String msg = getString(R.string.txn_update) + " " + txn.getAccountDisplayName();
                // The card number is appended unless it equals "Unknown", ignoring case.
                if(!"Unknown".equalsIgnoreCase(txn.getDisplayPan()))
                {
                    msg += "(" + txn.getDisplayPan() + ")";
                }
                notification.setMessage(msg);
                notification.updateLineToBigView(msg);
            }
            // Type 12 uses the SMS body as tag and type 17 the fixed tag "credit", each with the
            // account id as notification id.
            if (txn.getTxnType() == 12)
            {
                String content = txn.getBody();
                notification.setTag(content);
                notification.setNotificationId(txn.getAccountId());
            }
            else if(txn.getTxnType() == 17)
            {
                notification.setTag("credit");
                notification.setNotificationId(txn.getAccountId());
            }
        }
        // Balance and credit info types (12, 17) get "Show SMS" only when this app is the default
        // SMS app; every other type always gets it.
        if(SmsUtil.isDefaultSmsApp(this) || (txn.getTxnType() != 12 && txn.getTxnType() != 17))
        {
            addShowSmsAction(txn,notification);
        }

        // The alert is raised only when this app is the default SMS app and the prioritizing
        // status is 2.
        if (SmsUtil.isDefaultSmsApp(context) && SmsUtil.getPrioritizingStatus(sp) == 2)
        {
            notification.setAlert(true);
        }

        // Shown last, after every line and action has been added.
        notification.show();
    }


    private Cluster getCluster(Transaction txn)
    {
        // The first interval in RECURSION_TIME that yields a cluster decides the result, so the
        // array order sets the precedence. Returns null when no interval matches.
        for(int i = 0; i < Cluster.ClusterRecursion.RECURSION_TIME.length; i++)
        {
            Cluster cluster = Cluster.getCluster(this, txn, Cluster.ClusterRecursion.RECURSION_TIME[i], Cluster.CLUSTER_AMOUNT_VARIATION_FACTOR
                    , Cluster.ClusterRecursion.getRecursionDeltaByType(Cluster.ClusterRecursion.RECURSION_TIME[i])
                    , Cluster.CLUSTER_MAX_CHECK, Cluster.CLUSTER_MIN_CHECK);
           if(cluster != null)
            {
                ArrayList<Transaction> sortedTxns = cluster.getSortedTransactions();
                // The last entry of the sorted list is taken as the latest clustered transaction,
                // so the cluster must hold at least one transaction. A non-zero recursion flag on
                // its account makes a new recurring account and moves every clustered transaction
                // onto it.
                if(dbhelper.getRecursionFlag(sortedTxns.get(sortedTxns.size()-1).getRecursionAccountUUID()) != 0)
                {
                    String uuid = Util.createRecurringUserCreatedAccount(txn.getPlaceNameOrPos(),cluster.getClusterAmount(), cluster.getRecursionTime(), context, txn.getTxnDate());
                    cluster.setRecursionAccountUUID(uuid);
                    dbhelper.updateTransactionsForRecursion(sortedTxns,cluster.getRecursionAccountUUID());
                    return cluster;
                }
                else // Link the new transaction to the recurring account of the latest clustered transaction
                {
                    cluster.setRecursionAccountUUID(sortedTxns.get(sortedTxns.size()-1).getRecursionAccountUUID());
                    String uuid = cluster.getRecursionAccountUUID();
                    ArrayList<Transaction> transactions = new ArrayList<>(Arrays.asList(txn));
                    dbhelper.updateTransactionsForRecursion(transactions,uuid);
                    // Returns null even though a cluster was found. The caller then shows no
                    // reminder action, because the new transaction has already joined an existing
                    // recurring account.
                    return null;
                }
            }

        }

        return null;
    }

    /**
     * Adds a "Show SMS" action that opens MainActivity on the SMS, using the SMS id as request
     * code.
     */
    private void addShowSmsAction(ShortSms sms, SummaryNotification notification)
    {
        Intent showSmsIntent = new Intent(context, MainActivity.class);
        showSmsIntent.setAction("ShowSms");
        showSmsIntent.putExtra("smsUUID", sms.getSmsUUID());
        showSmsIntent.putExtra("StaTxnId", sms.get_id());
        showSmsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent showSmsPendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(showSmsIntent)
                .getPendingIntent((int) sms.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

        notification.addAction(R.drawable.ic_sms_black_24dp, "Show SMS", showSmsPendingIntent);
    }
}
