/*
 * Runs the screen where the user pays or requests money over UPI. onCreate reads the target
 * instrument, amount, group splits or pending collect request from the launch intent or saved
 * state, picks a bank account through refreshBankList, and processAction sets the screen up as Pay
 * (launch mode 2) or Request (launch mode 3). Payee VPAs that are not yet confirmed go through
 * validateNewVPA, which sets mIsInstrumentValid; toggleActionButton and the bottom button listener
 * check that flag before anything is sent. A confirmed press runs pay or collect, which check
 * phone-state permission and the SIM before upiPay collects the PIN through the UPI SDK or
 * upiCollect sends a request; each saves a PaymentTransaction, starts a background service and
 * opens UPIPaymentDetailsActivity. Results from that screen, PIN setup, bank addition and phone
 * verification come back through onActivityResult, keyed by request code.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.UPIAccountAdapter;
import com.evdevio.walnut.app.components.GroupBalance;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PhoneStatePermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.SimUtil;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.upi.AddUPIBankActivity;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.CredsAllowed;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.Components.UPIResponse;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.Vpa;
import com.evdevio.walnut.app.upi.SetUPIPinActivity;
import com.evdevio.walnut.app.upi.UPIApi;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.evdevio.walnut.app.upi.services.UPIPaymentService;
import com.evdevio.walnut.app.views.CustomSpinner;
import com.evdevio.walnut.app.views.WalnutBottomSheet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.garvanix.upisdk.components.CollectRequestTxn;
import com.garvanix.upisdk.components.Configuration;
import com.garvanix.upisdk.components.CredentialsBuilder;
import com.garvanix.upisdk.components.UPIResultReceiver;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UPIPrePaymentActivity extends AppCompatActivity {

    /**
     * Used as the log tag, as the analytics screen name in onCreate, and as the caller tag passed
     * to the instrument and payment sync services.
     */
    static final String TAG = "UPIPrePaymentActivity";
    private SharedPreferences sp;

    /**
     * Upper bound for a valid amount. onCreate replaces it with the configured UPI transaction
     * limit, and for an SDK collect request with a non-zero minimum it is lowered to the requested
     * amount when that amount lies between 1 and the limit.
     */
    private double mMaxLimit = 100000;
    /**
     * Lower bound for a valid amount, raised to the collect request's minimum amount when one is
     * present; the validators reject anything below it.
     */
    private double mMinLimit = 1;
    /**
     * Largest expiry a money request may carry, loaded from UPIUtil.getRequestExpiryTime in
     * onCreate and compared against mExpireAfter by the expiry checks.
     */
    private double mExpireAfterLimit;
    private double mExpireAfterMinLimit = 1;
    /**
     * Expiry entered for a money request. It is only read from the expiry field, which onCreate
     * sets up for RequestMoney alone, so in pay mode it keeps its default of 0; it is written into
     * every saved transaction and passed as text to the request service.
     */
    private long mExpireAfter;
    /**
     * Currency format shared by the app, used for the minimum-amount label; nf2 is a clone with
     * grouping switched off, so changing it leaves the shared instance untouched.
     */
    private NumberFormat nf;
    private NumberFormat nf2;

    /**
     * Intent action that decides the screen mode in processAction and the feature-flag checks;
     * mOriginAction ("SendMoney" or "RequestMoney") drives labels, the expiry field and the PIN
     * prompt.
     */
    private String mAction;
    private String mOriginAction;
    /**
     * Amount the user will pay or request. It is written only through setAmount (or set to 0
     * directly), so any value below 1 is stored as 0.
     */
    private double mAmount;
    private String mOrigin;

    /**
     * Screen mode: 2 for pay and 3 for request, set by processAction and after a VPA validation;
     * the bottom button listener, the SIM retry dialog and toggleActionButton dispatch on it, with
     * mode 1 also handled there.
     */
    private int mLaunchMode = 0;
    /**
     * Counterparty instrument: the payee when paying, the payer when requesting. After saves it is
     * replaced by the object returned from DBHelper.addOrUpdateInstrument.
     */
    private UPIInstrument mResolvedInstrument;

    /**
     * Bank account the money comes from (pay) or is credited to (request). refreshBankList chooses
     * it, the spinner changes it, and its isMPINSet decides whether the set-PIN sheet is shown.
     */
    private UPIAccount mAccount;
    /**
     * Group balances to settle with this payment; savePrePaymentTransaction turns them into split
     * entries through updateGroupAdjustment. mGroupBalanceMap is a ready-made split list, used
     * only when mGroupBalances is null.
     */
    private ArrayList<GroupBalance> mGroupBalances;
    private ArrayList<PaymentTransaction.PaymentTxnToSplitTxnMap> mGroupBalanceMap;
    /**
     * Account returned by AddUPIBankActivity; refreshBankList puts the matching stored account
     * first and selects it.
     */
    private UPIAccount mPreselectAccount = null;

    /**
     * Accounts shown in the spinner. After refreshBankList, its last entry is a synthetic "Add New
     * Bank" item marked not-onboarded.
     */
    private ArrayList<UPIAccount> mBankList;
    /**
     * Set in onCreate when the instrument has a VPA name but is not confirmed; showPrePaymentView
     * then re-validates the VPA instead of trusting the stored name.
     */
    private boolean mValidateVPA = false;
    /**
     * Sequence number of the current payment, reused as the transaction UUID for new payments.
     */
    private String mTxnSeqNo = null;
    private String mNote = null;
    private String mPayeeVPA = null;
    /**
     * True once the counterparty is known to be usable (validated VPA, bank account or incoming
     * request). upiPay, upiCollect and the action button refuse to proceed while it is false.
     */
    private boolean mIsInstrumentValid = false;
    /**
     * Set after a failed or refused validation so the next bottom-button press or a tap on the
     * status icon re-runs validateNewVPA.
     */
    private boolean mRetryVPAValidation = false;
    /**
     * Guards against double submission of a payment. It is set in the send listener and cleared on
     * the denial, cancel, failure and completion paths of pay and upiPay.
     */
    boolean mSendMoneyInProgress = false;

    private PaymentTransaction mPaymentTransaction;
    /**
     * Existing transaction being paid: either loaded from the database by UUID or built in memory
     * from an SDK CollectRequestTxn. When it is non-null, savePrePaymentTransaction updates it
     * instead of creating a new transaction.
     */
    private PaymentTransaction mCollectTransaction;
    /**
     * Request passed in by the UPI SDK intent. It supplies the reference id, reference URL and QR
     * flag, and it selects request code 5555 for the details screen.
     */
    private CollectRequestTxn mCollectRequestTxn;
    /**
     * Cleared for SDK collect requests so that a payment made from them does not update the
     * instrument's last-used record.
     */
    private boolean mShouldUpdateInstrumentUsage = true;

    /**
     * Bottom sheet prompting the user to set a UPI PIN, or null when none is shown. The code
     * checks it before opening another sheet, and back and resume handling check it too.
     */
    private WalnutBottomSheet mWalnutBottomSheet;

    private DBHelper mDBHelper;
    private Vpa mVpa;
    private UPIAccountAdapter.UPIAccountArrayAdapter mAccountAdapter;
    /**
     * Listener returned by the permission model; onRequestPermissionsResult forwards system
     * results to it so the pay or collect callback can run.
     */
    private RequestPermissionResultListener mPhoneStatePermissionResultListener;
    private View mDivider;
    //region Views
    private RelativeLayout mBottomActionRL;
    ProgressBar mBottomActionProgress;
    private TextView mBottomActionTV;
    private TextView mTitleTV;
    private TextView mVpaNameTV;
    private TextView mVpaTV;
    private TextView mEnterAmountTitleTV;
    private ImageView mIconIV;
    private AppCompatEditText mAmountET;
    private AppCompatEditText mMessageET;
    private AppCompatEditText mExpireAfterET;
    private EditText mNewVPAET;
    private TextInputLayout mNewVPATIL;
    private ImageView mVPAValidIcon;
    private AVLoadingIndicatorView mDotLoader;

    private LinearLayout mVerifiedMerchantLL;

    private LinearLayout mExpireAfterLL;
    private LinearLayout mBottomContainer;
    private LinearLayout mUPIAccountContainer;

    private FrameLayout mMainContainer;
    private LinearLayout mToolbarLL;
    private ImageButton mHome;

    private CustomSpinner mUPIAccountRV;

    private LinearLayout mTopView;
    private View mBottomView;

    private InputMethodManager mInputMethodManager;
    //endregion

    public static Intent launchIntentForSendMoney(Context context, double amount, UPIInstrument instrument, String origin) {
        // Builds the in-app pay intent. OriginAction "SendMoney" gives pay labels, no expiry field
        // and the PIN prompt when the account has no PIN.
        Intent intent = new Intent(context, UPIPrePaymentActivity.class);
        intent.setAction("UPISendMoney");
        intent.putExtra("Amount", amount);
        intent.putExtra("ReceiverUPIInstrument", instrument);
        intent.putExtra("Origin", origin);
        intent.putExtra("OriginAction", "SendMoney");
        return intent;
    }

    /**
     * Builds a pay intent for an SDK-originated payment; the CollectRequestTxn extra sends
     * onCreate down the SDK request branch, and the SDK action string is reused for the action and
     * OriginAction.
     */
    public static Intent launchIntentForPay(Context context, double amount, UPIInstrument instrument, CollectRequestTxn collectRequestTxn, String origin) {
        Intent intent = new Intent(context, UPIPrePaymentActivity.class);
        intent.setAction("com.garvanix.upisdk.UPI_SEND_MONEY");
        intent.putExtra("Amount", amount);
        intent.putExtra("ReceiverUPIInstrument", instrument);
        intent.putExtra("CollectRequestTxn", collectRequestTxn);
        intent.putExtra("Origin", origin);
        intent.putExtra("OriginAction", "com.garvanix.upisdk.UPI_SEND_MONEY");
        return intent;
    }

    public static Intent launchIntentForRequestMoney(Context context, UPIInstrument instrument) {
        // Request intents carry no amount or origin, so the amount starts empty and the action
        // button starts disabled.
        Intent intent = new Intent(context, UPIPrePaymentActivity.class);
        intent.setAction("UPIRequestMoney");
        intent.putExtra("ReceiverUPIInstrument", instrument);
        intent.putExtra("OriginAction", "RequestMoney");
        return intent;
    }

    public static Intent launchIntentForCollectPay(Context context, String collectRequestUuid, String origin) {
        // Pays a collect request already stored locally; onCreate looks the transaction up by this
        // UUID and builds the payee instrument from it.
        Intent intent = new Intent(context, UPIPrePaymentActivity.class);
        intent.setAction("UPISendMoney");
        intent.putExtra("CollectTxnUUID", collectRequestUuid);
        intent.putExtra("Origin", origin);
        intent.putExtra("OriginAction", "SendMoney");
        return intent;
    }

    public static Intent addGroupBalances(Intent i, ArrayList<GroupBalance> mGroupBalances ) {
        // Attaches group balances to an already built launch intent and returns the same intent so
        // calls can be chained.
        i.putExtra("GroupBalances", mGroupBalances);
        return i;
    }

    public static Intent addSplitMap(Intent i, ArrayList<PaymentTransaction.PaymentTxnToSplitTxnMap> paymentTxnToSplitTxnMaps) {
        // Attaches an existing payment-to-split mapping, used when mGroupBalances is absent.
        i.putExtra("TxnToSplitMap", paymentTxnToSplitTxnMaps);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Gates run in order: without UPI registration the activity shows a toast and finishes;
        // with payments suspended, or an app update required above the configured minimum version,
        // a non-cancelable dialog is shown whose buttons finish the activity. Only when all gates
        // pass is the screen built, while the analytics hit at the end is sent in every case.
        Log.p(TAG, "---------- OnCreate-----------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upi_pre_payment_flow);
        if (!UPIUtil.isUPIRegistrationComplete(this)) {
            Toast.makeText(this, "UPI not Enabled", Toast.LENGTH_SHORT).show();
            finish();
        } else if (!UPIUtil.isUPIPaymentEnabled(this)) {
            showSuspendedAlertDialog();
        }else if(UPIUtil.getUPIUpdateApp(this) && UPIUtil.getUPIMinAppVersion(this) > 417L) {
            showAppUpdateAlertDialog();
        } else {
            mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            mExpireAfterLimit = UPIUtil.getRequestExpiryTime(this);

            mToolbarLL = findViewById(R.id.toolbar_container);
            mTitleTV = findViewById(R.id.toolbar_title);

            mMainContainer = findViewById(R.id.pre_payment_container);
            LinearLayout toolbar = findViewById(R.id.base_toolbar);
            Util.adjustCutoutDisplayFromParent(toolbar, mToolbarLL);

            RelativeLayout spinnerRL = findViewById(R.id.upi_spinner_container);
            Util.adjustCutoutDisplay(spinnerRL);

            mHome = findViewById(R.id.home);
            mHome.setOnClickListener(mHomeClickListener);

            mAmountET = findViewById(R.id.amount);
            mEnterAmountTitleTV = findViewById(R.id.enter_amount_title);
            mBottomActionRL = findViewById(R.id.upi_bottom_action_btn);
            mBottomActionProgress = findViewById(R.id.upi_bottom_action_progressbar);
            // Tints the progress spinner's indeterminate drawable with the accent colour.
            mBottomActionProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.accent), PorterDuff.Mode.SRC_ATOP);
            mBottomActionTV = findViewById(R.id.upi_bottom_action_tv);
            // throttleFirst passes the first tap and drops any further taps within the next
            // second, so a quick double tap cannot start two actions.
            RxView.clicks(mBottomActionRL)
                    .throttleFirst(1000, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // The shared handler is called with a null view; the listeners it forwards
                        // to do not read the view.
                        mBottomButtonClickListener.onClick(null);
                    });

            mMessageET = findViewById(R.id.transaction_message);
            // Blocks taps on the note field when the collect transaction already carries a note.
            mMessageET.setOnTouchListener(mNoteTouchListener);

            if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            mVerifiedMerchantLL = findViewById(R.id.pre_payment_verified_ll);

            mDBHelper = WalnutApp.getInstance().getDbHelper();
            nf = WalnutApp.getInstance().getCurrencyNumberFormat();
            nf2 = (NumberFormat) nf.clone();
            nf2.setGroupingUsed(false);
            mVpa = mDBHelper.getDefaultVpa();
            // The configured limit replaces the 100000 default before any collect request can
            // lower it further.
            mMaxLimit = (double) UPIUtil.getUPIMaxTxnLimit(this);
            String collectTxnUUID = null;

            // A fresh launch reads everything from the intent; a recreated activity reads the same
            // keys that onSaveInstanceState wrote.
            if (savedInstanceState == null) {
                mAction = getIntent().getAction();
                mOriginAction = getIntent().getStringExtra("OriginAction");

                // setAmount turns a missing amount (default 0) or anything below 1 into 0.
                setAmount(getIntent().getDoubleExtra("Amount", 0));

                // The receiver may be the app's own UPIInstrument or the SDK's UPIInstrument type.
                // The SDK type is converted, reusing a stored instrument with the same VPA so no
                // duplicate row is created.
                if (getIntent().getParcelableExtra("ReceiverUPIInstrument") instanceof UPIInstrument) {
                    mResolvedInstrument = getIntent().getParcelableExtra("ReceiverUPIInstrument");
                } else if (getIntent().getParcelableExtra("ReceiverUPIInstrument") instanceof com.garvanix.upisdk.components.UPIInstrument) {
                    //Check if instrument is already present, return the same
                    //Else create a new one
                    com.garvanix.upisdk.components.UPIInstrument intentUpiInstrument = getIntent().getParcelableExtra("ReceiverUPIInstrument");
                    mResolvedInstrument = mDBHelper.getUPIInstrumentByPayeeVPA(intentUpiInstrument.getVpa());
                    if(mResolvedInstrument == null) {
                        mResolvedInstrument = new UPIInstrument(intentUpiInstrument.getUUID(), intentUpiInstrument.getName(), intentUpiInstrument.getNumber(),
                                intentUpiInstrument.getVpa(), intentUpiInstrument.getVpaName(), intentUpiInstrument.getAccountNumber(),
                                intentUpiInstrument.getAccountIFSC(), intentUpiInstrument.getUpdatedTime(), intentUpiInstrument.getBankName(),
                                intentUpiInstrument.getBranchAddress(), 1 );
                        // A freshly built instrument gets the current time as its update time,
                        // overriding the time copied from the SDK object.
                        mResolvedInstrument.setUpdatedTime(System.currentTimeMillis());
                    }
                    // An instrument with no VPA, account number, IFSC or phone number cannot be
                    // paid, so the name label shows the invalid-VPA text in red and the action
                    // button is disabled.
                    if(TextUtils.isEmpty(mResolvedInstrument.getVpa()) &&
                            TextUtils.isEmpty(mResolvedInstrument.getAccountNumber()) &&
                            TextUtils.isEmpty(mResolvedInstrument.getAccountIFSC()) &&
                            TextUtils.isEmpty(mResolvedInstrument.getNumber())){
                        mVpaNameTV = findViewById(R.id.vpa_name);
                        mVpaNameTV.setText(R.string.invalid_vpa);
                        mVpaNameTV.setTextColor(getResources().getColor(R.color.md_red_500));
                        toggleActionButton(false);
                    }
                    syncInstruments();
                    // String.valueOf prints the stored double, so 250 appears as "250.0".
                    mAmountET.setText(String.valueOf(mAmount));
                }
                mGroupBalances = (ArrayList<GroupBalance>) getIntent().getSerializableExtra("GroupBalances");
                mGroupBalanceMap = (ArrayList<PaymentTransaction.PaymentTxnToSplitTxnMap>) getIntent()
                        .getSerializableExtra("TxnToSplitMap");
                // Origin is only carried through to saved state; the collect UUID below decides
                // which collect branch applies.
                mOrigin = getIntent().getStringExtra("Origin");

                collectTxnUUID = getIntent().getStringExtra("CollectTxnUUID");
            } else {
                mAction = savedInstanceState.getString("Action");
                mOriginAction = savedInstanceState.getString("OriginAction");

                // Saved state is read with the same key names the intent uses, so both paths feed
                // the same fields.
                setAmount(savedInstanceState.getDouble("Amount"));
                mResolvedInstrument = savedInstanceState.getParcelable("ReceiverUPIInstrument");
                mGroupBalances = (ArrayList<GroupBalance>) savedInstanceState.getSerializable("GroupBalances");
                mGroupBalanceMap = (ArrayList<PaymentTransaction.PaymentTxnToSplitTxnMap>)
                        savedInstanceState.getSerializable("TxnToSplitMap");
                mOrigin = savedInstanceState.getString("Origin");

                collectTxnUUID = savedInstanceState.getString("CollectTxnUUID");
            }

            Log.p(TAG, " collectTxnUUID : " + collectTxnUUID + " ss : " + getIntent().getParcelableExtra("CollectRequestTxn"));
            // The stored collect transaction is fetched inside the condition; when the UUID is
            // empty or unknown, the code falls through to the SDK request check.
            if (!TextUtils.isEmpty(collectTxnUUID) && (mCollectTransaction = mDBHelper.getPaymentTxnsByUUID(collectTxnUUID)) != null) {

                Log.p(TAG, " mCollectTransaction : " + mCollectTransaction.getTxnType());

                // Shows the verified-merchant badge for requests from verified merchants.
                if(mCollectTransaction.isPayeeVerifiedMerchant()) {
                    mVerifiedMerchantLL.setVisibility(View.VISIBLE);
                }

                setAmount(mCollectTransaction.getAmount());

                // A throwaway instrument with a random UUID is built from the request; its VPA
                // doubles as its display name until showPrePaymentView or validation replaces it.
                mResolvedInstrument = new UPIInstrument();
                mResolvedInstrument.setUUID(UUID.randomUUID().toString());
                mResolvedInstrument.setVpa(mCollectTransaction.getUPIPayeeVpa());
                mResolvedInstrument.setNumber(mCollectTransaction.getReceiverPhoneNo());
                mResolvedInstrument.setVpaName(mCollectTransaction.getUPIPayeeVpa());
                mResolvedInstrument.setIsOfflineMerchant(mCollectTransaction.isOfflineMerchant());
                mResolvedInstrument.setIsMerchant(mCollectTransaction.isPayeeMerchant());
                mResolvedInstrument.setIsVerifiedMerchant(mCollectTransaction.isPayeeVerifiedMerchant());

                if (mCollectTransaction != null) {
                    // The request's minimum becomes the lower bound and the amount cursor is
                    // hidden; the upper bound stays at the configured limit.
                    mMinLimit = mCollectTransaction.getUPICollectMinAmount();
                    mAmountET.setCursorVisible(false);
                }
                else {
                    mAmountET.setCursorVisible(false);
                }
                // A note supplied by the request is shown read-only and flagged as coming from the
                // request; mNoteTouchListener shows a toast on taps.
                if (!TextUtils.isEmpty(mCollectTransaction.getUPINote())) {
                    mMessageET.setText(mCollectTransaction.getUPINote());
                    mCollectTransaction.setNoteFromRequest(true);
                    mMessageET.setFocusable(false);
                    mMessageET.setCursorVisible(false);
                }

            } else if (getIntent().getParcelableExtra("CollectRequestTxn") instanceof CollectRequestTxn) {
                mShouldUpdateInstrumentUsage = false;

                mCollectRequestTxn = getIntent().getParcelableExtra("CollectRequestTxn");
                mCollectTransaction = new PaymentTransaction();
                Log.p(TAG, " id : " + mCollectRequestTxn.getTxnId() + " uuid : " + mCollectRequestTxn.getUUID());
                // When the SDK request has no transaction id, a new sequence number becomes both
                // its id and its UUID, so the in-memory transaction and upiPay share one
                // identifier.
                if(TextUtils.isEmpty(mCollectRequestTxn.getTxnId())){
                    mCollectRequestTxn.setTxnId(UPIUtil.getNextSeqNo(this));
                    mCollectRequestTxn.setUUID(mCollectRequestTxn.getTxnId());
                }
                Log.p(TAG, " after id : "+mCollectRequestTxn.getTxnId()+" uuid : "+mCollectRequestTxn.getUUID());
                mCollectTransaction.setTxnType(PaymentTransaction.TYPE_PAY_FROM_ME);
                mCollectTransaction.setTxnStatus(PaymentTransaction.TXN_PULL_INITIATED);
                mCollectTransaction.setUUID(mCollectRequestTxn.getUUID());

                mCollectTransaction.setUPIPayeeVPA(mCollectRequestTxn.getPayeeVPA());
                mCollectTransaction.setReceiverName(mCollectRequestTxn.getPayeeName());
                mCollectTransaction.setUPISeqNo(mCollectRequestTxn.getTxnId());
                mCollectTransaction.setUPICollectMinAmount(mCollectRequestTxn.getMinAmount());
                mCollectTransaction.setRequestedAmount(mCollectRequestTxn.getAmount());

                mCollectTransaction.setAmount(mCollectRequestTxn.getAmount());

                // An empty note or the literal text "null" is ignored. Other notes are copied, and
                // are locked only for the SDK send action when they do not start with "***".
                if (!TextUtils.isEmpty(mCollectRequestTxn.getNote()) && !TextUtils.equals(mCollectRequestTxn.getNote(), "null")) {
                    mMessageET.setText(mCollectRequestTxn.getNote());
                    mCollectTransaction.setUPINote(mCollectRequestTxn.getNote());
                    if (TextUtils.equals(mAction, "com.garvanix.upisdk.UPI_SEND_MONEY") && !mCollectRequestTxn.getNote().startsWith("***")) {
                        mCollectTransaction.setNoteFromRequest(true);
                        mMessageET.setFocusable(false);
                        mMessageET.setCursorVisible(false);
                    }
                }

                // If the request names no payer VPA, the user's default VPA is used.
                if(TextUtils.isEmpty(mCollectRequestTxn.getPayerVPA())){
                    mCollectTransaction.setUPIPayerVpa(mVpa.getVirtualAddress());
                }else{
                    mCollectTransaction.setUPIPayerVpa(mCollectRequestTxn.getPayerVPA());
                }
                mCollectTransaction.setMCC(mCollectRequestTxn.getMerchantCode());
                mCollectTransaction.setRefURL(mCollectRequestTxn.getUrl());
                mCollectTransaction.setRequestRefUUID(mCollectRequestTxn.getTxnRefId());

                // For a non-zero minimum, the range becomes minimum to requested amount. Example:
                // minimum 100, requested 500, limit 100000 gives a valid range of 100 to 500; a
                // requested amount of 0 or above the limit leaves the upper bound at the limit.
                if(mCollectTransaction != null && (mCollectTransaction.getUPICollectMinAmount() != null && mCollectTransaction.getUPICollectMinAmount()!= 0)) {
                    mMinLimit = mCollectTransaction.getUPICollectMinAmount();
                    if(mCollectTransaction.getAmount() >= 1 && mCollectTransaction.getAmount() <= mMaxLimit) {
                        mMaxLimit = mCollectTransaction.getAmount();
                    }
                    // The label shows the minimum using the shared currency format.
                    mEnterAmountTitleTV.setText("Enter Amount (Minimum "+nf.format(mMinLimit)+")");
                }

                // A requested amount of at least 1 with no minimum is a fixed amount: the cursor
                // is hidden and mAmountTouchListener rejects taps. Otherwise the field stays
                // editable and any prefilled amount is checked at once against the new bounds.
                if(mCollectTransaction != null && mCollectTransaction.getAmount() >= 1 &&
                            (mCollectTransaction.getUPICollectMinAmount() == 0)){
                    mAmountET.setCursorVisible(false);
                }
                else {
                    mAmountET.setCursorVisible(true);
                    if(mCollectTransaction.getAmount() != 0) {
                        validateAmount(mAmountET, mCollectTransaction.getAmount());
                    }
                }
                // Any merchant code other than empty or "0000" marks the payee as an offline
                // merchant.
                if(!TextUtils.isEmpty(mCollectRequestTxn.getMerchantCode()) && !TextUtils.equals(mCollectRequestTxn.getMerchantCode(), "0000")) {
                    mCollectTransaction.setOfflineMerchant(true);
                }
            }
            // With no amount yet (mAmount below 1), the action button starts grey and disabled.
            if(mAmount < 1 ) {
                mBottomActionRL.setEnabled(false);
                mBottomActionRL.setBackgroundResource(R.drawable.bg_strong_grey_btn);
            }

            Log.p(TAG, " mResolvedInstrument :: "+mResolvedInstrument);
            // An instrument with a display name that has not been confirmed is re-validated by
            // showPrePaymentView instead of trusting the stored name.
            if(mResolvedInstrument != null && !TextUtils.isEmpty(mResolvedInstrument.getVpaName())) {
                Log.p(TAG, " mPaymentTransaction : "+mPaymentTransaction+"\nmResolvedInstrument : "+mResolvedInstrument);
                if(mPaymentTransaction != null && mPaymentTransaction.isUPICollectToMe()) {
                    Log.p(TAG, " UPI Collect to Me");
                }
                else if (!mResolvedInstrument.isConfirmed()) {
                    mValidateVPA = true;
                }
            }

            if (!UPIUtil.isUPIRegistrationComplete(this) || !UPIUtil.isUPIPaymentEnabled(this)) {
                UPIUtil.showUPINotEnabledDialog(this);
                return;
            }

            // Each disabled feature flag shows a not-enabled dialog: direct P2P (VPA payee, no
            // group data), bank pay (bank payee), group P2P (group data present) and request
            // money. At most one fires because of the else-if chain, and the setup below still
            // runs.
            if(!UPIUtil.getUPIDirectP2PEnabled(this) && (TextUtils.equals(mAction, "UPISendMoney")
                    || TextUtils.equals(mAction, "com.garvanix.upisdk.UPI_SEND_MONEY")
                    || TextUtils.equals(mAction, "UPIRequestMoney")) && (mGroupBalances == null && mGroupBalanceMap == null)
                    && mResolvedInstrument != null && !mResolvedInstrument.isBankAccount()) {
                UPIUtil.showUPINotEnabledDialog(this, "Direct P2P Disabled", "Direct P2P Disabled");
            }

            else if(!UPIUtil.getUPIBankPayEnabled(this) && (TextUtils.equals(mAction, "UPISendMoney")
                    || TextUtils.equals(mAction, "com.garvanix.upisdk.UPI_SEND_MONEY")) && mResolvedInstrument != null &&
                    mResolvedInstrument.isBankAccount()) {
                UPIUtil.showUPINotEnabledDialog(this, "Bank Pay Disabled", "Bank Pay Disabled");
            }

            else if(!UPIUtil.getUPIGroupP2PEnabled(this) && (TextUtils.equals(mAction, "UPISendMoney")
                    || TextUtils.equals(mAction, "com.garvanix.upisdk.UPI_SEND_MONEY")) && (mGroupBalances != null || mGroupBalanceMap != null)
                    && mResolvedInstrument != null) {
                UPIUtil.showUPINotEnabledDialog(this, "Group P2P Disabled", UPIUtil.getUPIGroupP2PSuspendedMsg(this));
            }

            else if(!UPIUtil.getUPIRequestEnabled(this) && TextUtils.equals(mAction, "UPIRequestMoney")) {
                UPIUtil.showUPINotEnabledDialog(this, "Request Money Disabled", "Request Money Disabled");
            }
            // The bank list is filled before the spinner adapter is created; refreshBankList
            // finishes the activity when no account exists.
            mBankList = new ArrayList<>();
            refreshBankList();

            mBottomView = findViewById(R.id.upi_bottom_view);
            // Only request mode gets an expiry field. It is prefilled with the configured maximum
            // and kept hidden, so mExpireAfter starts at the limit.
            if (TextUtils.equals(mOriginAction,"RequestMoney")) {
                mExpireAfterET = findViewById(R.id.upi_expire_after);
                mExpireAfterET.setOnFocusChangeListener(mExpireAfterFocusChangeListener);
                mExpireAfterET.setOnClickListener(mExpireAfterETClickListener);
                mExpireAfterET.setText(""+UPIUtil.getRequestExpiryTime(this));
                // skip(1) drops the value RxTextView emits at subscription, so only real edits
                // re-evaluate the action button.
                RxTextView.textChanges(mExpireAfterET)
                        .skip(1)
                        .subscribe(charSequence -> {
                            toggleActionButton(false);
                        });
                // The keyboard's Next action on the expiry field moves focus to the message field
                // and opens the keyboard there.
                RxTextView.editorActions(mExpireAfterET)
                        .subscribe(integer -> {
                            if(integer == EditorInfo.IME_ACTION_NEXT) {
                                mMessageET.requestFocus();
                                mInputMethodManager.showSoftInput(mMessageET, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                mExpireAfterLL = findViewById(R.id.upi_expire_after_ll);
                mExpireAfterLL.setVisibility(View.GONE);
                mExpireAfter = Integer.parseInt(mExpireAfterET.getText().toString());
            }
            mIconIV = findViewById(R.id.vpa_icon);
            mDotLoader = findViewById(R.id.loader_dot);

            mNewVPAET = findViewById(R.id.upi_vpa);
            mNewVPATIL = findViewById(R.id.upi_vpa_tl);
            mVpaNameTV = findViewById(R.id.vpa_name);
            mVpaTV = findViewById(R.id.vpa);
            // mVPAWatcher enables the action button whenever the VPA field has text.
            mNewVPAET.addTextChangedListener(mVPAWatcher);
            mNewVPAET.setFilters(new InputFilter[] { new Util.AllSmall()});
            // Pressing Done in the VPA field starts validation, and the event is consumed so the
            // keyboard's default handling does not run.
            mNewVPAET.setOnEditorActionListener((textView, i, keyEvent) -> {
                if(i == EditorInfo.IME_ACTION_DONE) {
                    mValidateVPAClickListener.onClick(textView);
                    return true;
                }
                return false;
            });
            mVPAValidIcon = findViewById(R.id.vpa_valid_icon);
            // The status icon doubles as a retry button; it only acts while mRetryVPAValidation is
            // set.
            mVPAValidIcon.setOnClickListener(mRetryVPAValidationClickListener);

            RxTextView.editorActions(mAmountET)
                    .subscribe(integer -> {
                        if(integer == EditorInfo.IME_ACTION_DONE) {
                            mInputMethodManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
                        }
                    });
            // The collect amount takes precedence over the launch amount when prefilling; the
            // cursor is moved to the end in both cases.
            if(mCollectTransaction!= null && mCollectTransaction.getAmount() != null && mCollectTransaction.getAmount() >= 1) {
                mAmountET.setText(mCollectTransaction.getAmount().toString());
                mAmountET.setSelection(mAmountET.getText().length());
            }
            else if(mAmount != 0) {
                mAmountET.setText(String.valueOf(mAmount));
                mAmountET.setSelection(mAmountET.getText().length());
            }
            mAmountET.setOnClickListener(mAmountETClickListener);
            // Keeps typed amounts to at most six digits before the decimal point and two after it;
            // see DecimalDigitsInputFilter.
            mAmountET.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(6,2)});
            mAmountET.setOnFocusChangeListener(mAmountFocusChangeListener);
            mAmountET.setOnTouchListener(mAmountTouchListener);
            // Every edit re-runs toggleActionButton, which re-parses the amount into mAmount and
            // greys the button when the amount is out of range.
            RxTextView.textChanges(mAmountET)
                .skip(1)
                .subscribe(charSequence -> {
                    toggleActionButton(false);
                });
            mBottomContainer = findViewById(R.id.upi_bottom_container);

            mUPIAccountContainer = findViewById(R.id.upi_account_container);
            mUPIAccountRV = findViewById(R.id.upi_account_list);
            mAccountAdapter = UPIAccountAdapter.getArrayAdapter(this, mBankList);
            mUPIAccountRV.setAdapter(mAccountAdapter);
            // Selects the account refreshBankList chose, which sits first in the list unless it
            // was taken from the full account list.
            mUPIAccountRV.setSelection(mBankList.indexOf(mAccount));
            mUPIAccountRV.setOnItemSelectedListener(mBankSelectedListener);

            mDivider = findViewById(R.id.upi_divider_m1);
            mTopView = findViewById(R.id.upi_top_view);

            // For payments from an account without a PIN, the server's account list is checked in
            // the background in case a PIN has since been set.
            if (mAccount != null && !mAccount.isMPINSet()) {
                if (!TextUtils.equals(mAction, "UPIRequestMoney")) {
                    checkLatestAccountSettings();
                }
            }

            // processAction needs the views and mResolvedInstrument above to be set, because
            // showPrePaymentView uses both.
            processAction();
            sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void showAppUpdateAlertDialog() {

        String upiAppUpgradeTitle = getString(R.string.upi_app_update_req);
        String upiAppUpgradeAction = getString(R.string.upi_app_update_req_button);
        // Uses the remotely configured update message when present, otherwise the update-required
        // title string.
        String upiAppUpdateMsg = !TextUtils.isEmpty(UPIStrings.get(this, "upi_app_update_req_message")) ?
                UPIStrings.get(this, "upi_app_update_req_message") : upiAppUpgradeTitle;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppTheme_Modal_DialogTheme_Alert);
        dialogBuilder.setTitle(upiAppUpgradeAction)
                .setMessage(upiAppUpdateMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.sure, (dialog1, which) -> {
                    Util.updateApp(this);
                    finish();
                })
                .setNegativeButton(R.string.ok, (dialog1, which) -> finish());

        // A dialog is not shown on an activity that is already finishing, for example when an
        // earlier gate has ended it.
        if(!isFinishing()) {
            dialogBuilder.show();
        }
    }

    private void setAmount(Double amount) {
        // Values under 1 collapse to 0, which the validators then reject as an empty amount.
        // Example: 0.75 becomes 0.0, while 1.0 stays 1.0.
        mAmount = amount < 1 ? 0.0D : amount;
    }

    private void processAction() {
        // Sets the mode, title, account-spinner visibility and button label for the intent action,
        // then lays out the counterparty; actions other than the three known ones leave the mode
        // at its default.
        Log.p(TAG, "Action " + mAction);
        if (TextUtils.equals(mAction, "UPIRequestMoney")) {
            mLaunchMode = 3;

            mTitleTV.setText("Request");
            mUPIAccountContainer.setVisibility(View.GONE);
            showPrePaymentView();
            mBottomActionTV.setText(getString(R.string.upi_request_money));
        } else if (TextUtils.equals(mAction, "UPISendMoney") || TextUtils.equals(mAction, "com.garvanix.upisdk.UPI_SEND_MONEY")) {
            mLaunchMode = 2;

            mTitleTV.setText("Pay");
            mUPIAccountContainer.setVisibility(View.VISIBLE);
            showPrePaymentView();
            mBottomActionTV.setText(getString(R.string.upi_send_money));
        }
    }

    /*
     * Both Send and Request money use this method
     */
    private void showPrePaymentView() {

        // A fresh payment with an empty amount starts with the button disabled, so nothing can be
        // sent before an amount is entered.
        if (mCollectTransaction == null && TextUtils.equals(mOriginAction,"SendMoney") &&
                TextUtils.isEmpty(mAmountET.getText().toString())){
            mBottomActionRL.setBackgroundResource(R.drawable.bg_strong_grey_btn);
            mBottomActionRL.setEnabled(false);
        }

        mVpaNameTV.setVisibility(View.VISIBLE);
        mVpaTV.setVisibility(View.VISIBLE);

        Log.p(TAG, "mResolvedInstrument " + mResolvedInstrument +" mCollectTransaction : "+mCollectTransaction);
        // Every later branch reads the instrument, so a missing instrument (for example an unknown
        // collect UUID with no other receiver) closes the screen.
        if (mResolvedInstrument == null) {
            Toast.makeText(this, "Request not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // VPA payees have three cases: an incoming request to the user is trusted as is; an
        // unconfirmed VPA is shown raw with a generated emoji thumbnail and sent to
        // validateNewVPA; otherwise the stored name is shown and the amount section opens.
        if(!TextUtils.isEmpty(mResolvedInstrument.getVpa())) {
            if (mCollectTransaction != null && mCollectTransaction.isUPICollectToMe()) {
                mIsInstrumentValid = true;
                // The receiver name from the transaction replaces the instrument's name when
                // present; otherwise the VPA itself is shown as the name.
                if (!TextUtils.isEmpty(mCollectTransaction.getReceiverName())) {
                    mResolvedInstrument.setVpaName(mCollectTransaction.getReceiverName());
                    mVpaNameTV.setText(Util.toCamelCaseName(mCollectTransaction.getReceiverName()));
                    mVpaTV.setText(mResolvedInstrument.getVpa());
                } else {
                    mVpaNameTV.setText(mResolvedInstrument.getVpa());
                    mVpaTV.setText(null);
                }
            } else if (mValidateVPA) {
                mVpaNameTV.setText(mResolvedInstrument.getVpa());
                mVpaTV.setText(null);

                // The thumbnail colour is picked from the VPA length and the emoji from its first
                // code point.
                mResolvedInstrument.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(this,
                        WalnutResourceFactory.getRandomColor(this, mResolvedInstrument.getVpa().length()),
                        mResolvedInstrument.getVpa().codePointAt(0));
                // The button stays disabled until validation succeeds.
                mBottomActionRL.setEnabled(false);
                validateNewVPA(mResolvedInstrument.getVpa());
            } else {
                mIsInstrumentValid = true;
                mNewVPATIL.setVisibility(View.GONE);
                mVpaNameTV.setText(Util.toCamelCaseName(mResolvedInstrument.getVpaName()));
                mVpaTV.setText(mResolvedInstrument.getVpa());
                mResolvedInstrument.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(this,
                        WalnutResourceFactory.getRandomColor(this, mResolvedInstrument.getVpaName().length()),
                        mResolvedInstrument.getVpaName().codePointAt(0));

                mDivider.setVisibility(View.VISIBLE);
                mBottomView.setVisibility(View.VISIBLE);

                // When the account already has a PIN, or the screen is not a payment, focus goes
                // to the amount field; otherwise the set-PIN sheet opens at once.
                if(mAccount == null || mAccount.isMPINSet() || !TextUtils.equals(mOriginAction, "SendMoney")) {
                    mAmountET.requestFocus();
                } else {
                    mWalnutBottomSheet = WalnutBottomSheet.make(mMainContainer, getBottomSheetView()).onShow();
                }
            }
        }
        else if(!TextUtils.isEmpty(mResolvedInstrument.getAccountNumber())) {
            // Bank-account payees need no VPA validation, so they are marked valid at once;
            // without a holder name, the label falls back to the account number.
            mNewVPATIL.setVisibility(View.GONE);
            if(TextUtils.isEmpty(mResolvedInstrument.getName())) {
                mVpaNameTV.setText("To Bank Account No " + mResolvedInstrument.getAccountNumber());
                mVpaTV.setText(null);
                mResolvedInstrument.thumbnail = WalnutResourceFactory.getFilledDrawable(this, R.drawable.ic_bank,
                        WalnutResourceFactory.getRandomColor(this, mResolvedInstrument.getAccountNumber().length()));
            } else {
                mVpaNameTV.setText(Util.toCamelCaseName(mResolvedInstrument.getName()));
                mVpaTV.setText("Bank Account No " + mResolvedInstrument.getAccountNumber());
                mResolvedInstrument.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(this,
                        WalnutResourceFactory.getRandomColor(this, mResolvedInstrument.getName().length()),
                        mResolvedInstrument.getName().codePointAt(0));
            }
            mIsInstrumentValid = true;
            mBottomView.setVisibility(View.VISIBLE);

            // Same PIN check as the VPA branch: a payment from an account without a PIN opens the
            // set-PIN sheet.
            if(mAccount != null && !mAccount.isMPINSet() && TextUtils.equals(mOriginAction, "SendMoney")) {
                mWalnutBottomSheet = WalnutBottomSheet.make(mMainContainer, getBottomSheetView()).onShow();
            }
        }
        // Keeps the payee VPA for logging in upiPay; for bank payees it holds whatever VPA the
        // instrument carries.
        mPayeeVPA = mResolvedInstrument.getVpa();
    }

    private String getVpaName(UPIResponse response) {
        // Extracts the masked holder name from a validation response whose data reads
        // "SUCCESS,<field>", accepting either "Mask Name=" or "maskName=" as the field prefix.
        // Example: "SUCCESS,maskName=A B" gives "A B". Anything else, including a response that is
        // not a full success, returns null, which validateNewVPA treats as a failed validation.
        Log.p(TAG, "validateVPA >>>> Response >>>> " + response.toPrettyString());

        String vpaName = null;
        if (response.isTrueSuccess()) {
            Log.p(TAG, "response.getData() [" + response.getData() + "]");
            if (response.getData().startsWith("SUCCESS")) {
                String[] split = response.getData().split(",");
                if (split.length >= 2) {
                    if (split[1] != null && split[1].startsWith("Mask Name=")) {
                        vpaName = split[1].substring(10);
                    } else if (split[1] != null && split[1].startsWith("maskName=")) {
                        vpaName = split[1].substring(9);
                    }
                }
            }
        }
        return vpaName;
    }

    private void doneExpireAfterEditing() {
        // Runs when the expiry field loses focus; only acts while its row is visible. Empty or
        // unparsable text becomes 0.
        if (mExpireAfterLL.getVisibility() == View.VISIBLE) {
            mInputMethodManager.hideSoftInputFromWindow(mExpireAfterET.getWindowToken(), 0);
            try {
                if(!TextUtils.isEmpty(mExpireAfterET.getText().toString())) {
                    mExpireAfter = Integer.parseInt(mExpireAfterET.getText().toString());
                }
                else {
                    mExpireAfter = 0;
                }
            } catch (NumberFormatException e) {
                mExpireAfter = 0;
            }

            // Accepts 1 up to mExpireAfterLimit inclusive. Example: with a limit of 30, both 0 and
            // 31 show the error and move the cursor to the end.
            if (mExpireAfter > 0 && !(mExpireAfter > mExpireAfterLimit)) {
                mExpireAfterET.setError(null);
            } else {
                mExpireAfterET.setError("Enter valid expiry");
                mExpireAfterET.setSelection(mExpireAfterET.getText().length());
            }
        }
    }

    private void doneAmountEditing(){
        // Runs when the amount field loses focus: parses the text into mAmount and flags an
        // out-of-range value. On a parse failure mAmount keeps its old value unless the text is
        // empty.
        mInputMethodManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
        try {
            setAmount(Double.parseDouble(mAmountET.getText().toString()));
        } catch (Exception e) {
            if(TextUtils.isEmpty(mAmountET.getText().toString())) {
                mAmount = 0;
            }
        }


        if (!Util.isAmountSame(mAmount, 0) && !Util.isAmountGreater(mAmount, mMaxLimit) &&
                !Util.isAmountLesser(mAmount, mMinLimit)) {
            mAmountET.setError(null);
        } else {
            // The message is checked in a fixed order: empty text, then above the upper bound,
            // then below the lower bound; the generic message remains only when none of these
            // applies. Bounds are shown cast to int, so a 99.5 limit prints as 99.
            String error = "<font color=\"" + ContextCompat.getColor(this, R.color.error_red) + "\">Payment amount invalid!</font>";
            if (mAmountET != null && TextUtils.isEmpty(mAmountET.getText().toString())) {
                error = "Enter valid amount";
            } else if (Util.isAmountGreater(mAmount, mMaxLimit)) {
                error = "<font color=\"" + getResources().getColor(R.color.error_red) + "\">Amount cannot be greater than ₹" + (int) mMaxLimit + "</font>";
            } else if (Util.isAmountLesser(mAmount, mMinLimit)) {
                error = "<font color=\"" + getResources().getColor(R.color.error_red) + "\">Amount cannot be less than ₹" + (int) mMinLimit + "</font>";
            }
            mAmountET.setError(Html.fromHtml(error));
            mAmountET.setSelection(mAmountET.getText().length());
            mAmountET.requestFocus();
        }
    }

    private void switchFromPayToSetPin(boolean pinStatus) {
        // Switches the bottom label between the set-PIN prompt and the pay label; called when the
        // selected account changes or its PIN state is refreshed.
        if (pinStatus) {
            mBottomActionTV.setText("Set UPI pin");
        } else {
            mBottomActionTV.setText(getString(R.string.upi_send_money));
        }
    }

    private boolean validateExpireAfter(EditText editText, long amount) {
        // Only checks the expiry in request mode; elsewhere it returns true, so the pay flow can
        // pass a null field and a 0 expiry.
        if (TextUtils.equals(mOriginAction, "RequestMoney") &&
                (Util.isAmountSame(amount, 0) || Util.isAmountGreater(amount, mExpireAfterLimit) ||
                        Util.isAmountLesser(amount, mExpireAfterMinLimit))) {

            String error = "<font color=\"" + ContextCompat.getColor(this, R.color.error_red) + "\">Payment amount invalid!</font>";
            if (editText != null && TextUtils.isEmpty(editText.getText().toString())) {
                error = "Enter valid amount";
            } else if (Util.isAmountGreater(amount, mExpireAfterLimit)) {
                error = "<font color=\"" + getResources().getColor(R.color.error_red) + "\">Expire After cannot be greater than ₹" + (int) mExpireAfterLimit + "</font>";
            } else if (Util.isAmountLesser(amount, mExpireAfterMinLimit)) {
                error = "<font color=\"" + getResources().getColor(R.color.error_red) + "\">Expire After cannot be less than ₹" + (int) mExpireAfterMinLimit + "</font>";
            }
            // Sets the error on the given field; callers in request mode pass the expiry field,
            // which onCreate creates for RequestMoney.
            editText.setError(Html.fromHtml(error));

            return false;
        }
        return true;
    }

    private boolean validateAmount(EditText editText, double amount) {
        // Rejects 0, values above mMaxLimit and values below mMinLimit, choosing the message in
        // the same order as doneAmountEditing. Example: with bounds 100 to 500, an amount of 50
        // yields the "less than ₹100" message.
        if (Util.isAmountSame(amount, 0) || Util.isAmountGreater(amount, mMaxLimit) ||
                Util.isAmountLesser(amount, mMinLimit)) {

            String error = "<font color=\"" + ContextCompat.getColor(this, R.color.error_red) + "\">Payment amount invalid!</font>";
            if (editText != null && TextUtils.isEmpty(editText.getText().toString())) {
                error = "Enter valid amount";
            } else if (Util.isAmountGreater(amount, mMaxLimit)) {
                error = "<font color=\"" + getResources().getColor(R.color.error_red) + "\">Amount cannot be greater than ₹" + (int) mMaxLimit + "</font>";
            } else if (Util.isAmountLesser(amount, mMinLimit)) {
                error = "<font color=\"" + getResources().getColor(R.color.error_red) + "\">Amount cannot be less than ₹" + (int) mMinLimit + "</font>";
            }

            // When paying a collect request the amount field may be locked, so the error is also
            // shown as a toast.
            if(mCollectTransaction != null){
                Toast.makeText(this, Html.fromHtml(error), Toast.LENGTH_SHORT).show();
            }
            editText.setError(Html.fromHtml(error));

            // Focus is only moved to the field while the amount section is on screen.
            if(mBottomView != null && mBottomView.getVisibility() == View.VISIBLE) {
                editText.requestFocus();
            }
            return false;
        }
        return true;
    }

    private boolean isAmountValid(String amountString) {
        // Besides returning the verdict, this stores the parsed amount in mAmount, so
        // toggleActionButton keeps mAmount in step with the field text.
        try {
            setAmount(Double.parseDouble(amountString));
        } catch (NumberFormatException e) {
            // Unparsable text gets an error unless the field is empty, so clearing the field does
            // not flash an error.
            if (amountString.length() != 0) {
                mAmountET.setError("Enter valid amount");
            }
            return false;
        }
        if (!Util.isAmountSame(mAmount, 0) &&
                !Util.isAmountGreater(mAmount, mMaxLimit) &&
                !Util.isAmountLesser(mAmount, mMinLimit)) {
            return true;
        } else {

            String error = "<font color=\"" + ContextCompat.getColor(this, R.color.error_red) + "\">Payment amount invalid!</font>";
            if (mAmountET != null && TextUtils.isEmpty(mAmountET.getText().toString())) {
                error = "Enter valid amount";
            } else if (Util.isAmountGreater(mAmount, mMaxLimit)) {
                error = "<font color=\"" + getResources().getColor(R.color.error_red) + "\">Amount cannot be greater than ₹" + (int) mMaxLimit + "</font>";
            } else if (Util.isAmountLesser(mAmount, mMinLimit)) {
                error = "<font color=\"" + getResources().getColor(R.color.error_red) + "\">Amount cannot be less than ₹" + (int) mMinLimit + "</font>";
            }

            mAmountET.setError(Html.fromHtml(error));
            mAmountET.setSelection(mAmountET.getText().length());
            return false;
        }
    }

    private boolean isExpiryValid(String amountString) {
        // Parses the expiry into mExpireAfter and, in request mode, requires 1 up to
        // mExpireAfterLimit; any failure sets the same field error.
        try{
            mExpireAfter = Long.parseLong(amountString);
        } catch (NumberFormatException e) {
            mExpireAfterET.setError("Enter valid expiry");
            return false;
        }
        if (TextUtils.equals(mOriginAction, "RequestMoney") &&
                (Util.isAmountSame(mExpireAfter, 0) || Util.isAmountGreater(mExpireAfter, mExpireAfterLimit) ||
                        Util.isAmountLesser(mExpireAfter, mExpireAfterMinLimit))) {
            mExpireAfterET.setError("Enter valid expiry");
            return false;
        }
        return true;
    }

    final void showSimAlertDialog() {
        // Shown when no SIM is present. Cancel clears the in-progress flag; Retry starts phone
        // verification with request code 4568 in pay mode or 4569 in request mode, which
        // onActivityResult handles.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Modal_DialogTheme_Alert);
        builder.setTitle("SIM not present")
                .setMessage(getString(R.string.upi_sim_missing_message, UPIUtil.getUPIVerifiedPhoneNumber(this)))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (dialogInterface, j) -> {
                    mSendMoneyInProgress = false;
                    dialogInterface.dismiss();
                })
                .setPositiveButton(R.string.retry, (dialog, which) -> {
                    if(mLaunchMode == 2) {
                        startActivityForResult(UPIRegistrationActivity.launchIntentForVerifyAccount(UPIPrePaymentActivity.this),
                                4568);
                    }
                    else if (mLaunchMode == 3) {
                        startActivityForResult(UPIRegistrationActivity.launchIntentForVerifyAccount(UPIPrePaymentActivity.this),
                                4569);
                    }
                });
        if(!isFinishing()) {
            builder.show();
        }
    }

    public void pay(UPIAccount _account, UPIInstrument _resolvedInstrument, double _amount, String _note) {
        // Without registration the payment is abandoned with a toast. Otherwise the phone-state
        // permission is checked first, and upiPay only runs when it is granted and a SIM is
        // present.
        if (!UPIUtil.isUPIRegistrationComplete(this)) {
            Log.p(TAG, "UPI not on-boarded");
            Toast.makeText(this, "Session Invalidated - Please OnBoard Again", Toast.LENGTH_SHORT).show();
            mSendMoneyInProgress = false;
            return;
        }
        // The returned listener is stored so onRequestPermissionsResult can pass system results
        // back to this permission request.
        mPhoneStatePermissionResultListener = PhoneStatePermissionModel.getInstance()
                .checkPhoneStatePermission(this, getResources().getString(R.string.permission_phone_state_message),
                        new PhoneStatePermissionModel.PermissionsGrantedListener() {
                            @Override
                            public void OnPermissionsGranted() {
                                if (SimUtil.isSimPresent(UPIPrePaymentActivity.this)) {
                                    upiPay(_account, _resolvedInstrument, _amount, _note);

                                } else {
                                    Log.p(TAG, "No sim present");
                                    showSimAlertDialog();
                                }
                            }

                            @Override
                            public void OnPermissionsDenied() {
                                Log.p(TAG, "Phone state permission denied");
                                mSendMoneyInProgress = false;
                                Toast.makeText(UPIPrePaymentActivity.this, "Operation can not be performed without phone state permission", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void OnPermissionsDeniedForever() {
                                // When the permission has been permanently denied, the user is
                                // pointed to the app settings instead.
                                mSendMoneyInProgress = false;
                                showPhoneStatePermissionDeniedDialog();
                            }
                        });
    }


    final void upiPay(UPIAccount account, UPIInstrument resolvedInstrument, double amount, String note) {
        // Refuses to pay an instrument that has not been validated, clearing the in-progress flag
        // so the user can try again.
        if (!mIsInstrumentValid) {
            Log.p(TAG, "VPA Not valid");
            Toast.makeText(this, "VPA not valid", Toast.LENGTH_SHORT).show();
            mSendMoneyInProgress = false;
            return;
        }

        Log.p(TAG, "account " + account + " mNote " + mNote);

        // A payment against a collect transaction reuses that transaction's UUID as the
        // transaction id; otherwise a new sequence number is drawn.
        if (mCollectTransaction != null && !TextUtils.isEmpty(mCollectTransaction.getUUID())) {
            mTxnSeqNo = mCollectTransaction.getUUID();
        } else {
            mTxnSeqNo = UPIUtil.getNextSeqNo(this);
        }

        String token = UPIUtil.getToken(this);
        CredentialsBuilder builder = new CredentialsBuilder(UPIUtil.getDeviceId(this), UPIUtil.getAppId(this),
                UPIUtil.getUPIVerifiedPhoneNumberStripped(this));

        // Uses the account's PIN/MPIN credential description when one is listed; otherwise it
        // falls back to a numeric PIN of length 4.
        CredsAllowed.Creds credentialToUse = null;
        if (account.getCredsAllowed() != null) {
            for (CredsAllowed.Creds creds : account.getCredsAllowed()) {
                if (TextUtils.equals(creds.getType(), CredsAllowed.Creds.TYPE_PIN) &&
                        TextUtils.equals(creds.getSubtype(), CredsAllowed.Creds.SUBTYPE_MPIN)) {
                    credentialToUse = creds;
                    break;
                }
            }
        }
        if (credentialToUse == null) {
            credentialToUse = new CredsAllowed.Creds(CredsAllowed.Creds.TYPE_PIN, CredsAllowed.Creds.SUBTYPE_MPIN, "Numeric", "4");
        }
        Log.p(TAG, "mpin creds " + credentialToUse);

        mNote = note;
        // An empty note is sent as "UPI".
        if (TextUtils.isEmpty(mNote)) mNote = "UPI";

        // The reference id defaults to the transaction id, and the reference URL to the configured
        // one; an SDK request's own values win when non-empty.
        String refId = mTxnSeqNo;
        if (mCollectRequestTxn != null) {
            if(!TextUtils.isEmpty(mCollectRequestTxn.getTxnRefId())) {
                refId = mCollectRequestTxn.getTxnRefId();
            }
        }
        String refUrl = UPIUtil.getRefUrl(this);
        if (mCollectRequestTxn != null ) {
            if(!TextUtils.isEmpty(mCollectRequestTxn.getUrl())) {
                refUrl = mCollectRequestTxn.getUrl();
            }
        }

        // The payer VPA comes from the collect transaction when it names one, otherwise from the
        // user's default VPA.
        String payerVpa;
        if(mCollectTransaction != null ){
            if(!TextUtils.isEmpty(mCollectTransaction.getUPIPayerVpa())){
                payerVpa = mCollectTransaction.getUPIPayerVpa();
            } else {
                payerVpa = mVpa.getVirtualAddress();
            }
        } else {
            payerVpa = mVpa.getVirtualAddress();
        }

        Configuration configuration = new Configuration(account.getAccountProvider().toUpperCase(), "false");
        // The amount is sent with two decimals, so 150.5 becomes "150.50". Bank-account payees are
        // addressed as account number, "@", IFSC and ".ifsc.npci"; the payee name prefers the VPA
        // name over the account holder name.
        builder.addCreds(credentialToUse.getType(), credentialToUse.getSubtype(), credentialToUse.getdType(), credentialToUse.getdLength())
                .addKey(UPIUtil.getKey(this))
                .addToken(token)
                .addTxnId(mTxnSeqNo)
                .addConfigs(configuration)
                .addTxnAmount(String.format("%.2f", amount))
                .addVPAs(payerVpa, resolvedInstrument.isBankAccount() ?
                        resolvedInstrument.getAccountNumber() + "@" + resolvedInstrument.getAccountIFSC() + ".ifsc.npci" : resolvedInstrument.getVpa())
                .addPayInfo("payeeName", resolvedInstrument.getVpaName() != null ? resolvedInstrument.getVpaName() : resolvedInstrument.getName())
                .addPayInfo("note", mNote)
                .addPayInfo("refId", refId)
                .addPayInfo("refUrl", refUrl)
                .addPayInfo("account", account.getAccountProvider() + account.getLastNDigitsOfAccount(4))
                .setResultReceiver(new UPIResultReceiver() {
                    @Override
                    public void OnResult(String txnId, String statusCode, String mpin, String salt, String encMpin, String encPIN) {
                        if (mpin != null) {
                            String channelCode = UPIUtil.getChannelCode(UPIPrePaymentActivity.this);
                            String mobile = UPIUtil.getUPIVerifiedPhoneNumberStripped(UPIPrePaymentActivity.this);

                            Log.p(TAG,
                                    "mDeviceId " + UPIUtil.getDeviceId(UPIPrePaymentActivity.this) +
                                            " mMobile " + mobile +
                                            " txnId " + mTxnSeqNo +
                                            " mChannelCode " + channelCode +
                                            " provider.getId() " + account.getAccountProviderId() +
                                            " account.getIfsc() " + account.getIfsc() +
                                            " account.getAccount() " + account.getAccount() +
                                            " mPayeeVPA " + mPayeeVPA +
                                            " mPayerVPA " + payerVpa +
                                            " txnAmount " + amount +
                                            " note " + mNote);
                            // For collect payments, mTxnSeqNo is replaced by a fresh sequence
                            // number here, after the credentials were built with the collect UUID.
                            if(mCollectTransaction != null) {
                                mTxnSeqNo = UPIUtil.getNextSeqNo(UPIPrePaymentActivity.this);
                            }

                            // The transaction is saved before the payment service starts, so the
                            // details screen can load it by UUID.
                            mPaymentTransaction = savePrePaymentTransaction(account, mTxnSeqNo, resolvedInstrument, amount, mNote);
                            Log.p(TAG, "saved pay request = " + mPaymentTransaction);

                            // Copies the merchant flags from the saved transaction, marks the
                            // payee confirmed and persists it; the returned instrument replaces
                            // the field.
                            mResolvedInstrument.setIsOfflineMerchant(mPaymentTransaction.isOfflineMerchant());
                            mResolvedInstrument.setIsMerchant(mPaymentTransaction.isPayeeMerchant());
                            mResolvedInstrument.setIsVerifiedMerchant(mPaymentTransaction.isPayeeVerifiedMerchant());
                            mResolvedInstrument.setIsConfirmed(true);
                            mResolvedInstrument.setModifiedCnt(1);
                            mResolvedInstrument = mDBHelper.addOrUpdateInstrument(mResolvedInstrument);

                            if(mShouldUpdateInstrumentUsage) {
                                //Need to update last used field.
                                mDBHelper.updateUPIInstrumentUsed(mResolvedInstrument);
                            }

                            syncInstruments();

                            // Group-linked payments also start a payment sync.
                            if(mPaymentTransaction.getWalnutSplitTxnMap() != null || mGroupBalances != null) {
                                PaymentService.startServiceToSyncPayments(UPIPrePaymentActivity.this, TAG, false);
                            }

                            // The pay-type analytics label is picked in priority order: merchant,
                            // SDK request, collect transaction, bank account, then plain VPA. The
                            // amount is rounded to a whole number.
                            WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Initiated", 1);
                            if(mPaymentTransaction.isPayeeMerchant()) {
                                WalnutApp.getInstance().sendAppStatsHit("UPIPayType", "PayToMerchant", Math.round(mPaymentTransaction.getAmount()));
                            }
                            else if(mCollectRequestTxn != null ) {
                                WalnutApp.getInstance().sendAppStatsHit("UPIPayType", "PayToIntent", Math.round(mPaymentTransaction.getAmount()));
                            }
                            else if(mCollectTransaction != null) {
                                WalnutApp.getInstance().sendAppStatsHit("UPIPayType", "PayToCollect", Math.round(mPaymentTransaction.getAmount()));
                            } else if (mResolvedInstrument.isBankAccount()) {
                                WalnutApp.getInstance().sendAppStatsHit("UPIPayType", "PayToBank", Math.round(mPaymentTransaction.getAmount()));
                            } else {
                                WalnutApp.getInstance().sendAppStatsHit("UPIPayType", "PayToVPA", Math.round(mPaymentTransaction.getAmount()));
                            }

                            // Hands the saved transaction and the captured PIN data to the
                            // background payment service.
                            UPIPaymentService.startServiceToSendUPIPayments(UPIPrePaymentActivity.this, mPaymentTransaction, mpin);

                            // Start Details Activity
                            int activityRequestCode = 4537;
                            // SDK requests use request code 5555, so onActivityResult can report
                            // the outcome back to the caller; other payments use 4537.
                            if(mCollectRequestTxn != null) {
                                activityRequestCode = 5555;
                            }

                            // The flag passed to the details screen is true only for SDK requests
                            // that are not QR payments.
                            Intent paymentDetailIntent = UPIPaymentDetailsActivity.launchIntent(UPIPrePaymentActivity.this, mCollectRequestTxn != null && !mCollectRequestTxn.isQRPayment(),
                                    mPaymentTransaction.getUUID());
                            // For collect requests from merchants, the details screen is asked to
                            // navigate back on its own.
                            if(mCollectTransaction != null && (mCollectTransaction.isPayeeMerchant() || mCollectTransaction.isPayeeVerifiedMerchant())){
                                paymentDetailIntent.putExtra("isAutoNavBack",true);
                            }

                            startActivityForResult(paymentDetailIntent, activityRequestCode);
                            mSendMoneyInProgress = false;
                        } else {
                            // A user abort and an unreadable PIN are only logged; either way the
                            // user can press pay again.
                            if (TextUtils.equals(statusCode, "USER_ABORTED")) {
                                Log.p(TAG, "Aborted by user");
                            } else {
                                Log.p(TAG, "UPI PIN Could not be parsed");
                            }
                            mSendMoneyInProgress = false;
                        }
                    }
                })
                .build(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards permission results to the listener from the most recent pay or collect call, if
        // any.
        if (mPhoneStatePermissionResultListener != null) {
            mPhoneStatePermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void collect(UPIAccount _account, UPIInstrument _resolvedInstrument, double _amount, String _note) {

        mPhoneStatePermissionResultListener=PhoneStatePermissionModel.getInstance()
                .checkPhoneStatePermission(this, getResources().getString(R.string.permission_phone_state_message),
                        new PhoneStatePermissionModel.PermissionsGrantedListener() {
                            @Override
                            public void OnPermissionsGranted() {
                                if (SimUtil.isSimPresent(UPIPrePaymentActivity.this)) {
                                    upiCollect(_account, _resolvedInstrument, _amount, _note);
                                }else {
                                    Log.p(TAG, "No sim present");
                                    showSimAlertDialog();
                                }
                            }

                            @Override
                            public void OnPermissionsDenied() {
                                Log.p(TAG, "Phone state permission denied");
                                Toast.makeText(UPIPrePaymentActivity.this, "Operation can not be performed without phone state permission", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void OnPermissionsDeniedForever() {
                                showPhoneStatePermissionDeniedDialog();
                            }
                        });
    }

    final void showPhoneStatePermissionDeniedDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Modal_DialogTheme_Alert);
        builder.setTitle("Request for phone state Permission");
        builder.setMessage(getString(R.string.permission_phone_state_denied_message));
        builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                //Open the specific App Info page:
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens this app's details page in system settings, falling back to the general
                // settings screen when that page cannot be resolved.
                intent.setData(Uri.fromParts("package", UPIPrePaymentActivity.this.getPackageName(), null));
                if (UPIPrePaymentActivity.this.getPackageManager().resolveActivity(intent, 0) != null) {  // specific to Setting activity
                    UPIPrePaymentActivity.this.startActivity(intent);
                } else {  // Generic setting page
                    intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    if (UPIPrePaymentActivity.this.getPackageManager().resolveActivity(intent, 0) != null) {
                        UPIPrePaymentActivity.this.startActivity(intent);
                    }
                }
            }
        })
                .setNegativeButton(R.string.not_now, null)
                .setCancelable(false);
        builder.show();
    }


    private void upiCollect(UPIAccount account, UPIInstrument resolvedInstrument, double amount, String note) {
        // Sends a money request: rechecks registration and instrument validity, saves a request
        // transaction under a new sequence number, and starts the request service with the expiry.
        if (!UPIUtil.isUPIRegistrationComplete(this)) {
            Log.p(TAG, "UPI not on-boarded");
            Toast.makeText(UPIPrePaymentActivity.this, "Session Invalidated - Please OnBoard Again", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mIsInstrumentValid) {
            Log.p(TAG, "VPA Not valid");
            Toast.makeText(this, "VPA not valid", Toast.LENGTH_SHORT).show();
            return;
        }

        String seqNo = UPIUtil.getNextSeqNo(this);

        String expiryString = String.valueOf(mExpireAfter);
        String channelCode = UPIUtil.getChannelCode(this);
        String mobile = UPIUtil.getUPIVerifiedPhoneNumberStripped(this);

        Log.p(TAG,
                "mDeviceId " + UPIUtil.getDeviceId(this) +
                        " mMobile " + mobile +
                        " txnId " + seqNo +
                        " mChannelCode " + channelCode +
                        " provider.getId() " + account.getAccountProviderId() +
                        " account.getIfsc() " + account.getIfsc() +
                        " account.getAccount() " + account.getAccount() +
                        " mPayeeVPA " + resolvedInstrument.getVpa() +
                        " mPayerVPA " + mVpa.getVirtualAddress() +
                        " txnAmount " + amount +
                        " note " + mNote);

        mPaymentTransaction = savePreRequestTransaction(account, seqNo, resolvedInstrument, amount, note);
        Log.p(TAG, "saved collect request " + mPaymentTransaction.toString());

        // The requested-from instrument is marked confirmed and its usage is updated right away,
        // unlike the pay flow, which does this only after the PIN is captured.
        mResolvedInstrument.setIsConfirmed(true);
        mDBHelper.updateUPIInstrumentFlags(mResolvedInstrument);
        mDBHelper.updateUPIInstrumentUsed(mResolvedInstrument);

        // The expiry travels as plain text, e.g. mExpireAfter 30 becomes "30".
        UPIPaymentService.startServiceToRequestUPIPayments(this, mPaymentTransaction, expiryString);

        // Request code 4541 makes onActivityResult finish this screen with the details screen's
        // result on success.
        startActivityForResult(UPIPaymentDetailsActivity.launchIntent(UPIPrePaymentActivity.this, mPaymentTransaction.getUUID()), 4541);
    }

    private PaymentTransaction savePrePaymentTransaction(UPIAccount account, String seqNo, UPIInstrument instrument,
                                                                            double amount, String note) {
        if(mCollectTransaction == null) {

            PaymentTransaction txn = new PaymentTransaction();
            txn.setAmount(amount);
            txn.setStartTime(Calendar.getInstance().getTime().getTime());
            txn.setUPINote(note);
            txn.setUPISeqNo(seqNo);

            txn.setTxnType(PaymentTransaction.TYPE_PAY_FROM_ME);
            txn.setTxnStatus(PaymentTransaction.TXN_PULL_INITIATED);
            txn.setUUID(seqNo);
            txn.setSenderBank(account.getAccountProvider());
            txn.setUPIAccountUuid(account.getUUID());
            txn.setSenderLastDigits(account.getAccRefNumber());
            txn.setWalnutAccountUUID(account.getWalnutAccountUUID());
            txn.setUPIPayerVpa(mVpa.getVirtualAddress());
            txn.setSenderPhoneNo(UPIUtil.getUPIVerifiedPhoneNumber(this));

            txn.setUPIReceiverInstrumentUuid(instrument.getUUID());
            txn.setReceiverPhoneNo(instrument.getNumber());

            txn.setSenderName(account.getName());
            // Group payments split the amount across balances through updateGroupAdjustment and
            // keep only entries with a positive share, each under a new random split UUID.
            if(mGroupBalances != null) {
                ArrayList<PaymentTransaction.PaymentTxnToSplitTxnMap> splitInfo = new ArrayList<>();

                updateGroupAdjustment(amount);
                for ( GroupBalance groupBalance : mGroupBalances) {
                    if(groupBalance.amount > 0.0) {
                        PaymentTransaction.PaymentTxnToSplitTxnMap split = new PaymentTransaction.
                                PaymentTxnToSplitTxnMap(groupBalance.groupUUID, groupBalance.amount, groupBalance.balance
                                .getMFrom().number, groupBalance.balance.getMTo().number);
                        split.splitTxnUUID = UUID.randomUUID().toString();
                        splitInfo.add(split);
                        Log.p(TAG, "prepayment -> splitInfo being added" + split);
                    }
                }

                if(mResolvedInstrument.isBankAccount()) {
                    txn.setReceiverBank(instrument.getBankName());
                    txn.setReceiverLastDigits(instrument.getAccountNumber());
                    txn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_GRP_P2P_BANK_PAY);
                    txn.setReceiverName(instrument.getName());
                    txn.setUPIPayeeVPA(instrument.getAccountNumber() + "@" + instrument.getAccountIFSC() + ".ifsc.npci");
                } else {
                    txn.setUPIPayeeVPA(instrument.getVpa());
                    txn.setReceiverName(instrument.getVpaName());
                    txn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_GRP_P2P);
                }

                txn.setWalnutSplitTxnMap(splitInfo);
            } else if (mGroupBalanceMap != null) {
                txn.setWalnutSplitTxnMap(mGroupBalanceMap);

                if(mResolvedInstrument.isBankAccount()) {
                    txn.setReceiverBank(instrument.getBankName());
                    txn.setReceiverLastDigits(instrument.getAccountNumber());
                    txn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_GRP_P2P_BANK_PAY);
                    txn.setReceiverName(instrument.getName());
                    txn.setUPIPayeeVPA(instrument.getAccountNumber() + "@" + instrument.getAccountIFSC() + ".ifsc.npci");
                } else {
                    txn.setUPIPayeeVPA(instrument.getVpa());
                    txn.setReceiverName(instrument.getVpaName());
                    txn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_GRP_P2P);
                }
            }
            else {
                // A plain payment is a bank pay or a direct P2P payment, depending on the payee.
                if(mResolvedInstrument.isBankAccount()) {
                    txn.setReceiverBank(instrument.getBankName());
                    txn.setReceiverLastDigits(instrument.getAccountNumber());
                    txn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_BANK_PAY);
                    txn.setReceiverName(instrument.getName());
                    txn.setUPIPayeeVPA(instrument.getAccountNumber() + "@" + instrument.getAccountIFSC() + ".ifsc.npci");
                } else {
                    txn.setUPIPayeeVPA(instrument.getVpa());
                    txn.setReceiverName(instrument.getVpaName());
                    txn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_DIRECT_P2P);
                }
            }

            // Every new payment starts with the configured initial sender message and a modify
            // count of 1.
            txn.updateTxnMessage(UPIStrings.get(this, "upi_sender_payment_initial_message"), null);
            txn.setModifyCount(1);
            txn.setUPIExpireAfter(mExpireAfter);


            return mDBHelper.addOrUpdatePaymentTransaction(txn);
        }
        else{

            // Updates the collect transaction with the final amount and note. A stored request (no
            // SDK object) has its response cleared, gets a new sequence number and becomes a
            // collect-pay; an SDK request becomes a plain payment.
            mCollectTransaction.setRequestedAmount(amount);
            mCollectTransaction.setAmount(amount);
            mCollectTransaction.setUPINote(note);
            if(mCollectRequestTxn == null){
                mCollectTransaction.setUPIResponseCode("");
                mCollectTransaction.setUPIResponse("");
                mCollectTransaction.setUPISeqNo(UPIUtil.getNextSeqNo(this));
                mCollectTransaction.setTxnType(PaymentTransaction.TYPE_COLLECT_PAY_FROM_ME);
            }
            else {
                mCollectTransaction.setTxnType(PaymentTransaction.TYPE_PAY_FROM_ME);
            }
            mCollectTransaction.setStartTime(System.currentTimeMillis());

            mCollectTransaction.setSenderBank(account.getAccountProvider());
            mCollectTransaction.setUPIAccountUuid(account.getUUID());
            mCollectTransaction.setSenderLastDigits(account.getAccRefNumber());
            mCollectTransaction.setWalnutAccountUUID(account.getWalnutAccountUUID());
            // A payer VPA already set from the request is kept; only a missing one falls back to
            // the default VPA.
            if(mCollectTransaction.getUPIPayerVpa() == null) {
                mCollectTransaction.setUPIPayerVpa(mVpa.getVirtualAddress());
            }
            mCollectTransaction.setSenderPhoneNo(UPIUtil.getUPIVerifiedPhoneNumber(this));

            mCollectTransaction.setUPIReceiverInstrumentUuid(instrument.getUUID());
            mCollectTransaction.setUPIPayeeVPA(instrument.getVpa());
            mCollectTransaction.setReceiverPhoneNo(instrument.getNumber());
            if(instrument.isBankAccount()) {

                if(mCollectRequestTxn != null && mCollectRequestTxn.isQRPayment()){
                    mCollectTransaction.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_BANK_PAY_QR);
                } else {
                    mCollectTransaction.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_BANK_PAY);
                }
                mCollectTransaction.setReceiverName(instrument.getName());
                mCollectTransaction.setReceiverBank(TextUtils.isEmpty(instrument.getBankName()) ? instrument.getAccountIFSC() : instrument.getBankName());
                mCollectTransaction.setReceiverLastDigits(instrument.getAccountNumber());
                mCollectTransaction.setUPIPayeeVPA(instrument.getAccountNumber()+"@"+instrument.getAccountIFSC()+".ifsc.npci");
            }else {
                if(mCollectRequestTxn != null && mCollectRequestTxn.isQRPayment()){
                    mCollectTransaction.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_DIRECT_P2P_QR);
                } else {
                    mCollectTransaction.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_DIRECT_P2P);
                }
                mCollectTransaction.setReceiverName(instrument.getVpaName());
            }

            mCollectTransaction.setModifyCount(1);
            mCollectTransaction.setUPIExpireAfter(mExpireAfter);

            mCollectTransaction.setSenderName(account.getName());
            mCollectTransaction.updateTxnMessage(UPIStrings.get(this, "upi_sender_payment_initial_message"), null);
            return mDBHelper.addOrUpdatePaymentTransaction(mCollectTransaction);

        }
    }

    private void updateGroupAdjustment(Double amount) {
        // Distributes the payment across group balances. First, every balance owed to the user is
        // fully settled and added to the pot. Then balances the user owes are paid in list order
        // while the pot lasts. Example: paying 100 with one debt of 30 owed to the user, then user
        // debts of 80 and 70: the pot becomes 130, the 80 is paid in full (code 1, pot 50), and
        // the 70 gets 50 (code 2, pot 0).
        double receiveAmount = amount;
            if(mGroupBalances != null) {
                for (GroupBalance groupBalance : mGroupBalances) {
                    if (Otp.getSelf().equals(groupBalance.balance.getMTo())) {
                        //to us
                        groupBalance.insufficientOrExcessAmount = 1;
                        receiveAmount += groupBalance.balance.getAmount();
                        groupBalance.amount = groupBalance.balance.getAmount();
                    }
                }
                for (GroupBalance groupBalance : mGroupBalances) {
                    if (Otp.getSelf().equals(groupBalance.balance.getMFrom())) {
                        //from us
                        if (groupBalance.balance.getAmount() <= receiveAmount) {
                            groupBalance.insufficientOrExcessAmount = 1;
                            receiveAmount -= groupBalance.balance.getAmount();
                            groupBalance.amount = groupBalance.balance.getAmount();
                        } else {
                            if (receiveAmount > 0) {
                                groupBalance.amount = receiveAmount;
                                // A partly covered debt gets what is left of the pot with code 2;
                                // debts reached after the pot is empty get 0 with code 4.
                                groupBalance.insufficientOrExcessAmount = 2;
                            } else {
                                groupBalance.amount = 0.0;
                                groupBalance.insufficientOrExcessAmount = 4;
                            }
                            receiveAmount = 0;
                        }
                    }
                }
                // Any amount left over is added on top of the last list entry's full balance, with
                // code 3, whichever direction that entry runs.
                if (!Util.isAmountSame(receiveAmount, 0) && receiveAmount > 0 && mGroupBalances.size() > 0) {
                    //Send the excess to last person
                    GroupBalance lastGroupBalance = mGroupBalances.get(mGroupBalances.size() - 1);
                    lastGroupBalance.amount = lastGroupBalance.balance.getAmount() + receiveAmount;
                    lastGroupBalance.insufficientOrExcessAmount = 3;
                }
            }
    }
    private PaymentTransaction savePreRequestTransaction(UPIAccount account, String seqNo, UPIInstrument instrument,
                                                                            double amount, String note) {
        PaymentTransaction txn = new PaymentTransaction();
        txn.setAmount(amount);
        txn.setRequestedAmount(amount);
        txn.setStartTime(Calendar.getInstance().getTime().getTime());
        txn.setUPINote(TextUtils.isEmpty(note) ? "UPI" : note);
        txn.setUPISeqNo(seqNo);

        txn.setTxnType(PaymentTransaction.TYPE_COLLECT_FROM_ME);
        txn.setTxnStatus(PaymentTransaction.TXN_PULL_INITIATED);
        txn.setUUID(seqNo);
        txn.setUPIAccountUuid(account.getUUID());
        txn.setWalnutAccountUUID(account.getWalnutAccountUUID());
        txn.setUPIPayerVpa(instrument.getVpa());
        txn.setUPIPayeeVPA(mVpa.getVirtualAddress());
        txn.setSenderPhoneNo(instrument.getNumber());
        txn.setSenderName(instrument.getVpaName());

        txn.setReceiverName(account.getName());
        txn.setReceiverPhoneNo(UPIUtil.getUPIVerifiedPhoneNumber(this));

        txn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_DIRECT_P2P);
        txn.setReceiverBank(account.getAccountProvider());
        txn.setReceiverLastDigits(account.getAccount());
        txn.updateTxnMessage(UPIStrings.get(this, "upi_sender_request_initial_message"), null);

        txn.setUPISenderInstrumentUuid(instrument.getUUID());

        txn.setModifyCount(1);
        txn.setUPIExpireAfter(mExpireAfter);

        return mDBHelper.addOrUpdatePaymentTransaction(txn);
    }

    private class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // For (6,2) the pattern allows up to five digits, optionally followed by a point and
            // at most one digit, or a lone point. Because the check runs before the edit is
            // applied, one more character can always be added, giving at most six whole digits and
            // two decimals. Example: "12345" accepts a sixth digit, but "123456" rejects further
            // input.
            mPattern = Pattern.compile(
                    "[0-9]{0," + (digitsBeforeZero-1) + "}+((\\.[0-9]{0," + (digitsAfterZero-1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher matcher = mPattern.matcher(dest);
            // Returning "" drops the incoming characters; returning null keeps them unchanged.
            if (!matcher.matches())
                return "";
            return null;
        }
    }

    public void validateNewVPA(String validateVpa) {
        // Checks a VPA with the server and updates the screen from the result. Your own VPA is
        // refused locally without a server call, and the retry flag is left set so the next press
        // re-validates.
        mTitleTV.setText("Verifying BHIM UPI ID");
        if(UPIInstrument.isOwnVpa(mDBHelper, validateVpa)) {
            mIsInstrumentValid = false;
            mRetryVPAValidation = true;
            if(TextUtils.isEmpty(mNewVPAET.getText())) {
                mVpaNameTV.setVisibility(View.GONE);
                mNewVPAET.setText(validateVpa);
                mNewVPAET.requestFocus();
            }
            mNewVPAET.setError(getString(R.string.own_vpa));
            mNewVPATIL.setVisibility(View.VISIBLE);
            return;
        }

        // While the request runs, the loader shows, the amount section hides, the VPA field locks
        // and the button is disabled.
        mDotLoader.setVisibility(View.VISIBLE);
        mBottomView.setVisibility(View.GONE);
        if (mRetryVPAValidation) {
            mVPAValidIcon.setVisibility(View.GONE);
        }
        mNewVPAET.setEnabled(false);
        mRetryVPAValidation = false;
        mIsInstrumentValid = false;
        toggleActionButton(false);
        mIconIV.setImageDrawable(null);

        UPIApi.validateVPA(this, validateVpa)
                .subscribe(response -> {
                    mNewVPAET.setEnabled(true);
                    mDotLoader.setVisibility(View.GONE);

                    boolean isNewInstrument = false;
                    boolean toSkipTransition = false;
                    String vpaName = getVpaName(response);

                    // A null name means the response did not carry a masked name; that case
                    // changes nothing besides hiding the loader.
                    if (vpaName != null) {
                        mVPAValidIcon.setImageResource(R.drawable.ic_tick);
                        mIconIV.setImageResource(R.drawable.ic_vpa_with_background);

                        // A new instrument is created when none exists, and a re-validated
                        // unconfirmed one gets a new UUID. The amount section stays hidden
                        // (toSkipTransition) for a brand-new instrument outside SDK requests, and
                        // for an unconfirmed re-validated one.
                        if(mResolvedInstrument == null) {
                            mResolvedInstrument = new UPIInstrument();
                            mResolvedInstrument.setUUID(UUID.randomUUID().toString());
                            isNewInstrument = true;
                            if(mCollectRequestTxn == null) {
                                toSkipTransition = true;
                            }
                        }
                        else if(mValidateVPA) {
                            mResolvedInstrument.setUUID(UUID.randomUUID().toString());
                            isNewInstrument = true;
                            if(!mResolvedInstrument.isConfirmed()) {
                                toSkipTransition = true;
                            }
                        }

                        mResolvedInstrument.setVpaName(vpaName);
                        mResolvedInstrument.setVpa(validateVpa);
                        mResolvedInstrument.setUpdatedTime(System.currentTimeMillis());
                        mResolvedInstrument.setModifiedCnt(1);

                        // Merchant flags from the collect transaction are copied so the stored
                        // instrument keeps them.
                        if(mCollectTransaction != null) {
                            mResolvedInstrument.setIsVerifiedMerchant(mCollectTransaction.isPayeeVerifiedMerchant());
                            mResolvedInstrument.setIsMerchant(mCollectTransaction.isPayeeMerchant());
                            mResolvedInstrument.setIsOfflineMerchant(mCollectTransaction.isOfflineMerchant());
                        }

                        // The instrument returned by the database replaces the field, so later
                        // saves use the persisted copy.
                        mResolvedInstrument = mDBHelper.addOrUpdateInstrument(mResolvedInstrument);
                        syncInstruments();

                        mIsInstrumentValid = true;

                        if (TextUtils.equals(mOriginAction, "SendMoney")) {
                            mTitleTV.setText("Pay");
                        } else {
                            mTitleTV.setText("Request");
                        }

                        // When the amount section is skipped, the button reads "verify". Otherwise
                        // the section is shown, and the set-PIN sheet opens if the account lacks a
                        // PIN and no sheet is up yet.
                        if(toSkipTransition) {
                            mBottomActionTV.setText(getString(R.string.verify));
                            mBottomView.setVisibility(View.GONE);
                        }else {
                            mBottomView.setVisibility(View.VISIBLE);
                            if (null != mAccount && !mAccount.isMPINSet() && mWalnutBottomSheet == null) {
                                mWalnutBottomSheet = WalnutBottomSheet.make(mMainContainer,
                                        getBottomSheetView()).onShow();
                            }
                        }

                        if(mLaunchMode == 1) {
                            mValidateVPA = false;
                        }

                        // New instruments only refresh the name rows; an existing instrument
                        // switches to mode 2 or 3 and rebuilds the view through
                        // showPrePaymentView.
                        if(isNewInstrument) {
                            mNewVPATIL.setVisibility(View.GONE);
                            mVpaNameTV.setText(Util.toCamelCaseName(mResolvedInstrument.getVpaName()));
                            mVpaTV.setText(mResolvedInstrument.getVpa());
                            mVpaNameTV.setVisibility(View.VISIBLE);
                            mVpaTV.setVisibility(View.VISIBLE);
                            mDivider.setVisibility(View.VISIBLE);
                        }
                        else {
                            if (TextUtils.equals(mOriginAction, "SendMoney")) {
                                mLaunchMode = 2;
                                mUPIAccountContainer.setVisibility(View.VISIBLE);
                            }
                            else {
                                mLaunchMode = 3;
                                mUPIAccountContainer.setVisibility(View.GONE);
                            }
                            showPrePaymentView();
                        }

                        // Passing true enables the button regardless of the amount, so the user
                        // can move on to the next step.
                        toggleActionButton(true);
                    }
                }, throwable -> {
                    // Any failure leaves the instrument invalid and sets the retry flag, so the
                    // next bottom press validates again.
                    mNewVPAET.setEnabled(true);
                    mDotLoader.setVisibility(View.GONE);
                    mIsInstrumentValid = false;
                    mRetryVPAValidation = true;

                    if (throwable instanceof ApiErrorException) {
                        UPIResponse errorResponse = ((ApiErrorException) throwable).response;

                        // A pending result shows a retry icon tagged with the VPA, which
                        // mRetryVPAValidationClickListener passes back to validateNewVPA.
                        if(errorResponse.isPending()) {
                            mVPAValidIcon.setImageResource(R.drawable.ic_retry);
                            mVPAValidIcon.setVisibility(View.VISIBLE);
                            mIconIV.setImageDrawable(null);
                            mVPAValidIcon.setTag(validateVpa);

                            mNewVPATIL.setVisibility(View.VISIBLE);
                            mNewVPAET.setError(null);
                            mBottomActionRL.setBackgroundResource(R.drawable.bg_weak_green_btn);
                            mBottomActionRL.setEnabled(true);
                            mBottomActionTV.setText(R.string.retry);

                            if(mCollectRequestTxn == null) {
                                mNewVPAET.setError(((ApiErrorException) throwable).errorMsg);
                                mNewVPAET.requestFocus();
                                mNewVPATIL.setVisibility(View.VISIBLE);
                            }
                        } else if (TextUtils.equals(errorResponse.response, "ZH") ||
                                TextUtils.equals(errorResponse.response, "XH")) {
                            mVPAValidIcon.setImageResource(R.drawable.ic_warning);
                            mIconIV.setImageResource(R.drawable.ic_vpa_error);
                            if(mResolvedInstrument != null && !TextUtils.isEmpty(mResolvedInstrument.getUUID())) {
                                mResolvedInstrument.setDeleted(true);
                                mDBHelper.deleteUPIInstrument(mResolvedInstrument.getUUID());
                                syncInstruments();
                            }
                            mBottomActionRL.setBackgroundResource(R.drawable.bg_weak_green_btn);
                            mBottomActionRL.setEnabled(true);
                            mBottomActionTV.setText(R.string.retry);

                            mNewVPAET.setError(((ApiErrorException) throwable).errorMsg);

                            if(mCollectRequestTxn == null) {
                                mNewVPAET.setError(((ApiErrorException) throwable).errorMsg);
                                mNewVPAET.requestFocus();
                                mNewVPATIL.setVisibility(View.VISIBLE);
                            }
                        }else if(TextUtils.equals(((ApiErrorException) throwable).errorCode, "W004")||
                                TextUtils.equals(((ApiErrorException) throwable).errorCode, "W005")) {
                            mVPAValidIcon.setImageResource(R.drawable.ic_warning);
                            mIconIV.setImageResource(R.drawable.ic_vpa_error);
                            mBottomActionRL.setBackgroundResource(R.drawable.bg_weak_green_btn);
                            mBottomActionRL.setEnabled(true);
                            mBottomActionTV.setText(R.string.got_it);

                            mNewVPAET.setError(((ApiErrorException) throwable).errorMsg);
                        } else {
                            mVPAValidIcon.setImageResource(R.drawable.ic_warning);
                            mIconIV.setImageResource(R.drawable.ic_vpa_error);
                            mBottomActionRL.setBackgroundResource(R.drawable.bg_weak_green_btn);
                            mBottomActionRL.setEnabled(true);
                            mBottomActionTV.setText(R.string.retry);

                            mNewVPAET.setError(((ApiErrorException) throwable).errorMsg);

                            if(mCollectRequestTxn == null) {
                                mNewVPAET.setError(((ApiErrorException) throwable).errorMsg);
                                mNewVPAET.requestFocus();
                                mNewVPATIL.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Non-API failures show a generic message, which is placed on the VPA
                        // field only outside SDK requests.
                        mVPAValidIcon.setImageResource(R.drawable.ic_warning);
                        mIconIV.setImageResource(R.drawable.ic_vpa_error);
                        mBottomActionRL.setBackgroundResource(R.drawable.bg_weak_green_btn);
                        mBottomActionRL.setEnabled(true);
                        mBottomActionTV.setText(R.string.retry);

                        if(mCollectRequestTxn == null) {
                            mNewVPAET.setError("Error while validating VPA");
                            mNewVPAET.requestFocus();
                            mNewVPATIL.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void checkLatestAccountSettings() {

        final long timeSinceEpochApi = System.currentTimeMillis();
        UPIApi.getAccountRx(this,
                mDBHelper.getAccountProviderByProvider(mAccount.getAccountProvider()),
                mAccount.getName(), mVpa.getVirtualAddress(), UPIUtil.getNextSeqNo(this), false, false)
                .subscribe((accounts) -> {
                    if (accounts instanceof ArrayList) {

                        WalnutApp.getInstance().sendTimingStatsHit("UPIListAccountAPITime", TAG, System.currentTimeMillis() - timeSinceEpochApi);

                        for (UPIAccount upiAccount : accounts) {
                            if (TextUtils.equals(mAccount.getAccountProviderId(), upiAccount.getAccountProviderId()) &&
                                    TextUtils.equals(mAccount.getAccRefNumber(), upiAccount.getAccRefNumber())) {

                                if(!mAccount.isMPINSet()) {
                                    if (upiAccount.isMPINSet()) {
                                        mAccount.setMPINSet(true);
                                        mAccount.setMPINLastSetTime(System.currentTimeMillis());
                                        mDBHelper.updateMPINTime(mAccount);
                                        switchFromPayToSetPin(false);
                                        // Returning ends the consumer after the first match that
                                        // changed state.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }, throwable -> {
                    Log.p(TAG, "throwable.getMessage() = " + throwable.getMessage());
                }, () -> {
                    Log.p(TAG, "onComplete checkLatestAccountSettings");
                });
    }
    //region Listeners
    private AdapterView.OnItemSelectedListener mBankSelectedListener = new AdapterView.OnItemSelectedListener() {
        // Choosing the "Add New Bank" entry opens bank onboarding with code 4542 instead of
        // selecting it. Any other entry becomes mAccount; a payment from an account without a PIN
        // shows the set-PIN label and rechecks the server.
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            Log.p(TAG, "onItemSelected " + position + " mAccount.isMPINSet() " + mAccount.isMPINSet());
            UPIAccount account = mBankList.get(position);
            if(account.isNotOnboarded()) {
                startActivityForResult(AddUPIBankActivity.launchIntent(UPIPrePaymentActivity.this), 4542);
            } else {
                mAccount = account;
                if (mAccount.isMPINSet() || mLaunchMode == 3) {
                    switchFromPayToSetPin(false);
                } else {
                    checkLatestAccountSettings();
                    switchFromPayToSetPin(true);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private View.OnTouchListener mAmountTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A fixed-amount request (amount at least 1, no minimum) cannot be edited: the lift of
            // a tap shows a toast, drops focus and consumes the event.
            if(mCollectTransaction != null && mCollectTransaction.getUPICollectMinAmount() == 0
                    && (mCollectTransaction.getAmount() >= 1) && MotionEvent.ACTION_UP == event.getAction()) {
               Toast.makeText(UPIPrePaymentActivity.this, "Amount cannot be edited for request", Toast.LENGTH_SHORT).show();
                v.clearFocus();
                return true;
            }
            return false;
        }
    };

    private View.OnTouchListener mNoteTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any note present on the collect transaction makes the message field read-only in the
            // same way.
            if(mCollectTransaction != null && !TextUtils.isEmpty(mCollectTransaction.getUPINote())
                    && MotionEvent.ACTION_UP == event.getAction()) {
                Toast.makeText(UPIPrePaymentActivity.this, "Message cannot be edited for request", Toast.LENGTH_SHORT).show();
                v.clearFocus();
                return true;
            }
            return false;
        }
    };

    private View.OnFocusChangeListener mAmountFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // Losing focus finalises the amount entry and shows any error.
            if(!b) {
                doneAmountEditing();
            }
        }
    };

    private View.OnFocusChangeListener mExpireAfterFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if(!b) {
                doneExpireAfterEditing();
            }
        }
    };

    private View.OnClickListener mAmountETClickListener = new View.OnClickListener() {
        // A tap puts the cursor at the end of the amount and opens the keyboard.
        @Override
        public void onClick(View v) {
            mAmountET.requestFocus();
            mAmountET.setSelection(mAmountET.getText().length());
            mInputMethodManager.showSoftInput(mAmountET, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    private View.OnClickListener mExpireAfterETClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mExpireAfterET.requestFocus();
            mExpireAfterET.setSelection(mExpireAfterET.getText().length());
            mInputMethodManager.showSoftInput(mExpireAfterET, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    private View.OnClickListener mBottomButtonClickListener = new View.OnClickListener() {
        // Central action for the bottom button. It checks in order: a pending retry re-runs
        // validation; modes 1 and 3 move through validation and the amount step; an invalid
        // instrument in pay mode re-lays the view. Then a visible amount section with a PIN-less
        // account opens the set-PIN sheet, a hidden section is revealed, and otherwise the payment
        // is sent.
        @Override
        public void onClick(View view) {
            Log.p(TAG, " mLaunchMode : " + mLaunchMode);
            if (!mIsInstrumentValid && mRetryVPAValidation) {
                mValidateVPAClickListener.onClick(null);
            } else if (mLaunchMode == 1) {
                // In mode 1 a valid instrument resets the top view's layout and switches to pay or
                // request mode; an invalid one starts validation.
                if (mIsInstrumentValid) {
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mTopView.setLayoutParams(linearParams);
                    mTopView.invalidate();

                    if (TextUtils.equals(mOriginAction, "SendMoney")) {
                        mLaunchMode = 2;
                        mBottomActionTV.setText(getString(R.string.upi_send_money));
                        mUPIAccountContainer.setVisibility(View.VISIBLE);
                    } else {
                        mLaunchMode = 3;
                        mBottomActionTV.setText(getString(R.string.upi_request_money));
                        mUPIAccountContainer.setVisibility(View.GONE);
                    }
                    showPrePaymentView();
                } else {
                    mValidateVPAClickListener.onClick(view);
                }
            } else if (mLaunchMode == 3) {
                // In request mode the first press reveals the amount section; later presses send
                // the request.
                if(!mIsInstrumentValid) {
                    showPrePaymentView();
                } else {
                    mBottomActionTV.setText(getString(R.string.upi_request_money));
                    if(mBottomView.getVisibility() == View.GONE) {
                        mBottomView.setVisibility(View.VISIBLE);
                        toggleActionButton(false);
                        mAmountET.setError(null);
                    } else {
                        mRequestMoneyClickListener.onClick(view);
                    }
                }
            } else if(mLaunchMode == 2 && !mIsInstrumentValid) {
               showPrePaymentView();
            }
            else if(mBottomView.getVisibility() == View.VISIBLE  && !mAccount.isMPINSet()){
                if(null == mWalnutBottomSheet) {
                    mWalnutBottomSheet = WalnutBottomSheet.make(mMainContainer, getBottomSheetView()).onShow();
                }
            }
            else if (mBottomView.getVisibility() == View.GONE) {
                mBottomView.setVisibility(View.VISIBLE);
                toggleActionButton(false);

                // Revealing the amount section clears any stale error when the current amount is
                // already in range.
                if(validateAmount(mAmountET, mAmount)) {
                    mAmountET.setError(null);
                }
                if(!mAccount.isMPINSet() && mWalnutBottomSheet == null) {
                    mWalnutBottomSheet = WalnutBottomSheet.make(mMainContainer, getBottomSheetView()).onShow();
                }
            } else {
                mSendMoneyClickListener.onClick(view);
            }
        }
    };

    private View.OnClickListener mRequestMoneyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sends the request only when the instrument is valid and the amount and expiry pass,
            // hiding the keyboard for all three fields first.
            if (mIsInstrumentValid &&
                    validateAmount(mAmountET, mAmount) && validateExpireAfter(mExpireAfterET, mExpireAfter)) {
                mInputMethodManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
                mInputMethodManager.hideSoftInputFromWindow(mMessageET.getWindowToken(), 0);
                mInputMethodManager.hideSoftInputFromWindow(mExpireAfterET.getWindowToken(), 0);
                collect(mAccount, mResolvedInstrument, mAmount, mMessageET.getText().toString().trim());
            }
        }
    };

    private View.OnClickListener mSendMoneyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignores presses while a payment is under way; the flag is set only after the checks
            // pass.
            if(mSendMoneyInProgress){
                return;
            }
            if (mIsInstrumentValid &&
                    validateAmount(mAmountET, mAmount) && validateExpireAfter(mExpireAfterET, mExpireAfter)) {
                mSendMoneyInProgress = true;
                 mInputMethodManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
                mInputMethodManager.hideSoftInputFromWindow(mMessageET.getWindowToken(), 0);

                if(mExpireAfterET != null) {
                    mInputMethodManager.hideSoftInputFromWindow(mExpireAfterET.getWindowToken(), 0);
                }
                pay(mAccount, mResolvedInstrument, mAmount, mMessageET.getText().toString().trim());
            }
        }
    };

    private View.OnClickListener mValidateVPAClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Picks the VPA to check: typed text first, with the configured suffix appended when
            // it has no "@" (e.g. "abc" becomes "abc@" plus the suffix), then the instrument's
            // VPA. With neither, an error is shown instead.
            mNewVPAET.setError(null);
            String validateVpa;

            //Validate vpa and then proceed
            if(!TextUtils.isEmpty(mNewVPAET.getText().toString())) {
                validateVpa = mNewVPAET.getText().toString().trim();

                if(!validateVpa.contains("@")) {
                    validateVpa = validateVpa + "@"+UPIUtil.getVPASuffix(UPIPrePaymentActivity.this);
                }

            } else if (!TextUtils.isEmpty(mResolvedInstrument.getVpa())) {
                mVpaNameTV.setText(Util.toCamelCaseName(mResolvedInstrument.getVpa()));
                mVpaTV.setText(null);

                mResolvedInstrument.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(UPIPrePaymentActivity.this,
                        WalnutResourceFactory.getRandomColor(UPIPrePaymentActivity.this, mResolvedInstrument.getVpa().length()),
                        mResolvedInstrument.getVpa().codePointAt(0));
                mBottomActionRL.setEnabled(false);

                validateVpa = mResolvedInstrument.getVpa();
            } else {
                mNewVPAET.setError("VPA missing");
                return;
            }
            validateNewVPA(validateVpa);
        }
    };

    private View.OnClickListener mRetryVPAValidationClickListener = view -> {
        // Re-validates the VPA stored as the icon's tag, which is only set in the pending-response
        // case; taps do nothing unless a retry is pending.
        if(mRetryVPAValidation) {
            validateNewVPA((String)view.getTag());
        }
    };

    private TextWatcher mVPAWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Any typed text enables the action button so the user can trigger validation; an
            // empty field disables it.
            if(!TextUtils.isEmpty(mNewVPAET.getText().toString())) {
                mNewVPAET.setError(null);
                mNewVPATIL.setVisibility(View.VISIBLE);

                mBottomActionRL.setBackgroundResource(R.drawable.bg_weak_green_btn);
                mBottomActionRL.setEnabled(true);
            }
            else {
                mBottomActionRL.setBackgroundResource(R.drawable.bg_strong_grey_btn);
                mBottomActionRL.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    };

    private View.OnClickListener mHomeClickListener = view -> {
        // The toolbar home button closes the screen without passing through onBackPressed.
        finish();
    };
    //endregion

    @Override
    protected void onStart() {
        super.onStart();
        Log.p(TAG, "---------- OnStart-----------");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.p(TAG, "---------- onResume-----------");
        // While the set-PIN sheet is up, focus is cleared and the keyboard hidden so it does not
        // cover the sheet on return.
        View currentFocus = getCurrentFocus();
        if (null != mWalnutBottomSheet && currentFocus != null) {
            currentFocus.clearFocus();
            mInputMethodManager.hideSoftInputFromWindow(currentFocus.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so an open sheet closes first; any other menu item
        // finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        this.finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the set-PIN sheet when one is open instead of leaving the screen.
        if(mWalnutBottomSheet != null) {
            mWalnutBottomSheet.dismiss(true);
            mWalnutBottomSheet = null;
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("Action", mAction);

        // OriginAction is saved only when non-empty; the collect transaction is saved by UUID and
        // reloaded from the database in onCreate.
        if (!TextUtils.isEmpty(mOriginAction)) savedInstanceState.putString("OriginAction", mOriginAction);
        savedInstanceState.putDouble("Amount", mAmount);
        savedInstanceState.putString("Origin", mOrigin);
        savedInstanceState.putSerializable("GroupBalances", mGroupBalances);
        savedInstanceState.putSerializable("TxnToSplitMap", mGroupBalanceMap);

        if (mMessageET != null) {
            savedInstanceState.putString("UserMessage", mMessageET.getText().toString());
        }

        if (mResolvedInstrument != null) savedInstanceState.putParcelable("ReceiverUPIInstrument", mResolvedInstrument);
        if  (mCollectTransaction != null) savedInstanceState.putString("CollectTxnUUID", mCollectTransaction.getUUID());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the request codes used in this class: 4537 and 4541 are payment and
        // request details, 4542 is bank onboarding, 4560 is PIN reset, 4568 and 4569 are phone
        // verification for pay and request, and 5555 is SDK payment details.
        switch (requestCode) {
            case 4537:
                // A successful details screen closes this screen and passes its result to the
                // caller.
                if(resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case 4541:
                if(resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case 4542:
                // The current selection is dropped, and the account returned by onboarding (if
                // any) is preselected by refreshBankList.
                mAccount = null;
                mPreselectAccount = null;
                if (resultCode == RESULT_OK){
                    mPreselectAccount = data.getParcelableExtra("account");
                }
                refreshBankList();
                break;
            case 4560:
                if(resultCode == RESULT_OK) {
                    // After a PIN reset, the sheet is closed, the account is reloaded from the
                    // database, its list entry is swapped for the reloaded copy, and the pay label
                    // is restored.
                    if (mWalnutBottomSheet != null && mWalnutBottomSheet.isShowing()) {
                        mWalnutBottomSheet.dismiss(true);
                        mWalnutBottomSheet = null;
                    }
                    mAccount = mDBHelper.getUPIAccountByUUID(mAccount.getUUID());

                    ArrayList<UPIAccount> upiAccounts = new ArrayList<>();

                    for (UPIAccount account : mBankList) {
                        if (TextUtils.equals(account.getUUID(), mAccount.getUUID())) {
                            upiAccounts.add(mAccount);
                        } else {
                            upiAccounts.add(account);
                        }
                    }

                    mBankList.clear();
                    mBankList.addAll(upiAccounts);

                    mAccountAdapter.notifyDataSetChanged();
                    mUPIAccountRV.setSelection(mBankList.indexOf(mAccount));
                    switchFromPayToSetPin(false);

                    Snackbar.make(mMainContainer, "BHIM UPI PIN is set successfully", Snackbar.LENGTH_SHORT).show();
                }
                break;
            case 4568:
                // Clears the in-progress flag; on failure or a still-missing SIM the user is told
                // verification failed.
                mSendMoneyInProgress = false;
                if(resultCode == RESULT_OK && SimUtil.isSimPresent(this)) {
                }
                else {
                    Toast.makeText(this, "Could not verify your phone number", Toast.LENGTH_SHORT).show();
                }
                break;
            case 4569:
                // After a successful verification with a SIM present, the request is sent again
                // with the current values.
                if(resultCode == RESULT_OK && SimUtil.isSimPresent(this)) {
                    collect(mAccount, mResolvedInstrument, mAmount, mMessageET.getText().toString().trim());
                }
                else {
                    Toast.makeText(this, "Could not verify your phone number", Toast.LENGTH_SHORT).show();
                }
                break;
            case 5555:
                // The details result is stamped with this screen's action and a Success flag and
                // broadcast locally; on success it is also returned to the caller and the screen
                // finishes.
                if(data != null){
                    data.setAction(getIntent().getAction());
                }
                if(resultCode == RESULT_OK) {
                    if(data != null) {
                        data.putExtra("Success", true);
                    }
                    setResult(RESULT_OK, data);
                    finish();
                } else if (data != null) {
                    data.putExtra("Success", false);
                }
                if(data != null) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(data);
                }
                break;
        }
    }

    private void syncInstruments() {
        // Starts the instrument sync service after local instrument changes.
        UPIApiService.startServiceToSyncInstruments(this, TAG);
    }

    private void toggleActionButton(boolean isValid){
        // Enables the button when forced, or when the instrument is valid, the amount is valid
        // (not needed in mode 1) and the expiry field is absent or valid. Both checks write the
        // parsed values into mAmount and mExpireAfter and may set field errors.
        if (isValid || (mIsInstrumentValid && (isAmountValid(mAmountET.getText().toString()) || mLaunchMode == 1)
                && ((mExpireAfterET != null && isExpiryValid(mExpireAfterET.getText().toString())) || mExpireAfterET == null))) {
            mBottomActionRL.setBackgroundResource(R.drawable.bg_weak_green_btn);
            mBottomActionRL.setEnabled(true);
        } else {
            mBottomActionRL.setBackgroundResource(R.drawable.bg_strong_grey_btn);
            mBottomActionRL.setEnabled(false);
        }
    }

    private void showSuspendedAlertDialog() {
        // Shows the remote suspension message or a default one; the only button finishes the
        // activity.
        String upiSuspendedMsg = UPIUtil.getUPIPaymentSuspendedMsg(this);
        upiSuspendedMsg = TextUtils.isEmpty(upiSuspendedMsg) ? getString(R.string.upi_payment_not_enabled_suspended) : upiSuspendedMsg;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppTheme_Modal_DialogTheme_Alert);
        dialogBuilder.setTitle("Payment Unavailable")
                .setMessage(upiSuspendedMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog1, which) -> finish());

        if(!isFinishing()) {
            dialogBuilder.show();
        }
    }

    private View getBottomSheetView() {
        // Builds the set-PIN sheet for mAccount. The forgot-PIN row opens PIN reset with code
        // 4560, close dismisses the sheet and clears the field, and the text names the provider
        // and account.
        LinearLayout bottomSheetLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_forgot_upi_from_pre_payment, null);
        TextView title = bottomSheetLayout.findViewById(R.id.title);
        TextView description = bottomSheetLayout.findViewById(R.id.description);
        TextView subDescription = bottomSheetLayout.findViewById(R.id.sub_description);

        ImageView close = bottomSheetLayout.findViewById(R.id.close);
        FrameLayout forgotPinFl = bottomSheetLayout.findViewById(R.id.forgot_pin_container);
        forgotPinFl.setVisibility(View.VISIBLE);
        forgotPinFl.setOnClickListener(view -> {
            Log.p(TAG, "bottom sheet forgot pin initiated");
            startActivityForResult(SetUPIPinActivity.launchForgetPinIntent(this, mAccount.getUUID())
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 4560);
        });
        TextView addPinTv = bottomSheetLayout.findViewById(R.id.add_pin_tv);
        close.setOnClickListener(view -> {
            if(mWalnutBottomSheet != null) {
                mWalnutBottomSheet.dismiss(true);
                mWalnutBottomSheet = null;
            }
        });
        subDescription.setVisibility(View.VISIBLE);
        title.setText("Set UPI Pin for " + mAccount.getAccountProvider());
        CredsAllowed.Creds mpinCreds = mAccount.getMPINCreds();
        // The digit count comes from the account's MPIN credentials and is left out when unknown.
        // Example: a length of "6" gives "You need to set 6 digit UPI PIN for", then the provider
        // followed by the last four account digits.
        description.setText("You need to set "+ ((mpinCreds != null && !TextUtils.isEmpty(mpinCreds.getdLength())) ?
                mpinCreds.getdLength() : "") + " digit UPI PIN for\n" + mAccount.getAccountProvider() + mAccount.getLastNDigitsOfAccount(4) + "\nto send money");

        addPinTv.setText("SET UPI PIN");

        return bottomSheetLayout;
    }

    private void refreshBankList() {
        // Rebuilds the spinner list from the database. The preselected account goes first;
        // accounts with a PIN are kept, the default one moved to the front; accounts without a PIN
        // are left out except the default one. Example: if no account was chosen, a default
        // account without a PIN is put in front and selected.
        ArrayList<UPIAccount> upiAccounts = mDBHelper.getAllUPIAccounts();

        mBankList.clear();
        UPIAccount defaultAccount = null;

        for (UPIAccount account : upiAccounts) {
            if (mPreselectAccount != null &&
                    TextUtils.equals(account.getAccountProvider(), mPreselectAccount.getAccountProvider()) &&
                    TextUtils.equals(account.getAccRefNumber(), mPreselectAccount.getAccRefNumber())) {
                mAccount = account;
                mBankList.add(0, account);
            }
            else if(account.isMPINSet()) {
                if(account.isDefaultAccount()) {
                    mAccount = account;
                    mBankList.add(0, account);
                } else {
                    mBankList.add(account);
                }
            }
            else {
                if(account.isDefaultAccount()) {
                    defaultAccount = account;
                }
            }
        }

        // Fallbacks for the selection: the PIN-less default, then the first listed account, then
        // the first stored account even though it is not in the list. With no accounts at all, the
        // screen finishes.
        if (mAccount == null) {
            if(defaultAccount != null) {
                mAccount = defaultAccount;
                mBankList.add(0, mAccount);
            }
            else if(mBankList.size() > 0) {
                mAccount = mBankList.get(0);
            } else if(upiAccounts.size() > 0) {
                mAccount = upiAccounts.get(0);
            }
        }
        if(mAccount == null) {
            Toast.makeText(this, "No account found", Toast.LENGTH_SHORT).show();
            finish();
        }

        // The synthetic last entry is flagged not-onboarded; selecting it launches bank
        // onboarding.
        UPIAccount addBankAccount = new UPIAccount();
        addBankAccount.setAccountProvider("Add New Bank");
        addBankAccount.setNotOnboarded(true);
        Drawable plusDrawable = WalnutResourceFactory.getTintedDrawable(this, R.drawable.ic_create_new,
                ContextCompat.getColor(this, R.color.navy_blue));
        addBankAccount.drawable = plusDrawable;
        mBankList.add(addBankAccount);
        // The adapter is null on the first call from onCreate, so the selection and refresh only
        // run on later calls.
        if(mAccountAdapter != null) {
            mUPIAccountRV.setSelection(mBankList.indexOf(mAccount));
            mAccountAdapter.notifyDataSetChanged();
        }
    }
}
