package com.evdevio.walnut.app.services;
import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.AppPrefNotificationFragment;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AtmInfo;
import com.evdevio.walnut.app.components.ConversionRate;
import com.evdevio.walnut.app.components.CurrencyConversionApi;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.OtpShortSms;
import com.evdevio.walnut.app.components.ParseSms;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutLocationClient;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;
import com.evdevio.walnut.app.prioritysms.views.SmsSpamActivity;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Background service that parses incoming SMS and raises the related notifications, alarms and
 * broadcasts.
 */
public class WalnutService extends Service {
    final Context context = this;
    private static final String TAG;

    private WalnutApp walnutApp;
    private DBHelper dbhelper;
    private SharedPreferences sp;
    private LocalBroadcastManager localBroadcastManager;
    private boolean walnutNotificationsEnabled;
    private boolean userNotificationAccessShown;

    /**
     * Runs the service's work for each delivered intent, keyed by the startId used to stop the
     * service.
     */
    private class WalnutServiceHandler extends Handler {
        private final String TAG = WalnutServiceHandler.class.getSimpleName();

        /**
         * Processes one SMS delivered through the wakeful receiver. It stores the parsed results,
         * links transactions to UPI payments and bills, and starts merchant or ATM location
         * lookups. It then shows notifications and finally stops this startId unless an
         * asynchronous step has taken that over.
         */
        private void handleNewDataAction(final int startId, Intent intent) {
            boolean skipFinishing = false;
            // Assumes the intent has extras; a null SMS skips all processing but still stops this
            // start and releases the wakeful intent below.
            ShortSms shortSms = intent.getExtras().getParcelable("walnut.service.KEY");
            if (shortSms != null) {

                handlePendingSMSFromProvider(shortSms);

                // Checked after the pending provider SMS is handled. On a duplicate, this start is
                // stopped, the wakeful intent is released and the alarm is still ensured before
                // returning, so an early exit leaves nothing held.
                if (dbhelper.isSmsDuplicate(shortSms.getNumber(), shortSms.getBody(), shortSms.getDate(), 0)) {
                    Log.i(this.TAG, "****** Duplicate SMS with time : " + shortSms.getDate() +
                            " - Previous service may have crashed");
                    // stopSelf(startId) only stops the service if no newer start has arrived
                    // since, so parallel deliveries are not cut short.
                    stopSelf(startId);
                    Log.i(TAG, "##### Completed service @ " + SystemClock.elapsedRealtime());
                    SmsBroadcastReceiver.completeWakefulIntent(intent);
                    setupAlarmIfNotSet();
                    return;
                }
                walnutApp.setupRules();
                WalnutLocationClient walnutLocationClient = WalnutLocationClient.getInstance(context);
                Location lastKnownLocation =  walnutLocationClient.getLastKnownLocation();
                Log.i(TAG, "lastKnownLoc:"+lastKnownLocation);

                ArrayList<ShortSms> smsArrayList = null;
                try {
                    // Kept inside the try so a failed thread lookup is logged like a parse failure
                    // and the last-read update in finally still runs.
                    int threadId = dbhelper.getThreadIdForSender(Util.getFormattedPhoneNo(shortSms.getNumber()));

                    // On API 19 and above an SMS without a creator is attributed to the current
                    // default SMS package.
                    if (shortSms.getCreator() == null && Build.VERSION.SDK_INT >= 19) {
                        shortSms.setCreator(Telephony.Sms.getDefaultSmsPackage(context));
                    }

                    smsArrayList =  parseAndStoreToDB(shortSms.getNumber(), shortSms.getBody(),
                                        shortSms.getDate(), shortSms.getCreator(), shortSms.getSmsId(),
                                        threadId, lastKnownLocation, shortSms.getUri(),
                                        true, true,
                                        shortSms.getSimSlotId(), shortSms.getSimSubscriptionId());
                } catch(RuntimeException e) {
                    Log.e(TAG, "*** Exception while Parsing SMS : " + shortSms.getDate() + " : " +
                            shortSms.getNumber() + " " + shortSms.getBody() +
                            (shortSms.getRule() != null ? (" / " + shortSms.getRule().getPatternUID()): ""), e);
                    Log.logCrashlyticsException(e);
                } finally {
                    // Runs even when parsing threw, so the last-read time still covers this SMS.
                    // It only ever moves forward: an older SMS leaves the stored value as it is.
                    if (shortSms.getDate().getTime() > sp.getLong("Pref-LastReadSMS", -1)) {
                        sp.edit().putLong("Pref-LastReadSMS", shortSms.getDate().getTime()).apply();
                    }
                    if (SmsUtil.isDefaultSmsApp(context)) {
                        // Only refreshed once the value has already been set to non-zero; a stored
                        // 0 is left at 0.
                        if(sp.getLong("Pref-ReadReceivedSmsLastTime", 0) != 0) {
                         sp.edit().putLong("Pref-ReadReceivedSmsLastTime",
                                 shortSms.getDate().getTime()).apply();
                        }
                    }
                }

                if(smsArrayList != null && !smsArrayList.isEmpty()) {
                    for (ShortSms sms : smsArrayList) {
                        if(sms == null) continue;

                        // Recomputed for every parsed SMS. Being the default SMS app forces
                        // notifications on regardless of the preference.
                        walnutNotificationsEnabled = SmsUtil.isDefaultSmsApp(context) ||
                            sp.getBoolean(getString(R.string.pref_key_new_txn_notification), true);
                        if(!walnutNotificationsEnabled) {
                            Log.d(this.TAG, "Notifications disabled" );
                        }
                        userNotificationAccessShown = sp.getBoolean("Pref-User-Notificaton-Access-Shown", false);
                        // The prompt count is capped at 3. When it reaches 3, the shown flag is
                        // persisted as well, so later runs skip the prompt even without the count.
                        int showCount = sp.getInt("Pref-User-Notificaton-Access-Count", 0);

                        // Once notification permission is found granted, the shown flag is
                        // persisted, so the access prompt is never offered again.
                        if (AppPrefNotificationFragment.isNotificationPermissionGiven(context) && !userNotificationAccessShown) { //User has enabled walnut permission in notification
                            sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                            userNotificationAccessShown = true;
                        }
                        if (sms instanceof Transaction) {

                            /*
                            ** Find if this transaction is originated due to a UPI Payment
                             */
                            Transaction transaction = (Transaction) sms;

                            if (transaction.getTxnType() == 2 || transaction.getTxnType() == 4 ||
                                        transaction.getTxnType() == 18) {
                                boolean matchingTxnFound = false;

                                Account account = dbhelper.getAccountById(transaction.getAccountId());
                                if(account != null) {
                                    UPIAccount upiAccount = dbhelper.getUPIAccountByWalnutAccountUUID(account.getUuid());
                                    if(upiAccount != null) {
                                        PaymentTransaction paymentTxn = null;
                                        paymentTxn = dbhelper.getMatchingUPIPaymentTxn(upiAccount.getUUID(), transaction.getAmount(),
                                                (System.currentTimeMillis() - (60 * 60 * 1000)));

                                        Log.d(TAG, "paymentTxn " + paymentTxn);

                                        if (paymentTxn != null && (paymentTxn.getTxnStatus() == 5
                                                || paymentTxn.getTxnStatus() == 7
                                                || paymentTxn.getTxnStatus() == 4
                                                || paymentTxn.getTxnStatus() == 8)) {
                                            transaction.setTxnPayment(true);
                                            if(paymentTxn.isOfflineMerchant()
                                                    || paymentTxn.isPayeeVerifiedMerchant() || paymentTxn.isPayeeMerchant()) {
                                                transaction.setMerchantPayment(true);
                                            }
                                            transaction.setPaymentTxnDetails(context, paymentTxn);
                                            dbhelper.updateTransactionDetails(transaction);
                                            paymentTxn.setWalnutTxnUUID(dbhelper.getTransactionUUIDByID(transaction.get_id()));
                                            dbhelper.updatePayTxnStateAndFlags(paymentTxn);
                                            matchingTxnFound = true;
                                        }
                                    }
                                }

                                // Falls back to a match with no UPI account, which covers payments
                                // made from another UPI app. It uses the same one-hour window and
                                // the same accepted statuses as above.
                                if(!matchingTxnFound) {
                                    PaymentTransaction paymentTxn = null;
                                    //It may also be for Payment done from a different UPI app for which walnut has no UPI Account
                                    paymentTxn = dbhelper.getMatchingUPIPaymentTxn(null, transaction.getAmount(),
                                            (System.currentTimeMillis() - (60 * 60 * 1000)));
                                    Log.d(TAG, "paymentTxn " + paymentTxn);
                                    if (paymentTxn != null && (paymentTxn.getTxnStatus() == 5
                                            || paymentTxn.getTxnStatus() == 7
                                            || paymentTxn.getTxnStatus() == 4
                                            || paymentTxn.getTxnStatus() == 8)) {
                                        transaction.setTxnPayment(true);
                                        if(paymentTxn.isOfflineMerchant()
                                                || paymentTxn.isPayeeVerifiedMerchant() || paymentTxn.isPayeeMerchant()) {
                                            transaction.setMerchantPayment(true);
                                        }
                                        transaction.setPaymentTxnDetails(context, paymentTxn);
                                        dbhelper.updateTransactionDetails(transaction);
                                        paymentTxn.setWalnutTxnUUID(dbhelper.getTransactionUUIDByID(transaction.get_id()));
                                        dbhelper.updatePayTxnStateAndFlags(paymentTxn);
                                    }
                                }
                            }

                            Statement statement = null;

                            // Bill matching is skipped for types 3, 15 and 12 and for payment
                            // transactions, unless the transaction is a merchant one.
                            if (transaction.getTxnType() != 3 && transaction.getTxnType() != 15
                                    && transaction.getTxnType() != 12
                                    && (!transaction.isTxnPayment() || transaction.isMerchantTxn())) {
                                statement = searchForBillPayment(transaction);

                                if (statement != null) {
                                    walnutApp.sendBackgroundStatsHit("BillDetected", "", 0);
                                    int stmtType = statement.getStmtType();
                                    if (stmtType == 3) {
                                        transaction.setIsNotAnExpense();
                                        transaction.setTxnCategories(getResources().getString(R.string.bills));
                                        dbhelper.updateTransactionDetails(transaction);
                                    } else {
                                        transaction.setIsExpense();
                                        transaction.setTxnCategories(getResources().getString(R.string.bills));
                                        dbhelper.updateTransactionDetails(transaction);
                                    }
                                }
                            }

                            // Only tried when nothing matched above and the amount is at least
                            // 500. The lookup is by place name or pos, amount and date, with
                            // statement type 13.
                            if (statement == null && transaction.getAmount() >= 500) {
                                statement = dbhelper.getStatementByName(transaction.getPlaceNameOrPos(),
                                        transaction.getAmount(), transaction.getTxnDate(), 13);
                                if (statement != null) {
                                    statement.setPaid(true);
                                    statement.setPaymentDate(Calendar.getInstance().getTime());
                                    statement.setTxnUUID(transaction.getUUID());
                                    transaction.setTxnCategories(getResources().getString(R.string.bills));
                                    // A type 3 statement keeps the transaction as not an expense,
                                    // consistent with the bill branch above.
                                    if(statement.getStmtType() != 3) {
                                        transaction.setIsExpense();
                                    }
                                    dbhelper.updateTransactionDetails(transaction);
                                    dbhelper.updateStatementPaymentDateTxnAndFlags(statement);
                                }
                            }

                            // Used only as a last resort when no statement matched by bill search
                            // or name, and never for payment transactions.
                            if (statement == null && transaction.hasPos() && transaction.getTxnType() != 3
                                    && transaction.getTxnType() != 15
                                    && transaction.getTxnType() != 12
                                    && !transaction.isTxnPayment()) {
                            /* Match the transaction's pos against unpaid bills with zero amount,
                             * picking the one whose due date is closest */
                                ArrayList<ShortSms> stmtsWithZeroAmount  = dbhelper.getStatementsByTxnPosLink(transaction.getPos());
                                long minDays = TimeUnit.DAYS.toSeconds(45);
                                if(stmtsWithZeroAmount.size() > 0) {
                                    for (ShortSms shortSmsItm : stmtsWithZeroAmount) {
                                        Statement st = (Statement) shortSmsItm;
                                        // The difference is in seconds, matching minDays. For
                                        // example, a due date 10 days from the transaction date
                                        // gives 864,000, which is under the 45-day limit of
                                        // 3,888,000. Each closer match lowers minDays, so the
                                        // statement kept is the unpaid zero-amount one nearest in
                                        // time.
                                        long diff = Math.abs(st.getDueDate().getTime() - transaction.getTxnDate().getTime()) / 1000;
                                        if (diff < minDays) {
                                            if(st.getAmount() == 0 && !st.isPaid()) {
                                                statement = st;
                                                minDays = diff;
                                            }
                                        }
                                    }
                                }

                                if (statement != null) {
                                    statement.setPaid(true);
                                    statement.setPaymentDate(Calendar.getInstance().getTime());
                                    statement.setTxnUUID(transaction.getUUID());
                                    // The matched statement had amount 0, so it takes the
                                    // transaction's amount here. That is why the update call also
                                    // writes the amount.
                                    statement.setAmount(transaction.getAmount());
                                    transaction.setTxnCategories(getResources().getString(R.string.bills));
                                    if(statement.getStmtType() != 3) {
                                        transaction.setIsExpense();
                                    }
                                    dbhelper.updateTransactionDetails(transaction);
                                    dbhelper.updateStatementPaymentDateTxnAmountAndFlags(statement);
                                }
                            }

                            if(transaction.isForeignCurrencyTxn()) {
                                // This callback may run after the method has returned and after
                                // the wakeful intent has been completed, so its updates are not
                                // covered by this start's wakelock.
                                CurrencyConversionApi.getConversionRate(context, transaction.getCurrencySymbol(), new CurrencyConversionApi.OnCompleteListener() {
                                    @Override
                                    public void OnComplete(int resultCode, Bundle resultData) {
                                        // The rate defaults to 1. On result 0 with no rate in the
                                        // bundle and none cached, the transaction is still updated
                                        // with 1. On result 1 it is updated only when a cached
                                        // rate exists. Any other code leaves it untouched.
                                        double conversionRate = 1;
                                        if(resultCode == 0) {
                                            if (resultData.containsKey("conversionRate")) {
                                                conversionRate = resultData.getDouble("conversionRate", 1);
                                            } else {
                                                ConversionRate rate = dbhelper.getConversionRateForCurrency(transaction.getCurrencySymbol());
                                                if(rate != null) {
                                                    conversionRate = rate.getConversionRate();
                                                }
                                            }
                                            updateTxnConversionRate(transaction, conversionRate);
                                        } else if(resultCode == 1) {
                                            ConversionRate rate = dbhelper.getConversionRateForCurrency(transaction.getCurrencySymbol());
                                            if(rate != null) {
                                                conversionRate = rate.getConversionRate();
                                                updateTxnConversionRate(transaction, conversionRate);
                                            }
                                        }
                                    }
                                });
                            }

                            // By Java precedence, the middle test reads (hasPos && !isTxnPayment)
                            // || isMerchantTxn. A merchant transaction therefore qualifies even
                            // when it is a payment or has no pos.
                            if (statement == null && (transaction.hasPos()  && !transaction.isTxnPayment() || transaction.isMerchantTxn()) && (transaction.getTxnType() == 1
                                    || transaction.getTxnType() == 2 || transaction.getTxnType() == 18
                                    || transaction.getTxnType() == 16 )) {
                                Transaction similarTxn = null;
                                Log.d(TAG, "Finding similar");
                                // Type 18 skips the similar-transaction lookup, so similarTxn
                                // stays null and the search always overrides the pos.
                                if (transaction.getTxnType() != 18) {
                                    similarTxn = transaction.findSimilarTxnAndUpdate(context, dbhelper);
                                }

                                if(similarTxn != null) {
                                    Log.d(TAG, " similar : " + transaction.getPlaceAlternateName() + " place : "+ similarTxn.getPlaceName());
                                }

                                boolean isOverridePos = true;
                                // A similar transaction with a user-set alternate name keeps its
                                // place; the search is told not to override the pos.
                                if (similarTxn != null && !TextUtils.isEmpty(similarTxn.getPlaceAlternateName())) {
                                    Log.d(TAG, "User sets the place manualy don't search");
                                    isOverridePos = false;
                                }
                                Log.d(TAG, "search by location isOverridePos : "+ isOverridePos);

                                LocAndSearchCallbacks locAndSearchCallbacks = new LocAndSearchCallbacks(transaction, startId);
                                WalnutLocationClient.getInstance(context).getBestKnownLocation(locAndSearchCallbacks);

                                HybridMerchantSearch hybridMerchantSearch = new HybridMerchantSearch(transaction, locAndSearchCallbacks);
                                // Marked as dummy whenever a similar transaction was found,
                                // whether or not it had an alternate name.
                                hybridMerchantSearch.setDummy(similarTxn != null);

                                hybridMerchantSearch.setOverridePos(isOverridePos);

                                String apiKey = getResources().getString(R.string.google_maps_PLACES_API_key);
                                //Wait for the checkin lock on this transaction, at most 10 attempts
                                int lock_attempts = 0;

                                // Loops until the checkin lock reports this transaction's id as
                                // the holder. Each failed attempt before the tenth sleeps one
                                // second. On the tenth failure the loop breaks and the search
                                // starts without the lock. An interrupted sleep still counts as an
                                // attempt, so the loop always ends after at most ten tries.
                                while (WalnutApp.checkAndSetCheckinLock(transaction.get_id()) != transaction.get_id()) {
                                    ++lock_attempts;
                                    if (lock_attempts < 10) {
                                        //wait for a second
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            Log.d(TAG, "Interrupted");
                                            continue;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                hybridMerchantSearch.setApiKey(apiKey);
                                hybridMerchantSearch.setAutoCheckin(true);
                                hybridMerchantSearch.start();
                                // Stopping the service and the final refresh broadcast are left to
                                // the search callbacks, which hold startId. The wakeful intent is
                                // still completed at the end of this method.
                                skipFinishing = true;
                            }

                            if(!sp.getBoolean(getResources().getString(R.string.pref_key_queue_notifications), false)
                                && (transaction.getTxnType() == 3 || transaction.getTxnType() == 15)) {

                                AtmInfo tmpAtmInfo = new AtmInfo();
                                tmpAtmInfo.mTxnUUID = transaction.getUUID();
                                tmpAtmInfo.mTxnId = transaction.get_id();
                                tmpAtmInfo.mTxnTime = transaction.getTxnDate().getTime();
                                tmpAtmInfo.mIsTxnTimeAccurate = transaction.hasAccurateDate();
                                //Strip the sender prefix
                                tmpAtmInfo.mSender = transaction.getNumber().contains("-") ? (transaction.getNumber()).substring(3):(transaction.getNumber()).substring(2);
                                tmpAtmInfo.mPosname = transaction.getTxnNote(); //Transaction Note
                                tmpAtmInfo.mAmount = transaction.getAmount();
                                // Location counts as missing when either fine-location permission
                                // is not granted or no location is available.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    tmpAtmInfo.mLocationMissing = true;
                                } else {
                                    if(!isLocationAvailable()) {
                                        tmpAtmInfo.mLocationMissing = true;
                                    } else {
                                        tmpAtmInfo.mLocationMissing = false;
                                    }
                                }

                                AtmInfo atmInfo;
                                // Serialised on the app instance so concurrent runs do not
                                // interleave reading and writing the stored ATM info.
                                synchronized (WalnutApp.getInstance()) {
                                    atmInfo = AtmInfo.StoreAndGet(sp, tmpAtmInfo); //save the last ATM Info
                                }

                                showToast("ATM Detected, Showing Queue Notification Location available " + isLocationAvailable());

                                // StoreAndGet can return null. In that case no location request is
                                // made and the service finishes normally.
                                if(atmInfo != null) {
                                    if (isLocationAvailable()) {
                                        boolean isPowerSaveMode;
                                        AtmLocationListener locationListener;

                                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            isPowerSaveMode = !pm.isPowerSaveMode();
                                        } else {
                                            isPowerSaveMode = true;
                                        }

                                        locationListener = new AtmLocationListener(atmInfo, startId);
                                        WalnutLocationClient walnutLocationClientAtm = WalnutLocationClient.getInstance(context);
                                        // High accuracy unless the device is in power save mode, then balanced
                                        walnutLocationClientAtm.setPriority(isPowerSaveMode ? 100 : 102);
                                        walnutLocationClientAtm.setLocationAccuracyThreshold(1000.0F); //1 km
                                        walnutLocationClientAtm.setLocationTimeout(30000); //30 seconds
                                        walnutLocationClientAtm.getBestKnownLocationUpdates(locationListener);
                                        // The location listener holds startId and is left to stop
                                        // the service.
                                        skipFinishing = true;
                                        // Refresh is broadcast here because skipFinishing
                                        // suppresses the broadcast at the end of this method.
                                        sp.edit().putBoolean("Pref-NeedsRefresh", true).apply();
                                        WalnutApp.broadcastUpdate(localBroadcastManager);
                                    } else {
                                        WalnutApp.getInstance().sendBackgroundStatsHit("AtmNoLocation", "", 0);
                                    }
                                }
                            }

                            if (walnutNotificationsEnabled) {
                                showTransactionNotification(transaction, statement);

                                // Prompt for notification access at most 3 times
                                if (!userNotificationAccessShown && !AppPrefNotificationFragment.isNotificationPermissionGiven(context) &&
                                        (showCount < 3)) {
                                    showCount++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();

                                    showUserNotificationAccessNotification();
                                }
                            } else {
                                // With notifications off, the transaction notification is only
                                // shown alongside an access prompt, so at most three such
                                // notifications ever appear.
                                if (!userNotificationAccessShown && showCount < 3) {
                                    showCount ++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();
                                    showUserNotificationAccessNotification();
                                    showTransactionNotification(transaction, statement);
                                }
                            }

                            if(SmsUtil.isDefaultSmsApp(context)) {
                                // Transactions are marked read only when this is the default SMS
                                // app.
                                SmsUtil.markSmsAsRead(context, sms);
                            }

                         } else if (sms instanceof Statement) {
                            if (walnutNotificationsEnabled) {
                                showBillNotification((Statement) sms);
                                // Prompt for notification access at most 3 times
                                if (!userNotificationAccessShown && (!AppPrefNotificationFragment.isNotificationPermissionGiven(context)) &&
                                        (showCount < 3)) {
                                    showCount++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();
                                    showUserNotificationAccessNotification();
                                }
                            } else {
                                //Notifications off
                                if (!userNotificationAccessShown && showCount < 3) {
                                    showCount ++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();
                                    showUserNotificationAccessNotification();
                                    showBillNotification((Statement) sms);
                                }
                            }
                            // A new bill may change which bill alarm comes next.
                            setupNextBillAlarm();

                            // Statements and events are marked read whether or not this is the
                            // default SMS app, unlike transactions.
                            SmsUtil.markSmsAsRead(context, sms);

                        } else if (sms instanceof Event) {

                            if (walnutNotificationsEnabled) {
                                showEventNotification((Event) sms);
                                // Prompt for notification access at most 3 times
                                if (!userNotificationAccessShown && (!AppPrefNotificationFragment.isNotificationPermissionGiven(context)) &&
                                        (showCount < 3)) {
                                    showCount++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();
                                    showUserNotificationAccessNotification();
                                }
                            } else {
                                //Notifications off
                                if (!userNotificationAccessShown && showCount < 3) {
                                    showCount ++;
                                    if (showCount == 3) {
                                        sp.edit().putBoolean("Pref-User-Notificaton-Access-Shown", true).apply();
                                    }
                                    sp.edit().putInt("Pref-User-Notificaton-Access-Count", showCount).apply();
                                    showUserNotificationAccessNotification();
                                    showEventNotification((Event) sms);
                                }
                            }
                            // A new event may change which event alarm comes next.
                            setupNextEventAlarm();

                            SmsUtil.markSmsAsRead(context, sms);
                        } else if(sms instanceof OtpShortSms && SmsUtil.isDefaultSmsApp(context) &&
                                !((OtpShortSms)sms).isWalnutOtp()) {
                            ((OtpShortSms) sms).showOtpNotification(context, false);
                            SmsUtil.markSmsAsRead(context, sms);
                        } else {
                            // The priority, spam and personal notifications below only apply as
                            // the default SMS app with prioritizing status 2.
                            if(SmsUtil.isDefaultSmsApp(context) && SmsUtil.getPrioritizingStatus(sp) == 2) {
                                //Show priority notification
                                if( sms instanceof  OtpShortSms && ((OtpShortSms)sms).isWalnutOtp()) {
                                    WalnutApp.broadcastWalnutOtp(localBroadcastManager, (OtpShortSms)sms);
                                    sp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();
                                    // A Walnut OTP keeps the service running but, unlike the
                                    // non-default path, still falls through to the priority
                                    // handling below.
                                    skipFinishing = true;
                                }

                                //Not personal and the user has sent messages to this account: treat as priority
                                if(!checkSimilarSmsAndUpdateProbability(sms) &&  !sms.isPersonal() && dbhelper.getSentMsgCountOfAccount(sms.getAccountId()) >= 1 ) {
                                    sms.setProbability(3.0);

                                    Account mAccount = dbhelper.getAccountById(sms.getAccountId());
                                    if(mAccount != null && mAccount.getType() == 98) {
                                        sms.setPersonal(true);
                                    }

                                    dbhelper.updateSmsFlagAndProbability(sms);
                                }

                                //create markasread action intent for all cases
                                Intent markReadIntent = new Intent(context, WalnutService.class);
                                markReadIntent.setAction("walnut.service.SmsMarkAsRead");
                                markReadIntent.putExtra("smsUUID", sms.getSmsUUID());
                                Log.d(TAG, "Setting SMS_UUID "+sms.getSmsUUID());

                                if (sms.isPersonal()) {

                                    String senderAccountUUID = dbhelper.getAccountUUID(sms.getAccountId());
                                    Intent notificationLaunchIntent = SmsSenderActivity.launchIntent(context, senderAccountUUID, 2);
                                    //add the SMS id as the notification id
                                    notificationLaunchIntent.putExtra("NotificationId", sms.get_id());
                                    Intent replyIntent = SmsSenderActivity.openCompose(SmsSenderActivity.launchIntent(context, senderAccountUUID, 2));
                                    replyIntent.putExtra("NotificationId", sms.get_id());
                                    sms.getNotificationBuilder(context).setGroup("PriorityGroupKey")
                                            .setPriorityText("Personal").soundVibrateAll()
                                            .setContentIntentWithMainStack(context, notificationLaunchIntent, null)
                                            .addMarkAsReadActionIntent(markReadIntent)
                                            .addActionIntentWithMainActivity(context, replyIntent, R.drawable.ic_reply , "Reply")
                                            .show();

                                } else if (sms.getProbability() >= ShortSms.getPriorityThreshold(context)) {

                                    // An account id is required because the content intent looks
                                    // up the account's UUID. Without one, nothing is shown and
                                    // only an exception is logged.
                                    if(sms.getAccountId() > 0) {
                                        Intent notImpBtnIntent = new Intent(context, WalnutService.class);
                                        notImpBtnIntent.setAction("walnut.service.SmsSetAsNonPriority");
                                        notImpBtnIntent.putExtra("smsUUID", sms.getSmsUUID());

                                        Intent mainIntent = new Intent(context, MainActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mainIntent.putExtra("TabName", "inbox");

                                        sms.getNotificationBuilder(context).setGroup("PriorityGroupKey")
                                                .setPriorityText("Important").soundVibrateAll()
                                                .setContentIntentWithMainStack(context, SmsSenderActivity.launchIntent(context, dbhelper.getAccountById(sms.getAccountId()).getUuid(), 2), null)
                                                .addMarkAsReadActionIntent(markReadIntent)
                                                .addActionIntentService(notImpBtnIntent, R.drawable.ic_action_work , "Not Important")
                                                .show();
                                    } else {
                                        Log.e(TAG, "Parsed SMS without Account Id " + sms);
                                        Crashlytics.logException(new Exception());
                                    }

                                } else if (sms.getProbability() >= ShortSms.getSpamThreshold(context) && SmsUtil.shouldShowLowPriorityNotification(context)) {

                                    Intent priorityBtnIntent = new Intent(context, WalnutService.class);
                                    priorityBtnIntent.setAction("walnut.service.SmsSetAsPriority");
                                    priorityBtnIntent.putExtra("smsUUID", sms.getSmsUUID());

                                    Intent spamBtnIntent = new Intent(context, WalnutService.class);
                                    spamBtnIntent.setAction("walnut.service.SmsSetAsSpam");
                                    spamBtnIntent.putExtra("smsUUID", sms.getSmsUUID());

                                    if(sms.getAccountId() > 0) {
                                        ShortSms.NotificationBuilder builder = sms.getNotificationBuilder(context).setGroup("LowPriorityGroupKey")
                                                .addMarkAsReadActionIntent(markReadIntent)
                                                .addActionIntentService(priorityBtnIntent, R.drawable.ic_star_fill, "Important")
                                                .addActionIntentService(spamBtnIntent, R.drawable.ic_thumb_down, "Spam");

                                        builder.setContentIntentWithMainStack(context, SmsSenderActivity.launchIntent(context, dbhelper.getAccountById(sms.getAccountId()).getUuid(), 2), null);

                                        builder.show();
                                    } else {
                                        Log.e(TAG, "Parsed SMS without Account Id " + sms);
                                        Crashlytics.logException(new Exception());
                                    }

                                } else if (sms.getProbability() < ShortSms.getSpamThreshold(context) && SmsUtil.shouldShowSpamNotification(context)) {

                                    if(sms.getAccountId() > 0) {
                                        Intent dontShowBtnIntent = new Intent(context, WalnutService.class);
                                        dontShowBtnIntent.setAction("walnut.service.SmsSpamDontShow");
                                        dontShowBtnIntent.putExtra("smsUUID", sms.getSmsUUID());

                                        ShortSms.NotificationBuilder builder = sms.getNotificationBuilder(context).setGroup("SpamGroupKey")
                                                .setPriorityText("Spam")
                                                .addMarkAsReadActionIntent(markReadIntent)
                                                .addActionIntentService(dontShowBtnIntent, R.drawable.ic_thumb_up, "Don't Show");


                                        // When the builder reports more than one pending
                                        // notification, tapping opens the spam list. A single one
                                        // opens the sender, with the spam list as the parent.
                                        if (builder.cnt > 1) {
                                            builder.setContentIntentWithMainStack(context, SmsSpamActivity.launchIntent(context), null);
                                        } else {
                                            builder.setContentIntentWithMainStack(context, SmsSenderActivity.launchIntent(context, dbhelper.getAccountById(sms.getAccountId()).getUuid(), 0), SmsSpamActivity.launchIntent(context));
                                        }
                                        builder.show();
                                    } else {
                                        Log.e(TAG, "Parsed SMS without Account Id " + sms);
                                        Crashlytics.logException(new Exception());
                                    }
                                }

                                WalnutApp.broadcastNewSmsUpdate(localBroadcastManager, sms);
                            } else { //not default

                                if(sms instanceof OtpShortSms && ((OtpShortSms)sms).isWalnutOtp()){
                                    WalnutApp.broadcastWalnutOtp(localBroadcastManager, (OtpShortSms)sms);
                                    sp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();
                                    skipFinishing = true;
                                    // Skips the spam counting for this SMS and moves to the next
                                    // one. skipFinishing keeps the service alive for the OTP
                                    // listener.
                                    continue;
                                }

                                //Count spam received while walnut is not the default SMS app
                                if(!sms.isBlacklisted() && !SmsUtil.isDefaultSmsApp(context)) {
                                    ParseSms.setProbability(context, shortSms);

                                    if( shortSms.getProbability() <= ShortSms.getSpamThreshold(context)) {
                                        int count = sp.getInt("Pref-NonDefaultSpamCount", 0);
                                        // This counter advances for every counted spam,
                                        // independently of the warning preference.
                                        sp.edit().putInt("Pref-NonDefaultSpamCount", ++count).apply();

                                        int SpamAlertCount = sp.getInt("Pref-SpamAlertCount", 1);
                                        if(sp.getBoolean("Pref-showSpamNotificationWarning", true)) {
                                            // Warnings appear only on the 1st, 2nd, 10th, 25th and
                                            // 40th counted spam. The counter advances only while
                                            // the warning preference is on, so turning it off
                                            // freezes the count.
                                            if (SpamAlertCount == 1 || SpamAlertCount == 2 || SpamAlertCount == 10 || SpamAlertCount == 25 || SpamAlertCount == 40) {
                                                showSpamAlertNotification(shortSms.getNumber());
                                            }
                                            SpamAlertCount++;
                                            sp.edit().putInt("Pref-SpamAlertCount", SpamAlertCount).apply();
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                // Only reached when the intent carried an SMS; an intent with no SMS skips the
                // alarm setup.
                setupAlarmIfNotSet();
            }
            // When a listener or search took over, stopping and the refresh are left to it;
            // otherwise this start stops here.
            if (!skipFinishing) {
                sp.edit().putBoolean("Pref-NeedsRefresh", true).apply();
                WalnutApp.broadcastUpdate(localBroadcastManager);
                stopSelf(startId);
            }
            Log.i(TAG, "##### Completed service @ "+SystemClock.elapsedRealtime());

            // Always released at the end, including when skipFinishing left the service running.
            SmsBroadcastReceiver.completeWakefulIntent(intent);
        }


    } //handler

}
