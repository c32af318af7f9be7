/*
 * Runs the app's UPI backend requests inside a started Service. Static starters send an Intent
 * that carries an action and a "TagValue" extra. onStartCommand turns the action into a numbered
 * Message, and a single background HandlerThread runs the matching method, one request after
 * another. getProfile, getAccountProviders, the three sync methods and setUPIProfile call the
 * payment API client synchronously, store what they receive in DBHelper tables and shared
 * preferences, and report success or failure through a LocalBroadcastManager broadcast that
 * carries the tag back. getSarvatraUPIProfile and blockUnblockVpa start RxJava calls instead and
 * release their request from the error or completion callback; onDestroy queues a message that
 * quits the worker thread.
 */
package com.evdevio.walnut.app.upi.services;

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
import com.appspot.walnut_backend_2014.walnut.model.WalnutMAccountProvider;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMAccountProviders;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIAccount;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIAccounts;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIDetails;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorCodeMap;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorCodeMaps;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIInstrument;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIInstruments;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIMessageConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIProfile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIVpa;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIVpas;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.upi.Components.CredsAllowed;
import com.evdevio.walnut.app.upi.Components.ErrorMapEntry;
import com.evdevio.walnut.app.upi.Components.GetProfileDetailsResponse;
import com.evdevio.walnut.app.upi.Components.ProfileDetailsVa;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIAccountProvider;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.Vpa;
import com.evdevio.walnut.app.upi.UPIApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class UPIApiService extends Service {
    private static final String TAG = UPIApiService.class.getSimpleName();
    /**
     * Action strings that onStartCommand maps to message codes 1 to 8 for UPIApiServiceHandler.
     * BLOCK_VPA and UNBLOCK_VPA share code 8, and blockUnblockVpa reads the action again to choose
     * between them.
     */
    private static final String ACTION_GET_UPI_PROFILE = "GET_UPI_PROFILE";
    private static final String ACTION_SYNC_ACCOUNTS = "SYNC_ACCOUNTS";
    private static final String ACTION_SYNC_VPAS = "SYNC_VPAS";
    private static final String ACTION_SYNC_INSTRUMENTS = "SYNC_INSTRUMENTS";
    private static final String ACTION_SET_UPI_PROFILE = "SET_UPI_PROFILE";
    private static final String ACTION_GET_ACCOUNT_PROVIDERS = "GET_ACCOUNT_PROVIDERS";
    private static final String ACTION_GET_SARVATRA_UPI_PROFILE = "GET_SARVATRA_UPI_PROFILE";
    private static final String ACTION_BLOCK_VPA = "BLOCK_VPA";
    private static final String ACTION_UNBLOCK_VPA = "UNBLOCK_VPA";

    /**
     * Default shared preferences. They hold the device UUID sent with most requests and the
     * per-table last sync times. Each delta sync reads its time before the request and overwrites
     * it with the server's value afterwards.
     */
    private SharedPreferences mSp;
    /**
     * Handler bound to the looper of the HandlerThread created in onCreate. Every queued request
     * runs on that one thread, so the synchronous methods never overlap one another.
     */
    private UPIApiServiceHandler mServiceHandler;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Database helper shared with the rest of the app through WalnutApp. Accounts, VPAs,
     * instruments, providers and error-map entries are all read and written through it.
     */
    private DBHelper mDBHelper;
    /**
     * Used by each handler method to report its result through the matching
     * WalnutApp.broadcastUpdateUPI* call.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Binder returned to bound clients.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Queues message code 1 (getProfile). Like every starter below, it builds an explicit Intent
     * for this service, and tagValue travels in the "TagValue" extra unchanged into the result
     * broadcast.
     */
    public static void startServiceToGetUPIProfile(Context context, String tagValue) {
        Intent intent = new Intent(context, UPIApiService.class);
        intent.setAction(ACTION_GET_UPI_PROFILE);
        intent.putExtra("TagValue", tagValue);

        context.startService(intent);
    }

    /**
     * Queues message code 2, which pushes locally modified UPI accounts in syncAccounts.
     */
    public static void startServiceToSyncAccounts(Context context, String tagValue) {
        Intent intent = new Intent(context, UPIApiService.class);
        intent.setAction(ACTION_SYNC_ACCOUNTS);
        intent.putExtra("TagValue", tagValue);

        context.startService(intent);
    }

    /**
     * Queues message code 3, which pushes modified VPAs and advances the VPA sync time in
     * syncVPAs.
     */
    public static void startServiceToSyncVPAs(Context context, String tagValue) {
        Intent intent = new Intent(context, UPIApiService.class);
        intent.setAction(ACTION_SYNC_VPAS);
        intent.putExtra("TagValue", tagValue);

        context.startService(intent);
    }

    /**
     * Queues message code 4 (syncInstruments). setUPIProfile also calls it, with TAG as the tag,
     * after a successful profile upload.
     */
    public static void startServiceToSyncInstruments(Context context, String tagValue) {
        Intent intent = new Intent(context, UPIApiService.class);
        intent.setAction(ACTION_SYNC_INSTRUMENTS);
        intent.putExtra("TagValue", tagValue);

        context.startService(intent);
    }

    /**
     * Queues message code 5 (getAccountProviders). It fills the provider table that
     * getSarvatraUPIProfile looks accounts up in.
     */
    public static void startServiceToUPIAccountProviders(Context context, String tagValue) {
        Intent intent = new Intent(context, UPIApiService.class);
        intent.setAction(ACTION_GET_ACCOUNT_PROVIDERS);
        intent.putExtra("TagValue", tagValue);

        context.startService(intent);
    }

    /**
     * Queues message code 6, which uploads all local accounts and VPAs in setUPIProfile and
     * completes registration.
     */
    public static void startServiceToSetUPIProfile(Context context, String tagValue) {
        Intent intent = new Intent(context, UPIApiService.class);
        intent.setAction(ACTION_SET_UPI_PROFILE);
        intent.putExtra("TagValue", tagValue);

        context.startService(intent);
    }

    /**
     * Queues message code 7, which rebuilds local accounts and VPAs from the remote profile in
     * getSarvatraUPIProfile. It relies on the channel code stored by getProfile and on providers
     * stored by getAccountProviders.
     */
    public static void startServiceToGetSarvatraUPIProfile(Context context, String tagValue) {
        Intent intent = new Intent(context, UPIApiService.class);
        intent.setAction(ACTION_GET_SARVATRA_UPI_PROFILE);
        intent.putExtra("TagValue", tagValue);

        context.startService(intent);
    }

    /**
     * Queues message code 8 with the VPA in the "Vpa" extra. The action string alone tells
     * blockUnblockVpa to block.
     */
    public static void startServiceToBlockVpa(Context context, String tagValue, String vpa) {
        Intent intent = new Intent(context, UPIApiService.class);
        intent.setAction(ACTION_BLOCK_VPA);
        intent.putExtra("TagValue", tagValue);
        intent.putExtra("Vpa", vpa);

        context.startService(intent);
    }

    /**
     * Same message code 8 as the block starter. Only the action differs, and that makes
     * blockUnblockVpa unblock.
     */
    public static void startServiceToUnblockVpa(Context context, String tagValue, String vpa) {
        Intent intent = new Intent(context, UPIApiService.class);
        intent.setAction(ACTION_UNBLOCK_VPA);
        intent.putExtra("TagValue", tagValue);
        intent.putExtra("Vpa", vpa);

        context.startService(intent);
    }

    @Override
    public void onCreate() {
        Log.p(TAG, "---- onCreate ---- ");
        super.onCreate();

        // Fields are filled here, before any onStartCommand call, so the handler methods can use
        // them without null checks.
        mSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Background-priority thread that serves every request for the life of the service.
        // start() must come before getLooper(), because getLooper waits for the running thread to
        // prepare its looper.
        HandlerThread thread = new HandlerThread("UPIApiHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper looper = thread.getLooper();
        // The handler gets the worker looper, so handleMessage and the blocking network calls run
        // off the main thread.
        mServiceHandler = new UPIApiServiceHandler(looper, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread and only queues work. Returning START_REDELIVER_INTENT makes the
        // system redeliver the same Intent if the process is killed before stopSelf(startId) is
        // reached for it.
        Log.p(TAG, "----- Service starting - startId : " + startId);

        // No message is queued for a null Intent or action, and START_NOT_STICKY keeps the system
        // from restarting the service for it.
        if (intent == null || intent.getAction() == null) {
            Log.p(TAG, "Null Intent or Action");
            return START_NOT_STICKY;
        }

        Log.p(TAG, "-------onStartCommand ------ " + intent.getAction());
        if (intent.getAction().equals(ACTION_GET_UPI_PROFILE)) {
            // For each start request, send a message to start a job and deliver the
            // start ID so we know which request we're stopping when we finish the job
            Message msg = mServiceHandler.obtainMessage();
            // arg1 carries the start ID so the handler method can finish with stopSelf(startId).
            // obj carries the Intent so the method can read "TagValue" and "Vpa".
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 1;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals(ACTION_SYNC_ACCOUNTS)) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 2;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals(ACTION_SYNC_VPAS)) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 3;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals(ACTION_SYNC_INSTRUMENTS)) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 4;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals(ACTION_GET_ACCOUNT_PROVIDERS)) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 5;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals(ACTION_SET_UPI_PROFILE)) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 6;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals(ACTION_GET_SARVATRA_UPI_PROFILE)) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 7;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        } else if (intent.getAction().equals(ACTION_BLOCK_VPA) || intent.getAction().equals(ACTION_UNBLOCK_VPA)) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            msg.what = 8;
            mServiceHandler.sendMessage(msg);
            return START_REDELIVER_INTENT;
        }
        // An unrecognised action queues nothing and is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder declares no members, so a bound client receives the binder object and
        // nothing it can call.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }

    /**
     * Fetches providers changed since the saved provider sync time and upserts each one. It then
     * stores the server's sync time and broadcasts the result. A null response, or a response
     * without a list, still counts as success, and the stored time is left unchanged.
     */
    private void getAccountProviders(final int startId, Intent intent) {
        String tagValue = intent.getStringExtra("TagValue");
        try {
            Walnut wService = WalnutApp.getInstance().getPaymentWalnutApiService();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // 0 on the first run, or after preferences are cleared, asks the server for the full
            // provider list.
            long lastUpdateTime = sp.getLong("Pref-Upi-AccountProviderLastUpdateTime", 0L);

            Walnut.Upi.AccountProviders apRequest = wService.upi().accountProviders();
            apRequest.setLastSyncTime(lastUpdateTime);

            Log.p(TAG, "Fetch UPIAccountProviders Before >> lastUpdateTime : " + lastUpdateTime);
            WalnutMAccountProviders responseProviders = apRequest.execute();

            if (responseProviders != null && responseProviders.getAccountProviders() != null) {
                Log.p(TAG, " returned UPI AccountProviders with providers count : " + responseProviders.getAccountProviders().size());

                for (WalnutMAccountProvider waProvider : responseProviders.getAccountProviders()) {
                    UPIAccountProvider accountProvider = UPIAccountProvider.fromWalnutMAccountProvider(waProvider);
                    // Every provider gets a new random UUID and the current time before
                    // createOrUpdateUPIAccountProvider. Which stored row it updates is decided
                    // inside DBHelper.
                    accountProvider.setUUID(UUID.randomUUID().toString());
                    accountProvider.setUpdatedTime(System.currentTimeMillis());

                    mDBHelper.createOrUpdateUPIAccountProvider(accountProvider);
                }
                // The server's sync time, not the device clock, is stored. It is written only
                // after every provider in the loop was saved, so an exception partway through
                // keeps the old time and the next run asks for the same window again.
                sp.edit().putLong("Pref-Upi-AccountProviderLastUpdateTime", responseProviders.getLastSyncTime()).apply();

            }
            // Success is broadcast with a null message.
            WalnutApp.broadcastUpdateUPIGetAccountProviders(mLocalBroadcastManager, true, null, tagValue);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(e);
            String msg = "Could not fetch Account Providers";

            WalnutApp.broadcastUpdateUPIGetAccountProviders(mLocalBroadcastManager, false, msg, tagValue);
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "Could not fetch Account Providers";

            WalnutApp.broadcastUpdateUPIGetAccountProviders(mLocalBroadcastManager, false, msg, tagValue);
        } catch (SecurityException se) {
            se.printStackTrace();
            String msg = "Could not fetch Account Providers";

            WalnutApp.broadcastUpdateUPIGetAccountProviders(mLocalBroadcastManager, false, msg, tagValue);
        } catch (AssertionError assertionError) {
            assertionError.printStackTrace();
            String msg = "Could not fetch Account Providers";

            WalnutApp.broadcastUpdateUPIGetAccountProviders(mLocalBroadcastManager, false, msg, tagValue);
        }
        // Reached after success or after any caught failure. stopSelf(startId) stops the service
        // only when no later start request has arrived, so queued requests still run.
        stopSelf(startId);
    }

    /**
     * Fetches the server-side UPI profile for this device and stores each setting it carries
     * through UPIUtil. It then refreshes the UPI message strings and the error-code map, marks the
     * profile as fetched, and broadcasts the result. The three calls run in sequence, and a
     * failure in a later one still leaves earlier settings written.
     */
    private void getProfile(final int startId, Intent intent) {
        String deviceUuid = mSp.getString("Pref-Device-Uuid", null);
        Walnut wService = WalnutApp.getInstance().getPaymentWalnutApiService();
        String tagValue = intent.getStringExtra("TagValue");

        try {
            Walnut.Upi.Profile upiProfileRequest = wService.upi().profile(deviceUuid);
            upiProfileRequest.setUserAppVersion(417L);
            WalnutMUPIProfile upiProfileResponse = upiProfileRequest.execute();
            if (upiProfileResponse != null) {
                try {
                    // toPrettyString can throw IOException. This inner catch keeps a logging
                    // failure from aborting the fetch.
                    Log.p(TAG, " upiProfile : " + upiProfileResponse.toPrettyString());
                } catch (Exception e) {
                    Log.p(TAG, " e : " + e);
                }

                // When the server reports UPI as not validated, local UPI state is reset first.
                // The accounts the server returns are then stored again.
                if(!upiProfileResponse.getIsUpiValidated()) {
                    UPIUtil.resetUPI(this);

                    if(upiProfileResponse.getUpiAccounts() != null && upiProfileResponse.getUpiAccounts().size() > 0) {
                        for(WalnutMUPIAccount waAcc : upiProfileResponse.getUpiAccounts()) {
                            UPIAccount upiAccount = UPIAccount.fromWalnutUPIAccount(waAcc);
                            // Accounts stored after the reset are flagged not onboarded. This
                            // keeps them apart from accounts registered on this device.
                            upiAccount.setNotOnboarded(true);

                            mDBHelper.createOrUpdateUPIAccount(upiAccount);
                        }
                    }
                }

                // This and each following setting is stored only when the response carries it:
                // non-empty for strings tested with TextUtils.isEmpty, non-null for the rest. A
                // missing field keeps the value saved by an earlier fetch.
                if(!TextUtils.isEmpty(upiProfileResponse.getApiUrl())) {
                    UPIUtil.setApiUrlPrefix(this, upiProfileResponse.getApiUrl());
                }

                if (!TextUtils.isEmpty(upiProfileResponse.getChannelCode())) {
                    // The channel code stored here is passed by getSarvatraUPIProfile to
                    // getProfileDetailsRx, so this fetch has to have run before that one.
                    UPIUtil.setChannelCode(this, upiProfileResponse.getChannelCode());
                }

                if(!TextUtils.isEmpty(upiProfileResponse.getUpiWalnutRefUrl())) {
                    UPIUtil.setRefUrl(this, upiProfileResponse.getUpiWalnutRefUrl());
                }

                if(upiProfileResponse.getUpiPaymentRequestExpiryMinutes() != null) {
                    UPIUtil.setRequestExpiryTime(this, upiProfileResponse.getUpiPaymentRequestExpiryMinutes());
                }

                if(upiProfileResponse.getUpiMaxTxnLimit() != null) {
                    UPIUtil.setUPIMaxTxnLimit(this, upiProfileResponse.getUpiMaxTxnLimit());
                }

                if(!TextUtils.isEmpty(upiProfileResponse.getAppId())) {
                    UPIUtil.setAppId(this, upiProfileResponse.getAppId());
                }

                if(!TextUtils.isEmpty(upiProfileResponse.getSeqNoPrefix())) {
                    UPIUtil.setSeqNoPrefix(this, upiProfileResponse.getSeqNoPrefix());
                }

                if(upiProfileResponse.getUpiPaymentEnabled() != null) {
                    UPIUtil.setUPIPaymentEnabled(this, upiProfileResponse.getUpiPaymentEnabled());
                }

                if(upiProfileResponse.getUpiWalnutHandle() != null) {
                    UPIUtil.setVPASuffix(this, upiProfileResponse.getUpiWalnutHandle());
                }

                if(upiProfileResponse.getUpiMaxVpaLimit() != null) {
                    UPIUtil.setVPALimit(this, upiProfileResponse.getUpiMaxVpaLimit());
                }

                if(upiProfileResponse.getSmsValidationNumber() != null) {
                    UPIUtil.setSMSValidationNo(this, upiProfileResponse.getSmsValidationNumber());
                }

                if(upiProfileResponse.getVpaExcludeRegex() != null) {
                    UPIUtil.setVPAExcludeRegex(this, upiProfileResponse.getVpaExcludeRegex());
                }

                if(upiProfileResponse.getUpiDirectP2pEnabled() != null) {
                    UPIUtil.setUPIDirectP2PEnabled(this, upiProfileResponse.getUpiDirectP2pEnabled());
                }

                if(upiProfileResponse.getUpiGroupP2pEnabled() != null) {
                    UPIUtil.setUPIGroupP2PEnabled(this, upiProfileResponse.getUpiGroupP2pEnabled());
                }

                if(upiProfileResponse.getUpiBankPayEnabled() != null) {
                    UPIUtil.setUPIBankPayEnabled(this, upiProfileResponse.getUpiBankPayEnabled());
                }

                if(upiProfileResponse.getUpiRequestEnabled() != null) {
                    UPIUtil.setUPIRequestEnabled(this, upiProfileResponse.getUpiRequestEnabled());
                }

                if(upiProfileResponse.getUpiPaymentSuspendedMessage() != null) {
                    UPIUtil.setUPIPaymentSuspendedMsg(this, upiProfileResponse.getUpiPaymentSuspendedMessage());
                }

                if(upiProfileResponse.getUpiEnableBalanceRequest() != null) {
                    UPIUtil.setUPIUpiEnableBalance(this, upiProfileResponse.getUpiEnableBalanceRequest());
                }

                if(upiProfileResponse.getUpiEnableAddVpa() != null) {
                    UPIUtil.setUPIUpiEnableAddVpa(this, upiProfileResponse.getUpiEnableAddVpa());
                }

                if(upiProfileResponse.getUpiAppLockEnable() != null) {
                    UPIUtil.setUPIEnableAppLock(this, upiProfileResponse.getUpiAppLockEnable());
                }

                if(upiProfileResponse.getUpiMinAppVersion() != null) {
                    UPIUtil.setUPIMinAppVersion(this, upiProfileResponse.getUpiMinAppVersion());
                }

                if(upiProfileResponse.getUpiUpdateAppToUse() != null) {
                    UPIUtil.setUPIUpdateApp(this, upiProfileResponse.getUpiUpdateAppToUse());
                }

                if(upiProfileResponse.getUpiAccess() != null) {
                    UPIUtil.setUPIFeatureEnabled(this, upiProfileResponse.getUpiAccess());
                }

                if(upiProfileResponse.getUpiShowPendingErrorCodes() != null) {
                    UPIUtil.setUPIPendingErrorCodeList(this, upiProfileResponse.getUpiShowPendingErrorCodes());
                }

                if(upiProfileResponse.getUpiGroupP2pDisabledMessage() != null) {
                    UPIUtil.setUPIGroupP2PSuspendedMsg(this, upiProfileResponse.getUpiGroupP2pDisabledMessage());
                }

                if(upiProfileResponse.getUpiCollectReqAnimationTimeout() != null) {
                    UPIUtil.setUPICollectReqAnimationTimeout(this, upiProfileResponse.getUpiCollectReqAnimationTimeout());
                }

                if (upiProfileResponse.getUpiPnbCertificateSha() != null) {
                    UPIUtil.setPnbCertSha256(this, upiProfileResponse.getUpiPnbCertificateSha());
                }

                // Fetched only after the profile settings above are stored. The whole config is
                // pretty-printed and handed to UPIStrings.set as one JSON string.
                Walnut.Upi.MessageConfig messageConfigResponse = wService.upi().messageConfig();
                messageConfigResponse.setDeviceUuid(deviceUuid);
                WalnutMUPIMessageConfig messageConfig = messageConfigResponse.execute();
                Log.p(TAG, "Returned fetchUserMessages " + messageConfig.toPrettyString());
                UPIStrings.set(UPIApiService.this, messageConfig.toPrettyString());

                // Delta fetch of error-code entries since the saved time. 0 on the first run asks
                // for the full map.
                long lastUpdateTime = mSp.getLong("Pref-Upi-ErrorMapLastUpdateTime", 0L);
                WalnutMUPIErrorCodeMaps responseErrorCodeMaps = wService.upi().errorCodeMap(lastUpdateTime, deviceUuid).execute();
                Log.p(TAG, "Returned fetchErrorMap " + responseErrorCodeMaps.toPrettyString());

                // When the server asks for a reload, the table is emptied first, so entries
                // missing from the full list are gone. A null flag counts as false.
                if (responseErrorCodeMaps.getReloadMap() != null && responseErrorCodeMaps.getReloadMap()) {
                    mDBHelper.clearUPIErrorMapTable();
                }

                if (responseErrorCodeMaps.getUpiErrorCodeMaps() != null) {
                    for (WalnutMUPIErrorCodeMap codeMap : responseErrorCodeMaps.getUpiErrorCodeMaps()) {
                        ErrorMapEntry.ErrorCodeEntry errorCodeEntry = ErrorMapEntry.ErrorCodeEntry.toErrorCodeEntry(codeMap);

                        // Entries flagged deleted are removed locally, and all others are added or
                        // updated.
                        if (errorCodeEntry.isDeleted()) {
                            mDBHelper.deleteErrorCodeEntry(errorCodeEntry);
                        } else {
                            mDBHelper.addOrUpdateError(errorCodeEntry);
                        }
                    }
                    // Advanced only when a list came back. With a null list, the next fetch reuses
                    // the old time.
                    mSp.edit().putLong("Pref-Upi-ErrorMapLastUpdateTime", responseErrorCodeMaps.getLastSyncTime()).apply();
                }

                // Set only after the profile, message config and error map calls all succeeded.
                // Any exception before this line leaves the flag unchanged.
                mSp.edit().putBoolean("Pref-UPIProfileFetched", true).apply();

                WalnutApp.broadcastUpdateUPIGetProfile(mLocalBroadcastManager, true, null, tagValue);
            } else {
                // A null profile response writes nothing and is reported as a failure.
                String msg = "Could not fetch UPI Profile";

                WalnutApp.broadcastUpdateUPIGetProfile(mLocalBroadcastManager, false, msg, tagValue);
            }
        } catch (IllegalArgumentException e) {
            // Also reached when the message-config or error-map call fails after the profile
            // settings were already written. Those settings stay, but "Pref-UPIProfileFetched" is
            // not set.
            e.printStackTrace();
            Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(e);
            String msg = "Could not fetch UPI Profile";

            WalnutApp.broadcastUpdateUPIGetProfile(mLocalBroadcastManager, false, msg, tagValue);
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "Could not fetch UPI Profile";

            WalnutApp.broadcastUpdateUPIGetProfile(mLocalBroadcastManager, false, msg, tagValue);
        } catch (SecurityException se) {
            se.printStackTrace();
            String msg = "Could not fetch UPI Profile";

            WalnutApp.broadcastUpdateUPIGetProfile(mLocalBroadcastManager, false, msg, tagValue);
        } catch (AssertionError assertionError) {
            assertionError.printStackTrace();
            String msg = "Could not fetch UPI Profile";

            WalnutApp.broadcastUpdateUPIGetProfile(mLocalBroadcastManager, false, msg, tagValue);
        }
        // Called on every path out of the try block, so each profile request releases its start
        // ID.
        stopSelf(startId);
    }

    /**
     * Pushes locally modified accounts in rounds until none remain. Each round sends a snapshot of
     * the modified accounts, checks whether any were modified again while the request was in
     * flight, and applies the server's copies only when none were. The loop ends only when
     * getModifiedUPIAccount returns an empty list. Whether an account stays modified after
     * markModifiedUPIAccounts is up to DBHelper.
     */
    private void syncAccounts(final int startId, Intent intent) {
        String deviceUuid = mSp.getString("Pref-Device-Uuid", null);
        String tagValue = intent.getStringExtra("TagValue");
        WalnutMUPIAccounts accountsRequest = null;
        WalnutMUPIAccounts accountsResponse = null;

        Walnut wService = WalnutApp.getInstance().getPaymentWalnutApiService();

        try {
            // Snapshot of accounts waiting to be sent, with the modified counts they had when
            // read.
            ArrayList<UPIAccount> modifiedUPIAccounts = mDBHelper.getModifiedUPIAccount();
            while (modifiedUPIAccounts != null && modifiedUPIAccounts.size() > 0) {
                // Read inside the loop, so each round sends the sync time saved by the round
                // before it.
                long lastUpdateTime = mSp.getLong("Pref-Upi-AccountLastUpdateTime", 0L);
                Log.p(TAG, "lastUpdateTime " + lastUpdateTime);

                accountsRequest = new WalnutMUPIAccounts();
                accountsRequest.setDeviceUuid(deviceUuid);
                accountsRequest.setLastSyncTime(lastUpdateTime);

                ArrayList<WalnutMUPIAccount> listOfWalnutUPIAccounts = new ArrayList<>();
                for (UPIAccount upiAccount : modifiedUPIAccounts) {
                    listOfWalnutUPIAccounts.add(upiAccount.toWalnutUPIAccount());
                }

                accountsRequest.setAccounts(listOfWalnutUPIAccounts);
                Log.p(TAG, "Sending accounts " + accountsRequest.size() + " data >> " + accountsRequest.toPrettyString());
                // Blocking call on the handler thread. An IOException here leaves the accounts
                // modified and the sync time unchanged for the next sync.
                accountsResponse = wService.upi().accounts(accountsRequest).execute();

                // An account modified again while the request was in flight means this response is stale
                boolean conflictFound = false;
                // Example: an account sent with modified count 3 now reads 4 in the DB because it
                // was edited during the request. conflictFound becomes true, and the whole
                // response, including its sync time, is discarded.
                if (listOfWalnutUPIAccounts.size() > 0) {
                    for (WalnutMUPIAccount walnutAccount : listOfWalnutUPIAccounts) {
                        UPIAccount upiAccount = mDBHelper.getUPIAccountByUUID(walnutAccount.getAccountUuid());
                        if (upiAccount != null && modifiedUPIAccounts.size() > 0) {
                            for (UPIAccount modUpiAccount : modifiedUPIAccounts) {
                                if (TextUtils.equals(modUpiAccount.getUUID(), upiAccount.getUUID())) {
                                    if (upiAccount.getModifiedCount() > modUpiAccount.getModifiedCount()) {
                                        conflictFound = true;
                                    }
                                }
                            }
                            // Stops scanning the sent accounts at the first conflict, since one
                            // conflict is enough to drop the response.
                            if(conflictFound) break;
                        }
                    }
                }

                if(!conflictFound) {
                    // The server's sync time is stored before the returned rows are applied. The
                    // next round then asks only for changes after this response.
                    mSp.edit().putLong("Pref-Upi-AccountLastUpdateTime", accountsResponse.getLastSyncTime()).apply();
                    Log.p(TAG, "returned data > " + accountsResponse.toPrettyString());
                    // Returned accounts are read through the generic get("accounts") map lookup
                    // and cast to the model list type.
                    List<WalnutMUPIAccount> returnedAccounts = (List<WalnutMUPIAccount>) accountsResponse.get("accounts");
                    if (returnedAccounts != null && returnedAccounts.size() > 0) {
                        for (WalnutMUPIAccount walnutAccount : returnedAccounts) {
                            UPIAccount upiAccount = mDBHelper.getUPIAccountByUUID(walnutAccount.getAccountUuid());
                            if (upiAccount != null && modifiedUPIAccounts.size() > 0) {
                                boolean markedModified = false;
                                UPIAccount markModified = null;
                                for (UPIAccount modUpiAccount : modifiedUPIAccounts) {
                                    if (TextUtils.equals(modUpiAccount.getUUID(), upiAccount.getUUID())) {
                                        // A DB count equal to or below the snapshot count means no
                                        // newer local edit exists. The server copy may then
                                        // overwrite the row.
                                        if(upiAccount.getModifiedCount() <= modUpiAccount.getModifiedCount()) {
                                            markModified = modUpiAccount;
                                            markedModified = true;
                                            break;
                                        }
                                    }
                                }

                                if (markedModified) {
                                    mDBHelper.updateUPIAccount(UPIAccount.fromWalnutUPIAccount(walnutAccount));
                                    // The snapshot count is raised by one, for example from 3 to
                                    // 4, before markModifiedUPIAccounts. This happens after
                                    // updateUPIAccount has written the server copy.
                                    markModified.setModifiedCount(markModified.getModifiedCount() + 1);
                                    mDBHelper.markModifiedUPIAccounts(markModified);
                                }
                            } else {
                                // An account the server returns that does not exist locally is
                                // only logged and reported to Crashlytics. No local row is
                                // created.
                                Log.p(TAG, ">>>>>>>>>>>>> Found an account not present in app but present in our backend >>>>>>>>>>>." + walnutAccount);
                                Crashlytics.logException(new Exception("Found an account not present in app but present in our backend"));
                            }
                        }
                    }
                }
                // Re-read after every round. An account skipped because of a conflict is still
                // modified, so it is sent again with its newer data.
                modifiedUPIAccounts = mDBHelper.getModifiedUPIAccount();
                if(modifiedUPIAccounts.size() > 0) {
                    Log.p(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>> Resyncing accounts >>>>>>>>>>>>>>>>>>>>>>>>");
                }
            }
            // Also reached when no account was modified. The loop never runs and no request is
            // sent, but success is still broadcast.
            WalnutApp.broadcastUpdateUPISyncAccounts(mLocalBroadcastManager, true, null, tagValue);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(e);
            String msg = "Error Syncing Accounts";
            WalnutApp.broadcastUpdateUPISyncAccounts(mLocalBroadcastManager, false, msg, tagValue);
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "Error Syncing Accounts";
            WalnutApp.broadcastUpdateUPISyncAccounts(mLocalBroadcastManager, false, msg, tagValue);
        } catch (SecurityException se) {
            se.printStackTrace();
            String msg = "Error Syncing Accounts";
            WalnutApp.broadcastUpdateUPISyncAccounts(mLocalBroadcastManager, false, msg, tagValue);
        } catch (AssertionError assertionError) {
            assertionError.printStackTrace();
            String msg = "Error Syncing Accounts";
            WalnutApp.broadcastUpdateUPISyncAccounts(mLocalBroadcastManager, false, msg, tagValue);
        }
        stopSelf(startId);
    }

    /**
     * Sends the modified VPAs, or none, together with the last VPA sync time. It then marks the
     * sent VPAs and stores the server's sync time. VPAs returned by the server are only looked up
     * and logged, never written locally.
     */
    private void syncVPAs(final int startId, Intent intent) {
        String deviceUuid = mSp.getString("Pref-Device-Uuid", null);
        String tagValue = intent.getStringExtra("TagValue");
        WalnutMUPIVpas vpasRequest = null;
        WalnutMUPIVpas vpasResponse = null;

        Walnut wService = WalnutApp.getInstance().getPaymentWalnutApiService();

        try{
            long lastUpdateTime = mSp.getLong("Pref-Upi-VpaLastUpdateTime", 0L);  //in seconds
            Log.p(TAG, "lastUpdateTime " + lastUpdateTime);
            ArrayList<Vpa> modifiedUPIVpas = mDBHelper.getModifiedUPIVpas();
            vpasRequest = new WalnutMUPIVpas();
            vpasRequest.setDeviceUuid(deviceUuid);
            // Example: a stored value of 1500 is sent as 1,500,000.
            vpasRequest.setLastSyncTime(lastUpdateTime * 1000);     //Convert it into milliseconds

            // A request is sent even when nothing is modified, carrying only the device UUID and
            // the sync time.
            if(modifiedUPIVpas != null && modifiedUPIVpas.size() > 0) {
                ArrayList<WalnutMUPIVpa> listOfWalnutUPIVpas = new ArrayList<>();
                for (Vpa upiVpa : modifiedUPIVpas) {
                    listOfWalnutUPIVpas.add(upiVpa.toWalnutUPIVpa());
                }
                vpasRequest.setVpas(listOfWalnutUPIVpas);
            }

            Log.p(TAG, "Sending Vpas " + vpasRequest.toPrettyString());
            vpasResponse = wService.upi().vpas(vpasRequest).execute();
            // Marked only after execute returned. An exception in the call leaves them modified,
            // so the next sync resends them.
            if(modifiedUPIVpas != null && modifiedUPIVpas.size() > 0) {
                for (Vpa upiVpa : modifiedUPIVpas) {
                    mDBHelper.markModifiedUPIVpas(upiVpa);
                }
            }

            if(vpasResponse != null) {
                Log.p(TAG, "returned data " + vpasResponse.toPrettyString());
                // The response's sync time is stored exactly as returned, with no unit conversion.
                mSp.edit().putLong("Pref-Upi-VpaLastUpdateTime", vpasResponse.getLastSyncTime()).apply();
                if (vpasResponse.getVpas() != null && vpasResponse.getVpas().size() > 0) {
                    for (WalnutMUPIVpa walnutMUPIVpa : vpasResponse.getVpas()) {
                        // The lookup only decides which log line to write. No returned VPA changes
                        // a local row.
                        Vpa vpa = mDBHelper.getUPIVpa(walnutMUPIVpa.getUuid());
                        if (vpa != null) {
                            Log.p(TAG, "Got this from back-end " + walnutMUPIVpa.toPrettyString());
                        } else {
                            Log.p(TAG, ">>>>>>>>>>>>> Found a vpa not present in app but present in our backend >>>>>>>>>>>." + walnutMUPIVpa);
                            Crashlytics.logException(new Exception("Found a vpa not present in app but present in our backend"));
                        }
                    }
                }
            }
            // Success is broadcast even when the response was null.
            WalnutApp.broadcastUpdateUPISyncVPAs(mLocalBroadcastManager, true, null, tagValue);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(e);
            String msg = "Error Syncing Vpas ";
            WalnutApp.broadcastUpdateUPISyncVPAs(mLocalBroadcastManager, false, msg, tagValue);
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "Error Syncing Vpas ";
            WalnutApp.broadcastUpdateUPISyncVPAs(mLocalBroadcastManager, false, msg, tagValue);
        } catch (SecurityException se) {
            se.printStackTrace();
            String msg = "Error Syncing Vpas ";
            WalnutApp.broadcastUpdateUPISyncVPAs(mLocalBroadcastManager, false, msg, tagValue);
        } catch (AssertionError assertionError) {
            assertionError.printStackTrace();
            String msg = "Error Syncing Vpas ";
            WalnutApp.broadcastUpdateUPISyncVPAs(mLocalBroadcastManager, false, msg, tagValue);
        }
        stopSelf(startId);
    }

    /**
     * Sends all modified instruments, or none, together with the saved sync time. It then marks
     * the sent ones, stores the server's sync time, and adds or updates every instrument the
     * server returns.
     */
    private void syncInstruments(final int startId, Intent intent) {
        String deviceUuid = mSp.getString("Pref-Device-Uuid", null);
        String tagValue = intent.getStringExtra("TagValue");
        WalnutMUPIInstruments instrumentsRequest = null;
        WalnutMUPIInstruments instrumentsResponse = null;

        Walnut wService = WalnutApp.getInstance().getPaymentWalnutApiService();

        try {
            long lastUpdateTime = mSp.getLong("Pref-Upi-InstrumentLastUpdateTime", 0L);

            //Read instruments from DB and sync with back-end
            ArrayList<UPIInstrument> upiInstruments = mDBHelper.getAllModifiedInstruments();
            instrumentsRequest = new WalnutMUPIInstruments();
            instrumentsRequest.setDeviceUuid(deviceUuid);
            instrumentsRequest.setLastSyncTime(lastUpdateTime);
            // The request is still sent when nothing is modified, so server-side changes since
            // lastUpdateTime are fetched anyway.
            if (upiInstruments != null && upiInstruments.size() > 0) {
                ArrayList<WalnutMUPIInstrument> listOfWalnutUPIInstruments = new ArrayList<>();
                for (UPIInstrument upiInstrument : upiInstruments) {
                    listOfWalnutUPIInstruments.add(upiInstrument.toWalnutUPIInstrument());
                }
                instrumentsRequest.setInstruments(listOfWalnutUPIInstruments);
            }

            Log.p(TAG, "Sending Instruments " + instrumentsRequest.toPrettyString());
            instrumentsResponse = wService.upi().instruments(instrumentsRequest).execute();
            // Marking happens only after execute returned, so a failed call leaves the instruments
            // modified for the next sync.
            for (UPIInstrument upiInstrument : upiInstruments) {
                mDBHelper.markModifiedUPIInstrument(upiInstrument);
            }

            if (instrumentsResponse != null) {
                Log.p(TAG, "Returned instruments " + instrumentsResponse.toPrettyString());
                Log.p(TAG, "returned last sync time " + instrumentsResponse.getLastSyncTime() + " previous : " + lastUpdateTime);
                // Replaces the stored time with the server's value. The following log line reads
                // it back to show what was saved.
                mSp.edit().putLong("Pref-Upi-InstrumentLastUpdateTime", instrumentsResponse.getLastSyncTime()).apply();

                Log.p(TAG, "After sync time " + mSp.getLong("Pref-Upi-InstrumentLastUpdateTime", 0L));

                if (instrumentsResponse.getInstruments() != null && instrumentsResponse.getInstruments().size() > 0) {
                    for (WalnutMUPIInstrument walnutMUPIInstrument : instrumentsResponse.getInstruments()) {
                        // Returned instruments are converted with fromWalnutUPIInstrument and
                        // upserted. The server's version overwrites the local row.
                        mDBHelper.addOrUpdateInstrument(UPIInstrument.fromWalnutUPIInstrument(walnutMUPIInstrument));
                    }
                }
            }
            WalnutApp.broadcastUpdateUPISyncInstruments(mLocalBroadcastManager, true, null, tagValue);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(e);
            String msg = "Error Syncing Instruments ";
            WalnutApp.broadcastUpdateUPISyncInstruments(mLocalBroadcastManager, false, msg, tagValue);
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "Error Syncing Instruments ";
            WalnutApp.broadcastUpdateUPISyncInstruments(mLocalBroadcastManager, false, msg, tagValue);
        } catch (SecurityException se) {
            se.printStackTrace();
            String msg = "Error Syncing Instruments ";
            WalnutApp.broadcastUpdateUPISyncInstruments(mLocalBroadcastManager, false, msg, tagValue);
        } catch (AssertionError assertionError) {
            assertionError.printStackTrace();
            String msg = "Error Syncing Instruments ";
            WalnutApp.broadcastUpdateUPISyncInstruments(mLocalBroadcastManager, false, msg, tagValue);
        }
        stopSelf(startId);
    }

    /**
     * Uploads every local UPI account and VPA with the device identifiers and the verified phone
     * number. Only after the backend accepts the upload does it queue an instrument sync,
     * optionally set the user's own contact, mark registration complete and send analytics. On any
     * caught failure it sends an onboarding-failure hit and broadcasts a message read from the
     * local error table.
     */
    private void setUPIProfile(final int startId, Intent intent) {
        String tagValue = intent.getStringExtra("TagValue");

        try {
            Walnut wService = WalnutApp.getInstance().getPaymentWalnutApiService();

            WalnutMUPIDetails upiDetails = new WalnutMUPIDetails();

            ArrayList<UPIAccount> upiAccounts = mDBHelper.getAllUPIAccounts();

            // All accounts are sent, not only modified ones. The capacity matches the local count.
            ArrayList<WalnutMUPIAccount> listWalAccounts = new ArrayList<WalnutMUPIAccount>(upiAccounts.size());
            for (UPIAccount upiAccount : upiAccounts) {
                listWalAccounts.add(upiAccount.toWalnutUPIAccount());
            }

            upiDetails.setAccounts(listWalAccounts);

            ArrayList<Vpa> upiVpas = mDBHelper.getAllUPIVPAs();
            ArrayList<WalnutMUPIVpa> listWalVpas = new ArrayList<WalnutMUPIVpa>(upiVpas.size());
            for (Vpa vpa : upiVpas) {
                listWalVpas.add(vpa.toWalnutUPIVpa());
            }
            upiDetails.setVpas(listWalVpas);

            upiDetails.setDeviceUuid(mSp.getString("Pref-Device-Uuid", null));
            upiDetails.setDeviceId(UPIUtil.getDeviceId(this));
            upiDetails.setUpiMobileNumber(UPIUtil.getUPIVerifiedPhoneNumber(this));
            Log.p(TAG, "Setting UPI Profile Sending " + upiDetails);
            // The response body is not used. Only an exception marks the upload as failed.
            wService.upi().setProfile(upiDetails).execute();

            // The default account supplies the name for Otp.setSelf and the PIN state for the
            // analytics hit below.
            UPIAccount upiAccount = mDBHelper.getDefaultUPIAccount();

            // Sync instruments once in the background
            UPIApiService.startServiceToSyncInstruments(UPIApiService.this, TAG);

            // Mark settings as modified and set the verified number as the user's own
            if (Otp.isVerificationRequired(this)) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("paymentTxnTime", 0).apply();
                // The verified UPI number becomes the user's own number, with the default
                // account's name in camel case.
                Otp.setSelf(this, Util.toCamelCase(upiAccount.getName()), UPIUtil.getUPIVerifiedPhoneNumber(this), true);
                mSp.edit().putBoolean("Pref-SettingsModified", true).apply();;

                try {
                    //Start Service to Sync Groups, Cards & Payments
                    PaymentService.startServiceToSyncGroups(UPIApiService.this, true);
                    PaymentService.startServiceToSyncCards(UPIApiService.this, true);
                    PaymentService.startServiceToSyncPayments(UPIApiService.this, TAG, true);
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            }

            // Set only after setProfile returned without an exception.
            UPIUtil.setUPIRegistrationComplete(this, true);

            WalnutApp.getInstance().sendFirebaseEvent("UPIOnboardingComplete");
            // The PIN state of the default account decides the label of the success hit.
            if (upiAccount.isMPINSet()) {
                WalnutApp.getInstance().sendAppStatsHit("UPIOnboardingSuccess", "PinSet", 1L);
            } else {
                WalnutApp.getInstance().sendAppStatsHit("UPIOnboardingSuccess", "PinNotSet", 1L);
            }

            WalnutApp.broadcastUpdateUPISetProfile(mLocalBroadcastManager, true, null, tagValue);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(e);

            WalnutApp.getInstance().sendAppStatsHit("UPIOnboardingFailure", "WalnutSetProfileFailed", 1L);

            // The failure text comes from the error-code table that getProfile fills, looked up by
            // "set_upi_profile" and "W005".
            ErrorMapEntry.ErrorCodeEntry errorCodeEntry = mDBHelper.getErrorCodeEntry("set_upi_profile", "W005", false);
            WalnutApp.broadcastUpdateUPISetProfile(mLocalBroadcastManager, false, errorCodeEntry.getErrorMsg(), tagValue);
        } catch (IOException e) {
            e.printStackTrace();
            WalnutApp.getInstance().sendAppStatsHit("UPIOnboardingFailure", "WalnutSetProfileFailed", 1L);

            ErrorMapEntry.ErrorCodeEntry errorCodeEntry = mDBHelper.getErrorCodeEntry("set_upi_profile", "W005", false);
            WalnutApp.broadcastUpdateUPISetProfile(mLocalBroadcastManager, false, errorCodeEntry.getErrorMsg(), tagValue);
        } catch (SecurityException se) {
            se.printStackTrace();
            WalnutApp.getInstance().sendAppStatsHit("UPIOnboardingFailure", "WalnutSetProfileFailed", 1L);

            ErrorMapEntry.ErrorCodeEntry errorCodeEntry = mDBHelper.getErrorCodeEntry("set_upi_profile", "W005", false);
            WalnutApp.broadcastUpdateUPISetProfile(mLocalBroadcastManager, false, errorCodeEntry.getErrorMsg(), tagValue);
        } catch (AssertionError assertionError) {
            assertionError.printStackTrace();
            WalnutApp.getInstance().sendAppStatsHit("UPIOnboardingFailure", "WalnutSetProfileFailed", 1L);

            ErrorMapEntry.ErrorCodeEntry errorCodeEntry = mDBHelper.getErrorCodeEntry("set_upi_profile", "W005", false);
            WalnutApp.broadcastUpdateUPISetProfile(mLocalBroadcastManager, false, errorCodeEntry.getErrorMsg(), tagValue);
        }
        stopSelf(startId);
    }

    /**
     * Fetches the profile details from the remote UPI endpoint and rebuilds local accounts and
     * VPAs from them. The network call runs on the io scheduler and the results are handled on the
     * main thread, so this method returns at once and the handler thread can take the next
     * message. The start ID is released only from the error or completion callback, and no result
     * broadcast is sent.
     */
    private void getSarvatraUPIProfile(final int startId, Intent intent) {
        // Device ID, stripped verified number, next sequence number and the channel code stored by
        // getProfile make up the request.
        UPIApi.getService(this).getProfileDetailsRx(UPIUtil.getDeviceId(this),
                UPIUtil.getUPIVerifiedPhoneNumberStripped(this), UPIUtil.getNextSeqNo(this), UPIUtil.getChannelCode(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // If the response is null or not isTrueSuccess, nothing is written. The
                    // request still ends in the completion callback.
                    if (response != null && response.isTrueSuccess()) {
                        // The custom deserializer handles CredsAllowed fields inside the parsed
                        // profile.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(CredsAllowed.class, CredsAllowed.mDeserializer)
                                .create();

                        // getData() holds the profile JSON, which is parsed here into
                        // GetProfileDetailsResponse.
                        GetProfileDetailsResponse getProfileDetailsResponse = gson.fromJson(response.getData(), GetProfileDetailsResponse.class);

                        if (getProfileDetailsResponse != null && getProfileDetailsResponse.getDetails() != null && getProfileDetailsResponse.getDetails().getAccounts() != null) {
                            UPIAccount defaultAcc = null;
                            for (UPIAccount acc : getProfileDetailsResponse.getDetails().getAccounts()) {
                                // The raw creds JSON kept on each account is parsed into a list of
                                // CredsAllowed.Creds using a TypeToken, because the list's element
                                // type is needed at runtime.
                                if (!TextUtils.isEmpty(acc.credsAllowedJsonFromProfile)) {
                                    acc.setCredsAllowed(gson.fromJson(acc.credsAllowedJsonFromProfile, new TypeToken<ArrayList<CredsAllowed.Creds>>() {}.getType()));
                                }
                                // An Mbeba value of "Y" marks the MPIN as set, with the current
                                // time as the set time.
                                if (TextUtils.equals(acc.getMbeba(), "Y")) {
                                    acc.setMPINSet(true);
                                    acc.setMPINLastSetTime(Calendar.getInstance().getTimeInMillis());
                                }
                                // A zero time means unset, so it is filled with the current time.
                                // The updated time below follows the same rule.
                                if (acc.getNPCILastSyncTime() == 0) {
                                    acc.setNPCILastSyncTime(Calendar.getInstance().getTimeInMillis());
                                }

                                if (acc.getUpdatedTime() == 0) {
                                    acc.setUpdatedTime(Calendar.getInstance().getTimeInMillis());
                                }

                                // When the account number is empty, the account reference number
                                // takes its place. This can decide whether the account is written
                                // below.
                                if(TextUtils.isEmpty(acc.getAccount()) && !TextUtils.isEmpty(acc.getAccRefNumber())) {
                                    acc.setAccount(acc.getAccRefNumber());
                                }
                                if (!TextUtils.isEmpty(acc.getAccountProvider())) {
                                    // Looks the provider up in the table that getAccountProviders
                                    // fills, then copies its ID, name, IIN and registered-mobile
                                    // format onto the account.
                                    UPIAccountProvider upiAccountProvider = mDBHelper.getAccountProviderByProvider(acc.getAccountProvider());
                                    acc.setAccountProviderId(upiAccountProvider.getId());
                                    acc.setAccountProvider(upiAccountProvider.getAccountProvider());
                                    acc.setIin(upiAccountProvider.getIin());
                                    acc.setRegMobFormat(upiAccountProvider.getRegMobFormat());
                                }
                                // Each run gives every account a new random UUID before
                                // createOrUpdateUPIAccount.
                                acc.setUUID(UUID.randomUUID().toString());

                                // An existing app account with the same provider and the same last
                                // 4 account digits is linked through its UUID.
                                Account walnutAccount = mDBHelper.getAccountMatchingUPIAccount(acc.getAccountProvider(), acc.getLastNDigitsOfAccount(4));
                                if (walnutAccount != null) {
                                    acc.setWalnutAccountUUID(walnutAccount.getUuid());
                                }

                                // The default account is written last
                                if(acc.isDefaultAccount()) {
                                    // The default account is held back and written after the loop.
                                    // Non-default accounts are written as they are met.
                                    defaultAcc = acc;
                                } else if(!TextUtils.isEmpty(acc.getAccount())) {
                                    Log.p(TAG, "Writing Account found from Sarvatra " + acc);
                                    mDBHelper.createOrUpdateUPIAccount(acc);
                                }
                            }
                            // The default account is skipped as well when its account number is
                            // empty.
                            if(defaultAcc != null && !TextUtils.isEmpty(defaultAcc.getAccount())) {
                                Log.p(TAG, "Writing Account found from Sarvatra " + defaultAcc);
                                mDBHelper.createOrUpdateUPIAccount(defaultAcc);
                            }

                            ArrayList<Vpa> vpas = new ArrayList<>();
                            Vpa primaryVpa = null;
                            // Every VPA in the profile is stored with a new UUID and the current
                            // time.
                            for (ProfileDetailsVa va : getProfileDetailsResponse.getDetails().getProfileDetailsVa()) {
                                Vpa thisVpa = new Vpa(UUID.randomUUID().toString(), va.getVa(), System.currentTimeMillis(), 0);
                                // Status 2 is stored for VPAs the profile reports as disabled.
                                if (ProfileDetailsVa.DISABLED_VPA.equals(va.getStatus())) {
                                    thisVpa.setStatus(2);
                                }
                                vpas.add(thisVpa);
                                mDBHelper.createOrUpdateVpa(thisVpa);

                                // When several VPAs are flagged primary, the last one in the list
                                // is used.
                                if (thisVpa.getPrimary() == 1) {
                                    primaryVpa = thisVpa;
                                }
                            }
                            // Example: three VPAs, none flagged primary. The first one gets
                            // primary 1 and is passed to updatePrimaryVpa.
                            if (primaryVpa == null) {
                                vpas.get(0).setPrimary(1);
                                mDBHelper.updatePrimaryVpa(vpas.get(0));
                            } else {
                                mDBHelper.updatePrimaryVpa(primaryVpa);
                            }
                        }

                    }
                }, throwable -> {
                    // Errors are only printed, with no failure broadcast, and the start ID is
                    // released.
                    throwable.printStackTrace();
                    stopSelf(startId);
                }, () -> {
                    // Completion is the only place where a successful fetch releases its start ID.
                    stopSelf(startId);
                });
    }

    @Override
    public void onDestroy() {
        Log.p(TAG, "Service destroyed");
        // Message code 99 goes to the back of the queue, so requests queued earlier still run
        // before the looper quits.
        super.onDestroy();
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 99;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Blocks or unblocks the VPA with the PSP. Like getSarvatraUPIProfile, the reply arrives on
     * the main thread and the service request stops once it has.
     */
    private void blockUnblockVpa(final int startId, Intent intent) {
        // VPA address taken from the "Vpa" extra set by the starters.
        final String vpa = intent.getStringExtra("Vpa");
        // Any action other than ACTION_BLOCK_VPA, which here means ACTION_UNBLOCK_VPA, selects
        // unblock.
        final boolean block = TextUtils.equals(intent.getAction(), ACTION_BLOCK_VPA);
        (block ? UPIApi.blockVpa(this, vpa, "Blocked by user") : UPIApi.unblockVpa(this, vpa, "Unblocked by user"))
                .subscribe(response -> {
                    Log.p(TAG, (block ? "Blocked " : "Unblocked ") + vpa);
                    // One analytics hit per successful reply, labelled by the operation.
                    WalnutApp.getInstance().sendAppStatsHit("UPIBlockUnblockVPA", block ? "BlockVPA" : "UnblockVPA", 1);
                }, throwable -> {
                    // A failure is only logged. No broadcast reports it.
                    Log.p(TAG, "blockUnblockVpa failed " + throwable.getMessage());
                    stopSelf(startId);
                }, () -> stopSelf(startId));
    }

    // Handler that receives messages from the thread
    private class UPIApiServiceHandler extends Handler {
        private final String TAG = UPIApiServiceHandler.class.getSimpleName();

        private UPIApiService ApiService;

        public UPIApiServiceHandler(Looper looper, UPIApiService service) {
            super(looper);
            // Keeps the service passed in by onCreate. The cases below call the methods through
            // the outer instance.
            ApiService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 99:
                    // Looper.quit ends the worker thread and drops any messages still queued
                    // behind this one.
                    getLooper().quit();
                    break;
                case 1:
                    UPIApiService.this.getProfile(msg.arg1, (Intent) msg.obj);
                    break;
                case 2:
                    UPIApiService.this.syncAccounts(msg.arg1, (Intent) msg.obj);
                    break;
                case 3:
                    UPIApiService.this.syncVPAs(msg.arg1, (Intent) msg.obj);
                    break;
                case 4:
                    UPIApiService.this.syncInstruments(msg.arg1, (Intent) msg.obj);
                    break;
                case 5:
                    UPIApiService.this.getAccountProviders(msg.arg1, (Intent) msg.obj);
                    break;
                case 6:
                    UPIApiService.this.setUPIProfile(msg.arg1, (Intent) msg.obj);
                    break;
                case 7:
                    // getSarvatraUPIProfile returns as soon as its Rx call is subscribed, so the
                    // next message can run while the reply is pending.
                    UPIApiService.this.getSarvatraUPIProfile(msg.arg1, (Intent) msg.obj);
                    break;
                case 8:
                    // Like code 7, this returns once subscribed, and its start ID is released from
                    // the Rx callbacks.
                    UPIApiService.this.blockUnblockVpa(msg.arg1, (Intent) msg.obj);
                    break;
            }
        }
    }
}
