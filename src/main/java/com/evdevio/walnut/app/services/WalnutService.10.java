package com.evdevio.walnut.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ConversionRate;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.OtpShortSms;
import com.evdevio.walnut.app.components.ParseSms;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.network.WalnutCategorise;
import com.evdevio.walnut.app.prioritysms.components.PersonalSms;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Service that reads SMS from the system inbox, parses them into transactions, statements, events
 * and messages, and stores the results through DBHelper.
 */
public class WalnutService extends Service {
    private final static String TAG;
    /**
     * Checked only by the incremental inbox parse, which stops at the next row once this is set.
     */
    public static boolean mParseCancelled = false;
    final Context context = this;
    private WalnutApp walnutApp;
    private DBHelper dbhelper;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Counted only by the range parse and shown in its closing toast.
     */
    private int mTxnCount = 0;
    private int mStmtCount = 0;

    private class WalnutServiceHandler extends Handler {
        private final String TAG = WalnutServiceHandler.class.getSimpleName();

        /**
         * Marks the unpaid statement due closest to the transaction date as paid, if one lies
         * within 30 days either side and its amount fits the transaction. Returns null when
         * nothing matches.
         */
        private Statement searchForBillPayment(Transaction transaction) {
            // The long literal keeps the product out of int range: 30 days is 2,592,000,000 ms,
            // which is above Integer.MAX_VALUE.
            long TIME_WINDOW = (1000L * 60 * 60 * 24 * 30);
            ArrayList<ShortSms> overduebills = dbhelper.getStatements(null, null, new Date(transaction.getDate().getTime() - TIME_WINDOW), new Date(transaction.getDate().getTime() + TIME_WINDOW), false);
            long closestDueDateDiffMatch = 0;
            Statement statementMatch = null;
            if (overduebills != null && overduebills.size() != 0) {
                for (ShortSms billtmp : overduebills) {
                    Statement bill = (Statement) billtmp;
                    // The transaction amount must lie between the floor and ceiling of the bill
                    // amount. For example, a bill of 1499.40 accepts transactions from 1499.00 to
                    // 1500.00.
                    if (bill.isPaid() || (transaction.getAmount() < Math.floor(bill.getAmount()) || transaction.getAmount() > Math.ceil(bill.getAmount())))
                        continue;
                    // Zero here means no candidate yet. After that, the smallest gap between the
                    // transaction date and a due date wins.
                    if (closestDueDateDiffMatch == 0 || Math.abs(transaction.getDate().getTime() - bill.getDueDate().getTime()) < closestDueDateDiffMatch) {
                        closestDueDateDiffMatch = Math.abs(transaction.getDate().getTime() - bill.getDueDate().getTime());
                        statementMatch = bill;
                    }
                }

                if (statementMatch != null) {
                    Log.d(TAG, "Marking Statement id: " + statementMatch.get_id() + " as paid - txn/stmt amounts: " + transaction.getAmount() + "/" + statementMatch.getAmount() + " dueDate : " + statementMatch.getDueDate());
                    statementMatch.setPaid(true);
                    // The payment date recorded is the current time, not the transaction's date.
                    statementMatch.setPaymentDate(Calendar.getInstance().getTime());
                    dbhelper.updateStatementPaymentDateTxnAndFlags(statementMatch);
                    return statementMatch;
                }
            }
            return null;
        }

        /**
         * Uses a fixed notification id, so a newer spam alert replaces the one already shown.
         * Tapping it opens the inbox tab with the "ActionCleanSms" action.
         */
        private void showSpamAlertNotification(String spamCount) {
            String notification = getString(2131690528, spamCount);
            RemoteViews remoteView1 = new RemoteViews(context.getPackageName(), 2131427574);
            remoteView1.setTextViewText(R.id.tv_notification_wet_shape_amount, notification);

            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("ActionCleanSms");
            intent.putExtra("TabName", "inbox");
            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, intent, 0);

            NotificationCompat.Builder mBuilder1 = new NotificationCompat.Builder(context, "1008")
                    .setCustomContentView(remoteView1)
                    .setSmallIcon(2131231366)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent1);
            NotificationManager notificationManager1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager1.notify(54326, mBuilder1.build());
        }

        private void categoriseSpends() {
            new WalnutCategorise(context, new CategoriseCallbacks()).start(false);
        }

        /**
         * Parses inbox SMS newer than prevSyncTime, oldest first, and returns the timestamp to use
         * as the next watermark. If the query fails or permission is denied, the input time comes
         * back unchanged. Currency conversion and similar-transaction matching run only when
         * prevSyncTime was above zero.
         */
        private long parseAllSmsFromProvider(long prevSyncTime, ShortSms currentSms) {
            boolean syncAllSmses = prevSyncTime > 0;
            boolean isCreatorPresent = isCreatorColumnPresent();
            Uri SMS_INBOX = Uri.parse("content://sms/inbox");

            // Fresh read: start from the beginning of the month six months back
            if (prevSyncTime == 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Day 0 rolls back to the last day of the previous month, and the time of day is
                // kept. For example, a run on 15 March goes to late February, then six months back
                // to late August.
                calendar.set(Calendar.DAY_OF_MONTH, 0);
                calendar.add(Calendar.MONTH, -6);
                Log.d(TAG, "Fresh read from provider : reading only last 3 months data : " + calendar.getTime() + " : " + new Date(System.currentTimeMillis()));
                prevSyncTime = calendar.getTimeInMillis();
            }

            Cursor cursor = null;
            boolean dateSentWorking = true;
            try {
                try {
                    // The computed dateSent column falls back to date when date_sent is 0. If the
                    // provider rejects this projection, the catch repeats the query on date alone.
                    // When there is no creator column, "_id" fills its slot, and creator is then
                    // never read.
                    cursor = getContentResolver().query(SMS_INBOX, new String[]{"_id", "body", "address", "date_sent", "date", "thread_id", isCreatorPresent ? "creator" : "_id", "case when date_sent IS NOT 0 then date_sent else date END as dateSent"},
                            "dateSent > " + prevSyncTime, null, "dateSent ASC");
                } catch (SQLiteException sqle) {
                    cursor = getContentResolver().query(SMS_INBOX, new String[]{"_id", "body", "address", "date", "thread_id", isCreatorPresent ? "creator" : "_id"},
                            "date > ? ", new String[]{String.valueOf(prevSyncTime)}, "date ASC");
                    dateSentWorking = false;
                }
            } catch (SecurityException e) {
                WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
            }

            if (cursor == null) {
                return prevSyncTime;
            }

            int totalSmsCount = cursor.getCount();
            if (cursor.getCount() > 0) {
                Log.i(TAG, "Parsing " + totalSmsCount + " SMSs");

                // Parsing rules are set up only when there is something to parse.
                walnutApp.setupRules();
            }

            cursor.moveToFirst();
            int smsCount = 0;

            boolean ignoreCurrentSms = false;
            long timeSent = prevSyncTime;
            while (!cursor.isAfterLast()) {
                // The loop stops at the SMS that triggered this run. Its time is never written to
                // prevSyncTime, so the returned watermark stays at the SMS before it.
                if (mParseCancelled || ignoreCurrentSms) {
                    break;
                }
                String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                int threadId = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
                String creator = null;
                if (isCreatorPresent)
                    creator = cursor.getString(cursor.getColumnIndexOrThrow("creator"));

                if (dateSentWorking) {
                    timeSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
                }

                // date_sent can be absent or 0; the received date is used instead.
                if (!dateSentWorking || timeSent <= 0) {
                    Log.i(TAG, "Reading DATE Field either DATE_SENT not present or <= 0 lastRead = " + timeSent);
                    timeSent = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                }

                long id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Date date = new Date(timeSent);

                // SMS with no sender are logged as an exception and not parsed. An SMS with a null
                // body is skipped silently.
                if (TextUtils.isEmpty(address)) {
                    Exception e = new IllegalAccessException();
                    Log.e(TAG, "Sms from: " + address + " body: " + body, e);
                    Crashlytics.logException(e);
                } else if (body != null) {
                    Log.i(TAG, "Processing *********** " + address);

                    // The triggering SMS is recognised by its trimmed body alone. It gets the
                    // provider's creator value and is left for the caller to process.
                    if (currentSms != null && TextUtils.equals(body.trim(), currentSms.getBody().trim())) {
                        Log.i(TAG, "Ignoring current SMS time from broadcast [" + currentSms.getDate().getTime() + "] from db [" + date.getTime() + "]");
                        currentSms.setCreator(creator);
                        ignoreCurrentSms = true;
                    } else {
                        int processedTxnCount = 0;
                        // For a positive timestamp the duplicate check allows a one-day window
                        // (86,400,000 ms).
                        if (!dbhelper.isSmsDuplicate(address, body, date, timeSent > 0 ? (1000 * 60 * 60 * 24) : 0)) {
                            try {
                                ArrayList<ShortSms> shortSmsArrayList = parseAndStoreToDB(address, body, date, creator, id, threadId, null, Telephony.Sms.Inbox.CONTENT_URI + "/" + id, false, false, -1, -1);
                                if (shortSmsArrayList != null && !shortSmsArrayList.isEmpty()) {
                                    for (ShortSms shortSms : shortSmsArrayList) {
                                        if ((shortSms instanceof Transaction)) {
                                            if (syncAllSmses) {
                                                // The amount becomes the converted value rounded to
                                                // two decimals. For example, 12.5 × 83.127 =
                                                // 1039.0875, which is stored as 1039.09.
                                                if (((Transaction) shortSms).isForeignCurrencyTxn()) {
                                                    ConversionRate conversionRate = dbhelper.getConversionRateForCurrency(((Transaction) shortSms).getCurrencySymbol());
                                                    if (conversionRate != null) {
                                                        ((Transaction) shortSms).setConversionRate(conversionRate.getConversionRate());
                                                        DecimalFormat df = new DecimalFormat("0.00");
                                                        double amount = ((Transaction) shortSms).getAmount() * conversionRate.getConversionRate();
                                                        ((Transaction) shortSms).setAmount(Double.valueOf(df.format(amount)));
                                                        dbhelper.updateTransactionConversionRate((Transaction) shortSms);
                                                    }
                                                }
                                                ((Transaction) shortSms).findSimilarTxnAndUpdate(context, dbhelper);
                                                processedTxnCount++;
                                            }
                                        }
                                    }
                                }
                            } catch (RuntimeException rte) {
                                String smsdate = String.valueOf(date);
                                String errorStr = "*** Exception while Parsing SMS from provider: " + smsdate + " : " + address + " " + body;
                                Log.e(TAG, errorStr, rte);
                                Log.logCrashlyticsException(rte);
                            }
                        }
                        // The watermark advances past duplicates and failed parses too, so they
                        // are not read again on the next sync.
                        prevSyncTime = timeSent;

                        // If older transaction SMS were found during a broadcast-triggered run,
                        // they had been missed earlier; this is logged with both SMS for
                        // diagnosis.
                        if (currentSms != null && processedTxnCount > 0) {
                            Log.e(TAG, "Logging Missing Sms Exception For Sms from: [" + address + "] \nbody: [" + body
                                    + "] \ndate [" + date.toGMTString() + "] Time : [" + date.getTime()
                                    + "] \n\nbroadcast triggering SMS from [" + currentSms.getNumber() + "] \nbody ["
                                    + currentSms.getBody() + "] \ndate [" + currentSms.getDate().toGMTString() + "] TIME [ "
                                    + currentSms.getDate().getTime());
                        }
                    }
                }

                cursor.moveToNext();
                smsCount++;

                if (!ignoreCurrentSms)
                    WalnutApp.broadcastProgress(localBroadcastManager, smsCount + "/" + totalSmsCount);

            }

            cursor.close();

            if (timeSent == 0 && totalSmsCount != 0) {
                String msg = "SMS Parser read "+ totalSmsCount +" records and  found " + smsCount + " transactional SMSs";
                WalnutApp.broadcastToast(localBroadcastManager, msg);
            }

            return prevSyncTime;
        }

        /**
         * Re-parses inbox SMS with a timestamp between fromTime and toTime, both inclusive. Unlike
         * the incremental parse, it cannot be cancelled, always applies conversion and matching,
         * and adds to mTxnCount and mStmtCount.
         */
        private void parseAllSmsFromProvider(long fromTime, long toTime) {
            boolean isCreatorPresent = isCreatorColumnPresent();
            Uri SMS_INBOX = Uri.parse("content://sms/inbox");

            Cursor cursor = null;
            boolean dateSentWorking = true;
            try {
                try {
                    cursor = getContentResolver().query(SMS_INBOX, new String[]{"_id", "body", "address", "date_sent", "date", "thread_id", isCreatorPresent ? "creator" : "_id", "case when date_sent IS NOT 0 then date_sent else date END as dateSent"},
                            "dateSent >= " + fromTime + " and dateSent <= " + toTime, null, "dateSent ASC");
                } catch (SQLiteException sqle) {
                    cursor = getContentResolver().query(SMS_INBOX, new String[]{"_id", "body", "address", "date", "thread_id", isCreatorPresent ? "creator" : "_id"},
                            "date >= ?  and date <= ? ", new String[]{String.valueOf(fromTime), String.valueOf(toTime)}, "date ASC");
                    dateSentWorking = false;
                }
            } catch (SecurityException e) {
                WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
            }

            if (cursor == null) {
                return;
            }

            int totalSmsCount = cursor.getCount();
            if (cursor.getCount() > 0) {
                Log.i(TAG, "Parsing " + totalSmsCount + " SMSs");

                walnutApp.setupRules();
            }

            cursor.moveToFirst();
            int smsCount = 0;

            long timeSent = fromTime;
            while (!cursor.isAfterLast()) {

                String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                int threadId = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
                String creator = null;
                if (isCreatorPresent)
                    creator = cursor.getString(cursor.getColumnIndexOrThrow("creator"));

                if (dateSentWorking) {
                    timeSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
                }

                if (!dateSentWorking || timeSent <= 0) {
                    Log.i(TAG, "Reading DATE Field either DATE_SENT not present or <= 0 lastRead = " + timeSent);
                    timeSent = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                }

                long id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Date date = new Date(timeSent);


                if (TextUtils.isEmpty(address)) {
                    Exception e = new IllegalAccessException();
                    Log.e(TAG, "Sms from: " + address + " body: " + body, e);
                    Crashlytics.logException(e);
                } else if (body != null) {
                    Log.i(TAG, "Processing *********** " + address);

                    // Duplicates are checked by body against the whole range rather than against a
                    // window around each SMS.
                    if (!dbhelper.isDuplicateForMissingSms(body, fromTime, toTime)) {
                        try {
                            ArrayList<ShortSms> shortSmsArrayList = parseAndStoreToDB(address, body, date, creator, id, threadId, null, Telephony.Sms.Inbox.CONTENT_URI + "/" + id, false, false, -1, -1);
                            if (shortSmsArrayList != null && !shortSmsArrayList.isEmpty()) {
                                for (ShortSms shortSms : shortSmsArrayList) {
                                    if ((shortSms instanceof Transaction)) {
                                        if (((Transaction) shortSms).isForeignCurrencyTxn()) {
                                            ConversionRate conversionRate = dbhelper.getConversionRateForCurrency(((Transaction) shortSms).getCurrencySymbol());
                                            if (conversionRate != null) {
                                                ((Transaction) shortSms).setConversionRate(conversionRate.getConversionRate());
                                                DecimalFormat df = new DecimalFormat("0.00");
                                                double amount = ((Transaction) shortSms).getAmount() * conversionRate.getConversionRate();
                                                ((Transaction) shortSms).setAmount(Double.valueOf(df.format(amount)));
                                                dbhelper.updateTransactionConversionRate((Transaction) shortSms);
                                            }
                                        }
                                        ((Transaction) shortSms).findSimilarTxnAndUpdate(context, dbhelper);
                                        mTxnCount++;
                                    } else if (shortSms instanceof Statement || shortSms instanceof Event) {
                                        mStmtCount++;
                                    }
                                }
                            }
                        } catch (RuntimeException rte) {
                            String smsdate = String.valueOf(date);
                            String errorStr = "*** Exception while Parsing SMS from provider: " + smsdate + " : " + address + " " + body;
                            Log.e(TAG, errorStr, rte);
                            Log.logCrashlyticsException(rte);
                        }
                    }
                }

                cursor.moveToNext();
                smsCount++;

                WalnutApp.broadcastProgress(localBroadcastManager, smsCount + "/" + totalSmsCount);

            }

            cursor.close();

            // A Toast needs a thread with a Looper. Posting to the main looper works whatever
            // thread this handler runs on.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), "Number of missed spends detected : " + mTxnCount + "\nNumber of missed reminders detected: " + mStmtCount, Toast.LENGTH_LONG).show();
                }
            });

        }

        /**
         * Parses one SMS and returns what was produced. Categorised items are stored. OTP SMS are
         * stored only when this is the default SMS app, but they are returned either way. Other
         * uncategorised items are stored and returned only when this is the default SMS app;
         * otherwise they are dropped.
         */
        private ArrayList<ShortSms> parseAndStoreToDB(String smsFrom, String smsBody, Date smsDate, String creator, long id, int threadId, Location location, String uri, boolean parseTransactions, boolean markAsRead, int subscriptionId, int simId) {
            ArrayList<ShortSms> shortSmses = ParseSms.Parse(WalnutService.this, smsFrom, smsBody, smsDate, false);

            ArrayList<ShortSms> storedShortSms = new ArrayList<>();
            if (shortSmses != null && !shortSmses.isEmpty()) {
                for (ShortSms shortSms : shortSmses) {
                    if (shortSms != null) {
                        shortSms.setUri(uri);
                        shortSms.setThreadId(threadId);
                        shortSms.setSimSlotId(subscriptionId);
                        shortSms.setSimSubscriptionId(simId);
                        shortSms.setCreator(creator);
                        // Only plain messages take the unread flag; transactions, statements and
                        // events keep their own.
                        if (!(shortSms instanceof Transaction) && !(shortSms instanceof Statement) && !(shortSms instanceof Event)) {
                            shortSms.setUnread(markAsRead);
                        }

                        if (shortSms.getCategory() != null) {
                            shortSms.setLocation(location);
                            shortSms.setSmsId(id);
                            storeToDB(shortSms, null, parseTransactions);
                            storedShortSms.add(shortSms);
                        } else if (shortSms instanceof OtpShortSms && SmsUtil.isDefaultSmsApp(context)) {
                            shortSms.setSmsId(id);
                            shortSms.setCategories(shortSms.getNumber(), "Messages");
                            storeToDB(shortSms, null, parseTransactions);
                            storedShortSms.add(shortSms);
                        } else if (shortSms instanceof OtpShortSms && !SmsUtil.isDefaultSmsApp(context)) {
                            storedShortSms.add(shortSms);
                        } else if (SmsUtil.isDefaultSmsApp(context)) {
                            if (!(shortSms instanceof PersonalSms)) {
                                ContactInfo contactInfo = ContactInfo.getInstance(context, shortSms.getNumber());
                                Account sender = dbhelper.createAccount(shortSms.getNumber(), "Messages", 9);

                                // The account is updated only when the contact name differs from
                                // both its name and its display name. This avoids a database write
                                // for every SMS from a known sender.
                                if (!TextUtils.equals(contactInfo.displayName, sender.getName())) {
                                    if (!TextUtils.equals(contactInfo.displayName, sender.getDisplayName())) {
                                        sender.setDisplayPan(contactInfo.displayName);
                                        dbhelper.updateAccountDisplayNameAndPan(sender);
                                    }
                                }

                                shortSms.set_id(dbhelper.writeSmsToDb(context, sender, shortSms, false));
                                shortSms.setAccountId(sender.get_id());
                                storedShortSms.add(shortSms);
                            } else {
                                ContactInfo contactInfo = ContactInfo.getInstance(context, shortSms.getNumber());
                                Account sender;

                                // For account type 98 from a phone number with a saved contact,
                                // the account is named after the contact; otherwise it is named
                                // "Messages".
                                if (shortSms.getAccountType() == 98) {
                                    String personalSmsAccountName = "Messages";
                                    if (Util.isPhoneNo(shortSms.getNumber()) && !TextUtils.isEmpty(contactInfo.displayName))
                                        personalSmsAccountName = contactInfo.displayName;
                                    sender = dbhelper.createAccount(shortSms.getNumber(), "Messages", 98, personalSmsAccountName);
                                } else {
                                    sender = dbhelper.createAccount(shortSms.getNumber(), "Messages", 9);
                                }

                                if (!TextUtils.equals(contactInfo.displayName, sender.getName())) {
                                    if (!TextUtils.equals(contactInfo.displayName, sender.getDisplayName())) {
                                        sender.setDisplayPan(contactInfo.displayName);
                                        dbhelper.updateAccountDisplayNameAndPan(sender);
                                    }
                                }

                                shortSms.set_id(dbhelper.writeSmsToDb(context, sender, shortSms, false));
                                shortSms.setAccountId(sender.get_id());
                                ((PersonalSms) shortSms).accountUUID = sender.getUuid();
                                storedShortSms.add(shortSms);
                            }
                        }
                    }
                }
            }
            return storedShortSms;
        }

    } //Handler

}
