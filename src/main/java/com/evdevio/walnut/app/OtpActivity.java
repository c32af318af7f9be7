/*
 * Runs the phone-number verification screen: the user enters a name and a 10-digit number, the
 * activity asks Otp to send a code by SMS or by call, then validates the code (optionally after a
 * referral check) and finishes with RESULT_OK. One click handler, mButtonClickListener, receives
 * the button, the keyboard actions and the retry and call-me options, and it picks its branch from
 * shared fields such as mOtp, mNumber, otpRequestSent and mValidatingOTP. After an SMS request, a
 * LocalBroadcastManager receiver picks up the code and validates it without a tap. Two
 * self-rescheduling runnables count down the wait and reveal the retry options on timeout.
 * onCreate calls verify or silentVerify last, after all views and listeners exist, because those
 * methods fill the inputs. Every exit passes through finish, which hands mResultCode and
 * mResultIntent back to the caller.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.services.WalnutService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The fields below hold state shared by the UI listeners, the Otp callbacks, the broadcast
 * receiver and the two timers. The comments on each field give its range and which paths reset it.
 */
public class OtpActivity extends AppCompatActivity {
    private static final String TAG = OtpActivity.class.getSimpleName();
    private FirebaseAnalytics mFirebaseAnalytics;
    private TextView mButton;
    private EditText mOtpET;
    private EditText mReferralCodeET;
    private EditText mNumberET;
    private EditText mNameET;
    private TextView mToolbarTitle;
    private TextView mTitle;
    private TextInputLayout mOtpTIL;
    private TextInputLayout mNameTIL;
    private TextInputLayout mNumberTIL;
    private TextInputLayout mReferralCodeTIL;
    private LinearLayout mRetryLL;
    private LinearLayout mOTPLayout;
    private LinearLayout mPhoneVerificationLL;
    private LinearLayout mNumberLayout;
    private LinearLayout mReferralCodeLL;
    /**
     * Analytics label for how the code was validated: silently from a stored SMS (split or late),
     * typed after an SMS or call request, or read from the broadcast. It is sent with the
     * OtpValidateType hit on success.
     */
    private String GA_ACTION_OTP_VALIDATED_LABEL = null;
    private LinearLayout mButtonLL;
    /**
     * Seconds elapsed in the current SMS wait, from 0 to 60. It is reset on timeout, on receipt of
     * a code and on any validation failure, so the next request counts down from 60 again.
     */
    private int waitTimeCounter = 0;
    /**
     * Ticks of the call wait, from 0 to 10. It is reset only when the call wait runs out.
     */
    private int callWaitTimeCounter = 0;
    /**
     * Full SMS text taken from the OTP broadcast and passed to the validation notifications. It
     * stays null for codes that were typed or delivered by call.
     */
    private String mOtpMsg = null;
    private String mReferralCode = null;
    private View mView;
    private TextView mWaitingText;
    private LinearLayout mSkipLL;
    /**
     * Local broadcast action that carries a detected SMS code. The receiver is registered for it
     * only after an SMS request succeeds.
     */
    private static final String ACTION_OTP = "walnut.app.WALNUT_OTP";
    /**
     * Time at which the SMS request succeeded. While it is still 0, no SMS request has succeeded,
     * so the receiver skips the OtpSmsTime hit.
     */
    private long GA_OtpRequestStartTime = 0;
    private long GA_VerificationStartTime = 0;
    /**
     * Attempt number reported with OtpValidateType. It starts at 1 and grows by one each time a
     * wait timer runs out.
     */
    private int GA_OtpRetryCount = 1;
    /**
     * Set when a code has arrived or a validation has started. It stops the SMS countdown and
     * switches it to the validating message.
     */
    private boolean OtpReceived = false;
    private boolean OtpValidated = false;
    /**
     * Obtained in onCreate and shared by three paths: the request callback registers the receiver
     * through it, and the receiver and onDestroy unregister it.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    private String mNumber;
    private String mName;
    /**
     * The code about to be validated, taken from the SMS preference, from the receiver or from a
     * typed 6-digit value. Every failed validation clears it so that a stale code is not sent
     * again.
     */
    private String mOtp;
    private String mUUID;
    private SharedPreferences sp;
    /**
     * otpOverCall chooses a call over an SMS for the next request. otpRequestSent blocks a second
     * request until the first one answers. mValidatingOTP blocks a second validation until the
     * first one answers.
     */
    boolean otpOverCall = false, otpRequestSent = false, mValidatingOTP = false;

    /**
     * Result reported in finish. It becomes RESULT_OK only after a successful validation, so back,
     * skip and the already-verified shortcut all return RESULT_CANCELED.
     */
    private int mResultCode = Activity.RESULT_CANCELED;
    /**
     * Stays null unless a PromotionUUID extra was passed; in that case it echoes that id back to
     * the caller.
     */
    private Intent mResultIntent = null;
    private String mAction = null;
    /**
     * False until the first failed request, failed validation or timeout. After that, typing in
     * the code field swaps between the verify button and the retry and call options.
     */
    private boolean allowOTPOverCall = false;
    /**
     * True only when verification is required and this screen has never been shown before. It
     * guards a single sign_up event, whose method records whether the user left the screen or
     * completed verification.
     */
    private boolean mIsFirstTime = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.appbar_background));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The status bar colour call needs Lollipop or later. The translucent flag is cleared
        // first so that the colour is actually drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // The action selects the mode. VerifyForPayment and VerifyForSplit only change the title,
        // while SilentVerify makes onCreate end with silentVerify instead of verify.
        if (getIntent() != null) {
            if (!TextUtils.isEmpty(getIntent().getAction())) {
                mAction = getIntent().getAction();
            }
        }

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mTitle = (TextView) findViewById(R.id.otp_title);
        mButton = (TextView) findViewById(R.id.button);
        mButtonLL = (LinearLayout) findViewById(R.id.button_layout);
        mOtpET = (EditText) findViewById(R.id.otp);
        mNameET = (EditText) findViewById(R.id.name);
        mNumberET = (EditText) findViewById(R.id.number);
        mNumberLayout = (LinearLayout) findViewById(R.id.number_layout);
        mReferralCodeET = (EditText) findViewById(R.id.code);
        mOtpTIL = (TextInputLayout) findViewById(R.id.otp_TIL);
        mOTPLayout = (LinearLayout) findViewById(R.id.otp_layout);
        mNameTIL = (TextInputLayout) findViewById(R.id.name_TIL);
        mNumberTIL = (TextInputLayout) findViewById(R.id.number_TIL);
        mReferralCodeTIL = (TextInputLayout) findViewById(R.id.code_TIL);
        mRetryLL = (LinearLayout) findViewById(R.id.layout_retry);
        // Retry and call options start disabled and are enabled only by a failure or by a timer
        // running out.
        mRetryLL.setEnabled(false);
        mSkipLL = (LinearLayout) findViewById(R.id.layout_skip);
        mPhoneVerificationLL = (LinearLayout) findViewById(R.id.layout_phone_verification);
        mPhoneVerificationLL.setEnabled(false);
        mView = findViewById(R.id.progressBar);
        mWaitingText = (TextView) findViewById(R.id.otp_detect_text);
        mReferralCodeLL = (LinearLayout) findViewById(R.id.layout_referral_code);

        // promptUserToVerify resets this again, and it runs on every path from the end of
        // onCreate.
        GA_VerificationStartTime = System.currentTimeMillis();

        if (TextUtils.equals(mAction, "VerifyForPayment")) {
            mTitle.setText(getResources().getString(R.string.otp_payment_head));
        }else if (TextUtils.equals(mAction, "VerifyForSplit")) {
            mTitle.setText(getResources().getString(R.string.otp_split_head));
        }

        // The promotion id is echoed back through finish whatever the outcome.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("PromotionUUID"))) {
            mResultIntent = new Intent();
            mResultIntent.putExtra("PromotionUUID", getIntent().getStringExtra("PromotionUUID"));
        }

        if (Otp.isVerificationRequired(this)) {
            mToolbarTitle.setText(getResources().getString(R.string.verify_number));

            // The flag is read before the preference is written below, so mIsFirstTime is true
            // only on the very first showing.
            if(!sp.getBoolean("Pref-OtpScreenShown", false)) {
                mIsFirstTime = true;
            }
        }

        sp.edit().putBoolean("Pref-OtpScreenShown", true).apply();

        String referralCode = sp.getString("Pref-ReferralCode", null);
        boolean discountEnabled = sp.getBoolean("Pref-PaymentDiscountReferralEnabled", Constants.DISCOUNT_ENABLED_DEFAULT);

        // The referral field is offered only when no referral code is stored and discounts are
        // enabled. In that case the number field's keyboard action becomes Next, which moves to
        // the referral field, instead of Done, which submits.
        if (TextUtils.isEmpty(referralCode) && discountEnabled) {
            mReferralCodeLL.setVisibility(View.VISIBLE);
            mNumberET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mNumberET.setImeActionLabel("NEXT", EditorInfo.IME_ACTION_NEXT);
        } else {
            mNumberET.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mNumberET.setImeActionLabel("OK", EditorInfo.IME_ACTION_DONE);
        }

        // The manager must exist before any SMS request, because the request callback registers
        // the receiver through it.
        if (localBroadcastManager == null)
            localBroadcastManager = LocalBroadcastManager.getInstance(this);

        mButton.setOnClickListener(mButtonClickListener);

        // Skipping on the first showing is logged once as an Email-only sign_up.
        mSkipLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsFirstTime) {
                    Bundle bundle = new Bundle();
                    bundle.putString("sign_up_method", "Email");

                    mFirebaseAnalytics.logEvent("sign_up", bundle);

                    mIsFirstTime = false;
                }

                finish();
            }
        });

        // Keyboard Done submits only a 6-digit code and shows an error for any other length.
        // Returning false leaves the event unconsumed.
        mOtpET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mOtpET.getText().toString().trim().length() != 6) {
                        mOtpET.setError("Code should be 6 digits");
                        mOtpET.requestFocus();
                    } else if (mOtpET.getText().toString().trim().length() == 6) {
                        // Passing null marks a programmatic click, which skips the code-length
                        // errors at the end of the click handler.
                        mButtonClickListener.onClick(null);
                    }
                    return false;
                }

                return false;
            }
        });

        mOtpET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // After a failure or timeout, an empty code field shows the retry and call options
                // and a non-empty one shows the verify button. For example, deleting the last
                // digit brings the retry option back.
                if (allowOTPOverCall) {
                    if (s.length() > 0) {
                        mButtonLL.setVisibility(View.VISIBLE);
                        mRetryLL.setVisibility(View.GONE);
                        mPhoneVerificationLL.setVisibility(View.GONE);
                    } else {
                        mButtonLL.setVisibility(View.GONE);
                        mRetryLL.setVisibility(View.VISIBLE);
                        mPhoneVerificationLL.setVisibility(View.VISIBLE);
                    }
                }
                // The button is enabled only while the field holds some text. The receiver's
                // setText also passes through here, which enables it.
                if (s.length() > 0) {
                    mButton.setEnabled(true);
                    mOtpET.setError(null);
                } else {
                    mButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mNumberET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the number field submits. When the referral field is visible the action
                // is Next, and focus moves to the referral field with the cursor at its end.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mButtonClickListener.onClick(null);

                    return true;
                } else
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mReferralCodeET.requestFocus();
                    mReferralCodeET.setSelection(mReferralCodeET.length());
                }
                return false;
            }
        });

        mReferralCodeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mButtonClickListener.onClick(null);

                    return true;
                }
                return false;
            }
        });

        mRetryLL.setOnClickListener(mRetryListener);
        mPhoneVerificationLL.setOnClickListener(mPhoneVerificationClickListener);

        // verify and silentVerify fill the inputs, so they run only after every view and listener
        // above is set up.
        if (TextUtils.equals(mAction, "SilentVerify")) {
            silentVerify();
        } else {
            verify();
        }

        Tracker mTracker = ((WalnutApp) getApplication()).getTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Loads the stored owner name, number, device UUID and any code saved from an SMS, then shows
     * them. For an owner who is not yet verified, non-empty name and number values from the device
     * profile replace the stored ones.
     */
    public void verify() {
        // get ownerNumber, ownerName from preference
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        mNumber = sp.getString("Pref-Owner-Set-By-OTP", null);
        mName = sp.getString("Pref-Owner-Name", null);

        boolean ownerVerified = sp.getBoolean("Pref-OwnerVerified", false);
        mUUID = sp.getString("Pref-Device-Uuid", null);

        // A code saved earlier from an SMS. If one is present, the first valid click validates it
        // directly instead of requesting a new one.
        mOtp = sp.getString("Pref-OTP-By-Sms", null);

        if (!ownerVerified) {
            ContactInfo user = ContactsUtil.getUserProfile(this);
            if (user != null) {
                if (!TextUtils.isEmpty(user.displayName))
                    mName = user.displayName;
                if (!TextUtils.isEmpty(user.phoneNo))
                    mNumber = user.phoneNo;
            }
        }

        promptUserToVerify();
    }

    /**
     * Used for the SilentVerify action. When an SMS code is stored, it locks the form and asks
     * Otp.requestNumber to resolve the name and number for that code, filling the inputs from the
     * reply. Without a stored code it falls back to verify. Here the profile values replace the
     * stored ones even for a verified owner, and only null values are skipped, not empty ones.
     */
    public void silentVerify() {
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        mNumber = sp.getString("Pref-Owner-Set-By-OTP", null);
        mName = sp.getString("Pref-Owner-Name", null);
        mUUID = sp.getString("Pref-Device-Uuid", null);

        mOtp = sp.getString("Pref-OTP-By-Sms", null);

        Log.d(TAG, " -- silentVerify ownerNumber : "+mNumber);

        if (!TextUtils.isEmpty(mOtp)) {
            ContactInfo user = ContactsUtil.getUserProfile(this);
            if (user != null) {
                if (user.displayName != null)
                    mName = user.displayName;
                if (user.phoneNo != null)
                    mNumber = user.phoneNo;
            }

            // The inputs are filled before the form is locked, so the user sees the current values
            // while the lookup runs.
            promptUserToVerify();

            mView.setVisibility(View.VISIBLE);
            mButton.setEnabled(false);
            mNumberET.setEnabled(false);
            mNameET.setEnabled(false);
            mReferralCodeET.setEnabled(false);
            mWaitingText.setTextColor(getResources().getColor(R.color.otp_waiting));
            mWaitingText.setVisibility(View.VISIBLE);
            mWaitingText.setText(getString(R.string.otp_detecting_number_string));

            Otp.requestNumber(this, mOtp, new Otp.OnVerifyListenerHelper() {
                @Override
                public void onVerified(int resultCode, Bundle data) {
                    // Result code 1 drops the code, so a later click requests a new one instead of
                    // validating this one.
                    if (resultCode == 1) {
                        mOtp = null;
                    }

                    if (data != null) {
                        String name = data.getString("NameExtra");
                        String number = data.getString("NumberExtra");

                        if (!TextUtils.isEmpty(name)) {
                            mNameET.setText(name);
                            mNameET.setSelection(name.length());
                        }

                        // mNumber is updated as well, because the validation branch requires
                        // mNumber to equal the typed number.
                        if (!TextUtils.isEmpty(number)) {
                            mNumberET.setText(number);
                            mNumber = number;
                        }

                        mNameET.requestFocus();
                    }

                    // Whatever the result, the form is unlocked and the progress indicator is
                    // hidden.
                    mButton.setEnabled(true);
                    mNumberET.setEnabled(true);
                    mNameET.setEnabled(true);
                    mReferralCodeET.setEnabled(true);
                    mWaitingText.setVisibility(View.GONE);
                    mWaitingText.setText(null);
                    mView.setVisibility(View.GONE);
                }
            });
        } else {
            verify();
        }
    }

    /**
     * Copies mName and mNumber into the inputs and focuses the name field. The verification timer
     * restarts here.
     */
    private void promptUserToVerify() {
        GA_VerificationStartTime = System.currentTimeMillis();
        if (mName != null) {
            mNameET.setText(mName);
            mNameET.setSelection(mNameET.length());
            mNameET.requestFocus();

            mNumberET.setImeActionLabel("OK", EditorInfo.IME_ACTION_DONE);
        }

        if (mNumber != null) {
            // The input holds a bare 10-digit number; for example, +919876543210 becomes
            // 9876543210. mNumber keeps the stripped form, and the validation branch compares it
            // against the typed text.
            if (mNumber.startsWith("+91")) {
                mNumber = mNumber.substring(3);
            }

            mNumberET.setText(mNumber);
            mNumberET.setSelection(mNumberET.length());
            mNameET.requestFocus();
        } else {
            mNameET.requestFocus();
        }
    }

    /**
     * Single submit path for the button, the keyboard actions and the retry and call options. It
     * first picks the analytics label. Then it does exactly one of these: finishes for an already
     * verified owner, validates the code held in mOtp, requests a new code, or shows the first
     * failing input error. A code already in hand takes priority over requesting one.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String number = mNumberET.getText().toString().trim();
            final String name = mNameET.getText().toString().trim();
            String otp = mOtpET.getText().toString().trim();
            mReferralCode = mReferralCodeET.getText().toString().trim();

            // A code already in mOtp without any typing came from the SMS preference or from the
            // receiver. Rule id 390002 marks a split SMS; any other value, including the default
            // 0, marks a late one.
            if (!TextUtils.isEmpty(mOtp)) {
                if (sp.getLong("Pref-OTP-Rule-Id", 0) == 390002L) {
                    GA_ACTION_OTP_VALIDATED_LABEL = "OtpValidatedSilentlySplitSms";
                } else {
                    GA_ACTION_OTP_VALIDATED_LABEL = "OtpValidatedSilentlyLateSms";
                }
            }

            // A typed 6-digit code replaces any stored code. The label then records whether the
            // code was requested by call.
            if (!otp.isEmpty() && otp.length() == 6) {
                mOtp = otp;
                if (otpOverCall) {
                    GA_ACTION_OTP_VALIDATED_LABEL = "OtpValidatedByRequestIVRCall";
                } else GA_ACTION_OTP_VALIDATED_LABEL = "OtpValidatedByRequestOtp";
            }

            boolean ownerVerified = sp.getBoolean("Pref-OwnerVerified", false);
            String mVerifyingName = sp.getString("Pref-Owner-Name", null);
            String mVerifyingNumber = sp.getString("Pref-Owner-Set-By-OTP", null);

            // Nothing needs verifying if the stored owner already has this name and number. For
            // example, a stored +919876543210 matches a typed 9876543210. The categorise service
            // starts and the screen closes with the default result.
            if (ownerVerified && mVerifyingName != null && TextUtils.equals(mVerifyingName, name)
                    && mVerifyingNumber != null && TextUtils.equals(mVerifyingNumber, "+91"+number)) {
                WalnutApp.startServiceToCategorise();
                finish();
                return;
            }

            Log.d(TAG, "number " + number + " name "+name);

            // Validation runs only if the number has not been edited since the code was requested,
            // because mNumber holds the number the code was sent to.
            if (!TextUtils.isEmpty(mOtp) && name.trim().length() > 0 && mNumber != null
                    && mNumber.equals(number) && !mValidatingOTP) {
                Log.d(TAG, "validating OTP");
                mName = name;
                mView.setVisibility(View.VISIBLE);
                OtpReceived = true;
                mNameET.setEnabled(false);
                mButton.setEnabled(false);
                mSkipLL.setEnabled(false);

                // The flag is set before dispatching, so a second click or the receiver cannot
                // start a parallel validation.
                mValidatingOTP = true;

                mWaitingText.setText(null);

                // Without a referral code, the OTP is validated at once. With one, the referral
                // check runs first, and validation follows only if the referral passes.
                if (TextUtils.isEmpty(mReferralCode)) {
                    Otp.validateOTP(OtpActivity.this, mUUID, mOtp, mName, mNumber, new Otp.OnVerifyListenerHelper() {
                        @Override
                        public void onVerified(int resultCode, Bundle data) {
                            Log.d(TAG, "validate OTP on Verified " + resultCode);

                            mValidatingOTP = false;
                            // On success: one sign_up event with Email&Phone, a notification,
                            // stats carrying the label, retry count and elapsed time, then
                            // RESULT_OK and finish.
                            if (resultCode == 0) {
                                // The callback may arrive after the screen has started finishing;
                                // in that case nothing is shown or reported.
                                if (!isFinishing()) {
                                    mWaitingText.setVisibility(View.GONE);
                                    mView.setVisibility(View.GONE);

                                    if(mIsFirstTime) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("sign_up_method", "Email&Phone");

                                        mFirebaseAnalytics.logEvent("sign_up", bundle);

                                        mIsFirstTime = false;
                                    }

                                    WalnutService.showOtpValidateNotification(OtpActivity.this,
                                            mOtpMsg, getString(R.string.otp_validated));

                                    WalnutApp.getInstance().sendAppStatsHit("OtpValidateType",
                                            GA_ACTION_OTP_VALIDATED_LABEL, GA_OtpRetryCount);
                                    WalnutApp.getInstance().sendTimingStatsHit("VerificationTime", null,
                                            System.currentTimeMillis() - GA_VerificationStartTime);

                                    mResultCode = Activity.RESULT_OK;
                                    finish();
                                }
                            } else {
                                // On failure, the code, its stored copy and the rule id are all
                                // cleared, so the next click requests a fresh code. The form is
                                // unlocked, and the retry and call options become usable.
                                mOtp = null;
                                mOtpMsg = null;
                                sp.edit().putString("Pref-OTP-By-Sms", null).apply();
                                sp.edit().putLong("Pref-OTP-Rule-Id", 0).apply();

                                mView.setVisibility(View.INVISIBLE);
                                mWaitingText.setTextColor(getResources().getColor(R.color.otp_error));
                                mWaitingText.setVisibility(View.VISIBLE);
                                mWaitingText.setText("Error validating User");

                                waitTimeCounter = 0;
                                mButton.setEnabled(true);
                                mRetryLL.setEnabled(true);
                                mPhoneVerificationLL.setEnabled(true);
                                mNumberET.setEnabled(true);
                                mNameET.setEnabled(true);
                                mSkipLL.setEnabled(true);
                                mReferralCodeET.setEnabled(true);

                                // From here on, the code field's watcher swaps in the retry and
                                // call options whenever the field is empty.
                                allowOTPOverCall = true;
                            }
                        }
                    }, mReferralCode);
                } else {
                    Otp.verifyReferralCode(OtpActivity.this, mUUID, mOtp, mName, mNumber, mReferralCode,
                            new Otp.OnVerifyListenerHelper() {
                                @Override
                                public void onVerified(int resultCode, Bundle data) {
                                    mValidatingOTP = false;
                                    mView.setVisibility(View.INVISIBLE);
                                    // Result 1 means the referral was rejected. Its message is
                                    // shown, mOtp is kept and the name field stays disabled, so
                                    // the user can edit the referral code and tap again.
                                    if (resultCode == 1) {
                                        String message = data.getString("ResultExtra");
                                        mWaitingText.setTextColor(getResources().getColor(R.color.otp_error));
                                        mWaitingText.setVisibility(View.VISIBLE);
                                        mWaitingText.setText(message);
                                        mSkipLL.setEnabled(true);
                                    } else if (resultCode == 0) {
                                        // Referral accepted: this runs the same validation as the
                                        // path without a referral, also passing the referral code.
                                        Otp.validateOTP(OtpActivity.this, mUUID, mOtp, mName, mNumber, new Otp.OnVerifyListenerHelper() {
                                            @Override
                                            public void onVerified(int resultCode, Bundle data) {
                                                Log.d(TAG, "validate OTP on Verified " + resultCode);

                                                mValidatingOTP = false;
                                                if (resultCode == 0) {
                                                    if (!isFinishing()) {
                                                        mWaitingText.setVisibility(View.GONE);
                                                        mView.setVisibility(View.GONE);

                                                        if(mIsFirstTime) {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("sign_up_method", "Email&Phone");

                                                            mFirebaseAnalytics.logEvent("sign_up", bundle);

                                                            mIsFirstTime = false;
                                                        }

                                                        WalnutService.showOtpValidateNotification(OtpActivity.this,
                                                                mOtpMsg, getString(R.string.otp_validated));

                                                        WalnutApp.getInstance().sendAppStatsHit("OtpValidateType",
                                                                GA_ACTION_OTP_VALIDATED_LABEL, GA_OtpRetryCount);
                                                        WalnutApp.getInstance().sendTimingStatsHit("VerificationTime", null,
                                                                System.currentTimeMillis() - GA_VerificationStartTime);

                                                        mResultCode = Activity.RESULT_OK;
                                                        finish();
                                                    }
                                                } else {
                                                    // Failure is handled as in the path without a
                                                    // referral: the form is unlocked, the error is
                                                    // shown, and the code and its stored copy are
                                                    // cleared.
                                                    mButton.setEnabled(true);
                                                    mRetryLL.setEnabled(true);
                                                    mPhoneVerificationLL.setEnabled(true);
                                                    mNumberET.setEnabled(true);
                                                    mNameET.setEnabled(true);
                                                    mSkipLL.setEnabled(true);
                                                    mReferralCodeET.setEnabled(true);

                                                    mView.setVisibility(View.INVISIBLE);
                                                    mWaitingText.setTextColor(getResources().getColor(R.color.otp_error));
                                                    mWaitingText.setVisibility(View.VISIBLE);
                                                    mWaitingText.setText("Error validating User");

                                                    waitTimeCounter = 0;
                                                    mOtp = null;
                                                    mOtpMsg = null;
                                                    sp.edit().putString("Pref-OTP-By-Sms", null).apply();
                                                    sp.edit().putLong("Pref-OTP-Rule-Id", 0).apply();

                                                    allowOTPOverCall=true;
                                                }
                                            }
                                        }, mReferralCode);
                                    }
                                }
                            });
                }

                // The button is re-enabled as soon as the call is dispatched. Repeat taps are
                // stopped by mValidatingOTP rather than by the disabled button.
                mButton.setEnabled(true);
            } else if (!otpRequestSent && (TextUtils.isEmpty(otp) || otp.length() == 0) &&
                    Patterns.PHONE.matcher(number).matches() && number.trim().length() == 10
                    && name.trim().length() > 0 && !mValidatingOTP) {
                // Request branch. It is reached when no usable code is held, the code field is
                // empty, no request is pending, and the number is exactly 10 characters matching
                // the phone pattern, for example 9876543210. The entered name and number become
                // mName and mNumber, which the receiver's validation uses later.
                mNumber = number;
                mName = name;
                mNumberET.setEnabled(false);
                mNameET.setEnabled(false);
                mButton.setEnabled(false);
                mReferralCodeET.setEnabled(false);

                mWaitingText.setText(null);
                mView.setVisibility(View.VISIBLE);

                // Cleared when the request answers, whether it succeeds or fails, and also by the
                // retry and call options.
                otpRequestSent = true;
                Log.d(TAG, "Requesting OTP");
                Otp.requestOTP(mName, mUUID, mNumber, otpOverCall,
                        new Otp.OnVerifyListenerHelper() {
                            @Override
                            public void onVerified(int resultCode, Bundle data) {
                                otpRequestSent = false;
                                if (resultCode == 0) {
                                    Log.d(TAG, "Requesting OTP success");
                                    // A call request only starts the 10-tick call wait. No
                                    // receiver is registered, because the user types the code.
                                    if (otpOverCall) {
                                        mButton.postDelayed(mCallWaitTimeRunnable, 0);
                                        OtpReceived = false;
                                        mOTPLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        mButton.setText("Verify");
                                        mOTPLayout.setVisibility(View.VISIBLE);
                                        // SMS request: the 60-second countdown starts after one
                                        // second, and the receiver is registered for the code
                                        // broadcast.
                                        mButton.postDelayed(mWaitTimeRunnable, 1000);
                                        IntentFilter filter = new IntentFilter();
                                        filter.addAction(ACTION_OTP);
                                        GA_OtpRequestStartTime = System.currentTimeMillis();
                                        localBroadcastManager.registerReceiver(mWalnutReceiver, filter);
                                        OtpReceived = false;
                                    }

                                } else {
                                    // Request failed: the form is unlocked and the ResultExtra
                                    // message from the reply is shown.
                                    Log.d(TAG, "Requesting OTP failure");
                                    mButton.setEnabled(true);
                                    mNumberET.setEnabled(true);
                                    mNameET.setEnabled(true);
                                    mReferralCodeET.setEnabled(true);
                                    mView.setVisibility(View.INVISIBLE);
                                    String message = data.getString("ResultExtra");
                                    mWaitingText.setTextColor(getResources().getColor(R.color.otp_error));
                                    mWaitingText.setVisibility(View.VISIBLE);
                                    mWaitingText.setText(message);
                                    waitTimeCounter = 0;
                                    allowOTPOverCall = true;
                                }
                            }
                        }, mReferralCode);
            } else if (name.trim().length() == 0) {
                // Errors are reached only when no branch above ran, and they are checked in order:
                // name, then number length, then code. The code errors appear only for a real tap,
                // where v is non-null.
                mNameET.setError("Name can't be empty");
                mNameET.requestFocus();
            } else if (number.trim().length() != 10) {
                mNumberET.setError("Incorrect phone number");
                mNumberET.requestFocus();
            } else if (v != null && mOtp != null && mOtp.length() == 0) {
                mOtpET.setError("Code cannot be empty");
                mOtpET.requestFocus();
            } else if (v != null && otp.length() != 6) {
                // A typed code of the wrong length, such as 4 digits, ends here. It is not used
                // for validation and it blocks a new request.
                mOtpET.setError("Code should be 6 digits");
                mOtpET.requestFocus();
            }
        }
    };

    /**
     * Asks for a fresh SMS code. It clears any held or typed code so that the shared click handler
     * takes the request branch, which still needs a valid name and number.
     */
    private View.OnClickListener mRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            otpRequestSent = false;
            mOtpET.setText("");
            mOtpET.setError(null);
            mOtp = null;
            otpOverCall = false;
            mButtonClickListener.onClick(null);
            mWaitingText.setText(null);
        }
    };

    /**
     * Works like retry but sets otpOverCall, so the request asks for a call and any code typed
     * later is labelled as validated by call.
     */
    private View.OnClickListener mPhoneVerificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            otpRequestSent = false;
            mOtpET.setText("");
            mOtpET.setError(null);
            mOtp = null;
            mWaitingText.setText(null);
            otpOverCall = true;
            mButtonClickListener.onClick(null);
        }
    };

    // Ticks once a second while waiting for the verification call
    private Runnable mCallWaitTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (OtpValidated) return;

            mWaitingText.setVisibility(View.VISIBLE);
            // Ten ticks one second apart show the call message. If the activity starts finishing
            // before the tenth tick, neither branch runs and the timer stops.
            if (!isFinishing() && callWaitTimeCounter < 10) {
                mButton.postDelayed(this, 1000);
                mButton.setText("Verify");
                mRetryLL.setEnabled(false);
                mPhoneVerificationLL.setEnabled(false);
                mWaitingText.setTextColor(getResources().getColor(R.color.otp_success));
                mWaitingText.setText("You will receive call shortly");
                mOTPLayout.setVisibility(View.VISIBLE);
                callWaitTimeCounter++;
            } else if (callWaitTimeCounter >= 10) {
                // After the tenth tick, the retry and call options return, the verify button is
                // hidden, the form is unlocked and the counter resets for the next call request.
                mRetryLL.setVisibility(View.VISIBLE);
                mRetryLL.setEnabled(true);
                mPhoneVerificationLL.setVisibility(View.VISIBLE);
                mPhoneVerificationLL.setEnabled(true);
                mButtonLL.setVisibility(View.GONE);
                mNumberET.setEnabled(true);
                mNameET.setEnabled(true);
                mReferralCodeET.setEnabled(true);
                mSkipLL.setEnabled(true);

                mWaitingText.setText(null);
                mWaitingText.setVisibility(View.INVISIBLE);

                callWaitTimeCounter = 0;
                GA_OtpRetryCount++;
                mView.setVisibility(View.INVISIBLE);
                allowOTPOverCall = true;
            }
        }
    };

    /**
     * Counts down the SMS wait once a second until a code arrives, 60 ticks pass, or the activity
     * finishes.
     */
    private Runnable mWaitTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (OtpValidated) return;

            mWaitingText.setVisibility(View.VISIBLE);
            if (!isFinishing() && waitTimeCounter < 60 && !OtpReceived) {
                mButton.postDelayed(this, 1000);
                mButton.setText("Verify");
                mRetryLL.setEnabled(false);
                mPhoneVerificationLL.setEnabled(false);
                // Shows the seconds left before this tick. The first tick, with the counter at 0,
                // shows 60 seconds; the last, with the counter at 59, shows 1 second.
                int remainingTime = 60 - waitTimeCounter;
                mWaitingText.setTextColor(getResources().getColor(R.color.otp_success));
                mWaitingText.setText("...Waiting for SMS " + remainingTime + " second" + (remainingTime == 1 ? "" : "s"));
                mOTPLayout.setVisibility(View.VISIBLE);
                waitTimeCounter++;
            } else if (waitTimeCounter >= 60 && !OtpReceived) {
                mRetryLL.setVisibility(View.VISIBLE);
                mRetryLL.setEnabled(true);
                mPhoneVerificationLL.setVisibility(View.VISIBLE);
                mPhoneVerificationLL.setEnabled(true);
                mButtonLL.setVisibility(View.GONE);
                mNumberET.setEnabled(true);
                mNameET.setEnabled(true);
                mReferralCodeET.setEnabled(true);
                mSkipLL.setEnabled(true);

                mView.setVisibility(View.INVISIBLE);

                mWaitingText.setVisibility(View.INVISIBLE);
                waitTimeCounter = 0;
                GA_OtpRetryCount++;

                allowOTPOverCall = true;
            } else if (OtpReceived && !OtpValidated) {
                mWaitingText.setTextColor(getResources().getColor(R.color.otp_success));
                mWaitingText.setVisibility(View.VISIBLE);
                mWaitingText.setText("Validating User...");
                waitTimeCounter = 0;
            }
        }
    };

    /**
     * One-shot listener for a detected SMS code. It is registered after each successful SMS
     * request and unregistered after the first matching broadcast. It fills the code field, shows
     * a notification and validates the code against the name and number that were requested.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d(TAG, "onReceive" + intent);
            if (ACTION_OTP.equals(intent.getAction())) {
                mOtp = intent.getStringExtra("walnut.app.WALNUT_OTP_EXTRA_OTP");
                mOtpMsg = intent.getStringExtra("walnut.app.WALNUT_OTP_EXTRA_MSG");
                Log.d(TAG, "Otp received");
                OtpReceived = true;
                otpOverCall = false;
                GA_ACTION_OTP_VALIDATED_LABEL = "OtpValidatedByRequestOtp";

                // Measures the time from request success to SMS arrival. It is skipped when no SMS
                // request has recorded a start time.
                if (GA_OtpRequestStartTime != 0)
                    WalnutApp.getInstance().sendTimingStatsHit("OtpSmsTime", null,
                        System.currentTimeMillis() - GA_OtpRequestStartTime);

                // Setting the text runs the field's watcher, which enables the verify button.
                mOtpET.setText(mOtp);
                WalnutService.showOtpValidateNotification(OtpActivity.this, mOtpMsg,
                        getResources().getString(R.string.otp_detected));

                // If a validation started by a tap is already running, none is added; the code
                // still stays in mOtp and in the field.
                if (!isFinishing() && !mValidatingOTP) {
                    mValidatingOTP = true;

                    mSkipLL.setEnabled(false);

                    Otp.validateOTP(context, mUUID, mOtp, mName, mNumber, new Otp.OnVerifyListenerHelper() {
                        @Override
                        public void onVerified(int resultCode, Bundle data) {
                            Log.d(TAG, "validate OTP on Verified " + resultCode);

                            mValidatingOTP = false;
                            if (resultCode == 0) {
                                if (!isFinishing()) {
                                    if(mIsFirstTime) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("sign_up_method", "Email&Phone");

                                        mFirebaseAnalytics.logEvent("sign_up", bundle);

                                        mIsFirstTime = false;
                                    }

                                    mWaitingText.setVisibility(View.GONE);
                                    mView.setVisibility(View.GONE);

                                    WalnutService.showOtpValidateNotification(OtpActivity.this, mOtpMsg,
                                            getString(R.string.otp_validated));

                                    WalnutApp.getInstance().sendAppStatsHit("OtpValidateType",
                                            GA_ACTION_OTP_VALIDATED_LABEL, GA_OtpRetryCount);
                                    WalnutApp.getInstance().sendTimingStatsHit("VerificationTime", null,
                                            System.currentTimeMillis() - GA_VerificationStartTime);

                                    mResultCode = Activity.RESULT_OK;
                                    finish();
                                }
                            } else {
                                // Failure is handled as in the click path: the form is unlocked,
                                // the error is shown, and the code and its stored copy are cleared
                                // for a retry or a call.
                                mButton.setEnabled(true);
                                mRetryLL.setEnabled(true);
                                mPhoneVerificationLL.setEnabled(true);
                                mNumberET.setEnabled(true);
                                mNameET.setEnabled(true);
                                mReferralCodeET.setEnabled(true);

                                mView.setVisibility(View.INVISIBLE);
                                mWaitingText.setTextColor(getResources().getColor(R.color.otp_error));
                                mWaitingText.setVisibility(View.VISIBLE);
                                mWaitingText.setText("Error validating User");

                                mSkipLL.setEnabled(true);
                                waitTimeCounter = 0;
                                mOtp = null;
                                mOtpMsg = null;
                                sp.edit().putString("Pref-OTP-By-Sms", null).apply();
                                sp.edit().putLong("Pref-OTP-Rule-Id", 0).apply();

                                allowOTPOverCall = true;
                            }
                        }
                    }, mReferralCode);
                }

                // The receiver is unregistered even when validation was skipped, so a later code
                // is received only after a new SMS request.
                if (localBroadcastManager != null) {
                    Log.d(TAG, "unregistered");
                    localBroadcastManager.unregisterReceiver(mWalnutReceiver);
                }
            }
        }
    };

    /**
     * Toolbar Up goes through onBackPressed, so it logs and returns the same way as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving on the first showing is logged once as an Email-only sign_up, the same as skip.
     */
    @Override
    public void onBackPressed() {
        if(mIsFirstTime) {
            Bundle bundle = new Bundle();
            bundle.putString("sign_up_method", "Email");

            mFirebaseAnalytics.logEvent("sign_up", bundle);

            mIsFirstTime = false;
        }

        finish();
    }

    /**
     * Every exit path ends here, so the result is set from mResultCode and mResultIntent just
     * before the screen closes.
     */
    @Override
    public void finish() {
        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This covers a request whose code never arrived, in which case the receiver is still
        // registered.
        if (localBroadcastManager != null) {
            Log.d(TAG, "Unregistered  broadcast receiver");
            localBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
    }

    /**
     * Builds an explicit intent for this activity. The action, when given, picks the title or the
     * SilentVerify mode that onCreate reads.
     */
    public static Intent launchIntentForPhoneVerification(Context context, String action) {
        Intent intent = new Intent(context, OtpActivity.class);

        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }

        return intent;
    }

    /**
     * Phone verification asked for by a promotion; its id comes back in the result intent.
     */
    public static Intent launchIntentForPromotionPhoneVerification(Context context, String promotionUUID) {
        Intent intent = new Intent(context, OtpActivity.class);
        intent.putExtra("PromotionUUID", promotionUUID);
        return intent;
    }

    /**
     * The intent carries only the action, with no component or context, so by itself it does not
     * name this activity.
     */
    public static Intent launchIntentForPhoneVerification(String action) {
        Intent intent = new Intent();
        intent.setAction(action);

        return intent;
    }
}
