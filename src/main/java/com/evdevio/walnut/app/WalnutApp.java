/*
 * Process-wide Application that, in onCreate, sets up logging, crash reporting, analytics, number
 * formats, parsing rules, the database helper, an HTTP client and notification channels, then
 * serves that state to the app through getInstance. Rules text from the bundled asset or from the
 * server passes through initialiseRules into a private file and the sender-to-pattern map that
 * setupRules reloads on demand. API clients are built lazily, one per timeout and retry setting,
 * all on one shared credential. Static helpers start WalnutService actions and send in-process
 * broadcasts, and an inner lifecycle callback enforces the app lock.
 */
package com.evdevio.walnut.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMReferralInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotification;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotifications;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Promotion;
import com.evdevio.walnut.app.components.Notification;
import com.evdevio.walnut.app.components.NotificationUtil;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.OtpShortSms;
import com.evdevio.walnut.app.components.Rule;
import com.evdevio.walnut.app.components.SenderMap;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.hyperlog.HyperLog;
import com.evdevio.walnut.app.network.MyHttpLoggingInterceptor;
import com.evdevio.walnut.app.services.WalnutService;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garvanix.upisdk.services.UPIService;
import com.singular.sdk.Singular;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance exists per process. onCreate stores it in mInstance so the static helpers below can
 * reach it through getInstance, and registers it as the listener on the default shared
 * preferences.
 */
public class WalnutApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener{

    public static final String TAG = "WalnutApp";

    /**
     * A value of -1 means the check-in lock is free; any other value is the timestamp of the
     * current holder. Only the two synchronized static methods below read or write it, so the
     * class monitor guards it.
     */
    private static long checkinTxnLock = -1;

    /**
     * Assigned as the first step of onCreate, so getInstance returns null only before the
     * application object has been created.
     */
    private static WalnutApp mInstance;
    /**
     * Loaded from the bundled font asset in onCreate; it stays null in the background process and
     * when setup throws.
     */
    public Typeface mCardTypeface;

    /**
     * Filled by setupRulesMap from top-level keys of the rules JSON. optString yields an empty
     * string when a key is absent, and the fields stay null until rules have been parsed once.
     */
    private String blackList, cardAliasRegex, bankAliasRegex;

	/**
	 * Cache filled by readAccounts; when set, its first element is always the synthetic Spends
	 * entry that readAccounts inserts.
	 */
	private ArrayList<com.evdevio.walnut.app.components.Account> mAccounts;
	
	private DBHelper mDBHelper;
	
	private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics ;

    private GoogleAccountCredential credential = null;

    /**
     * The same name is used for the bundled asset and for the private copy in getFilesDir, so
     * setupRules reads what initialiseRules last wrote.
     */
    private final String rulesFileName = "rules.json";
    /**
     * Null until setupRulesMap succeeds. Several sender keys can map to one shared list instance,
     * so mutating a list changes the rules of every sender listed under that rule.
     */
    private HashMap<String, ArrayList<Rule>> mRules = null;

    /**
     * A LinkedHashMap so that iteration follows the case-insensitive name order built in
     * loadAllCategories; null until that method first runs.
     */
    private LinkedHashMap<String, CategoryInfo> mCategoryInfoMap;
    /**
     * Keyed by rule name; values may be null when a rule has no usable misc information, so
     * containsKey and get can disagree.
     */
    private HashMap<String, AccountMiscInfo> mNameAccountMiscMap = null;

    /**
     * Serialises reading, parsing and rewriting the rules file so a reload never sees a
     * half-written copy or a half-swapped map.
     */
    private final Object ruleFileLock = new Object();
    /**
     * Guards the lazy construction of the static API clients so two threads never build the same
     * client twice.
     */
    private final Object apiLock = new Object();


    /**
     * Static clients shared across the process, each built once on first use. Only
     * walnutApiService is cleared again, by setCredentials.
     */
    private static Walnut ifscSearchWalnutApiService;
    private static Walnut walnutApiService;
    private static Walnut zeroRetryWalnutApiService;
    private static Walnut paymentWalnutApiService;
    private static Walnut otpWalnutApiService;
    private static Walnut drawdownWalnutApiService;
    private static Walnut restoreWalnutApiService;

    /**
     * Set when onCreate throws a RuntimeException; the lifecycle callbacks then show an install
     * error dialog and skip all lock handling.
     */
    public boolean mNoResourcesFound = false;

    /**
     * Stays null when the builder throws an AssertionError, and also in the background process
     * where onCreate stops before building it.
     */
    private OkHttpClient mOkHttpClient;

    public Boolean mSplitFeature = true;
    /**
     * Four formats built once in onCreate: nf is currency with the resource symbol, nf2 the same
     * without fraction digits, nf3 percent, and nf4 like nf2 with an empty currency symbol. All
     * are null in the background process.
     */
    private NumberFormat nf;
    private NumberFormat nf2;
    private NumberFormat nf3;
    private NumberFormat nf4;
    public NumberFormat getCurrencyNumberFormat() {
        return nf;
    }
    public NumberFormat getAbsoluteCurrencyNumberFormat() { return nf2; }
    public NumberFormat getPercentNumberFormat() {
        return nf3;
    }
    public NumberFormat getAbsoluteAmountFormat() { return nf4; }

    /**
     * Keeps the card payment config the server sends with the user update. Limits are stored as
     * the bits of a double, as PrePaymentActivity reads them.
     */
    private void savePaymentConfig(SharedPreferences sp, WalnutMPaymentConfig config) {
        // A missing payment config leaves every stored flag, id and limit exactly as it was.
        if (config == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        // Boolean.TRUE.equals turns a missing, null or non-true flag into false, so a config that
        // omits a flag switches that feature off.
        editor.putString("paynimoCustRegId", (String) config.get("user_id"))
                .putString("paynimoCustAliasId", (String) config.get("alias_id"))
                .putBoolean("Pref-P2PPaymentFlag", Boolean.TRUE.equals(config.get("p2p_payment_flag")))
                .putBoolean("Pref-BankPaymentFlag", Boolean.TRUE.equals(config.get("bank_payment_flag")))
                .putBoolean("Pref-CardPaymentFlag", Boolean.TRUE.equals(config.get("card_payment_flag")))
                .putBoolean("Pref-RequestMoneyFlag", Boolean.TRUE.equals(config.get("request_money_flag")))
                .putString("Pref-PaymentP2POffer", (String) config.get("p2p_offer"))
                .putString("Pref-PaymentRetryMessage", (String) config.get("retry_message"));
        // Each pair maps a server config key to the preference key it is stored under.
        String[][] limits = {{"p2p_limit", "paymentP2PLimit"}, {"min_p2p_amount", "paymentP2PMinimumAmount"},
                {"bill_pay_limit", "paymentBillPayLimit"}, {"min_bill_pay_amount", "paymentBillPayMinimumAmount"}};
        for (String[] limit : limits) {
            // A limit absent from the config keeps its earlier stored value instead of being
            // cleared; a present one must arrive as a Double or the cast throws.
            if (config.get(limit[0]) != null) {
                editor.putLong(limit[1], Double.doubleToLongBits((Double) config.get(limit[0])));
            }
        }
        // apply writes asynchronously, so readers in the same process see the new values at once
        // while the disk write completes later.
        editor.apply();
    }

    public boolean isCardPaymentEnabled() {
        // False until a payment config with the card flag set has been saved by savePaymentConfig.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Pref-CardPaymentFlag", false);
    }

    public boolean isAnyPaymentEnabled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // True if any one of the three payment flags is set; the request-money flag is not part of
        // this check.
        return sp.getBoolean("Pref-P2PPaymentFlag", false) || sp.getBoolean("Pref-BankPaymentFlag", false)
                || sp.getBoolean("Pref-CardPaymentFlag", false);
    }

    /**
     * The card gateway knows the user once the payment config carried both customer ids.
     */
    public boolean isPaynimoUserRegistered() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Both ids must be non-empty; a config that supplied only one of them still counts as not
        // registered.
        return !TextUtils.isEmpty(sp.getString("paynimoCustRegId", null)) && !TextUtils.isEmpty(sp.getString("paynimoCustAliasId", null));
    }

    /**
     * The promotions on offer. No call in this build fetches promotions (their endpoint model is
     * not part of it), so there are none and callers show no promotion.
     */
    public ArrayList<Promotion> getActivePromotions() {
        return null;
    }

    public String getPaymentRetryMessage() {
        // Falls back to the bundled default text until a server config stores a retry message.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("Pref-PaymentRetryMessage", getString(R.string.payment_retry_message_default));
    }

    /**
     * Created with the application object and registered at the end of onCreate, even when setup
     * failed.
     */
    public WalnutActivityLifecycleCallbacks mActivityLifecycleCallbacks = new WalnutActivityLifecycleCallbacks();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The platform may rebuild the configuration with the device locale, so the en-IN default
        // is reapplied on every configuration change.
        super.onConfigurationChanged(newConfig);

        updateDefaultLocale();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other step so that code running during setup, such as DBHelper or Otp,
        // can already use getInstance.
        mInstance=this;
        try {
            // Throws a RuntimeException when the app resources are missing
            ContextCompat.getDrawable(this, R.drawable.arrow_up_float);

            // HyperLog and Crashlytics are initialised before the background-process check, so
            // both processes get logging and crash reporting.
            HyperLog.initialize(this);
            HyperLog.setLogLevel(android.util.Log.VERBOSE);

            // Routes the UPI library's log output through the app's own logger.
            com.garvanix.upisdk.components.Log.setParentLogger(com.evdevio.walnut.app.components.Log.logger);

            Fabric.with(this, new Crashlytics());

            // The background process skips everything below, so locale, analytics, credential,
            // formats, rules, database helper, HTTP client and channels are never set up there.
            if(isBackgroundProcess())
                return;

            updateDefaultLocale();

            /////////// set up analytics to start capturing events //////////
            getTracker();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            // The account name saved earlier by setCredentials; null on a first install, in which
            // case the credential has no selected account.
            String accountName = sp.getString("Pref-AccountName", null);
            // The credential is always created, even without a saved account, so getCredentials
            // never returns null in the main process after onCreate.
            credential = GoogleAccountCredential.usingAudience(this,
                            "server:client_id:" + getApplicationContext().getResources().getString(R.string.server_client_id));

            if(accountName != null) {
                credential.setSelectedAccountName(accountName);
                Log.d(TAG, "Account : "+accountName + " : " + credential.getSelectedAccountName());
                // When the saved name no longer resolves to an account, getSelectedAccountName
                // comes back empty and the device accounts are logged to help diagnosis.
                if(TextUtils.isEmpty(credential.getSelectedAccountName())) {
                    Log.i(TAG, "Account : "+accountName + " : " + credential.getSelectedAccountName());
                    Account[] accounts = credential.getAllAccounts();
                    if(accounts != null) {
                        for (Account acc : accounts) {
                            Log.i(TAG, "acc : " + acc);
                        }
                    }
                }
                Crashlytics.setUserEmail(accountName);
            }

            // Currency format for the en-IN locale whose symbol is replaced with the resource
            // string; with two fraction digits 1234.56 keeps both decimals.
            nf = NumberFormat.getCurrencyInstance(new Locale("en","in"));
            DecimalFormatSymbols dfs = ((DecimalFormat) nf).getDecimalFormatSymbols();
            // getDecimalFormatSymbols hands back a copy, so the edited symbols only take effect
            // once they are set back on the format.
            dfs.setCurrencySymbol(getResources().getString(R.string.Rs));
            ((DecimalFormat) nf).setDecimalFormatSymbols(dfs);

            // nf2 clones nf so later changes here never alter nf; with zero fraction digits
            // 1234.56 rounds to 1,235.
            nf2 = (NumberFormat)nf.clone();
            nf2.setMaximumFractionDigits(0);

            // Percent format in English, so 0.25 formats as 25%.
            nf3 = NumberFormat.getPercentInstance(Locale.ENGLISH);

            // nf4 starts from nf2 and clears the symbol, giving bare whole amounts such as 1,235.
            nf4 = (NumberFormat)nf2.clone();
            DecimalFormatSymbols dfs2 = ((DecimalFormat) nf4).getDecimalFormatSymbols();
            dfs2.setCurrencySymbol("");
            ((DecimalFormat) nf4).setDecimalFormatSymbols(dfs2);

            // initialiseRules(null) compares the bundled rules version with the stored one; only
            // when it copies newer rules is the reparse mode stored, with commit so it is on disk
            // before startup continues.
            if(initialiseRules(null)) {
                sp.edit().putInt("Pref-Reparse-mode", 3).commit();
            }

            // Created after the rules check, so the first rules copy never depends on the database
            // helper.
            mDBHelper = DBHelper.getInstance(this);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mCardTypeface = Typeface.createFromAsset(getAssets(), "fonts/ocraextended.ttf");

            Otp.readSelf(this);

            // Body level makes the interceptor pass every header line to its logger, which is how
            // the x-goog-meta-name header below is seen.
            mInterceptor.setLevel(MyHttpLoggingInterceptor.Level.BODY);

            try {
                mOkHttpClient = new OkHttpClient.Builder().addInterceptor(mInterceptor).build();
            } catch (AssertionError e) {
                Log.e(TAG, e.toString());
                mOkHttpClient = null;
            }

            // SharedPreferences holds its listeners weakly; the application object lives as long
            // as the process, so this registration stays active.
            sp.registerOnSharedPreferenceChangeListener(this);

            createNotificationChannels();
        } catch (RuntimeException e) {
            e.printStackTrace();
            mNoResourcesFound = true;
        }
        // Registered outside the try block so the callbacks still run and can show the install
        // error dialog when setup failed.
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    private void createNotificationChannels() {
        // Notification channels and groups exist only from Android O, so older devices need no
        // setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Five groups are created first so the channels below can be attached to them by id.
        NotificationUtil.createNotificationChannelGroup(notificationManager, "G001", "Expense Management");
        NotificationUtil.createNotificationChannelGroup(notificationManager, "G002", "Group & Split");
        NotificationUtil.createNotificationChannelGroup(notificationManager, "G003", "Payment");
        NotificationUtil.createNotificationChannelGroup(notificationManager, "G004", "Walnut Prime");
        NotificationUtil.createNotificationChannelGroup(notificationManager, "G005", "SMS Inbox");

        {
            // These retired channel ids are deleted on every start, so they stay removed even if
            // something recreates them.
            NotificationUtil.deleteNotificationChannel(notificationManager, "1007");
            NotificationUtil.deleteNotificationChannel(notificationManager, "1001");
            NotificationUtil.deleteNotificationChannel(notificationManager, "1002");
            NotificationUtil.deleteNotificationChannel(notificationManager, "1003");
            NotificationUtil.deleteNotificationChannel(notificationManager, "1004");
            NotificationUtil.deleteNotificationChannel(notificationManager, "1005");
            NotificationUtil.deleteNotificationChannel(notificationManager, "1006");
        }

        // Creating a channel on every start is allowed because the platform keeps a user's changes
        // to an existing channel's settings.
        NotificationUtil.createNotificationChannel(notificationManager, "1015",
                "Transactions", "Walnut Transactions",
                NotificationManager.IMPORTANCE_DEFAULT, "G001");
        NotificationUtil.createNotificationChannel(notificationManager, "1016",
                "Reminders", "Walnut Reminders",
                NotificationManager.IMPORTANCE_DEFAULT, "G001");
        NotificationUtil.createNotificationChannel(notificationManager, "1017",
                "Events", "Walnut Events",
                NotificationManager.IMPORTANCE_DEFAULT, "G001");

        NotificationUtil.createNotificationChannel(notificationManager, "1018",
                "Groups", "Walnut Splits",
                NotificationManager.IMPORTANCE_DEFAULT, "G002");

        NotificationUtil.createNotificationChannel(notificationManager, "1013",
                "Payments", "Walnut Payments",
                NotificationManager.IMPORTANCE_DEFAULT, "G003");
        // Payment status uses maximum importance, unlike the default-importance payment channel in
        // the same group.
        NotificationUtil.createNotificationChannel(notificationManager, "1014",
                "Payment Status", "Payment urgent",
                NotificationManager.IMPORTANCE_MAX, "G003");

        NotificationUtil.createNotificationChannel(notificationManager, "1019",
                "Prime", "Walnut Prime",
                NotificationManager.IMPORTANCE_DEFAULT, "G004");

        // The three SMS channels step down from maximum to default to low importance for
        // important, ordinary and spam messages.
        NotificationUtil.createNotificationChannel(notificationManager, "1010",
                "Important SMS", "All important SMSs",
                NotificationManager.IMPORTANCE_MAX, "G005");
        NotificationUtil.createNotificationChannel(notificationManager, "1011",
                "Not Important SMS", "Not important SMSs",
                NotificationManager.IMPORTANCE_DEFAULT, "G005");
        NotificationUtil.createNotificationChannel(notificationManager, "1012",
                "Spam SMS", "Spam SMSs",
                NotificationManager.IMPORTANCE_LOW, "G005");

        // A null group id leaves the summary and miscellaneous channels outside every group.
        NotificationUtil.createNotificationChannel(notificationManager, "1009",
                "Summary", "Walnut Summary",
                NotificationManager.IMPORTANCE_DEFAULT, null);

        NotificationUtil.createNotificationChannel(notificationManager, "1008",
                "Miscellaneous", "Miscellaneous",
                NotificationManager.IMPORTANCE_LOW, null);
    }

    private void updateDefaultLocale() {
        // Only the language is compared, so an English device with any region keeps its locale,
        // while for example a Hindi device switches its default to en-IN.
        String locale = Locale.getDefault().getLanguage();
        Locale enInLocale = new Locale("en", "in");
        if(!TextUtils.equals(locale, enInLocale.getLanguage())) {
            Locale.setDefault(enInLocale);
            Configuration config = new Configuration();
            // Before API 17 the resources are updated in place; from API 17 the new configuration
            // goes to createConfigurationContext.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.locale = enInLocale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else {
                config.setLocale(enInLocale);
                createConfigurationContext(config);
            }
        }
    }

    private boolean isBackgroundProcess() {
        // Looks up this process's own pid among running processes to learn its name.
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // When the list is empty or the pid is not found, the name stays empty and the process
        // counts as foreground.
        if(processes != null && !processes.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    processName = process.processName;
                    break;
                }
            }
        }

        // Any process whose name contains "background", such as a separate service process
        // declared with that suffix, is treated as the background process.
        return processName.contains("background");
    }

    @Override
	public void onTerminate() {
		super.onTerminate();
        // Undoes the registrations made in onCreate and closes the database helper.
        unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        mDBHelper.close();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        // Unbinds from the UPI library's service.
        UPIService.getInstance().unbindService();
    }
	
	/**
	 * Static accessor for the instance set in onCreate.
	 */
	public static synchronized WalnutApp getInstance() {
        return mInstance;
    }
	
	/**
	 * Returns the helper created in onCreate; it is null in the background process.
	 */
	public synchronized DBHelper getDbHelper(){
		return mDBHelper;
	}

    /* Start of Section related to Getting & Parsing Rules */

    private boolean initialiseRules(String rulesString) {
        // initialiseRules takes new rules text from the server, or null to read the bundled asset,
        // and applies and saves it only when its version beats Pref-RulesVersion. It returns true
        // only when it replaced the rules and rewrote the file.
        File rulesJsonFile;
        int assetRulesVersion;
        InputStream inStream = null;
        FileOutputStream outStream = null;
        rulesJsonFile = new File(this.getFilesDir(), rulesFileName);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bUpdated=false;
        // Held for the whole check, parse and write so setupRules never reads a file that is being
        // rewritten.
        synchronized (ruleFileLock) {
            try {
                if(rulesString != null) {
                    Log.i(TAG, "Got new Rules");
                } else {
                    Log.i(TAG, "Checking asset rule version");
                    // With no text passed in, the bundled rules asset is read fully into a string.
                    inStream = getAssets().open(rulesFileName);
                    rulesString = copyStreams(inStream, null);
                }
                // Starts at 0 so that a parse failure can never trip the minimum-app-version check
                // below.
                int maxMinAppVersion = 0;  //includes Min App version reading and validation
                try {
                    JSONObject jsonObject = new JSONObject(rulesString);
                    assetRulesVersion = jsonObject.getInt("version");
                    maxMinAppVersion = jsonObject.getInt("min_app_version");
                } catch (JSONException e) {
                    Log.e(TAG, "*************  Asset file corrupted ****  ");
                    assetRulesVersion = -1;
                }

                // -1 when rules were never stored, so any valid version of 0 or more is applied on
                // the first run.
                int oldRulesVersion = sp.getInt("Pref-RulesVersion", -1);

                // 417 is the same constant reported as AppVersion to the server; rules that
                // demand, say, min_app_version 420 are refused and false is returned.
                if(417 < maxMinAppVersion) {
                    // The early return skips the close further down, so the stream is closed here;
                    // finally also covers it.
                    if (inStream != null) {
                        inStream.close();
                        inStream = null;
                    }
                    return false;
                }

                // For example asset version 12 against stored version 10 is applied, while 10
                // against 10 changes nothing.
                if (assetRulesVersion > oldRulesVersion) {  /////////// Update Rules
                    Log.i(TAG, "New version of Rules.json found - Old: "+oldRulesVersion+"  New: "+assetRulesVersion);
                    // The map is rebuilt before the file is written, so text that fails to parse
                    // never reaches disk or the stored version.
                    if(setupRulesMap(rulesString)== false) {
                        Log.i(TAG, "***Could not update to Rules v"+assetRulesVersion);
                        if (inStream != null) {
                            inStream.close();
                            inStream = null;
                        }
                        return false;
                    }
                    // Overwrites the private copy using the default charset of getBytes.
                    outStream = new FileOutputStream(rulesJsonFile);
                    outStream.write(rulesString.getBytes());
                    bUpdated = true;
                    // The version is recorded after the write; this key is also one that marks
                    // Pref-SettingsModified in onSharedPreferenceChanged.
                    sp.edit().putInt("Pref-RulesVersion", assetRulesVersion).apply();
                    Log.i(TAG, "Updated to Rules v"+assetRulesVersion);
                } // else Rules are up-to-date
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
            } catch (IOException e) {
                Log.e(TAG, "Error initialising rules "+e);
            } finally {
                // Closes whatever is still open whichever path was taken, logging close failures
                // instead of throwing.
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } // synchronized end
        return bUpdated;
    }

    /**
     * Grants the lock only when it is free. For example, a call with 1000 on a free lock returns
     * 1000, and a second call with 2000 returns -1 until releaseCheckinlock runs. Passing -1 as
     * the timestamp leaves the lock free.
     */
    synchronized public static long checkAndSetCheckinLock(long timestamp) {
        if (checkinTxnLock == -1L) {
            checkinTxnLock = timestamp;
            return checkinTxnLock;
        }
        return -1;
    }

    //To be called after checkAndSetCheckinLock
    synchronized public static void releaseCheckinlock() {
        // Frees the lock unconditionally, whoever holds it.
        checkinTxnLock = -1;
    }

    /**
     * Server rules go through the same version and minimum-app-version checks as the bundled
     * asset.
     */
    public boolean copyNewRules(String newRulesString) {
        return initialiseRules(newRulesString);
    }

    /**
     * Resets the stored version and deletes the private copy so the bundled asset is applied
     * again, even when it is older than the rules now in use.
     */
    public void forceCopyAssetRules() {
        File oldRulesFile = new File(this.getFilesDir(), rulesFileName);
        // By resetting the Pref-RulesVersion, it forces copying of asset Rules.json
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so initialiseRules below already reads -1 and any valid
        // asset version wins.
        sp.edit().putInt("Pref-RulesVersion", -1).commit();

        if(oldRulesFile.exists()) {
            Log.i(TAG, "Deleting json rule file :"+rulesFileName);
            oldRulesFile.delete();
        }
        // If the asset demands a newer app version or fails to parse, no private copy exists
        // afterwards and setupRules will find no file.
        initialiseRules(null);
    }

    /**
     * Loads the private rules copy into mRules only when no map exists yet; later calls do nothing
     * until the map is rebuilt elsewhere.
     */
    public void setupRules() {
        synchronized (ruleFileLock) {
            if(mRules == null) { //first time
                FileInputStream inStream = null;
                try {
                    File rulesFile;
                    rulesFile = new File(this.getFilesDir(), rulesFileName);
                    // A missing file throws FileNotFoundException, which is logged, leaving mRules
                    // null so the next call retries.
                    inStream = new FileInputStream(rulesFile);
                    String jsonString = copyStreams(inStream, null);
                    inStream.close();
                    // The result is ignored; on a parse error mRules simply stays null.
                    setupRulesMap(jsonString);
                } catch (IOException e) {
                    Log.e(TAG, "Exception setting up Rules", e);
                }
            }
        }
    }

    /**
     * These three values come from the last parsed rules and are null before any parse.
     */
    public String getBlackList() {
        return blackList;
    }
    public String getCardAliasRegex() { return cardAliasRegex; }
    public String getBankAliasRegex() { return bankAliasRegex; }

    /**
     * Rebuilds mRules (sender -> patterns) and mNameAccountMiscMap (rule name -> misc info, or
     * null when the rule has none). Every sender listed under one rule shares the same list
     * instance. A sender listed under a later rule replaces the earlier mapping. Returns false on
     * any JSON error, keeping the rules it had.
     */
    private boolean setupRulesMap(String jsonString) {

        Rule rule;
        int i, j;
        try {
            // Rules are built into local maps and swapped into the fields only at the end, so a
            // JSON error halfway keeps the previous map.
            HashMap<String, ArrayList<Rule>> rules = new HashMap<>();
            HashMap<String, AccountMiscInfo> miscMap = new HashMap<>();
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws when version is missing, which fails the whole parse.
            Log.i(TAG, "Using json Rules version : "+jsonObject.getString("version"));
            JSONArray rulesArray = jsonObject.getJSONArray("rules");
            // Unlike the maps, these three fields are assigned before the loop, so they keep the
            // new values even if a later rule fails to parse.
            blackList = jsonObject.optString("blacklist_regex");
            cardAliasRegex = jsonObject.optString("card_alias_regex");
            bankAliasRegex = jsonObject.optString("bank_alias_regex");
            for (i=0;i<rulesArray.length();i++) {
                JSONObject ruleObject =  rulesArray.getJSONObject(i);
                // Rules without a name share the key "Unknown", so a later unnamed rule replaces
                // an earlier one's misc information.
                String ruleUid = ruleObject.optString("name", "Unknown");
                // sender_UID, patterns, regex, account_type, sms_type, pattern_UID, sort_UID and
                // senders are required; any missing one throws and rejects the whole file.
                long senderUID = ruleObject.getLong("sender_UID");
                // The rule-level expense flag defaults to true when absent.
                boolean is_expense_acc = ruleObject.optBoolean("set_account_as_expense", true);
                JSONArray patternArray =  ruleObject.getJSONArray("patterns");
                // One preprocessor object, possibly null, is shared by every pattern of the rule.
                JSONObject jsonPreProcessor = ruleObject.optJSONObject("sms_preprocessor");
                JSONObject jsonMiscInfo = ruleObject.optJSONObject("misc_information");

                miscMap.put(ruleUid, getAccountMiscInfoFromJson(jsonMiscInfo));

                ArrayList<Rule> rulesForThisUid = new ArrayList<>();
                for (j=0;j<patternArray.length();j++) {
                    JSONObject patternObject = patternArray.getJSONObject(j);
                    rule = new Rule();
                    rule.setRegex(patternObject.getString("regex"));
                    rule.setAccountType(patternObject.getString("account_type"));
                    rule.setSmsType(patternObject.getString("sms_type"));
                    // optString gives an empty string when a pattern has no override name.
                    rule.setAccOverrideName(patternObject.optString("account_name_override"));
                    rule.setPatternUID(patternObject.getLong("pattern_UID"));
                    rule.setSortUID(patternObject.getLong("sort_UID"));
                    rule.setSenderUID(senderUID);
                    rule.setReparse(patternObject.optBoolean("reparse", false));
                    rule.setJsonDataFields(patternObject.optJSONObject("data_fields"));
                    rule.setPreProcessor(jsonPreProcessor);
                    rule.setName(ruleUid);
                    // A pattern's own flag wins over the rule's: with the rule flag absent (true)
                    // and a pattern setting false, that pattern alone is non-expense.
                    if (patternObject.has("set_account_as_expense"))
                        rule.setIsExpenseAcc(patternObject.optBoolean("set_account_as_expense", true));
                    else
                        rule.setIsExpenseAcc(is_expense_acc);
                    rulesForThisUid.add(rule);
                }
                // Orders patterns by ascending sort_UID, so sort ids 30, 10, 20 end up as 10, 20,
                // 30.
                Collections.sort(rulesForThisUid, new Comparator<Rule>() {
                    @Override
                    public int compare(Rule o1, Rule o2) {
                        return (int) (o1.getSortUID() - o2.getSortUID());
                    }
                });
                JSONArray sendersList = ruleObject.getJSONArray("senders");
                // Every sender of this rule is mapped to the same list; a sender listed again
                // under a later rule is remapped to that later rule's list.
                for(j=0; j< sendersList.length(); j++) {
                    rules.put(sendersList.getString(j), rulesForThisUid);
                }
            }
            mRules = rules;
            mNameAccountMiscMap = miscMap;
        } catch (JSONException e) {
            Log.e(TAG, "Error validating rules!", e);
            return false;
        }
        return true;
    }

    /**
     * Reads in 1024-byte chunks, copying each chunk to outStream when one is given, and returns
     * the whole content decoded with the platform default charset.
     */
    public String copyStreams(InputStream inStream, OutputStream outStream)
            throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len;
        while((len = inStream.read(buffer)) != -1) {
            if(outStream != null) {
                outStream.write(buffer, 0, len);
            }
            bytes.write(buffer, 0, len);
        }
        return bytes.toString();
    }

    /**
     * May be null until setupRules or a rules update has built the map.
     */
    public HashMap<String, ArrayList<Rule>> getRules() {
        return mRules;
    }
    //*** End of Section related to Getting & Parsing Rules ***/

    private MyHttpLoggingInterceptor mInterceptor = new MyHttpLoggingInterceptor(new MyHttpLoggingInterceptor.Logger() {
        // Messages without the request chain are dropped, so body logging produces no output
        // through this path.
        @Override
        public void log(String message) {  }

        @Override
        public void log(String message, Interceptor.Chain chain) {
            // Only header lines carrying x-goog-meta-name are used; every other logged line is
            // ignored.
            if(message.contains("x-goog-meta-name")) {
                // Removing the prefix and trimming turns a line like "x-goog-meta-name: ABC" into
                // "ABC".
                String sender_name = message.replace("x-goog-meta-name:", "").trim();
                // The sender id is derived from the request URL, which is also stored with the
                // mapping.
                String sender_id = Util.getSenderIdFromURL(WalnutApp.this, chain.request().url().toString());
                Log.d(TAG, "intercepting "+sender_name + " senderId "+sender_id);
                SenderMap senderMap = new SenderMap();
                senderMap.setSenderId(sender_id);
                senderMap.setSenderName(sender_name);
                senderMap.setSenderUrl(chain.request().url().toString());
                // Relies on mDBHelper being set, which onCreate does before it builds the client
                // carrying this interceptor.
                mDBHelper.addOrUpdateSender(senderMap);
            }
        }
    });

    /**
     * Wraps another initializer, here always the credential, so each request first gets the
     * credential's setup and then these timeout and retry settings.
     */
    private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer,
                                                  final int timeoutMillis,
                                                  final int noOfRetries) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                // The wrapped initializer runs first; the IOException handler set below replaces
                // whatever it set for that slot.
                requestInitializer.initialize(httpRequest);
                // The same value bounds connecting and reading, so 20000 means up to 20 seconds
                // for each.
                httpRequest.setConnectTimeout(timeoutMillis);
                httpRequest.setReadTimeout(timeoutMillis);
                // With 0 retries a failed request is not repeated at all.
                httpRequest.setNumberOfRetries(noOfRetries);
                // A new handler and BackOff are created per request because the back-off keeps its
                // own elapsed-time state.
                httpRequest.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(getBackOff(timeoutMillis)));
            }
        };
    }

    /**
     * Exponential back-off doubling each wait, with the library defaults for every other setting.
     */
    private BackOff getBackOff(int timeoutMillis) throws IOException {
        return new ExponentialBackOff.Builder()
                .setMultiplier(2.0).build();
    }

    /**
     * Default client: 20 second timeouts and 2 retries, built once under apiLock and rebuilt only
     * after setCredentials clears it.
     */
    public Walnut getWalnutApiService() {
        synchronized (apiLock) {
            if (walnutApiService == null) {
                Log.d(TAG, "Getting Walnut API service");
                Walnut.Builder apiBuilder =
                        new Walnut.Builder(new NetHttpTransport(),
                                new AndroidJsonFactory(), setHttpTimeout(credential, 20000, 2))
                                .setApplicationName(getPackageName())
                                .setRootUrl(getString(R.string.api_server_url));
                walnutApiService = apiBuilder.build();
            }
        }
        return walnutApiService;
    }

    /**
     * This keeps its own client, separate from getWalnutApiService, so it never retries.
     */
    public Walnut getWalnutApiServiceWithZeroRetries() {
        // Same 20 second timeouts as the default client, but retries set to 0.
        synchronized (apiLock) {
            if (zeroRetryWalnutApiService == null) {
                Log.d(TAG, "Getting Walnut API service");
                Walnut.Builder apiBuilder =
                        new Walnut.Builder(new NetHttpTransport(),
                                new AndroidJsonFactory(), setHttpTimeout(credential, 20000, 0))
                                .setApplicationName(getPackageName())
                                .setRootUrl(getString(R.string.api_server_url));
                zeroRetryWalnutApiService = apiBuilder.build();
            }
        }
        return zeroRetryWalnutApiService;
    }

    /**
     * 30 second timeouts with no retries.
     */
    public Walnut getWalnutDrawDownApiServiceWithZeroRetries() {
        synchronized (apiLock) {
            if (drawdownWalnutApiService == null) {
                Log.d(TAG, "Getting Walnut API service");
                Walnut.Builder apiBuilder =
                        new Walnut.Builder(new NetHttpTransport(),
                                new AndroidJsonFactory(), setHttpTimeout(credential, 30000, 0))
                                .setApplicationName(getPackageName())
                                .setRootUrl(getString(R.string.api_server_url));
                drawdownWalnutApiService = apiBuilder.build();
            }
        }
        return drawdownWalnutApiService;
    }

    /**
     * 30 second timeouts and 2 retries; apart from the default client, this is the only one that
     * retries.
     */
    public Walnut getRestoreWalnutApiService() {
        synchronized (apiLock) {
            if (restoreWalnutApiService == null) {
                Log.d(TAG, "Getting Walnut API service");
                Walnut.Builder apiBuilder =
                        new Walnut.Builder(new NetHttpTransport(),
                                new AndroidJsonFactory(), setHttpTimeout(credential, 30000, 2))
                                .setApplicationName(getPackageName())
                                .setRootUrl(getString(R.string.api_server_url));
                restoreWalnutApiService = apiBuilder.build();
            }
        }
        return restoreWalnutApiService;
    }

    /**
     * The longest timeout, 60 seconds, and no retries.
     */
    public Walnut getPaymentWalnutApiService() {
        synchronized (apiLock) {
            if (paymentWalnutApiService == null) {
                Log.d(TAG, "Getting Walnut API service");
                Walnut.Builder apiBuilder =
                        new Walnut.Builder(new NetHttpTransport(),
                                new AndroidJsonFactory(), setHttpTimeout(credential, 60000, 0))
                                .setApplicationName(getPackageName())
                                .setRootUrl(getString(R.string.api_server_url));
                paymentWalnutApiService = apiBuilder.build();
            }
        }
        return paymentWalnutApiService;
    }

    /**
     * 40 second timeouts with no retries.
     */
    public Walnut getIFSCSearchWalnutApiService() {
        synchronized (apiLock) {
            if (ifscSearchWalnutApiService == null) {
                Log.d(TAG, "Getting Walnut API service");
                Walnut.Builder apiBuilder =
                        new Walnut.Builder(new NetHttpTransport(),
                                new AndroidJsonFactory(), setHttpTimeout(credential, 40000, 0))
                                .setApplicationName(getPackageName())
                                .setRootUrl(getString(R.string.api_server_url));
                ifscSearchWalnutApiService = apiBuilder.build();
            }
        }
        return ifscSearchWalnutApiService;
    }

    /**
     * 30 second timeouts with no retries.
     */
    public Walnut getOTPWalnutApiService() {
        synchronized (apiLock) {
            if (otpWalnutApiService == null) {
                Log.d(TAG, "Getting Walnut API service");
                Walnut.Builder apiBuilder =
                        new Walnut.Builder(new NetHttpTransport(),
                                new AndroidJsonFactory(), setHttpTimeout(credential, 30000, 0))
                                .setApplicationName(getPackageName())
                                .setRootUrl(getString(R.string.api_server_url));
                otpWalnutApiService = apiBuilder.build();
            }
        }
        return otpWalnutApiService;
    }

    /**
     * Synchronized lazy creation so every caller shares one tracker, configured from the app
     * tracker XML with advertising id collection on.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            Log.i(TAG, "Enabling app analytics");
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    /**
     * Set in onCreate of the main process; null before that or in the background process.
     */
    public GoogleAccountCredential getCredentials() {
        return credential;
    }

    public void setCredentials(String accountName) {
        // Dropping the default client makes the next getWalnutApiService call build a new one; the
        // other cached clients are kept and share the same credential object whose account changes
        // below.
        walnutApiService = null; //clear old API service
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // commit is synchronous, so the name is on disk for the credential setup in the next
        // onCreate.
        sp.edit().putString("Pref-AccountName", accountName).commit();
        credential.setSelectedAccountName(accountName);
    }

    /**
     * category_ids and category_names are parallel arrays matched by index; an id absent from both
     * comes back unchanged. catId must not be null.
     */
    public static String getCategoryName(Context context, String catId) {
        int index;
        String categoryNames[] = context.getResources().getStringArray(R.array.category_names);
        String categoryIds[] = context.getResources().getStringArray(R.array.category_ids);
        if(catId.equals(context.getResources().getString(R.string.category_id_uncategorized))) {
            return context.getResources().getString(R.string.category_name_uncategorized);
        } else if(catId.equals("other")) {
            return "Unknown";
        } else {
            for (index = 0; index < categoryIds.length; index++) {
                if (categoryIds[index].equals(catId)) {
                    return categoryNames[index];
                }
            }
            return catId;
        }
    }

    /**
     * Reverse of getCategoryName: an unknown name is returned as it stands, and there is no
     * special case for "other".
     */
    public static String getCategoryByName(Context context, String catName) {
        int index;
        String categoryNames[] = context.getResources().getStringArray(R.array.category_names);
        String categoryIds[] = context.getResources().getStringArray(R.array.category_ids);
        if(catName.equals(context.getResources().getString(R.string.category_name_uncategorized))) {
            return context.getResources().getString(R.string.category_id_uncategorized);
        } else {
            for (index = 0; index < categoryNames.length; index++) {
                if (categoryNames[index].equals(catName)) {
                    return categoryIds[index];
                }
            }
            return catName;
        }
    }

    /**
     * Reads the accounts on first use only; readAccounts refreshes the cache directly.
     */
    public ArrayList<com.evdevio.walnut.app.components.Account> getAccounts() {
        if(mAccounts == null) {
            mAccounts = readAccounts();
        }
        return mAccounts;
    }

    /**
     * Reads enabled accounts, sorts them, gives uncoloured accounts and statements a colour stored
     * back to the database, prepends the Spends entry and replaces the cache.
     */
    public ArrayList<com.evdevio.walnut.app.components.Account> readAccounts() {
        Log.i(TAG, "++++++++++ Reading Accounts from DB ++++++++++");
        ArrayList<com.evdevio.walnut.app.components.Account> accounts = getDbHelper().getEnabledAccounts();
        Collections.sort(accounts, new Comparator<com.evdevio.walnut.app.components.Account>() {
            @Override
            public int compare(com.evdevio.walnut.app.components.Account lhs, com.evdevio.walnut.app.components.Account rhs) {
                // Same type sorts by name; type 7 goes after every other type; otherwise lower
                // type first, so types 7, 2, 1 sort as 1, 2, 7.
                if(lhs.getType() == rhs.getType())
                    return lhs.getName().compareTo(rhs.getName());
                else if(lhs.getType() == 7) {
                    return 1;
                } else if(rhs.getType() == 7) {
                    return -1;
                } else {
                    return lhs.getType()<=rhs.getType()?-1:1;
                }
            }
        });

        for (com.evdevio.walnut.app.components.Account account : accounts) {
            // Only accounts without a colour and of the listed types get one; other types keep a
            // colour index of 0 or below.
            if (account.getColorIndex() <= 0) {
                if (account.getType() == 2 || account.getType() == 3
                        || account.getType() == 1 || account.getType() == 4
                        || account.getType() == 7 || account.getType() == 11
                        || account.getType() == 12 || account.getType() == 17
                        || account.getType() == 18) {
                    int colorIndex = WalnutResourceFactory.getNextColorIndex(this);
                    // The stored index is one above the value getNextColorIndex returns, and is
                    // written to both the object and the database.
                    account.setColorIndex(colorIndex + 1);
                    getDbHelper().updateAccountSetColor(account.get_id(), colorIndex + 1);
                }
            }
        }

        // Every element returned here is treated as a Statement; the cast below fails for anything
        // else.
        ArrayList<ShortSms> statements = getDbHelper().getStatements(null, null, null, null, true);
        HashMap<Integer, Integer> accColorMap = new HashMap<>();
        for (ShortSms sms : statements) {
            Statement statement = (Statement)sms;
            if(statement.getAccountColorIndex() <= 0) {
                // Statements of the same account share one colour within this pass, so the second
                // uncoloured statement of account 5 reuses the index given to the first.
                Integer colorIndex = accColorMap.get(statement.getAccountId());
                if (colorIndex != null && colorIndex > 0) {
                    statement.setAccountColorIndex(colorIndex);
                } else {
                    colorIndex = WalnutResourceFactory.getNextColorIndex(this);
                    statement.setAccountColorIndex(colorIndex + 1);
                    getDbHelper().updateAccountSetColor(statement.getAccountId(), colorIndex + 1);
                    accColorMap.put(statement.getAccountId(), colorIndex + 1);
                }
            }
        }

        // Added after sorting so Spends always stays at position 0.
        accounts.add(0, new com.evdevio.walnut.app.components.Account("Spends", "", 0));
        mAccounts = accounts;
        return mAccounts;
    }

    /**
     * Unlike readAccounts, this reads all accounts, applies no type-7 rule, assigns no colours,
     * adds no Spends entry and leaves the cache untouched.
     */
    public ArrayList<com.evdevio.walnut.app.components.Account> readAllAccounts() {
        Log.i(TAG, "++++++++++ Reading ALL Accounts from DB ++++++++++");
        ArrayList<com.evdevio.walnut.app.components.Account> accounts = getDbHelper().getAllAccounts();
        Collections.sort(accounts, new Comparator<com.evdevio.walnut.app.components.Account>() {
            @Override
            public int compare(com.evdevio.walnut.app.components.Account lhs, com.evdevio.walnut.app.components.Account rhs) {
                if (lhs.getType() == rhs.getType())
                    return lhs.getName().compareTo(rhs.getName());
                else
                    return lhs.getType() > rhs.getType() ? 1 : -1;
            }
        });
        return accounts;
    }

    /**
     * Fire-and-forget service starts; getInstance must already be set, which holds once onCreate
     * has run.
     */
    public static void startServiceToSetupAlarms() {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("com.walnut.app.service.SETUP_ALARMS");
        getInstance().startService(serviceIntent);
    }

    public static void startServiceToCategorise() {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("com.walnut.app.service.CATEGORIZE");
        getInstance().startService(serviceIntent);
    }

    /**
     * From Android O this uses startForegroundService, so WalnutService must call startForeground
     * soon after it starts or the platform stops it.
     */
    public static void startServiceToReadData(int mode) {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("walnut.service.READ_DATA");
        serviceIntent.putExtra("walnut.service.mode", mode);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getInstance().startForegroundService(serviceIntent);
        else
            getInstance().startService(serviceIntent);
    }

    /**
     * Both Calendars travel as Serializable extras next to the mode.
     */
    public static void startServiceToReadDataBetweenDates(int mode, Calendar startCal, Calendar endCal) {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("walnut.service.READ_DATA");
        serviceIntent.putExtra("walnut.service.mode", mode);
        serviceIntent.putExtra("walnut.service.startCal", startCal);
        serviceIntent.putExtra("walnut.service.endCal", endCal);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getInstance().startForegroundService(serviceIntent);
        else
            getInstance().startService(serviceIntent);
    }

    /**
     * Only a first-time run starts in the foreground on Android O and later; the two booleans
     * travel as StartForeground and StopForeground.
     */
    public static void startServiceToSetProbabilities(boolean firstTime, boolean initialCall) {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("walnut.service.AssignProbabilities");
        serviceIntent.putExtra("StartForeground", firstTime);
        serviceIntent.putExtra("StopForeground", initialCall);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && firstTime)
            getInstance().startForegroundService(serviceIntent);
        else
            getInstance().startService(serviceIntent);
    }

    /**
     * Same pattern as startServiceToSetProbabilities, only with the sent-SMS action.
     */
    public static void startServiceToReadSentSms(boolean firstTime, boolean initialCall) {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("walnut.service.ReadSentSms");
        serviceIntent.putExtra("StartForeground", firstTime);
        serviceIntent.putExtra("StopForeground", initialCall);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && firstTime)
            getInstance().startForegroundService(serviceIntent);
        else
            getInstance().startService(serviceIntent);
    }

    /**
     * Same pattern again, with the received-SMS action.
     */
    public static void startServiceToReadReceivedSms(boolean firstTime, boolean initialCall) {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("walnut.service.ReadReceivedSms");
        serviceIntent.putExtra("StartForeground", firstTime);
        serviceIntent.putExtra("StopForeground", initialCall);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && firstTime)
            getInstance().startForegroundService(serviceIntent);
        else
            getInstance().startService(serviceIntent);
    }

    /**
     * A plain start with no extras, also on Android O and later.
     */
    public static void startServiceToResetFailedPrioritizingStatus() {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("walnut.service.ResetPrioritizingStatus");
        getInstance().startService(serviceIntent);
    }

    public static void startServiceToReadDeltaSentSms() {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("walnut.service.ReadDeltaSentSms");
        getInstance().startService(serviceIntent);
    }

    /**
     * Same action as the other READ_DATA starts, adding a timestamp and whether to continue after
     * a restore.
     */
    public static void startServiceToReadData(int mode, long timestamp, boolean continueFromRestore) {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("walnut.service.READ_DATA");
        serviceIntent.putExtra("walnut.service.mode", mode);
        serviceIntent.putExtra("walnut.service.timestamp", timestamp);
        serviceIntent.putExtra("walnut.service.continueFromRestore", continueFromRestore);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getInstance().startForegroundService(serviceIntent);
        else
            getInstance().startService(serviceIntent);
    }

    /**
     * Carries the restore count, uuid, profile app version and disabled accounts for the restore
     * action.
     */
    public static void startServiceToRestoreProfile(long count, String uuid, int profileAppVersion, String disabledAccounts) {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("walnut.service.RESTORE_PROFILE_ACTION");
        serviceIntent.putExtra("Count", count);
        serviceIntent.putExtra("uuid", uuid);
        serviceIntent.putExtra("ProfileAppVersion", profileAppVersion);
        serviceIntent.putExtra("DisabledAccounts", disabledAccounts);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getInstance().startForegroundService(serviceIntent);
        else
            getInstance().startService(serviceIntent);
    }

    /**
     * Cancelling uses the same restore action with a cancel extra, so it is also a foreground
     * start on Android O and later.
     */
    public static void startServiceToCancelRestoreProfile() {
        Intent serviceIntent = new Intent(getInstance(), WalnutService.class);
        serviceIntent.setAction("walnut.service.RESTORE_PROFILE_ACTION");
        serviceIntent.putExtra("walnut.service.cancel", true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getInstance().startForegroundService(serviceIntent);
        else
            getInstance().startService(serviceIntent);
    }


    /**
     * LocalBroadcastManager delivers only to receivers registered in this process, so none of
     * these broadcasts leave the app.
     */
    public static void broadcastProgress(LocalBroadcastManager bManager, String datafile) {
        Intent intent = new Intent("walnut.app.WALNUT_PROGRESS");
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_STRING", datafile);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastProgressForRestore(LocalBroadcastManager bManager, String datafile) {
        Intent intent = new Intent("walnut.app.WALNUT_PROGRESS_RESTORE");
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_STRING", datafile);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateForRestore(LocalBroadcastManager bManager) {
        Intent intent = new Intent("walnut.app.WALNUT_UPDATE_RESTORE");
        bManager.sendBroadcast(intent);
    }

    /**
     * The three prioritising progress broadcasts share extra keys and differ only in action, so a
     * receiver tells the sources apart by action.
     */
    public static void broadcastProgressForWalnutDB(LocalBroadcastManager bManager, int count, int totalCount, int probability) {
        Intent intent = new Intent("walnut.app.WALNUT_PROGRESS_PRIORITIZING_WALNUT_DB");
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_COUNT", count);
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_TOTAL_COUNT", totalCount);
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_PROBABILITY", probability);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastProgressForReceived(LocalBroadcastManager bManager, int count, int totalCount, int probability) {
        Intent intent = new Intent("walnut.app.WALNUT_PROGRESS_PRIORITIZING_RECEIVED");
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_COUNT", count);
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_TOTAL_COUNT", totalCount);
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_PROBABILITY", probability);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastProgressForSentSms(LocalBroadcastManager bManager, int count, int totalCount, int probability) {
        Intent intent = new Intent("walnut.app.WALNUT_PROGRESS_PRIORITIZING_SENT");
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_COUNT", count);
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_TOTAL_COUNT", totalCount);
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_PROBABILITY", probability);
        bManager.sendBroadcast(intent);
    }

    /**
     * Sends only the duplicate count under its own extra key.
     */
    public static void broadcastProgressForDuplicate(LocalBroadcastManager bManager, int duplicateCount) {
        Intent intent = new Intent("walnut.app.WALNUT_PROGRESS_PRIORITIZING_DUPLICATE");
        intent.putExtra("walnut.app.WALNUT_PROGRESS_EXTRA_DUPLICATE_COUNT", duplicateCount);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastFinishSent(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_FINISH_PRIORITIZING_SENT"));
    }

    public static void broadcastFinishReceived(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_FINISH_PRIORITIZING_RECEIVED"));
    }

    public static void broadcastFinishWalnutDB(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_FINISH_PRIORITIZING_WALNUT_DB"));
    }

    public static void broadcastFinishSentScan(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_UPDATE_NEW_SENT_SMS"));
    }

    public static void broadcastUpdate(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_UPDATE"));
    }

    /**
     * Current and total are floats while the uncategorised total is a long, so receivers must read
     * each with the matching type.
     */
    public static void broadcastBusy(LocalBroadcastManager bManager, float current, float total, long totalUncategorized) {
        Intent intent = new Intent("walnut.app.WALNUT_BUSY");
        intent.putExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_CURRENT", current);
        intent.putExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_TOTAL", total);
        intent.putExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_TOTAL_UNCATEGORIZED", totalUncategorized);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastReady(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_READY"));
    }

    public static void broadcastFinish(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_FINISH"));
    }

    public static void broadcastToast(LocalBroadcastManager bManager, String toastMsg) {
        Intent intent = new Intent("walnut.app.WALNUT_TOAST");
        intent.putExtra("walnut.app.WALNUT_TOAST_EXTRA_MSG", toastMsg);
        bManager.sendBroadcast(intent);
    }

    /**
     * Sends both the code and the full message body of the SMS.
     */
    public static void broadcastWalnutOtp(LocalBroadcastManager bManager, OtpShortSms otpShortSms) {
        Intent intent = new Intent("walnut.app.WALNUT_OTP");
        intent.putExtra("walnut.app.WALNUT_OTP_EXTRA_OTP", otpShortSms.getOtp());
        intent.putExtra("walnut.app.WALNUT_OTP_EXTRA_MSG", otpShortSms.getBody());
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdatingGroup(LocalBroadcastManager bManager, String uuid) {
        Intent intent = new Intent("walnut.app.WALNUT_UPDATE_GROUP_IN_PROGRESS");
        if(uuid != null) intent.putExtra("walnut.app.WALNUT_UPDATE_GROUP_UUID", uuid);
        // The timestamp is milliseconds times 1000, so it is in microseconds.
        intent.putExtra("GroupUpdateTime", System.currentTimeMillis() * 1000L);
        Log.d(TAG, "broadcastUpdatingGroup " + uuid);
        bManager.sendBroadcast(intent);
    }

    /**
     * Passes -1 as the time, so no GroupUpdateTime extra is sent.
     */
    public static void broadcastUpdateGroup(LocalBroadcastManager bManager, boolean transactionsUpdated, String uuid) {
        broadcastUpdateGroup(bManager,  transactionsUpdated, uuid, -1L);
    }

    public static void broadcastUpdateGroup(LocalBroadcastManager bManager, boolean transactionsUpdated, String uuid, long updateTime) {
        Intent intent = new Intent("walnut.app.WALNUT_UPDATE_GROUP");
        // Extras are added only when present: the flag only when true, the time only when positive
        // and the uuid only when not null.
        if(transactionsUpdated) intent.putExtra("walnut.app.WALNUT_UPDATE_GROUP_MEMBERS_UPDATED", transactionsUpdated);
        if(updateTime > 0)
            intent.putExtra("GroupUpdateTime", updateTime);
        if(uuid != null)
            intent.putExtra("walnut.app.WALNUT_UPDATE_GROUP_UUID", uuid);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUPIUpdates(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_UPDATE_UPI"));
    }

    public static void broadcastUpdatingPayments(LocalBroadcastManager bManager, boolean started) {
        Intent intent = new Intent("walnut.app.WALNUT_UPDATE_PAYMENT_IN_PROGRESS");
        intent.putExtra("Started", started);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastReadSmsPermissionRequest(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.REQUEST_FOR_READ_SMS_PERM"));
    }

    /**
     * Tag, status, message and transaction count go under plain keys shared with other payment
     * broadcasts.
     */
    public static void broadcastUpdatePayments(LocalBroadcastManager bManager, String tag, int status, String statusMsg, int count) {
        Intent intent = new Intent("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
        intent.putExtra("TagValue", tag);
        intent.putExtra("Status", status);
        intent.putExtra("StatusMsg", statusMsg);
        intent.putExtra("TxnCnt", count);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateUPIPayments(LocalBroadcastManager bManager, String uuid) {
        Intent intent = new Intent("walnut.app.WALNUT_UPDATE_UPI_PAYMENT_TRANSACTIONS");
        intent.putExtra("TxnUUID", uuid);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastInsightsUpdate(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_UPDATE_INSIGHTS"));
    }

    /**
     * The force flag selects between two distinct actions instead of adding an extra.
     */
    public static void broadcastSecurityChanged(LocalBroadcastManager bManager, boolean forceChange) {
        if(forceChange)
            bManager.sendBroadcast(new Intent("walnut.app.WALNUT_SECURITY_CHANGED_FORCE"));
        else
            bManager.sendBroadcast(new Intent("walnut.app.WALNUT_SECURITY_CHANGED"));
    }

    /**
     * The lifecycle callbacks send true when the app leaves the foreground and false once the lock
     * state allows balances again.
     */
    public static void broadcastHideBalance(LocalBroadcastManager bManager, boolean bHide) {
        Intent intent = new Intent("walnut.app.WALNUT_HIDE_BALANCE");
        intent.putExtra("HideBalance", bHide);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateLoanApplication(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION"));
    }

    /**
     * Same action as the no-argument overload, adding the application id under "key" and the
     * status.
     */
    public static void broadcastUpdateLoanApplication(LocalBroadcastManager bManager, String applicationId, int status) {
        Intent intent = new Intent("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
        intent.putExtra("key", applicationId);
        intent.putExtra("Status", status);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateLoanDrawDown(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN"));
    }

    /**
     * Upload and download progress send the same four extras under different actions.
     */
    public static void broadcastUpdateDocumentUpload(LocalBroadcastManager bManager, int status, int type, int progress, int total) {
        Intent intent = new Intent("walnut.app.WALNUT_UPDATE_DOCUMENT_UPLOAD");
        intent.putExtra("Status", status);
        intent.putExtra("type", type);
        intent.putExtra("progress", progress);
        intent.putExtra("total", total);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateDocumentDownload(LocalBroadcastManager bManager, int status, int type, int progress, int total) {
        Intent intent = new Intent("walnut.app.WALNUT_UPDATE_DOCUMENT_DOWNLOAD");
        intent.putExtra("Status", status);
        intent.putExtra("type", type);
        intent.putExtra("progress", progress);
        intent.putExtra("total", total);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUnreadSmsUpdate(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_UPDATE_SMS_UNREAD"));
    }

    public static void broadcastSmsPriorityChangedUpdate(LocalBroadcastManager bManager) {
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_UPDATE_SMS_PRIORITY"));
    }

    public static void broadcastNewSmsUpdate(LocalBroadcastManager bManager, ShortSms shortSms) {
        Intent intent = new Intent("walnut.app.WALNUT_UPDATE_NEW_SMS");
        intent.putExtra("smsUUID", shortSms.getSmsUUID());
        bManager.sendBroadcast(intent);
    }

    /**
     * Re-reads accounts synchronously from the database before broadcasting, so the caller's
     * thread pays for that query.
     */
    public static void broadcastSmsMissed(LocalBroadcastManager bManager) {
        //refresh accounts
        getInstance().readAccounts();
        bManager.sendBroadcast(new Intent("walnut.app.WALNUT_SMS_MISSED"));
    }

    public static void broadcastUpdatePrioritySMS(LocalBroadcastManager bManager, boolean priority) {
        Intent intent = new Intent("walnut.app.WALNUT_PRIORITY_WORD_UPDATE");
        intent.putExtra("Status", priority);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdatePriorityRegex(LocalBroadcastManager bManager, boolean priority) {
        Intent intent = new Intent("walnut.app.WALNUT_PRIORITY_REGEX_UPDATE");
        intent.putExtra("Status", priority);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateUPIGetProfile(LocalBroadcastManager bManager, boolean bStatus, String errorString, String tagVal) {
        Intent intent = new Intent("walnut.app.WALNUT_UPI_GET_PROFILE_UPDATE");
        intent.putExtra("Status", bStatus);
        intent.putExtra("ErrorString", errorString);
        intent.putExtra("TagValue", tagVal);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateUPIGetAccountProviders(LocalBroadcastManager bManager, boolean bStatus, String errorString, String tagVal) {
        Intent intent = new Intent("walnut.app.WALNUT_UPI_GET_ACCOUNT_PROVIDERS_UPDATE");
        intent.putExtra("Status", bStatus);
        intent.putExtra("ErrorString", errorString);
        intent.putExtra("TagValue", tagVal);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateUPISyncAccounts(LocalBroadcastManager bManager, boolean bStatus, String errorString, String tagVal) {
        Intent intent = new Intent("walnut.app.WALNUT_UPI_SYNC_ACCOUNTS_UPDATE");
        intent.putExtra("Status", bStatus);
        intent.putExtra("ErrorString", errorString);
        intent.putExtra("TagValue", tagVal);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateUPISyncVPAs(LocalBroadcastManager bManager, boolean bStatus, String errorString, String tagVal) {
        Intent intent = new Intent("walnut.app.WALNUT_UPI_SYNC_VPAS_UPDATE");
        intent.putExtra("Status", bStatus);
        intent.putExtra("ErrorString", errorString);
        intent.putExtra("TagValue", tagVal);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateUPISyncInstruments(LocalBroadcastManager bManager, boolean bStatus, String errorString, String tagVal) {
        Intent intent = new Intent("walnut.app.WALNUT_UPI_SYNC_INSTRUMENTS_UPDATE");
        intent.putExtra("Status", bStatus);
        intent.putExtra("ErrorString", errorString);
        intent.putExtra("TagValue", tagVal);
        bManager.sendBroadcast(intent);
    }

    public static void broadcastUpdateUPISetProfile(LocalBroadcastManager bManager, boolean bStatus, String errorString, String tagVal) {
        Intent intent = new Intent("walnut.app.WALNUT_UPI_SET_PROFILE_UPDATE");
        intent.putExtra("Status", bStatus);
        intent.putExtra("ErrorString", errorString);
        intent.putExtra("TagValue", tagVal);
        bManager.sendBroadcast(intent);
    }

    /**
     * Unlike the other UPI update broadcasts, the status here is an int.
     */
    public static void broadcastUpdateInitUPI(LocalBroadcastManager bManager, int bStatus, String errorString, String tagVal) {
        Intent intent = new Intent("walnut.app.WALNUT_UPI_INIT_UPI_UPDATE");
        intent.putExtra("Status", bStatus);
        intent.putExtra("ErrorString", errorString);
        intent.putExtra("TagValue", tagVal);
        bManager.sendBroadcast(intent);
    }

    /**
     * Copies group flags onto the cached account of type 16 with the same id; it does nothing when
     * accounts have not been loaded.
     */
    public void updateNavDrawerGroups(Group group) {
        if(mAccounts != null && !mAccounts.isEmpty()) {
            for (com.evdevio.walnut.app.components.Account account : mAccounts) {
                if (account.getType() == 16) {
                    if(account.get_id() == group.get_id())
                        account.setFlags(group.getFlags());
                }
            }
        }
    }



    public CategoryInfo addNewCategoryToPref(String name, int color) {
        // An empty name is rejected with a RuntimeException before anything is stored.
        if(TextUtils.isEmpty(name))
            throw new RuntimeException();
        final Context context = getApplicationContext();
        final SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(context);
        // The set from getStringSet must not be modified in place, so a copy is edited and saved
        // back.
        HashSet<String> catSet = new HashSet<>(preferences.getStringSet("Pref-UserCreatedCategories",
                new HashSet<>()));
        // Stored as name#color; the same name with a new colour adds a second entry rather than
        // replacing the first.
        catSet.add(name+"#"+ color);
        preferences.edit().putStringSet("Pref-UserCreatedCategories", catSet).apply();

        CategoryInfo categoryInfo = CategoryInfo.newInstanceCustom(context, name, color);
        // Requires mCategoryInfoMap to exist, that is loadAllCategories must have run first.
        mCategoryInfoMap.put(name, categoryInfo);
        return categoryInfo;
    }

    /**
     * Builds the cache once from saved name#color entries and the built-in ids, sorted by display
     * name; later calls return the cached map.
     */
    public HashMap<String, CategoryInfo> loadAllCategories() {
        if(mCategoryInfoMap == null) {
            final Context context = getApplicationContext();
            mCategoryInfoMap = new LinkedHashMap<>();
            final SharedPreferences preferences = PreferenceManager.
                    getDefaultSharedPreferences(context);
            final Set<String> catSet = preferences.getStringSet("Pref-UserCreatedCategories", null);

            final List<Map.Entry<String, CategoryInfo>> sortedList = new ArrayList<>();
            final String[] categoryNamesArray = context.getResources().
                    getStringArray(R.array.category_ids);
            final ArrayList<String> categoryNames = new ArrayList<>(Arrays.asList(categoryNamesArray));

            if(catSet != null) {
                for (String entry : catSet) {
                    // The split uses the last '#', so "Food#Fun#-65536" gives name "Food#Fun" and
                    // colour -65536; an entry without any '#' throws.
                    final int index = entry.lastIndexOf("#");
                    final String name = entry.substring(0, index);
                    final int color = Integer.parseInt(entry.substring(index + 1));
                    // A saved entry for a built-in id keeps that built-in category with the saved
                    // colour and removes the id so it is not added again below.
                    if (categoryNames.contains(name)) {
                        CategoryInfo categoryInfo = CategoryInfo.newInstanceWalnut(context, name, color);
                        Map.Entry<String, CategoryInfo> entry1 = new AbstractMap.SimpleEntry<>(name, categoryInfo);
                        sortedList.add(entry1);
                        categoryNames.remove(name);
                    } else {
                        CategoryInfo categoryInfo = CategoryInfo.newInstanceCustom(context, name, color);
                        Map.Entry<String, CategoryInfo> entry1 = new AbstractMap.SimpleEntry<>(name, categoryInfo);
                        sortedList.add(entry1);
                    }
                }
            }
            // Built-in ids with no saved entry get their default colour.
            for(String name : categoryNames) {
                CategoryInfo categoryInfo = CategoryInfo.newInstanceWalnut(context, name,
                        CategoryInfo.getCategoryColor(context, name));
                Map.Entry<String, CategoryInfo> entry1 = new AbstractMap.SimpleEntry<>(name, categoryInfo);
                sortedList.add(entry1);
            }
            // Case-insensitive by display name; putting the sorted entries into the LinkedHashMap
            // keeps this order for callers.
            Collections.sort(sortedList, new Comparator<Map.Entry<String, CategoryInfo>>() {
                @Override
                public int compare(Map.Entry<String, CategoryInfo> lhs, Map.Entry<String, CategoryInfo> rhs) {
                    return lhs.getValue().getCategoryName().compareToIgnoreCase(rhs.getValue().getCategoryName());
                }
            });
            for(Map.Entry<String, CategoryInfo> entry : sortedList) {
                mCategoryInfoMap.put(entry.getKey(), entry.getValue());
            }
        }
        return mCategoryInfoMap;
    }


    /**
     * Replaces the whole saved set with the given map's name#color entries, then drops the cache
     * and rebuilds it; a null map only rebuilds.
     */
    public HashMap<String, CategoryInfo> saveCustomCategoriesFromPref(
            HashMap<String, CategoryInfo> categoryInfoMap) {
        final SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        if(categoryInfoMap != null) {
            final HashSet<String> catSet = new HashSet<>();
            for (String key : categoryInfoMap.keySet()) {
                // An empty key aborts with a RuntimeException before anything is written.
                if (TextUtils.isEmpty(key))
                    throw new RuntimeException();
                catSet.add(key + "#" + categoryInfoMap.get(key).getColor());
            }
            // commit writes synchronously, so loadAllCategories below reads the new set.
            preferences.edit().putStringSet("Pref-UserCreatedCategories", catSet).commit();
        }
        mCategoryInfoMap = null;
        return loadAllCategories();
    }

    /**
     * All app stats events share the ApplicationStats category and differ only by action, label
     * and value.
     */
    public void sendAppStatsHit(String action) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ApplicationStats")
                .setAction(action)
                .build());
    }

    public void sendAppStatsHit(String action, String label, long number) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ApplicationStats")
                .setAction(action)
                .setLabel(label)
                .setValue(number)
                .build());
    }

    /**
     * Logs with an empty parameter bundle; mFirebaseAnalytics is set in onCreate.
     */
    public void sendFirebaseEvent(String name) {
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(name, params);
    }

    public void sendFirebaseEvent(String name, Bundle params) {
        if(params == null) params = new Bundle();
        mFirebaseAnalytics.logEvent(name, params);
    }

    /**
     * Sends a screen-view hit whose only purpose is to carry the custom dimension at index m.
     */
    public void sendCustomDimension(int m, String customDimValue) {
        Tracker mTracker = getTracker();
        mTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(m, customDimValue)
                .build());
    }

    public void sendCustomAppStatsHit(String action, String label, long number, int m, String customDimValue) {
        Tracker mTracker = getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("ApplicationStats")
                .setAction(action)
                .setLabel(label)
                .setValue(number);
        // Index 0 or below means no custom dimension is attached.
        if(m > 0)
            eventBuilder.setCustomDimension(m, customDimValue);
        mTracker.send(eventBuilder.build());
    }

    /**
     * Non-interaction hits are excluded from session engagement measures, so background work does
     * not count as user activity.
     */
    public void sendBackgroundStatsHit(String action, String label, long number) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("BackgroundStats")
                .setAction(action)
                .setLabel(label)
                .setValue(number)
                .setNonInteraction(true)
                .build());
    }

    /**
     * The second parameter is used as the timing label, not as the value.
     */
    public void sendTimingStatsHit(String varName, String time, long val) {
        getTracker().send(new HitBuilders.TimingBuilder()
                .setCategory("ApplicationStats")
                .setLabel(time)
                .setVariable(varName)
                .setValue(val)
                .build());
    }

    //////////////////////////////// Syncing Related
    private static Account mSyncAccount;

    /**
     * Returns the first existing account of the app's account type, or adds one named Sync; the
     * new account object is returned even when adding fails.
     */
    public static Account CreateDummySyncAccount(Context context) {
        Account newAccount;
        String packageName = context.getResources().getString(R.string.account_type);
        AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType(packageName);
        if(accounts != null && accounts.length > 0)
            return accounts[0];
        else {
            newAccount = new Account("Sync", packageName);
            try {
                if (!accountManager.addAccountExplicitly(newAccount, null, null)) {
                    Log.e(TAG, "Error while adding account");
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException Caught PackageName : " + context.getPackageManager());

                AuthenticatorDescription [] descriptions = accountManager.getAuthenticatorTypes();
                if(descriptions != null && descriptions.length > 0) {
                    for (AuthenticatorDescription description : descriptions) {
                        Log.i(TAG, "descriptions packageName " + description.packageName + " type :" + description.type);
                    }
                }

                try {
                    ApplicationInfo app = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);
                    Log.i(TAG, "UID while adding account " + app.uid + " Type " + newAccount.type);
                } catch(PackageManager.NameNotFoundException e1) {
                    Log.i(TAG, "PackageManager.NameNotFoundException");
                }
                Crashlytics.log("Selected Account "+getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
            }
            return newAccount;
        }
    }

    /**
     * Creates and configures the sync account once per process; the static field makes later calls
     * skip the setup.
     */
    public static void setupSync(Context context) {
        String authority = context.getPackageName() + ".provider";
        if (mSyncAccount == null) {
            mSyncAccount = CreateDummySyncAccount(context);
            //Mark the account as syncable
            ContentResolver.setIsSyncable(mSyncAccount, authority, 1);
            //Turn on automatic syncing
            ContentResolver.setSyncAutomatically(mSyncAccount, authority, true);
        }
    }

    /**
     * Ensures the sync account exists first, then asks for an upload sync on the app's provider
     * authority.
     */
    public static void requestSync(Context context) {
        String authority = context.getPackageName() + ".provider";
        setupSync(context);
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        ContentResolver.requestSync(mSyncAccount, authority, settingsBundle);
    }


    /**
     * Chooses a permission editor screen from the getprop version value: V5 uses a settings screen
     * keyed by uid, every other value uses the same autostart screen keyed by package name; it
     * only starts when an activity resolves.
     */
    public static void openMiuiPermissionActivity(Activity activity){
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        String miuiVersion = getMiUiVersionProperty();
        if(TextUtils.equals(miuiVersion, "V5")){
            PackageInfo info = null;
            try {
                info = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            intent.setClassName("com.android.settings",
                    "com.miui.securitycenter.permission.AppPermissionsEditor");
            intent.putExtra("extra_package_uid", info.applicationInfo.uid);
        }else if(TextUtils.equals(miuiVersion, "V6") || TextUtils.equals(miuiVersion, "V7")
                || TextUtils.equals(miuiVersion, "V8") || TextUtils.equals(miuiVersion, "V9")){
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
            intent.putExtra("extra_pkgname", activity.getPackageName());
        }else{
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
            intent.putExtra("extra_pkgname", activity.getPackageName());
        }
        if(isIntentAvailable(activity, intent)) {
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the platform application details screen for this package when something can handle it.
     */
    public static void openOppoPermissionActivity(Activity activity){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri  = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        if(isIntentAvailable(activity, intent)) {
            activity.startActivity(intent);
        }
    }

    /**
     * Runs getprop and returns its first output line, or null when the command fails.
     */
    public static String getMiUiVersionProperty(){
        String line = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return line;
    }

    /**
     * Same getprop pattern for a different property.
     */
    public static String getOppoVersionProperty(){
        String line = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop ro.build.version.opporom");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return line;
    }

    /**
     * Same getprop pattern for the incremental build property.
     */
    public static String getMiUiIncrementalReleaseProperty(){
        String line = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop ro.build.version.incremental");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return line;
    }

    /**
     * True only when the version property is exactly V8, V9 or V10.
     */
    public static boolean isMIUIV8V9(){
        String miuiVersion = getMiUiVersionProperty();
        return (miuiVersion != null && (TextUtils.equals(miuiVersion, "V8")
                || TextUtils.equals(miuiVersion, "V9") || TextUtils.equals(miuiVersion, "V10")));
    }

    /**
     * Tries two class names for the firewall screen, the second differing in spelling, and returns
     * the first that resolves or null when neither does.
     */
    public static Intent getFirewallManagerIntent(Context context){
        Intent intent = new Intent();
        String miuiVersion = getMiUiVersionProperty();
        try {
            context.getPackageManager().getPackageInfo("com.miui.securitycenter", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        intent.setClassName("com.miui.securitycenter",
                "com.miui.networkassistant.ui.activity.FirewallActivity");
        if(isIntentAvailable(context, intent)){
            return intent;
        }else {
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.networkassistant.ui.activity.FirewallAcitvity");
            if(isIntentAvailable(context, intent)){
                return intent;
            }
            Log.i(TAG, "available "+ isIntentAvailable(context, intent) + " getFirewallManagerIntent " + intent
            + " version "+miuiVersion);
        }
        return null;
    }

    /**
     * V5 targets a settings editor with the uid; V8, V9 and V10 target one editor and other values
     * a second, both keyed by package name. Null means nothing resolves.
     */
    public static Intent getPermissionManagerIntent(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        String miuiVersion = getMiUiVersionProperty();
        if(TextUtils.equals(miuiVersion, "V5")){
            PackageInfo info = null;
            try {
                // If the package lookup fails, the intent keeps only its action and is resolved
                // that way.
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                intent.setClassName("com.android.settings",
                        "com.miui.securitycenter.permission.AppPermissionsEditor");
                intent.putExtra("extra_package_uid", info.applicationInfo.uid);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else if(TextUtils.equals(miuiVersion, "V8") || TextUtils.equals(miuiVersion, "V9")
                || TextUtils.equals(miuiVersion, "V10")){
            try {
                context.getPackageManager().getPackageInfo("com.miui.securitycenter", PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
        }else{
            try {
                context.getPackageManager().getPackageInfo("com.miui.securitycenter", PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
        }
        if(isIntentAvailable(context, intent)){
            return intent;
        }else {
            Log.i(TAG, "Intent "+ intent + " version "+miuiVersion);
        }
        return null;
    }

    /**
     * True when at least one activity handles the intent; a null intent is never available.
     */
    public static boolean isIntentAvailable(Context context, final Intent intent) {
        boolean isIntentSafe = false;
        if(intent == null)
            return isIntentSafe;

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);

        if(activities.size() > 0) {
            isIntentSafe = true;
        }
        return isIntentSafe;
    }

    /**
     * The package is this app's own, so failing to find it is treated as fatal with a
     * RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns an empty string when no id is stored or when it was stored under a different app
     * version.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Integer.MIN_VALUE as the default guarantees a missing version never equals the current
        // one.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Saves the id together with the current version so getRegistrationId discards it after an app
     * update.
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Sends device attributes to the server, saves the returned config and notifications, and
     * returns the response, or null on a null response or caught error. execute performs blocking
     * network I/O, so callers must be off the main thread.
     */
    public WalnutMUserNotifications updateWalnutUserNotifications(Context context, String regId, String deviceId) {

        WalnutMUserNotifications notifications = null;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            Walnut notificationService = getWalnutApiService();
            WalnutMUserInfo userInfo = new WalnutMUserInfo();

            userInfo.setRegistrationId(regId);
            userInfo.setDeviceUuid(deviceId);

            JSONObject attributes = new JSONObject();
            // 417 is sent as the app version together with the stored rules version.
            attributes.put("AppVersion", 417);
            attributes.put("RuleVersion", sp.getInt("Pref-RulesVersion", -1));

            // The one-time block runs until a whatsNew call succeeds; a failed call leaves the
            // marker unset, so these attributes and analytics are sent again next time.
            if(!sp.contains(MainActivity.USER_ATTRIBUTES_SENT_V65)) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    attributes.put("DeviceAdid", adInfo.getId());
                    Log.d(TAG, "ADID: " + adInfo);
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.d(TAG, "No PlayServices! using ANDI");
                } catch (GooglePlayServicesRepairableException e) {
                    Log.e(TAG, "Exception when reading ADID: ", e);
                } finally {
                    String ANDI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    attributes.put("DeviceAndi", ANDI);
                    Log.d(TAG, "ANDI:  " + ANDI);
                }

                //UserQuality
                int count = (int) mDBHelper.getSmsParsedCount();
                // Buckets the parsed SMS count: 61 and up is Good60, 21 to 60 Good20, 6 to 20
                // Good, 1 to 5 Poor, 0 Bad; a count of 25 therefore logs Good20.
                if(count > 60)
                    sendCustomAppStatsHit("NewUserParsedCount", "", count, 1, "Good60");
                else if(count > 20)
                    sendCustomAppStatsHit("NewUserParsedCount", "", count, 1, "Good20");
                else if(count > 5)
                    sendCustomAppStatsHit("NewUserParsedCount", "", count, 1, "Good");
                else if(count > 0)
                    sendCustomAppStatsHit("NewUserParsedCount", "", count, 1, "Poor");
                else
                    sendCustomAppStatsHit("NewUserParsedCount", "", count, 1, "Bad");
                // A count of 25 sends UserQuality20 and 10 sends UserQuality5; 5 or fewer sends
                // neither.
                if(count > 20) {
                    sendFirebaseEvent("UserQuality20");
                } else if(count > 5) {
                    sendFirebaseEvent("UserQuality5");
                }
                // Unknown is every SMS that was not parsed.
                int unknown = (int) mDBHelper.getSmsCount() - count;

                attributes.put("FirstParsedCount", count);
                attributes.put("FirstUnknownCount", unknown);
                if(count > 5)
                    Singular.event("UserQuality", "GoodUser", 1);
                else
                    Singular.event("UserQuality", "GoodUser", 0);

                sendAppStatsHit("NewUserUnknownCount", "", unknown);

                long txnCount = mDBHelper.getTransactionCount();
                sendAppStatsHit("NewUserTxnParsedCount", "", txnCount);

                long stmtCount = mDBHelper.getStatementCount();
                sendAppStatsHit("NewUserStmtParsedCount", "", stmtCount);

                long eventCount = mDBHelper.getEventCount();
                sendAppStatsHit("NewUserEventParsedCount", "", eventCount);

                // Counts are multiplied by 1000 before being sent as timing values.
                sendTimingStatsHit("NewUserParsedCount", "", count*1000);
                sendTimingStatsHit("NewUserUnknownCount", "", unknown*1000);

                Singular.event("UserQuality", "Parsed", count);

                // Adding one time Fabric Sign Up event.
                if(!sp.contains("fabricSignupEventSent")) {
                    sp.edit().putBoolean("fabricSignupEventSent", true).apply();
                    Answers.getInstance().logSignUp(new SignUpEvent()
                            .putMethod("Email")
                            .putSuccess(true));
                }
            }

            // Current counts are sent on every call, not just the first.
            int count = (int) mDBHelper.getSmsParsedCount();
            int unknown = (int) mDBHelper.getSmsCount() - count;
            attributes.put("CurrentParsedCount", count);
            attributes.put("CurrentUnknownCount", unknown);

            userInfo.setAttributes(attributes.toString());
            userInfo.setNotificationSyncTime(sp.getLong("Pref-LST-Get-Notifications", 0));
            notifications = notificationService.user().whatsNew(userInfo).execute();
            // Set only after the server call returns, which ends the one-time block.
            sp.edit().putBoolean(MainActivity.USER_ATTRIBUTES_SENT_V65, true).apply();

            //Update user configurations
            if(notifications!=null) {
                Boolean isOwnerOtpVerified = sp.getBoolean("Pref-OwnerVerified", false);
                Log.d(TAG, " isOtpValidated : "+notifications.getOtpValidated());
                // OTP checks run only when the server reports a status and this device has a
                // verified owner.
                if (notifications.getOtpValidated() != null && isOwnerOtpVerified) {
                    String number = notifications.getMobileNumber();
                    String lstOwnerMobile = sp.getString("Pref-Owner-Set-By-OTP", null);
                    String ownerName = sp.getString("Pref-Owner-Name", null);
                    // Clears the stored owner when the server says not validated or reports a
                    // different number; with stored "A" and a validated "B", it clears and then
                    // sets "B" below.
                    if (!notifications.getOtpValidated() ||
                            (!TextUtils.isEmpty(number) && !TextUtils.equals(number, lstOwnerMobile))) {
                        Otp.clearSelf(context);
                        broadcastUpdate(LocalBroadcastManager.getInstance(context));
                    }

                    if (notifications.getOtpValidated() && !TextUtils.isEmpty(number) && !TextUtils.equals(number, lstOwnerMobile)) {
                        Otp.setSelf(context, ownerName, number, true);
                    }

                    // Loss of validation removes UPI: all of it when registration was complete,
                    // otherwise only accounts never onboarded.
                    if(!notifications.getOtpValidated()) {
                        if(UPIUtil.isUPIRegistrationComplete(this)) {
                            UPIUtil.clearUPI(this);
                        } else {
                            getInstance().getDbHelper().deleteAllNotOnboardedUPIAccounts();
                        }
                    }
                }

                savePaymentConfig(sp, notifications.getPaymentConfig());
                WalnutMReferralInfo referralInfo = notifications.getReferralInfo();

                SharedPreferences.Editor spEditor = sp.edit();
                // Each branch applies its own edits; without a discounts flag that preference
                // keeps its earlier value.
                if (notifications.getDiscountsFlag()!=null)
                    spEditor.putBoolean("Pref-PaymentDiscountReferralEnabled",
                            notifications.getDiscountsFlag()).apply();
                if (referralInfo!=null && !TextUtils.isEmpty(referralInfo.getReferralCode())) {
                    Log.d(TAG, "Referral Code: " + referralInfo.getReferralCode());
                    Log.d(TAG, "Referral Info: " + referralInfo.getReferralCodeInformation());
                    Log.d(TAG, "Referral ShareInfo: " + referralInfo.getReferralCodeShareInformation());
                    spEditor.
                            putString("Pref-ReferralCode", referralInfo.getReferralCode()).
                            putString("Pref-ReferralCodeInfo", referralInfo.getReferralCodeInformation()).
                            putString("Pref-ReferralCodeShareInfo", referralInfo.getReferralCodeShareInformation()).
                            apply();
                }
                // The returned sync time is sent back as the last sync time on the next call.
                sp.edit().putLong("Pref-LST-Get-Notifications", notifications.getNotificationSyncTime()).apply();

                // A reload deletes every stored notification before the new batch is saved.
                if(notifications.getReload()!=null && notifications.getReload()) {
                    Log.d(TAG, "Reloading All Notifications");
                    mDBHelper.deleteAllNotifications();
                }

                List<String> deletedNotificationUuids = notifications.getDeletedNotificationUuids();
                if(deletedNotificationUuids!=null && deletedNotificationUuids.size()>0) {
                    Log.d(TAG, "Deleting notifications " + deletedNotificationUuids);
                    for (String uuid: deletedNotificationUuids) {
                        mDBHelper.deleteNotification(uuid);
                    }
                }
                Log.d(TAG, "Done : " + userInfo.getAttributes() + " Last sync Time " + notifications.getNotificationSyncTime());
                boolean isSilentUpdate = true;
                if(notifications.getObjects()!=null && notifications.getObjects().size()>0) {
                    List<WalnutMUserNotification> userNotifications = notifications.getObjects();
                    for(WalnutMUserNotification userNotification : userNotifications) {
                        Notification notification = Notification.newInstanceFromWalnutNotification(context, userNotification);
                        mDBHelper.createOrUpdateNotification(notification);

                        // Silence is ANDed over the batch; a notification without a silent flag
                        // makes it non-silent unless its subtype is promotion.
                        if(userNotification.getSilentUpdate()!=null) {
                            isSilentUpdate = isSilentUpdate & userNotification.getSilentUpdate();
                        } else if(!notification.getSubType().equalsIgnoreCase("promotion")) {
                            isSilentUpdate = false;
                        }

                        // Images are fetched ahead with Glide; get blocks until done, and
                        // failures, including running out of memory, are only logged.
                        try {
                            if(notification.getType() == 4) {
                                Glide.with(context)
                                        .load(notification.getImageUrl())
                                        .downloadOnly(Constants.assumedWidth, Constants.assumedHeight).get();
                            } else {
                                Log.d(TAG, " load : " + notification.getInsightsImageUrl(context));
                                Glide.with(context)
                                        .load(notification.getInsightsImageUrl(context))
                                        .downloadOnly(Constants.assumedWidth, Constants.assumedHeight).get();
                                if (notification.getInsightsImageShareUrl(context) != null) {
                                    Glide.with(context)
                                            .load(notification.getInsightsImageShareUrl(context)).
                                            downloadOnly(Constants.assumedWidth, Constants.assumedHeight).get();
                                }
                            }
                        } catch (Exception e) {
                            Log.d(TAG, " Exception e " + e);
                        } catch (OutOfMemoryError ex) {
                            Log.d(TAG, " OutOfMemoryError e " + ex);
                        }

                    }
                    Log.d(TAG, " isSilentUpdate : "+isSilentUpdate);
                    // The unread marker is set only when at least one notification in the batch
                    // was not silent.
                    if (!isSilentUpdate)
                        sp.edit().putBoolean("Pref-LST-Unread-Notifications", true).apply();
                    broadcastInsightsUpdate(LocalBroadcastManager.getInstance(context));
                }
                // Returns only when the server answered; a null response falls through to return
                // null.
                return notifications;
            }

        } catch (IllegalArgumentException e){
            Crashlytics.log("Selected Account " + getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(e);
            Log.e(TAG, "Error Updating Walnut user ", e);
        } catch (IOException e) {
            Log.e(TAG, "Error Updating Walnut user ", e);
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception when pushing User data: ", e);
        } catch (SecurityException e) {
            Log.e(TAG, "Security Exception when pushing User data: ", e);
        }
        return null;
    }

    /**
     * Looks up misc information by the account name's first word, then by the whole trimmed name,
     * so "ABC Bank" tries "ABC" and then "ABC Bank".
     */
    public AccountMiscInfo getAccountMiscInfo(com.evdevio.walnut.app.components.Account walnutAccount) {
        if(walnutAccount == null)
            return null;
        try {
            // setupRules reloads only when mRules is null, so a loaded but empty misc map is not
            // refilled.
            if (mNameAccountMiscMap==null || mNameAccountMiscMap.size()==0)
                setupRules(); //To avoid a possible NPE if queried before loading rules

            String[] tokens = walnutAccount.getName().split(" ");
            if (tokens.length > 0) {
                AccountMiscInfo miscInfo = mNameAccountMiscMap.get(tokens[0].trim());
                if(miscInfo == null) {
                    miscInfo = mNameAccountMiscMap.get(walnutAccount.getName().trim());
                }
                return miscInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the JSON is null or has no get_balance array; otherwise one entry per
     * array element.
     */
    public AccountMiscInfo getAccountMiscInfoFromJson(JSONObject miscInfoJSON) {
        if(miscInfoJSON == null)
            return null;

        try {
            JSONArray getBalJsonArray = miscInfoJSON.optJSONArray("get_balance");
            if(getBalJsonArray == null)
                return null;
            AccountMiscInfo acctMiscInfo = new AccountMiscInfo();
            List<AccountMiscInfo.GetBalanceInfo> getBalanceInfos = new ArrayList<>();
            for (int i=0; i<getBalJsonArray.length(); i++) {
                AccountMiscInfo.GetBalanceInfo getBalanceInfo = new AccountMiscInfo.GetBalanceInfo();
                JSONObject getbalObj = getBalJsonArray.getJSONObject(i);
                // The account type text is converted to its int form by Account.getAccountTypeInt.
                getBalanceInfo.setAccountType(com.evdevio.walnut.app.components.Account.getAccountTypeInt(getbalObj.optString("account_type")));
                // contact_info is read as text and parsed as a JSON array; a missing value gives
                // null contact info for that entry.
                getBalanceInfo.setBalContactInfo(getContactInfoFromJson(getbalObj.optString("contact_info")));
                getBalanceInfos.add(getBalanceInfo);
            }
            acctMiscInfo.setGetBalanceInfo(getBalanceInfos);
            return acctMiscInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses a JSON array of contact objects; any parse error, including a missing numbers value,
     * makes the whole result null.
     */
    public ArrayList<AccountMiscInfo.BalanceContactInfo> getContactInfoFromJson(String contactInfoString) {
        if(TextUtils.isEmpty(contactInfoString))
            return null;

        ArrayList<AccountMiscInfo.BalanceContactInfo> balanceContactInfos = null;
        try {
            JSONArray contactArray =  new JSONArray(contactInfoString);
            balanceContactInfos = new ArrayList<>();
            for(int i = 0; i<contactArray.length(); i++) {
                JSONObject contactInfoObject = contactArray.getJSONObject(i);
                AccountMiscInfo.BalanceContactInfo contactInfo;
                if (contactInfoObject != null) {
                    contactInfo = new AccountMiscInfo.BalanceContactInfo();
                    // optString returns the text form of the numbers value, which is then parsed
                    // as a JSON array of strings.
                    JSONArray contacts = new JSONArray(contactInfoObject.optString("numbers"));
                    List<String> contactList = new ArrayList<>();
                    for(int j=0; j<contacts.length(); j++) {
                        contactList.add(contacts.optString(j));
                    }
                    contactInfo.setContact(contactList.toArray(new String[contactList.size()]));
                    contactInfo.setContactType(contactInfo.getContactTypeInt(contactInfoObject.optString("type")));
                    contactInfo.setContactSmsFormat(contactInfoObject.optString("format"));
                    contactInfo.setBalRefreshText(contactInfoObject.optString("balance_refresh_text"));
                } else {
                    contactInfo = null;
                }
                balanceContactInfos.add(contactInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return balanceContactInfos;
    }

    /**
     * A change to any listed key marks the settings as modified; writing that marker key does not
     * match the list, so it does not trigger itself.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if( TextUtils.equals(key, "registration_id") ||
            TextUtils.equals(key, "Pref-RulesVersion") ||
            TextUtils.equals(key, "Pref-SMSNotifications") ||
            TextUtils.equals(key, getString(R.string.Income)) ||
            TextUtils.equals(key, getString(R.string.remind_self)) ||
            TextUtils.equals(key, "Pref-Credit-Limit") ||
            TextUtils.equals(key, "Pref-User-Income") ||
            TextUtils.equals(key, getString(R.string.CurrentAmount)) ||
            TextUtils.equals(key, getString(R.string.MinDue)) ||
            TextUtils.equals(key, getString(R.string.DueDate)) ||
            TextUtils.equals(key, getString(R.string.BillCycle)) ||
            TextUtils.equals(key, "Pref-PaymentTnCAcceptedTimeStamp") ||
            TextUtils.equals(key, getString(R.string.RefresAccountTransactionHistoryV2)) ||
            TextUtils.equals(key, getString(R.string.SummaryStatus)) ||
            TextUtils.equals(key, getString(R.string.SummaryStatusVerbose))
            ) {
            sharedPreferences.edit().putBoolean("Pref-SettingsModified", true).apply();
        }
    }

    /**
     * Both settings on give 3, summary only 1, bar only 2 and neither 0; a stored remote config of
     * 4 or 5 replaces the value.
     */
    public void updateSummaryStatusCustomDimension(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showSummary = sp.getBoolean(getString(R.string.RefresAccountTransactionHistoryV2), true);
        boolean showBar = sp.getBoolean(getString(R.string.SummaryStatus), true);
        String value = "0";
        if (showSummary) {
            if (showBar)
                value = "3";
            else
                value = "1";
        } else if (showBar) {
            value = "2";
        }
        if(sp.getLong("Pref-SummaryStatRemoteConfig", -1) == 4) {
            value = "4";
        } else if(sp.getLong("Pref-SummaryStatRemoteConfig", -1) == 5) {
            value = "5";
        }
        FirebaseAnalytics.getInstance(this).setUserProperty("SummaryStatus", value);
        // The same value goes to Firebase as a user property and to the tracker as custom
        // dimension 4.
        sendCustomDimension(4, value);
    }

	/**
	 * Callback for receivers of freshly read account lists.
	 */
	public interface WalnutConnectionCallbacks {
		void onNewDataAvailable(ArrayList<com.evdevio.walnut.app.components.Account> accounts);
	}


    /**
     * Tracks started activities to detect when the app enters or leaves the foreground and
     * enforces the lock state at those moments and for UPI pre-payment screens.
     */
    public class WalnutActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts started minus stopped activities; 1 after an increment means the app has just
         * come to the foreground.
         */
        private int sessionDepth = 0;
        /**
         * Counts created minus destroyed activities, used to reset the lock when the last one goes
         * away.
         */
        private int liveActivityCnt = 0;
        private SharedPreferences sp = null;

        /**
         * When the app last went to the background; -1 means no pending background time.
         */
        private long mLastActivityStopTime = -1;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Setup failed in onCreate, so every new activity shows the reinstall dialog and
            // cancelling it closes the task; the counters are not touched.
            if(mNoResourcesFound) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.WalnutAlertDialogTheme);
                builder.setMessage(Html.fromHtml("Walnut does not seem to be installed correctly. Please uninstall and re-install only from <a href=\"market://details?id="
                        +getPackageName()+"\">Playstore</a>."));
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            activity.finishAffinity();
                        } else {
                            activity.finish();
                        }
                    }
                });
                AlertDialog dialog = builder.show();
                // Make the textview clickable. Must be called after show()
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                return;
            }
            // The preferences are fetched once and reused by the start and stop handlers.
            if(sp == null) sp= PreferenceManager.getDefaultSharedPreferences(activity);
            liveActivityCnt++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if(mNoResourcesFound)
                return;
            sessionDepth++;
            // Lock checks run only on the transition into the foreground.
            if(sessionDepth==1) {
                if(com.evdevio.walnut.app.components.Lock.getLockType(activity, sp) == 2 &&
                        sp.getBoolean("Pref-SetupComplete", false)) {
                    // A pending lock value of 3 closes any activity other than the lock and
                    // settings screens.
                    if (com.evdevio.walnut.app.components.Lock.getInstance(activity).getLockVerified() == 3
                            && !(activity instanceof SilentLockActivity)
                            && !(activity instanceof AppBackupSecuritySettingsActivity)
                            && !(activity instanceof AppSettingsActivity)) {
                        activity.finish();
                    } else if(com.evdevio.walnut.app.components.Lock.getInstance(activity).getLockVerified() != 0
                            && (mLastActivityStopTime == -1 || (System.currentTimeMillis()
                            - mLastActivityStopTime) <= 15000L)) {
                        if (com.evdevio.walnut.app.components.Lock.getInstance(activity).getLockVerified() == 1) {
                            activity.finish();
                        } else {
                            broadcastHideBalance(LocalBroadcastManager.getInstance(activity), false);
                        }
                    } else {
                        // Not verified yet, or the app was in background for too long
                        mLastActivityStopTime = -1;
                        com.evdevio.walnut.app.components.Lock.getInstance(activity).setLockVerified(3);
                        startActivity(SilentLockActivity.launchIntent(activity, getString(R.string.reauthorize)));
                    }
                } else if (com.evdevio.walnut.app.components.Lock.getLockType(activity, sp) == 1) {
                    // This lock type only refreshes the visible balance or resets the verified
                    // state, never launching a lock screen.
                    if (com.evdevio.walnut.app.components.Lock.getInstance(activity).getLockVerified() != 0
                            && (mLastActivityStopTime == -1 || (System.currentTimeMillis()
                            - mLastActivityStopTime) <= 15000L)) {
                        broadcastHideBalance(LocalBroadcastManager.getInstance(activity), false);
                    } else {
                        mLastActivityStopTime = -1;
                        com.evdevio.walnut.app.components.Lock.getInstance(activity).setLockVerified(0);
                    }
                }
            }
            // Lock type 3 guards only the UPI pre-payment screen, each time it starts.
            if(com.evdevio.walnut.app.components.Lock.getLockType(activity, sp) == 3) {
                if (activity instanceof UPIPrePaymentActivity) {
                    // A fresh visit marks the lock pending and launches the lock screen; a result
                    // of 1 resets the state and closes the screen.
                    if (com.evdevio.walnut.app.components.Lock.getInstance(activity).getLockVerified() == 0) { //Visible activity is new
                        mLastActivityStopTime = -1;

                        com.evdevio.walnut.app.components.Lock.getInstance(activity).setLockVerified(3);

                        startActivity(SilentLockActivity.launchIntent(activity, getString(R.string.verify_upi_pin)));
                    } else if (com.evdevio.walnut.app.components.Lock.getInstance(activity).getLockVerified() == 1) {
                        com.evdevio.walnut.app.components.Lock.getInstance(activity).setLockVerified(0);
                        activity.finish();
                    }
                }
            }
            // Clears the recorded background time once the lock value is 2.
            if(com.evdevio.walnut.app.components.Lock.getInstance(activity).getLockVerified() == 2)
                com.evdevio.walnut.app.components.Lock.getInstance(activity).setAppBackgroundTime(0);
        }

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {
            if(mNoResourcesFound)
                return;
            // Clamped so it never drops below 0 if stops outnumber starts.
            if (sessionDepth > 0)
                sessionDepth--;
            if(sessionDepth==0) {
                //App in Background
                mLastActivityStopTime = System.currentTimeMillis();
                com.evdevio.walnut.app.components.Lock.getInstance(activity).setAppBackgroundTime(mLastActivityStopTime);
                // For lock types 1 and 2, balances are hidden as soon as the app leaves the
                // foreground.
                if (com.evdevio.walnut.app.components.Lock.getLockType(activity, sp) == 2 ||
                        com.evdevio.walnut.app.components.Lock.getLockType(activity, sp) == 1) {
                    //lock secure out of view components
                    broadcastHideBalance(LocalBroadcastManager.getInstance(activity), true);
                }
            }
        }

        /**
         * Lets other code clear or move the stored background time, which controls whether the
         * lock is shown again.
         */
        public void setLastActivityStopTime(long mLastActivityStopTime) {
            this.mLastActivityStopTime = mLastActivityStopTime;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            if(mNoResourcesFound)
                return;
            // Decremented only when setup succeeded, matching the increment in onActivityCreated.
            liveActivityCnt--;
            // The lock is reset only when the last live activity is one of these three.
            if (liveActivityCnt==0 && (activity instanceof MainActivity || activity instanceof ShowTxnActivity || activity instanceof SilentLockActivity)) {
                //Reset Lock state
                com.evdevio.walnut.app.components.Lock.getInstance(WalnutApp.getInstance()).reset();
            }
        }
    }

}
