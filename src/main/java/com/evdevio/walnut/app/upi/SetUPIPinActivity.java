/*
 * Lets the user set or reset the UPI PIN of one stored bank account by entering the last six card
 * digits and the card expiry, then hands off to the UPI SDK's credential screen. onCreate loads
 * the account by a UUID taken from the saved state or the intent. For the ACTION_FORGOT_PIN action
 * it initialises UPI; on completion, resetMPIN may refresh the account's PIN settings from the
 * server, and setupView reveals the card form. The submit listener validates the card fields,
 * requests an OTP and builds a CredentialsBuilder from the account's allowed credential types. On
 * the SDK result it resends the OTP, calls setMPIN, or restores the form. mUPIAccount and the
 * bottom-sheet field are shared and mutated by these asynchronous callbacks, and failures appear
 * in a bottom sheet whose retry clears the form.
 */
package com.evdevio.walnut.app.upi;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.PaymentUtil;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.CredsAllowed;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIResponse;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.Vpa;
import com.evdevio.walnut.app.views.WalnutBottomSheet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvanix.upisdk.components.Configuration;
import com.garvanix.upisdk.components.CredentialsBuilder;
import com.garvanix.upisdk.components.UPIResultReceiver;

import java.util.ArrayList;
import java.util.Calendar;

public class SetUPIPinActivity extends AppCompatActivity
{
    /**
     * Used as the log tag and also as the category label of the list-accounts timing hit.
     */
    static final String TAG = SetUPIPinActivity.class.getSimpleName();

    /**
     * Written to onSaveInstanceState and read back in onCreate, so the same account is reloaded
     * after the activity is recreated.
     */
    private String mUPIAccountUUID;

    private LinearLayout mButtonContainer;

    private TextView mBankNameView;

    private TextView mTitleView;

    /**
     * True while a getAccountRx request is in flight; checkLatestAccountSettings returns early
     * when it is set, so refreshes never overlap.
     */
    private boolean mFetchingLatestAccountSettings;

    FrameLayout mMainContainer;
    /**
     * Only "ACTION_FORGOT_PIN" starts the UPI initialisation in onCreate; any other action just
     * shows the title and bank name.
     */
    private String mAction;
    /**
     * Loaded from the database in onCreate and null when no row matches the UUID; later callbacks
     * update this same object in place before persisting it.
     */
    private UPIAccount mUPIAccount;
    DBHelper mDBHelper;
    private LinearLayout mCardEntryLayout;
    EditText mCardLast6DigitsET;
    private LinearLayout mExpiryLL;
    EditText mCardExpiryET;
    CheckBox mMaestroCardCB;
    ProgressBar mProgressBar;
    TextView mProgressMessageTV;
    /**
     * The bottom sheet currently shown, if any; while it is non-null, back press and the sheet's
     * buttons dismiss it and reset it to null.
     */
    WalnutBottomSheet mWalnutBottomSheet;
    private InputMethodManager mInputMethodManager;
    /**
     * Builds the intent that opens this screen in forgot-PIN mode; the "UpiAccountUUID" extra and
     * the action are the two values onCreate reads back.
     */
    public static Intent launchForgetPinIntent(Context context, String upiAccountUUID)
    {
        Intent intent = new Intent(context, SetUPIPinActivity.class);
        intent.putExtra("UpiAccountUUID", upiAccountUUID);
        return intent.setAction("ACTION_FORGOT_PIN");
    }

    /**
     * Progress dialog shown while UPI initialises; it is null whenever none is showing, so
     * repeated onNext emissions create it at most once.
     */
    private AlertDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_upi_pin);

        // Status bar colouring needs API 21, so older devices keep the theme's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.walnut_dark_grey));


        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.application_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mMainContainer = (FrameLayout)findViewById(R.id.main_container);
        mTitleView = findViewById(R.id.title);
        mBankNameView = findViewById(R.id.bank_name);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressMessageTV = findViewById(R.id.progress_message);

        mCardLast6DigitsET = findViewById(R.id.card_last_6_digits);
        mExpiryLL = findViewById(R.id.expiry_ll);
        mCardExpiryET = findViewById(R.id.card_expiry);
        mMaestroCardCB = findViewById(R.id.maestro_card_cb);
        mCardEntryLayout = findViewById(R.id.card_entry_layout);

        mButtonContainer = findViewById(R.id.btn_container);
        // The container itself acts as the submit button; its listener runs the whole OTP and
        // set-PIN sequence.
        mButtonContainer.setOnClickListener(mResetPinDialogClickListener);

        // Checking the Maestro box hides and disables expiry entry, because the click listener
        // then substitutes a fixed expiry string instead of reading the field.
        mMaestroCardCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mCardExpiryET.setEnabled(!isChecked);
            mExpiryLL.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        });

        // Saved state takes precedence over the intent, so a recreated activity keeps the action
        // and account it was started with.
        if (savedInstanceState != null)
        {
            mAction = savedInstanceState.getString("Action", null);
            mUPIAccountUUID = savedInstanceState.getString("UpiAccountUUID", null);
        }
        else
        {
            mAction = getIntent().getAction();
            mUPIAccountUUID = getIntent().getStringExtra("UpiAccountUUID");
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mUPIAccount = mDBHelper.getUPIAccountByUUID(mUPIAccountUUID);
        if(mUPIAccount != null)
        {
            // The title depends on whether the account already has an MPIN: an unset PIN reads
            // "SET UPI PIN", an existing one reads "FORGOT UPI PIN".
            if (!mUPIAccount.isMPINSet()){
                mTitleView.setText("SET UPI PIN");
            } else {
                mTitleView.setText("FORGOT UPI PIN");
            }
            // Shows the provider name followed by the masked last four account digits; for
            // example, a provider "ABC" with last four "1234" displays "ABC XX1234".
            mBankNameView.setText(mUPIAccount.getAccountProvider()+" XX"+mUPIAccount.getLastNDigitsOfAccount(4));
            if (TextUtils.equals(mAction,"ACTION_FORGOT_PIN")){
                // operation 0 resets the PIN once UPI is initialized
                initUPIAndPerformOperation(0,mUPIAccount);
            }
        }else{
            // Without an account, neither initUPIAndPerformOperation nor setupView runs, so this
            // code never reveals the card form.
            Toast.makeText(this,"No Account Found",Toast.LENGTH_LONG).show();
        }

        // Records one screen-view hit with the analytics tracker each time the activity is
        // created.
        Tracker mTracker = ((WalnutApp) getApplication()).getTracker();
        mTracker.setScreenName("SetUPIPinActivity");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Initialises UPI and runs an operation after it completes. onNext lazily shows the progress
     * dialog, onError toasts the message and dismisses it, and onComplete dismisses it before
     * dispatching. Operation 0 is the only one handled.
     */
    private void initUPIAndPerformOperation(int operation, UPIAccount upiAccount)
    {
        final SetUPIPinActivity self = this;
        UPIApi.initUPI(this,false)
                .subscribe(integer -> { //on next
                            if (mProgressDialog == null){
                                mProgressDialog = Util.showProgressDialog(self, R.color.custom_progress_dialog, "Initializing..");
                            }
                        },
                        throwable -> { //onerror
                            Toast.makeText(self, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                            if (mProgressDialog != null && mProgressDialog.isShowing()){
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        },
                        () -> {// On complete
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            if(operation == 0) {
                                resetMPIN(upiAccount);
                            }
                        });

    }

    /**
     * Refreshes the account's PIN settings from the server when they look stale, then shows the
     * card form. setupView runs right away rather than waiting for the refresh, so the form is
     * usable while the fetch is in flight.
     */
    private void resetMPIN(UPIAccount curAccount)
    {
        // A refresh is needed when the MPIN is not set, the stored MPIN credential length is not
        // "6", or the registration mobile format is not "FORMAT2". For example, a set PIN with
        // length "4" triggers a refresh.
        if ((!curAccount.isMPINSet()) || (curAccount.getMPINCreds() != null && !TextUtils.equals(curAccount.getMPINCreds().getdLength(),"6"))
                || !TextUtils.equals(curAccount.getRegMobFormat(),"FORMAT2"))
        {
            checkLatestAccountSettings(curAccount);
        }

        setupView();
    }

    /**
     * Fetches the bank's account list and copies the matching account's PIN state, mobile format
     * and credentials into the local account, then persists them.
     */
    private void checkLatestAccountSettings(final UPIAccount account)
    {
        Log.p(TAG, "checkLatestAccountSettings ");

        if (mFetchingLatestAccountSettings)
            return;

        mFetchingLatestAccountSettings = true;

        final long startTime = System.currentTimeMillis();
        final SetUPIPinActivity self = this;
        // The provider record, the account name, the default VPA address and a fresh sequence
        // number identify the list-accounts request.
        UPIApi.getAccountRx(self, mDBHelper.getAccountProviderByProvider(account.getAccountProvider()),
                account.getName(),
                mDBHelper.getDefaultVpa().getVirtualAddress(),
                UPIUtil.getNextSeqNo(self),
                false,
                false)
                .subscribe(accounts -> { // onNext
                    // The stream emits either a list of accounts on success or a UPIResponse
                    // carrying a failure message; the two are told apart by type.
                    if (accounts instanceof ArrayList)
                    {
                        // Elapsed time since the request started is sent as a timing statistic,
                        // only on a successful list.
                        WalnutApp.getInstance().sendTimingStatsHit("UPIListAccountAPITime", TAG, System.currentTimeMillis() - startTime);
                        Log.p(TAG, "checkLatestAccountSettings accounts " + accounts);
                        for (UPIAccount a : (ArrayList<UPIAccount>)accounts)
                        {
                            // An account matches only when both the provider id and the account
                            // reference number are equal; the first match ends the loop.
                            if (TextUtils.equals(account.getAccountProviderId(), a.getAccountProviderId())
                                    && TextUtils.equals(account.getAccRefNumber(), a.getAccRefNumber()))
                            {
                                // The last-set time is stamped with the current time, not taken
                                // from the server.
                                account.setMPINSet(a.isMPINSet());
                                account.setMPINLastSetTime(System.currentTimeMillis());
                                account.setRegMobFormat(a.getRegMobFormat());
                                // Credentials are replaced only when local ones exist, differ from
                                // the server's, and the server's are non-null; a null local set
                                // stays null.
                                if (account.getMPINCreds() != null && !(account.getMPINCreds().isEqual(a.getMPINCreds())))
                                {
                                    if(a.getMPINCreds() != null)
                                        account.setMPINCreds(a.getMPINCreds());
                                }
                                mDBHelper.updateMPINFormatAndCreds(account);
                                break;
                            }
                        }
                    }
                    else if (accounts instanceof UPIResponse)
                    {
                        // On a failure response, the guard flag is cleared here and the form is
                        // set up again, since no completion signal is relied on for this path.
                        Crashlytics.log("checkLatestAccountSettings in UPISettingsActivity failed -> " + ((UPIResponse) accounts).message);
                        mFetchingLatestAccountSettings = false;
                        setupView();
                    }

                }, throwable -> { // onError
                    // Errors only log and release the guard; the UI is left as it is.
                    Crashlytics.log("checkLatestAccountSettings in UPISettingsActivity failed -> " + throwable.toString());
                    mFetchingLatestAccountSettings = false;
                }, () -> { // onCompleted
                    Log.p(TAG, "onComplete checkLatestAccountSettings");
                    mFetchingLatestAccountSettings = false;
                });
    }

    /**
     * Enables the inputs and button, makes the card form visible, and attaches an expiry validator
     * to the expiry field. The Maestro checkbox is shown only for accounts whose IFSC matches the
     * fixed prefix.
     */
    private void setupView()
    {
        setActionButtonEnabled(true);

        mCardEntryLayout.setVisibility(View.VISIBLE);

        // For other accounts, this code never makes the checkbox visible, so its layout default
        // applies.
        if (isSBIMaestroCard()){
            mMaestroCardCB.setVisibility(View.VISIBLE);

        }
        // The validator marks the expiry field with errors as the user types; the click listener
        // rejects input while that error is set.
        PaymentUtil.ExpiryValidator expiryValidator = new PaymentUtil.ExpiryValidator(mCardExpiryET, null, null, mPaymentCompleteCallback);
        mCardExpiryET.addTextChangedListener(expiryValidator);
    }

    /**
     * Matches the IFSC case-insensitively against a fixed prefix by uppercasing it first.
     */
    private boolean isSBIMaestroCard(){
        return mUPIAccount.getIfsc().toUpperCase().startsWith("SBIN");
    }

    /**
     * Toggles every input together with the submit button, and swaps the button background to the
     * disabled drawable when disabling.
     */
    final void setActionButtonEnabled(boolean enabled)
    {
        mCardExpiryET.setEnabled(enabled);
        mMaestroCardCB.setEnabled(enabled);
        mCardLast6DigitsET.setEnabled(enabled);
        mButtonContainer.setEnabled(enabled);
        if (enabled){
            mButtonContainer.setBackgroundResource(R.drawable.yellow_background);
        } else {
            mButtonContainer.setBackgroundResource(R.drawable.yellow_full_rounded_corners_disabled);
        }
    }

    /**
     * Validates the card details, requests an OTP, then launches the SDK credential screen and
     * sets the new MPIN from its result.
     */
    private View.OnClickListener mResetPinDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            UPIAccount account = mUPIAccount;
            Vpa vpa = mDBHelper.getDefaultVpa();
            String last6Digits = "";
            String expiry = mCardExpiryET.getText().toString();
            // The last-digits field must hold exactly 6 characters. Unless Maestro is checked, the
            // expiry must be exactly 5 characters with no validator error: "12/27" passes, while
            // "1/27" or an empty field fails.
            if (!TextUtils.isEmpty(mCardLast6DigitsET.getText().toString()) && mCardLast6DigitsET.getText().toString().length() == 6) {
                last6Digits = mCardLast6DigitsET.getText().toString();
                if (mMaestroCardCB.isChecked()){
                    // A fixed expiry string is sent for Maestro cards, so the hidden expiry field
                    // is ignored.
                    expiry = "01/49";
                } else if (TextUtils.isEmpty(expiry) || expiry.length() != 5 || mCardExpiryET.getError() != null){
                    mCardExpiryET.setError("Invalid card expiry");
                    mCardExpiryET.requestFocus();
                    return;
                }
            } else {
                mCardLast6DigitsET.setError("Invalid last 6 digits");
                mCardLast6DigitsET.requestFocus();
                return;
            }
            // Errors are cleared only after both fields pass, so a failing field keeps its message
            // and focus.
            mCardLast6DigitsET.setError(null);
            mCardExpiryET.setError(null);

            mProgressBar.setVisibility(View.VISIBLE);
            mProgressMessageTV.setText("Requesting OTP");
            mProgressMessageTV.setVisibility(View.VISIBLE);

            // Inputs stay disabled until one of the result branches re-enables them; the keyboard
            // is hidden so the progress text is visible.
            setActionButtonEnabled(false);
            mInputMethodManager.hideSoftInputFromWindow(mCardExpiryET.getWindowToken(), 0);

            final String cardLast6Digits = last6Digits;
            final String cardExpiry = expiry;
            // The card digits and expiry are captured as finals so the later setMPIN callback uses
            // the values validated now, even if the fields change.
            UPIApi.generateOTP(SetUPIPinActivity.this, account, mDBHelper.getDefaultVpa().getVirtualAddress())
                    .subscribe(generateOTPResp -> {
                        Toast.makeText(SetUPIPinActivity.this, "SUCCESS requesting OTP", Toast.LENGTH_LONG).show();
                        String token = UPIUtil.getToken(SetUPIPinActivity.this);
                        // The same sequence number is sent as the SDK transaction id and later as
                        // the setMPIN sequence, tying the two requests together.
                        String seqNo = UPIUtil.getNextSeqNo(SetUPIPinActivity.this);
                        Log.p(TAG, " response :  " + generateOTPResp);
                        CredentialsBuilder credentialsBuilder = new CredentialsBuilder(UPIUtil.getDeviceId(SetUPIPinActivity.this), UPIUtil.getAppId(SetUPIPinActivity.this), UPIUtil.getUPIVerifiedPhoneNumber(SetUPIPinActivity.this));
                        CredsAllowed.Creds mpinCreds = null;
                        CredsAllowed.Creds otpCreds = null;
                        CredsAllowed.Creds atmCreds = null;
                        Log.p(TAG, " account.getCredsAllowed() :  " + account.getCredsAllowed());
                        if (account.getCredsAllowed() != null) {
                            // Picks the MPIN, SMS OTP and ATM PIN credential definitions by type
                            // and subtype; a later entry of the same kind overwrites an earlier
                            // one.
                            for (CredsAllowed.Creds creds : account.getCredsAllowed()) {
                                if (TextUtils.equals(creds.getType(), CredsAllowed.Creds.TYPE_PIN) && TextUtils.equals(creds.getSubtype(), CredsAllowed.Creds.SUBTYPE_MPIN)) {
                                    mpinCreds = creds;
                                } else if (TextUtils.equals(creds.getType(), CredsAllowed.Creds.TYPE_OTP) && TextUtils.equals(creds.getSubtype(), CredsAllowed.Creds.SUBTYPE_SMS)) {
                                    otpCreds = creds;
                                } else if (TextUtils.equals(creds.getType(), CredsAllowed.Creds.TYPE_PIN) && TextUtils.equals(creds.getSubtype(), CredsAllowed.Creds.SUBTYPE_ATMPIN)) {
                                    atmCreds = creds;
                                }
                            }
                        }
                        Configuration configuration = new Configuration(account.getAccountProvider(),"true");
                        Log.p(TAG, " mpinCreds :  " + mpinCreds + " otpCreds : " + otpCreds + " atmCreds : "+atmCreds);
                        // Missing definitions fall back to numeric defaults: a 4-digit MPIN, a
                        // 6-digit OTP and a 4-digit ATM PIN.
                        if (mpinCreds == null)
                            mpinCreds = new CredsAllowed.Creds(CredsAllowed.Creds.TYPE_PIN, CredsAllowed.Creds.SUBTYPE_MPIN, "Numeric", "4");
                        if (otpCreds == null)
                            otpCreds = new CredsAllowed.Creds(CredsAllowed.Creds.TYPE_OTP, CredsAllowed.Creds.SUBTYPE_SMS, "Numeric", "6");

                        if (atmCreds == null)
                            atmCreds = new CredsAllowed.Creds(CredsAllowed.Creds.TYPE_PIN, CredsAllowed.Creds.SUBTYPE_ATMPIN, "Numeric", "4");

                        // Credentials are added in order: OTP, then configuration and pay info,
                        // then MPIN. The ATM PIN is added below only for accounts that support
                        // format 2.
                        credentialsBuilder.addCreds(otpCreds.getType(), otpCreds.getSubtype(), otpCreds.getdType(), otpCreds.getdLength())
                                .addConfigs(configuration)
                                .addPayInfo("account", account.getAccountProvider() + account.getLastNDigitsOfAccount(4))
                                .addCreds(mpinCreds.getType(), mpinCreds.getSubtype(), mpinCreds.getdType(), mpinCreds.getdLength());

                        if(account.isFormat2Supported())
                            credentialsBuilder.addCreds(atmCreds.getType(), atmCreds.getSubtype(), atmCreds.getdType(), atmCreds.getdLength());


                        // build launches the SDK's credential UI; the receiver is called once it
                        // finishes, with either an error or the entered MPIN, XML and ATM PIN.
                        credentialsBuilder.addKey(UPIUtil.getKey(SetUPIPinActivity.this))
                                .addToken(token)
                                .addTxnId(seqNo)
                                .setResultReceiver(new UPIResultReceiver() {
                                    @Override
                                    public void OnResult(String errorMsg, String errorCode, String xml, String mpin, String UPIToken, String atmPin)
                                    {
                                        // There are three outcomes: the SDK asked to resend the
                                        // OTP; a clean result with both MPIN and XML, which goes
                                        // on to set the PIN; or anything else, which restores the
                                        // form.
                                        if (!TextUtils.isEmpty(errorMsg) && errorMsg.equals(UPIResultReceiver.RESEND_OTP_STRING)) {
                                             // Requests a new OTP for the same account and default
                                             // VPA. The form is restored only in onComplete, so an
                                             // error keeps the progress state.
                                             UPIApi.generateOTP(SetUPIPinActivity.this, account, mDBHelper.getDefaultVpa().getVirtualAddress())
                                                    .subscribe(generateOTPResp -> {
                                                        finish();
                                                        Toast.makeText(SetUPIPinActivity.this, "SUCCESS requesting OTP", Toast.LENGTH_LONG).show();
                                                    }, throwable -> {
                                                        Toast.makeText(SetUPIPinActivity.this, "Error requesting OTP " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                                                    }, () -> {
                                                        mProgressBar.setVisibility(View.INVISIBLE);
                                                        mProgressMessageTV.setText(null);
                                                        mProgressMessageTV.setVisibility(View.GONE);

                                                        setActionButtonEnabled(true);
                                                        mCardExpiryET.setEnabled(true);
                                                        mCardLast6DigitsET.setEnabled(true);
                                                        mMaestroCardCB.setEnabled(true);

                                                    });
                                        } else if (TextUtils.isEmpty(errorMsg) && TextUtils.isEmpty(errorCode)
                                                && !TextUtils.isEmpty(mpin) && !TextUtils.isEmpty(xml)) {
                                            // Success path: the encrypted MPIN, the captured card
                                            // details, the XML and the ATM PIN are sent with the
                                            // same sequence number used for the transaction id.
                                            Log.p(TAG, "mAccount " + account);
                                            mProgressMessageTV.setText("Setting up new UPI PIN...");
                                            UPIApi.setMPIN(SetUPIPinActivity.this, account, seqNo, vpa.getVirtualAddress(), mpin, cardLast6Digits, cardExpiry, xml, atmPin)
                                                    .subscribe(_void -> {
                                                        // The local account is marked set and timestamped,
                                                        // the time is persisted, and RESULT_OK is returned
                                                        // to the caller before closing.
                                                        account.setMPINSet(true);
                                                        account.setMPINLastSetTime(Calendar.getInstance().getTimeInMillis());
                                                        mDBHelper.updateMPINTime(account);
                                                        Toast.makeText(SetUPIPinActivity.this, "UPI PIN set successfully", Toast.LENGTH_SHORT).show();
                                                        setResult(RESULT_OK);
                                                        finish();
                                                    }, throwable -> {
                                                        // On failure, the form is restored and a bottom
                                                        // sheet shows the API error message followed by the
                                                        // response code in parentheses.
                                                        mProgressBar.setVisibility(View.INVISIBLE);
                                                        mProgressMessageTV.setText(null);
                                                        mProgressMessageTV.setVisibility(View.GONE);

                                                        mCardExpiryET.setEnabled(true);
                                                        mCardLast6DigitsET.setEnabled(true);
                                                        mMaestroCardCB.setEnabled(true);
                                                        setActionButtonEnabled(true);

                                                        Log.p(TAG, " in alert 2 ");
                                                        throwable.printStackTrace();
                                                        mWalnutBottomSheet = WalnutBottomSheet.make(mMainContainer, getBottomSheetView("Failed to set UPI PIN", ((ApiErrorException) throwable).errorMsg + "(" + ((ApiErrorException) throwable).response.response + ")")).onShow();
                                                    });
                                        } else {

                                            // An SDK error or an incomplete result only restores
                                            // the form, with no message shown.
                                            mProgressBar.setVisibility(View.INVISIBLE);
                                            mProgressMessageTV.setText(null);
                                            mProgressMessageTV.setVisibility(View.GONE);

                                            mCardExpiryET.setEnabled(true);
                                            mCardLast6DigitsET.setEnabled(true);
                                            mMaestroCardCB.setEnabled(true);
                                            setActionButtonEnabled(true);
                                        }
                                    }
                                }).build(SetUPIPinActivity.this);
                    }, throwable -> {
                        // The OTP request failed. UI updates are skipped if the activity is
                        // already finishing; otherwise the form is restored and the error is shown
                        // in a bottom sheet.
                        if(!isFinishing()) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mProgressMessageTV.setText(null);
                            mProgressMessageTV.setVisibility(View.GONE);

                            mCardExpiryET.setEnabled(true);
                            mCardLast6DigitsET.setEnabled(true);
                            mMaestroCardCB.setEnabled(true);
                            setActionButtonEnabled(true);
                            Log.p(TAG, " in alert 1 ");
                            throwable.printStackTrace();
                            mWalnutBottomSheet = WalnutBottomSheet.make(mMainContainer, getBottomSheetView("Failed to set UPI PIN", throwable.getMessage())).onShow();
                        }
                    });
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar's up arrow simply closes the screen, without setting a result.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Results are only logged; this screen acts on no request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.p(TAG, " requestCode : "+requestCode+" resultCode : "+resultCode);
    }

    /**
     * Stores the two values onCreate prefers over the intent on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("Action", mAction);
        outState.putString("UpiAccountUUID", mUPIAccountUUID);
    }

    @Override
    public void onBackPressed()
    {
        // The first back press closes an open bottom sheet; only when none is showing does the
        // activity handle back normally.
        if (mWalnutBottomSheet != null) {
            mWalnutBottomSheet.dismiss(true);
            mWalnutBottomSheet = null;
        } else
            super.onBackPressed();
    }

    /**
     * Inflates the error sheet with the given title and message. Retry clears both card fields,
     * focuses the digits field and dismisses the sheet, while cancel only dismisses it.
     */
    final View getBottomSheetView(String title, String message) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.bottom_sheet_view, null);

        TextView titleTV = view.findViewById(R.id.tv_title);
        TextView messageTV = view.findViewById(R.id.tv_message);
        ImageView icon = view.findViewById(R.id.img);

        ImageView cancelIv = view.findViewById(R.id.btn_cancel);
        FrameLayout retryBtnLayout = view.findViewById(R.id.btn_retry_layout);
        retryBtnLayout.setVisibility(View.VISIBLE);
        // Clearing the fields forces the user to re-enter them before the next submit passes
        // validation.
        retryBtnLayout.setOnClickListener(v -> {
            mCardLast6DigitsET.setText(null);
            mCardExpiryET.setText(null);
            mCardLast6DigitsET.requestFocus();
            if (mWalnutBottomSheet != null) {
                mWalnutBottomSheet.dismiss(true);
                mWalnutBottomSheet = null;
            }
        });
        TextView retryTV = view.findViewById(R.id.tv_retry_btn);

        //noinspection Convert2Lambda
        cancelIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWalnutBottomSheet != null) {
                    mWalnutBottomSheet.dismiss(true);
                    mWalnutBottomSheet = null;
                }
            }
        });

        icon.setVisibility(View.VISIBLE);
        titleTV.setText(title);
        messageTV.setText(message);
        retryTV.setText("RETRY");

        return view;
    }

    /**
     * Completion callback handed to the expiry validator; it does nothing, so a complete expiry
     * triggers no action.
     */
    private PaymentUtil.OnCompleteCallback mPaymentCompleteCallback = new PaymentUtil.OnCompleteCallback() {
        @Override
        public void OnComplete()
        {
        }
    };

}
