/*
 * Shows the user's profile screen: the account email, the owner's name and verified number, the
 * default UPI address, and entries that open other screens such as weekly summary, recurring
 * spends, export, settings, share, rate, support mail, FAQ, ATMs and Prime. onCreate binds views
 * and listeners and registers a local receiver that shows or hides the Prime entry when
 * loan-application updates arrive. onResume re-reads account, owner and UPI state from default
 * SharedPreferences and the database, so edits made on other screens appear on return. Child
 * screens started for result report back through onActivityResult, which passes "ReloadData",
 * "ReloadPayments" or, from the Prime entry, "TriggerPrime" result intents to whoever started this
 * activity. Phone verification is gated by the in-memory isOTPDialogShown flag together with the
 * "Pref-VerifyDialogShown" preference, which reverifyUser clears and the OTP result sets again.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.AppSettingsActivity;
import com.evdevio.walnut.app.MapATMActivity;
import com.evdevio.walnut.app.OtpActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.pfm.RecurringSpendsActivity;
import com.evdevio.walnut.app.summary.SummaryActivity;
import com.evdevio.walnut.app.TxnListActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.WebViewActivity;
import com.evdevio.walnut.app.components.Cluster;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.views.LOCOfferRevokedActivity;
import com.evdevio.walnut.app.loc.views.LOCPrimeIntroActivity;
import com.evdevio.walnut.app.loc.views.LOCTermsActivity;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.Vpa;
import com.evdevio.walnut.app.views.ShareHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.AccountPicker;

import java.util.Calendar;
import java.util.Locale;

public class ProfileActivity extends AppCompatActivity {
    private static final String TAG = ProfileActivity.class.getSimpleName();
    /**
     * Set to true by verifyOTP when it launches the OTP screen and cleared when that result
     * arrives, so a second tap cannot stack another OTP screen. It lives only in this instance and
     * starts as false in a new one.
     */
    boolean isOTPDialogShown = false;
    private DBHelper mDBHelper;
    private SharedPreferences sp;
    private LinearLayout mAboutWalnut;
    private LinearLayout mSettings;
    private LinearLayout mActionWalnutPrime;
    private LinearLayout mActionWeeklySummary;
    private TextView mAccountEmail;
    private TextView mAccountName;
    private TextView mAccountNumber;
    private ImageView mUserVerified;
    private ImageView mRefreshUser;
    private LinearLayout mActionShare;
    private LinearLayout mActionRateUs;
    private LinearLayout mActionExportData;
    private LinearLayout mActionSupport;
    private LinearLayout mActionFAQ;
    private LinearLayout mActionActiveATMs;
    private ImageView mBack;
    private View mRecurringSpends;
    private TextView mRecurringSpendsTV;
    /**
     * Started for result under REQUEST_CHECKINDEXES_RULES_VIEW, so an OK result from the
     * recurring-spends screen becomes a "ReloadData" result for this activity's caller.
     */
    private View.OnClickListener mRecurringSpendsListener = view -> {
        startActivityForResult(new Intent(ProfileActivity.this, RecurringSpendsActivity.class), REQUEST_CHECKINDEXES_RULES_VIEW);
    };
    private LinearLayout mUPIProfileInfoLL;
    private TextView mUPIIdTV;
    private ImageView mCopyUPIIdIV;
    // Intent request codes
    private static final int REQUEST_APP_SETTINGS_UI = 4447;
    private static final int REQUEST_VERIFY_OTP = 4481;
    private static final int REQUEST_CHECKINDEXES_RULES_VIEW = 4493;
    private static final int REQUEST_WEEKLY_SUMMARY = 4509;
    /**
     * These codes only need to differ from each other, because onActivityResult tells the child
     * screens apart by switching on them.
     */
    private static final int REQUEST_CODE_EMAIL_SELECTION = 2222;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Field listeners like this one read sp only when clicked, and clicks happen after onCreate
     * has assigned sp. The calendar is moved to the start of the current week, using a first
     * weekday that the util reads through sp. That time in millis becomes the week the summary
     * shows.
     */
    View.OnClickListener mActionWeeklySummaryClickListener = view -> {
        Calendar calendar = Calendar.getInstance(Locale.US);
        Util.DateTimeUtil.setStartOfWeekByRemoteConfig(sp, calendar);
        Util.DateTimeUtil.setTimeToBeginningOfWeek(calendar);
        Intent intent = SummaryActivity.launchIntentForWeeklySummary(ProfileActivity.this, calendar.getTimeInMillis());
        intent.putExtra("eventValue", 2);
        // Started for result so that an OK result from the summary leads to "ReloadData" in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_WEEKLY_SUMMARY);
    };

    View.OnClickListener mShareClickListener = view -> {
        String appName = getString(R.string.app_name);
        String title = getResources().getString(R.string.share_app_title, appName);
        String text = getResources().getString(R.string.share_app_message, appName);
        String link = getResources().getString(R.string.share_app_link);
        // The app name fills the placeholders in both the title and the message resources, and the
        // same share icon is passed for both drawable arguments.
        new ShareHelper(ProfileActivity.this, getString(R.string.share_app_via), R.drawable.ic_share_white_24dp, R.drawable.ic_share_white_24dp, title, text, link, null).share();
    };

    View.OnClickListener mRateUsClickListener = view -> {
        // Tries the store app through a market: URI first. If no installed app handles that
        // scheme, startActivity throws ActivityNotFoundException and the catch opens the web store
        // page for the same package id.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    };

    /**
     * The mail body carries diagnostics. rulesVersion is -1 when no rules version has been stored,
     * so with a database version of 34 xml_version reads "r-1d34". It is appended directly to the
     * fixed apk string.
     */
    View.OnClickListener mSupportClickListener = view -> {
        int rulesVersion = sp.getInt("Pref-RulesVersion", -1);
        int sqlVersion = DBHelper.getDatabaseVersion();
        String apk_version = "5.2.8v417";
        String xml_version = "r" + rulesVersion + "d" + sqlVersion;

        String android_version = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
        String device = Build.MANUFACTURER + " " + Build.MODEL;

        // Can be null if no device id has been stored. The value is passed into the body format as
        // it is.
        String deviceUuid = sp.getString("Pref-Device-Uuid", null);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});

        String account = WalnutApp.getInstance().getCredentials().getSelectedAccountName();

        // The account shown in the body comes from the app credentials. When that name is null or
        // empty, it falls back to the stored "Pref-AccountName", which may itself be null.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.support_email_body, TextUtils.isEmpty(account) ? sp.getString("Pref-AccountName", null) : account, apk_version + xml_version, android_version, device, deviceUuid));

        // The toast appears before the check below, so it shows even when no mail app can take the
        // intent.
        Toast.makeText(ProfileActivity.this, "Email Walnut Support", Toast.LENGTH_SHORT).show();

        // ACTION_SENDTO with a bare mailto: URI matches only mail apps. If none resolves, nothing
        // is started and the tap ends with the toast alone.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    };

    View.OnClickListener mFaqClickListener = view -> {
        // The FAQ always opens in the in-app WebViewActivity, never in an external browser.
        Intent intent_web_view = new Intent(ProfileActivity.this, WebViewActivity.class);
        intent_web_view.setData(Uri.parse(getString(R.string.faq_link)));
        startActivity(intent_web_view);
    };

    View.OnClickListener mActiveATMClickListener = view -> {
        startActivity(MapATMActivity.launchIntent(ProfileActivity.this));
    };

    public ProfileActivity() {
    }

    /**
     * Plain explicit intent with no extras. A caller that wants the "ReloadData", "ReloadPayments"
     * or "TriggerPrime" result intents must start it for result.
     */
    public static Intent launchIntent(Context context) {
        return new Intent(context, ProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_profile_page);

        // setStatusBarColor exists only from API 21. Clearing the translucent-status flag is
        // required there, or the colour would not show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkLight));
        }

        // Both must be assigned before showRecurringSpendsIfExists runs further down, because it
        // reads sp and mDBHelper straight away.
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        mUPIProfileInfoLL = findViewById(R.id.profile_vpa_info);
        mUPIIdTV = findViewById(R.id.profile_vpa_id);
        mCopyUPIIdIV = findViewById(R.id.profile_vpa_copy);
        // The address to copy comes from the view's tag, which refreshUPIProfile sets. Until then
        // the tag is null, TextUtils.isEmpty treats it as empty, and a tap does nothing.
        mCopyUPIIdIV.setOnClickListener((view) -> {
            String vpaInfo = (String) view.getTag();
            if (!TextUtils.isEmpty(vpaInfo))
                Util.copyTextToClipboard(this, vpaInfo, "VPA copied to clipboard");
        });

        mAccountEmail = findViewById(R.id.profile_account_email);
        mAccountName = findViewById(R.id.profile_account_name);
        mAccountNumber = findViewById(R.id.profile_account_num);
        mUserVerified = findViewById(R.id.profile_user_verified);
        mRefreshUser = findViewById(R.id.profile_refresh_user);

        mActionWeeklySummary = (LinearLayout) findViewById(R.id.profile_weekly_summary);
        mActionWeeklySummary.setOnClickListener(mActionWeeklySummaryClickListener);

        mSettings = (LinearLayout) findViewById(R.id.profile_settings);
        mActionShare = (LinearLayout) findViewById(R.id.profile_share);
        mActionShare.setOnClickListener(mShareClickListener);
        mActionRateUs = (LinearLayout) findViewById(R.id.profile_rate_us);
        mActionRateUs.setOnClickListener(mRateUsClickListener);
        mActionSupport = (LinearLayout) findViewById(R.id.profile_support);
        mActionSupport.setOnClickListener(mSupportClickListener);
        mActionActiveATMs = (LinearLayout) findViewById(R.id.profile_active_atms);
        mActionActiveATMs.setOnClickListener(mActiveATMClickListener);
        mActionFAQ = (LinearLayout) findViewById(R.id.profile_faq);
        mActionFAQ.setOnClickListener(mFaqClickListener);
        mAboutWalnut = (LinearLayout) findViewById(R.id.profile_about_walnut);
        // Opens the home page in any app that can view http URLs. When resolveActivity finds none,
        // it falls back to the in-app WebViewActivity with the same URI.
        mAboutWalnut.setOnClickListener(view -> {
            Intent intent_website = new Intent(Intent.ACTION_VIEW);
            intent_website.setData(Uri.parse("http://app-home.example/"));
            Intent webIntent = null;
            if (getPackageManager().resolveActivity(intent_website, 0) != null) {
                webIntent = intent_website;
            } else {
                webIntent = new Intent(ProfileActivity.this, WebViewActivity.class);
                webIntent.setData(Uri.parse("http://app-home.example/"));
            }
            startActivity(webIntent);
        });

        mActionExportData = findViewById(R.id.profile_export_data);
        mActionExportData.setOnClickListener((view) -> {
            // A default-locale calendar moved to the start of the current month. The short English
            // month name, for example "Mar", is passed as the last launch argument, next to the
            // "All Spends" label.
            Calendar calendar = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToBeginningOfMonth(calendar);
            Intent intent = TxnListActivity.setSpendGraphOpen(TxnListActivity.launchIntent(this, -1, calendar.getTimeInMillis(),
                    -1L, "All Spends", calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)));
            // The action is set after setSpendGraphOpen has built the intent, and it marks this
            // launch as the export-report request.
            intent.setAction("ShowExportReport");
            startActivity(intent);
        });

        mActionWalnutPrime = findViewById(R.id.profile_walnut_prime);
        // Routes by the most recent loan application. With none stored, it shows either the
        // no-offer screen or the intro. Offer status 5 or 6 opens the revoked screen. Status 4 to
        // 8 opens the terms screen. Any other record hands control back to the caller.
        mActionWalnutPrime.setOnClickListener((view) -> {
            WalnutApp.getInstance().sendAppStatsHit("NavDrawerWalnutPrimeClicked");
            LoanApplication loanApplication = mDBHelper.getMostRecentLoanApplication();
            if (loanApplication == null) {
                Calendar todayMidnightCalendar = Calendar.getInstance();
                Util.DateTimeUtil.setTimeToBeginningOfDay(todayMidnightCalendar);
                // daysDiff stays 0 unless the stored dismissal time is later than today's
                // midnight. With the default -1, the comparison fails, daysDiff stays 0 and the
                // intro screen opens.
                int daysDiff = 0;
                long todayMidnight = todayMidnightCalendar.getTimeInMillis();
                long dismissedTillMillis = sp.getLong("Pref-ShowNoOfferCardTillDate", -1);
                if (dismissedTillMillis > todayMidnight) {
                    Calendar dismissedTillCalendar = Calendar.getInstance();
                    dismissedTillCalendar.setTimeInMillis(dismissedTillMillis);
                    daysDiff = Util.DateTimeUtil.daysBetween(todayMidnightCalendar, dismissedTillCalendar);
                }

                // The no-offer screen needs both flags set, a stored dismissal date, and a
                // daysDiff above 0. Any other case opens the intro screen.
                boolean loanRejected = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Pref-LoanInterestShown", false) &&
                        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Pref-LoanPANShared", false) &&
                        daysDiff > 0 && sp.getLong("Pref-ShowNoOfferCardTillDate", -1) != -1;
                if (loanRejected) {
                    Intent revokedIntent = LOCOfferRevokedActivity.launchIntentForNoOffer(this, "NoOfferAction");
                    startActivity(revokedIntent);
                } else {
                    Intent intent = LOCPrimeIntroActivity.launchIntent(this);
                    startActivity(intent);
                }
            } else if (loanApplication.getOfferStatus() == 5 || loanApplication.getOfferStatus() == 6) {
                Intent revokedIntent = LOCOfferRevokedActivity.launchIntent(this, loanApplication.getUUID());
                startActivity(revokedIntent);
            } else if (loanApplication.getStatus() == 4 || loanApplication.getStatus() == 5
                    || loanApplication.getStatus() == 6 || loanApplication.getStatus() == 7
                    || loanApplication.getStatus() == 8) {
                Intent intent = LOCTermsActivity.launchIntent(this, loanApplication.getUUID());
                startActivity(intent);
            } else {
                // Returns a "TriggerPrime" result and closes, leaving the next step to the
                // activity that started this one. That result reaches a caller only if it used
                // startActivityForResult.
                setResult(RESULT_OK, new Intent("TriggerPrime"));
                finish();
            }
        });

        mSettings.setOnClickListener(v -> {
            Intent intent_app_settings = new Intent(ProfileActivity.this, AppSettingsActivity.class);
            // Started for result, so an OK result from settings becomes "ReloadData" for this
            // activity's caller.
            startActivityForResult(intent_app_settings, REQUEST_APP_SETTINGS_UI);
        });

        mRefreshUser.setOnClickListener(view -> {
            // The refresh icon beside the owner's name starts the full check: account first, then
            // phone verification.
            reverifyEmailAndUser();
        });

        mRecurringSpends = findViewById(R.id.profile_recurring_spends);
        mRecurringSpendsTV = mRecurringSpends.findViewById(R.id.profile_recurring_spends_title);
        mRecurringSpends.setOnClickListener(mRecurringSpendsListener);
        // Runs once at creation. It may start the recurring-transaction check when that has not
        // been done yet and the verify preference is set.
        showRecurringSpendsIfExists();

        mBack = (ImageView) findViewById(R.id.profile_back);
        mBack.setOnClickListener(view -> finish());

        // Registered here and unregistered in onDestroy. Because it is tied to create and destroy,
        // broadcasts that arrive while the screen is stopped still update the Prime entry.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, filter);

        // Get tracker.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        // Set screen name.
        t.setScreenName(TAG);
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The Prime entry's visibility changes only here, so until the first update broadcast it keeps
     * the visibility given by the layout.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive" + intent);
            // Matching on the action guards the view update even though the filter lists only this
            // one action.
            if ("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION".equals(intent.getAction())) {
                // show the Prime entry only when LOC strings are available
                mActionWalnutPrime.setVisibility(!TextUtils.isEmpty(LOCUtil.getLOCStrings(ProfileActivity.this)) ? View.VISIBLE : View.GONE);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "---------- OnResume -----------");

        // All three refreshes run on every resume, so changes made in settings, the OTP screen or
        // UPI registration appear without recreating the activity.
        refreshAccount();

        refreshUser();

        refreshUPIProfile();
    }

    private void refreshUPIProfile() {
        // The UPI row is shown only when registration is complete and a default VPA exists. In
        // every other case it is hidden, and the copy tag keeps its last value.
        if (UPIUtil.isUPIRegistrationComplete(this)) {
            Vpa vpa = mDBHelper.getDefaultVpa();
            if (vpa != null) {
                mCopyUPIIdIV.setTag(vpa.getVirtualAddress());
                mUPIIdTV.setText(vpa.getVirtualAddress());
                mUPIProfileInfoLL.setVisibility(View.VISIBLE);
            } else {
                mUPIProfileInfoLL.setVisibility(View.GONE);
            }
        } else {
            mUPIProfileInfoLL.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, " ------- onActivityResult -------- " + requestCode + " resultCode " + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_EMAIL_SELECTION:
                // The picker's result extras hold the chosen name under KEY_ACCOUNT_NAME. Without
                // it, credentials stay unchanged and no sync is requested.
                if (data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        ((WalnutApp) getApplication()).setCredentials(accountName);
                        // The credentials are set before the sync is requested, so the sync runs
                        // for the newly chosen account.
                        WalnutApp.requestSync(this);
                        Toast.makeText(getApplicationContext(), "User logged in as : " + accountName, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // These three cases share one body: an OK result from settings, recurring spends or
            // weekly summary becomes "ReloadData". Any later setResult in this activity replaces
            // the earlier one, so an OTP success after a settings change leaves "ReloadPayments".
            case REQUEST_APP_SETTINGS_UI:
            case REQUEST_CHECKINDEXES_RULES_VIEW:
            case REQUEST_WEEKLY_SUMMARY:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, new Intent("ReloadData"));
                }
                break;
            case REQUEST_VERIFY_OTP:
                // Both branches clear the flag and mark the dialog
                // as shown, so only reverifyUser can start another verification.
                if (resultCode == RESULT_OK) {//Verification Successfully Completed
                    isOTPDialogShown = false;
                    sp.edit().putBoolean("Pref-VerifyDialogShown", true).apply();
                    refreshUser();
                    mAccountName.requestLayout();
                    setResult(RESULT_OK, new Intent("ReloadPayments"));
                } else {
                    isOTPDialogShown = false;
                    sp.edit().putBoolean("Pref-VerifyDialogShown", true).apply();
                }
                // After either OTP outcome, "Pref-VerifyDialogShown" is true, so this call can now
                // start the recurring-transaction check if it has not already found results.
                showRecurringSpendsIfExists();
                break;
        }
    }

    /**
     * Three cases. With no stored account name, the account picker opens. With a stored name but
     * no selected account in the app credentials, only a toast is shown. Otherwise phone
     * re-verification starts.
     */
    public void reverifyEmailAndUser() {
        String accountName = sp.getString("Pref-AccountName", null);
        if (TextUtils.isEmpty(accountName)) {
            launchAccountPicker();
        } else if (!TextUtils.isEmpty(accountName) && TextUtils.isEmpty(WalnutApp.getInstance().getCredentials().getSelectedAccountName())) {
            Toast.makeText(this, accountName + " is not configured.", Toast.LENGTH_SHORT).show();
        } else {
            reverifyUser();
        }
    }

    public void launchAccountPicker() {
        // Limits the picker to accounts of type "com.google". The true argument asks it to prompt
        // even when only one account exists. The intent is started only if something on the device
        // can handle it.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CODE_EMAIL_SELECTION);
        }
    }

    public void reverifyUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this, R.style.AlertDialogTheme);

        // Clearing this preference first is what lets verifyOTP get past its guard. Without it,
        // the value set by the previous OTP result would block every new attempt.
        sp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();

        // When Otp reports that verification is required, the OTP screen opens directly. Otherwise
        // the user must confirm in a dialog, and Cancel leaves the preference cleared but starts
        // nothing.
        if (Otp.isVerificationRequired(this)) {
            verifyOTP(false);
        } else {
            builder.setTitle("Update your profile").setMessage("Do you wish to continue?").setPositiveButton(R.string.ok, (dialog, id) -> {
                verifyOTP(false);
            }).setNegativeButton(R.string.cancel, null);

            builder.show();
        }
    }

    public void verifyOTP(boolean isInitial) {
        // Returns early if the preference says the dialog was already shown, or if an OTP screen
        // is still open from this instance. Every call in this activity passes false, so the extra
        // passed on is null, not "SilentVerify".
        if (sp.getBoolean("Pref-VerifyDialogShown", false) || isOTPDialogShown)
            return;

        isOTPDialogShown = true;
        Log.i(TAG, "%%%% Silent Verification: " + isInitial);
        startActivityForResult(OtpActivity.launchIntentForPhoneVerification(this, isInitial ? "SilentVerify" : null), REQUEST_VERIFY_OTP);
    }

    public void refreshAccount() {
        String accountName = sp.getString("Pref-AccountName", null);
        // A null stored name leaves whatever text the email view already had, such as the layout's
        // default.
        if (accountName != null) {
            mAccountEmail.setText(accountName);
        }
    }

    public void refreshUser() {
        // The refresh icon is always shown. Its image shows whether the owner is verified: a
        // refresh icon when verified, an error icon when not.
        Boolean isVerified = sp.getBoolean("Pref-OwnerVerified", false);
        mRefreshUser.setVisibility(View.VISIBLE);
        if (isVerified) {
            String name = sp.getString("Pref-Owner-Name", null);
            String number = sp.getString("Pref-Owner-Set-By-OTP", null);
            // Name and number come straight from preferences and may be null, which leaves the
            // text views empty.
            mAccountName.setText(name);
            mAccountNumber.setText(number);
            mAccountNumber.setVisibility(View.VISIBLE);
            mRefreshUser.setImageResource(R.drawable.ic_refresh_24dp);
            mUserVerified.setVisibility(View.VISIBLE);
        } else {
            mUserVerified.setVisibility(View.GONE);
            mRefreshUser.setImageResource(R.drawable.ic_error_outline_24dp);
            // When unverified, the name shows the "unknown" string and the number view is hidden,
            // while the verified badge is removed.
            mAccountName.setText(getString(R.string.unknown));
            mAccountNumber.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "------------- onStart ------------ ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "------------- onStop ------------ ");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "-------------onDestroy ------------ ");

        // mLocalBroadcastManager is null only if onCreate stopped before registering the receiver.
        // The check avoids unregistering a receiver that was never registered.
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
        super.onDestroy();
    }

    /**
     * Two paths lead to the same display. The first is taken when no recurring spends have been
     * recorded yet and the verify preference is set: it runs the cluster check and updates the row
     * in the callback. Any other state reads the count directly. Once the found flag is saved,
     * every later call takes the direct path.
     */
    public void showRecurringSpendsIfExists() {
        if (!sp.getBoolean("Pref-RecurringSpendsFound", false) && sp.getBoolean("Pref-VerifyDialogShown", false)) {
            Cluster.checkTxnsForRecursion(mDBHelper, ProfileActivity.this, () -> {
                // The flag is saved and the account table's modified count is bumped before the
                // finishing check, so these run even if the screen is closing.
                sp.edit().putBoolean("Pref-RecurringSpendsFound", true).apply();
                mDBHelper.updateAccountTableModifiedCount();
                // The check can call back after the user has left the screen, so the view updates
                // are skipped once the activity is finishing.
                if (isFinishing()) return;
                // Counts the latest unconfirmed recurring transactions, with 3 passed as the
                // argument. A count of 2 shows the row with text built from 2, and 0 hides it.
                int recurringSpendsForAction = mDBHelper.getLatestRecurringUnconfirmedTxnsCount(3);
                if (recurringSpendsForAction > 0) {
                    mRecurringSpends.setVisibility(View.VISIBLE);
                    mRecurringSpendsTV.setText(getString(R.string.recurring_spends_for_action, recurringSpendsForAction));
                } else {
                    mRecurringSpends.setVisibility(View.GONE);
                }
            });
        } else {
            int recurringSpendsForAction = mDBHelper.getLatestRecurringUnconfirmedTxnsCount(3);
            if (recurringSpendsForAction > 0) {
                mRecurringSpends.setVisibility(View.VISIBLE);
                mRecurringSpendsTV.setText(getString(R.string.recurring_spends_for_action, recurringSpendsForAction));
            } else {
                mRecurringSpends.setVisibility(View.GONE);
            }
        }
    }
}
