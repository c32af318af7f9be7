/*
 * Runs the background syncs for payment cards, payment transactions, and groups with their split
 * transactions, against the backend API client and the local database. The static helpers put an
 * action and extras on an Intent and start the service. onStartCommand turns each Intent into a
 * Message on one background HandlerThread, so syncs run one at a time in arrival order. The card
 * and payment syncs first push locally modified records, then every sync pulls server changes
 * since a last-sync time kept in default SharedPreferences and reports progress through
 * LocalBroadcastManager. Each handled request ends with stopSelf(startId), and onDestroy queues
 * EXIT to stop the looper.
 */
package com.evdevio.walnut.app.payments;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBalance;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroupInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroups;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstrument;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstruments;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPersonBalances;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransaction;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransactions;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransactionsPaging;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PaymentService extends Service {
    private static final String TAG = PaymentService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();
    /**
     * Created in onCreate on its own background looper. Every sync request is posted here, so
     * onStartCommand returns at once while the network and database work runs off the main thread.
     */
    private PaymentServiceHandler mServiceHandler;
    private CompositeDisposable mDisposable;

    private SharedPreferences mSp;
    private LocalBroadcastManager mLocalBroadcastManager;
    private DBHelper mDBHelper;

    /**
     * isFirstFetch reaches getGroupTransactions. There, true keeps new split transactions from
     * setting the group's flag bit 1 and refetchGroups.
     */
    public static void startServiceToSyncGroups(Context context, boolean isFirstFetch) {
        Intent intent = new Intent(context, PaymentService.class);
        intent.setAction("walnut.payment.service.SYNC_GROUPS");
        intent.putExtra("isFirstFetch", isFirstFetch);
        context.startService(intent);
    }

    /**
     * tagValue is only echoed back in the broadcastUpdatePayments calls of this run. isFirstFetch
     * true wipes local payment transactions and downloads from time 0.
     */
    public static void startServiceToSyncPayments(Context context, String tagValue, boolean isFirstFetch) {
        Intent intent = new Intent(context, PaymentService.class);
        intent.setAction("walnut.payment.service.SYNC_PAYMENTS");
        intent.putExtra("TagValue", tagValue);
        intent.putExtra("isFirstFetch", isFirstFetch);
        context.startService(intent);
    }

    /**
     * The parameter is named isFullFetch but is stored under the same "isFirstFetch" extra that
     * syncCards reads. True clears the payment tables and restarts card sync from time 0.
     */
    public static void startServiceToSyncCards(Context context,boolean isFullFetch) {
        Intent intent = new Intent(context, PaymentService.class);
        intent.setAction("walnut.payment.service.SYNC_CARDS");
        intent.putExtra("isFirstFetch",isFullFetch);
        context.startService(intent);
    }
    @Override
    public void onCreate() {
        Log.p(TAG, "---- onCreate ---- ");
        super.onCreate();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mDisposable = new CompositeDisposable();

        // A dedicated HandlerThread at background priority serializes all syncs. A request that
        // arrives while another runs waits until the first handleMessage call returns.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new PaymentServiceHandler(serviceLooper, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.p(TAG, "----- Service starting - startId : " + startId);
        // Starts with no Intent or no action, and unknown actions further down, are never queued,
        // so no stopSelf call is made for their startId.
        if(intent == null || intent.getAction() == null) {
            Log.p(TAG, "Null Intent or Action");
            return START_NOT_STICKY;
        }
        Log.p(TAG, "-------onStartCommand ------ " + intent.getAction());

        // arg1 carries startId so the handler can call stopSelf(startId) for exactly this request.
        // stopSelf(int) only stops the service when the id is the latest one received, so a newer
        // queued request keeps the service alive.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;

        if(intent.getAction().equals("walnut.payment.service.SYNC_GROUPS")) {
            msg.what = PaymentServiceHandler.SYNC_GROUPS;
            mServiceHandler.sendMessage(msg);
            // START_REDELIVER_INTENT asks the system to restart the service with this same Intent
            // if the process dies before stopSelf(startId) is called, so an interrupted sync is
            // run again.
            return START_REDELIVER_INTENT;
        }

        if(intent.getAction().equals("walnut.payment.service.SYNC_PAYMENTS")) {
            msg.what = PaymentServiceHandler.SYNC_PAYMENTS;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        }

        if(intent.getAction().equals("walnut.payment.service.SYNC_CARDS")) {
            msg.what = PaymentServiceHandler.SYNC_CARDS;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.p(TAG, "Service destroyed");
        super.onDestroy();
        // EXIT goes to the back of the queue, so sync messages already queued are handled before
        // the looper quits.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = PaymentServiceHandler.EXIT;
        mServiceHandler.sendMessage(msg);
        if (!mDisposable.isDisposed()) mDisposable.dispose();
    }

    /**
     * Has no methods. onBind hands it out only as a handle, and all work is requested through
     * start Intents.
     */
    public class LocalBinder extends Binder {}


    private class PaymentServiceHandler extends Handler {
        private final String TAG = PaymentServiceHandler.class.getSimpleName();
        private static final int SYNC_GROUPS = 2;
        private static final int SYNC_PAYMENTS = 3;
        private static final int SYNC_CARDS = 4;
        private static final int EXIT = 99;

        private PaymentService service;

        public PaymentServiceHandler(Looper looper, PaymentService service) {
            super(looper);
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the background looper. Each sync case blocks on network calls until it
            // finishes, and EXIT quits the looper so the thread can end.
            switch (msg.what) {
                case EXIT : {
                    getLooper().quit();
                    break;
                }
                case SYNC_GROUPS: {
                    syncGroups(msg.arg1, (Intent) msg.obj);
                    break;
                }
                case SYNC_PAYMENTS: {
                    syncPayments(msg.arg1, (Intent) msg.obj);
                    break;
                }
                case SYNC_CARDS: {
                    syncCards(msg.arg1, (Intent) msg.obj);
                    break;
                }

            }
        }

        /**
         * Two-way card sync: it uploads every card from getModifiedCards, then downloads the cards
         * changed since paymentCardsTime. If an upload throws, the catch skips the download, so
         * the last-sync time is not advanced and the next run lists from the same point.
         */
        private void syncCards(int startId, Intent intent) {
            boolean isFirstFetch = intent.getBooleanExtra("isFirstFetch", false);
            // A full fetch clears the payment tables and zeroes paymentCardsTime, so the list
            // request below asks for everything from time 0.
            if (isFirstFetch){
                DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
                dbHelper.cleanPaymentTables();
                mSp.edit().putLong("paymentCardsTime", 0L ).apply();
            }

            try {
                DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
                ArrayList<Instrument> cardsToUpdate = dbHelper.getModifiedCards();
                Walnut walnutApiService = WalnutApp.getInstance().getPaymentWalnutApiService();
                // prefs is the same default preferences file as mSp, so the zero written above is
                // read back here.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PaymentService.this);
                String deviceUuid = prefs.getString("Pref-Device-Uuid", null);
                WalnutMPaymentInstrument serverCardDetails = null;
                if (cardsToUpdate != null) {
                    Log.i(TAG, "backing up cards size " + cardsToUpdate.size());
                    // Cards are uploaded one at a time. Each card is marked backed up only after
                    // its own add call returns, so if a later call throws, the cards already sent
                    // stay marked and the rest do not.
                    for (Instrument instrument : cardsToUpdate) {
                        WalnutMPaymentInstrument walnutMPaymentInstrument = instrument.toWalnutMPaymentInstrument();
                        walnutMPaymentInstrument.setDeviceUuid(deviceUuid);
                        serverCardDetails = walnutApiService
                                .payment()
                                .instrument()
                                .add(walnutMPaymentInstrument).execute();
                        // A null fast-fund value leaves the local setting unchanged. The four
                        // flags below instead turn a null from the server into false; for example,
                        // a missing getSendDefault() stores sendDefault as false.
                        if (serverCardDetails.getFastFundEnabled()!=null)
                            instrument.setFastFundsEnabled(serverCardDetails.getFastFundEnabled());
                        
                        instrument.setSendDefault(serverCardDetails.getSendDefault()!=null?serverCardDetails.getSendDefault():false);
                        instrument.setReceiveDefault(serverCardDetails.getReceiveDefault()!=null?serverCardDetails.getReceiveDefault():false);
                        instrument.setSendEnabled(serverCardDetails.getEnabledForMoneysend()!=null?serverCardDetails.getEnabledForMoneysend():false);
                        instrument.setReceiveEnabled(serverCardDetails.getEnabledForMoneyreceive()!=null?serverCardDetails.getEnabledForMoneyreceive():false);
                        dbHelper.markBackedUpCard(instrument);
                    }
                }

                long lastSyncTime = prefs.getLong("paymentCardsTime", 0L);
                WalnutMPaymentInstruments serverCards = null;
                Log.d(TAG, "Getting card updates for LST " + lastSyncTime);
                serverCards = walnutApiService.payment().instrument().list(deviceUuid, lastSyncTime).execute();
                if (serverCards != null && serverCards.getInstruments() != null) {
                    // When the server sets reload, every local card is deleted before this batch
                    // is applied. Only the batch's non-deleted cards remain afterwards.
                    if (serverCards.getReload()) {
                        dbHelper.deleteAllCards();
                    }
                    for (WalnutMPaymentInstrument walnutMPaymentInstrument : serverCards.getInstruments()) {
                        Instrument instrument = Instrument.newInstanceFromWalnutPaymentInstrument(dbHelper, walnutMPaymentInstrument);
                        // Entries flagged deleted are removed by UUID instead of stored; all
                        // others are inserted or updated.
                        if (!instrument.isDeleted())
                            dbHelper.addOrUpdateCardDetails(instrument);
                        else
                            dbHelper.deleteCardByUUID(instrument.getUUID());
                    }
                    Log.d(TAG, "Setting lastSync to " + serverCards.getLastSyncTime());
                    // Saved only after the whole batch is applied, and only when the reply had an
                    // instrument list. It becomes the lastSyncTime of the next list call.
                    prefs.edit().putLong("paymentCardsTime", serverCards.getLastSyncTime()).apply();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            finally {
                // Runs on every path out of the try, so this request's startId is released even
                // after a failure.
                service.stopSelf(startId);
            }
        }

        /**
         * Two-phase payment sync. It uploads locally modified payment transactions and, only if
         * that phase hits none of the caught exceptions, pages through server changes since
         * paymentTxnTime. Both phases stop early if the signed-in number captured at the start
         * changes. Results go out through broadcastUpdatePayments with code 1 for success or 2 for
         * failure, tagged with tagValue.
         */
        private void syncPayments(int startId, Intent intent) {
            String tagValue = null;
            // While Otp verification is pending, nothing is synced and the request is released at
            // once.
            if (Otp.isVerificationRequired(PaymentService.this)){
                service.stopSelf(startId);
                return ;
            }
            tagValue = intent.getStringExtra("TagValue");
            boolean isFirstFetch = intent.getBooleanExtra("isFirstFetch", false);
            // A full fetch wipes the payment transactions and resets paymentTxnTime to 0, so the
            // download below starts from the beginning.
            if (isFirstFetch){
                mDBHelper.deleteAllPaymentTransactions();
                mSp.edit().putLong("paymentTxnTime", 0L).apply();
            }

            String deviceUuid = mSp.getString("Pref-Device-Uuid", null);
            // Captured once. The loops below compare it with the current Otp.getSelf() before each
            // call and stop on a null self or a different number.
            String number = Otp.getSelf().number;
            Walnut walnutApiService = WalnutApp.getInstance().getPaymentWalnutApiService();

            //first backup modify_payment_txns to server
            boolean doNotFetchServerTxs = false;
            ArrayList<PaymentTransaction> uploadWaitList = mDBHelper.getModifiedPaymentTxns(true);
            // With an empty list, the whole upload phase is skipped, including the status reset in
            // its finally block.
            if (uploadWaitList.size() > 0) {
                try {

                    for (PaymentTransaction ft : uploadWaitList) {
                        // On a mismatch the loop breaks, and the remaining entries are neither
                        // uploaded nor marked backed up.
                        if (Otp.getSelf()!= null &&
                                TextUtils.equals(number, Otp.getSelf().number)){
                            WalnutMUPIPaymentTransaction walnutPaymentTxn = ft.toWalnutMPaymentTransaction(PaymentService.this);
                            walnutPaymentTxn.setDeviceUuid(deviceUuid);
                            walnutPaymentTxn.setUpiDeviceId(UPIUtil.getDeviceId(PaymentService.this));
                            Log.p(TAG, "Setting UPIDeviceId " + UPIUtil.getDeviceId(PaymentService.this));
                            Log.p(TAG, "Backing up Payment Txn " + walnutPaymentTxn.toPrettyString());
                            // The add call returns the server's copy of the transaction; only its
                            // first element is used.
                            WalnutMUPIPaymentTransactions walnutMTransactions = walnutApiService.upi().transactionAdd(walnutPaymentTxn).execute();
                            if (walnutMTransactions!=null) {
                                Log.p(TAG, "Returning server txn " + walnutMTransactions.toPrettyString());
                            } else {
                                Log.p(TAG, "Returning server txn NULL");
                            }

                            if (walnutMTransactions!=null && walnutMTransactions.getTransactions()!=null && walnutMTransactions.getTransactions().size()>0) {
                                WalnutMUPIPaymentTransaction serverPaymentTxn = walnutMTransactions.getTransactions().get(0);
                                ft.setTxnStatus(PaymentTransaction.serverStatusToStatus(serverPaymentTxn.getStatus()));
                                ft.setTxnStatusMsgJson(serverPaymentTxn.getStatusMessageJson());
                                // completionDate is multiplied by 1000 for endTime, so 1500
                                // becomes 1500000. A null date leaves endTime unchanged.
                                if (serverPaymentTxn.getCompletionDate() != null) ft.setEndTime(serverPaymentTxn.getCompletionDate() * 1000L);
                                ft.setReceiverBank(serverPaymentTxn.getReceiverBank());
                                ft.setReceiverLastDigits(serverPaymentTxn.getReceiverLast4Digits());
                                if (serverPaymentTxn.getUpiRrn() != null) {
                                    ft.setNetworkReferenceId(serverPaymentTxn.getUpiRrn());
                                }
                                Log.p(TAG, "uploadTxnTask :: WalnutStmtUUID : " + ft.getWalnutStmtUUID() + " status : " + ft.getTxnStatus());
                                // 5: completed
                                if (!TextUtils.isEmpty(ft.getWalnutStmtUUID()) && ft.getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED) {
                                    Statement statement = mDBHelper.getStatementByUUID(ft.getWalnutStmtUUID());
                                    if (statement != null) {
                                        Log.p(TAG, "paid : " + statement.isPaid() + " stmtAmount : " + statement.getAmount() + " totalAmount : " + statement.readLinkedPaymentTxns(mDBHelper));
                                        // The statement becomes paid once the sum from
                                        // readLinkedPaymentTxns reaches its amount. For example,
                                        // amount 500 with linked payments of 300 and 200 gives 500
                                        // >= 500. A statement already paid is left alone.
                                        if (!statement.isPaid() && statement.readLinkedPaymentTxns(mDBHelper) >= statement.getAmount()) {
                                            statement.setPaid(true);
                                            mDBHelper.updateStatementFlags(statement);
                                        }
                                    }
                                }

                                // 8: expired, 3: rejected
                                if (ft.getTxnStatus() != 8 && ft.getTxnStatus() != 3) {
                                    // Pref-ReadPaymentTransactionsTime only moves forward. With
                                    // 100 stored, an updateDate of 150 replaces it and 90 does
                                    // not.
                                    long preferenceTime = mSp.getLong("Pref-ReadPaymentTransactionsTime", 0L);
                                    if (walnutMTransactions.getTransactions().get(0).getUpdateDate() != null && preferenceTime < walnutMTransactions.getTransactions().get(0).getUpdateDate()) {
                                        mSp.edit().putLong("Pref-ReadPaymentTransactionsTime", walnutMTransactions.getTransactions().get(0).getUpdateDate()).apply();
                                    }
                                }
                            } else {
                                Log.e("asd", "pull success being written >>>>>>>>>>>>>>> ");
                                // A null or empty reply gives no server copy, so the entry gets
                                // TXN_PULL_SUCCEEDED and is still marked backed up below.
                                ft.setTxnStatus(PaymentTransaction.TXN_PULL_SUCCEEDED);
                            }
                            // Each processed entry is stored as backed up, with the status set
                            // above, before the next one is sent.
                            mDBHelper.markBackedUpPaymentTxn(ft);
                        } else {
                            break;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(e);
                    Log.p(TAG, "ex : " + e);
                    // Every caught failure sends an error broadcast with code 2 and sets
                    // doNotFetchServerTxs, which skips the download phase for this run.
                    WalnutApp.broadcastUpdatePayments(mLocalBroadcastManager, tagValue, 2, "Error fetching Transaction update", 0);
                    doNotFetchServerTxs = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.p(TAG, "ex : " + e);
                    WalnutApp.broadcastUpdatePayments(mLocalBroadcastManager, tagValue, 2, "Error fetching Transaction update", 0);
                    doNotFetchServerTxs = true;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Log.p(TAG, "ex : " + e);
                    WalnutApp.broadcastUpdatePayments(mLocalBroadcastManager, tagValue, 2, "Error fetching Transaction update", 0);
                    doNotFetchServerTxs = true;
                } finally {
                    Log.p(TAG, "in finally : ");
                    // 2: still waiting for upload, reset to 1
                    for (PaymentTransaction ft : uploadWaitList) {
                        // Checked for every entry in the list, including ones the loop never
                        // reached after a break or exception. Only entries still at status 2 are
                        // written back through updatePayTxnStatus.
                        if (ft.getTxnStatus() == 2) {
                            ft.setTxnStatus(PaymentTransaction.TXN_PULL_SUCCEEDED);
                            mDBHelper.updatePayTxnStatus(ft);
                        }
                    }
                }
            }

            // Stops here after an upload failure; the early return still releases startId.
            if (doNotFetchServerTxs) {
                service.stopSelf(startId);
                return;
            }

            // Signals that the download has started. The matching false broadcast is sent after
            // the first stored transaction and again after each page with transactions.
            WalnutApp.broadcastUpdatingPayments(LocalBroadcastManager.getInstance(PaymentService.this), true);
            // Read once and reused for every page request, while paymentTxnTime is rewritten after
            // each page. Paging moves forward through the two cursors instead.
            long lastUpdateTime = mSp.getLong("paymentTxnTime", 0L);
            try {

                    Log.p(TAG, "Last Sync time before fetching txns " + lastUpdateTime);
                    // Both cursors are empty for the first page and are replaced by the values
                    // each page returns.
                    String upiCursor = "";
                    String paynimoCursor = "";
                    WalnutMUPIPaymentTransactionsPaging serverTxnPage = null;
                    int downloadTxnSize = 0;
                    boolean clearNotificationFlag = true;
                    while (Otp.getSelf()!= null &&
                            TextUtils.equals(number, Otp.getSelf().number)) {
                            serverTxnPage = walnutApiService.upi().gettransactions(upiCursor,paynimoCursor,deviceUuid, lastUpdateTime).execute();
                            if (serverTxnPage != null) {
                                Log.e(TAG, ">>>>> more : "+serverTxnPage.getMore()+" paynimoCursor :"+serverTxnPage.getPaynimoCursor()+" upiCursor :"+serverTxnPage.getUpiCursor()+" reload : " + serverTxnPage.getReload() + " lastSyncTime : " + serverTxnPage.getLastSyncTime());
                                // When a page sets reload, all local payment transactions are
                                // deleted before that page's entries are applied.
                                if (serverTxnPage.getReload()) {
                                    mDBHelper.deleteAllPaymentTransactions();
                                }

                                if (serverTxnPage.getTransactions() != null) {
                                    // Counts every entry on the page, including unknown-type and
                                    // deleted ones. Pages of 50 and 20 give 70 in the final
                                    // broadcast.
                                    downloadTxnSize += serverTxnPage.getTransactions().size();
                                    for (WalnutMUPIPaymentTransaction walnutPaymentTxn : serverTxnPage.getTransactions()) {
                                        PaymentTransaction paymentTxn = PaymentTransaction.newInstanceFromWalnutPaymentTxn(walnutPaymentTxn);
                                        // 0: unknown type
                                        if (paymentTxn.getTxnType() == 0)
                                            continue;
                                        // Deleted server entries are removed by UUID. All others
                                        // are upserted, then checked against their linked
                                        // statement the same way as in the upload phase.
                                        if (paymentTxn.isDeleted()) {
                                            mDBHelper.deletePaymentTxn(paymentTxn.getUUID());
                                        } else {
                                            mDBHelper.addOrUpdatePaymentTransaction(paymentTxn);
                                            if (!TextUtils.isEmpty(paymentTxn.getWalnutStmtUUID()) && paymentTxn.getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED) {
                                                Statement statement = mDBHelper.getStatementByUUID(paymentTxn.getWalnutStmtUUID());
                                                if (statement != null && !statement.isPaid()) {
                                                    double stmtAmount = statement.getAmount();
                                                    double totalAmount = statement.readLinkedPaymentTxns(mDBHelper);
                                                    if (totalAmount >= stmtAmount) {
                                                        Log.p(TAG, "paid : " + statement.isPaid() + " stmtAmount : " + stmtAmount + " totalAmount : " + totalAmount);
                                                        statement.setPaid(true);
                                                        mDBHelper.updateStatementFlags(statement);
                                                    }
                                                }
                                            }
                                            if (paymentTxn.getTxnStatus() != 8 && paymentTxn.getTxnStatus() != 3) {
                                                // Same forward-only rule as the read time: the
                                                // unread time keeps the newest updateDate seen.
                                                if (mSp.getLong("Pref-UnreadPaymentTransactionsTime", 0L) < walnutPaymentTxn.getUpdateDate()) {
                                                    mSp.edit().putLong("Pref-UnreadPaymentTransactionsTime", walnutPaymentTxn.getUpdateDate()).apply();
                                                }
                                                // The unread count grows only on incremental syncs,
                                                // where lastUpdateTime is not 0, and only when
                                                // isUPICollectToMe is true; a stored 3 becomes 4. A
                                                // fetch from time 0 adds nothing.
                                                if (lastUpdateTime != 0 && paymentTxn.isUPICollectToMe()) {
                                                    long count = mSp.getLong("Pref-UnreadPaymentTransactionsCount", 0L);
                                                    count++;
                                                    Log.p(TAG, "unreadCount updating to " + count);
                                                    mSp.edit().putLong("Pref-UnreadPaymentTransactionsCount", count).apply();
                                                }
                                            }
                                            // clearNotificationFlag makes this broadcast fire once
                                            // per run, for the first stored transaction.
                                            if (clearNotificationFlag) {
                                                WalnutApp.broadcastUpdatingPayments(PaymentService.this.mLocalBroadcastManager, false);
                                                clearNotificationFlag = false;
                                            }
                                        }
                                    }
                                    WalnutApp.broadcastUpdatingPayments(PaymentService.this.mLocalBroadcastManager, false);
                                }

                                // Saved after each page, so a run that stops between pages leaves
                                // the last completed page's time for the next run's requests.
                                mSp.edit().putLong("paymentTxnTime", serverTxnPage.getLastSyncTime()).apply();
                                Log.p(TAG, "Returned Last Sync time after fetching txns " + serverTxnPage.getLastSyncTime());
                                upiCursor = serverTxnPage.getUpiCursor();
                                paynimoCursor = serverTxnPage.getPaynimoCursor();
                            }

                            // Paging ends on a null page, when getMore is false, or once Otp
                            // verification becomes required. The while condition also ends it when
                            // the number changes.
                            if (serverTxnPage == null || !serverTxnPage.getMore() || Otp.isVerificationRequired(PaymentService.this)) {
                                break;
                            }
                    }

                    // If verification became required during the sync, the payment tables are
                    // cleared and paymentTxnTime reset to 0, so the next download starts from time
                    // 0.
                    if (Otp.isVerificationRequired(PaymentService.this)){
                        mDBHelper.cleanPaymentTables();
                        mSp.edit().putLong("paymentTxnTime", 0L).apply();
                    }

                    // Success broadcast with code 1 and the total entry count. It is also reached
                    // when the loop stopped because the number changed.
                    WalnutApp.broadcastUpdatePayments(PaymentService.this.mLocalBroadcastManager, tagValue, 1, null, downloadTxnSize);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // Download failures broadcast code 2 with no message and a count of 0. Pages
                // already applied stay applied, and their sync time stays saved.
                WalnutApp.broadcastUpdatePayments(PaymentService.this.mLocalBroadcastManager, tagValue, 2, null, 0);
            } catch (IOException e) {
                e.printStackTrace();
                WalnutApp.broadcastUpdatePayments(PaymentService.this.mLocalBroadcastManager, tagValue, 2, null, 0);
            } catch (SecurityException e) {
                e.printStackTrace();
                WalnutApp.broadcastUpdatePayments(PaymentService.this.mLocalBroadcastManager, tagValue, 2, null, 0);
            } finally {
                service.stopSelf(startId);
            }
        }

        /**
         * Pulls groups changed since Pref-LST-Get-Groups, applies deletions, updates and additions
         * to the database, then fetches transactions for each updated or added group.
         * Pref-GroupsFetchStatus is 2 while running, 3 when the reply is null or the number
         * changed, and 1 after a successful pass.
         */
        private void syncGroups(int startId, Intent intent) {
            boolean isFirstFetch =intent.getBooleanExtra("isFirstFetch", false);
            if (Otp.isVerificationRequired(service)){
                service.stopSelf(startId);
                return ;
            }
            String deviceUuid = mSp.getString("Pref-Device-Uuid", null);
            String number = Otp.getSelf().number;
            // Groups use getWalnutApiService rather than the payment client that the other two
            // syncs use.
            Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();

            mSp.edit().putInt("Pref-GroupsFetchStatus", 2).apply();
            WalnutApp.broadcastUpdatingGroup(mLocalBroadcastManager, null);
            try {
                long lastSyncTime = mSp.getLong("Pref-LST-Get-Groups", 0L);
                Log.d(TAG, "doInBackground getGroupsTask lastSyncTime" + lastSyncTime);

                //--------------get Groups api------------------
                WalnutMGroups walnutServerGroups = walnutApiService.groups().get(deviceUuid, lastSyncTime).execute();
                // A null reply or a changed number counts as failure: status 3 is saved and the
                // stored group sync time is left as it was.
                if (walnutServerGroups == null || Otp.getSelf()== null ||
                        !TextUtils.equals(number, Otp.getSelf().number)){
                    Log.e(TAG, "Error fetching groups");
                    mSp.edit().putInt("Pref-GroupsFetchStatus", 3).apply();
                }else{
                    ArrayList<Group> groupsToUpdate =  new ArrayList<>();
                    if (walnutServerGroups.getGroups()!=null && walnutServerGroups.getGroups().size()>0){
                        Log.d(TAG, "Found "+walnutServerGroups.getGroups().size()+" groups from server");
                        int deletedCount =0,addedCount = 0,updatedCount = 0;
                        for (WalnutMGroup walnutMGroup : walnutServerGroups.getGroups()) {
                            // deletedCount counts every deleted entry from the server, even when
                            // no local row matched.
                            if (walnutMGroup.getDeleted()) {
                                deletedCount++;
                                int deletedRows = mDBHelper.deleteGroupByUUID(walnutMGroup.getUuid());
                                if (deletedRows > 0) {
                                    WalnutApp.broadcastUpdateGroup(mLocalBroadcastManager, false, walnutMGroup.getUuid());
                                    // The group's split transactions are read before they are
                                    // deleted, so their linked transactions can then be unflagged
                                    // as split.
                                    ArrayList<SplitTransaction> splitTransactions = mDBHelper.getSplitTransactionsByGroupUUID(walnutMGroup.getUuid());
                                    mDBHelper.deleteSplitTransactionsByGroupUUID(walnutMGroup.getUuid());
                                    for (SplitTransaction splitTransaction : splitTransactions) {
                                        if (splitTransaction.getTxnUUID() != null)
                                            mDBHelper.updateTransactionSetSplitByUUID(splitTransaction.getTxnUUID(), false);
                                    }
                                }
                                continue;
                            }
                            // local group UUID Match
                            Group group = mDBHelper.getGroupByUUID(walnutMGroup.getUuid());
                            if (group != null) {
                                // replace local only if server copy is newer
                                if (group.getLastSyncTime() < walnutMGroup.getLastUpdatedAt()) {
                                    // Local lastSyncTime 100 with server lastUpdatedAt 120
                                    // replaces the group. With equal times the group is skipped
                                    // and its transactions are not fetched.
                                    updatedCount++;
                                    Log.d(TAG, "Upgrading Group " + walnutMGroup.getName() +
                                            " UUID " + walnutMGroup.getUuid() +
                                            " updatedTime " + walnutMGroup.getLastUpdatedAt());
                                    Group newGroup = Group.newInstanceFromWalnutGroup(PaymentService.this, walnutMGroup);
                                    // An updated group is stored as fetched. A new group below is
                                    // stored as unfetched until getGroupTransactions has made the
                                    // group get call for it.
                                    newGroup.setGroupUnfetched(false);
                                    newGroup = mDBHelper.createOrUpdateGroup(newGroup);
                                    groupsToUpdate.add(newGroup);
                                }else {
                                    Log.i(TAG, "Group already up-to-date UUID " + walnutMGroup.getUuid());
                                }
                            } else {
                                Log.d(TAG, "New Group " + walnutMGroup.getName() + " UUID " + walnutMGroup.getUuid() + " updatedTime " + walnutMGroup.getLastUpdatedAt());
                                group = Group.newInstanceFromWalnutGroup(PaymentService.this, walnutMGroup);
                                // Groups with an empty name are neither stored nor counted.
                                if (!TextUtils.isEmpty(group.getName())) {
                                    // lastSyncTime starts at the creation date, so the group get
                                    // call in getGroupTransactions asks for changes since then.
                                    group.setLastSyncTime(walnutMGroup.getCreationDate());
                                    group.setGroupUnfetched(true);
                                    Group newGroup =mDBHelper.createOrUpdateGroup(group);
                                    groupsToUpdate.add(newGroup);
                                    addedCount++;
                                }
                            }
                        }
                        Log.d(TAG, "In All " + deletedCount + " groups deleted, " + updatedCount + " groups modified and " + addedCount + " groups added");
                        // One broadcastUpdate covers all changes in this batch and is skipped when
                        // nothing changed.
                        if (deletedCount>0 || updatedCount>0 || addedCount>0)WalnutApp.broadcastUpdate(mLocalBroadcastManager);
                    }

                    // Saved before the per-group fetches, whose failures are caught per group and
                    // do not prevent this save.
                    mSp.edit().putLong("Pref-LST-Get-Groups", walnutServerGroups.getLastSyncTime()).apply();
                    Log.d(TAG, "Last sync time saved as " + mSp.getLong("Pref-LST-Get-Groups", -1L));
                    if (groupsToUpdate.size()>0){
                        ArrayList<String> groupsToUpdateUUID=new ArrayList<String>();
                        for (Group addedGroup: groupsToUpdate){
                            groupsToUpdateUUID.add(addedGroup.getUUID());
                        }
                        Log.d(TAG, "Fetching txns for group UUIDS" + groupsToUpdateUUID);
                        // getGroupTransactions re-reads each group from the database by UUID
                        // rather than using these objects.
                        getGroupTransactions(groupsToUpdateUUID, isFirstFetch, number);
                        mSp.edit().putInt("Pref-GroupsFetchStatus", 1).apply();
                        WalnutApp.broadcastUpdateGroup(mLocalBroadcastManager, false, null);
                    }else {
                        mSp.edit().putInt("Pref-GroupsFetchStatus", 1).apply();
                    }
                }

                // Sent on every path that reaches the end of the try, including the failure
                // branch.
                WalnutApp.broadcastUpdateGroup(mLocalBroadcastManager, false, null);

            } catch (IllegalArgumentException e) {
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                Log.e(TAG, "Error Getting groups ", e);
            } catch (IOException e) {
                Log.e(TAG, "Error Getting groups ", e);
            } catch (SecurityException e) {
                Log.e(TAG, "Error Getting groups ", e);
            } catch (java.lang.AssertionError e) {
                Log.e(TAG, "Error Getting groups ", e);
            } finally {
                service.stopSelf(startId);
            }
        }

        /**
         * Fetches each group's details since its stored lastSyncTime and applies its transactions
         * and balances. Each group has its own try, so a failing call is logged and the loop moves
         * on to the next group. The loop stops when the signed-in number changes. A per-group
         * update broadcast is sent in finally, carrying the server sync time when a reply arrived.
         */
        private void getGroupTransactions(ArrayList<String> groupUUIDs, boolean isFirstFetch, String number) {
            String deviceUuid = mSp.getString("Pref-Device-Uuid", null);
            if (groupUUIDs != null && groupUUIDs.size() > 0) {
                Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();
                // Declared outside the loop. Once any group sets it, the nav-drawer update also
                // runs for each later changed group in this call.
                boolean refetchGroups = false;
                for (String groupUUID : groupUUIDs) {
                    if (Otp.getSelf()!= null &&
                            TextUtils.equals(number, Otp.getSelf().number)){
                        Group group  = mDBHelper.getGroupByUUID(groupUUID);
                        if(group != null){
                            WalnutApp.broadcastUpdatingGroup(mLocalBroadcastManager, group.getUUID());
                            WalnutMGroupInfo serverGroup = null;
                            try {
                                Log.d(TAG, "Calling getGroup lastSyncTime " + group.getLastSyncTime() +
                                                " name " + group.getName() +
                                                " UUID " + group.getUUID());
                                serverGroup = walnutApiService.group().get(deviceUuid,  group.getUUID(), group.getLastSyncTime()).execute();
                                // The group is marked fetched as soon as the call returns, before
                                // its reply is checked.
                                group.setGroupUnfetched(false);
                                mDBHelper.updateGroupFlags(group);
                                if(serverGroup != null){
                                    Log.d(TAG, "GetGroup returned lastSyncTime " + serverGroup.getLastSyncTime() +
                                                " name " + group.getName() +
                                                " UUID " + group.getUUID());
                                    // Nothing is applied when the server time equals the stored
                                    // one.
                                    if(serverGroup.getLastSyncTime()!=group.getLastSyncTime()){
                                        List<WalnutMTransaction> txns = serverGroup.getTransactions();
                                        if(txns != null){
                                            if(txns.size() > 0){
                                                for(WalnutMTransaction walnutMTransaction : txns) {
                                                    // getDeleted() is null-checked before unboxing.
                                                    // Deleted entries remove the split transaction by
                                                    // its object UUID.
                                                    if(walnutMTransaction.getDeleted() != null && walnutMTransaction.getDeleted()){
                                                        mDBHelper.deleteSplitTransactionByUUID(walnutMTransaction.getObjUuid());
                                                        continue;
                                                    }

                                                    SplitTransaction splitTransaction = SplitTransaction.newInstanceFromWalnutMTransaction(PaymentService.this, walnutMTransaction);
                                                    SplitTransaction newSplitTransaction = mDBHelper.createOrUpdateSplitTransaction(splitTransaction);

                                                    // The split is upserted first, and the stored copy's
                                                    // getTxnUUID names the transaction to flag as split.
                                                    mDBHelper.updateTransactionSetSplitByUUID(newSplitTransaction.getTxnUUID(), true);
                                                    if(!isFirstFetch){
                                                        // flag 1: new split transaction found
                                                        group.setFlags(group.getFlags() | 1);
                                                        // Bit 1 is ORed into the flags, so 4 becomes 5 and 5
                                                        // stays 5. The flags reach the database through
                                                        // updateGroup below.
                                                        refetchGroups = true;
                                                    }

                                                }
                                            }
                                        }

                                        // Pref-UnreadGroupsTime keeps the largest server sync time
                                        // seen.
                                        long lastSyncTime = mSp.getLong("Pref-UnreadGroupsTime", 0L);
                                        if(serverGroup.getLastSyncTime() > lastSyncTime){
                                            mSp.edit().putLong("Pref-UnreadGroupsTime", serverGroup.getLastSyncTime()).apply();
                                        }

                                        WalnutMPersonBalances p= serverGroup.getCallerBalances();
                                        // Totals and balances are rounded to two decimals before
                                        // storing; convertTo2Decimal passes nulls through.
                                        group.setTotalSpends(convertTo2Decimal(serverGroup.getGroupTotal()));
                                        group.setYourShare(convertTo2Decimal(p.getYourShare()));
                                        group.setYourContribution(convertTo2Decimal(p.getYouContributed()));
                                        group.setYouSettled(convertTo2Decimal(p.getYouSettled()));
                                        group.setYouReceived(convertTo2Decimal(p.getYouReceived()));
                                        group.setYouOwe(convertTo2Decimal(p.getYouOwe()));
                                        if (serverGroup.getMagicBalances()!=null){
                                            for (WalnutMBalance balance:serverGroup.getMagicBalances()){
                                                balance.setAmount(convertTo2Decimal(balance.getAmount()));
                                            }
                                        }
                                        group.setMemberBalances(serverGroup.getMagicBalances());
                                        // Stored with the group so its next get call asks only for
                                        // later changes.
                                        group.setLastSyncTime(serverGroup.getLastSyncTime());
                                        mDBHelper.updateGroup(group);

                                        if(mLocalBroadcastManager != null && refetchGroups)
                                            WalnutApp.getInstance().updateNavDrawerGroups(group);
                                    }
                                }
                            } catch (GoogleJsonResponseException e) {
                                Log.e(TAG, "Error fetching transactions for a group ", e);
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, "Error fetching transactions for a group ", e);
                                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                                Crashlytics.logException(e);
                                Log.e(TAG, "Error Getting groups ", e);
                            } catch (IOException e) {
                                Log.e(TAG, "Error fetching transactions for a group ", e);
                            } catch (SecurityException e) {
                                Log.e(TAG, "Error fetching transactions for a group ", e);
                            } catch (AssertionError e) {
                                Log.e(TAG, "Error fetching transactions for a group ", e);
                            } finally {
                                if(mLocalBroadcastManager != null) {
                                    // Per-group completion broadcast. It carries the server sync
                                    // time only when the get call returned a reply.
                                    if(serverGroup != null)
                                        WalnutApp.broadcastUpdateGroup(mLocalBroadcastManager, false, groupUUID, serverGroup.getLastSyncTime());
                                    else
                                        WalnutApp.broadcastUpdateGroup(mLocalBroadcastManager, false, groupUUID);
                                }
                            }
                        } else {
                            // A UUID with no local group still gets the per-group update
                            // broadcast.
                            WalnutApp.broadcastUpdateGroup(mLocalBroadcastManager, false, groupUUID);
                        }
                    }else{
                        break;
                    }
                }


            }
        }

        /**
         * Scales by 100, rounds with Math.round and scales back. 12.3456 becomes 1234.56, rounds
         * to 1235 and returns 12.35; -1.236 gives -1.24. Null stays null.
         */
        private Double convertTo2Decimal(Double d){
            if (d==null) return null;
            return ((double)Math.round(d * 100))/100;
        }
    }
}
