/*
 * Wraps the UPI backend calls as RxJava observables that share one lazily built Retrofit service.
 * Each request method logs its inputs and takes a sequence number, either from
 * UPIUtil.getNextSeqNo or from a caller's transaction id, then calls the matching UPIApiInterface
 * endpoint. Transport errors become a synthetic failed UPIResponse through handleObserverError.
 * Any response that is not accepted goes to handleErrorReporting, which records it by priority and
 * throws an ApiErrorException. Most methods then subscribe on the io scheduler and deliver on the
 * main thread via applySchedulers, while pay and the collect methods leave threading to the
 * caller; the service, its HTTP log buffer and the init broadcast flow are static state shared by
 * every caller.
 */
package com.evdevio.walnut.app.upi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMResolveVPA;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIMobileNumber;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.SimUtil;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.services.WalnutJobService;
import com.evdevio.walnut.app.upi.Components.ApiError;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.CredsAllowed;
import com.evdevio.walnut.app.upi.Components.ErrorMapEntry;
import com.evdevio.walnut.app.upi.Components.ListAccountResponse;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIAccountProvider;
import com.evdevio.walnut.app.upi.Components.UPIAppData;
import com.evdevio.walnut.app.upi.Components.UPIResponse;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.VPAResolution;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;
import com.evdevio.walnut.app.upi.services.InitUPIService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garvanix.upisdk.PNBPaymentActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class UPIApi {
    /**
     * Used as the log tag and also handed to InitUPIService.startServiceToInitUPI as the caller
     * tag when initUPI starts the service.
     */
    private static final String TAG = UPIApi.class.getSimpleName();

    /**
     * Payee type strings sent with a request. pay picks ENTITY only for a non-empty merchant code
     * other than the P2P code. addVpaRx picks by the mocked-registration flag. merchantCollect
     * sends its own literal "ENTITY" instead of reading this field.
     */
    public static String PAYEE_TYPE_ENTITY = "ENTITY";
    public static String PAYEE_TYPE_PERSON = "PERSON";

    /**
     * Transaction type sent by pay. A bank transfer wins first. Otherwise any non-empty merchant
     * code, the P2P code included, gives the merchant type. Only an empty merchant code gives the
     * person-to-person type.
     */
    public static String TXN_TYPE_BANK = "paytoGlobal";
    public static String TXN_TYPE_MERCHANT = "payMerchantRequest";
    public static String TXN_TYPE_P2P = "payRequest";

    /**
     * The global address type goes out only with bank transfers in pay; otherwise that argument is
     * null. The P2P category code is the fallback merchant code in pay and addVpaRx, and pay
     * treats it as "no merchant" when choosing the payee type.
     */
    public static String GLOBAL_ADDRESS_TYPE_BANK = "ACCOUNTIFSC";
    public static String P2P_MERCHANT_CATEGORY_CODE = "0000";

    /**
     * Passed as a fixed argument in every pay request, right after the note.
     */
    public static String MPIN_REQUIRED = "M";

    /**
     * Values for the last listAccountRx argument. getAccountRx sends "Y" when
     * continueOldListAccountReq is true and "N" when it is false.
     */
    public static String CONTINUE_OLD_LIST_ACCOUNT_REQUEST = "Y";
    public static String NEW_LIST_ACCOUNT_REQUEST = "N";

    /**
     * Retrofit proxy created on the first getService call and returned unchanged by every later
     * call, so every request method shares one OkHttp client and one Gson setup.
     */
    private static UPIApiInterface mService;
    private static ExecutorService mUPIThreadPool;

    private static boolean mCallResponse = true;

    /**
     * Collects every line the HTTP logging interceptor writes from the moment the service is
     * built. Nothing here clears it, so the request text that handleErrorReporting stores for
     * priority 2 and 3 errors is all traffic logged so far, not only the failed call.
     */
    private static StringBuilder mNetworkLogger;

    // get api UPI service, sets up the retrofit and okhttp components of the service
    public static UPIApiInterface getService(final Context context) {
        // Setup runs only while mService is null. Once built, later changes to the URL prefix or
        // the pinned hash from UPIUtil do not reach the existing service.
        if (mService == null) {
            // One prefix serves as both the Retrofit base URL and, with its scheme removed, the
            // pinned host pattern.
            final String urlPrefix = UPIUtil.getApiUrlPrefix(context);
            OkHttpClient okHttpClient;

            // Created in the same step as the interceptor, so the lambda below always has a buffer
            // to append to.
            mNetworkLogger = new StringBuilder();

            // Each interceptor line goes to the app log and is also appended to mNetworkLogger for
            // later error records.
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> {
                Log.p(TAG, message);
                mNetworkLogger.append(message);
            });
            {
                // HEADERS level logs request and response lines with their headers but no bodies,
                // so request bodies such as credentials never enter the buffer.
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            }

            // Allows up to 60 seconds each to connect and to read before OkHttp fails the call,
            // which then surfaces through handleObserverError as a W004 response.
            okhttp3.OkHttpClient.Builder okBuilder = new okhttp3.OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS);

            // Pins the API host to the SHA-256 value from UPIUtil.getPnbCertSha256. A server whose
            // certificate chain does not match fails the TLS handshake, and the caller sees that
            // as a transport error.
            okBuilder.certificatePinner(new CertificatePinner.Builder()
                    .add(urlPrefix.replace("https://", ""),
                            UPIUtil.getPnbCertSha256(context)).build());

            // With retries off, a single connection failure reaches onErrorReturn in the request
            // methods at once instead of being repeated by OkHttp.
            okHttpClient = okBuilder
                    .retryOnConnectionFailure(false)
                    .build();

            // The custom UPIAppData deserializer makes the appData part of each response go
            // through UPIAppData.mAppDataDeserializer instead of Gson's default field mapping.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(UPIAppData.class, UPIAppData.mAppDataDeserializer)
                    .create();

            // The Gson converter together with the RxJava2 call adapter lets each UPIApiInterface
            // method return an Observable of a parsed UPIResponse directly.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(urlPrefix)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build();

            mService = retrofit.create(UPIApiInterface.class);
        }
        mCallResponse = true;
        return mService;
    }

    /**
     * Starts InitUPIService and turns its local broadcasts into an Observable. Status 0 emits 1,
     * Status 1 completes, and any other value errors with the broadcast's ErrorString as the
     * message. Because a PublishSubject is returned, broadcasts delivered before the caller
     * subscribes are lost, so subscribe at once. Each call registers its own receiver, and the
     * synchronized class lock keeps concurrent calls from interleaving registration and service
     * start.
     */
    synchronized public static Observable<Integer> initUPI(final Context context, boolean forceInit) {

        final PublishSubject<Integer> subject = PublishSubject.create();
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // mBroadCastFilter intent filter
        final IntentFilter intentFilter = new IntentFilter("walnut.app.WALNUT_UPI_INIT_UPI_UPDATE");
        // Create the broadcast receiver for updates on the progress of the service.
        final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a Status extra reads as 2 and so takes the error branch.
                int status = intent.getIntExtra("Status", 2);
                if (status == 0) {
                    subject.onNext(1);
                } else if (status == 1) {
                    // The receiver unregisters itself when the flow ends. Without this, the
                    // finished subject and its receiver would stay registered and keep getting
                    // every later init broadcast.
                    localBroadcastManager.unregisterReceiver(this);
                    subject.onComplete();
                } else {
                    localBroadcastManager.unregisterReceiver(this);
                    // A missing ErrorString gives an exception with a null message.
                    String upiErrorString = intent.getStringExtra("ErrorString");
                    subject.onError(new Exception(upiErrorString));
                }
            }
        };

        // The receiver is registered before the service starts, so even a status sent right away
        // finds it in place.
        localBroadcastManager.registerReceiver(updateReceiver, intentFilter);
        // start the service to init UPI
        InitUPIService.startServiceToInitUPI(context, TAG, forceInit);
        return subject;
    }

    /**
     * Turns a transport failure into a failed UPIResponse so the stream does not end with onError.
     * The per-call map step and error mapping then still run. The throwable's message is kept in
     * appData.appData. An UnknownHostException gets code W005 and any other throwable W004, both
     * with the same user message. seqNo stays empty, so each caller fills it in before reporting.
     */
    public static UPIResponse handleObserverError(Throwable throwable) {
        UPIResponse upiResponse = new UPIResponse();
        upiResponse.success = false;
        upiResponse.appData = new UPIAppData();
        upiResponse.appData.appData = throwable.getMessage();
        if (throwable instanceof UnknownHostException) {
            upiResponse.response = "W005";
            upiResponse.message = "Please check your network settings and retry";
        } else {
            upiResponse.response = "W004";
            upiResponse.message = "Please check your network settings and retry";
        }
        return upiResponse;
    }

    /**
     * Ends every failed call by throwing; each branch, the null case included, throws. The
     * UPIResponse return type only lets it sit as the result of the map lambdas. The DBHelper
     * error map is looked up by operation name, response code and onboarding flag. Its message and
     * code, together with the raw response, form the ApiErrorException. The entry's priority
     * decides what gets stored and reported before the throw.
     */
    public static UPIResponse handleErrorReporting(final Context context, UPIResponse upiResponse, String operationString, boolean isOnboarding) throws ApiErrorException {
        // A null response throws at once with W004 and the operation name, without any database
        // access.
        if (upiResponse == null) {
            throw new ApiErrorException("Exception in " + operationString, "W004", "Please check your network settings and retry");
        }

        DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();

        // The full response is logged before the lookup, so failures of every priority, 0
        // included, appear in the app log.
        Log.p(TAG, operationString + " >>>> Response >>>> " + upiResponse.toPrettyString());

        // Supplies the user-facing message, the mapped code and the priority. For example, a W005
        // from handleObserverError during add-vpa is looked up under "add-vpa", "W005" and the
        // caller's onboarding flag.
        ErrorMapEntry.ErrorCodeEntry errorCodeEntry = dbHelper.getErrorCodeEntry(operationString, upiResponse.response, isOnboarding);

        // Built once before the branches, so every priority path throws this same exception
        // object.
        ApiErrorException thrown = new ApiErrorException(errorCodeEntry.getErrorMsg(), errorCodeEntry.getErrorCode(), upiResponse);

        // RC_1006 wipes local UPI state before the priority branches, so it happens whatever
        // priority the entry has. It clears the account, VPA and instrument tables, resets both
        // last-update preferences to 0, calls UPIUtil.resetUPI, and then disables the SDK payment
        // activity.
        if (TextUtils.equals(upiResponse.response, UPIResponse.RC_1006)) {
            WalnutApp.getInstance().getDbHelper().clearUPIAccountTable();
            WalnutApp.getInstance().getDbHelper().clearUPIVpaTable();
            WalnutApp.getInstance().getDbHelper().clearUPIInstrumentTable();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit()
                    .putLong("Pref-Upi-AccountLastUpdateTime", 0)
                    .putLong("Pref-Upi-InstrumentLastUpdateTime", 0)
                    .apply();

            UPIUtil.resetUPI(context);

            // DONT_KILL_APP changes the component state without stopping the running process. The
            // activity stays disabled until code elsewhere enables it again.
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(), PNBPaymentActivity.class.getCanonicalName()),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }

        // priority 3: report with request/response details and log to Crashlytics
        if (errorCodeEntry.getPriority() == 3) {
            // The record is tagged with the response's seqNo, which the caller's map step has
            // already filled in when the server sent none, so the stored error matches the request
            // that failed. The report job is scheduled each time a record is added.
            ApiError apiError = new ApiError(operationString,
                    upiResponse.response,
                    upiResponse.message,
                    "Request >> " + mNetworkLogger.toString() + "Response >> " + upiResponse.toPrettyString(),
                    System.currentTimeMillis());

            apiError.setTxnUUID(upiResponse.seqNo);
            dbHelper.addApiError(apiError);
            WalnutJobService.ScheduleJob(context, "ReportPaymentErrors", false, null);
            Crashlytics.logException(thrown);
            throw thrown;
        } else if (errorCodeEntry.getPriority() == 2) {
            // Priority 2 stores the same detailed record and schedules the same job as priority 3,
            // but sends nothing to Crashlytics.
            ApiError apiError = new ApiError(operationString,
                    upiResponse.response,
                    upiResponse.message,
                    "Request >> " + mNetworkLogger.toString() + "Response >> " + upiResponse.toPrettyString(),
                    System.currentTimeMillis());
            apiError.setTxnUUID(upiResponse.seqNo);
            dbHelper.addApiError(apiError);
            WalnutJobService.ScheduleJob(context, "ReportPaymentErrors", false, null);
            throw thrown;
        } else if (errorCodeEntry.getPriority() == 1) {
            // Priority 1 stores only operation, code, message and time; null takes the place of
            // the request and response text.
            ApiError apiError = new ApiError(operationString,
                    upiResponse.response,
                    upiResponse.message,
                    null,
                    System.currentTimeMillis());
            apiError.setTxnUUID(upiResponse.seqNo);
            dbHelper.addApiError(apiError);
            WalnutJobService.ScheduleJob(context, "ReportPaymentErrors", false, null);
            throw thrown;
        } else if (errorCodeEntry.getPriority() == 0) {
            // Priority 0 and any unmapped priority value throw without storing or reporting
            // anything.
            throw thrown;
        } else {
            throw thrown;
        }
    }

    /**
     * Returns a raw-typed transformer that subscribes upstream on the io scheduler and delivers on
     * the Android main thread. Callers apply it with a type argument, as in
     * UPIApi.<UPIResponse>applySchedulers(). subscribeOn covers the whole upstream chain, so the
     * network call and the map steps run off the main thread, handleErrorReporting's database
     * writes included; only downstream observers run on the main thread.
     */
    public static ObservableTransformer applySchedulers() {
        return new ObservableTransformer() {
            @Override
            public ObservableSource apply(Observable upstream) {
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Registers customerVPA under customerName. When
     * UPIRegistrationActivity.MOCKED_REG_FLOW_WITH_MERCHANT is set, the request sends "6011" and
     * ENTITY; otherwise it sends the P2P code and PERSON. A response that is a true success or has
     * code "75" is passed on. Any other response sends an AddVPAFailed stat when onboarding and
     * then throws through handleErrorReporting under "add-vpa".
     */
    public static Observable<UPIResponse> addVpaRx(final Context context, String customerName, String customerVPA, boolean isOnboarding) {
        // The logged values are fetched separately from the ones sent below. In particular,
        // getNextSeqNo is called again here instead of reusing seqNo, so the logged sequence
        // number does not come from the request.
        Log.p(TAG, "addVpaRx >>>> Request >>>> " + "\n" +
                UPIUtil.getDeviceId(context) + " = UPIUtil.getDeviceId(context),\n" +
                UPIUtil.getUPIVerifiedPhoneNumberStripped(context) + " = UPIUtil.getUPIVerifiedPhoneNumberStripped(context),\n" +
                UPIUtil.getNextSeqNo(context) + " = UPIUtil.getNextSeqNo(context),\n" +
                UPIUtil.getChannelCode(context) + " = UPIUtil.getChannelCode(context),\n" +
                customerName + " = customerName,\n" +
                customerVPA + " = customerVPA,\n" +
                "customerCode = " + (UPIRegistrationActivity.MOCKED_REG_FLOW_WITH_MERCHANT ? "6011" : P2P_MERCHANT_CATEGORY_CODE) + "," + "\n" +
                "customerType = " + (UPIRegistrationActivity.MOCKED_REG_FLOW_WITH_MERCHANT ? PAYEE_TYPE_ENTITY : PAYEE_TYPE_PERSON));
        // Captured once so the same value is both sent and, on failure, copied into a response
        // that lacks its own seqNo.
        final String seqNo = UPIUtil.getNextSeqNo(context);
        return getService(context)
                .addVpaRx(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        seqNo, UPIUtil.getChannelCode(context), customerName, customerVPA,
                        UPIRegistrationActivity.MOCKED_REG_FLOW_WITH_MERCHANT ? "6011" : P2P_MERCHANT_CATEGORY_CODE,
                        UPIRegistrationActivity.MOCKED_REG_FLOW_WITH_MERCHANT ? PAYEE_TYPE_ENTITY : PAYEE_TYPE_PERSON)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    // Code "75" is accepted along with a true success, and success is set to true
                    // so that later checks of upiResponse.success pass for it too.
                    if (upiResponse != null && (upiResponse.isTrueSuccess() || TextUtils.equals(upiResponse.response, "75"))) {
                        upiResponse.success = true;
                        return upiResponse;
                    } else {
                        if (isOnboarding)
                            WalnutApp.getInstance().sendAppStatsHit("UPIOnboardingFailure", "AddVPAFailed", 1);
                        // The request's seqNo is used only when the server left seqNo empty; a
                        // seqNo from the server is kept, so each error record carries one.
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "add-vpa", isOnboarding);
                    }
                })
                .compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Links the bank account given by accountNumber and ifscCode. aadharNumber goes in the slot
     * the log masks as credBlock, and pinLastSet and aepsActive fill the slots logged as
     * defaultDebit and defaultCredit. Only a true success passes. A failure sends an AddBankFailed
     * stat when onboarding and throws through handleErrorReporting under "add-bank-account".
     */
    public static Observable<UPIResponse> addBankAccountRx(final Context context, String accountNumber, String ifscCode, String aadharNumber, String accountType,
                                                            String pinLastSet, String aepsActive, boolean isOnboarding) {
        Log.p(TAG, "addBankAccountRx >>>> Request >>>> " + "\n" +
                UPIUtil.getDeviceId(context) + " = UPIUtil.getDeviceId(context),\n" +
                UPIUtil.getUPIVerifiedPhoneNumberStripped(context) + " = UPIUtil.getUPIVerifiedPhoneNumberStripped(context),\n" +
                UPIUtil.getNextSeqNo(context) + " = UPIUtil.getNextSeqNo(context),\n" +
                UPIUtil.getChannelCode(context) + " = UPIUtil.getChannelCode(context),\n" +
                accountNumber + " = accountNo,\n" +
                ifscCode + " = ifscCode,\n" +
                "****" + " = credBlock,\n" +
                accountType + " = accountType,\n" +
                pinLastSet + " = defaultDebit,\n" +
                aepsActive + " = defaultCredit");

        // The same seqNo is sent and then used as the fallback sequence number of a failed
        // response, keeping the stored error tied to this request.
        final String seqNo = UPIUtil.getNextSeqNo(context);
        return getService(context)
                .addBankAccountRx(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        seqNo, UPIUtil.getChannelCode(context), accountNumber, ifscCode, aadharNumber,
                        accountType, pinLastSet, aepsActive)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (isOnboarding)
                            WalnutApp.getInstance().sendAppStatsHit("UPIOnboardingFailure", "AddBankFailed", 1);
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "add-bank-account", isOnboarding);
                    }
                })
                .compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Makes the account given by accountNo and ifscCode the default. Only a true success passes.
     * Other responses throw through handleErrorReporting under "set-default-account", always with
     * the onboarding flag false.
     */
    public static Observable<UPIResponse> setDefaultAccountRx(final Context context, String accountNo, String ifscCode) {
        Log.p(TAG, "setDefaultAccountRx >>>> Request >>>> " + "\n" +
                UPIUtil.getDeviceId(context) + " = UPIUtil.getDeviceId(context),\n" +
                UPIUtil.getUPIVerifiedPhoneNumberStripped(context) + " = UPIUtil.getUPIVerifiedPhoneNumberStripped(context),\n" +
                UPIUtil.getNextSeqNo(context) + " = UPIUtil.getNextSeqNo(context),\n" +
                UPIUtil.getChannelCode(context) + " = UPIUtil.getChannelCode(context),\n" +
                accountNo + " = accountNo,\n" +
                ifscCode + " = ifscCode,\n");
        // hardcoding "D" for default debit and "D" for default Credit fields in API
        final String seqNo = UPIUtil.getNextSeqNo(context);
        return getService(context)
                .setDefaultAccountRx(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context), seqNo,
                        UPIUtil.getChannelCode(context), accountNo, ifscCode, "D", "D").onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "set-default-account", false);
                    }
                })
                .compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Lists the accounts held at the provider's bank, identified by its IFSC, and turns them into
     * UPIAccount objects. Here the caller supplies seqNo, and continueOldListAccountReq picks
     * between resuming an earlier list request and starting a new one. Failures throw under "la".
     * On success the data payload is parsed into a ListAccountResponse, and each account is
     * stamped with the response, a new UUID, times and provider fields. Nothing is saved to the
     * database here.
     */
    public static Observable<List<UPIAccount>> getAccountRx(final Context context, final UPIAccountProvider provider, final String appId, final String subAppId, final String seqNo, boolean continueOldListAccountReq, boolean isOnboarding) {
        Log.p(TAG, "getAccount >>>> Request >>>> " + provider.getIFSC() + " > " + appId + " > " + subAppId);
        return getService(context)
                .listAccountRx(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context), seqNo,
                        UPIUtil.getChannelCode(context), provider.getIFSC(),
                        appId, subAppId, continueOldListAccountReq ? CONTINUE_OLD_LIST_ACCOUNT_REQUEST : NEW_LIST_ACCOUNT_REQUEST)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        // During onboarding on a multi-SIM device, "XH" becomes "XH2" and "XN"
                        // becomes "XN2" before the error-map lookup. For example, XH from a
                        // dual-SIM phone is looked up as "la"/"XH2", so it can carry its own
                        // message and priority.
                        if (isOnboarding && (TextUtils.equals(upiResponse.response, "XH") || TextUtils.equals(upiResponse.response, "XN"))
                                && SimUtil.doesSupportMultipleSIM(context)) {
                            upiResponse.response = TextUtils.equals(upiResponse.response, "XH") ? "XH2" : "XN2";
                        }
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "la", isOnboarding);
                    }
                }).map(upiResponse -> {
                    // A separate Gson with the CredsAllowed deserializer parses the list payload;
                    // the Gson set up inside getService is not used for this step.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(CredsAllowed.class, CredsAllowed.mDeserializer)
                            .create();
            ListAccountResponse accountResponse = gson.fromJson(upiResponse.getData(), ListAccountResponse.class);
            // An account list is built only when the response, its details and its accounts are
            // all present and the list has at least one entry.
            if (accountResponse != null
                    && accountResponse.getDetails() != null
                    && accountResponse.getDetails().getAccounts() != null
                    && accountResponse.getDetails().getAccounts().size() > 0) {

                ArrayList<UPIAccount> accounts = accountResponse.getDetails().getAccounts();
                List<UPIAccount> upiAccounts = new ArrayList<>();

                for (UPIAccount account : accounts) {
                    // Each account keeps the whole response as JSON, plus its code and message,
                    // and gets its own random UUID as a local identifier.
                    account.setUpiResponse(new Gson().toJson(upiResponse));
                    account.setUpiResponseCode(upiResponse.response);
                    account.setUpiResponseMsg(upiResponse.message);
                    account.setUUID(UUID.randomUUID().toString());
                    // An Mbeba value of exactly "Y" marks the MPIN as already set, with the
                    // current time as its set time. Any other value, null included, leaves those
                    // fields alone.
                    if (TextUtils.equals(account.getMbeba(), "Y")) {
                        account.setMPINSet(true);
                        account.setMPINLastSetTime(System.currentTimeMillis());
                    }
                    // Sync and update times both use the clock at parse time, so accounts from one
                    // response may differ by a few milliseconds.
                    account.setNPCILastSyncTime(System.currentTimeMillis());
                    // This is artificial injections
                    account.setAccountProvider(provider.getAccountProvider());
                    account.setAccountProviderId(provider.getId());
                    account.setIin(provider.getIin());
                    account.setRegMobFormat(provider.getRegMobFormat());
                    account.setUpdatedTime(System.currentTimeMillis());
                    Log.p(TAG, "Currently not saving the account immediately, it would be saved when it is done setting up at sarvatra " +
                            "provider.getAccountProvider() : " + provider.getAccountProvider());
                    upiAccounts.add(account);
                }
                return upiAccounts;
            }
            return upiResponse;
        }).compose(UPIApi.<List<UPIAccount>>applySchedulers());
    }

    /**
     * Sends a payment from the account, given by IFSC and reference number, to payeeVPA,
     * authorised by mpin. An empty owner name is sent as "Unknown", an empty merchant code as the
     * P2P code, and a null txnRefId as txnId. For example, merchantCode "0000" gives PERSON with
     * the merchant transaction type, and "5411" gives ENTITY with the merchant type. appId is only
     * logged. No schedulers are applied, so the caller chooses the threads.
     */
    public static Observable<UPIResponse> pay(final Context context, final UPIAccount account, String txnId, String mpin, String appId, String payerVPA, String payeeVPA, final String txnAmount,
                                               String note, String payerVPAOwnerName, boolean isBankTransfer, String merchantCode, String refUrl, String txnRefId) {
        Log.p(TAG, "pay >>>> Request >>>>> " + "mDeviceId = " + (UPIUtil.getDeviceId(context)) + " mMobile = " + (UPIUtil.getUPIVerifiedPhoneNumberStripped(context)) + " txnId = "
                + txnId + " mChannelCode = " + UPIUtil.getChannelCode(context) + " account.getAccountProviderId() = " + account.getAccountProviderId() + " \nMCC = " +
                merchantCode + " txnRefId = " + txnRefId + " account.getIfsc() = " + account.getIfsc() + " account.getAccRefNumber() = " + account.getAccRefNumber() + " MPIN = "
                + "****" + " payeeVPA = " + payeeVPA + " payerVPA = " + payerVPA +" \nprofileId = " + appId + " txnAmount = " + txnAmount + " note = " + note + " refURL : " + refUrl + " " +
                "M N N N");
        return getService(context)
                .pay(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context), txnId,
                        UPIUtil.getChannelCode(context), account.getIfsc(), account.getAccRefNumber(), mpin,
                        payeeVPA, payerVPA, txnAmount, note, MPIN_REQUIRED,
                        !TextUtils.isEmpty(payerVPAOwnerName) ? payerVPAOwnerName : "Unknown",
                        !TextUtils.isEmpty(merchantCode) ? merchantCode : UPIApi.P2P_MERCHANT_CATEGORY_CODE,
                        (!TextUtils.isEmpty(merchantCode) && !TextUtils.equals(merchantCode, UPIApi.P2P_MERCHANT_CATEGORY_CODE)) ? PAYEE_TYPE_ENTITY : PAYEE_TYPE_PERSON,
                        txnRefId != null ? txnRefId : txnId, isBankTransfer ? GLOBAL_ADDRESS_TYPE_BANK : null,
                        isBankTransfer ? TXN_TYPE_BANK : !TextUtils.isEmpty(merchantCode) ? TXN_TYPE_MERCHANT : TXN_TYPE_P2P, refUrl)
                .onErrorReturn(throwable -> handleObserverError(throwable)).map(upiResponse -> {
                    // A pending payment also counts as a result and not an error, so callers check
                    // isPending themselves before treating the payment as done.
                    if (upiResponse != null && (upiResponse.isTrueSuccess() || upiResponse.isPending())) {
                        return upiResponse;
                    } else {
                        // RC_U66 clears the stored key and token through UPIUtil before the error
                        // is reported, so neither is still stored after this response.
                        if (TextUtils.equals(upiResponse.response, UPIResponse.RC_U66)) {
                            UPIUtil.saveKey(context, null);
                            UPIUtil.saveToken(context, null);
                        }
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            // Payments use txnId, not a generated sequence number, as the fallback
                            // seqNo of the error record.
                            upiResponse.seqNo = txnId;
                        }
                        return handleErrorReporting(context, upiResponse, "common-pay-request", false);
                    }
                });
    }

    /**
     * Asks payerVPA to pay txnAmount to payeeVPA, with expiryTime sent as the expiry. No MPIN is
     * sent; the account's provider id and appId are sent instead. A true success or a pending
     * response passes. Anything else throws under "collect-request". No schedulers are applied
     * here.
     */
    public static Observable<UPIResponse> collectRequest(final Context context, final UPIAccount account, final String txnId,
                                                          String appId, String payerVPA, String payeeVPA,
                                                          final String txnAmount, String note, String expiryTime, String payerName) {
        Log.p(TAG, "collect >>>> Request >>>>> "
                + "account " + account
                + " txnId " + txnId
                + " profileId " + appId
                + " payerVPA " + payerVPA
                + " payeeVPA " + payeeVPA
                + " txnAmount " + txnAmount
                + " note " + note
                + " expireAfter " + expiryTime);
        return getService(context)
                .collect(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        txnId, UPIUtil.getChannelCode(context), account.getAccountProviderId(), account.getIfsc(), account.getAccRefNumber(),
                        payeeVPA, payerVPA, appId, txnAmount, note, expiryTime, payerName)
                .onErrorReturn(throwable -> handleObserverError(throwable)).map(upiResponse -> {
                    if (upiResponse != null && (upiResponse.isTrueSuccess() || upiResponse.isPending())) {
                        return upiResponse;
                    } else {
                        if (upiResponse != null && TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = txnId;
                        }
                        return handleErrorReporting(context, upiResponse, "collect-request", false);
                    }
                });
    }

    /**
     * Merchant form of a collect request. It fixes the merchant code at "6011" and the type at
     * "ENTITY", uses txnId as refId, and sends a minimum amount of half txnAmount formatted with
     * "#.##". For example, "101" gives "50.5" and "10" gives "5". txnAmount must parse as a
     * double: a null or non-numeric value makes Double.parseDouble throw while the debug log is
     * built, before any Observable is returned.
     */
    public static Observable<UPIResponse> merchantCollect(final Context context, final UPIAccount account, final String txnId,
                                                           String appId, String payerVPA, String payeeVPA,
                                                           final String txnAmount, String note, String expiryTime, String payerName) {
        Log.p(TAG, "merchantCollect >>>> Request >>>>> "
                + "account " + account
                + " txnId " + txnId
                + " profileId " + appId
                + " payerVPA " + payerVPA
                + " payeeVPA " + payeeVPA
                + " txnAmount " + txnAmount
                + " note " + note
                + " expireAfter " + expiryTime);
        Log.p(TAG,
                "\nUPIUtil.getDeviceId(context) = " + UPIUtil.getDeviceId(context) +
                        "\nUPIUtil.getUPIVerifiedPhoneNumberStripped(context) = " + UPIUtil.getUPIVerifiedPhoneNumberStripped(context) +
                        "\ntxnId = " + txnId +
                        "UPIUtil.getChannelCode(context) = " + UPIUtil.getChannelCode(context) +
                        "\naccount.getAccountProviderId() = " + account.getAccountProviderId() +
                        "\naccount.getIfsc() = " + account.getIfsc() +
                        "\naccount.getAccRefNumber() = " + account.getAccRefNumber() +
                        "\npayeeVPA = " + payeeVPA +
                        "\npayerVPA = " + payerVPA +
                        "\nprofileId = " + appId +
                        "\ntxnAmount = " + txnAmount +
                        "\nnote = " + note +
                        "\nexpireAfter = " + expiryTime +
                        "\npayerName = " + payerName +
                        "\nmcc = 6011" + "\nmerchantType = ENTITY" + "\nrefId = " + txnId +
                        "\nminAmount = " + new DecimalFormat("#.##").format(Double.parseDouble(txnAmount) / 2));
        return getService(context)
                .merchantCollectRequest(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        txnId, UPIUtil.getChannelCode(context), account.getAccountProviderId(), account.getIfsc(), account.getAccRefNumber(),
                        payeeVPA, payerVPA, appId, txnAmount, note, expiryTime, payerName, "6011", "ENTITY", txnId,
                        String.valueOf(new DecimalFormat("#.##").format(Double.parseDouble(txnAmount) / 2)))
                .onErrorReturn(throwable -> handleObserverError(throwable)).map(upiResponse -> {
                    // A true success or a pending response passes; anything else throws under
                    // "collect-merchant-request", with txnId as the fallback seqNo.
                    if (upiResponse != null && (upiResponse.isTrueSuccess() || upiResponse.isPending())) {
                        return upiResponse;
                    } else {
                        if (upiResponse != null && TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = txnId;
                        }
                        return handleErrorReporting(context, upiResponse, "collect-merchant-request", false);
                    }
                });
    }

    /**
     * Answers the collect request collectReqTranId with mpin, and merchantReConfirm carries the
     * accept-or-reject choice. In the call, amount (logged as requestedAmount) comes right after
     * payerVPA, and txnAmount (logged as paidAmount) comes after noteString. Keep this order in
     * step with UPIApiInterface.collectPay. appId is only logged, and no schedulers are applied.
     */
    public static Observable<UPIResponse> collectPay(final Context context, final UPIAccount account, String txnId, String mpin, String appId, String payerVPA, String payeeVPA,
                                                      final String txnAmount, String noteString, String amount, String merchantReConfirm,
                                                      String collectReqTranId, String refId) {
        Log.p(TAG, "collectPay >>>> Request >>>>> "
                + "account " + account
                + " \ntxnId " + txnId
                + " \nprofileId " + appId
                + " \npayerVPA " + payerVPA
                + " \npayeeVPA " + payeeVPA
                + " \npaidAmount " + txnAmount
                + " \nnote " + (noteString)
                + " \nacceptOrReject = " + (merchantReConfirm)
                + " \nmDeviceId = " + (UPIUtil.getDeviceId(context))
                + " \nnumber = " + UPIUtil.getUPIVerifiedPhoneNumberStripped(context)
                + " \nchannelCode = " + UPIUtil.getChannelCode(context)
                + " \ncollectReqTranlogId = " + collectReqTranId + "\nrequestedAmount = " + amount);
        return getService(context)
                .collectPay(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        txnId, UPIUtil.getChannelCode(context), account.getIfsc(), account.getAccRefNumber(), mpin, payeeVPA,
                        payerVPA,
                        amount,
                        noteString,
                        txnAmount,
                        collectReqTranId,
                        merchantReConfirm,
                        refId)
                .onErrorReturn(throwable -> handleObserverError(throwable)).map(upiResponse -> {
                    // A rejected response passes as a normal result along with success and
                    // pending, so a declined collect does not reach the error map.
                    if (upiResponse != null && (upiResponse.isTrueSuccess() || upiResponse.isPending()
                            || upiResponse.isRejected())) {
                        return upiResponse;
                    } else {
                        // As in pay, RC_U66 clears the stored key and token before the error is
                        // reported.
                        if (TextUtils.equals(upiResponse.response, UPIResponse.RC_U66)) {
                            UPIUtil.saveKey(context, null);
                            UPIUtil.saveToken(context, null);
                        }
                        if (upiResponse != null && TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = txnId;
                        }
                        return handleErrorReporting(context, upiResponse, "collect-auth", false);
                    }
                });
    }


    /**
     * Fetches the balance of the account, with mpin authorising the request and txnId serving as
     * the sequence number. Only a true success passes; anything else throws under "bal-inq".
     */
    public static Observable<UPIResponse> balanceInquiry(final Context context, final UPIAccount account, String txnId, String mpin, String appId) {
        Log.p(TAG, "balanceInquiry >>>> Request >>>>> "
                + "account " + account
                + " txnId " + txnId);
        return getService(context)
                .balanceInquiry(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        txnId, UPIUtil.getChannelCode(context), account.getIfsc(), account.getAccRefNumber(), appId, mpin)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = txnId;
                        }
                        return handleErrorReporting(context, upiResponse, "bal-inq", false);
                    }
                })
                .compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Sets a new MPIN for the account. It sends newMPIN and confirmMPIN together with payerSeqNo,
     * refId, profileId and the account's IFSC, type and name. The log writes no field values, so
     * no PIN reaches it. Failures are looked up under "register-mobile", not under an MPIN
     * operation name.
     */
    public static Observable<UPIResponse> setMPIN(final Context context,final UPIAccount account, String txnId, String profileId,
                                               String payerVPA, String payerSeqNo, String refId, String newMPIN, String confirmMPIN) {
        Log.p(TAG, "setMPIN >>>> Request >>>> ");
        return getService(context)
                .setMPIN(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        txnId, UPIUtil.getChannelCode(context), payerVPA, account.getAccRefNumber(),
                        newMPIN, confirmMPIN, payerSeqNo, refId, profileId, account.getIfsc(), account.getType(), account.getName())
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (upiResponse != null && TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = txnId;
                        }
                        return handleErrorReporting(context, upiResponse, "register-mobile", false);
                    }
                }).compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Replaces mOldMPIN with mNewMPIN, and both are masked in the log. The account type is passed
     * between payerVPA and the new MPIN, which is the last argument. Failures throw under
     * "change-mpin".
     */
    public static Observable<UPIResponse> changeMPIN(final Context context, final UPIAccount account, String txnId,
                                                      String mOldMPIN, String mNewMPIN, String payerVPA) {
        Log.p(TAG, "changeMPIN >>>> Request >>>> "
                + "account " + account
                + " txnId " + txnId
                + " OLDMPIN " + "****"
                + " MPIN " + "****"
                + " vpa " + payerVPA);

        return getService(context)
                .changeMPIN(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        txnId, UPIUtil.getChannelCode(context), account.getAccountProviderId(), account.getIfsc(), account.getAccRefNumber(), mOldMPIN, payerVPA, account.getType(), mNewMPIN)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (upiResponse != null && TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = txnId;
                        }
                        return handleErrorReporting(context, upiResponse, "change-mpin", false);
                    }
                })
                .compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Checks an address with the backend. mAppId fills two consecutive arguments of validateVPA.
     * Only a true success passes; others throw under "validate-address".
     */
    public static Observable<UPIResponse> validateVPA(Context context, String mAppId) {
        Log.p(TAG, "validateVPA >>>> Request >>>> "
                + "mDeviceId " + UPIUtil.getDeviceId(context) + " mMobile " + UPIUtil.getUPIVerifiedPhoneNumberStripped(context)
                + " " + UPIUtil.getChannelCode(context));
        final String seqNo = UPIUtil.getNextSeqNo(context);
        return getService(context)
                .validateVPA(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        seqNo, UPIUtil.getChannelCode(context), mAppId, mAppId)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "validate-address", false);
                    }
                })
                .compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Requests an OTP for the account (IFSC, reference number and name) and the address walnutId.
     * Here seqNo is taken before logging, so the logged and sent values match, unlike the methods
     * that log a separate getNextSeqNo call. Failures throw under "gotp".
     */
    public static Observable<UPIResponse> generateOTP(Context context, UPIAccount account, String walnutId) {
        final String seqNo = UPIUtil.getNextSeqNo(context);
        Log.p(TAG, "generateOTP >>>> Request >>>> "
                + "\naccount = " + account
                + " \ndeviceId = " + UPIUtil.getDeviceId(context)
                + " \nnumber = " + UPIUtil.getUPIVerifiedPhoneNumberStripped(context)
                + " \nseqNo = " + seqNo
                + " \nchannel = " + UPIUtil.getChannelCode(context)
                + "\nprviderid = " + account.getAccountProviderId()
        + " \naccount.getIfsc() = " + account.getIfsc()
        + "\naccount.getAccRefNumber() = " + account.getAccRefNumber()
        + "\nvpa = " + walnutId);
        return getService(context)
                .generateOTP(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        seqNo, UPIUtil.getChannelCode(context), account.getIfsc(), account.getAccRefNumber(),
                        account.getName(), walnutId)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "gotp", false);
                    }
                }).compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Sends a profile deregistration with null as the fifth argument, a fixed app name string,
     * refId, and deregister as the text "true" or "false". Failures throw under
     * "deregister-profile".
     */
    public static Observable<UPIResponse> deregisterProfile(Context context, String refId, boolean deregister) {
        Log.p(TAG, "deregisterProfile >>>> Request >>>> ");
        final String seqNo = UPIUtil.getNextSeqNo(context);
        return getService(context)
                .deregisterProfile(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        seqNo, UPIUtil.getChannelCode(context), null, "Walnut", refId, deregister ? "true" : "false")
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "deregister-profile", false);
                    }
                }).compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Looks up the address for phoneNo through the app's backend API client instead of the
     * Retrofit service, sending the stored device UUID and the UPI device id. It emits one
     * VPAResolution, mapped from the response or empty when execute returns null. Only onNext is
     * called, not onComplete. The three caught exceptions are rethrown while the emitter is live,
     * which Observable.create turns into onError; after disposal they are dropped.
     */
    public static Observable<VPAResolution> resolveVPA(Context context, String phoneNo) {
        return Observable.create((ObservableEmitter<VPAResolution> emitter) -> {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // A missing stored device UUID is sent as null.
            String deviceUUID = sharedPrefs.getString("Pref-Device-Uuid", null);
            VPAResolution resolvedVPA;

            Log.p(TAG, "resolveVPATask mPhoneNo : " + phoneNo);

            Walnut paymentWalnutApiService = WalnutApp.getInstance().getPaymentWalnutApiService();
            try {

                Walnut.Upi.ResolveVpa resolveVPAReq = paymentWalnutApiService.upi().resolveVpa(phoneNo, deviceUUID);
                resolveVPAReq.setUpiDeviceId(UPIUtil.getDeviceId(context));
                // execute blocks until the backend answers. This runs on the io scheduler because
                // applySchedulers is composed onto the created Observable.
                WalnutMResolveVPA mResolveVpa = resolveVPAReq.execute();
                if (mResolveVpa != null) {
                    Log.p(TAG, "resolved VPA returned " + mResolveVpa.toPrettyString());
                    resolvedVPA = VPAResolution.fromWalnutResponse(mResolveVpa);
                    emitter.onNext(resolvedVPA);
                } else {
                    resolvedVPA = new VPAResolution();
                    emitter.onNext(resolvedVPA);
                }
            } catch (IllegalArgumentException ile) {
                ile.printStackTrace();
                // Only IllegalArgumentException is also sent to Crashlytics, together with the
                // selected account name.
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(ile);
                if (!emitter.isDisposed()) {
                    throw ile;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                if (!emitter.isDisposed()) {
                    throw ioe;
                }
            } catch (SecurityException se) {
                se.printStackTrace();
                if (!emitter.isDisposed()) {
                    throw se;
                }
            }
        }).compose(UPIApi.<VPAResolution>applySchedulers());
    }

    /**
     * Runs the backend validate request on the calling thread and waits for its result, so call it
     * off the main thread. It sends phoneNo, the stored device UUID, seqNo (logged as deviceID)
     * and requestTag, and the result may be null. Each of IllegalArgumentException, IOException
     * and SecurityException becomes an ApiErrorException. Only the IllegalArgumentException case
     * is also reported to Crashlytics.
     */
    public static WalnutMUPIMobileNumber validateUPIPhoneRx(Context context, String phoneNo, String seqNo, long requestTag) throws ApiErrorException {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String deviceUUID = sharedPrefs.getString("Pref-Device-Uuid", null);
        Log.p(TAG, "hash : " + phoneNo + " deviceID : " + seqNo + " deviceUUID : " + deviceUUID);
        Walnut paymentWalnutApiService = WalnutApp.getInstance().getPaymentWalnutApiService();
        WalnutMUPIMobileNumber mUPIMobileNumber;
        try {
            mUPIMobileNumber = paymentWalnutApiService.upi().validate(phoneNo, deviceUUID, seqNo, requestTag).execute();
            Log.p(TAG, "Returned validateUPIPhone " + (mUPIMobileNumber != null ? mUPIMobileNumber.toPrettyString() : null));
            return mUPIMobileNumber;
        } catch (IllegalArgumentException ile) {
            ile.printStackTrace();
            Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(ile);
            // Every catch branch looks up the same "upi_validate"/"W005" onboarding entry, so
            // callers get one message and code whatever the cause. The entry's message is also
            // passed as the third argument.
            ErrorMapEntry.ErrorCodeEntry errorCodeEntry = WalnutApp.getInstance().getDbHelper().getErrorCodeEntry("upi_validate", "W005", true);
            throw new ApiErrorException(errorCodeEntry.getErrorMsg(), errorCodeEntry.getErrorCode(), errorCodeEntry.getErrorMsg());
        } catch (IOException io) {
            io.printStackTrace();
            ErrorMapEntry.ErrorCodeEntry errorCodeEntry = WalnutApp.getInstance().getDbHelper().getErrorCodeEntry("upi_validate", "W005", true);
            throw new ApiErrorException(errorCodeEntry.getErrorMsg(), errorCodeEntry.getErrorCode(), errorCodeEntry.getErrorMsg());
        } catch (SecurityException se) {
            se.printStackTrace();
            ErrorMapEntry.ErrorCodeEntry errorCodeEntry = WalnutApp.getInstance().getDbHelper().getErrorCodeEntry("upi_validate", "W005", true);
            throw new ApiErrorException(errorCodeEntry.getErrorMsg(), errorCodeEntry.getErrorCode(), errorCodeEntry.getErrorMsg());
        }
    }

    /**
     * Removes the bank account given by accountNumber and ifsc. Only a true success passes; others
     * throw under "delete-bank-account", with the captured seqNo as fallback.
     */
    public static Observable<UPIResponse> deleteBankAccount(Context context, String accountNumber, String ifsc) {
        Log.p(TAG, "deleteBankAccount >>>> Request " + "\n" +
                UPIUtil.getDeviceId(context) + "UPIUtil.getDeviceId(context),\n" +
                UPIUtil.getUPIVerifiedPhoneNumberStripped(context) + "UPIUtil.getUPIVerifiedPhoneNumberStripped(context),\n" +
                UPIUtil.getNextSeqNo(context) + "UPIUtil.getNextSeqNo(context),\n" +
                UPIUtil.getChannelCode(context) + "UPIUtil.getChannelCode(context),\n" +
                accountNumber + "accountNumber,\n" +
                ifsc + "ifsc");
        final String seqNo = UPIUtil.getNextSeqNo(context);
        return getService(context)
                .deleteBankAccount(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        seqNo, UPIUtil.getChannelCode(context), accountNumber, ifsc)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "delete-bank-account", false);
                    }
                })
                .compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Disables the address mWalnutId, although its log line reads deleteVpa. Only a true success
     * passes; others throw under "disable-vpa".
     */
    public static Observable<UPIResponse> disableVpa(Context context, String mWalnutId) {
        Log.p(TAG, "deleteVpa >>>> Request " + "\n" +
                UPIUtil.getDeviceId(context) + ":UPIUtil.getDeviceId(context),\n" +
                UPIUtil.getUPIVerifiedPhoneNumberStripped(context) + ":UPIUtil.getUPIVerifiedPhoneNumberStripped(context),\n" +
                UPIUtil.getNextSeqNo(context) + ":UPIUtil.getNextSeqNo(context),\n" +
                UPIUtil.getChannelCode(context) + ":UPIUtil.getChannelCode(context),\n" +
                mWalnutId + ":vpa,\n");
        final String seqNo = UPIUtil.getNextSeqNo(context);
        return getService(context)
                .disableVpa(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        seqNo, UPIUtil.getChannelCode(context), mWalnutId)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "disable-vpa", false);
                    }
                })
                .compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Blocks the address walnutId, with reason sent as the second argument after it. Its log line
     * also reads deleteVpa. Failures throw under "block-vpa".
     */
    public static Observable<UPIResponse> blockVpa(Context context, String walnutId, String reason) {
        Log.p(TAG, "deleteVpa >>>> Request " + "\n" +
                UPIUtil.getDeviceId(context) + "UPIUtil.getDeviceId(context),\n" +
                UPIUtil.getUPIVerifiedPhoneNumberStripped(context) + "UPIUtil.getUPIVerifiedPhoneNumberStripped(context),\n" +
                UPIUtil.getNextSeqNo(context) + "UPIUtil.getNextSeqNo(context),\n" +
                UPIUtil.getChannelCode(context) + "UPIUtil.getChannelCode(context),\n" +
                reason + " = blockVpa,\n" +
                walnutId + "vpa,\n");
        final String seqNo = UPIUtil.getNextSeqNo(context);
        return getService(context)
                .blockVpa(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        seqNo, UPIUtil.getChannelCode(context), walnutId, reason)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "block-vpa", false);
                    }
                })
                .compose(UPIApi.<UPIResponse>applySchedulers());
    }

    /**
     * Reverses blockVpa for walnutId, sending reason in the same position. Only a true success
     * passes; others throw under "unblock-vpa", with the captured seqNo as fallback.
     */
    public static Observable<UPIResponse> unblockVpa(Context context, String walnutId, String reason) {
        Log.p(TAG, "unblockVpa >>>> Request " + "\n" +
                UPIUtil.getDeviceId(context) + "UPIUtil.getDeviceId(context),\n" +
                UPIUtil.getUPIVerifiedPhoneNumberStripped(context) + "UPIUtil.getUPIVerifiedPhoneNumberStripped(context),\n" +
                UPIUtil.getNextSeqNo(context) + "UPIUtil.getNextSeqNo(context),\n" +
                UPIUtil.getChannelCode(context) + "UPIUtil.getChannelCode(context),\n" +
                reason + " = unblockVpa,\n" +
                walnutId + " = virtualAddress,\n");
        final String seqNo = UPIUtil.getNextSeqNo(context);
        return getService(context)
                .unblockVpa(UPIUtil.getDeviceId(context), UPIUtil.getUPIVerifiedPhoneNumberStripped(context),
                        seqNo, UPIUtil.getChannelCode(context), walnutId, reason)
                .onErrorReturn(throwable -> handleObserverError(throwable))
                .map(upiResponse -> {
                    if (upiResponse != null && upiResponse.isTrueSuccess()) {
                        return upiResponse;
                    } else {
                        if (TextUtils.isEmpty(upiResponse.seqNo)) {
                            upiResponse.seqNo = seqNo;
                        }
                        return handleErrorReporting(context, upiResponse, "unblock-vpa", false);
                    }
                })
                .compose(UPIApi.<UPIResponse>applySchedulers());
    }

}
