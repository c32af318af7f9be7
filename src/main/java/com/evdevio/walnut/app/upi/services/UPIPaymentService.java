/*
 * Runs UPI payments and collect requests on a background thread for transactions already stored in
 * the database. Callers use the two static starters, which put a transaction UUID plus either a
 * PIN or an expiry time into an Intent. onStartCommand turns each Intent into a Message for a
 * handler on a HandlerThread; the handler reloads the transaction, picks an account and calls a
 * UPIApi method. The Rx result handlers write the bank response fields and a status with message
 * back to the database, broadcast the transaction UUID locally, start a payment sync and stop the
 * service for that start id. Most subscriptions share one CompositeDisposable that onDestroy
 * disposes, and a final message quits the background looper.
 */
package com.evdevio.walnut.app.upi.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.Components.UPIResponse;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.upi.Components.Vpa;
import com.evdevio.walnut.app.upi.UPIApi;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;
import com.google.gson.Gson;

import io.reactivex.disposables.CompositeDisposable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work is tracked by start id: each message carries the id from onStartCommand, and each path ends
 * in stopSelf with that id, so the service stops only once the most recent start has finished.
 */
public class UPIPaymentService extends Service {
    private static final String TAG = "UPIPaymentService";
    /**
     * The single binder instance that onBind hands to every bound client.
     */
    private final IBinder mBinder = new LocalBinder();

    private WalnutApp mWalnutApp;
    /**
     * Database helper taken from the app instance; both the handler methods and the Rx callbacks
     * read and write through it.
     */
    private DBHelper mDBHelper;

    /**
     * Used to broadcast the transaction UUID inside the app after each status change, so screens
     * can reload that transaction.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Handler on the background looper. It is set in onCreate, and onStartCommand and onDestroy
     * both depend on it being there.
     */
    private UPIPaymentServiceHandler mServiceHandler;
    /**
     * Holds the API subscriptions so onDestroy can cancel them; after dispose, any later add
     * disposes the new subscription at once.
     */
    private CompositeDisposable mDisposable;

    public UPIPaymentService() {
    }

    /**
     * Queues a send for a stored transaction. Only the UUID and the encrypted PIN travel in the
     * Intent, and the handler reloads the transaction from the database, so it must be saved
     * before this call. The action and extra keys must match those read in onStartCommand and
     * sendUPIPayment.
     */
    public static void startServiceToSendUPIPayments(Context context, PaymentTransaction paymentTxn, String encryptedPin){

        Intent upiIntent = new Intent(context, UPIPaymentService.class);
        upiIntent.setAction("walnut.payment.service.SEND_UPI_PAYMENT");
        upiIntent.putExtra("TxnUUID", paymentTxn.getUUID());
        upiIntent.putExtra("EncryptedPin", encryptedPin);

        context.startService(upiIntent);
    }

    /**
     * Queues a collect request. The expiry string is passed unchanged to the collect API call. The
     * action and extra keys must match those read in onStartCommand and requestUPIPayment.
     */
    public static void startServiceToRequestUPIPayments(Context context, PaymentTransaction paymentTxn, String upiCollectExpireTime){

        Intent upiIntent = new Intent(context, UPIPaymentService.class);
        upiIntent.setAction("walnut.payment.service.REQUEST_UPI_PAYMENT");
        upiIntent.putExtra("TxnUUID", paymentTxn.getUUID());
        upiIntent.putExtra("UpiCollectExpireTime", upiCollectExpireTime);

        context.startService(upiIntent);
    }

    @Override
    public void onCreate() {
        Log.p(TAG, "---- onCreate ---- ");
        super.onCreate();

        // App-wide objects are fetched here rather than in the constructor, because a Service has
        // no usable Context until onCreate.
        mWalnutApp = WalnutApp.getInstance();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mDBHelper = mWalnutApp.getDbHelper();

        mDisposable = new CompositeDisposable();

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper serviceLooper = thread.getLooper();
        // The service itself is passed in so the handler can give it to UPIApi as the Context.
        mServiceHandler = new UPIPaymentServiceHandler(serviceLooper, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.p(TAG, "----- Service starting - startId : " + startId);

        // A null Intent or a missing action leaves nothing to dispatch, so it falls through to
        // START_NOT_STICKY.
        if(intent != null && intent.getAction() != null) {
            Log.p(TAG, "-------onStartCommand ------ " + intent.getAction());
            // The start id rides in arg1 and the Intent in obj, so the handler can stop the
            // service for exactly this start once the call finishes.
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;

            // what 1 means send and 2 means request; handleMessage switches on the same numbers,
            // and 99 is kept for quitting the looper.
            if (intent.getAction().equals("walnut.payment.service.SEND_UPI_PAYMENT")) {
                msg.what = 1;
                mServiceHandler.sendMessage(msg);
                // START_REDELIVER_INTENT makes the system deliver this Intent again, PIN included,
                // if the process dies before stopSelf is called for this start id.
                return START_REDELIVER_INTENT;
            } else if (intent.getAction().equals("walnut.payment.service.REQUEST_UPI_PAYMENT")) {
                msg.what = 2;
                mServiceHandler.sendMessage(msg);
                return START_REDELIVER_INTENT;
            }
        } else {
            Log.p(TAG, "Null Intent or Action");
        }
        // Unknown actions and null intents return START_NOT_STICKY, so the system will not restart
        // the service for them.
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

    /**
     * Sets the status on the passed object, builds the message JSON and saves status and message
     * in one DB call. Despite the parameter names, callers pass text already resolved by
     * UPIStrings.get, not keys. For example, a text with a null or empty second text gives a JSON
     * object that holds only the KEY_MESSAGE entry.
     */
    public void updateTxnStatusAndMessage(PaymentTransaction paymentTxn, int txnStatus, String txnMessageKey1, String txnMessageKey2){
        Log.p(TAG, " txnStatus : " + txnStatus + " message : " + txnMessageKey1 + " subMessage : " + txnMessageKey2);
        paymentTxn.setTxnStatus(txnStatus);
        try {
            JSONObject txnStatusMessageJson = new JSONObject();
            txnStatusMessageJson.put(PaymentTransaction.PaymentTxnStatusMessage.KEY_MESSAGE, txnMessageKey1);
            if(!TextUtils.isEmpty(txnMessageKey2))
                txnStatusMessageJson.put(PaymentTransaction.PaymentTxnStatusMessage.KEY_SUB_TEXT, txnMessageKey2);

            paymentTxn.setTxnStatusMessage(txnStatusMessageJson.toString());
        } catch (JSONException ex) {
            // ignored
        }

        // This runs even when building the JSON failed, so the new status is saved together with
        // whatever message the object already held.
        mDBHelper.updatePayTxnStatusAndMsgJson(paymentTxn);

    }

    @Override
    public void onDestroy() {
        Log.p(TAG, "Service destroyed");
        super.onDestroy();

        // Quit is queued behind any pending messages rather than called directly, so messages
        // already in the queue are still handled before the looper stops.
        Message message = mServiceHandler.obtainMessage();
        message.what = 99;
        mServiceHandler.sendMessage(message);
        // Disposing cancels every subscription added to mDisposable, so their result handlers do
        // not run after destruction. Subscriptions never added here, such as the one in
        // merchantRequest, are not affected.
        if(!mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    /**
     * Declares no members, so binding hands clients this handle but gives them no service methods
     * to call.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Runs on the background looper, so starts are dispatched one at a time in arrival order. The
     * API calls it starts report back through Rx callbacks.
     */
    private class UPIPaymentServiceHandler extends Handler {
        private final String TAG = UPIPaymentServiceHandler.class.getSimpleName();
        /**
         * The service is passed to UPIApi as the Context. Being an inner class, the handler also
         * reaches the outer instance's fields directly.
         */
        private UPIPaymentService service;

        public UPIPaymentServiceHandler(Looper looper, UPIPaymentService service) {
            super(looper);
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any what value other than 1, 2 and 99 is ignored.
            switch (msg.what){
                case 1: {
                    sendUPIPayment(msg.arg1, (Intent)msg.obj);
                    break;
                }

                case 2: {
                    requestUPIPayment(msg.arg1,(Intent)msg.obj);
                    break;
                }
                case 99: {
                    // Quitting ends the background thread's loop, and any messages still queued
                    // after this one are dropped.
                    getLooper().quit();
                    break;
                }
            }
        }
        /**
         * Reloads the transaction by UUID and routes it. A bank-account pay is checked first, then
         * a collect the user is paying, and anything else goes to a plain VPA pay. The order
         * matters: a bank-pay transaction goes to bankPay whatever its type.
         */
        private void sendUPIPayment(int serviceStartId, Intent intent) {
            String txnUUID = intent.getStringExtra("TxnUUID");
            String encryptedPin = intent.getStringExtra("EncryptedPin");
            PaymentTransaction paymentTxn = mDBHelper.getPaymentTxnsByUUID(txnUUID);
            if(paymentTxn.isPaymentTypeUPIBankPay())
                bankPay(paymentTxn, encryptedPin, serviceStartId);
            else if(paymentTxn.getTxnType() == PaymentTransaction.TYPE_COLLECT_PAY_FROM_ME)
                collectPay(paymentTxn, encryptedPin, serviceStartId);
            else
                pay(paymentTxn, encryptedPin, serviceStartId);
        }

        private void bankPay(PaymentTransaction txn, String encryptedPin, int serviceStartId){
            UPIAccount account = mDBHelper.getUPIAccountByUUID(txn.getUPIAccountUuid());
            UPIInstrument instrument = mDBHelper.getUPIInstrumentByUUID(txn.getUPIReceiverInstrumentUuid());
            // Without both records there is nothing to send. The exception is reported, and
            // stopping this start id means the service no longer waits on it or redelivers it.
            if(account == null || instrument == null) {
                Crashlytics.logException(new Exception("Missing Account or instrument in bank pay"));
                stopSelf(serviceStartId);
                return;
            }
            Vpa vpa = mDBHelper.getDefaultVpa();

            // Start time for the timing stat, measured up to the response; the error path sends no
            // timing.
            final long startTime = System.currentTimeMillis();
            // The true argument marks a bank-account pay; pay passes false in the same slot.
            mDisposable.add(UPIApi.pay(service, account, txn.getUPISeqNo(), encryptedPin,
                    null, vpa.getVirtualAddress(), instrument.getAccountNumber() + "@" + instrument.getAccountIFSC() + ".ifsc.npci",
                    txn.getFormattedAmount(), txn.getUPINote(), instrument.getName(), true,
                    txn.getMCC(), txn.getRefURL(), txn.getRequestRefUUID()).subscribe(response -> {
                WalnutApp.getInstance().sendTimingStatsHit("UPIPayTime", "BankPay",  (System.currentTimeMillis()-startTime));
                // A null response skips the DB writes, but the broadcast and sync below still run.
                if(response != null) {
                    txn.setNetworkReferenceId(response.bankRRN);
                    txn.setUPIResponse(new Gson().toJson(response));
                    txn.setUPIResponseCode(response.response);
                    txn.setUPIResponseMsg(response.message);
                    txn.setUPIPayeeARN(response.payeeApprovalRef);
                    txn.setUPIPayerARN(response.payerApprovalRef);
                    // Response fields are saved before the status, so they persist even when the
                    // response is neither success nor pending and the status stays as it was.
                    mDBHelper.updateUPINetRefIDAndResponse(txn);
                    if (response.isTrueSuccess()){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_SUCCEEDED,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_success_message"), null);
                        // The stat value is the amount rounded to a whole number; for example,
                        // 149.50 gives 150.
                        WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Success", Math.round(txn.getAmount().doubleValue()));
                    } else if(response.isPending()){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PROCESSING,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_message"),
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_sub_message"));
                    }
                }
                // The service is not stopped here; the onComplete callback does that after this
                // handler.
                WalnutApp.broadcastUpdateUPIPayments(mLocalBroadcastManager, txn.getUUID());
                PaymentService.startServiceToSyncPayments(UPIPaymentService.this, TAG, false);
            }, throwable -> {
                // An ApiErrorException carries a bank response, which is stored just like a normal
                // response before the status is chosen.
                if(throwable instanceof ApiErrorException) {
                    ApiErrorException errorException = (ApiErrorException) throwable;
                    txn.setUPIResponse(new Gson().toJson(errorException.response));
                    txn.setNetworkReferenceId(errorException.response.bankRRN);
                    txn.setUPIResponseCode(errorException.response.response);
                    txn.setUPIResponseMsg(errorException.response.message);
                    txn.setUPIPayeeARN(errorException.response.payeeApprovalRef);
                    txn.setUPIPayerARN(errorException.response.payerApprovalRef);
                    mDBHelper.updateUPINetRefIDAndResponse(txn);
                    // Code W004 keeps the transaction processing and shows the pending texts. W005
                    // and every other code mark it push-failed and send a Failed stat.
                    if(TextUtils.equals(errorException.response.response, "W004")){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PROCESSING,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_message"),
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_sub_message"));
                    } else if(TextUtils.equals(errorException.response.response, "W005")){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Failed", Math.round(txn.getAmount().doubleValue()));
                    } else {
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Failed", Math.round(txn.getAmount().doubleValue()));
                    }
                } else {
                    // Any other throwable has no response to store, so only the failed status and
                    // stat are written.
                    updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                    WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Failed", Math.round(txn.getAmount().doubleValue()));
                }

                WalnutApp.broadcastUpdateUPIPayments(mLocalBroadcastManager, txn.getUUID());
                PaymentService.startServiceToSyncPayments(UPIPaymentService.this, TAG, false);
                // In Rx, onComplete does not follow onError, so the error path has to stop this
                // start itself.
                stopSelf(serviceStartId);
            }, () -> stopSelf(serviceStartId)));
        }

        /**
         * Pays a collect request the user received. It uses the account stored on the transaction
         * when that UUID is non-empty and found, and the default account otherwise; it gives up
         * only when both are missing.
         */
        private void collectPay(PaymentTransaction txn, String encryptedPin, int serviceStartId){
            UPIAccount account = !TextUtils.isEmpty(txn.getUPIAccountUuid())?mDBHelper.getUPIAccountByUUID(txn.getUPIAccountUuid()):null;
            if(account == null){
                Log.p(TAG, " Selected default account ");
                account = mDBHelper.getDefaultUPIAccount();
            }
            if(account == null) {
                Crashlytics.logException(new Exception("Missing Account in collect pay"));
                stopSelf(serviceStartId);
                return;
            }

            final long startTime = System.currentTimeMillis();
            // The two flag arguments depend on whether the transaction is already
            // TXN_PUSH_REJECTED: then "R" and "A" are sent, otherwise "A" and "M". The formatted
            // amount is passed in two separate slots.
            mDisposable.add(UPIApi.collectPay(service, account, txn.getUPISeqNo(), encryptedPin,
                    null, txn.getUPIPayerVpa(), txn.getUPIPayeeVpa(), txn.getFormattedAmount(), txn.getUPINote(),
                    txn.getFormattedAmount(), (txn.getTxnStatus()==PaymentTransaction.TXN_PUSH_REJECTED)?"R":"A",
                    txn.getUPICollectTransLogId(), (txn.getTxnStatus()==PaymentTransaction.TXN_PUSH_REJECTED)?"A":"M").subscribe(response -> {
                WalnutApp.getInstance().sendTimingStatsHit("UPIPayTime", "CollectPay", (System.currentTimeMillis()-startTime));
                // Marked as attempted only on this success path, even when the response is null;
                // the error path leaves the flag unchanged.
                txn.setPaymentAttempted(true);
                if(response != null) {
                    txn.setNetworkReferenceId(response.bankRRN);
                    txn.setUPIResponse(new Gson().toJson(response));
                    txn.setUPIResponseCode(response.response);
                    txn.setUPIResponseMsg(response.message);
                    txn.setUPIPayeeARN(response.payeeApprovalRef);
                    txn.setUPIPayerARN(response.payerApprovalRef);
                    mDBHelper.updateUPINetRefIDAndResponse(txn);
                    if (response.isTrueSuccess()) {
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_SUCCEEDED,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_success_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Success", Math.round(txn.getAmount().doubleValue()));
                    } else if(response.isPending()){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PROCESSING,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_message"),
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_sub_message"));
                    } else if(response.isRejected()){
                        // Unlike pay and bankPay, a rejected response sets TXN_PUSH_REJECTED here,
                        // which also switches the flag arguments on the next attempt.
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PUSH_REJECTED,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Rejected", Math.round(txn.getAmount().doubleValue()));
                    }

                    // Here the broadcast and sync run only for a non-null response.
                    WalnutApp.broadcastUpdateUPIPayments(mLocalBroadcastManager, txn.getUUID());
                    PaymentService.startServiceToSyncPayments(UPIPaymentService.this, TAG, false);
                }
            }, throwable -> {
                if(throwable instanceof ApiErrorException) {
                    ApiErrorException errorException = (ApiErrorException) throwable;
                    txn.setUPIResponse(new Gson().toJson(errorException.response));
                    txn.setNetworkReferenceId(errorException.response.bankRRN);
                    txn.setUPIResponseCode(errorException.response.response);
                    txn.setUPIResponseMsg(errorException.response.message);
                    txn.setUPIPayeeARN(errorException.response.payeeApprovalRef);
                    txn.setUPIPayerARN(errorException.response.payerApprovalRef);
                    mDBHelper.updateUPINetRefIDAndResponse(txn);
                    // Codes map the same way as in bankPay: W004 stays processing, anything else
                    // fails.
                    if(TextUtils.equals(errorException.response.response, "W004")){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PROCESSING,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_message"),
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_sub_message"));
                    } else if(TextUtils.equals(errorException.response.response, "W005")){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Failed", Math.round(txn.getAmount().doubleValue()));
                    } else {
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Failed", Math.round(txn.getAmount().doubleValue()));
                    }
                } else {
                    updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                    WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Failed", Math.round(txn.getAmount().doubleValue()));
                }

                WalnutApp.broadcastUpdateUPIPayments(mLocalBroadcastManager, txn.getUUID());
                PaymentService.startServiceToSyncPayments(UPIPaymentService.this, TAG, false);
                stopSelf(serviceStartId);
            }, () -> stopSelf(serviceStartId)));
        }

        /**
         * Plain VPA-to-VPA pay. It uses only the stored account, with no fallback to a default,
         * and sends the receiver name as the payee name.
         */
        private void pay(PaymentTransaction txn, String encryptedPin, int serviceStartId){

            UPIAccount account = mDBHelper.getUPIAccountByUUID(txn.getUPIAccountUuid());
            // Logs the account UUID alongside the lookup result, so a null account shows up in the
            // logs together with the UUID that was searched.
            Log.p(TAG, "UUID " + txn.getUPIAccountUuid() +  " account " + account);
            if(account == null) {
                Crashlytics.logException(new Exception("Missing Account in pay"));
                stopSelf(serviceStartId);
                return;
            }

            final long startTime = System.currentTimeMillis();
            mDisposable.add(UPIApi.pay(service, account, txn.getUPISeqNo(), encryptedPin,
                    null, txn.getUPIPayerVpa(), txn.getUPIPayeeVpa(), txn.getFormattedAmount(), txn.getUPINote(),
                    txn.getReceiverName(), false,
                    txn.getMCC(), txn.getRefURL(), txn.getRequestRefUUID()).subscribe(response -> {
                WalnutApp.getInstance().sendTimingStatsHit("UPIPayTime", "Pay", (System.currentTimeMillis()-startTime));
                if(response != null) {
                    txn.setUPIResponse(new Gson().toJson(response));
                    txn.setNetworkReferenceId(response.bankRRN);
                    txn.setUPIResponseCode(response.response);
                    txn.setUPIResponseMsg(response.message);
                    txn.setUPIPayeeARN(response.payeeApprovalRef);
                    txn.setUPIPayerARN(response.payerApprovalRef);
                    mDBHelper.updateUPINetRefIDAndResponse(txn);
                    if (response.isTrueSuccess()){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_SUCCEEDED,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_success_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Success", Math.round(txn.getAmount().doubleValue()));
                    } else if(response.isPending()){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PROCESSING,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_message"),
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_sub_message"));
                    }
                }
                WalnutApp.broadcastUpdateUPIPayments(mLocalBroadcastManager, txn.getUUID());
                PaymentService.startServiceToSyncPayments(UPIPaymentService.this, TAG, false);
            }, throwable -> {
                // Error handling matches bankPay; this path stops the start itself because
                // onComplete will not follow.
                if(throwable instanceof ApiErrorException) {
                    ApiErrorException errorException = (ApiErrorException) throwable;
                    txn.setUPIResponse(new Gson().toJson(errorException.response));
                    txn.setNetworkReferenceId(errorException.response.bankRRN);
                    txn.setUPIResponseCode(errorException.response.response);
                    txn.setUPIResponseMsg(errorException.response.message);
                    txn.setUPIPayeeARN(errorException.response.payeeApprovalRef);
                    txn.setUPIPayerARN(errorException.response.payerApprovalRef);
                    mDBHelper.updateUPINetRefIDAndResponse(txn);
                    if(TextUtils.equals(errorException.response.response, "W004")){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PROCESSING,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_message"),
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_pending_sub_message"));
                    } else if(TextUtils.equals(errorException.response.response, "W005")){
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Failed", Math.round(txn.getAmount().doubleValue()));
                    } else {
                        updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Failed", Math.round(txn.getAmount().doubleValue()));
                    }
                } else {
                    updateTxnStatusAndMessage(txn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                    WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Failed", Math.round(txn.getAmount().doubleValue()));
                }

                WalnutApp.broadcastUpdateUPIPayments(mLocalBroadcastManager, txn.getUUID());
                PaymentService.startServiceToSyncPayments(UPIPaymentService.this, TAG, false);
                stopSelf(serviceStartId);
            }, () -> stopSelf(serviceStartId)));
        }

        /**
         * Reloads the transaction for a collect request and requires its stored account, with no
         * fallback to a default. The registration-flow flag sends the merchant collect call when
         * true and the standard collect request otherwise.
         */
        private void requestUPIPayment(int serviceStartId, Intent intent) {
            String txnUUID = intent.getStringExtra("TxnUUID");
            String upiCollectExpireTime = intent.getStringExtra("UpiCollectExpireTime");
            PaymentTransaction paymentTxn = mDBHelper.getPaymentTxnsByUUID(txnUUID);
            UPIAccount account = mDBHelper.getUPIAccountByUUID(paymentTxn.getUPIAccountUuid());
            if(account == null) {
                Crashlytics.logException(new Exception("Missing Account in collect"));
                stopSelf(serviceStartId);
                return;
            }
            Log.p(TAG,"Collect request VA "+paymentTxn.getUPIPayerVpa()
                    + " payerVPA " + paymentTxn.getUPIPayerVpa()
                    + " paymentTxn.getUPINote() " + paymentTxn.getUPINote());

            if(!UPIRegistrationActivity.MOCKED_REG_FLOW_WITH_MERCHANT)
                request(paymentTxn, account, upiCollectExpireTime,serviceStartId);
            else
                merchantRequest(paymentTxn, account, upiCollectExpireTime,serviceStartId);
        }

        /**
         * Sends a collect request from the payee VPA to the payer VPA for the formatted amount,
         * along with the note, the expiry string and the sender name.
         */
        private void request(PaymentTransaction paymentTxn, UPIAccount account, String upiCollectExpireTime,int serviceStartId){
            final long startTime = System.currentTimeMillis();
            mDisposable.add(UPIApi.collectRequest(service, account, paymentTxn.getUPISeqNo(),
                    null, paymentTxn.getUPIPayerVpa(), paymentTxn.getUPIPayeeVpa(), paymentTxn.getFormattedAmount(), paymentTxn.getUPINote(), upiCollectExpireTime,
                    paymentTxn.getSenderName()).subscribe(response -> {
                WalnutApp.getInstance().sendTimingStatsHit("UPICollectTime", "Collect", (System.currentTimeMillis()-startTime));
                if(response != null) {
                    paymentTxn.setNetworkReferenceId(response.bankRRN);
                    paymentTxn.setUPIResponse(new Gson().toJson(response));
                    paymentTxn.setUPIResponseCode(response.response);
                    paymentTxn.setUPIResponseMsg(response.message);
                    paymentTxn.setUPIPayeeARN(response.payeeApprovalRef);
                    paymentTxn.setUPIPayerARN(response.payerApprovalRef);
                    mDBHelper.updateUPINetRefIDAndResponse(paymentTxn);
                    // For a request, pending is the only outcome that maps to TXN_PROCESSING and
                    // counts as a Success stat; any other non-null response is marked failed.
                    if (response.isPending()) {
                        updateTxnStatusAndMessage(paymentTxn, PaymentTransaction.TXN_PROCESSING,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_request_pending_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPICollectStatus", "Success", Math.round(paymentTxn.getAmount().doubleValue()));
                    } else {
                        // err
                        updateTxnStatusAndMessage(paymentTxn, PaymentTransaction.TXN_PUSH_FAILED,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_request_failed_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPICollectStatus", "Failed", Math.round(paymentTxn.getAmount().doubleValue()));
                    }
                }

                WalnutApp.broadcastUpdateUPIPayments(mLocalBroadcastManager, paymentTxn.getUUID());
                PaymentService.startServiceToSyncPayments(UPIPaymentService.this, TAG, false);
            }, throwable -> {
                if(throwable instanceof ApiErrorException) {
                    ApiErrorException errorException = (ApiErrorException) throwable;
                    paymentTxn.setUPIResponse(new Gson().toJson(errorException.response));
                    paymentTxn.setNetworkReferenceId(errorException.response.bankRRN);
                    paymentTxn.setUPIResponseCode(errorException.response.response);
                    paymentTxn.setUPIResponseMsg(errorException.response.message);
                    paymentTxn.setUPIPayeeARN(errorException.response.payeeApprovalRef);
                    paymentTxn.setUPIPayerARN(errorException.response.payerApprovalRef);
                    mDBHelper.updateUPINetRefIDAndResponse(paymentTxn);
                    // W004 stays processing with the request-pending text and no stat; W005 and
                    // all other codes fail with a Failed stat.
                    if(TextUtils.equals(errorException.response.response, "W004")){
                        updateTxnStatusAndMessage(paymentTxn, PaymentTransaction.TXN_PROCESSING,
                                UPIStrings.get(UPIPaymentService.this, "upi_sender_request_pending_message"), null);
                    } else if(TextUtils.equals(errorException.response.response, "W005")){
                        updateTxnStatusAndMessage(paymentTxn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_request_failed_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPICollectStatus", "Failed", Math.round(paymentTxn.getAmount().doubleValue()));
                    } else {
                        updateTxnStatusAndMessage(paymentTxn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_request_failed_message"), null);
                        WalnutApp.getInstance().sendAppStatsHit("UPICollectStatus", "Failed", Math.round(paymentTxn.getAmount().doubleValue()));
                    }
                } else {
                    // This path uses the payment-failed text rather than the request-failed text
                    // used in the branches above.
                    updateTxnStatusAndMessage(paymentTxn, PaymentTransaction.TXN_PUSH_FAILED, UPIStrings.get(UPIPaymentService.this, "upi_sender_payment_failed_message"), null);
                    WalnutApp.getInstance().sendAppStatsHit("UPICollectStatus", "Failed", Math.round(paymentTxn.getAmount().doubleValue()));
                }

                WalnutApp.broadcastUpdateUPIPayments(mLocalBroadcastManager, paymentTxn.getUUID());
                PaymentService.startServiceToSyncPayments(UPIPaymentService.this, TAG, false);
                stopSelf(serviceStartId);
            }, () -> stopSelf(serviceStartId)));
        }

        /**
         * Merchant variant of the collect request. Its subscription is not added to mDisposable
         * and has no onComplete, so both handlers stop this start themselves.
         */
        private void merchantRequest(PaymentTransaction paymentTxn, UPIAccount account, String upiCollectExpireTime,int serviceStartId){
            UPIApi.merchantCollect(service, account, paymentTxn.getUPISeqNo(),
                    null, paymentTxn.getUPIPayerVpa(), paymentTxn.getUPIPayeeVpa(), paymentTxn.getFormattedAmount(), paymentTxn.getUPINote(), upiCollectExpireTime,
                    paymentTxn.getSenderName()).subscribe(response -> {
                // set message pending/failed

                paymentTxn.setNetworkReferenceId(response.bankRRN);
                // Unlike request, this path does not check the response for null; the response
                // fields are stored before the status is chosen.
                paymentTxn.setUPIResponse(new Gson().toJson(response));
                paymentTxn.setUPIResponseCode(response.response);
                paymentTxn.setUPIResponseMsg(response.message);
                paymentTxn.setUPIPayeeARN(response.payeeApprovalRef);
                paymentTxn.setUPIPayerARN(response.payerApprovalRef);
                mDBHelper.updateUPINetRefIDAndResponse(paymentTxn);
                // Within this branch isPending picks the status: TXN_PROCESSING with the pending
                // text and sub-text, otherwise TXN_PUSH_FAILED with the failed text.
                if (response.isTrueSuccess() || response.isPending()) {
                    // success & pending
                    String txnStatusMessage = response.isPending() ? UPIStrings.get(UPIPaymentService.this, "upi_sender_request_pending_message")
                            : UPIStrings.get(UPIPaymentService.this, "upi_sender_request_failed_message");
                    String txnStatusMessageSub = null;
                    int txnStatus = response.isPending() ? PaymentTransaction.TXN_PROCESSING : PaymentTransaction.TXN_PUSH_FAILED;
                    if(response.isPending())
                        txnStatusMessageSub = UPIStrings.get(UPIPaymentService.this, "upi_sender_request_pending_sub_message");

                    updateTxnStatusAndMessage(paymentTxn, txnStatus, txnStatusMessage, txnStatusMessageSub);
                } else {
                    // err
                    String txnStatusMessage = response.isPending() ? UPIStrings.get(UPIPaymentService.this, "upi_sender_request_pending_message")
                            : UPIStrings.get(UPIPaymentService.this, "upi_sender_request_failed_message");
                    updateTxnStatusAndMessage(paymentTxn, PaymentTransaction.TXN_PUSH_FAILED, txnStatusMessage, null);

                }
                Log.p(TAG, "broadcasting payments");
                WalnutApp.broadcastUpdateUPIPayments(mLocalBroadcastManager, paymentTxn.getUUID());
                PaymentService.startServiceToSyncPayments(UPIPaymentService.this, TAG, false);
                stopSelf(serviceStartId);
            }, throwable -> {
                if(throwable instanceof ApiErrorException) {
                    ApiErrorException errorException = (ApiErrorException) throwable;
                    UPIResponse response = errorException.response;
                    paymentTxn.setNetworkReferenceId(response.bankRRN);
                    paymentTxn.setUPIResponse(new Gson().toJson(response));
                    paymentTxn.setUPIResponseCode(response.response);
                    paymentTxn.setUPIResponseMsg(response.message);
                    paymentTxn.setUPIPayeeARN(response.payeeApprovalRef);
                    paymentTxn.setUPIPayerARN(response.payerApprovalRef);
                    mDBHelper.updateUPINetRefIDAndResponse(paymentTxn);
                } else {
                    // With no bank response, the throwable's message is stored as a JSON string.
                    // For example, timeout becomes "timeout" with quotes, and a null message is
                    // stored as null.
                    paymentTxn.setUPIResponse(new Gson().toJson(throwable.getMessage()));
                    mDBHelper.updateUPINetRefIDAndResponse(paymentTxn);
                }
                // Every failure here ends as TXN_PUSH_FAILED with the request-failed text,
                // whatever the response code.
                String txnStatusMessage = UPIStrings.get(UPIPaymentService.this, "upi_sender_request_failed_message");
                updateTxnStatusAndMessage(paymentTxn, PaymentTransaction.TXN_PUSH_FAILED, txnStatusMessage, null);

                Log.p(TAG, "broadcasting payments");
                WalnutApp.broadcastUpdateUPIPayments(mLocalBroadcastManager, paymentTxn.getUUID());
                PaymentService.startServiceToSyncPayments(UPIPaymentService.this, TAG, false);
                stopSelf(serviceStartId);
            });

        }
    }
}
