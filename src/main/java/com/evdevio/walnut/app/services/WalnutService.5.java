package com.evdevio.walnut.app.services;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.OtpShortSms;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.PrioritySmsRegex;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.prioritysms.components.UserSmsRegex;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Background service that applies notification actions to stored SMS, links related accounts and
 * probes the SMS provider.
 */
public class WalnutService extends Service
{
    final Context context = this;

    private static final String TAG;

    private SharedPreferences sp;
    private boolean walnutNotificationsEnabled;
    private boolean userNotificationAccessShown;

    private DBHelper dbhelper;
    private LocalBroadcastManager localBroadcastManager;

    private class WalnutServiceHandler extends Handler
    {
        private final String TAG = WalnutServiceHandler.class.getSimpleName();

        private WalnutService service;

        /**
         * Messages are handled on the given looper, not necessarily the main thread.
         */
        public WalnutServiceHandler(Looper looper, WalnutService service)
        {
            super(looper);

            this.service = service;
        }
    }

    public void showToast (String message)
    {
    }


    /**
     * Converts the amount with the given rate and rounds it to two decimals, e.g. 12.345 at 80
     * gives 987.6.
     */
    private void updateTxnConversionRate(Transaction transaction, double txnRate)
    {
        transaction.setConversionRate(txnRate);
        double partialPrice = transaction.getAmount() * txnRate;

        DecimalFormat df = new DecimalFormat("0.00");

        transaction.setAmount(Double.valueOf(df.format(partialPrice)));

        dbhelper.updateTransactionConversionRate(transaction);

        // The notification shows unless the user has seen the notification-access prompt and
        // notifications are disabled.
        if(walnutNotificationsEnabled || !userNotificationAccessShown)
        {
            showTransactionNotification(transaction, null);
        }

        WalnutApp.broadcastUpdate(localBroadcastManager);

        // The rate is truncated for the stats hit, e.g. 82.7 is sent as 82.
        WalnutApp.getInstance().sendBackgroundStatsHit("ForeignTxnDetected", transaction.getCurrencySymbol(), (long)txnRate);

    }

    private void markSmsAsRead(Context context, Intent intent)
    {
        String smsUUID = intent.getStringExtra("smsUUID");
        String prevSmsUUID = intent.getStringExtra("prevSmsUUID");

        Log.d(TAG, "markSmsAsRead >> smsUUID " + smsUUID + " prevSmsUUID " + prevSmsUUID);

        if(smsUUID != null)
        {
            ShortSms sms = dbhelper.getSmsByUUID(smsUUID);
            if(sms != null)
            {
                // Only messages with a provider URI are also marked in the system inbox; the app
                // database is always updated.
                if(sms.getUri() != null)
                {
                    SmsUtil.markSmsAsRead(context, sms);
                }

                dbhelper.markSmsAsRead(sms);

                // Toast needs a thread with a looper, so it is posted to the main thread whatever
                // thread this runs on.
                new Handler(Looper.getMainLooper()).post(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                Toast.makeText(context.getApplicationContext(),
                                        "Marked as Read", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

                Log.d(TAG, "SMS For " + sms);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Personal or non-spam messages have their own notification under the SMS row id;
                // spam messages share notification 5018 instead, and reading one records when spam
                // was last seen.
                if (sms.isPersonal() || sms.getProbability() >= ShortSms.getSpamThreshold(context))
                {
                    Log.d(TAG, "Cancelling notification with " + sms.get_id());
                    mNotificationManager.cancel((int) sms.get_id());
                }
                else {
                    sp.edit().putLong("Pref-LastSpamSeenTime", System.currentTimeMillis()).apply();
                    mNotificationManager.cancel(5018);
                }

                WalnutApp.broadcastUnreadSmsUpdate(LocalBroadcastManager.getInstance(this));

            }
        }

        if(prevSmsUUID != null)
        {
            Log.d(TAG, "prevSmsUUID " + prevSmsUUID);
            // prevSmsUUID holds colon-separated UUIDs; unknown ones are skipped, and one
            // unread-count broadcast covers the whole batch.
            String[] uuidArray = prevSmsUUID.split(":");

            for(String uuid : uuidArray)
            {
                ShortSms sms = dbhelper.getSmsByUUID(uuid);
                if(sms != null)
                {
                    if(sms.getUri() != null)
                    {
                        SmsUtil.markSmsAsRead(context, sms);
                    }

                    dbhelper.markSmsAsRead(sms);
                }
            }

            WalnutApp.broadcastUnreadSmsUpdate(LocalBroadcastManager.getInstance(this));
        }
    }

    private void showTxnSmsNotification(Context context, Intent intent)
    {
        String smsUUID = intent.getStringExtra("smsUUID");
        if(smsUUID != null)
        {
            Log.d(TAG, "smsUUID " + smsUUID);
            ShortSms sms = dbhelper.getSmsByUUID(smsUUID);

            Log.d(TAG, "sms " + sms);

            if(sms != null)
            {
                // The notification opens the sender view for the message's account, with
                // MainActivity as back stack.
                sms.getNotificationBuilder(context)
                        .setGroup("PriorityGroupKey")
                        .setPriorityText("Important")
                        .soundVibrateAll()
                        .setContentIntentWithMainStack(context,
                                SmsSenderActivity.launchIntent(context,
                                        dbhelper.getAccountById(sms.getAccountId()).getUuid(),
                                        2),
                                null)
                        .show();

            }
        }
    }

    private void setSmsAsNonPriority(Context context, Intent intent)
    {
        String smsUUID = intent.getStringExtra("smsUUID");
        if(smsUUID != null)
        {
            Log.d(TAG, "smsUUID " + smsUUID);
            ShortSms sms = dbhelper.getSmsByUUID(smsUUID);

            Log.d(TAG, "sms " + sms);

            if(sms != null)
            {
                // The non-priority probability is the midpoint of the two thresholds, e.g. 0.8 and
                // 0.2 give 0.5.
                float spamPriorityThreshold = (ShortSms.getPriorityThreshold(context)
                        + ShortSms.getSpamThreshold(context))/2.0F;

                sms.setProbability(spamPriorityThreshold);
                sms.setPrioritizedByUser(true);

                dbhelper.updateSmsFlagAndProbability(sms);

                updateUserSMSPreference(sms);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The old notification is cancelled because it reflects the priority before the
                // user's change.
                mNotificationManager.cancel((int) sms.get_id());

                WalnutApp.broadcastSmsPriorityChangedUpdate(LocalBroadcastManager.getInstance(this));

                new Handler(Looper.getMainLooper()).post(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                Toast.makeText(context.getApplicationContext(),
                                        "Marked message as Not Important", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

            }
        }
    }

    private void setSmsAsPriority(Context context, Intent intent)
    {
        String smsUUID = intent.getStringExtra("smsUUID");
        if(smsUUID != null)
        {
            Log.d(TAG, "smsUUID " + smsUUID);
            ShortSms sms = dbhelper.getSmsByUUID(smsUUID);

            Log.d(TAG, "sms " + sms);

            if(sms != null)
            {
                // Setting the flag marks the probability as a user choice; the same value is then
                // stored as the sender pattern.
                sms.setProbability(3.0);
                sms.setPrioritizedByUser(true);

                dbhelper.updateSmsFlagAndProbability(sms);

                updateUserSMSPreference(sms);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.cancel((int) sms.get_id());

                WalnutApp.broadcastSmsPriorityChangedUpdate(LocalBroadcastManager.getInstance(this));

                new Handler(Looper.getMainLooper()).post(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                Toast.makeText(context.getApplicationContext(),
                                        "Marked message as Important", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

            }
        }
    }

    private void setSmsAsSpam(Context context, Intent intent)
    {
        String smsUUID = intent.getStringExtra("smsUUID");
        if(smsUUID != null)
        {
            Log.d(TAG, "smsUUID " + smsUUID);
            ShortSms sms = dbhelper.getSmsByUUID(smsUUID);

            Log.d(TAG, "sms " + sms);

            if(sms != null)
            {
                sms.setProbability(-3.0);
                sms.setPrioritizedByUser(true);

                dbhelper.updateSmsFlagAndProbability(sms);

                updateUserSMSPreference(sms);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel((int) sms.get_id());

                WalnutApp.broadcastSmsPriorityChangedUpdate(LocalBroadcastManager.getInstance(this));

                new Handler(Looper.getMainLooper()).post(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                Toast.makeText(context.getApplicationContext(),
                                        "Marked message as Spam", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

            }
        }
    }

    /**
     * Records the user's verdict on this message as a per-sender pattern carrying its probability,
     * so similar later messages can take the same verdict via checkSimilarSmsAndUpdateProbability.
     */
    private void updateUserSMSPreference(ShortSms sms)
    {
        Account account = dbhelper.getAccountById(sms.getAccountId());
        // Without an account there is no sender to key the pattern on, so nothing is recorded.
        if(account == null)
            return;

        String regex = null;

        ArrayList<PrioritySmsRegex> personRegexList =
                dbhelper.getAllPrioritySmsRegexesByType(2);
        // Each type 2 pattern is blanked out of the body before words are taken, so varying parts
        // do not end up in the stored regex.
        if(personRegexList != null && personRegexList.size() > 0)
        {
            String smsBody = sms.getBody();
            for(PrioritySmsRegex prioritySmsRegex : personRegexList)
            {
                smsBody = smsBody.replaceAll(prioritySmsRegex.regex, " ");
            }

            // build a loose regex from the first few remaining words
            String[] lines = smsBody.trim().split(" ");
            if (lines.length > 0)
            {
                StringBuilder regexBuilder = new StringBuilder();
                regexBuilder.append(".*");

                for(int i=0; (i < 7) && (i < lines.length); i++)
                {
                    regexBuilder.append(lines[i]);
                    regexBuilder.append(".*");
                }

                regex = regexBuilder.toString();

            }

        }
        else
        {
            regex = sms.getRegEx() ;
        }

        UserSmsRegex userSmsRegex = new UserSmsRegex();
        userSmsRegex.sender = account.getName();
        userSmsRegex.senderUUID = account.getUuid();
        userSmsRegex.regex = regex;
        userSmsRegex.uuid = UUID.randomUUID().toString();
        userSmsRegex.probability = sms.getProbability();

        dbhelper.createOrUpdateUserSmsRegex(userSmsRegex);
    }

    private void setSpamDontShow(Context context, Intent intent)
    {
        SmsUtil.setShowSpamNotification(context, false);

        WalnutApp.getInstance().sendAppStatsHit("SpamNotification", "Disabled", 0L);

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Same shared spam notification id as cancelled in markSmsAsRead.
        nm.cancel(5018);
    }

    private void smsOtpCopyToClipboard(Context context, Intent intent)
    {
        String otp = intent.getStringExtra("smsOTP");
        // Below API 11 only the older text clipboard exists.
        if (Build.VERSION.SDK_INT < 11)
        {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(otp);
        }
        else
        {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("SMS", otp);
            clipboard.setPrimaryClip(clip);
        }

        new Handler(Looper.getMainLooper()).post(
                new Runnable()
                {
                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(),
                                "OTP Copied", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // Without an "Id" extra the default -1 skips refreshing the OTP notification.
        long smsId = intent.getLongExtra("Id", -1L);
        if(smsId > -1L)
        {
            ShortSms sms = dbhelper.getSmsById(smsId);
            if(sms != null)
            {
                // A new OtpShortSms carries the stored message's id and account, so the refreshed
                // notification replaces the one tied to that id.
                OtpShortSms otpShortSms = new OtpShortSms(sms.getNumber(), sms.getBody(), sms.getDate());
                otpShortSms.set_id(sms.get_id());
                otpShortSms.setOtp(otp);
                otpShortSms.setAccountId(sms.getAccountId());

                otpShortSms.showOtpNotification(context, true);
            }
        }

    }

    /**
     * Builds its lookup regex exactly as updateUserSMSPreference builds the stored one, and
     * matches on account name as sender; if either construction changes alone, earlier user
     * choices stop being found.
     */
    private static boolean checkSimilarSmsAndUpdateProbability(ShortSms sms)
    {
        Log.d(TAG, "checkSimilarSmsAndUpdateProbability() prev prob " + sms.toString());
        DBHelper dbhelper = WalnutApp.getInstance().getDbHelper();

        String sender = null;
        String regex = null;

        Account account = dbhelper.getAccountById(sms.getAccountId());
        if(account == null)
            return false;

        ArrayList<PrioritySmsRegex> personRegexList =
                dbhelper.getAllPrioritySmsRegexesByType(2);
        // With no type 2 patterns, the message's own regex is the key instead of the word-based
        // one.
        if(personRegexList != null && personRegexList.size() > 0)
        {
            String smsBody = sms.getBody();
            for(PrioritySmsRegex prioritySmsRegex : personRegexList)
            {
                smsBody = smsBody.replaceAll(prioritySmsRegex.regex, " ");
            }

            // Example: body "Your order 123 shipped today" gives
            // ".*Your.*order.*123.*shipped.*today.*". Only the first seven words are used, and
            // empty tokens from runs of spaces count toward the seven.
            String[] lines = smsBody.trim().split(" ");
            if (lines.length > 0)
            {
                StringBuilder regexBuilder = new StringBuilder();
                regexBuilder.append(".*");

                for(int i=0; (i < 7) && (i < lines.length); i++)
                {
                    regexBuilder.append(lines[i]);
                    regexBuilder.append(".*");
                }

                regex = regexBuilder.toString();

            }
        }
        else
        {
            regex = sms.getRegEx() ;
        }

        if(regex != null)
        {
            sender = account.getName();
            Log.d(TAG, "regex [" + regex + "]" + " account: " + sender);

            UserSmsRegex userSmsRegex =
                    dbhelper.getUserSmsRegexBySenderAndRegex(sender, regex);

            // A stored user choice overrides the message's probability and is persisted, so later
            // runs see it as prioritized by a previous SMS.
            if(userSmsRegex != null)
            {
                Log.d(TAG, "Found matched sms with previous prob " + userSmsRegex.toString());
                sms.setProbability(userSmsRegex.probability);
                sms.setPrioritizedByPreviousSms(true);

                dbhelper.updateSmsFlagAndProbability(sms);

                return true;
            }
            else
                Log.d(TAG, "No match found");
        }

        return false;
    }

    /**
     * Merges accounts of related types whose names match, remembering each merge in preferences.
     */
    private void checkAccountsForAutolinking(Account incomingAccount)
    {
        Account matchedAccount;
        SharedPreferences.Editor editor = sp.edit();
        // An incoming type 2 account absorbs every unmerged type 1 and type 4 account whose name
        // matches after removing "debit" or "billpay", e.g. "Acme debit" matches "Acme". Removal
        // is case-sensitive and applies anywhere in the name.
        if(incomingAccount.getType() == 2)
        {
            ArrayList<Account> creditCardAccounts = dbhelper.getAccountByType(1);
            ArrayList<Account> billpayAccounts = dbhelper.getAccountByType(4);
            for (Account creditCard : creditCardAccounts)
            {
                String accEmailName = creditCard.getName().replace("debit", "");
                accEmailName = accEmailName.trim();

                if (TextUtils.equals(incomingAccount.getName().trim(), accEmailName))
                {
                    if (!creditCard.isMerged() && !incomingAccount.isMerged())
                    {
                        if (!sp.getBoolean(creditCard.getDisplayFullName()
                                + "->" + incomingAccount.getDisplayFullName(), false))
                        {
                            dbhelper.mergeAccounts(creditCard, incomingAccount);
                            Log.i(TAG, "Auto-merging card >>>>[" + creditCard
                                    + "] into >>>>" + incomingAccount);

                            editor.putBoolean(creditCard.getDisplayFullName()
                                    + "->" + incomingAccount.getDisplayFullName(), true);
                        }
                    }

                }
            }

            for (Account billpay : billpayAccounts)
            {
                String accName = incomingAccount.getName();
                String billAccName = billpay.getName().replace("billpay", "");
                billAccName = billAccName.trim();

                if (TextUtils.equals(accName.trim(), billAccName))
                {
                    if (!incomingAccount.isMerged() && !billpay.isMerged())
                    {
                        if (!sp.getBoolean(billpay.getDisplayFullName()
                                + "->" + incomingAccount.getDisplayFullName(), false))
                        {
                            Log.i(TAG, "Auto-merging bill >>>>" + billpay
                                    + " into >>>>" + incomingAccount);
                            dbhelper.mergeAccounts(billpay, incomingAccount);
                            editor.putBoolean(billpay.getDisplayFullName()
                                    + "->" + incomingAccount.getDisplayFullName(), true);
                        }
                    }
                }
            }
        }
        else if(incomingAccount.getType() == 1)
        {
            ArrayList<Account> accounts = dbhelper.getAccountByType(2);

            // merge only when exactly one candidate matches
            matchedAccount = null;
            for (Account account : accounts)
            {
                String accSMSName = incomingAccount.getName().replace("debit", "");
                accSMSName = accSMSName.trim();
                if (TextUtils.equals(account.getName().trim(), accSMSName))
                {
                    if (!account.isMerged() && !sp.getBoolean(incomingAccount.getDisplayFullName()
                            + "->" + account.getDisplayFullName(), false))
                    {
                        if (matchedAccount == null)
                            matchedAccount = account;
                        else
                        {
                            matchedAccount = null;
                            break;
                        }
                    }
                }
            }

            if (matchedAccount != null)
            {
                dbhelper.mergeAccounts(incomingAccount, matchedAccount);

                Log.i(TAG, "Auto-merging card >>>>[" + incomingAccount + "] into >>>>"
                        + matchedAccount);

                editor.putBoolean(incomingAccount.getDisplayFullName()
                        + "->" + matchedAccount.getDisplayFullName(), true);
            }

        }
        else if(incomingAccount.getType() == 4)
        {
            ArrayList<Account> accounts = dbhelper.getAccountByType(2);

            // merge only when exactly one candidate matches
            matchedAccount = null;
            for (Account account : accounts)
            {
                String accName = incomingAccount.getName();
                String accEmailName = accName.replace("billpay", "");
                accEmailName = accEmailName.trim();
                if (TextUtils.equals(account.getName().trim(), accEmailName))
                {
                    if (!account.isMerged() && !sp.getBoolean(incomingAccount.getDisplayFullName()
                            + "->" + account.getDisplayFullName(), false))
                    {
                        if (matchedAccount == null)
                            matchedAccount = account;
                        else
                        {
                            matchedAccount = null;
                            break;
                        }
                    }
                }
            }

            if (matchedAccount != null)
            {
                dbhelper.mergeAccounts(incomingAccount, matchedAccount);

                Log.i(TAG, "Auto-merging billpay >>>>[" + incomingAccount + "] into >>>>"
                        + matchedAccount);

                editor.putBoolean(incomingAccount.getDisplayFullName()
                        + "->" + matchedAccount.getDisplayFullName(), true);
            }
        }
        else if(incomingAccount.getType() == 3)
        {
            // Type 3 merges at most one partner: the loop breaks after the first merge, and the id
            // check keeps the account from merging with itself.
            ArrayList<Account> allAccounts = dbhelper.getAccountByType(3);

            for (Account account : allAccounts)
            {

                // A pan of "XXXX", compared case-insensitively, makes the incoming account the one
                // merged away; otherwise the existing same-name account is merged into it. The key
                // direction follows the same choice.
                if(TextUtils.equals(incomingAccount.getPan().toUpperCase(), "XXXX"))
                {
                    if(TextUtils.equals(account.getName(), incomingAccount.getName()))
                    {
                        if (account.get_id() != incomingAccount.get_id()
                                && !account.isMerged() && !incomingAccount.isMerged()
                                && !sp.getBoolean(incomingAccount.getDisplayFullName()
                                        + "->" + account.getDisplayFullName(), false) )
                        {
                            dbhelper.mergeAccounts(incomingAccount, account);

                            Log.i(TAG, "Auto-merging CC>>>>[" + incomingAccount + "] into >>>>"
                                    + account);

                            editor.putBoolean(incomingAccount.getDisplayFullName()
                                    + "->" + account.getDisplayFullName(), true);
                            break;
                        }
                    }
                }
                else if(TextUtils.equals(account.getName(), incomingAccount.getName()))
                {
                        if (account.get_id() != incomingAccount.get_id()
                                && !account.isMerged() && !incomingAccount.isMerged()
                                && !sp.getBoolean(account.getDisplayFullName()
                                        + "->" + incomingAccount.getDisplayFullName(), false))
                        {
                            dbhelper.mergeAccounts(account, incomingAccount);

                            Log.i(TAG, "Auto-merging CC>>>>[" + account + "] into >>>>"
                                    + incomingAccount);

                            editor.putBoolean(account.getDisplayFullName()
                                    + "->" + incomingAccount.getDisplayFullName(), true);
                            break;
                        }

                }
            }
        }

        // All merge keys are written together here, after every merge in this call.
        editor.apply();
    }

    /**
     * Builds and returns the notification; posting it is left to the caller.
     */
    private Notification showCleaningSmsInboxNotification(int requestCode)
    {

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("ShowTab", 0);
        // FLAG_UPDATE_CURRENT replaces the extras of any pending intent already made with this
        // request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, "1008")
                .setContentTitle("Filtering Spam & Fraud SMS")
                .setContentText("Click to see progress")
                .setSmallIcon(2131231370)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .build();

        return notification;

    }

    /**
     * The probe runs once; its result is cached in preferences, and later calls only read the
     * stored flag.
     */
    private boolean isCreatorColumnPresent()
    {
        if(!sp.contains("Pref-CreatorColumnPresent"))
        {
            String[] projection = new String[] {Telephony.Sms.Inbox.CREATOR};

            Cursor cursor = null;

            try
            {
                // A provider without the CREATOR column fails the query with one of the caught
                // exceptions, which records the column as absent.
                cursor = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, projection,
                        null, null, null);

                if (cursor != null)
                {
                    cursor.moveToFirst();
                }

                Log.e(TAG, "CREATOR column present");
                sp.edit().putBoolean("Pref-CreatorColumnPresent", true).apply();

            }
            catch (SecurityException | SQLiteException  e)
            {
                Log.e(TAG, "CREATOR Column not present");

                sp.edit().putBoolean("Pref-CreatorColumnPresent", false).apply();

            }

            if(cursor != null)
                cursor.close();
        }
        return sp.getBoolean("Pref-CreatorColumnPresent", true);
    }
}
