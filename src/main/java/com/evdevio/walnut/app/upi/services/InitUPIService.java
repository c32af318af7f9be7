/*
 * Prepares the UPI SDK for use on a background HandlerThread, turning each start intent into a
 * handler message. A first pass waits for the SDK service to be ready, then restarts this service
 * with a second action. That second pass obtains and registers a token and fetches keys. Results
 * go out as local broadcasts through WalnutApp.broadcastUpdateInitUPI, carrying the caller's tag
 * value: status 0 before each network request, 1 when a run completes and 2 with each error
 * message. Each init run ends with stopSelf(startId), and onDestroy queues a message that quits
 * the handler's looper.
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

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.UPIResponse;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.UPIApi;
import com.garvanix.upisdk.services.UPIService;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class InitUPIService extends Service {
    private static final String TAG = InitUPIService.class.getSimpleName();

    /**
     * Public entry action; it only waits for the SDK service and then issues the second action
     * below.
     */
    private static final String ACTION_INIT_UPI = "INIT_UPI";
    /**
     * Internal action sent from initUPI once the SDK reports ready; it does the token,
     * registration and key work.
     */
    private static final String ACTION_INIT_UPI_AFTER_SERVICE_READY = "INIT_UPI_AFTER_SERVICE_READY";
    private static final String IS_ONBOARDING = "IsOnboarding";
    private static final String TAG_VALUE = "TagValue";

    /**
     * Binding returns an empty LocalBinder, so a bound client gets no methods from it.
     */
    private final IBinder mBinder = new LocalBinder();
    private InitUPIServiceHandler mServiceHandler;
    private CompositeDisposable mDisposable;

    public static void startServiceToInitUPI(Context context, String tagValue, boolean isOnboarding) {
        Intent intent = new Intent(context, InitUPIService.class);
        intent.setAction(ACTION_INIT_UPI);
        intent.putExtra(TAG_VALUE, tagValue);
        intent.putExtra(IS_ONBOARDING, isOnboarding);

        context.startService(intent);
    }

    /**
     * Passes on the same tag and onboarding flag so the second pass reports to the same listener.
     */
    private static void startServiceToInitUPIAfterServiceReady(Context context, String tagValue,
                                                               boolean isOnboarding) {
        Intent intent = new Intent(context, InitUPIService.class);
        intent.setAction(ACTION_INIT_UPI_AFTER_SERVICE_READY);
        intent.putExtra(TAG_VALUE, tagValue);
        intent.putExtra(IS_ONBOARDING, isOnboarding);

        context.startService(intent);
    }

    @Override
    public void onCreate() {
        Log.p(TAG, "---- onCreate ---- ");
        super.onCreate();
        mDisposable = new CompositeDisposable();

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper serviceLooper = thread.getLooper();
        // All work runs on this one thread in message order, so requests are handled one at a
        // time. This lets the blocking call.execute() calls below run off the main thread.
        mServiceHandler = new InitUPIServiceHandler(serviceLooper, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Log.p(TAG, "----- Service starting - startId : " + startId);
        // A null intent or action, or an unknown action, returns START_NOT_STICKY without queuing
        // work or calling stopSelf.
        if(intent != null && intent.getAction() != null) {
            Log.p(TAG, "-------onStartCommand ------ " + intent.getAction());
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            if(intent.getAction().equals(ACTION_INIT_UPI)) {
                msg.what = InitUPIServiceHandler.MSG_INIT_UPI;
                mServiceHandler.sendMessage(msg);
                // If the process dies before stopSelf for this id, the system restarts the service
                // and delivers this same intent again.
                return START_REDELIVER_INTENT;
            } else if(intent.getAction().equals(ACTION_INIT_UPI_AFTER_SERVICE_READY)) {
                msg.what = InitUPIServiceHandler.MSG_INIT_UPI_AFTER_SERVICE_READY;
                mServiceHandler.sendMessage(msg);
                return START_REDELIVER_INTENT;
            }
        } else {
            Log.p(TAG, "Null Intent or Action");
        }
        // If we get killed after returning from here, don't restart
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
        // Queued behind any pending work, so earlier requests finish before the looper quits;
        // messages sent afterwards are never handled.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = InitUPIServiceHandler.MSG_UNDO_INIT;
        mServiceHandler.sendMessage(msg);

        if (!mDisposable.isDisposed()) mDisposable.dispose();
    }

    public class LocalBinder extends Binder {
    }

    // Handler that receives messages from the thread
    private class InitUPIServiceHandler extends Handler {
        /**
         * Message codes matched in handleMessage; msg.arg1 carries the start id and msg.obj the
         * start intent.
         */
        private static final int MSG_INIT_UPI = 1;
        private static final int MSG_INIT_UPI_AFTER_SERVICE_READY = 2;
        private static final int MSG_UNDO_INIT = 99;

        private final String TAG = InitUPIServiceHandler.class.getSimpleName();
        /**
         * Used as the Context for UPIUtil, the API client and broadcasts, and as the target of
         * stopSelf.
         */
        private InitUPIService service;

        public InitUPIServiceHandler(Looper looper, InitUPIService service) {
            super(looper);
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            int action = msg.what;
            switch (action) {
                case InitUPIServiceHandler.MSG_INIT_UPI:
                    initUPI(msg.arg1, (Intent) msg.obj);
                    break;
                case InitUPIServiceHandler.MSG_INIT_UPI_AFTER_SERVICE_READY:
                    initUPIAfterServiceReady(msg.arg1, (Intent) msg.obj, false);
                    break;
                case InitUPIServiceHandler.MSG_UNDO_INIT:
                    getLooper().quit();
                    break;
            }
        }

        /**
         * Asks the SDK service whether it is ready and acts in its callback. A non-null lib starts
         * the second action with the same extras, and null sends a status 2 broadcast.
         * stopSelf(startId) runs after the new start request is issued, so this older id no longer
         * matches the latest one and the service keeps running for it.
         */
        private void initUPI(final int startId, final Intent intent) {
            final boolean isOnboarding = intent.getBooleanExtra(IS_ONBOARDING, false);
            final String tagValue = intent.getStringExtra(TAG_VALUE);
            UPIService.getInstance().isServiceReady(service.getApplicationContext(), lib -> {
                Log.p(TAG, "Service Ready");
                if (lib != null) {
                    InitUPIService.startServiceToInitUPIAfterServiceReady(service, tagValue, isOnboarding);
                } else {
                    WalnutApp.broadcastUpdateInitUPI(LocalBroadcastManager.getInstance(service),
                            2,
                            "Something went wrong, please try again later.", tagValue);
                }
                InitUPIService.this.stopSelf(startId);
            });
        }

        /**
         * Runs in two steps: ensure a registered token, then ensure a stored key. isRetry limits
         * the "40" retry to a single extra attempt.
         */
        private void initUPIAfterServiceReady(final int startId, final Intent intent,
                                              final boolean isRetry) {
            final boolean isOnboarding = intent.getBooleanExtra(IS_ONBOARDING, false);
            final String tagValue = intent.getStringExtra(TAG_VALUE);
            try {
                Log.p(TAG, "mToken present " + (UPIUtil.getToken(service) != null));
                // Without a stored token, a challenge is requested from the SDK using the token
                // type and device id; a null challenge ends the run with status 2.
                if (UPIUtil.getToken(service) == null) {
                    Log.p(TAG, "Token Type " + UPIUtil.getTokenType(service));
                    String challenge = UPIService.getInstance().getChallenge(
                            UPIUtil.getTokenType(service), UPIUtil.getDeviceId(service));
                    Log.p(TAG, "Challenge " + challenge);

                    if (challenge == null) {
                        WalnutApp.broadcastUpdateInitUPI(LocalBroadcastManager.getInstance(service),
                                2,
                                "Could not generate challenge", tagValue);
                        InitUPIService.this.stopSelf(startId);
                        return;
                    }

                    // The same sequence number goes into the request and is copied into the error
                    // report when the response lacks one.
                    String seqNo = UPIUtil.getNextSeqNo(service);
                    WalnutApp.broadcastUpdateInitUPI(LocalBroadcastManager.getInstance(service),
                            0,
                            null, tagValue);
                    UPIResponse upiResponse;

                    try {
                        Call<UPIResponse> call =
                                UPIApi.getService(service).getToken(
                                        UPIUtil.getDeviceId(service),
                                        UPIUtil.getUPIVerifiedPhoneNumberStripped(service),
                                        seqNo,
                                        UPIUtil.getChannelCode(service),
                                        UPIUtil.getAppId(service),
                                        UPIUtil.getTokenType(service),
                                        challenge);
                        // ResponseBody could be null, so to log error, save raw response here
                        Response<UPIResponse> response = call.execute();
                        // A response with no body is turned into an error UPIResponse via
                        // handleObserverError, as is an IOException, so one success check below
                        // covers all outcomes.
                        if (response != null && response.body() != null) {
                            upiResponse = response.body();
                        } else {
                            if (response != null) {
                                upiResponse = UPIApi.handleObserverError(
                                        new Exception(response.toString()));
                            } else {
                                upiResponse = UPIApi.handleObserverError(
                                        new Exception("Unknown exception"));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        upiResponse = UPIApi.handleObserverError(e);
                    }

                    Log.p(TAG, "getToken response " + upiResponse);
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        // The token is parsed out of the response data, then signed with an HMAC
                        // over app id, verified phone number, token and device id for registerApp.
                        // It is saved only after registration succeeds, so a failed registration
                        // leaves no stored token.
                        String token = UPIUtil.getKeyValue(upiResponse.getData());

                        String hmac = UPIUtil.getHMAC(UPIUtil.getAppId(service),
                                UPIUtil.getUPIVerifiedPhoneNumberStripped(service),
                                token,
                                UPIUtil.getDeviceId(service));

                        boolean registered = UPIService.getInstance().registerApp(
                                UPIUtil.getAppId(service),
                                UPIUtil.getUPIVerifiedPhoneNumberStripped(service),
                                UPIUtil.getDeviceId(service), hmac);
                        if (!registered) {
                            WalnutApp.broadcastUpdateInitUPI(LocalBroadcastManager.getInstance(service),
                                    2,
                                    "Register App Failed", tagValue);
                            InitUPIService.this.stopSelf(startId);
                            return;
                        }

                        UPIUtil.saveToken(service, token);
                        Log.p(TAG, "Extracted Token present " + (UPIUtil.getToken(service) != null));

                        UPIUtil.setAppRegistered(service, true);

                    } else {
                        // Retry once when the response code is "40"
                        if (upiResponse != null &&
                                TextUtils.equals(upiResponse.response, "40")
                                && !isRetry) {
                            // The retry re-runs the whole method with a fresh challenge and
                            // sequence number. It calls stopSelf itself, hence the return; a
                            // second "40" falls through to error reporting.
                            initUPIAfterServiceReady(startId, intent, true);
                            return;
                        }

                        try {
                            if (upiResponse != null && TextUtils.isEmpty(upiResponse.seqNo)) {
                                upiResponse.seqNo = seqNo;
                            }
                            // A thrown ApiErrorException ends the run with status 2. If it returns
                            // normally, execution continues to the key step without a stored
                            // token.
                            UPIApi.handleErrorReporting(service, upiResponse, "get-token",
                                    isOnboarding);
                        } catch (ApiErrorException e) {
                            WalnutApp.broadcastUpdateInitUPI(LocalBroadcastManager
                                            .getInstance(service),
                                    2,
                                    e.errorMsg, tagValue);
                            InitUPIService.this.stopSelf(startId);
                            return;
                        }
                    }
                } else {
                    Log.p(TAG, "Token present");
                    // Just in case we had not registered the app, do it now
                    if (!UPIUtil.isAppRegistered(service)) {
                        // Re-registers with the stored token, using the same HMAC inputs as a
                        // freshly fetched one, so the registered flag is set only after the SDK
                        // accepts it.
                        String hmac = UPIUtil.getHMAC(UPIUtil.getAppId(service),
                                UPIUtil.getUPIVerifiedPhoneNumberStripped(service),
                                UPIUtil.getToken(service),
                                UPIUtil.getDeviceId(service));

                        boolean registered = UPIService.getInstance().registerApp(
                                UPIUtil.getAppId(service),
                                UPIUtil.getUPIVerifiedPhoneNumberStripped(service),
                                UPIUtil.getDeviceId(service),
                                hmac);
                        if (!registered) {
                            WalnutApp.broadcastUpdateInitUPI(LocalBroadcastManager.getInstance(service),
                                    2,
                                    "Register App Failed",
                                    tagValue);

                            InitUPIService.this.stopSelf(startId);
                            return;
                        }

                        UPIUtil.setAppRegistered(service, true);
                    }
                }

                // Keys are fetched only when none are stored. A run that already has a token,
                // registration and key makes no network call and goes straight to the status 1
                // broadcast.
                if (TextUtils.isEmpty(UPIUtil.getKey(service))) {
                    String seqNo = UPIUtil.getNextSeqNo(service);
                    WalnutApp.broadcastUpdateInitUPI(LocalBroadcastManager.getInstance(service),
                            0,
                            null, tagValue);
                    UPIResponse upiResponse;

                    try {
                        Call<UPIResponse> call =
                                UPIApi.getService(service).getKeys(
                                        UPIUtil.getDeviceId(service),
                                        UPIUtil.getUPIVerifiedPhoneNumberStripped(service),
                                        seqNo,
                                        UPIUtil.getChannelCode(service));
                        // ResponseBody could be null, so to log error, save raw response here
                        Response<UPIResponse> response = call.execute();
                        if (response != null && response.body() != null) {
                            upiResponse = response.body();
                        } else {
                            if (response != null) {
                                upiResponse = UPIApi.handleObserverError(
                                        new Exception(response.toString()));
                            } else {
                                upiResponse = UPIApi.handleObserverError(
                                        new Exception("Unknown exception"));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        upiResponse = UPIApi.handleObserverError(e);
                    }

                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        String key = upiResponse.getData();
                        // Remove newlines between XML tags of the key
                        key = key.replaceAll(">\n<", "><");
                        // Only the exact sequence '>' newline '<' is collapsed, so "<a>\n<b>" is
                        // saved as "<a><b>" while other whitespace is kept.
                        UPIUtil.saveKey(service, key);
                    } else {
                        try {
                            if (TextUtils.isEmpty(upiResponse.seqNo)) {
                                upiResponse.seqNo = seqNo;
                            }
                            // As in the token step, only a thrown ApiErrorException stops the run;
                            // otherwise the status 1 broadcast below is still sent.
                            UPIApi.handleErrorReporting(service, upiResponse, "get-keys",
                                    isOnboarding);
                        } catch (ApiErrorException e) {
                            WalnutApp.broadcastUpdateInitUPI(LocalBroadcastManager
                                            .getInstance(service),
                                    2,
                                    e.errorMsg, tagValue);
                            InitUPIService.this.stopSelf(startId);
                            return;
                        }
                    }
                }

                // Reached when both steps either were already done or succeeded, or when error
                // reporting did not throw.
                WalnutApp.broadcastUpdateInitUPI(LocalBroadcastManager.getInstance(service),
                        1, null, tagValue);
                InitUPIService.this.stopSelf(startId);
            } catch (Exception exp) {
                WalnutApp.broadcastUpdateInitUPI(LocalBroadcastManager.getInstance(service),
                        2,
                        exp.getMessage(), tagValue);
                InitUPIService.this.stopSelf(startId);
            }
        }
    }
}
