/*
 * Shows one payment transaction, loaded from DBHelper by its UUID, and lets the user act on it:
 * pay or reject an incoming UPI collect request, retry a failed payment, block a payee VPA, delete
 * a money request, copy a reference number or email support. onCreate loads the launch intent or
 * saved state through processIntent, wires the views, registers a local broadcast receiver and
 * calls refreshView. refreshView re-reads the transaction and hands it to handleUPITxn or
 * handleNonUPITxn, which render status, parties, amounts and the bottom action bar. Broadcasts,
 * server fetches and results from started activities all call refreshView again, so each pass
 * renders the stored row rather than an in-memory copy. Paying and rejecting pass guard flags and
 * checks on UPI registration, payment availability, required app updates and the phone-state
 * permission before UPIPrePaymentActivity or UPIPaymentService is reached.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.FriendGroupAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.GroupBalance;
import com.evdevio.walnut.app.components.GroupBalanceSettlement;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PaymentUtil;
import com.evdevio.walnut.app.components.PhoneStatePermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.SimUtil;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.Instrument;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.payments.PaymentsApi;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.ErrorMapEntry;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIResponse;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.SetUPIPinActivity;
import com.evdevio.walnut.app.upi.UPIApi;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.evdevio.walnut.app.upi.services.UPIPaymentService;
import com.evdevio.walnut.app.views.WalnutBottomSheet;
import com.evdevio.walnut.app.views.WalnutEmptyState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jakewharton.rxbinding2.view.RxView;
import com.linearlistview.LinearListView;
import com.garvanix.upisdk.components.CollectRequestTxn;
import com.garvanix.upisdk.components.UPIInstrument;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class UPIPaymentDetailsActivity extends AppCompatActivity
{
    private static final String TAG = UPIPaymentDetailsActivity.class.getSimpleName();

    private AVLoadingIndicatorView mProgress;
    private FrameLayout mMainContainer;
    private Toolbar mToolbar;
    private TextView mAmount;
    private TextView mDate;
    private TextView mSenderReceiver;
    private ImageView mStatusProgress;
    private TextView mTxnIdTV, mTxnIdType;
    private ImageView mCopyTxnIdIV;
    private TextView mStatusText;
    private TextView mStatusSubText;
    private TextView mReceiverCard;
    private TextView mTxnDetails;
    private TextView mTxnFromVPATV;
    private TextView mTxnToVPATV;
    private TextView mRequestedAmount;
    private TextView mForgotPinTV, mUserMessage, mCollectExpire;
    private TextView mYouPaid, mDiscountAmount;
    private TextView mPaymentDetailsDebitTV, mPaymentDetailsCreditTV;
    private TextView mNetworkRef;
    private RelativeLayout mNetworkReferenceRL;

    private AlertDialog mProgressDialog;
    private LinearLayout mVerifiedMerchantLL;
    private WalnutBottomSheet mWalnutBottomSheet;
    private ScrollView mScrollContainer;
    private ArrayList<Instrument> mCards;
    private Instrument mNewInstrument;

    LinearLayout mDetailsContainer, mPaymentDetails;

    LinearLayout mCollectPayRejectLL;
    /**
     * Collect request handed over through the CollectRequestTxn extra. Together with
     * mPNBUPIInstrument it makes onCreate build a new local transaction, and onSaveInstanceState
     * keeps both across recreation.
     */
    CollectRequestTxn mCollectRequestTxn;
    UPIInstrument mPNBUPIInstrument;
    /**
     * App-side copy of mPNBUPIInstrument as stored by onCreate; its UUID becomes the receiver
     * instrument of the transaction built there.
     */
    com.evdevio.walnut.app.upi.Components.UPIInstrument mUPIReceiverInstrument;

    /**
     * mPaymentTxnUUID is the key refreshView loads the transaction with on every pass; an empty
     * value after processIntent makes onCreate close the screen with a toast.
     */
    String mPaymentTxnUUID, newInstrumentUUID, mAction;

    LinearListView mGroupList;
    FriendGroupAdapter mGroupAdapter;
    /**
     * Backing list of mGroupAdapter. handleUPITxn and handleNonUPITxn clear and refill this same
     * list and then notify the adapter, because the adapter was built on this list object.
     */
    ArrayList<GroupBalance> mGroupBalances;

    private FrameLayout mScrollFrameContainer;
    private TextView mGroupSettlementTitle;
    RelativeLayout mBottomActionRL;
    private TextView mBottomActionTV;

    private SharedPreferences sp;
    private DBHelper mDBHelper;
    private NumberFormat nf;

    /**
     * Set once the receive-default sheet has been shown, or found to have nothing to show, so back
     * press, broadcasts and activity results offer it at most once per screen.
     */
    private boolean mNewInstrumentBSShown = false;
    private boolean mFirstRefresh = true;
    /**
     * Set after the first successful fetch in getTxnStatus. Without it, the refreshView that the
     * fetch triggers would call getTxnStatus again for a transaction still processing and keep
     * fetching.
     */
    private boolean mCheckedTxnStatus = false;
    /**
     * mIsIntentCollect comes from the isCollectIntent extra and makes handleUPITxn return a UPI
     * response string to the calling app. mShowPaymentDetails, read only from the launch intent's
     * ShowDetails extra, expands the details section once in onCreate.
     */
    private boolean mIsIntentCollect = false, mShowPaymentDetails = false;
    /**
     * mAutoNavigateBack closes the screen two seconds after a success, failure or rejection is
     * rendered; it comes from the isAutoNavBack extra or is set by rejectCollectPay for merchant
     * payees.
     */
    private boolean mAnimateIfPromotional, mAutoNavigateBack = false;

    private int padding70dp, padding8dp;

    /**
     * Split map passed on to a retried payment; mActionClickListener copies it from the
     * transaction just before a retry starts.
     */
    ArrayList<PaymentTransaction.PaymentTxnToSplitTxnMap> mGroupBalanceMap;

    private LocalBroadcastManager mLocalBroadcastManager;
    private PaymentTransaction mPaymentTxn;

    /**
     * Window in milliseconds during which an outgoing payment still processing with response code
     * RC_92, or with no code yet, shows a spinner instead of the pending state. onCreate replaces
     * this static default with the configured timeout in seconds times 1000, e.g. a value of 30
     * gives 30000 ms, so every instance uses the last value loaded.
     */
    private static long RC92_TIMEOUT  = 35000;

    /**
     * Kept so onRequestPermissionsResult can forward the system's answer to the permission model
     * that asked for it.
     */
    RequestPermissionResultListener mPhoneStatePermissionResultListener;

    private View.OnClickListener mActionClickListener = view -> {
            // The bottom bar's tag is its retry flag: handleUPITxn resets it to false on every
            // render and sets it to true only when it labels the bar RETRY, so the same bar either
            // leaves the screen or starts the payment again. A missing tag counts as no retry.
            boolean isRetry = view.getTag() != null ? (boolean) view.getTag() : false;
            Log.p(TAG, "isRetry " + isRetry);
            if (!isRetry) {
                onBackPressed();
            }
            else {
                Log.p(TAG, "Trying for " + mPaymentTxn.toString());
                // A retry pays again with the same group split, so the split map is copied before
                // startUPIPay passes control to checkSimAndPay and upiPay.
                mGroupBalanceMap = mPaymentTxn.getWalnutSplitTxnMap();
                startUPIPay(true);
            }
    };

    private View.OnClickListener mForgotPinClickListener = view -> {
        Log.p(TAG, "mForgotPinClickListener " + mPaymentTxn);
            if(mPaymentTxn != null) {
                // Finds the UPI account that paid, first by the transaction's UPI account UUID and
                // then by its linked account UUID, and opens the forgot-PIN flow for it; with no
                // match, or no transaction loaded, the tap does nothing.
                UPIAccount account = null;
                if (!TextUtils.isEmpty(mPaymentTxn.getUPIAccountUuid())) {
                    account = mDBHelper.getUPIAccountByUUID(mPaymentTxn.getUPIAccountUuid());
                }
                if (account == null && !TextUtils.isEmpty(mPaymentTxn.getWalnutAccountUUID())) {
                    account = mDBHelper.getUPIAccountByWalnutAccountUUID(mPaymentTxn.getWalnutAccountUUID());
                }
                if (account != null) {
                    startActivity(SetUPIPinActivity.launchForgetPinIntent(this, account.getUUID()));
                }
            }
    };

    private boolean isRejectBtnClicked = false;
    /**
     * Entry point for rejecting a request, also called with a null view from onCreate and
     * refreshView. isRejectBtnClicked blocks re-entry while a call is running and is cleared again
     * on each exit path below.
     */
    private View.OnClickListener mRejectCollectPayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isRejectBtnClicked) return;
            isRejectBtnClicked = true;
            // Plain money requests are not UPI collect requests, so rejecting one means deleting
            // it through the delete confirmation dialog.
            if (mPaymentTxn != null && (mPaymentTxn.isRequestToMe() || mPaymentTxn.isRequestFromMe())) {
                mDeleteClickListener.onClick(null);
                isRejectBtnClicked = false;
                return;
            }
            if (UPIUtil.isUPIRegistrationComplete(UPIPaymentDetailsActivity.this) == false) {
            Log.p(TAG, "UPI Not initialized yet");
            // Registration must finish first; request code 4565 makes onActivityResult open the
            // reject sheet on RESULT_OK and show a toast on any other result.
            startActivityForResult(UPIRegistrationActivity.launchIntent(UPIPaymentDetailsActivity.this).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 4565);
            isRejectBtnClicked = false;
            return;
            }
            if (UPIUtil.isUPIPaymentEnabled(UPIPaymentDetailsActivity.this) == false) {
                showSuspendedAlertDialog();
                isRejectBtnClicked = false;
                return;
            }
            // Same gate as startUPIPay: the update dialog appears only when the update flag is set
            // and the required minimum version is above 417.
            if (UPIUtil.getUPIUpdateApp(UPIPaymentDetailsActivity.this) && UPIUtil.getUPIMinAppVersion(UPIPaymentDetailsActivity.this) > 417L) {
                showAppUpdateAlertDialog();
                isRejectBtnClicked = false;
                return;
            }
            // All checks passed, so the sheet offering Reject & Block or Reject is shown; keeping
            // its reference lets onBackPressed, the cancel icon and the reject flows dismiss it.
            mWalnutBottomSheet = WalnutBottomSheet.make(mMainContainer, getBottomSheetView()).setCancelable(true).onShow();
            isRejectBtnClicked = false;
        }
    };
    /**
     * Guards the two sheet options so a second tap cannot start another reject or block while one
     * is running; every completion and error path of those flows resets it.
     */
    private boolean isRejectProcessing = false;
    /**
     * The Pay button on a collect request always starts a fresh, non-retry payment.
     */
    private View.OnClickListener mPayToCollectClickListener = view -> startUPIPay(false);

    /**
     * Shows the suspension message stored for UPI payments, or the bundled text when none is
     * stored. The dialog is not shown once the activity is finishing, and its only button just
     * closes it.
     */
    private void showSuspendedAlertDialog() {
        String message = UPIUtil.getUPIPaymentSuspendedMsg(this);
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.upipay_upi_payment_suspended);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(
            "Payment Unavailable"
        )
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.okay,
            (dialog, id) -> {
                //do nothing
            });

        if (!this.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Same pattern for a required update: a non-empty message from UPIStrings replaces the bundled
     * default, the Update button calls Util.updateApp, and Okay just closes the dialog.
     */
    private void showAppUpdateAlertDialog() {
        String defaultMessage = getString(R.string.upipay_upi_payment_update_app);
        String title = getString(R.string.upipay_update_app);
        String message = UPIStrings.get(this, "upi_app_update_req_message");
        if (!TextUtils.isEmpty(message)) {
            defaultMessage = message;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(title)
                .setMessage(defaultMessage)
                .setCancelable(false)
                .setPositiveButton(walnut.upipay.R.string.upipay_update,
                        (dialog, id) -> Util.updateApp(UPIPaymentDetailsActivity.this))
                .setNegativeButton(R.string.okay,
                        (dialog, id) -> {
                            //do nothing
                        });

        if (!this.isFinishing()) {
            builder.show();
        }
    }

    /**
     * The short overloads all delegate to the five-argument launchIntent, passing no new card UUID
     * and false for the flags they do not take.
     */
    public static Intent launchIntent(Context context, String txnUUID)
    {
        return launchIntent(context, txnUUID, null, false, false);
    }

    public static Intent launchIntent(Context context, boolean isCollectIntent, String txnUUID)
    {
        return launchIntent(context, txnUUID, null, false, isCollectIntent);
    }

    public static Intent launchIntent(Context context, String txnUUID, boolean animateIfPromotional)
    {
        return launchIntent(context, txnUUID, null, animateIfPromotional, false);
    }

    /**
     * Builds the launch intent. NewCardUUID is added only when given, so processIntent reads null
     * otherwise and onCreate skips the card lookup.
     */
    public static Intent launchIntent(Context context, String txnUUID, String newCardUUID, boolean animateIfPromotional, boolean isCollectIntent)
    {
        Log.p(TAG, "newCardUUID" + newCardUUID);
        Intent intent = new Intent(context, UPIPaymentDetailsActivity.class);
        intent.putExtra("PaymentTxnUUID", txnUUID);
        intent.putExtra("isCollectIntent", isCollectIntent);
        if (newCardUUID != null) {
            intent.putExtra("NewCardUUID", newCardUUID);
        }
        intent.putExtra("AnimateIfPromotional", animateIfPromotional);
        return intent;
    }

    /**
     * Adds the CollectPayAction action, which refreshView turns into a tap on Pay once the UPI
     * transaction has been rendered.
     */
    public static Intent launchCollectPayIntent(Context context, String txnUUID) {
        Intent intent = launchIntent(context, txnUUID);
        intent.setAction("CollectPayAction");
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.p(TAG, " ------ onCreate ---------");
        setContentView(R.layout.activity_transaction_details);
        // On Lollipop and later the translucent status bar flag is cleared and the bar is coloured
        // with the primary colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        mToolbar = (Toolbar) findViewById(R.id.APTToolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.quantum_ic_arrow_back_white_24);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // isResumed must already be true for the cancelNotification call further down, which
        // returns early while it is false; onResume sets it again later.
        isResumed = true;
        // processIntent must run before everything below, which depends on the UUIDs, flags and
        // collect request it loads.
        processIntent(savedInstanceState);
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The configured window is in seconds; it is read here, before refreshView, so the first
        // render already uses it.
        RC92_TIMEOUT = UPIUtil.getUPICollectReqAnimationTimeout(this) * 1000L;

        mDBHelper = DBHelper.getInstance(this);
        padding70dp = (int)getResources().getDimension(R.dimen.apt_bottom_action_margin);
        padding8dp = (int)getResources().getDimension(R.dimen.apt_bottom_action_margin_default);
        mMainContainer = (FrameLayout)findViewById(R.id.APTMainContainer);
        mCollectPayRejectLL = (LinearLayout) findViewById(R.id.APTRequestRejectLL);
        findViewById(R.id.APTPayButton).setOnClickListener(mPayToCollectClickListener);
        findViewById(R.id.APTRejectButton).setOnClickListener(mRejectCollectPayClickListener);
        mProgress = (AVLoadingIndicatorView) findViewById(R.id.APTPaymentsRequestProgress);
        // Reached only when the launch carried both a collect request and its receiver instrument
        // from the UPI SDK. It converts the SDK instrument into the app's own UPIInstrument,
        // stores it, and builds a new local transaction for the request. A recreated screen
        // restores that transaction's UUID instead.
        if (savedInstanceState == null && mCollectRequestTxn != null && mPNBUPIInstrument != null) {

            com.evdevio.walnut.app.upi.Components.UPIInstrument testUPIInstrument = new com.evdevio.walnut.app.upi.Components.UPIInstrument(
                    mPNBUPIInstrument.getUUID(), mPNBUPIInstrument.getName(),
                    mPNBUPIInstrument.getNumber(), mPNBUPIInstrument.getVpa(),
                    mPNBUPIInstrument.getVpaName(), mPNBUPIInstrument.getAccountNumber(),
                    mPNBUPIInstrument.getAccountIFSC(), mPNBUPIInstrument.getUpdatedTime(),
                    mPNBUPIInstrument.getBankName(), mPNBUPIInstrument.getBranchAddress(), 1
                    );
            // addOrUpdateInstrument returns the stored instrument, whose UUID is linked to the new
            // transaction below; instruments are synced with the server only once UPI registration
            // is complete.
            mUPIReceiverInstrument = mDBHelper.addOrUpdateInstrument(testUPIInstrument);
            if(UPIUtil.isUPIRegistrationComplete(this)) {
                UPIApiService.startServiceToSyncInstruments(this, TAG);
            }

            mPaymentTxn = new PaymentTransaction();
            // The next UPI sequence number serves as the new transaction's UUID, and the payer's
            // name, bank and account UUID come from the default UPI account.
            mPaymentTxn.setUUID(UPIUtil.getNextSeqNo(this));

            UPIAccount account = mDBHelper.getDefaultUPIAccount();
            mPaymentTxn.setSenderName(account.getName());
            mPaymentTxn.setUPIPayerVpa(mCollectRequestTxn.getPayerVPA());
            mPaymentTxn.setSenderBank(account.getAccountProvider());
            mPaymentTxn.setUPIPayeeVPA(mCollectRequestTxn.getPayeeVPA());
            mPaymentTxn.setReceiverName(mCollectRequestTxn.getPayeeName());
            mPaymentTxn.setUPINote(mCollectRequestTxn.getNote());
            mPaymentTxn.setAmount(mCollectRequestTxn.getAmount());
            mPaymentTxn.setRequestedAmount(mCollectRequestTxn.getAmount());
            mPaymentTxn.setUPIAccountUuid(account.getUUID());
            mPaymentTxn.setTxnType(PaymentTransaction.TYPE_COLLECT_PAY_FROM_ME);
            mPaymentTxn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_UPI_DIRECT_P2P);
            // The collect request's transaction id is kept as the network reference, which
            // getBankRRN then shows as the reference number.
            mPaymentTxn.setNetworkReferenceId(mCollectRequestTxn.getTxnId());
            mPaymentTxn.setUPIReceiverInstrumentUuid(mUPIReceiverInstrument.getUUID());

            //change prgrs and update txn
            mProgress.setVisibility(View.VISIBLE);

            // Saved before anything reads it, because refreshView further down reloads the
            // transaction from the database by this UUID.
            mDBHelper.addOrUpdatePaymentTransaction(mPaymentTxn);
            mPaymentTxnUUID = mPaymentTxn.getUUID();
            // Starts the reject flow straight away, running the same registration, availability
            // and update checks as a tap on Reject, and opening the reject sheet when they pass.
            mRejectCollectPayClickListener.onClick(null);

        }

        if (newInstrumentUUID != null)
        {
            // A newly added card or account, when given, drives the receive-default sheet offered
            // on back press and after payment broadcasts.
            mNewInstrument = mDBHelper.getCardByUUID(newInstrumentUUID);
        }

        mSenderReceiver = (TextView) findViewById(R.id.APTSenderReceiver);
        mScrollContainer = (ScrollView) findViewById(R.id.APTScrollContainer);
        mScrollFrameContainer = (FrameLayout) findViewById(R.id.AUPTScrollFrameContainer);
        mForgotPinTV = (TextView) findViewById(R.id.APTForgotPin);
        mForgotPinTV.setOnClickListener(mForgotPinClickListener);
        mBottomActionRL = (RelativeLayout)findViewById(R.id.APTBottomAction);
        mBottomActionRL.setOnClickListener(mActionClickListener);
        mBottomActionTV = (TextView) findViewById(R.id.APTBottomActionText);
        mDate = (TextView) findViewById(R.id.APTDate);
        mAmount = (TextView) findViewById(R.id.APTAmount);
        mRequestedAmount = (TextView)findViewById(R.id.APTRequestedAmount);
        mVerifiedMerchantLL = (LinearLayout) findViewById(R.id.APTVerifiedMerchantLL);
        mReceiverCard = (TextView)findViewById(R.id.APTReceiverCard);
        mStatusText = (TextView) findViewById(R.id.APTStatusText);
        mStatusSubText = (TextView) findViewById(R.id.APTStatusSubText);
        mGroupSettlementTitle = (TextView)findViewById(R.id.APTGroupSettlementTitle);
        mDetailsContainer = (LinearLayout) findViewById(R.id.APTDetailsContainer);
        mTxnDetails = (TextView) findViewById(R.id.APTDetailsTitle);
        mTxnFromVPATV = (TextView)findViewById(R.id.APUMDFromVPA);
        mTxnToVPATV = (TextView)findViewById(R.id.APUMDToVPA);
        mStatusProgress = (ImageView)findViewById(R.id.APTStatusProgress);
        mUserMessage = (TextView) findViewById(R.id.APTMessage);
        mCollectExpire = (TextView) findViewById(R.id.APTCollectRequestExpireAt);

        // The help icon next to the details title opens the support email built by
        // showPaymentTxnDialog.
        findViewById(R.id.APTDetailsTitleHelp).setOnClickListener(mSupportClickListener);

        mGroupList = (LinearListView) findViewById(R.id.APTGroupList);
        mGroupBalances = new ArrayList<GroupBalance>();
        mGroupAdapter = new FriendGroupAdapter(this, R.layout.apt_group_balance_item, mGroupBalances);
        mGroupList.setAdapter(mGroupAdapter);

        mPaymentDetails = (LinearLayout)findViewById(R.id.APTPaymentDetails);
        mYouPaid = (TextView) findViewById(R.id.APTYouPaid);
        mDiscountAmount = (TextView) findViewById(R.id.APTDiscountAmount);
        mNetworkRef = (TextView) findViewById(R.id.APTNetworkRefTV);
        mNetworkReferenceRL = (RelativeLayout) findViewById(R.id.APTNetworkRefRL);
        // Tapping the network reference row copies its current text to the clipboard with a
        // confirmation message.
        mNetworkReferenceRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.copyTextToClipboard(UPIPaymentDetailsActivity.this, mNetworkRef.getText().toString(), getResources().getString(R.string.todolist_bank_ref_number_copied));
            }
        });
        mPaymentDetailsDebitTV = (TextView)findViewById(R.id.APTDetailDebitTerm);
        mPaymentDetailsCreditTV = (TextView)findViewById(R.id.APTDetailCreditTerm);
        mTxnIdTV = (TextView)findViewById(R.id.APTTxnId);
        mTxnIdType = (TextView)findViewById(R.id.APTTxnIdType);
        mCopyTxnIdIV = (ImageView)findViewById(R.id.APTCopyTxnId);
        mCopyTxnIdIV.setOnClickListener(mCopyTxnIdClickListener);

        // Toggles the details section. When opening it, the scroll to the bottom is posted 300 ms
        // later so that it includes the rows just made visible.
        RxView.clicks(mTxnDetails).subscribe( click -> {
            if (mDetailsContainer.getVisibility() == View.GONE) {
                mDetailsContainer.setVisibility(View.VISIBLE);
                mDetailsContainer.postDelayed(() -> mScrollContainer.fullScroll(View.FOCUS_DOWN), 300);
            } else {
                mDetailsContainer.setVisibility(View.GONE);
            }
        });

        // Payment updates arrive as local broadcasts on these two actions; mWalnutReceiver is
        // unregistered again in onDestroy.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // Opening any payment detail marks all payment transactions as read; see clearUnreadFlag.
        clearUnreadFlag();

        IntentFilter filter = new IntentFilter("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
        filter.addAction("walnut.app.WALNUT_UPDATE_UPI_PAYMENT_TRANSACTIONS");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, filter);

        if (mPaymentTxnUUID != null && !TextUtils.isEmpty(mPaymentTxnUUID))
        {
            cancelNotification(mPaymentTxnUUID);
            // The launch intent's action is passed on so that a pay or reject action runs once the
            // transaction is shown.
            refreshView(false, getIntent() != null ? getIntent().getAction() : null);
            // Must come after the RxView subscription above, since the expansion happens inside
            // that click handler.
            if (mShowPaymentDetails) {
                mTxnDetails.performClick();
            }
            // The caller gets RESULT_OK whenever a transaction UUID was present, even when
            // refreshView later closes the screen.
            setResult(RESULT_OK);
        } else
        {
            // Without a UUID there is nothing to load, so the screen closes at once.
            Toast.makeText(this, "No Transaction Found", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Records a screen view under the class name.
        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Clears the transaction's notification each time the screen comes to the front.
        if (mPaymentTxnUUID != null && !TextUtils.isEmpty(mPaymentTxnUUID)) {
            cancelNotification(mPaymentTxnUUID);
        }
    }

    /**
     * True from onCreate and onResume until onPause; cancelNotification does nothing while it is
     * false.
     */
    private boolean isResumed;

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Loads state from a saved bundle when recreating, otherwise from the current intent. The keys
     * match those written by launchIntent and onSaveInstanceState, except that the action is saved
     * under Action and ShowDetails is read only from the intent.
     */
    private void processIntent(@Nullable Bundle bundle)
    {
        if (bundle != null)
        {
            mPaymentTxnUUID = bundle.getString("PaymentTxnUUID");
            newInstrumentUUID = bundle.getString("NewCardUUID");
            mAction = bundle.getString("Action");
            mAnimateIfPromotional = bundle.getBoolean("AnimateIfPromotional", false);
            // Absent parcelables come back null, which makes onCreate skip building a transaction
            // from a collect request.
            mCollectRequestTxn = bundle.getParcelable("CollectRequestTxn");
            mPNBUPIInstrument = bundle.getParcelable("ReceiverUPIInstrument");
            mIsIntentCollect = bundle.getBoolean("isCollectIntent", false);
            mAutoNavigateBack = bundle.getBoolean("isAutoNavBack", false);
        } else
        {
            mPaymentTxnUUID = getIntent().getStringExtra("PaymentTxnUUID");
            newInstrumentUUID = getIntent().getStringExtra("NewCardUUID");
            mAction = getIntent().getAction();
            mAnimateIfPromotional = getIntent().getBooleanExtra("AnimateIfPromotional", false);
            mCollectRequestTxn = getIntent().getParcelableExtra("CollectRequestTxn");
            mPNBUPIInstrument = getIntent().getParcelableExtra("ReceiverUPIInstrument");
            mIsIntentCollect = getIntent().getBooleanExtra("isCollectIntent", false);
            mAutoNavigateBack = getIntent().getBooleanExtra("isAutoNavBack", false);
            mShowPaymentDetails = getIntent().getBooleanExtra("ShowDetails", false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent must come before processIntent(null), which reads getIntent(); the view is
        // then rebuilt for the new transaction and its action.
        super.onNewIntent(intent);
        Log.p(TAG, " ------ onNewIntent ---------");
        setIntent(intent);
        processIntent(null);
        refreshView(false, intent != null ? intent.getAction() : null);
    }

    /**
     * Central render step, called on create, new intents, broadcasts, server fetches and activity
     * results. It always re-reads the transaction by mPaymentTxnUUID so each pass shows the stored
     * state. animateSuccess is true only for broadcast-driven refreshes; it lets handleUPITxn
     * offer a retry and handleNonUPITxn animate a success that just arrived.
     */
    private void refreshView(boolean animateSuccess, String action)
    {
        // Kept so handleNonUPITxn can tell whether the status has just changed to succeeded.
        PaymentTransaction oldPaymentTransaction = mPaymentTxn;
        Log.p(TAG, " mPaymentTxnUUID : " + mPaymentTxnUUID);
        mPaymentTxn = mDBHelper.getPaymentTxnsByUUID(mPaymentTxnUUID);

        if (mPaymentTxn != null) {
            if (mPaymentTxn.isDeleted()) {
                // A row marked deleted closes the screen.
                finish();
            }
            // UPI transactions render through handleUPITxn and only they honour the pay and reject
            // actions; all others go through handleNonUPITxn.
            if (mPaymentTxn.isUPITxn()) {

                handleUPITxn(animateSuccess);
                // Actions from the launch or new intent are applied after rendering:
                // CollectPayAction taps Pay and CollectRejectAction taps Reject.
                if (action != null) {
                    if (TextUtils.equals(action, "CollectPayAction")) {
                        mPayToCollectClickListener.onClick(null);
                    } else if (TextUtils.equals(action, "CollectRejectAction")) {
                        mRejectCollectPayClickListener.onClick(null);
                    }
                }
            } else {
                handleNonUPITxn(animateSuccess, oldPaymentTransaction);
            }
        } else {
            // When the row is missing, a server fetch is tried only while UPI payments are enabled
            // and no OTP verification is pending; otherwise the screen closes.
            if (!UPIUtil.isUPIPaymentEnabled(this) || Otp.isVerificationRequired(this)) {
                Toast.makeText(this, "No Transaction Found", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, "Getting Payment Details", Toast.LENGTH_SHORT).show();
                PaymentsApi.getTxns(this, TAG,
                    new PaymentsApi.OnCompleteListenerHelper() {
                        @Override
                        public void OnComplete(int status, Bundle result) {
                            // Status 0 is the success value this listener is checked against;
                            // after it the row is looked up again, and a row still missing closes
                            // the screen.
                            if (status == 0) {
                                PaymentTransaction newPaymentTransaction = mDBHelper.getPaymentTxnsByUUID(mPaymentTxnUUID);
                                if (newPaymentTransaction == null) {
                                    finish();
                                } else {
                                    // The fetched transaction is now stored, so it is adopted,
                                    // rendered and its launch action applied as a local one is.
                                    refreshView(false, action);
                                }
                            } else {
                                Log.p(TAG, "Get payment txn failed");
                                Toast.makeText(UPIPaymentDetailsActivity.this, "No Transaction Found", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });

                // Groups are synced alongside the fetch; the split section looks each group up in
                // the local database by UUID and logs any it cannot find.
                PaymentService.startServiceToSyncGroups(this, false);
            }
        }
    }

    /**
     * Renders a UPI transaction: amount, date, counterparty, status icon and texts, party rows,
     * reference number and bottom action, then the intent-collect result, group splits and the
     * timed auto close. Some steps start work that calls refreshView again, such as getTxnStatus
     * and the delayed status check, so every part here runs again on each pass.
     */
    private void handleUPITxn(boolean animateSuccess) {
        Log.p(TAG, "EXPIRE : " + mPaymentTxn.getUPIExpireAfter() + " end time : " + mPaymentTxn.getEndTime() + " start : " + mPaymentTxn.getStartTime());
        Log.p(TAG, " mPaymentTxn.getUPIPayerVpa() : " +mPaymentTxn.getUPIPayerVpa());
        // Picks the formatter by whether the amount has a fraction: 150.5 % 150.0 is 0.5, so the
        // format with decimals is used, while 200.0 % 200.0 is 0 and the absolute format is used.
        // For an amount below 1 the divisor is 0, the remainder NaN and the comparison false, so
        // it takes the absolute format too.
        if (mPaymentTxn.getAmount() % ((Long)mPaymentTxn.getAmount().longValue()).doubleValue() > 0) {
            mAmount.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(mPaymentTxn.getAmount()));
        } else {
            mAmount.setText(WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat().format(mPaymentTxn.getAmount()));
        }
        long txnTimeStamp = 0, expiryTimeStamp = 0;
        // The completion time wins over the start time; with neither the timestamp stays 0.
        if (mPaymentTxn.getEndTime() != 0L) {
            txnTimeStamp = mPaymentTxn.getEndTime();
        } else if (mPaymentTxn.getStartTime() != 0) {
            txnTimeStamp = mPaymentTxn.getStartTime();
        }

        CharSequence dateTimeString;
        // On API 17 and lower a transaction from today reads "Today, " plus a relative span;
        // otherwise the platform formats it at day resolution and switches to an absolute date
        // beyond two days.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && DateUtils.isToday(txnTimeStamp)) {
            dateTimeString = "Today, " + DateUtils.getRelativeTimeSpanString(txnTimeStamp);
        } else {
            dateTimeString = DateUtils.getRelativeDateTimeString(this, txnTimeStamp, DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, 0);
        }
        mDate.setText(dateTimeString);

        // Counterparty from the transaction's UPI contact info, shown with the direction prefix
        // ContactInfo provides.
        ContactInfo info = mPaymentTxn.getUPIContactInfo(this);
        mSenderReceiver.setText(info.getDisplayNameWithPrefix());

        //set verified marchant
        if(mPaymentTxn.isPayeeVerifiedMerchant()) {
            // The verified-merchant badge follows the payee flag on every render, so it also hides
            // again.
            mVerifiedMerchantLL.setVisibility(View.VISIBLE);
        } else {
            mVerifiedMerchantLL.setVisibility(View.GONE);
        }

        //set card
        Log.p(TAG,  "paymentTXnType =  "+mPaymentTxn);
        // The reject and pay bar shows only for collect requests to me. Money leaving the user
        // shows the payee VPA, or for bank transfers the bank name with the last four digits, e.g.
        // stored digits 123456789 give "XX6789" after the bank.
        if(mPaymentTxn.isUPIPayFromMe() || mPaymentTxn.isUPICollectPayFromMe()) {
            mCollectPayRejectLL.setVisibility(View.GONE);
            if (mPaymentTxn.isPaymentTypeUPIBankPay()) {
                String bank = mPaymentTxn.getReceiverBank() + " XX";
                if (!TextUtils.isEmpty(mPaymentTxn.getReceiverLastDigits()) && mPaymentTxn.getReceiverLastDigits().length() > 3) {
                    bank += mPaymentTxn.getReceiverLastDigits().substring(mPaymentTxn.getReceiverLastDigits().length() - 4);
                }
                mReceiverCard.setText(bank);
            } else {
                mReceiverCard.setText(mPaymentTxn.getUPIPayeeVpa());
            }
        } else if(mPaymentTxn.isUPIPayToMe() || mPaymentTxn.isUPICollectPayToMe()) {
            mReceiverCard.setText(mPaymentTxn.getUPIPayerVpa());
        } else if(mPaymentTxn.isUPICollectFromMe()) {
            mReceiverCard.setText(mPaymentTxn.getUPIPayerVpa());
            mCollectPayRejectLL.setVisibility(View.GONE);
        } else if(mPaymentTxn.isUPICollectToMe()) {
            // getUPIExpireAfter is in minutes: a request timed at 1,000,000 ms with 30 minutes
            // expires at 1,000,000 + 30 × 60,000 = 2,800,000 ms.
            expiryTimeStamp = txnTimeStamp + mPaymentTxn.getUPIExpireAfter() * 60L * 1000L; //convert from minute to ms
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(expiryTimeStamp);
            // The expiry line shows only while the deadline is still ahead and the request has not
            // been rejected; today's deadline on API 17 and lower uses a relative span instead.
            if (!calendar.after(Calendar.getInstance()) || mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_REJECTED) {
                mCollectExpire.setVisibility(View.GONE);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM hh:mm a");
                CharSequence dateString = "Request expires on " + sdf.format(calendar.getTime());
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && DateUtils.isToday(expiryTimeStamp)) {
                    dateString = "Request expires Today, " + DateUtils.getRelativeTimeSpanString(expiryTimeStamp);
                }
                mCollectExpire.setText(dateString);
                mCollectExpire.setVisibility(View.VISIBLE);
            }
            mCollectPayRejectLL.setVisibility(View.VISIBLE);
            mReceiverCard.setText(mPaymentTxn.getUPIPayeeVpa());
        }

        //set status
        mStatusProgress.setVisibility(View.VISIBLE);
        // The spinner is hidden first and the cases below turn it on only for states still in
        // progress.
        mProgress.setVisibility(View.GONE);
        // Texts are set first; the switch then sets colours and icons and overrides the text for
        // some processing cases.
        updateStatusMessage();
        switch (mPaymentTxn.getTxnStatus()) {
            case PaymentTransaction.TXN_PROCESSING:
                mStatusText.setTextColor(getResources().getColor(R.color.signin_blue_color_dark));
                mStatusProgress.setBackgroundResource(R.drawable.currency_circle_bkg);
                if (mPaymentTxn.isUPICollectFromMe()) {
                    if (TextUtils.equals(mPaymentTxn.getUPIResponseCode(), UPIResponse.RC_91) || TextUtils.equals(mPaymentTxn.getUPIResponseCode(), UPIResponse.RC_92)) {
                        mStatusProgress.setBackgroundResource(R.drawable.day_text_bkg);
                        mStatusProgress.setImageResource(R.drawable.ic_done_white_24dp);
                        mStatusText.setTextColor(getResources().getColor(R.color.signin_green_color_dark));
                    } else {
                        mStatusProgress.setImageResource(R.drawable.ic_hourglass_full_white_24dp);
                    }
                } else if (mPaymentTxn.isUPICollectToMe()) {
                    mStatusText.setText(UPIStrings.get(this, "upi_receiver_request_payment_pending_message"));
                    mStatusProgress.setImageResource(R.drawable.ic_upi_request_pending);
                } else if (!mPaymentTxn.isUPICollectPayFromMe() && !mPaymentTxn.isUPIPayFromMe()) {
                    mStatusText.setText(UPIStrings.get(this, "upi_sender_payment_pending_message"));
                    mStatusProgress.setImageResource(R.drawable.ic_hourglass_full_white_24dp);
                    mProgress.setVisibility(View.GONE);
                } else if ((System.currentTimeMillis() - mPaymentTxn.getStartTime()) < RC92_TIMEOUT
                        && (UPIResponse.RC_92.equals(mPaymentTxn.getUPIResponseCode()) || TextUtils.isEmpty(mPaymentTxn.getUPIResponseCode()))) {
                    if (mPaymentTxn.isUPICollectPayFromMe()) {
                        mStatusText.setText(UPIStrings.get(this, "upi_sender_request_pending_message"));
                    } else {
                        mStatusText.setText(UPIStrings.get(this, "upi_sender_payment_pending_message"));
                    }
                    mStatusProgress.setImageDrawable(null);
                    mStatusText.setTextColor(getResources().getColor(R.color.signin_blue_color_dark));
                    mProgress.setVisibility(View.VISIBLE);
                } else {
                    mStatusText.setText(UPIStrings.get(this, "upi_sender_payment_pending_message"));
                    mStatusProgress.setImageResource(R.drawable.ic_hourglass_full_white_24dp);
                    mProgress.setVisibility(View.GONE);
                }
                break;
            case PaymentTransaction.TXN_SUCCEEDED:
                mStatusText.setTextColor(getResources().getColor(R.color.dark_green));
                mStatusProgress.setBackgroundResource(R.drawable.day_text_bkg);
                mStatusProgress.setImageResource(R.drawable.ic_done_white_24dp);
                break;
            case PaymentTransaction.TXN_PUSH_FAILED:
                mStatusText.setTextColor(getResources().getColor(R.color.bank_red));
                mStatusProgress.setBackgroundResource(R.drawable.currency_circle_red_bkg);
                mStatusProgress.setImageResource(R.drawable.ic_close_white_24dp);
                break;
            case PaymentTransaction.TXN_PULL_INITIATED:
                mStatusProgress.setBackgroundResource(R.drawable.currency_circle_bkg);
                mStatusProgress.setImageDrawable(null);
                mStatusText.setTextColor(getResources().getColor(R.color.signin_blue_color_dark));
                mProgress.setVisibility(View.VISIBLE);
                break;
            case PaymentTransaction.TXN_PUSH_REJECTED:
                mStatusText.setTextColor(getResources().getColor(R.color.bank_red));
                mStatusProgress.setBackgroundResource(R.drawable.currency_circle_red_bkg);
                mStatusProgress.setImageResource(R.drawable.ic_close_white_24dp);
                break;
            case PaymentTransaction.TXN_PUSH_PENDING_STATUS_ACCOUNT:
                mStatusText.setTextColor(getResources().getColor(R.color.signin_blue_color_dark));
                mStatusText.setText(UPIStrings.get(this, "upi_sender_payment_pending_message"));
                mStatusProgress.setBackgroundResource(R.drawable.currency_circle_bkg);
                mStatusProgress.setImageResource(R.drawable.ic_hourglass_full_white_24dp);
                mProgress.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        setupUPIUserMessage(null);
        Log.p(TAG,  "mPaymentTxn.getTxnStatus() " + mPaymentTxn.getTxnStatus() +" "+ mPaymentTxn.isUPICollectPayFromMe() +" "+mPaymentTxn.isPaymentAttempted());
        // Only processing transactions ask the server for an update: plain payments always, and a
        // collect payment from me only after a payment attempt. getTxnStatus stops fetching once
        // one fetch has succeeded.
        if(mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING && !mPaymentTxn.isUPICollectFromMe() && !mPaymentTxn.isUPICollectToMe() && !mPaymentTxn.isUPICollectPayFromMe()) {
            getTxnStatus();
        }
        else if(mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING && mPaymentTxn.isUPICollectPayFromMe()
            && mPaymentTxn.isPaymentAttempted()) {
            getTxnStatus();
        }
        //set sender names
        String senderName, receiverName, senderLastDigits, receiverLastDigits;
        // For collect transactions the From row takes the receiver name and payee VPA and the To
        // row the sender name and payer VPA; all others use the fields as stored.
        if(mPaymentTxn.isUPICollectToMe() || mPaymentTxn.isUPICollectFromMe()) {
            senderName = mPaymentTxn.getReceiverName();
            receiverName = mPaymentTxn.getSenderName();
            senderLastDigits = mPaymentTxn.getUPIPayeeVpa();
            receiverLastDigits = mPaymentTxn.getUPIPayerVpa();
        } else {
            senderName = mPaymentTxn.getSenderName();
            receiverName = mPaymentTxn.getReceiverName();
            senderLastDigits = mPaymentTxn.getUPIPayerVpa();
            receiverLastDigits = mPaymentTxn.getUPIPayeeVpa();
        }

        ((TextView)findViewById(R.id.APUFromName)).setText(senderName);
        ((TextView)findViewById(R.id.APTDetailTo)).setText(receiverName);
        ((TextView)findViewById(R.id.APUMDFromVPA)).setText(senderLastDigits);
        // For bank transfers the To VPA row is left untouched, since the account number goes into
        // the credit row below.
        if (!mPaymentTxn.isPaymentTypeUPIBankPay()) {
            ((TextView) findViewById(R.id.APUMDToVPA)).setText(receiverLastDigits);
        }
        if(mPaymentTxn.isUPIPayFromMe() || mPaymentTxn.isUPICollectPayFromMe()) {
            if (!TextUtils.isEmpty(mPaymentTxn.getSenderLastDigits())) {
                String accNum = mPaymentTxn.getSenderLastDigits();
                // The debit row shows bank plus last four digits only when the stored number is
                // longer than four characters and the bank is known, e.g. "BANK XX4321".
                if(accNum != null && accNum.length() > 4 && !TextUtils.isEmpty(mPaymentTxn.getSenderBank())) {
                    accNum = accNum.substring(accNum.length() - 4);
                    mPaymentDetailsDebitTV.setText(mPaymentTxn.getSenderBank() + " XX" + accNum);
                    mPaymentDetailsDebitTV.setVisibility(View.VISIBLE);
                }
            }
            // A bank transfer shows the receiver bank as the To name and the full stored account
            // number in the credit row.
            if (mPaymentTxn.isPaymentTypeUPIBankPay()) {
                if (!TextUtils.isEmpty(mPaymentTxn.getReceiverLastDigits())) {
                    String accNum = mPaymentTxn.getReceiverLastDigits();
                    if(accNum != null && !TextUtils.isEmpty(mPaymentTxn.getReceiverBank())) {
                        ((TextView) findViewById(R.id.APTDetailTo)).setText(mPaymentTxn.getReceiverBank());
                        mPaymentDetailsCreditTV.setText(accNum);
                        mPaymentDetailsCreditTV.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if(mPaymentTxn.isUPIPayToMe() || mPaymentTxn.isUPICollectPayToMe()) {
            if (!TextUtils.isEmpty(mPaymentTxn.getReceiverLastDigits())) {
                String accNum = mPaymentTxn.getReceiverLastDigits();
                // Incoming payments show the receiving account the same way: bank and last four
                // digits, or for bank transfers the bank as the To name and the full number.
                if(accNum != null && accNum.length() > 4 && !TextUtils.isEmpty(mPaymentTxn.getReceiverBank())) {
                    if (!mPaymentTxn.isPaymentTypeUPIBankPay()) {
                        accNum = accNum.substring(accNum.length() - 4);
                        mPaymentDetailsCreditTV.setText(mPaymentTxn.getReceiverBank() + " XX" + accNum);
                    } else {
                        ((TextView) findViewById(R.id.APTDetailTo)).setText(mPaymentTxn.getReceiverBank());
                        mPaymentDetailsCreditTV.setText(accNum);
                    }
                    mPaymentDetailsCreditTV.setVisibility(View.VISIBLE);
                }
            }
        }
        // The reference comes from getBankRRN. A value with the IMPS prefix loses it and relabels
        // the row, and the result is stored as the copy icon's tag for mCopyTxnIdClickListener.
        String txnId = getBankRRN(mPaymentTxn);
        if (!TextUtils.isEmpty(txnId)) {
            findViewById(R.id.APTTxnIdRL).setVisibility(View.VISIBLE);
            if (txnId.contains("IMPS reference number:")) {
                txnId = txnId.replace("IMPS reference number:", "").trim();
                mTxnIdType.setText("IMPS ref no: ");
            }
            mTxnIdTV.setText(txnId);
            mCopyTxnIdIV.setTag(txnId);
        } else {
            findViewById(R.id.APTTxnIdRL).setVisibility(View.GONE);
        }

        // Padding first follows the bar's current visibility; each branch below that shows the bar
        // sets the larger padding again.
        if (mBottomActionRL.getVisibility() == View.VISIBLE) {
            mScrollFrameContainer.setPadding(0, 0, 0, padding70dp);
        } else {
            mScrollFrameContainer.setPadding(0, 0, 0, padding8dp);
        }
        //decide the bottom message, and show or hide
        boolean isRetry = false;
        // Reset on every pass so a bar left visible by an earlier render cannot trigger a retry.
        mBottomActionRL.setTag(false);
        boolean isPayeeVerifiedMerchant = (mPaymentTxn.isPayeeVerifiedMerchant() || mPaymentTxn.isPayeeMerchant() || mPaymentTxn.isOfflineMerchant() );
        // Despite its name this also includes processing and pending-status-account; any other
        // status, such as TXN_PULL_INITIATED, leaves the bar untouched in the first two branches
        // below.
        boolean isFinalState = (mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_REJECTED
                || mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED
                || mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_FAILED
                || mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_REVERSED
                || mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING
                || mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_PENDING_STATUS_ACCOUNT
        );

        // Outgoing payments that are neither intent collects nor to merchants. A retry is
        // considered only on a broadcast-driven refresh of a failure with a response code: the
        // error table entry for the request type and code decides whether retry is allowed, and
        // error codes RM or ZM show the Forgot PIN link.
        if ((mPaymentTxn.isUPIPayFromMe() || mPaymentTxn.isUPICollectPayFromMe()) && !mIsIntentCollect && !isPayeeVerifiedMerchant) {
            if (animateSuccess && mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_FAILED && !TextUtils.isEmpty(mPaymentTxn.getUPIResponseCode())) {
                ErrorMapEntry.ErrorCodeEntry errorCode;
                String type = "";
                if (mPaymentTxn.isUPIPayFromMe()) {
                    type = "common-pay-request";
                } else if (mPaymentTxn.isUPICollectPayFromMe()) {
                    type = "collect-auth";
                }
                errorCode = mDBHelper.getErrorCodeEntry(type, mPaymentTxn.getUPIResponseCode(), false);
                if (errorCode != null) {
                    if (TextUtils.equals(errorCode.getErrorCode(), "RM") || TextUtils.equals(errorCode.getErrorCode(), "ZM")) {
                        mForgotPinTV.setVisibility(View.VISIBLE);
                    }
                    isRetry = errorCode.isRetry();
                }
            }
            //enable if is retriable
            if (isFinalState) {
                if (isRetry) {
                    mBottomActionRL.setTag(true);
                    mBottomActionTV.setText("RETRY");
                    mBottomActionRL.setVisibility(View.VISIBLE);
                    mScrollFrameContainer.setPadding(0, 0, 0, padding70dp);
                } else if (!TextUtils.isEmpty(mPaymentTxn.getUPIResponseCode()) && !(((mPaymentTxn.isUPICollectPayFromMe() || mPaymentTxn.isUPIPayFromMe())
                        && mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING && TextUtils.equals(mPaymentTxn.getUPIResponseCode(), UPIResponse.RC_92)
                        && (System.currentTimeMillis() - mPaymentTxn.getStartTime()) < RC92_TIMEOUT))) {
                    mBottomActionTV.setText("DONE");
                    mBottomActionRL.setVisibility(View.VISIBLE);
                    mScrollFrameContainer.setPadding(0, 0, 0, padding70dp);
                }
            }
        } else if (isPayeeVerifiedMerchant) {
            // Merchant payees get DONE once a listed status has a response code, except for
            // collect requests to me and a collect payment still processing with RC_92; no time
            // window applies here.
            if (isFinalState && !TextUtils.isEmpty(mPaymentTxn.getUPIResponseCode()) &&
                    !mPaymentTxn.isUPICollectToMe() && !((mPaymentTxn.isUPICollectPayFromMe()) && mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING && TextUtils.equals(mPaymentTxn.getUPIResponseCode(), UPIResponse.RC_92))) {
                mBottomActionTV.setText("DONE");
                mScrollFrameContainer.setPadding(0, 0, 0, padding70dp);
                mBottomActionRL.setVisibility(View.VISIBLE);
            }
        } else if (mPaymentTxn.isUPICollectPayToMe() || mPaymentTxn.isUPIPayToMe() || (mPaymentTxn.isUPICollectFromMe() && mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING)) {
            mBottomActionTV.setText("DONE");
            mScrollFrameContainer.setPadding(0, 0, 0, padding70dp);
            mBottomActionRL.setVisibility(View.VISIBLE);
        }

        // For a payment started through a UPI intent, the result goes back to the calling app as a
        // query-style string in the response extra, e.g.
        // txnId=U1&responseCode=05&ApprovalRefNo=&Status=FAILURE&txnRef=R1; a one-character code
        // such as 5 is padded to 05.
        if (mIsIntentCollect && !TextUtils.isEmpty(mPaymentTxn.getUPIResponseCode())) {
            String responseCode = mPaymentTxn.getUPIResponseCode();
            if (!TextUtils.isEmpty(responseCode) && responseCode.length() == 1) {
                responseCode = "0" + responseCode;
            }

            UPIResponse upiResponse = null;
            if (!TextUtils.isEmpty(mPaymentTxn.getUPIResponse())) {
                upiResponse = new Gson().fromJson(mPaymentTxn.getUPIResponse(), UPIResponse.class);
            }

            // Status maps succeeded to SUCCESS, push failed to FAILURE and every other status to
            // SUBMITTED; ApprovalRefNo is empty when no UPI response JSON is stored.
            String paymentResponse = "txnId=" + mPaymentTxnUUID + "&"
                    + "responseCode=" + responseCode + "&"
                    + "ApprovalRefNo=" + (upiResponse == null ? "" : upiResponse.payeeApprovalRef) + "&"
                    + "Status=" + ((mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED) ? "SUCCESS" : ((mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_FAILED) ? "FAILURE" : "SUBMITTED")) + "&"
                    + "txnRef=" + mPaymentTxn.getRequestRefUUID();
            Intent data = new Intent();
            data.putExtra("response", paymentResponse);
            setResult(Activity.RESULT_OK, data);

            // While the response is still pending the user gets a DONE button; otherwise the
            // merchant notification is shown and the screen closes itself after two seconds.
            if ((mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING && upiResponse != null && upiResponse.isPending() ||
                    (mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_PENDING_STATUS_ACCOUNT && upiResponse != null))) {
                mBottomActionTV.setText("DONE");
                mScrollFrameContainer.setPadding(0, 0, 0, padding70dp);
                mBottomActionRL.setVisibility(View.VISIBLE);
            } else {
                mBottomActionRL.setVisibility(View.GONE);
                mScrollFrameContainer.setPadding(0, 0, 0, padding8dp);
                mToolbar.postDelayed(() -> {
                    mPaymentTxn.showMerchantCollectPayNotification(this);
                    finish();
                }, 2000);
            }
        }

        // Rebuilds the settlement list from the transaction's split map; entries whose group is
        // not in the local database are skipped and logged.
        if (mPaymentTxn.getWalnutSplitTxnMap() != null) {
            mGroupBalances.clear();
            for (PaymentTransaction.PaymentTxnToSplitTxnMap splitTxn : mPaymentTxn.getWalnutSplitTxnMap()) {
                Group group = mDBHelper.getGroupByUUID(splitTxn.groupUUID);
                if (group != null) {
                    GroupBalance gBalance = new GroupBalance();
                    gBalance.amount = splitTxn.amount;
                    gBalance.groupUUID = group.getUUID();
                    gBalance.isPrivateGroup = group.isPrivateGroup();
                    gBalance.isMultiUserGroup = !group.isSingleUserGroup();
                    gBalance.groupName = group.getName();
                    // Single-user group names are recased to one initial capital, e.g. "hOME"
                    // becomes "Home".
                    if (group.isSingleUserGroup()) {
                        gBalance.groupName = String.valueOf(gBalance.groupName.charAt(0)).toUpperCase()
                                + gBalance.groupName.substring(1, gBalance.groupName.length()).toLowerCase();
                    }
                    gBalance.balance = GroupBalanceSettlement.newInstance(splitTxn.senderPhone, splitTxn.receiverPhone, splitTxn.amount);
                    mGroupBalances.add(gBalance);
                    mGroupSettlementTitle.setVisibility(View.VISIBLE);
                } else {
                    Log.p(TAG, "Group not found");
                }
            }
            mGroupList.setVisibility(View.VISIBLE);
            mGroupAdapter.notifyDataSetChanged();
        }

        // Auto close for flows that asked for it, skipped when a retry is offered: after two
        // seconds the merchant notification is shown unless the payment was rejected, then the
        // screen finishes.
        if (!isRetry && mAutoNavigateBack &&  (mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED || mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_FAILED
                || mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_REJECTED)) {
            mBottomActionRL.setVisibility(View.GONE);
            mScrollFrameContainer.setPadding(0, 0, 0, padding8dp);
            mToolbar.postDelayed(() -> {
                if(mPaymentTxn.getTxnStatus() != PaymentTransaction.TXN_PUSH_REJECTED)
                    mPaymentTxn.showMerchantCollectPayNotification(this);
                finish();
            }, 2000);
        }

    }

    /**
     * Sets mStatusText and mStatusSubText for a UPI transaction from its status, direction and
     * response code; colours and icons are left to the switch in handleUPITxn.
     */
    private void updateStatusMessage() {
        if (mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING) {
            if (mPaymentTxn.isUPICollectFromMe()) {
                if (TextUtils.equals(mPaymentTxn.getUPIResponseCode(), UPIResponse.RC_91) || TextUtils.equals(mPaymentTxn.getUPIResponseCode(), UPIResponse.RC_92)) {
                    mStatusText.setText(UPIStrings.get(this, "upi_receiver_request_success_message"));
                    mStatusSubText.setText(null);
                    mStatusSubText.setVisibility(View.GONE);
                } else {
                    mStatusText.setText(UPIStrings.get(this, "upi_receiver_request_pending_message"));
                    mStatusSubText.setText(UPIStrings.get(this, "upi_receiver_request_pending_sub_message"));
                    mStatusSubText.setVisibility(View.VISIBLE);
                }
            } else if ((mPaymentTxn.isUPICollectPayFromMe() || mPaymentTxn.isUPIPayFromMe())
                    && (UPIResponse.isPendingResponseCode(mPaymentTxn.getUPIResponseCode())
                    && !(TextUtils.equals(mPaymentTxn.getUPIResponseCode(), UPIResponse.RC_92) && (System.currentTimeMillis() - mPaymentTxn.getStartTime()) < RC92_TIMEOUT))) {
                mStatusSubText.setText(UPIStrings.get(this, "upi_sender_payment_pending_sub_message"));
                mStatusSubText.setVisibility(View.VISIBLE);
            } else if ((mPaymentTxn.isUPICollectPayFromMe() || mPaymentTxn.isUPIPayFromMe())
                    && (TextUtils.equals(mPaymentTxn.getUPIResponseCode(), UPIResponse.RC_92) || (TextUtils.isEmpty(mPaymentTxn.getUPIResponseCode())))) {
                mStatusSubText.setText(null);
                mStatusSubText.setVisibility(View.GONE);
                // Switch to the pending state once the RC92 wait is over
                mStatusSubText.postDelayed(() -> {
                        // The delayed check re-runs this method, then, if the window has passed
                        // and the code is still RC_92 or empty, switches the screen to the pending
                        // state and offers DONE. It reads whichever mPaymentTxn is current by
                        // then, which refreshView may have replaced.
                        updateStatusMessage();
                        if((System.currentTimeMillis() - mPaymentTxn.getStartTime()) >= RC92_TIMEOUT && (UPIResponse.RC_92.equals(mPaymentTxn.getUPIResponseCode())
                                        || TextUtils.isEmpty(mPaymentTxn.getUPIResponseCode()))) {
                            mStatusText.setText(UPIStrings.get(this, "upi_sender_payment_pending_message"));
                            mStatusProgress.setImageResource(R.drawable.ic_hourglass_full_white_24dp);
                            mStatusSubText.setText(UPIStrings.get(this, "upi_sender_payment_pending_sub_message"));
                            mStatusSubText.setVisibility(View.VISIBLE);
                            mProgress.setVisibility(View.GONE);
                            mBottomActionTV.setText("DONE");
                            mBottomActionRL.setVisibility(View.VISIBLE);
                            mScrollFrameContainer.setPadding(0, 0, 0, padding70dp);
                        }
                }, RC92_TIMEOUT);
            } else {
                mStatusSubText.setText(null);
                mStatusSubText.setVisibility(View.GONE);
            }
        } else if(mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_PENDING_STATUS_ACCOUNT) {
            // Without a response code there is nothing to look up, so the sub-text keeps its
            // previous value.
            if(TextUtils.isEmpty(mPaymentTxn.getUPIResponseCode())) return;

            ErrorMapEntry.ErrorCodeEntry errorCodeEntry = null;
            String type = "";

            // Error table type by direction: pay requests use common-pay-request, collect requests
            // collect-request, and collect payments collect-auth; that check comes last, so it
            // wins.
            if(mPaymentTxn.isUPIPayFromMe() || mPaymentTxn.isUPIPayToMe()) {
                type = "common-pay-request";
            } else if(mPaymentTxn.isUPICollectToMe() || mPaymentTxn.isUPICollectFromMe()) {
                type = "collect-request";
            }
            if(mPaymentTxn.isUPICollectPayToMe() | mPaymentTxn.isUPICollectPayFromMe()) {
                type = "collect-auth";
            }
            errorCodeEntry = mDBHelper.getErrorCodeEntry(type, mPaymentTxn.getUPIResponseCode(), false);
            if (errorCodeEntry != null) {
                mStatusSubText.setVisibility(View.VISIBLE);
                String error = errorCodeEntry.getErrorMsg();
                // The response code is appended to the message unless the entry's error code is
                // walnut in any case, e.g. message Declined with code XY gives "Declined (XY)".
                if(!"walnut".equalsIgnoreCase(errorCodeEntry.getErrorCode())) {
                    error += " ("+mPaymentTxn.getUPIResponseCode()+")";
                }
                mStatusSubText.setText(error);
            }
        } else if (mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PULL_INITIATED) {
            if (mPaymentTxn.isUPICollectFromMe()) {
                mStatusText.setText(UPIStrings.get(this, "upi_sender_request_initial_message"));
            }
            else {
                mStatusText.setText(UPIStrings.get(UPIPaymentDetailsActivity.this, "upi_sender_payment_initial_message"));
            }
        } else if (mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED) {
            // Success text by direction; the sub-message is cleared for every successful
            // transaction.
            if (mPaymentTxn.isUPIPayFromMe() || mPaymentTxn.isUPICollectPayFromMe()) {
                mStatusText.setText(UPIStrings.get(this, "upi_sender_payment_success_message"));
            }
            else if (mPaymentTxn.isUPICollectFromMe()) {
                mStatusText.setText(UPIStrings.get(this, "upi_sender_request_success_message"));
            }
            if (mPaymentTxn.isUPIPayToMe() || mPaymentTxn.isUPICollectPayToMe()) {
                mStatusText.setText(UPIStrings.get(this, "upi_receiver_payment_success_message"));
            }
            else if(mPaymentTxn.isUPICollectToMe()) {
                mStatusText.setText(UPIStrings.get(this, "upi_receiver_request_success_message"));
            }

            mStatusSubText.setText(null);
            mStatusSubText.setVisibility(View.GONE);

        } else if (mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_FAILED) {
            // Failure text by direction, then the same error table lookup and code suffix as the
            // pending-status branch.
            if (mPaymentTxn.isUPIPayFromMe() || mPaymentTxn.isUPICollectPayFromMe())
                mStatusText.setText(UPIStrings.get(this, "upi_sender_payment_failed_message"));
            else if (mPaymentTxn.isUPICollectPayToMe()) {
                mStatusText.setText(UPIStrings.get(this, "upi_receiver_request_payment_failed_message"));
            } else if(mPaymentTxn.isUPICollectFromMe() || mPaymentTxn.isUPICollectToMe()) {
                mStatusText.setText(UPIStrings.get(this, "upi_sender_request_failed_message"));
            }
            if(TextUtils.isEmpty(mPaymentTxn.getUPIResponseCode())) return;

            ErrorMapEntry.ErrorCodeEntry errorCodeEntry = null;
            String type = "";

            if(mPaymentTxn.isUPIPayFromMe() || mPaymentTxn.isUPIPayToMe()) {
                type = "common-pay-request";
            } else if(mPaymentTxn.isUPICollectToMe() || mPaymentTxn.isUPICollectFromMe()) {
                type = "collect-request";
            }
            if(mPaymentTxn.isUPICollectPayToMe() | mPaymentTxn.isUPICollectPayFromMe()) {
                type = "collect-auth";
            }

            errorCodeEntry = mDBHelper.getErrorCodeEntry(type, mPaymentTxn.getUPIResponseCode(), false);
            if (errorCodeEntry != null) {
                mStatusSubText.setVisibility(View.VISIBLE);
                String error = errorCodeEntry.getErrorMsg();
                if(!"walnut".equalsIgnoreCase(errorCodeEntry.getErrorCode())) {
                    error += " ("+mPaymentTxn.getUPIResponseCode()+")";
                }
                mStatusSubText.setText(error);
            }

        } else if (mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_REJECTED) {
            // Rejected collect payments get a sender or receiver rejection text; other rejected
            // types keep their previous text.
            if (mPaymentTxn.isUPICollectPayFromMe()) {
                mStatusText.setText(UPIStrings.get(this, "upi_sender_request_rejected_message"));
            } else if (mPaymentTxn.isUPICollectPayToMe()) {
                mStatusText.setText(UPIStrings.get(this, "upi_receiver_request_rejected_message"));
            }
        }
    }

    /**
     * Builds the reject confirmation content from a shared confirm layout, relabelling its texts:
     * option one rejects and blocks the payee, option two only rejects, and the close icon
     * dismisses the sheet. isRejectProcessing stops a double tap from starting two flows.
     */
    private View getBottomSheetView() {
        LinearLayout masterView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.rakuten_confirm_offer_layout, null);
        TextView title = masterView.findViewById(R.id.ROCUpperText);
        title.setText("Are you sure you want to reject?");
        TextView option1 = masterView.findViewById(R.id.ROCOption1Text);
        option1.setText("Block contact if looks Spam");
        ImageView cancel = masterView.findViewById(R.id.ROCEditPercent);
        FrameLayout option1View = masterView.findViewById(R.id.ROCOption1);
        option1View.setVisibility(View.VISIBLE);
        option1View.setOnClickListener(v -> {
            if (!isRejectProcessing) {
                isRejectProcessing = true;
                blockAndRejectCollectRequest();
            }
        });
        FrameLayout option2View = masterView.findViewById(R.id.ROCOption2);
        option2View.setVisibility(View.VISIBLE);
        option2View.setOnClickListener(v -> {
            if (!isRejectProcessing) {
                isRejectProcessing = true;
                rejectCollectRequest();
            }
        });
        TextView button1Title = masterView.findViewById(R.id.ROCOption1Button);
        button1Title.setText("Reject & Block");
        TextView button2Title = masterView.findViewById(R.id.ROCOption2Button);
        button2Title.setText("Reject");
        WalnutEmptyState footer = masterView.findViewById(R.id.ROCConfirmOfferInfoText);
        footer.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> {
            if (mWalnutBottomSheet != null) {
                mWalnutBottomSheet.dismiss(true);
                mWalnutBottomSheet = null;
            }
        });
        return masterView;
    }

    /**
     * UPI must be initialised before blocking. Emitted values are ignored and only completion
     * leads on to blockVPA; an error re-enables the options and leaves the sheet open.
     */
    private void blockAndRejectCollectRequest() {
        UPIApi.initUPI(this, false).subscribe(
                integer -> {},
                throwable -> {
                    isRejectProcessing = false;
                    Toast.makeText(UPIPaymentDetailsActivity.this, "Something went wrong. Try again later", Toast.LENGTH_SHORT).show();
                },
                () -> {
                    blockVPA();
                }
                );
    }

    /**
     * After UPI initialisation the sheet is dismissed and the rejection sent. The rejection runs
     * only while the sheet is still open at that point, so a sheet closed meanwhile sends nothing.
     */
    private void rejectCollectRequest() {
        UPIApi.initUPI(this, false).subscribe(
                integer -> {},
                throwable -> {
                    isRejectProcessing = false;
                    Toast.makeText(UPIPaymentDetailsActivity.this, "Something went wrong. Try again later", Toast.LENGTH_SHORT).show();
                },
                () -> {
                    isRejectProcessing = false;
                    if (mWalnutBottomSheet != null) {
                        mWalnutBottomSheet.dismiss(true);
                        mWalnutBottomSheet = null;
                        rejectCollectPay(UPIPaymentDetailsActivity.this);
                    }
                }
        );
    }

    /**
     * Turns the loaded collect request into a rejected collect payment from the default UPI
     * account, saves it with a receiver instrument for the payee, and starts the services that
     * sync instruments, sync payments and send the rejection. refreshView then re-reads the saved
     * row.
     */
    private void rejectCollectPay(Context context) {
        UPIAccount account = mDBHelper.getDefaultUPIAccount();
        Log.p(TAG, "rejectCollectPay account " + account);
        if (mPaymentTxn != null) {
            String seqNo = mPaymentTxn.getUUID();
            Log.p("asd", "mDeviceId " + UPIUtil.getDeviceId(context)
                    + " mMobile " + UPIUtil.getUPIVerifiedPhoneNumberStripped(context)
                    + " txnId " + seqNo
                    + " mChannelCode " + UPIUtil.getChannelCode(context)
                    + " provider.getId() " + account.getAccountProviderId()
                    + " account.getIfsc() " + account.getIfsc()
                    + " account.getAccRefNumber() " + account.getAccRefNumber()
                    + " mPayeeVPA " + mPaymentTxn.getUPIPayeeVpa()
                    + " mPayerVPA " + mPaymentTxn.getUPIPayerVpa()
                    + " txnAmount " + mPaymentTxn.getAmount()
                    + " note Rejected"
            );

            // Rejecting a merchant's request closes the screen automatically once the rejection
            // has been rendered.
            if(mPaymentTxn.isPayeeVerifiedMerchant() || mPaymentTxn.isPayeeMerchant() || mPaymentTxn.isOfflineMerchant()) {
                mAutoNavigateBack = true;
            }
            mPaymentTxn.setTxnStatus(PaymentTransaction.TXN_PUSH_REJECTED);
            mPaymentTxn.setTxnType(PaymentTransaction.TYPE_COLLECT_PAY_FROM_ME);
            mPaymentTxn.setSenderLastDigits(account.getAccRefNumber());
            mPaymentTxn.setWalnutAccountUUID(account.getWalnutAccountUUID());
            mPaymentTxn.setSenderPhoneNo(UPIUtil.getUPIVerifiedPhoneNumber(context));
            mPaymentTxn.setSenderBank(account.getAccountProvider());
            // Each send carries a fresh UPI sequence number.
            mPaymentTxn.setUPISeqNo(UPIUtil.getNextSeqNo(UPIPaymentDetailsActivity.this));

            com.evdevio.walnut.app.upi.Components.UPIInstrument upiInstrument;

            // The payee name prefers a contact name for the receiver phone when the lookup returns
            // something other than the number itself.
            String name  = mPaymentTxn.getReceiverName();
            if(!TextUtils.isEmpty(mPaymentTxn.getReceiverPhoneNo())) {
                String contactDisplayName = ContactsUtil.contactNameLookup(this, mPaymentTxn.getReceiverPhoneNo());
                if (!TextUtils.isEmpty(contactDisplayName)) {
                    if (!TextUtils.equals(contactDisplayName, mPaymentTxn.getReceiverPhoneNo())) {
                        name = contactDisplayName;
                    }
                }
            }

            // Keeps the phone number of an instrument already stored for this VPA. The new
            // instrument carries no account details and a random UUID; addOrUpdateInstrument
            // returns the stored instrument, whose UUID is then linked to the transaction.
            com.evdevio.walnut.app.upi.Components.UPIInstrument existingInstrument = mDBHelper.getUPIInstrumentByPayeeVPA(mPaymentTxn.getUPIPayeeVpa());
            String number = null;
            if(existingInstrument != null) {
                number = existingInstrument.getNumber();
            }
            upiInstrument = new com.evdevio.walnut.app.upi.Components.UPIInstrument(UUID.randomUUID().toString(),
                    name,
                    number,
                    mPaymentTxn.getUPIPayeeVpa(),
                    mPaymentTxn.getReceiverName(),
                    null,
                    null,
                    System.currentTimeMillis(),
                    null,
                    null, 1);
            upiInstrument.setIsVerifiedMerchant(mPaymentTxn.isPayeeVerifiedMerchant());
            upiInstrument.setIsMerchant(mPaymentTxn.isPayeeMerchant());

            upiInstrument.setIsOfflineMerchant(mPaymentTxn.isOfflineMerchant());

            upiInstrument = mDBHelper.addOrUpdateInstrument(upiInstrument);

            mPaymentTxn.setUPIReceiverInstrumentUuid(upiInstrument.getUUID());

            // Saved before the sync and send services start and before refreshView re-reads the
            // row.
            mDBHelper.addOrUpdatePaymentTransaction(mPaymentTxn);

            // The reject and pay bar is hidden at once instead of waiting for the next render.
            mCollectPayRejectLL.setVisibility(View.GONE);
            Log.p(TAG, "saved pay request = " + mPaymentTxn);

            UPIApiService.startServiceToSyncInstruments(this, TAG);
            PaymentService.startServiceToSyncPayments(context, TAG, false);
            UPIPaymentService.startServiceToSendUPIPayments(context, mPaymentTxn, null);

            // Log to data
            WalnutApp.getInstance().sendAppStatsHit("UPIPayStatus", "Rejected", 1);

            refreshView(false, null);
        }
    }

    private void handleNonUPITxn(boolean animateSuccess, PaymentTransaction oldPaymentTransaction)
    {
        // Renders a non-UPI transaction: options menu, success tick, amount, date, counterparty
        // line by direction, status texts and icon, group splits, party rows and reference number.
        Log.p(TAG, "mPaymentTxn : " + mPaymentTxn);
        // Invalidate options menu
        invalidateOptionsMenu();

        // Refresh txn state and text
        long tsms = 0;

        if(mPaymentTxn.isPull() && mPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED)
        {
            mStatusProgress.setImageResource(R.drawable.ic_done_white_24dp);
            mStatusProgress.setBackgroundResource(R.drawable.day_text_bkg);
            mStatusProgress.setVisibility(View.VISIBLE);
            // The fade runs only on a broadcast-driven refresh where the previous copy was not yet
            // succeeded, that is, when the success has just arrived.
            if(animateSuccess && oldPaymentTransaction != null && oldPaymentTransaction.getTxnStatus() != PaymentTransaction.TXN_SUCCEEDED)
            {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                mStatusProgress.setAnimation(animation);
                animation.start();
            }
        }

        // Amount
        mAmount.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(mPaymentTxn.getAmount()));

        // The amount always uses the format with decimals here; the date follows the same rules as
        // in handleUPITxn.
        if(mPaymentTxn.getEndTime() != 0)
        {
            tsms = mPaymentTxn.getEndTime();
        } else if(mPaymentTxn.getStartTime() != 0)
        {
            tsms = mPaymentTxn.getStartTime();
        }

        CharSequence dateTimeString;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && DateUtils.isToday(tsms)) {
            dateTimeString = "Today, " + DateUtils.getRelativeTimeSpanString(tsms);
        } else {
            dateTimeString = DateUtils.getRelativeDateTimeString(this, tsms, DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, 0);
        }
        mDate.setText(dateTimeString);

        // Pull text
        if (!TextUtils.isEmpty(mPaymentTxn.getReceiverBank())) {
            mReceiverCard.setText(mPaymentTxn.getReceiverBank());
        }
        // Pull transactions describe where the money went: a card or bank payee, a phone contact
        // with an optional requested amount, or a fallback label by payment type.
        if(mPaymentTxn.isPull())
        {
            if(mPaymentTxn.getReceiverCardUUID() != null)
            {
                if (mPaymentTxn.isPaymentTypeBankPay()) {
                    String paymentText;
                    // The bank transfer line uses the receiver name, else bank with masked digits,
                    // else nothing, e.g. "To BANK **1234 (Bank transfer)".
                    paymentText = "To " + (mPaymentTxn.getReceiverName() != null ? mPaymentTxn.getReceiverName() + " " :
                            (mPaymentTxn.getReceiverBank() != null ? mPaymentTxn.getReceiverBank() + " **" + mPaymentTxn.getReceiverLastDigits() + " " : "")) + "(Bank transfer)";
                    mSenderReceiver.setText(paymentText);
                    // The colour index comes from the linked account, or for card payments from
                    // the statement first; it is set on the in-memory transaction only.
                    if (!TextUtils.isEmpty(mPaymentTxn.getWalnutAccountUUID())) {
                        Account acc = mDBHelper.getAccountByUUID(mPaymentTxn.getWalnutAccountUUID(), true);
                        if (acc != null) {
                            mPaymentTxn.accountColorIndex = acc.getColorIndex();
                        }
                    } else if (!TextUtils.isEmpty(mPaymentTxn.getReceiverCardUUID())) {
                        mDBHelper.getCardByUUID(mPaymentTxn.getReceiverCardUUID());
                    }
                    if (!TextUtils.isEmpty(mPaymentTxn.getMessage())) {
                        setupUserMessage(null);
                    }
                } else {
                    mSenderReceiver.setText("Card payment");
                    if (!TextUtils.isEmpty(mPaymentTxn.getWalnutStmtUUID())) {
                        Statement stmt = mDBHelper.getStatementByUUID(mPaymentTxn.getWalnutStmtUUID());
                        if (stmt != null) {
                            mPaymentTxn.accountColorIndex = stmt.getAccountColorIndex();
                        }
                    } else if (!TextUtils.isEmpty(mPaymentTxn.getWalnutAccountUUID())) {
                        Account acc = mDBHelper.getAccountByUUID(mPaymentTxn.getWalnutAccountUUID(), true);
                        if (acc != null) {
                            mPaymentTxn.accountColorIndex = acc.getColorIndex();
                        }
                    }
                    if (!TextUtils.isEmpty(mPaymentTxn.getMessage())) {
                        setupUserMessage(null);
                    }
                }
            } else if(mPaymentTxn.getReceiverPhoneNo() != null)
            {
                // The payee line shows the contact's display name, falling back to the raw phone
                // number.
                ContactInfo info = ContactInfo.getInstance(this, mPaymentTxn.getReceiverPhoneNo(), mPaymentTxn.getReceiverName());
                if(!TextUtils.isEmpty(info.displayName))
                {
                    mSenderReceiver.setText("To " + info.displayName);
                } else
                {
                    mSenderReceiver.setText("To " + info.phoneNo);
                }
                if(!TextUtils.isEmpty(mPaymentTxn.getMessage()) || !TextUtils.isEmpty(mPaymentTxn.getUserReplyMessage()))
                {
                    setupUserMessage(info);
                }
                mRequestedAmount.setVisibility(View.GONE);
                // The requested amount appears in brackets only when a positive amount was
                // requested.
                if (mPaymentTxn.getRequestedAmount() > 0) {
                    String amount = "(REQUESTED " + WalnutApp.getInstance().getCurrencyNumberFormat().format(mPaymentTxn.getRequestedAmount()) + ")";
                    mRequestedAmount.setText(amount);
                    mRequestedAmount.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(mPaymentTxn.isPaymentTypeBankPay())
                {
                    mSenderReceiver.setText("Bank Transfer");
                }
                else if(mPaymentTxn.getPaymentType() == PaymentTransaction.PAYMENT_TYPE_BILL_PAY)
                {
                    mSenderReceiver.setText("Card Payment");
                }
                else
                {
                    mSenderReceiver.setText("Unknown");
                }
            }
            setupPaymentDiscountDetails();
        } else if(mPaymentTxn.isPush())
        {
            // From text first line
            ContactInfo info = ContactInfo.getInstance(this, mPaymentTxn.getSenderPhoneNo(), mPaymentTxn.getSenderName());
            if(!TextUtils.isEmpty(info.displayName))
            {
                mSenderReceiver.setText("From " + info.displayName);
            } else
            {
                mSenderReceiver.setText("From " + info.phoneNo);
            }
            if(!TextUtils.isEmpty(mPaymentTxn.getMessage()) || !TextUtils.isEmpty(mPaymentTxn.getUserReplyMessage()))
            {
                setupUserMessage(info);
            }
            mRequestedAmount.setVisibility(View.GONE);
            if (mPaymentTxn.getRequestedAmount() > 0) {
                String amount = "REQUESTED " + WalnutApp.getInstance().getCurrencyNumberFormat().format(mPaymentTxn.getRequestedAmount());
                mRequestedAmount.setText(amount);
                mRequestedAmount.setVisibility(View.VISIBLE);
            }
        } else if(mPaymentTxn.isRequestFromMe())
        {
            setupUserMessage(null);
            // Requests use the ring contact lookup and label the other party with "Request to" or
            // "Request From".
            ContactInfo info = ContactInfo.getRingContact(this, mPaymentTxn.getSenderPhoneNo(), mPaymentTxn.getSenderName());
            if (!TextUtils.isEmpty(info.displayName)) {
                mSenderReceiver.setText("Request to " + info.displayName);
            } else {
                mSenderReceiver.setText("Request to " + info.phoneNo);
            }
        } else if(mPaymentTxn.isRequestToMe())
        {
            // Requests to me show the pay and reject bar; Reject then leads to the delete dialog
            // through mRejectCollectPayClickListener.
            mCollectPayRejectLL.setVisibility(View.VISIBLE);
            setupUserMessage(null);
            ContactInfo info = ContactInfo.getRingContact(this, mPaymentTxn.getReceiverPhoneNo(), mPaymentTxn.getReceiverName());
            if (!TextUtils.isEmpty(info.displayName)) {
                mSenderReceiver.setText("Request From " + info.displayName);
            } else {
                mSenderReceiver.setText("Request From " + info.phoneNo);
            }
        }

        // Status Text & message
        PaymentTransaction.PaymentTxnStatusMessage paymentTxnStatusMessage = mPaymentTxn.getTxnStatusMessage();
        // Status texts come from the transaction's status message object when present, else from
        // its plain status message with the sub-text hidden.
        if (paymentTxnStatusMessage != null) {
            if(!TextUtils.isEmpty(paymentTxnStatusMessage.getStatusMessage()))
            {
                mStatusText.setText(paymentTxnStatusMessage.getStatusMessage());
            } else
            {
                mStatusText.setText(null);
            }
            if(!TextUtils.isEmpty(paymentTxnStatusMessage.getStatusSubMessage())) {
                mStatusSubText.setVisibility(View.VISIBLE);
                mStatusSubText.setText(paymentTxnStatusMessage.getStatusSubMessage());
            } else {
                mStatusSubText.setVisibility(View.GONE);
                mStatusSubText.setText(null);
            }
        } else {
            mStatusSubText.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(mPaymentTxn.getTxnStatusMsg()))
            {
                mStatusText.setText(mPaymentTxn.getTxnStatusMsg());
            } else
            {
                mStatusText.setText(null);
            }
        }

        // Refresh status data
        Calendar cal = Calendar.getInstance();
        // Cutoff four days back: a succeeded push that ended before it is labelled Money Received.
        cal.add(Calendar.DAY_OF_YEAR, -4);
        // Icon, colour and spinner per status; some cases also override the text set above. The
        // values 2 and 9 are matched as plain numbers.
        switch (mPaymentTxn.getTxnStatus())
        {
            case PaymentTransaction.TXN_PULL_SUCCEEDED:
                mStatusProgress.setBackgroundResource(R.drawable.currency_circle_bkg);
                mStatusProgress.setImageResource(R.drawable.ic_warning_white_24dp);
                mStatusProgress.setVisibility(View.VISIBLE);
                mStatusText.setText("Please check your network settings and refresh for payment status");
                mProgress.setVisibility(View.GONE);
                break;
            case 2:
                mStatusProgress.setVisibility(View.VISIBLE);
                mStatusProgress.setBackgroundResource(R.drawable.currency_circle_bkg);
                mStatusText.setText("Payment in progress");
                mProgress.setVisibility(View.VISIBLE);
                mStatusProgress.setImageDrawable(null);
                break;
            case PaymentTransaction.TXN_PULL_FAILED:
                mStatusText.setTextColor(getResources().getColor(R.color.bank_red));
                mStatusProgress.setBackgroundResource(R.drawable.currency_circle_red_bkg);
                mStatusProgress.setImageResource(R.drawable.ic_close_white_24dp);
                mStatusProgress.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                break;
            case PaymentTransaction.TXN_PROCESSING:
            case PaymentTransaction.TXN_PUSH_FAILED:
                // Processing and push-failed share this case: a pull shows a red cross when its
                // sub-status is 10 and a green tick otherwise, while a push shows a red cross.
                if (mPaymentTxn.isPull())
                {
                    mStatusProgress.setVisibility(View.VISIBLE);
                    if (mPaymentTxn.getTxnSubStatus() == 10) {
                        mStatusText.setTextColor(getResources().getColor(R.color.bank_red));
                        mStatusProgress.setBackgroundResource(R.drawable.currency_circle_red_bkg);
                        mStatusProgress.setImageResource(R.drawable.ic_close_white_24dp);
                    } else {
                        mStatusProgress.setBackgroundResource(R.drawable.day_text_bkg);
                        mStatusProgress.setImageResource(R.drawable.ic_done_white_24dp);
                    }
                } else if(mPaymentTxn.isPush())
                {
                    mStatusText.setTextColor(getResources().getColor(R.color.bank_red));
                    mStatusProgress.setBackgroundResource(R.drawable.currency_circle_red_bkg);
                    mStatusProgress.setImageResource(R.drawable.ic_close_white_24dp);
                    mStatusProgress.setVisibility(View.VISIBLE);
                }
                mProgress.setVisibility(View.GONE);
                break;
            case PaymentTransaction.TXN_SUCCEEDED:
                mStatusProgress.setBackgroundResource(R.drawable.day_text_bkg);
                mStatusProgress.setImageResource(R.drawable.ic_done_white_24dp);
                mStatusProgress.setVisibility(View.VISIBLE);
                if(mPaymentTxn.getEndTime() < cal.getTimeInMillis() && mPaymentTxn.isPush())
                {
                    mStatusText.setText("Money Received");
                    mStatusSubText.setVisibility(View.GONE);
                }
                if(mPaymentTxn.isPull())
                {
                    mStatusText.setText("Money Sent");
                    mStatusSubText.setVisibility(View.GONE);
                }
                mProgress.setVisibility(View.GONE);
                break;
            case PaymentTransaction.TXN_REVERSED:
                mStatusProgress.setBackgroundResource(R.drawable.currency_circle_bkg);
                mStatusProgress.setImageResource(R.drawable.ic_pause_white_24dp);
                mStatusProgress.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                break;
            case 9:
                if(mPaymentTxn.isRequestFromMe())
                {
                    mStatusProgress.setBackgroundResource(R.drawable.day_text_bkg);
                    mStatusProgress.setImageResource(R.drawable.ic_done_white_24dp);
                    mStatusText.setText("Request Sent");
                    mProgress.setVisibility(View.GONE);
                }
                else if(mPaymentTxn.isRequestToMe())
                {
                    mStatusProgress.setBackgroundResource(R.drawable.currency_circle_bkg);
                    mStatusProgress.setImageResource(R.drawable.ic_call_received_white_24dp);
                    mStatusText.setText("Request Received");
                    mProgress.setVisibility(View.GONE);
                }
                break;
            default:
                mStatusProgress.setVisibility(View.GONE);
                mStatusSubText.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                break;

        }

        //populate groups
        if (mPaymentTxn.getWalnutSplitTxnMap() != null) {
            mGroupBalances.clear();
            for (PaymentTransaction.PaymentTxnToSplitTxnMap splitTxn : mPaymentTxn.getWalnutSplitTxnMap()) {
                Group group = mDBHelper.getGroupByUUID(splitTxn.groupUUID);
                if (group != null) {
                    GroupBalance gBalance = new GroupBalance();
                    gBalance.amount = splitTxn.amount;
                    gBalance.groupUUID = group.getUUID();
                    gBalance.isPrivateGroup = group.isPrivateGroup();
                    gBalance.isMultiUserGroup = !group.isSingleUserGroup();
                    gBalance.groupName = group.getName();
                    if (group.isSingleUserGroup()) {
                        gBalance.groupName = String.valueOf(gBalance.groupName.charAt(0)).toUpperCase()
                                + gBalance.groupName.substring(1, gBalance.groupName.length()).toLowerCase();
                    }
                    gBalance.balance = GroupBalanceSettlement.newInstance(splitTxn.senderPhone,
                            splitTxn.receiverPhone, splitTxn.amount);
                    mGroupBalances.add(gBalance);
                    mGroupSettlementTitle.setVisibility(View.VISIBLE);
                } else {
                    Log.p(TAG, "Group not found");
                }
            }
            mGroupList.setVisibility(View.VISIBLE);
            mGroupAdapter.notifyDataSetChanged();
        }

        Log.p(TAG, " status : " +mPaymentTxn.getTxnStatus() + " subStatus : " +mPaymentTxn.getTxnSubStatus());
        // For status 4 with sub-status 2 or 8 on a non-pull, the text becomes Payment in progress
        // only when a receive-enabled bank account or debit card exists and the sub-status is 8;
        // the debit card check alone does not change the text.
        if(mPaymentTxn.getTxnStatus() == 4 && (mPaymentTxn.getTxnSubStatus() == 2 || mPaymentTxn.getTxnSubStatus() == 8) && !mPaymentTxn.isPull()) {
            // Show in-progress text when a receive-enabled account exists
            mCards = mDBHelper.getCards(3);
            if(mCards != null && mCards.size() != 0) {
                boolean isDebitInstrument = UPIPaymentDetailsActivity.this.hasDebitCard();
                boolean isReceiveInstrument = false;
                for (Instrument card : mCards) {
                    if (card.isReceiveEnabled() && (card.isBankAccount() || card.isCardDebit())) {
                        isReceiveInstrument = true;
                        break;
                    }
                }
                if (isDebitInstrument || isReceiveInstrument) {
                    if(isReceiveInstrument && mPaymentTxn.getTxnSubStatus() == 8) {
                        mStatusText.setText("Payment in progress");
                        mStatusSubText.setVisibility(View.GONE);
                    }
                }
            }
        }
        String sender, receiver, senderStatement, receiverStatement;
        // Requests swap sender and receiver for the party rows; bank plus last digits then replace
        // phone numbers where a bank is known, e.g. "BANK 1234".
        if(mPaymentTxn.isRequestFromMe() || mPaymentTxn.isRequestToMe()) {
            sender = mPaymentTxn.getReceiverName();
            receiver = mPaymentTxn.getSenderName();
            senderStatement = mPaymentTxn.getReceiverPhoneNo();
            receiverStatement = mPaymentTxn.getSenderPhoneNo();
        } else {
            sender = mPaymentTxn.getSenderName();
            receiver = mPaymentTxn.getReceiverName();
            senderStatement = mPaymentTxn.getSenderPhoneNo();
            receiverStatement = mPaymentTxn.getReceiverPhoneNo();
        }

        if(!TextUtils.isEmpty(mPaymentTxn.getSenderBank())) {
            senderStatement = mPaymentTxn.getSenderBank();
            if(!TextUtils.isEmpty(mPaymentTxn.getSenderLastDigits())) {
                senderStatement += " "+mPaymentTxn.getSenderLastDigits();
            }
        }

        if(!TextUtils.isEmpty(mPaymentTxn.getReceiverBank())) {
            receiverStatement = mPaymentTxn.getReceiverBank();
            if(!TextUtils.isEmpty(mPaymentTxn.getReceiverLastDigits())) {
                receiverStatement += " "+mPaymentTxn.getReceiverLastDigits();
            }
        }

        // Rows are overwritten only with non-empty values, so an empty field keeps whatever the
        // layout or an earlier render put there.
        if(!TextUtils.isEmpty(sender))
            ((TextView)findViewById(R.id.APUFromName)).setText(sender);

        if(!TextUtils.isEmpty(receiver))
            ((TextView)findViewById(R.id.APTDetailTo)).setText(receiver);

        if(!TextUtils.isEmpty(senderStatement))
            ((TextView)findViewById(R.id.APUMDFromVPA)).setText(senderStatement);

        if(!TextUtils.isEmpty(receiverStatement))
            ((TextView)findViewById(R.id.APUMDToVPA)).setText(receiverStatement);

        String txnId = getBankRRN(mPaymentTxn);
        if (!TextUtils.isEmpty(txnId)) {
            findViewById(R.id.APTTxnIdRL).setVisibility(View.VISIBLE);
            if (txnId.contains("IMPS reference number:")) {
                txnId = txnId.replace("IMPS reference number:", "").trim();
                mTxnIdType.setText("IMPS ref no: ");
            }
            mTxnIdTV.setText(txnId);
            mCopyTxnIdIV.setTag(txnId);
        } else {
            findViewById(R.id.APTTxnIdRL).setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server for transaction updates once registration is complete. After the first
     * successful fetch the flag stops further fetches and refreshView renders what arrived; a
     * failed fetch leaves the flag clear, so a later render tries again.
     */
    private void getTxnStatus() {
        if (mCheckedTxnStatus || !UPIUtil.isUPIRegistrationComplete(this)) {
            return;
        }
        PaymentsApi.getTxns(this, TAG,
                new PaymentsApi.OnCompleteListenerHelper() {
                    @Override
                    public void OnComplete(int status, Bundle result) {
                        Log.p(TAG, "getTransactionUpdates = " + status);
                        if(status == 0) {
                            mCheckedTxnStatus = true;
                            refreshView(false, null);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the reject sheet, then offers the receive-default sheet once for a new
        // receive-enabled instrument, finishing when that sheet closes, and otherwise closes the
        // screen.
        if (mWalnutBottomSheet != null) {
            mWalnutBottomSheet.dismiss(true);
            mWalnutBottomSheet = null;
        } else if (mNewInstrument != null && mNewInstrument.isReceiveEnabled() && !mNewInstrumentBSShown && UPIUtil.isUPIPaymentEnabled(this)) {
            showReceiveDefaultBottomSheet(true);
        } else
        {
            finish();
        }
    }

    /**
     * A user reply wins; otherwise the UPI note is shown unless it is blank, exactly "UPI" or a
     * single dot.
     */
    private void setupUPIUserMessage(ContactInfo info) {
        if(!TextUtils.isEmpty(mPaymentTxn.getUserReplyMessage()))
        {
            mUserMessage.setVisibility(View.VISIBLE);
            mUserMessage.setText(getString(R.string.apt_user_reply_message, mPaymentTxn.getUserReplyMessage()));
        } else
        {
            boolean isUPINoteDisplayed = false;
            if(mPaymentTxn != null && !TextUtils.isEmpty(mPaymentTxn.getUPINote())) {
                if (!TextUtils.isEmpty(mPaymentTxn.getUPINote().trim()) && !TextUtils.equals(mPaymentTxn.getUPINote(), "UPI")
                        && !TextUtils.equals(mPaymentTxn.getUPINote(), ".")) {
                    isUPINoteDisplayed = true;
                }
            }
            if(isUPINoteDisplayed) {
                mUserMessage.setVisibility(View.VISIBLE);
                mUserMessage.setText(getString(R.string.apt_user_reply_message, mPaymentTxn.getUPINote().trim()));
            } else {
                mUserMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same rule for non-UPI transactions, with the free-text message in place of the UPI note.
     */
    private void setupUserMessage(ContactInfo info)
    {
        if(!TextUtils.isEmpty(mPaymentTxn.getUserReplyMessage()))
        {
            mUserMessage.setVisibility(View.VISIBLE);
            mUserMessage.setText(getString(R.string.apt_user_reply_message, mPaymentTxn.getUserReplyMessage()));
        } else
        {
            if(!TextUtils.isEmpty(mPaymentTxn.getMessage()))
            {
                mUserMessage.setVisibility(View.VISIBLE);
                mUserMessage.setText(getString(R.string.apt_user_reply_message, mPaymentTxn.getMessage().trim()));
            } else {
                mUserMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The discount breakdown shows only when a discount is attached: its absolute amount and the
     * pulled amount as what the user paid, both in the absolute currency format.
     */
    private void setupPaymentDiscountDetails()
    {
        if(mPaymentTxn.getDiscount() != null)
        {
            mPaymentDetails.setVisibility(View.VISIBLE);
            mDiscountAmount.setVisibility(View.VISIBLE);
            double actualAmount = mPaymentTxn.getDiscount().getDiscountAbsoluteAmount();
            mDiscountAmount.setText(nf.format(actualAmount));
            mYouPaid.setText(nf.format(mPaymentTxn.getPullAmount()));
        }
        else
        {
            mPaymentDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Offers to make mNewInstrument the receive default, or confirms that it already is. The
     * message depends on whether it is already default, the transaction direction and whether it
     * is a debit card or bank account. killAtEnd closes the screen after the sheet is confirmed,
     * dismissed or cancelled.
     */
    private void showReceiveDefaultBottomSheet(boolean killAtEnd)
    {
        boolean isVisible = false;

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View v = LayoutInflater.from(this).inflate(R.layout.bill_receive_default_layout, null);

        TextView titleTV = (TextView) v.findViewById(R.id.BRDMessageTitle);
        TextView messageTV = (TextView) v.findViewById(R.id.BRDMessage);
        TextView confirmTV = (TextView) v.findViewById(R.id.BRDMessageOk);
        TextView dismissTV = (TextView)v.findViewById(R.id.BRDMessageCancel);

        // Already default: pulls mention only debit cards, pushes congratulate for debit cards and
        // bank accounts, and the sheet just acknowledges with GOT IT.
        if(mNewInstrument.isReceiveDefault())
        {
            if(mPaymentTxn.isPull())
            {
                if(mNewInstrument.isCardDebit())
                {
                    String message = "You can send and receive money from friends in " + mNewInstrument.cardBank + " ****" + mNewInstrument.getCardLastDigits();
                    messageTV.setText(message);
                    titleTV.setVisibility(View.GONE);
                    isVisible = true;
                } else
                {
                    isVisible = false;
                }
            }
            else if(mPaymentTxn.isPush())
            {
                if(mNewInstrument.isCardDebit())
                {
                    String message = "Congratulations!";
                    titleTV.setText(message);
                    message = "You just received money directly in your debit card\n\n" + "You will receive money in " + mNewInstrument.cardBank + " ****" + mNewInstrument.getCardLastDigits();
                    messageTV.setText(message);
                    titleTV.setVisibility(View.VISIBLE);
                    isVisible = true;
                } else if (mNewInstrument.isBankAccount()) {
                    String message = "Congratulations on receiving money!";
                    titleTV.setText(message);
                    message = "You will receive money in " + mNewInstrument.cardBank + " **" + mNewInstrument.getCardLastDigits();
                    messageTV.setText(message);
                    titleTV.setVisibility(View.VISIBLE);
                    isVisible = true;
                } else
                {
                    isVisible = false;
                }

            }
            confirmTV.setText("GOT IT");
            dismissTV.setVisibility(View.GONE);
        } else if(mNewInstrument.isReceiveEnabled())
        {
            if(mNewInstrument.isCardDebit())
            {
                String message = "You have added debit card " + mNewInstrument.cardBank + " ****" + mNewInstrument.getCardLastDigits() + "\n\n" + "Do you wish to receive money sent by friends in this?";
                messageTV.setText(message);
                isVisible = true;
            } else if (mNewInstrument.isBankAccount()) {
                String message = "You have added bank account " + mNewInstrument.cardBank + " **" + mNewInstrument.getCardLastDigits() + "\n\n" + "Do you wish to receive money sent by friends in this?";
                messageTV.setText(message);
                isVisible = true;
            } else
            {
                isVisible = false;
            }
            confirmTV.setText(R.string.bill_default_bank_account);
            dismissTV.setVisibility(View.VISIBLE);
            titleTV.setVisibility(View.GONE);

        }
        // A combination with no message still counts as shown, so later triggers do not try again.
        if(!isVisible)
        {
            mNewInstrumentBSShown = true;
            return;
        }
        bottomSheetDialog.setContentView(v);
        bottomSheetDialog.setCancelable(false);

        confirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm makes this instrument the receive default among getCards(3) only when it
                // is not already default.
                if(!mNewInstrument.isReceiveDefault()) {
                    PaymentUtil.setCardReceiveDefault(UPIPaymentDetailsActivity.this, mDBHelper, mDBHelper.getCards(3), mNewInstrument);
                }
                if(bottomSheetDialog.isShowing())
                {
                    bottomSheetDialog.dismiss();
                    if(killAtEnd)
                    {
                        finish();
                    }
                }
            }
        });
        dismissTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bottomSheetDialog.isShowing())
                {
                    bottomSheetDialog.dismiss();
                    if(killAtEnd)
                    {
                        finish();
                    }
                }
            }
        });

        bottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(bottomSheetDialog.isShowing())
                {
                    bottomSheetDialog.dismiss();
                    if(killAtEnd)
                    {
                        finish();
                    }
                }
            }
        });

        // Marked as shown before showing, so a broadcast arriving while the sheet is up cannot
        // open a second one.
        mNewInstrumentBSShown = true;
        bottomSheetDialog.show();
    }

    private View.OnClickListener mSupportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mPaymentTxn != null) {
                showPaymentTxnDialog(UPIPaymentDetailsActivity.this, mPaymentTxn);
            }
        }
    };

    /**
     * Deletes a money request after confirmation: marks it deleted locally, broadcasts the payment
     * update, starts a payment sync and closes the screen. The clicked view is not read, so
     * callers pass null.
     */
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mPaymentTxn != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UPIPaymentDetailsActivity.this, R.style.AlertDialogTheme);
                builder.setTitle("Delete Request");
                builder.setMessage(getString(R.string.pt_delete_request_txn_message));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mPaymentTxn.isRequestFromMe()) {
                            WalnutApp.getInstance().sendAppStatsHit("RequestDeleted", "Requestor", 1);
                        }
                        else if(mPaymentTxn.isRequestToMe())
                        {
                            WalnutApp.getInstance().sendAppStatsHit("RequestDeleted", "RequestedBreak-up", 1);
                        }
                        mPaymentTxn.setDeleted(true);
                        mDBHelper.markRequestTxnDeleted(mPaymentTxn);
                        WalnutApp.broadcastUpdatePayments(mLocalBroadcastManager, TAG, 1, null, 1);
                        PaymentService.startServiceToSyncPayments(UPIPaymentDetailsActivity.this, TAG, false);
                        dialog.dismiss();
                        UPIPaymentDetailsActivity.this.finish();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    };

    private View.OnClickListener mCopyTxnIdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The reference number comes from the icon's tag, set when the reference row was
            // rendered.
            String txnId = (String) v.getTag();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("TxnId", txnId);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(UPIPaymentDetailsActivity.this, "Text Copied", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment_transaction, menu);
        // Help is always hidden and Delete shown only for money requests; handleNonUPITxn calls
        // invalidateOptionsMenu so this runs again once the transaction is loaded.
        menu.findItem(R.id.action_help).setVisible(false);
        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        if(mPaymentTxn != null) {
            if (mPaymentTxn.isRequestToMe() || mPaymentTxn.isRequestFromMe()) {
                deleteItem.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks.
        int id = item.getItemId();
        // Home behaves like back, Delete opens the confirmation, and any other item closes the
        // screen.
        switch (id)
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_delete:
                mDeleteClickListener.onClick(null);
                break;
            default:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Payment needs the phone-state permission and a SIM; only with both does upiPay run. A
     * permanent denial opens a dialog pointing to the app settings.
     */
    private void checkSimAndPay(boolean isRetry) {
        mPhoneStatePermissionResultListener = PhoneStatePermissionModel
            .getInstance()
            .checkPhoneStatePermission(
                UPIPaymentDetailsActivity.this,
                getResources().getString(
                    R.string
                        .read_phone_state_permission_rationale_send_money_message
                ),
                new PhoneStatePermissionModel.PermissionsGrantedListener() {
                    @Override
                    public void OnPermissionsGranted() {
                        if (SimUtil.isSimPresent(UPIPaymentDetailsActivity.this)) {
                            upiPay(isRetry);
                        } else {
                            Log.p(TAG, "No sim present");
                            Toast
                                    .makeText(
                                            UPIPaymentDetailsActivity.this,
                                        "This operation can not be performed without sim ",
                                        Toast.LENGTH_SHORT
                                    )
                                    .show();
                        }
                    }

                    @Override
                    public void OnPermissionsDenied() {
                        Log.p(TAG, "Phone state permission denied");
                        Toast
                                .makeText(
                                        UPIPaymentDetailsActivity.this,
                                        "Operation can not be performed without phone state permission",
                                        Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void OnPermissionsDeniedForever() {
                        UPIPaymentDetailsActivity.this.showPhoneStatePermissionDeniedDialog();
                    }
                }
            );
    }

    private void showPhoneStatePermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            UPIPaymentDetailsActivity.this,
            R.style.AlertDialogTheme
        );
        builder.setTitle("Request for phone state Permission");
        builder.setMessage(
            getString(
                R
                    .string
                    .send_money_phone_state_permission_denied_forever_rationale
            )
        );
        builder
            .setPositiveButton(
                R.string.permission_settings_lable,
                    (dialog, id) -> {
                    // Opens this app's details page, falling back to the general settings screen
                    // when nothing handles the first; if neither resolves, nothing opens.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts(
                        "package",
                        getPackageName(),
                        null
                    );
                    intent.setData(uri);
                    ResolveInfo info = getPackageManager().resolveActivity(
                        intent,
                        0
                    );
                    if (info != null) {
                        startActivity(intent);
                    } else {
                        intent =
                            new Intent(android.provider.Settings.ACTION_SETTINGS);
                        info = getPackageManager().resolveActivity(intent, 0);
                        if (info != null) {
                            startActivity(intent);
                        }
                    }
                    }
                )
            .setNegativeButton(
                R.string.cancel_string,
                    null
                    )
            .setCancelable(false);
        builder.show();
    }

    /**
     * Gate before any payment: without registration the registration screen starts with request
     * code 4559, whose RESULT_OK taps Pay and so continues as a non-retry payment. Disabled
     * payments and required updates show their dialogs and stop there.
     */
    private void startUPIPay(boolean isRetry) {
        if(UPIUtil.isUPIRegistrationComplete(this)) {
            if (UPIUtil.isUPIPaymentEnabled(this) == false) {
                showSuspendedAlertDialog();
            } else if (UPIUtil.getUPIUpdateApp(this) && UPIUtil.getUPIMinAppVersion(this) > 417L) {
                showAppUpdateAlertDialog();
            } else {
                checkSimAndPay(isRetry);
                return;
            }
        } else {
            startActivityForResult(UPIRegistrationActivity.launchIntent(this).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 4559);
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull
        String[] permissions,
        @NonNull
        int[] grantResults
    ) {
        // Forwards the result to the listener from the last permission check; with none set the
        // result is ignored.
        if (mPhoneStatePermissionResultListener != null) {
            mPhoneStatePermissionResultListener.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            );
        }
    }

    /**
     * Set while a payment screen is being opened and cleared by onActivityResult for request codes
     * 4463 and 4543, so repeated taps start one payment.
     */
    private boolean mProcessingRequest;
    private void upiPay(boolean isRetry)
    {
        if (mProcessingRequest) return;
        mProcessingRequest = true;
        // A non-UPI transaction is paid as a UPI send to the receiver's phone number, with the
        // absolute amount, through a new instrument with a random UUID.
        if(!mPaymentTxn.isUPITxn())
        {
            Double amount = Math.abs(mPaymentTxn.getAmount());
            com.evdevio.walnut.app.upi.Components.UPIInstrument upiInstrument = new com.evdevio.walnut.app.upi.Components.UPIInstrument();
            upiInstrument.setUUID(UUID.randomUUID().toString());
            upiInstrument.setNumber(mPaymentTxn.getReceiverPhoneNo());
            upiInstrument.setName(mPaymentTxn.getReceiverName());
            upiInstrument.setUpdatedTime(System.currentTimeMillis());

            startActivityForResult(UPIPrePaymentActivity.launchIntentForSendMoney(this, amount, upiInstrument, TAG), 4463);
            UPIApiService.startServiceToSyncInstruments(this, TAG);

        } else if(isRetry) {
            //use existing instrument for account, amount
            com.evdevio.walnut.app.upi.Components.UPIInstrument upiReceiverInstrument = null;
            // A retry reuses the stored receiver instrument, found by UUID and else by payee VPA,
            // with the same amount and any group split.
            if (!TextUtils.isEmpty(mPaymentTxn.getUPIReceiverInstrumentUuid())) {
                upiReceiverInstrument = mDBHelper.getUPIInstrumentByUUID(mPaymentTxn.getUPIReceiverInstrumentUuid());
            }
            if (upiReceiverInstrument == null && !TextUtils.isEmpty(mPaymentTxn.getUPIPayeeVpa())) {
                upiReceiverInstrument = mDBHelper.getUPIInstrumentByPayeeVPA(mPaymentTxn.getUPIPayeeVpa());
            }

            if(upiReceiverInstrument != null) {
                Intent intent = UPIPrePaymentActivity.launchIntentForSendMoney(this,
                    mPaymentTxn.getAmount(), upiReceiverInstrument,
                    "PickContactSendToVPA");
                Log.p(TAG, "mPaymentTxn.getWalnutSplitTxnMap() " + mPaymentTxn.getWalnutSplitTxnMap() + "#####" + mGroupBalanceMap);
                if (mGroupBalanceMap != null && mGroupBalanceMap.size() > 0)
                {
                    UPIPrePaymentActivity.addSplitMap(intent, mGroupBalanceMap);
                }
                startActivityForResult(intent, 4543);
            } else {
                Log.p(TAG, "receiver instrument missing!!");
            }
        } else {
            // Otherwise the collect request itself is paid, identified by its transaction UUID.
            Intent intent = UPIPrePaymentActivity.launchIntentForCollectPay(this,
                mPaymentTxn.getUUID(),
                "PickContactSendToVPA");
            startActivityForResult(intent, 4543);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the keys processIntent reads back. The new instrument's UUID is taken from the
        // loaded instrument, so it is saved only when that lookup found one; ShowDetails is not
        // saved.
        outState.putString("PaymentTxnUUID", mPaymentTxnUUID);
        outState.putString("Action", mAction);
        outState.putBoolean("isCollectIntent", mIsIntentCollect);
        outState.putBoolean("isAutoNavBack", mAutoNavigateBack);
        if (mNewInstrument != null) {
            outState.putString("NewCardUUID", mNewInstrument.UUID);
        }
        outState.putBoolean("AnimateIfPromotional", mAnimateIfPromotional);
        if(mCollectRequestTxn != null) {
            outState.putParcelable("CollectRequestTxn", mCollectRequestTxn);
        }
        if(mPNBUPIInstrument != null) {
            outState.putParcelable("ReceiverUPIInstrument", mPNBUPIInstrument);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.p(TAG, " requestCode : " + requestCode + " resultCode : " + resultCode);

        // RESULT_OK from either payment screen closes this one; any result re-enables payment.
        if (requestCode == 4463) {
            mProcessingRequest = false;
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else if (requestCode == 4543) {
            mProcessingRequest = false;
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else if (requestCode == 4457 || requestCode == 4464) {
            // On RESULT_OK, sub-status 8 is stored when getInstruments(1) returns anything, then
            // the view is refreshed.
            if (resultCode == Activity.RESULT_OK) {
                if (hasReceiveDefault())
                {
                    mPaymentTxn.setTxnSubStatus(8);
                    mDBHelper.updatePayTxnStateAndFlags(mPaymentTxn);
                }
                refreshView(false, null);

            }
        } else if (requestCode == 4465) {
            if (resultCode == Activity.RESULT_OK) {
                if (hasReceiveDefault())
                {
                    mPaymentTxn.setTxnSubStatus(8);
                    mDBHelper.updatePayTxnStateAndFlags(mPaymentTxn);
                }
                refreshView(false, null);
                // Request code 4465 also reads a CardUUID extra; a receive-enabled card not yet
                // offered gets the receive-default sheet without closing the screen.
                String newInstrumentUUID = data.getStringExtra("CardUUID");
                if (newInstrumentUUID != null) {
                    mNewInstrument = mDBHelper.getCardByUUID(newInstrumentUUID);
                    if (mNewInstrument != null && mNewInstrument.isReceiveEnabled() && !mNewInstrumentBSShown && UPIUtil.isUPIPaymentEnabled(this)) {
                        showReceiveDefaultBottomSheet(false);
                    }
                }
            }
        } else if (requestCode == 4565) {
            // Back from registration for a reject: reopen the reject sheet, or report that UPI is
            // not ready.
            if(resultCode == Activity.RESULT_OK) {
                mWalnutBottomSheet = WalnutBottomSheet.make(mMainContainer, getBottomSheetView()).setCancelable(true).onShow();
            }
            else {
                Toast.makeText(this, "UPI Not initialized yet", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 4547 || requestCode == 4559) {
            // Back from registration for a payment: continue with a non-retry payment.
            if (resultCode == Activity.RESULT_OK) {
                mPayToCollectClickListener.onClick(null);
            }
        }
    }

    /**
     * Non-cancelable progress dialog shown while the block call runs; kept in mProgressDialog so
     * blockVPA's callbacks can close it.
     */
    private void showBlockingProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        View mQuickPayCheckingAccountView = LayoutInflater.from(this).inflate(R.layout.upipay_bottom_sheet_progress_view, null);
        ProgressBar pb = mQuickPayCheckingAccountView.findViewById(R.id.BSPVBalancePB);
        TextView title = (TextView) mQuickPayCheckingAccountView.findViewById(R.id.BSPVBalancePBTV);
        title.setText("Blocking BHIM UPI ID");
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.phone_amount_text_color), PorterDuff.Mode.SRC_ATOP);
        builder.setView(mQuickPayCheckingAccountView);
        builder.setCancelable(false);

        mProgressDialog = builder.show();

    }


    /**
     * Blocks the payee VPA, then rejects the request. It first saves an instrument for the payee
     * the same way rejectCollectPay does; an instrument already stored as blocked is rejected
     * directly, otherwise the block API is called with the user's default VPA.
     */
    private void blockVPA() {
        if (mPaymentTxn == null) {
            if (mWalnutBottomSheet != null) {
                mWalnutBottomSheet.dismiss(true);
                mWalnutBottomSheet = null;
            }
            isRejectProcessing = false;
            return;
        }

        String name  = mPaymentTxn.getReceiverName();
        if(!TextUtils.isEmpty(mPaymentTxn.getReceiverPhoneNo())) {
            String contactDisplayName = ContactsUtil.contactNameLookup(this, mPaymentTxn.getReceiverPhoneNo());
            if (!TextUtils.isEmpty(contactDisplayName)) {
                if (!TextUtils.equals(contactDisplayName, mPaymentTxn.getReceiverPhoneNo())) {
                    name = contactDisplayName;
                }
            }
        }

        com.evdevio.walnut.app.upi.Components.UPIInstrument existingInstrument = mDBHelper.getUPIInstrumentByPayeeVPA(mPaymentTxn.getUPIPayeeVpa());
        String number = null;
        if(existingInstrument != null) {
            number = existingInstrument.getNumber();
        }
        com.evdevio.walnut.app.upi.Components.UPIInstrument upiInstrument = new com.evdevio.walnut.app.upi.Components.UPIInstrument(
            UUID.randomUUID().toString(),
            name,
            number,
            mPaymentTxn.getUPIPayeeVpa(),
            mPaymentTxn.getReceiverName(),
            null,
            null,
            System.currentTimeMillis(),
            null,
            null, 1);
        upiInstrument.setIsVerifiedMerchant(mPaymentTxn.isPayeeVerifiedMerchant());
        upiInstrument.setIsMerchant(mPaymentTxn.isPayeeMerchant());

        upiInstrument.setIsOfflineMerchant(mPaymentTxn.isOfflineMerchant());
        final com.evdevio.walnut.app.upi.Components.UPIInstrument savedInstrument = mDBHelper.addOrUpdateInstrument(upiInstrument);

        // Already blocked: close the dialog and sheet, log the block event and reject without
        // calling the server.
        if (savedInstrument.isBlocked()) {
            Log.e(TAG, "already blocked VPA" + savedInstrument.isBlocked());
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if (mWalnutBottomSheet != null) {
                mWalnutBottomSheet.dismiss(true);
                mWalnutBottomSheet = null;
            }
            isRejectProcessing = false;
            // Log to data
            WalnutApp.getInstance().sendAppStatsHit("UPIBlockUnblockVPA", "BlockVPA", 1);
            rejectCollectPay(this);
        } else {
            showBlockingProgressDialog();
            UPIApi.blockVpa(
                this,
                WalnutApp.getInstance().getDbHelper().getDefaultVpa().getVirtualAddress(),
                savedInstrument.getVpa()
            ).subscribe(
                    upiResponse -> {
                        // onNext only reports success; the sheet closes and the rejection runs in
                        // onComplete.
                        isRejectProcessing = false;
                        Log.p(TAG, "upiResponse = " + upiResponse.toPrettyString());
                        Toast.makeText(UPIPaymentDetailsActivity.this, "VPA blocked successfully", Toast.LENGTH_SHORT).show();
                    },
                    throwable -> {
                        isRejectProcessing = false;
                        Log.p(TAG, "throwable = " + throwable.getMessage());
                        String msg = throwable.getMessage();
                        if (throwable instanceof ApiErrorException) {
                            ApiErrorException ae = (ApiErrorException) throwable;
                            // Error codes W004 and W005 show the server's message; other errors
                            // show the exception message. After an error the sheet stays open and
                            // nothing is rejected.
                            if (TextUtils.equals(ae.errorCode, "W004") || TextUtils.equals(ae.errorCode, "W005")) {
                                msg = ae.errorMsg;
                            }
                        }
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        Toast.makeText(UPIPaymentDetailsActivity.this, msg, Toast.LENGTH_SHORT).show();
                    },
                    () -> {
                        Log.p(TAG, "onComplete");
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        if (mWalnutBottomSheet != null) {
                            mWalnutBottomSheet.dismiss(true);
                            mWalnutBottomSheet = null;
                        }
                        isRejectProcessing = false;
                        // The blocked flag is saved locally and synced before the request is
                        // rejected.
                        savedInstrument.setBlocked(true);
                        mDBHelper.updateUPIInstrument(savedInstrument);
                        UPIApiService.startServiceToSyncInstruments(this, TAG);
                        // Log to data
                        WalnutApp.getInstance().sendAppStatsHit("UPIBlockUnblockVPA", "BlockVPA", 1);
                        rejectCollectPay(this);
                    }
            );
        }
    }

    // Refreshes the view when payment transactions are updated
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        // General payment updates refresh only non-UPI transactions and may offer the
        // receive-default sheet; UPI updates refresh only when their TxnUUID extra matches the
        // transaction shown. Both refreshes pass animateSuccess as true.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.p(TAG, ">>> onReceive" + intent);
            if ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction())) {
                if (mPaymentTxn != null && !mPaymentTxn.isUPITxn()) {
                    cancelNotification(mPaymentTxnUUID);
                    refreshView(true, null);
                }
                if(mNewInstrument != null && mNewInstrument.isReceiveEnabled() && !mNewInstrumentBSShown && UPIUtil.isUPIPaymentEnabled(UPIPaymentDetailsActivity.this))
                    showReceiveDefaultBottomSheet(false);
            } else if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_UPI_PAYMENT_TRANSACTIONS")) {
                String txnUUID = intent.getStringExtra("TxnUUID");

                if (!TextUtils.isEmpty(txnUUID) && mPaymentTxn != null && TextUtils.equals(mPaymentTxn.getUUID(), txnUUID)) {
                    cancelNotification(mPaymentTxnUUID);
                    refreshView(true, null);
                }
            }
        }
    };

    @Override
    public void onDestroy()
    {
        Log.p(TAG, "------- onDestroy------- ");
        super.onDestroy();
        // Unread payments are cleared again on leaving, and the receiver registered in onCreate is
        // removed.
        clearUnreadFlag();
        if(mLocalBroadcastManager != null)
        {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
    }

    /**
     * Builds and starts a support email for the transaction. The body fills a string template with
     * app, device and transaction details; UPI transactions also get the From and To rows as
     * displayed, the receiver IFSC, the status and the status texts. Nothing starts when no mail
     * app handles the intent, though the toast still shows.
     */
    private void showPaymentTxnDialog(Context context, @NonNull PaymentTransaction paytxn) {
        // Create intent to send to walnut support
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Version string from a fixed app version, the rules version stored in preferences (-1
        // when absent) and the database version.
        String appVersion = "5.2.8v417r" + sp.getInt("Pref-RulesVersion", -1) +"d"+ DBHelper.getDatabaseVersion();
        String apiVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        String deviceId = sp.getString("Pref-Device-Uuid", null);
        String dateString = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a").format(paytxn.getStartTime());

        String payTypeString = "";
        if (!TextUtils.isEmpty(paytxn.getReceiverCardUUID())) {
            // Payment type for the non-UPI template: a card payee gives BankPay or BillPay, a
            // phone payee Group P2P when split and Direct P2P otherwise, and anything else stays
            // empty.
            payTypeString = (paytxn.isPaymentTypeBankPay() ? "BankPay" : "BillPay");
        }else if (!TextUtils.isEmpty(paytxn.getReceiverPhoneNo())) {
            payTypeString = (paytxn.getWalnutSplitTxnMap() != null ? "Group P2P" : "Direct P2P");
        }

        String networkStr = paytxn.getNetworkReferenceId();
        if (!TextUtils.isEmpty(networkStr)) {
            networkStr = networkStr.replace("IMPS reference number:", "").trim();
        }
        String upiTxnRefId = getBankRRN(paytxn);
        if (!TextUtils.isEmpty(upiTxnRefId)) {
            upiTxnRefId = upiTxnRefId.replace("IMPS reference number:", "").trim();
        }

        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.walnut_support_email) });
        String username = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
        if (paytxn.isUPITxn())
        {
            String message =
                context.getString(R.string.pt_request_message, username, appVersion, apiVersion, deviceModel, deviceId, paytxn.getUUID(),
                    paytxn.getUPIAccountUuid(), paytxn.getAmount(), dateString,
                    PaymentTransaction.paymentTypeToServerPaymentType(paytxn.getPaymentType()), networkStr,
                    PaymentTransaction.getTxnTypeString(paytxn.getTxnType()), upiTxnRefId);
            String from = "";
            String to = "";

            // From is the displayed VPA plus the debit row when the debit row has text, else the
            // VPA alone; To is built the same way and adds the receiver IFSC when the stored
            // instrument has one.
            if (!TextUtils.isEmpty(mPaymentDetailsDebitTV.getText())) {
                if (!TextUtils.isEmpty(mTxnFromVPATV.getText())) {
                    from = mTxnFromVPATV.getText().toString() + "\n";
                }
                from += mPaymentDetailsDebitTV.getText().toString();
                message = message + "\n" + "From: " + from;
            } else if (!TextUtils.isEmpty(mTxnFromVPATV.getText())) {
                from = mTxnFromVPATV.getText().toString();
                message = message + "\n" + "From: " + from;
            }
            if (!TextUtils.isEmpty(mPaymentDetailsCreditTV.getText())) {
                if (!TextUtils.isEmpty(mTxnToVPATV.getText())) {
                    to = mTxnToVPATV.getText().toString() + "\n";
                }
                to += mPaymentDetailsCreditTV.getText().toString();
                if (paytxn.getUPIReceiverInstrumentUuid() != null) {
                    com.evdevio.walnut.app.upi.Components.UPIInstrument receiverInstrument = mDBHelper.getUPIInstrumentByUUID(paytxn.getUPIReceiverInstrumentUuid());
                    if (receiverInstrument != null && !TextUtils.isEmpty(receiverInstrument.getAccountIFSC())) {
                        to = to + "\n" + receiverInstrument.getAccountIFSC();
                    }
                }
                message = message + "\n" + "To: " + to;
            } else if (!TextUtils.isEmpty(mTxnToVPATV.getText())) {
                to = mTxnToVPATV.getText().toString();
                message = message + "\n" + "To: " + to;
            }
            // Status is read from mPaymentTxn, the transaction this screen shows, and a closing
            // bracket ends the details.
            String status = PaymentTransaction.statusToServerStatus(mPaymentTxn.getTxnStatus());
            message = message + "\n" + "Status: " + status;
            if (mStatusText != null && !TextUtils.isEmpty(mStatusText.getText())) {
                message = message + "\n" + "Message: " + mStatusText.getText();
            }

            if (mStatusSubText != null && !TextUtils.isEmpty(mStatusSubText.getText())) {
                message = message + "\n" + "Sub Message: " + mStatusSubText.getText();
            }
            message = message + "]";
            email.putExtra(Intent.EXTRA_TEXT, message);
        }
        else
            {
            email.putExtra(
                Intent.EXTRA_TEXT,
                context.getString(
                    R.string.pt_request_message_free_text_txn,
                    username,
                    appVersion,
                    apiVersion,
                    deviceModel,
                    deviceId,
                    paytxn.getUUID(),
                    paytxn.getPaynimoTxnIdentifier(),
                    paytxn.getPaynimoReferenceIdentifier(),
                    paytxn.getAmount(),
                    dateString,
                    payTypeString,
                    networkStr
                )
            );
        }

        // Add subject
        email.putExtra(Intent.EXTRA_SUBJECT, "Payment query TXN_UUID: " + paytxn.getUUID());
        Toast.makeText(context, "Email Walnut Support", Toast.LENGTH_SHORT).show();
        if (email.resolveActivity(context.getPackageManager()) != null)
        {
            context.startActivity(email);
        }
    }

    private void cancelNotification(String paymentTxnUUID) {
        // Skipped while finishing or in the background; notifications are tagged with the
        // transaction UUID.
        if (isFinishing() || !isResumed) {
            return;
        }
        //to cancel notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(paymentTxnUUID, 5012);
    }

    /**
     * True when getInstruments(1) returns at least one instrument.
     */
    private boolean hasReceiveDefault() {
        boolean hasReceiveDefault = false;
        ArrayList<Instrument> instruments = mDBHelper.getInstruments(1);
        if (instruments != null && instruments.size() > 0) {
            hasReceiveDefault = true;
        }
        return hasReceiveDefault;
    }

    /**
     * True when getCards(1) returns at least one card.
     */
    private boolean hasDebitCard() {
        boolean hasDebitCard = false;
        ArrayList<Instrument> instruments = mDBHelper.getCards(1);
        if (instruments != null && instruments.size() > 0) {
            hasDebitCard = true;
        }
        return hasDebitCard;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.p(TAG, "onStart ");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Marks payments read by copying the last unread time into the read time and resetting the
     * unread count; the two values are written by separate apply calls.
     */
    private void clearUnreadFlag() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        long unreadTime = sp.getLong("Pref-UnreadPaymentTransactionsTime", 0);
        sp.edit().putLong("Pref-ReadPaymentTransactionsTime", unreadTime).apply();
        sp.edit().putLong("Pref-UnreadPaymentTransactionsCount", 0).apply();
    }

    /**
     * Reference number shown and copied: the network reference id when set, else the BankRRN field
     * of the stored UPI response JSON with quotes removed, e.g. "123456" becomes 123456; otherwise
     * an empty string.
     */
    public static String getBankRRN(PaymentTransaction currentPaymentTransaction) {
        String bankRRN = "";
        if (!TextUtils.isEmpty(currentPaymentTransaction.getNetworkReferenceId())) {
            bankRRN = currentPaymentTransaction.getNetworkReferenceId();
        } else if(!TextUtils.isEmpty(currentPaymentTransaction.getUPIResponse())) {
            JsonElement el = new JsonParser().parse(currentPaymentTransaction.getUPIResponse());
            JsonObject json;
            if (el.isJsonObject()) {
                json = el.getAsJsonObject();
                if(json.get("BankRRN") != null)
                    bankRRN = json.get("BankRRN").toString().replaceAll("\"", "");
            }
        }
        return bankRRN;
    }
}
