/*
 * Walks the user through two checks on a stored loan application: a PAN number checked over the
 * network, and a phone number confirmed by OTP sent by SMS or by call. Once both pass, the action
 * container is enabled, and it returns the application's uuid and the caller's bundle as an OK
 * result. onCreate loads the application by uuid from the database and decides whether the phone
 * still needs an OTP. The request button acts as a small state machine: with no OTP it requests
 * one, then a one-second runnable counts down while a local broadcast receiver waits for the SMS
 * code; with an OTP it validates it. Boolean fields shared by the listeners, runnables and
 * receiver keep requests and validations from overlapping and switch the visible controls.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMStatus;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.services.WalnutService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LOCReactivateTopupActivity extends AppCompatActivity {
    /**
     * Used for logging, as the analytics screen name and as the tag passed to LOCService when a
     * sync is started.
     */
    private static final String TAG = LOCReactivateTopupActivity.class.getSimpleName();

    private Context mContext;
    private SharedPreferences sp;

    private View mViewConnector;

    private ProgressBar mView;
    private TextView mWaitingText;
    private TextView mButton;

    private LinearLayout mPhoneNoContainerLL;
    private ImageView mPhoneNumberDone;

    private LinearLayout mOTPLayout;
    private EditText mOtpET;
    /**
     * Created lazily in setupPhoneNumberContainer, so it stays null when the phone is already
     * verified, and onDestroy then skips unregistering.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    private LinearLayout mOtpContainerLL;
    private LinearLayout mResendOtpContainerLL;
    private TextView mResendOtpTV;
    private TextView mOtpOverCallTV;
    private TextView mOTPMessage;

    private String mNumber;
    private String mName;
    private String mOtp;
    private String mOtpMsg = null;
    private InputMethodManager mInputMethodManager;
    /**
     * Set when an OTP is submitted by hand or arrives by broadcast; the SMS countdown checks it
     * and stops reposting itself once it is true.
     */
    private boolean OtpReceived = false;
    private boolean OtpValidated = false;
    /**
     * Delivery mode for the next request: the over-call link sets it true, while retry and an
     * incoming SMS broadcast set it back to false.
     */
    boolean otpOverCall = false;
    /**
     * Blocks a second request while one is in flight; requestOTPListener clears it whatever the
     * outcome.
     */
    boolean otpRequestSent = false;
    private String mDeviceUUID;
    /**
     * Set just before a validation call and cleared when validateOTPListener reports back, so the
     * button and the receiver cannot start two validations at once.
     */
    boolean mValidatingOTP = false;
    /**
     * Once true, the OTP text watcher swaps between the Verify button and the resend links,
     * depending on whether the field holds text.
     */
    private boolean allowOTPOverCall = false;
    /**
     * Tick counts for the two countdown runnables: up to 60 for the SMS wait and up to 10 for the
     * call wait.
     */
    private int waitTimeCounter = 0;
    private int callWaitTimeCounter = 0;

    /**
     * Both must be true before the action container is enabled; whichever check finishes second
     * enables it.
     */
    private boolean panVerified = false;
    private boolean phoneVerified = false;

    private View mActionContainer;
    private TextView mAction;
    /**
     * Sends back the loaded application's uuid together with the bundle the caller supplied, then
     * closes with RESULT_OK.
     */
    private View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent data = new Intent();
            data.putExtra("uuid", mLoanApplication.getUUID());
            data.putExtra("ReturnData", mReturnData);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    };
    private ImageButton mHome;
    private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private EditText mPanCardNo;
    private TextView mPanCardName;
    private ProgressBar mPancardProgress;
    private ImageView mPanDone;

    private String mUUID;
    private LoanApplication mLoanApplication;
    private DBHelper mDBHelper;
    private LinearLayout mPhoneNumberLL;

    /**
     * Bundle supplied by the caller; it is kept across recreation through onSaveInstanceState and
     * handed back unchanged in the result.
     */
    private Bundle mReturnData;

    /**
     * The "uuid" and "ReturnData" keys must match those read in onCreate and in
     * onSaveInstanceState.
     */
    public static Intent launchIntent(Context context, String uuid, Bundle returnData) {
        Intent intent = new Intent(context, LOCReactivateTopupActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("ReturnData", returnData);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_reactivate_topup);

        // After recreation, the saved state is used instead of the launch intent; both sources use
        // the same keys.
        if (savedInstanceState == null) {
            mUUID = getIntent().getStringExtra("uuid");
            mReturnData = getIntent().getBundleExtra("ReturnData");
        } else {
            mUUID = savedInstanceState.getString("uuid");
            mReturnData = savedInstanceState.getBundle("ReturnData");
        }

        mContext = this;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        FrameLayout frameLayout = findViewById(R.id.toolbar_frame_layout);

        LinearLayout tll = findViewById(R.id.titleLinearLayout);
        Util.adjustCutoutDisplay(tll);

        LinearLayout toolbarction = findViewById(R.id.toolbar_action);
        Util.adjustCutoutDisplay(toolbarction);

        ImageView toolbarOnline = findViewById(R.id.toolbar_online);
        Util.adjustCutoutDisplay(toolbarOnline);

        mHome = findViewById(R.id.toolbar_home);
        mHome.setOnClickListener(mHomeClickListener);

        mViewConnector = findViewById(R.id.view_con);

        mActionContainer = findViewById(R.id.action_container);
        mActionContainer.setOnClickListener(mActionClickListener);
        // Starts dimmed and unclickable until both the PAN and phone checks pass.
        enableActionText(false);

        mAction = findViewById(R.id.action);

        mPanCardNo = findViewById(R.id.editText_pancard_no);
        mPanCardName = findViewById(R.id.pancard_name);
        mPancardProgress = findViewById(R.id.pancard_progress);
        mPancardProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.walnut_green), PorterDuff.Mode.SRC_ATOP);
        mPanDone = findViewById(R.id.image_pan_card_verification);

        mPhoneNoContainerLL = findViewById(R.id.phone_no_container);
        mPhoneNumberLL = findViewById(R.id.number_ll);
        mPhoneNumberLL.setOnClickListener(mPhoneContainerClickListener);

        mOTPLayout = findViewById(R.id.otp_layout);
        mOtpET = (EditText) findViewById(R.id.et_otp);

        mOtpContainerLL = findViewById(R.id.otp_container);

        mOTPMessage = findViewById(R.id.number_text_view);
        mWaitingText = findViewById(R.id.wait_text);

        mPhoneNumberDone = findViewById(R.id.image_number_verification);

        mView = (ProgressBar) findViewById(R.id.view);
        mView.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.walnut_green), PorterDuff.Mode.SRC_ATOP);

        mResendOtpContainerLL = (LinearLayout) findViewById(R.id.resend_otp_container);

        mButton = (TextView) findViewById(R.id.request_code);
        mButton.setOnClickListener(mButtonClickListener);

        mResendOtpContainerLL = findViewById(R.id.resend_otp_container);
        mResendOtpTV = findViewById(R.id.resend_otp_textview);
        mResendOtpTV.setOnClickListener(mRetryListener);
        mOtpOverCallTV = findViewById(R.id.otp_over_call_textview);
        mOtpOverCallTV.setOnClickListener(mOtpOverCallClickListener);

        mSupportEmail = findViewById(R.id.support_email);
        mSupportEmail.setOnClickListener(mSupportEmailClickListener);

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        // Everything below depends on this lookup; if no application matches the uuid, a toast is
        // shown and the activity finishes.
        mLoanApplication = mDBHelper.getLoanApplicationByUUID(mUUID);
        if (mLoanApplication != null) {
            mOtpET.addTextChangedListener(mOtpTextWatcher);
            mOtpET.setOnEditorActionListener(mOtpEditorActionListener);

            // Keeps the number without its +91 prefix, so "+919876543210" becomes "9876543210",
            // which is the 10-digit form the request branch checks and the OTP calls receive.
            mNumber = mLoanApplication.getPhoneNo().replace("+91", "");
            if(!TextUtils.isEmpty(mLoanApplication.getName())) {
                mName = mLoanApplication.getName();
            }

            // Three outcomes: when verification is required, or when the number saved in
            // preferences differs from the application's, the OTP flow is set up; otherwise the
            // phone is treated as already verified and the OTP entry is hidden.
            if (Otp.isVerificationRequired(mContext)) {
                mPhoneNoContainerLL.setVisibility(View.VISIBLE);
                mViewConnector.setVisibility(View.VISIBLE);
                setupPhoneNumberContainer();
            } else if (!TextUtils.equals(sp.getString("Pref-Owner-Set-By-OTP", null).replace("+91", "").trim(), mNumber)) {
                mPhoneNoContainerLL.setVisibility(View.VISIBLE);
                mViewConnector.setVisibility(View.VISIBLE);
                setupPhoneNumberContainer();
            } else {
                Log.d(TAG, "Number already verified");
                phoneVerified = true;
                mOtpContainerLL.setVisibility(View.GONE);
                mPhoneNoContainerLL.setVisibility(View.VISIBLE);
                mViewConnector.setVisibility(View.VISIBLE);
                mOTPMessage.setText("+91" + mNumber + " verified");
                mPhoneNumberDone.setBackgroundResource(R.drawable.circular_view_green);

                // Marks the application verified and starts a sync only when it does not already
                // record a verified phone, which avoids repeated database writes and syncs.
                if(!mLoanApplication.isPhoneNoVerified()) {
                    mLoanApplication.setPhoneNo("+91" + mNumber);
                    mLoanApplication.setPhoneNoVerified(true);
                    WalnutApp.getInstance().getDbHelper().updatePhoneVerifiedStatus(mLoanApplication);
                    LOCService.startServiceToSyncLoanApplication(mContext, TAG);
                }
            }

            // When no PAN check is needed, the stored PAN and name are shown, the field is locked
            // and the request button is enabled at full opacity.
            if(!mLoanApplication.isPanVerificationRequired()) {
                panVerified = true;
                mPanCardNo.setText(mLoanApplication.getPanCardNo());
                mPanCardName.setText("Welcome " + mLoanApplication.getPanCardName());
                mPanDone.setBackgroundResource(R.drawable.circular_view_green);
                mPanCardNo.setEnabled(false);
                mButton.setEnabled(true);
                mButton.setAlpha(1);

                if(phoneVerified) {
                    enableActionText(true);
                    mSupportEmail.setVisibility(View.GONE);
                }
            } else {
                // Otherwise the watcher starts verification once ten characters have been typed.
                mPanCardNo.addTextChangedListener(mPancardNoTextWatcher);
            }
        } else {
            Toast.makeText(this, "Could not find loan application", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Records a screen view under TAG.
        Tracker tracker = ((WalnutApp) getApplication()).getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The 0.4 alpha only dims the container; setEnabled(false) is what stops its click listener
     * from firing.
     */
    private void enableActionText(boolean enabled) {
        if(enabled) {
            mActionContainer.setAlpha(1);
            mActionContainer.setEnabled(true);
        } else {
            mActionContainer.setAlpha(0.4f);
            mActionContainer.setEnabled(false);
        }
    }

    /**
     * Runs only when an OTP is needed; the receiver itself is registered later, after an SMS
     * request succeeds. The device uuid read here is passed to requestOTP and validateOTP.
     */
    private void setupPhoneNumberContainer() {

        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }
        mDeviceUUID = sp.getString("Pref-Device-Uuid", null);
        mOTPMessage.setText("OTP will be sent on : +91" + mNumber);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d(TAG, "------ onSaveInstanceState -------");

        // Only the uuid and the return bundle survive recreation; flags, counters and the entered
        // OTP start again from their defaults.
        outState.putString("uuid", mUUID);
        outState.putBundle("ReturnData", mReturnData);
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller gets the default RESULT_CANCELED.
        if(!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver may already have unregistered itself after an OTP arrived.
        if(localBroadcastManager != null) {
            Log.d(TAG, "Unregistered  broadcast receiver");
            localBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
    }

    private TextWatcher mPancardNoTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence pan, int start, int before, int count) {
            // Verification starts only at exactly ten trimmed characters; any other length clears
            // the welcome text and greys the icon, e.g. deleting one character after a check.
            if (pan.toString().trim().length() == 10) {
                verifyPAN(pan.toString().trim());
            } else {
                mPanCardName.setText(null);
                mPanDone.setBackgroundResource(R.drawable.circular_view_grey);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Disables the field while the request runs so the text cannot change under it; it is enabled
     * again only on failure.
     */
    private void verifyPAN(String pan) {
        mPancardProgress.setVisibility(View.VISIBLE);
        mPanCardNo.setEnabled(false);
        LOCApi.verifyPANNumber(this, pan, new LOCApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Object result) {
                super.OnComplete(status, result);

                mPancardProgress.setVisibility(View.INVISIBLE);
                // A zero status with a non-null result means the call itself succeeded; the
                // returned status value 1 then means the PAN was accepted.
                if(status == 0 && result != null) {
                    WalnutMStatus walnutMStatus = (WalnutMStatus) result;
                    if(walnutMStatus.getStatus() == 1) {
                        // Starting the sync can throw IllegalStateException; it is caught and
                        // logged so the UI below still updates.
                        try {
                            LOCService.startServiceToSyncLoanApplication(mContext, TAG);
                        } catch (IllegalStateException e) {
                            Log.i(TAG, e.getMessage());
                        }

                        // The server's message is shown when present; otherwise a welcome built
                        // from the stored PAN name.
                        if (TextUtils.isEmpty(walnutMStatus.getMessage())) {
                            mPanCardName.setText("Welcome " + mLoanApplication.getPanCardName());
                        } else {
                            mPanCardName.setText(walnutMStatus.getMessage());
                        }
                        mPanDone.setBackgroundResource(R.drawable.circular_view_green);
                        mPanCardNo.setEnabled(false);
                        mButton.setEnabled(true);
                        mButton.setAlpha(1);
                        panVerified = true;

                        if(phoneVerified) {
                            enableActionText(true);
                            mSupportEmail.setVisibility(View.GONE);
                        }
                    } else {
                        // On rejection the server's message, or a fallback, is shown and the field
                        // is unlocked for correction.
                        if (TextUtils.isEmpty(walnutMStatus.getMessage())) {
                            mPanCardName.setText("PAN number mismatch");
                        } else {
                            mPanCardName.setText(walnutMStatus.getMessage());
                        }
                        mPanCardNo.setEnabled(true);
                        panVerified = false;
                    }
                } else {
                    // Covers a non-zero status or a null result.
                    mPanCardName.setText("Verification failed. Try again later");
                    mPanCardNo.setEnabled(true);
                    panVerified = false;
                }
            }
        });
    }

    /**
     * Handles both requesting and validating. Branches in order: with an OTP and no validation
     * running, it validates; with an empty field, no pending request and a 10-digit number
     * matching the phone pattern, it requests an OTP; a wrong number length is only logged;
     * otherwise field errors are shown. Retry, call, Done key and phone-row taps pass a null view,
     * which suppresses those errors.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String otpEntered = mOtpET.getText().toString().trim();
            // Only a 6-digit entry replaces mOtp; otherwise mOtp keeps any value set by the
            // broadcast receiver, or stays null.
            if (!otpEntered.isEmpty() && otpEntered.length() == 6) {
                mOtp = otpEntered;
            }

            Log.d(TAG, "number " + mNumber);
            if (!TextUtils.isEmpty(mOtp) &&
                    !TextUtils.isEmpty(mNumber) && !mValidatingOTP) {
                Log.d(TAG, "validating OTP");

                mView.setVisibility(View.VISIBLE);
                // Setting this makes the SMS countdown show "Validating User..." on its next tick
                // and stop reposting.
                OtpReceived = true;
                mButton.setEnabled(false);
                mValidatingOTP = true;

                mWaitingText.setText(null);
                mResendOtpTV.setEnabled(false);
                mOtpOverCallTV.setEnabled(false);
                mInputMethodManager.hideSoftInputFromWindow(mOtpET.getApplicationWindowToken(), 0);

                // The same check chooses between the two request calls below, so each OTP is
                // validated by the call that matches the way it was requested.
                if (Otp.isVerificationRequired(mContext)) {
                    Otp.validateOTP(mContext, mDeviceUUID, mOtp, mName, mNumber, validateOTPListener, "");
                } else {
                    Otp.verifyNewOTP(mContext, mOtp, mNumber, validateOTPListener);
                }
            } else if (!otpRequestSent && (TextUtils.isEmpty(otpEntered) || otpEntered.length() == 0)
                    && Patterns.PHONE.matcher(mNumber).matches()
                    && mNumber.trim().length() == 10 && !mValidatingOTP) {

                mButton.setEnabled(false);
                mWaitingText.setText(null);
                mView.setVisibility(View.VISIBLE);
                otpRequestSent = true;

                if (Otp.isVerificationRequired(mContext)) {
                    Log.d(TAG, "Requesting OTP");
                    Otp.requestOTP(mName, mDeviceUUID, mNumber, otpOverCall, requestOTPListener, "");
                } else {
                    Log.d(TAG, "Requesting new OTP");
                    Otp.requestNewOTP(mNumber, otpOverCall, requestOTPListener);
                }
            } else if (mNumber.trim().length() != 10) {
                Log.d(TAG, "Incorrect phone number");
            } else if (view != null && mOtp != null && mOtp.length() == 0) {
                mOtpET.setError("Code cannot be empty");
                mOtpET.requestFocus();
            } else if (view != null && otpEntered.length() != 6) {
                mOtpET.setError("Code should be 6 digits");
                mOtpET.requestFocus();
            }
        }
    };

    /**
     * Clears the entered code and the pending-request flag, then calls the button listener with a
     * null view; with an empty field it takes the request branch and asks again for an SMS.
     */
    private View.OnClickListener mRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            otpRequestSent = false;
            mOtpET.setText("");
            mOtpET.setError(null);
            mOtp = null;
            otpOverCall = false;
            mButtonClickListener.onClick(null);//Retry asking OTP
            mWaitingText.setText(null);
        }
    };

    /**
     * Same reset as retry, but with call delivery, so a successful request starts the 10-tick call
     * countdown instead of the SMS one.
     */
    private View.OnClickListener mOtpOverCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            otpRequestSent = false;
            mOtpET.setText("");
            mOtpET.setError(null);
            mOtp = null;
            mWaitingText.setText(null);
            otpOverCall = true;
            mButtonClickListener.onClick(null);
        }
    };

    private TextWatcher mOtpTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Before the first timeout or failure sets allowOTPOverCall, only the button's enabled
            // state follows the text.
            if (allowOTPOverCall) {
                if (s.length() > 0) {
                    mButton.setVisibility(View.VISIBLE);
                    mResendOtpContainerLL.setVisibility(View.GONE);
                } else {
                    mButton.setVisibility(View.GONE);
                    mResendOtpContainerLL.setVisibility(View.VISIBLE);
                }
            }

            // Typing clears any earlier "Code ..." error; an empty field disables the button.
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
    };

    private TextView.OnEditorActionListener mOtpEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The Done key submits only when the trimmed code has exactly six characters;
            // otherwise it shows the length error.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (mOtpET.getText().toString().trim().length() != 6) {
                    mOtpET.setError("Code should be 6 digits");
                    mOtpET.requestFocus();
                    return false;
                } else if (mOtpET.getText().toString().trim().length() == 6) {
                    mButtonClickListener.onClick(null);
                    return false;
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Call-wait countdown: it reposts every second while the count is under 10, showing the call
     * message and disabling the resend links. At 10 it enables those links, hides the button and
     * spinner, resets the count and sets allowOTPOverCall. It stops reposting while finishing.
     */
    private Runnable mCallWaitTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (OtpValidated) return;
            mWaitingText.setVisibility(View.VISIBLE);
            if (!isFinishing() && callWaitTimeCounter < 10) {
                mOTPLayout.setVisibility(View.VISIBLE);
                mOtpET.setEnabled(true);
                mOtpET.postDelayed(this, 1000);
                mButton.setText("Verify");
                mResendOtpTV.setEnabled(false);
                mOtpOverCallTV.setEnabled(false);
                mWaitingText.setTextColor(mContext.getResources().getColor(R.color.app_grey_font_dark));
                mWaitingText.setText("You will receive call shortly");
                callWaitTimeCounter++;
            } else if (callWaitTimeCounter >= 10) {
                mResendOtpTV.setEnabled(true);
                mOtpOverCallTV.setEnabled(true);
                mButton.setVisibility(View.GONE);
                mResendOtpContainerLL.setVisibility(View.VISIBLE);
                mWaitingText.setText(null);
                mWaitingText.setVisibility(View.INVISIBLE);
                callWaitTimeCounter = 0;
                mView.setVisibility(View.INVISIBLE);
                allowOTPOverCall = true;
            }
        }
    };

    /**
     * SMS-wait countdown: it reposts every second for up to 60 ticks until an OTP arrives. At 60
     * with no OTP it shows the resend and call links. Once an OTP has arrived it shows "Validating
     * User..." and stops.
     */
    private Runnable mWaitTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (OtpValidated) return;
            mWaitingText.setVisibility(View.VISIBLE);
            if (!isFinishing() && waitTimeCounter < 60 && !OtpReceived) {
                mOTPLayout.setVisibility(View.VISIBLE);
                mOtpET.setEnabled(true);
                mOtpET.postDelayed(this, 1000);
                mButton.setText("Verify");
                mResendOtpTV.setEnabled(false);
                mOtpOverCallTV.setEnabled(false);
                // Count 0 shows "60 seconds", and count 59 shows "1 second" without the plural s.
                int timeLeft = 60 - waitTimeCounter;
                mWaitingText.setTextColor(mContext.getResources().getColor(R.color.app_grey_font_dark));
                mWaitingText.setText("...Waiting for SMS " + timeLeft + " second" + (timeLeft == 1 ? "" : "s"));
                waitTimeCounter++;
            } else if (waitTimeCounter >= 60 && !OtpReceived) {
                mResendOtpTV.setEnabled(true);
                mOtpOverCallTV.setEnabled(true);
                mResendOtpContainerLL.setVisibility(View.VISIBLE);
                mButton.setVisibility(View.GONE);
                mView.setVisibility(View.INVISIBLE);
                mWaitingText.setVisibility(View.INVISIBLE);
                waitTimeCounter = 0;
                allowOTPOverCall = true;
            } else if (OtpReceived && !OtpValidated) {
                mWaitingText.setTextColor(mContext.getResources().getColor(R.color.app_grey_font_dark));
                mWaitingText.setVisibility(View.VISIBLE);
                mWaitingText.setText("Validating User...");
                waitTimeCounter = 0;
            }
        }
    };

    /**
     * On success it locks the code field, posts a notification with the SMS text, marks and stores
     * the phone as verified, starts a sync, and enables the action if PAN is done. On failure it
     * resets the code and lets the user retry.
     */
    private Otp.OnVerifyListenerHelper validateOTPListener = new Otp.OnVerifyListenerHelper() {
        @Override
        public void onVerified(int errorCode, Bundle data) {
            Log.d(TAG, "validate OTP on Verified " + errorCode);
            mValidatingOTP = false;
            if (errorCode == 0) {
                // mValidatingOTP is already cleared above, but the UI and database updates are
                // skipped once the activity is finishing.
                if (!isFinishing()) {
                    mOtpET.clearFocus();
                    mOtpET.setEnabled(false);
                    mWaitingText.setVisibility(View.GONE);
                    mView.setVisibility(View.INVISIBLE);
                    mResendOtpContainerLL.setVisibility(View.GONE);
                    WalnutService.showOtpValidateNotification(mContext, mOtpMsg, mContext.getString(R.string.walnut_bindaas_project_name));

                    Log.d(TAG, "validateOTPListener success mNumber " + mNumber);
                    mOTPMessage.setText("+91" + mNumber + " verified");
                    mPhoneNumberDone.setBackgroundResource(R.drawable.circular_view_green);
                    mOtpContainerLL.setVisibility(View.GONE);

                    mLoanApplication.setPhoneNo("+91" + mNumber);
                    mLoanApplication.setPhoneNoVerified(true);
                    WalnutApp.getInstance().getDbHelper().updatePhoneVerifiedStatus(mLoanApplication);
                    try {
                        LOCService.startServiceToSyncLoanApplication(mContext, TAG);
                    } catch (IllegalStateException e) {
                        Log.i(TAG, e.getMessage());
                    }

                    phoneVerified = true;

                    mSupportEmail.setVisibility(View.GONE);
                    // If the PAN check finishes later, verifyPAN enables the action instead.
                    if(panVerified) {
                        enableActionText(true);
                    }
                }
            } else {
                // Clears the in-memory OTP and message, and resets two stored OTP preferences to
                // null and 0, so the next attempt starts without them.
                mOtp = null;
                mOtpMsg = null;
                sp.edit().putString("Pref-OTP-By-Sms", null).apply();
                sp.edit().putLong("Pref-OTP-Rule-Id", 0).apply();
                mView.setVisibility(View.INVISIBLE);
                mWaitingText.setTextColor(mContext.getResources().getColor(R.color.error_text_color));
                mWaitingText.setVisibility(View.VISIBLE);
                mWaitingText.setText("Error validating User");
                waitTimeCounter = 0;
                mButton.setEnabled(true);
                mResendOtpTV.setEnabled(true);
                mOtpOverCallTV.setEnabled(true);
                allowOTPOverCall = true;
                // Decides between the Verify button and the resend links from the current field
                // text, in the same way as the OTP text watcher.
                if (mOtpET.getText().toString().trim().length() > 0) {
                    mButton.setVisibility(View.VISIBLE);
                    mResendOtpContainerLL.setVisibility(View.GONE);
                } else {
                    mButton.setVisibility(View.GONE);
                    mResendOtpContainerLL.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Clears otpRequestSent in both outcomes so another request is possible. On success in call
     * mode, the call countdown starts at once. In SMS mode the receiver is registered and the SMS
     * countdown starts after one second. On failure the message from the "ResultExtra" key is
     * shown and the button enabled again.
     */
    private Otp.OnVerifyListenerHelper requestOTPListener = new Otp.OnVerifyListenerHelper() {
        @Override
        public void onVerified(int errorCode, Bundle data) {
            otpRequestSent = false;
            if (errorCode == 0) {
                Log.d(TAG, "Requesting OTP success");
                if (otpOverCall) {
                    mOTPLayout.setVisibility(View.VISIBLE);
                    mOtpET.setEnabled(true);
                    mOtpET.postDelayed(mCallWaitTimeRunnable, 0);
                    OtpReceived = false;
                } else {
                    mOTPLayout.setVisibility(View.VISIBLE);
                    mOtpET.setEnabled(true);
                    mButton.setText("Verify");
                    mOtpET.postDelayed(mWaitTimeRunnable, 1000);

                    IntentFilter filter = new IntentFilter();
                    filter.addAction("walnut.app.WALNUT_OTP");
                    // The receiver is registered only for SMS delivery and only after the request
                    // succeeded.
                    localBroadcastManager.registerReceiver(mWalnutReceiver, filter);

                    OtpReceived = false;
                }
                mOTPMessage.setText("OTP sent on : +91" + mNumber);
            } else {
                Log.d(TAG, "Requesting OTP failure");

                mButton.setEnabled(true);
                mView.setVisibility(View.INVISIBLE);
                // The failure text comes from the result bundle under "ResultExtra".
                String resultExtra = data.getString("ResultExtra");
                mWaitingText.setTextColor(mContext.getResources().getColor(R.color.error_text_color));
                mWaitingText.setVisibility(View.VISIBLE);
                mWaitingText.setText(resultExtra);
                waitTimeCounter = 0;
                allowOTPOverCall = true;

                mOTPMessage.setText("OTP will be sent on : +91" + mNumber);
            }
        }

    };

    /**
     * Takes the OTP from a local broadcast, fills the field, starts validation unless one is
     * already running, and then unregisters itself, so each registration handles at most one code.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive" + intent);
            String action = intent.getAction();
            if ("walnut.app.WALNUT_OTP".equals(action)) {
                mOtp = intent.getStringExtra("walnut.app.WALNUT_OTP_EXTRA_OTP");
                mOtpMsg = intent.getStringExtra("walnut.app.WALNUT_OTP_EXTRA_MSG");
                Log.d(TAG, "Otp received");

                OtpReceived = true;
                // Resetting to false makes a later retry default to SMS delivery.
                otpOverCall = false;
                mOtpET.setText(mOtp);
                // Puts the cursor after the filled-in code.
                mOtpET.setSelection(mOtp.length());
                mView.setVisibility(View.INVISIBLE);
                mWaitingText.setText(null);

                // Skipped when a manual validation is already running; the code is still shown in
                // the field.
                if (!isFinishing() && !mValidatingOTP) {
                    mValidatingOTP = true;
                    if (Otp.isVerificationRequired(mContext)) {
                        Otp.validateOTP(context, mDeviceUUID, mOtp, mName, mNumber, validateOTPListener, "");
                    } else {
                        Otp.verifyNewOTP(mContext, mOtp, mNumber, validateOTPListener);
                    }
                }

                if (localBroadcastManager != null) {
                    Log.d(TAG, "unregistered");
                    localBroadcastManager.unregisterReceiver(mWalnutReceiver);
                }
            }
        }
    };

    private TextView mSupportEmail;
    /**
     * Opens an email composer addressed to the support address, with a body built from the account
     * name, an app build string, the OS release and SDK level, the device maker and model, the
     * device uuid and the application uuid. The toast shows even when no app handles mailto, in
     * which case nothing is launched.
     */
    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.walnut_communications_email_address)});

            String accountName = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LOCReactivateTopupActivity.this);
            // Built from a fixed prefix, the stored rules value (-1 when missing) and the database
            // version.
            String walnutVersion = "5.2.8v417r" +
                    sp.getInt("Pref-RulesVersion", -1) + "d" +
                    DBHelper.getDatabaseVersion();
            String androidOS = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
            String deviceDetails = Build.MANUFACTURER + " " + Build.MODEL;
            String deviceId = sp.getString("Pref-Device-Uuid", null);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.loc_support_detail,
                    accountName, walnutVersion, androidOS, deviceDetails, deviceId, mLoanApplication.getUUID()));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Walnut Prime Query");

            Toast.makeText(LOCReactivateTopupActivity.this, "Email Walnut Support", Toast.LENGTH_SHORT).show();
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    };

    /**
     * A tap on the phone row starts a request only while the application's phone is unverified,
     * the OTP entry is still hidden and the button is enabled.
     */
    private View.OnClickListener mPhoneContainerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!mLoanApplication.isPhoneNoVerified() &&
                    mOTPLayout.getVisibility() != View.VISIBLE && mButton.isEnabled()) {
                mButtonClickListener.onClick(null);
            }
        }
    };
}
