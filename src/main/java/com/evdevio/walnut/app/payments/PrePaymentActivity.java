/*
 * Collects, checks and confirms the amount and optional message for a payment or a money request,
 * then either hands off to PaymentActivity or uploads a request. The static launch builders pack
 * extras whose action string processIntent maps to a launch mode, payment type, min/max limits and
 * a starting mPayAmount. onCreate reads the limits from preferences before calling processIntent,
 * which clamps amounts against them, and only then builds the views that read those fields. The
 * amount field, the bill due picker, the optional DiscountLayout and the breakdown panel all feed
 * mPayAmount. doneAmountEditing re-parses mPayAmount from the field, and validateAmount checks it
 * against mLimit and mMinLimit. A recent matching failed transaction raises a dialog, and
 * RESULT_OK from the payment or status screen closes this activity too.
 */
package com.evdevio.walnut.app.payments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotifications;
import com.evdevio.walnut.app.DiscountLayout;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.UPIPaymentDetailsActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.GroupBalance;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Promotion;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.components.PaymentDiscount;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Implements DiscountLayout.DiscountListener so the offer view can call validate before applying a
 * discount and report onDiscountSelected or onDiscountCancelled. Both of those re-run
 * doneAmountEditing to rebuild the amount breakdown.
 */
public class PrePaymentActivity extends AppCompatActivity implements DiscountLayout.DiscountListener {
    public static final String TAG = PrePaymentActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them to tell apart
     * the payment result, the group amount adjustment result and the previous-failed-status
     * result.
     */
    private static final int PAYMENT_REQUEST = 4463;
    private static final int AMOUNT_ADJUSTMENT_REQUEST = 4468;
    private static final int PREV_FAILED_TXN_STATUS_REQUEST = 4494;

    /**
     * nf formats display amounts with the app's currency format. nf4 is an integer-style format
     * with grouping off and exactly two fraction digits, so 1234.5 prints as 1234.50 with no
     * thousands separator. nf4 is used to write plain numbers back into the amount field and the
     * due labels.
     */
    private NumberFormat nf, nf4;

    /**
     * Bundle passed from the bill-pay launch straight on to PaymentActivity; onSaveInstanceState
     * keeps it only in mode 3.
     */
    private Bundle mReturnData;
    private SharedPreferences sp;
    private DBHelper mDBHelper;
    private int mLaunchMode = 0; // 1-> P2p, 2-> Group P2p, 3-> BillPay, 4-> BankPayment, 5-> RequestMoney
    private String mAction;
    private ArrayList<GroupBalance> mGroupBalances;
    private Contact mReceiver;
    private Contact mSender;
    private Instrument mReceiverCard;
    /**
     * mAmount is the amount as launched (the full due for bill pay) and mMinAmount the minimum
     * due, where 0 hides the due expander. mPayAmount is the value actually validated and sent:
     * processIntent clamps it per mode, and doneAmountEditing re-parses it from the field.
     */
    private double mAmount = 0;
    private double mMinAmount = 0;
    private double mPayAmount = 0;
    private String mRequestTxnUUID;
    private String mReceiverCardUUID;
    private String mAccountUUID;
    private String mReceiverStmtUUID;
    private double mRequestedAmount;
    private String mPaymentTxnUUID;
    private String mGroupUUID;
    private String mUserMessage;
    private String mOrigin;
    private String mPromotionUUID;
    private String mPromotionMessage;
    private String mGifUUID;
    private String mGifUrl;
    private PaymentDiscount mDiscount;
    /**
     * Height of the bill due list, measured once on first layout and used as the end value of the
     * expand/collapse animation; 0 means not yet measured.
     */
    private int mListHeight = 0;
    /**
     * Failed transaction of the same type to the same receiver within the last 30 minutes, found
     * in processIntent. When non-null, onCreate shows the warning dialog unless
     * mDontShowPrevFailedDialog is set.
     */
    private PaymentTransaction mOldPaymentTxn = null;
    private boolean mDontShowPrevFailedDialog = false;
    /**
     * Per-kind limits read from preferences in onCreate. processIntent copies the pair for the
     * current launch mode into mLimit and mMinLimit, which validateAmount enforces.
     */
    private double mP2PLimit, mMinimumP2PLimit, mBillPayLimit, mMinimumBillPayLimit, mLimit, mMinLimit;
    /**
     * Type string handed to the offer view's show; it stays null in request mode, which never
     * builds an offer view.
     */
    private String mPaymentType;

    // Main Payment Views
    private View mPaymentView;

    private RelativeLayout mMessageContainer;
    private EditText mMessageET;
    private LinearLayout mRequestMsgContainer;
    private TextView mSenderNameTV;
    private TextView mSenderMessageTV;

    private LinearLayout mDoneLayout;
    private TextView mDoneTV;

    private TextView mTitleTV;

    // Amount Edit Views
    private AppCompatEditText mAmountET;
    private TextView mAmountEditDoneTV;
    private FrameLayout mAmountEditFL;

    private RelativeLayout mBillDueLayout;
    private TextView mBillMinDueAmount;
    private LinearLayout mBillExpandBtnLayout;
    private LinearLayout mBillDueContainer;
    private LinearLayout mBillMinDueContainer;
    private TextView mBillDueAmount;
    private ImageButton mBillAmountExpandBtn;
    private TextView mPromotionText;

    private InputMethodManager mInputMethodManager;


    /**
     * Stored transaction looked up from mPaymentTxnUUID. When it has a message, the screen
     * switches to the reply layout, and processPayment forwards its amount as the requested
     * amount.
     */
    private PaymentTransaction pmtTransaction;
    private String mRegId;
    private String mDeviceUUID;

    //Promotional Views
    private DiscountLayout mOfferView;
    private RelativeLayout mPaymentDetailView;
    private TextView mAmountToPay;
    private TextView mDiscountAmount;
    private TextView mTotalAmount;
    private TextView mCouponUsed;


    /**
     * Direct P2P launch. The amount is a plain double that processIntent reads with
     * getDoubleExtra. PaymentTxnUUID lets the screen load an existing transaction to reply to.
     */
    public static Intent launchIntentForP2PPayment(Context ctx, double amount, Contact selectedContact,String paymentTxnUUID, String origin) {
        Intent intent = new Intent(ctx, PrePaymentActivity.class);
        intent.setAction("P2pPayment");
        intent.putExtra("Amount", amount);
        intent.putExtra("Receiver", selectedContact);
        intent.putExtra("PaymentTxnUUID", paymentTxnUUID);
        intent.putExtra("Origin", origin);
        return intent;
    }

    /**
     * Bill-pay launch for a card with an optional statement. The instrument is reduced to its
     * UUID, which processIntent turns back into a card through DBHelper. A null statement leaves
     * ReceiverStmtUUID out, so the title then cannot fall back to the statement's PAN.
     */
    public static Intent launchIntentForBillPayment(Context ctx, double amount, double minAmount, Contact ContactSender, Instrument receivingInstrument, Statement stmt, Bundle returnData, String origin) {
        Intent intent = new Intent(ctx, PrePaymentActivity.class);
        intent.setAction("BillPay");
        intent.putExtra("Amount", Util.formatAmount(amount));
        intent.putExtra("MinAmount", Util.formatAmount(minAmount));
        intent.putExtra("Contact", ContactSender);
        intent.putExtra("ReceiverCardUUID", (receivingInstrument != null) ? receivingInstrument.getUUID() : null);
        if(stmt != null)
            intent.putExtra("ReceiverStmtUUID", stmt.getUUID());
        intent.putExtra("ReturnData", returnData);
        intent.putExtra("Origin", origin);
        return intent;
    }

    /**
     * Bill-pay variant keyed by a credit card account. ReceiverCreditCardAccountUUID becomes
     * mAccountUUID, which makes processPayment pick the account-based PaymentActivity intent. When
     * no card UUID is given, the title uses the account's display PAN.
     */
    public static Intent launchIntentForBillPayment(Context ctx, double amount, Contact ContactSender, String receiverCardUUID, Account creditCardAccount, Bundle returnData, String origin) {
        Intent intent = new Intent(ctx, PrePaymentActivity.class);
        intent.setAction("BillPay");
        intent.putExtra("Amount", Util.formatAmount(amount));
        intent.putExtra("Contact", ContactSender);
        intent.putExtra("ReceiverCardUUID", receiverCardUUID);
        if(creditCardAccount != null)
            intent.putExtra("ReceiverCreditCardAccountUUID", creditCardAccount.getUuid());
        intent.putExtra("ReturnData", returnData);
        intent.putExtra("Origin", origin);
        return intent;
    }

    /**
     * Bank payment launch to a stored instrument. Only the instrument's UUID travels in the
     * extras; processIntent resolves it back into mReceiverCard.
     */
    public static Intent launchIntentForBankPayment(Context ctx, double amount, Contact ContactSender, Instrument receivingInstrument, String origin) {
        Intent intent = new Intent(ctx, PrePaymentActivity.class);
        intent.setAction("BankPayment");
        intent.putExtra("Amount", amount);
        intent.putExtra("Contact", ContactSender);
        intent.putExtra("ReceiverCardUUID", (receivingInstrument != null) ? receivingInstrument.getUUID() : null);
        intent.putExtra("Origin", origin);
        return intent;
    }

    /**
     * Group P2P launch from a list of group balances. Because GroupBalances is non-null,
     * processIntent keeps the amount's sign as given. Tapping the amount then opens
     * PaymentAdjustmentActivity with these balances.
     */
    public static Intent launchIntentForPayment(Context mCtx, double amount, Contact sender, Contact receiver, ArrayList<GroupBalance> groupBalances, String origin) {
        Intent intent = new Intent(mCtx, PrePaymentActivity.class);
        intent.setAction("GroupP2pPayment");
        intent.putExtra("Amount", Util.formatAmount(amount));
        intent.putExtra("Contact", sender);
        intent.putExtra("Receiver", receiver);
        intent.putExtra("GroupBalances", groupBalances);
        intent.putExtra("Origin", origin);
        return intent;
    }

    /**
     * Group P2P launch replying to a request in a group. With GroupUUID set and no balances,
     * processIntent negates the amount on first creation, so -250 becomes 250 before clamping.
     * Passing a discount here also stops onCreate from building the offer view.
     */
    public static Intent launchIntentForPayment(Context mCtx, double amount, Contact sender, Contact receiver, String groupUUID, String txnUUID, String message, String requestMessage, double requestedAmount, PaymentDiscount discount, String origin) {
        Intent intent = new Intent(mCtx, PrePaymentActivity.class);
        intent.setAction("GroupP2pPayment");
        intent.putExtra("Amount", Util.formatAmount(amount));
        intent.putExtra("Contact", sender);
        intent.putExtra("Receiver", receiver);
        intent.putExtra("GroupUUID", groupUUID);
        intent.putExtra("RequestTxnUUID", txnUUID);
        intent.putExtra("RequestUserMessage", requestMessage);
        intent.putExtra("RequestedAmount", requestedAmount);
        intent.putExtra("UserMessage", message);
        intent.putExtra("PaymentDiscount", discount);
        intent.putExtra("Origin", origin);
        Log.d("aass","receiver1 : "+receiver);
        return intent;
    }

    /**
     * Request mode carries only the contact being asked. With no amount, the field starts empty
     * and focused, and the footer uploads a request instead of starting a payment.
     */
    public static Intent launchIntentToRequestMoney(Context ctx, Contact contact) {
        Intent intent = new Intent(ctx, PrePaymentActivity.class);
        intent.setAction("RequestMoney");
        intent.putExtra("Contact", contact);
        return intent;
    }

    /**
     * Flag added to any launch intent. It is saved across recreation and stops onCreate from
     * showing the previous-failed dialog.
     */
    public static Intent dontShowPrevFailedTxnDialog(Intent intent) {
        intent.putExtra("DontShowPrevFailedTxnDialog", true);
        return intent;
    }

    /**
     * Pre-fills the message; setupPaymentView applies it only when it is non-empty.
     */
    public static Intent addUserMessage(Intent intent, String message) {
        intent.putExtra("UserMessage", message);
        return intent;
    }

    /**
     * Attaches promotion extras. processPayment forwards all four to PaymentActivity only when the
     * promotion UUID is non-null. setupPaymentView shows the promotion's text only if the UUID
     * matches an active promotion.
     */
    public static Intent addPromotionalData(Intent intent, String promotionUUID, String GIFUUID,String GIFUrl,String promotionMessage) {
        intent.putExtra("PromotionUUID", promotionUUID);
        intent.putExtra("GIFUUID", GIFUUID);
        intent.putExtra("GIFURL", GIFUrl);
        intent.putExtra("PromotionMessage", promotionMessage);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDBHelper = DBHelper.getInstance(this);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mRegId = WalnutApp.getRegistrationId(this);
        mDeviceUUID = sp.getString("Pref-Device-Uuid", null);
        // Limits are stored as the long bit pattern of a double, so they are decoded with
        // longBitsToDouble. The defaults are 5000 for P2P and 150000 for bill pay, and the
        // minimums default to 0L, which decodes to 0.0.
        mP2PLimit = Double.longBitsToDouble(sp.getLong("paymentP2PLimit", Double.doubleToLongBits(5000)));
        mMinimumP2PLimit = Double.longBitsToDouble(sp.getLong("paymentP2PMinimumAmount", 0));
        mBillPayLimit = Double.longBitsToDouble(sp.getLong("paymentBillPayLimit", Double.doubleToLongBits(150000)));
        mMinimumBillPayLimit = Double.longBitsToDouble(sp.getLong("paymentBillPayMinimumAmount", 0));
        boolean isDiscountEnabled = sp.getBoolean("Pref-PaymentDiscountReferralEnabled", OffersActivity.DISCOUNT_ENABLED_DEFAULT);
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        nf4 = NumberFormat.getIntegerInstance();
        nf4.setGroupingUsed(false);
        nf4.setMaximumFractionDigits(2);
        nf4.setMinimumFractionDigits(2);

        // With no payment type enabled yet, the user record is refreshed in the background while
        // onCreate carries on. Its completion may close the screen through a dialog.
        if (!WalnutApp.getInstance().isAnyPaymentEnabled()) {
            Log.d(TAG, "Payment Config missing hence requesting update user");
            updateWalnutUserInBackground(savedInstanceState);
        }

        // Must run before any view setup, since it sets mLaunchMode, mDiscount, mPayAmount and the
        // limits that the setup methods read.
        processIntent(savedInstanceState);

        mPaymentView = getPaymentView();
        mPaymentDetailView = getPaymentDetailView();
        // The offer view is built only when discounts are enabled in preferences, the screen is
        // not a money request, and no discount came with the launch.
        if (isDiscountEnabled && mLaunchMode != 5 && mDiscount == null) {
            mOfferView = getPaymentOfferView();
        }

        setupPaymentView();
        setupOfferView();
        // Runs after the views exist. showPreviousFailedAlertDialog filters further on the
        // transaction's sub-status and on whether payment was attempted.
        if (mOldPaymentTxn != null && !mDontShowPrevFailedDialog) {
            showPreviousFailedAlertDialog();
        }

        // Records a screen view on the application's analytics tracker under this class's simple
        // name.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Runs the user-notification refresh on a worker thread. On completion it checks whether both
     * paynimo IDs are now in preferences and shows a blocking dialog if either is empty.
     */
    private void updateWalnutUserInBackground(final Bundle savedInstanceState) {
        AsyncTask<Void, Void, WalnutMUserNotifications> updateWalnutUserTask;
        updateWalnutUserTask = new AsyncTask<Void, Void, WalnutMUserNotifications> () {
            @Override
            protected WalnutMUserNotifications doInBackground(Void... params) {
                return WalnutApp.getInstance().updateWalnutUserNotifications(PrePaymentActivity.this, mRegId, mDeviceUUID);
            }
            @Override
            protected void onPostExecute(WalnutMUserNotifications response) {
                String paynimoCustRegId = sp.getString("paynimoCustRegId", null);
                String paynimoCustAliasId = sp.getString("paynimoCustAliasId", null);
                if(TextUtils.isEmpty(paynimoCustAliasId) || TextUtils.isEmpty(paynimoCustRegId)) {
                    paynimoUserNotCreatedDialog();
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        updateWalnutUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * The dialog is non-cancelable, so Ok is the only way out, and it finishes the activity. It is
     * skipped when the activity is already finishing, so no dialog is attached to a closing
     * window.
     */
    private void paynimoUserNotCreatedDialog() {
        if(!isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            alert.setTitle("Uh Oh!");
            alert.setCancelable(false);
            alert.setMessage("Payment not enabled, please try again later.");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            alert.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Writes the same keys processIntent reads, so the saved bundle and the launch extras share
     * one key set and one reader. The saved amount is mAmount, not mPayAmount, so after recreation
     * processIntent derives mPayAmount again from it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Action", mAction);
        outState.putSerializable("Contact", mSender);
        outState.putDouble("Amount", mAmount);
        outState.putDouble("MinAmount", mMinAmount);
        outState.putString("PaymentTxnUUID", mPaymentTxnUUID);
        outState.putString("Origin", mOrigin);
        // Keeps the typed message; it comes back as mUserMessage. This needs mMessageET, which
        // setupPaymentView binds.
        outState.putString("UserMessage", mMessageET.getText().toString());
        outState.putString("Origin", mOrigin);

        if(mReceiver != null)
            outState.putSerializable("Receiver", mReceiver);
        // Only the card's UUID is kept; processIntent reloads the card from the database.
        if(mReceiverCard != null)
            outState.putString("ReceiverCardUUID", mReceiverCard.UUID);
        // Request and group keys are saved only for their own modes, and bill-pay keys only for
        // mode 3.
        if(mLaunchMode == 1) {
            outState.putString("RequestTxnUUID", mRequestTxnUUID);
            outState.putDouble("RequestedAmount", mRequestedAmount);
        } else if(mLaunchMode == 2) {
            outState.putString("GroupUUID", mGroupUUID);
            outState.putSerializable("GroupBalances", mGroupBalances);
        }
        if(mLaunchMode == 3) {
            outState.putString("ReceiverStmtUUID", mReceiverStmtUUID);
            outState.putString("ReceiverCreditCardAccountUUID", mAccountUUID);
            outState.putBundle("ReturnData", mReturnData);
        }
        if(mDiscount != null) {
            outState.putParcelable("PaymentDiscount", mDiscount);
        }
        outState.putString("PromotionUUID", mPromotionUUID);
        outState.putString("GIFUUID", mGifUUID);
        outState.putString("GIFURL", mGifUrl);
        outState.putString("PromotionMessage", mPromotionMessage);
        outState.putBoolean("DontShowPrevFailedTxnDialog", mDontShowPrevFailedDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_val;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                ret_val = true;
                break;
            default:
                ret_val = super.onOptionsItemSelected(item);
        }
        return ret_val;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AMOUNT_ADJUSTMENT_REQUEST:
                switch (resultCode) {
                    case RESULT_OK:
                        // The adjusted amount is clamped to the P2P limits. For example, with a
                        // 5000 maximum an adjustment of 6200 becomes 5000.
                        mPayAmount = data.getDoubleExtra("Amount", 0);
                        if(mPayAmount > mP2PLimit)
                            mPayAmount = mP2PLimit;
                        else if(mPayAmount < mMinimumP2PLimit) {
                            mPayAmount = mMinimumP2PLimit;
                        }

                        // The list is refilled in place, so the next adjustment starts from these
                        // balances. The result must carry a GroupBalances extra.
                        if (mGroupBalances == null)
                            mGroupBalances = new ArrayList<GroupBalance>();
                        mGroupBalances.clear();
                        mGroupBalances.addAll((ArrayList<GroupBalance>) data.getSerializableExtra("GroupBalances"));

                        if (mReceiver != null) {
                            // An empty display name falls back to the phone number before the
                            // title is rebuilt.
                            if (TextUtils.isEmpty(mReceiver.getDisplayName())) {
                                mReceiver.setDisplayName(mReceiver.getPhoneNo());
                            }
                            Log.d(TAG, "receiver " + mReceiver.getDisplayName() + " " + mReceiver.getPhoneNo());
                            mTitleTV.setText("Paying " + mReceiver.getDisplayName());
                        }
                        // Setting the text fires mAmountChangeListener, which validates the new
                        // value. mPayAmount already holds the clamped amount.
                        mAmountET.setText(nf4.format(mPayAmount));
                        break;
                }
                break;
            case PAYMENT_REQUEST:
                switch (resultCode) {
                    case RESULT_OK:
                        // A finished payment returns PaymentActivity's result data to this
                        // screen's caller and closes.
                        setResult(RESULT_OK, data);
                        finish();
                        break;
                }
                break;
            case PREV_FAILED_TXN_STATUS_REQUEST:
                switch (resultCode) {
                    case RESULT_OK:
                        // If the previous transaction's status screen returns RESULT_OK, this
                        // screen closes with an empty result.
                        setResult(RESULT_OK, new Intent());
                        finish();
                        break;
                }
                break;
        }
    }



    /**
     * Binds the header, message and amount views, wires the amount listeners, and sets up the bill
     * due list. Returns the root payment view.
     */
    private View getPaymentView() {
        mTitleTV = (TextView)findViewById(R.id.payment_title);
        mDoneLayout = (LinearLayout)findViewById(R.id.toolbar_right_layout);;
        mDoneTV = (TextView) findViewById(R.id.toolbar_right_opt);

        mMessageContainer = (RelativeLayout)findViewById(R.id.message_container);

        mRequestMsgContainer = (LinearLayout)findViewById(R.id.request_message_container);
        mSenderNameTV = (TextView)findViewById(R.id.sender_name);
        mSenderMessageTV = (TextView)findViewById(R.id.sender_message);

        View rootView = findViewById(R.id.payment_view);

        mAmountET = (AppCompatEditText) findViewById(R.id.amount);
        mAmountEditFL = (FrameLayout) findViewById(R.id.amount_edit_container);
        mAmountEditDoneTV = (TextView) findViewById(R.id.amount_edit_done);
        mAmountEditDoneTV.setOnClickListener(mAmountETDoneClickListener);
        mAmountET.setOnFocusChangeListener(mAmountFocusChangeListener);
        mAmountET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME Next moves focus to the message field and asks for the keyboard. Returning
                // false still lets the default action run.
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    mMessageET.requestFocus();
                    mInputMethodManager.showSoftInput(mMessageET, InputMethodManager.SHOW_IMPLICIT);
                }
                return false;
            }
        });
        mInputMethodManager.showSoftInput(mAmountET, InputMethodManager.SHOW_IMPLICIT);
        mAmountEditFL.setOnClickListener(mAmountETClickListener);

        mBillDueLayout = (RelativeLayout) findViewById(R.id.bill_due_layout);
        mBillDueContainer = (LinearLayout) findViewById(R.id.due_amount_container);
        mBillMinDueContainer = (LinearLayout) findViewById(R.id.min_due_amount_container);
        mBillDueAmount = (TextView) findViewById(R.id.due_amount);
        mBillMinDueAmount = (TextView) findViewById(R.id.min_due_amount);
        mBillExpandBtnLayout = (LinearLayout) findViewById(R.id.bill_expand_btn_layout);
        mBillAmountExpandBtn = (ImageButton) findViewById(R.id.amount_expand_btn);
        // One-shot listener: on the first layout the bill due list is still visible, so its full
        // height can be recorded for the animation. The listener then removes itself and hides the
        // list. The JELLY_BEAN check picks whichever removal method the running API provides.
        mBillDueLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mListHeight = mBillDueLayout.getMeasuredHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mBillDueLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mBillDueLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                mBillDueLayout.setVisibility(View.GONE);
            }
        });
        mBillDueContainer.setOnClickListener(mBiilDueClickListener);
        mBillMinDueContainer.setOnClickListener(mMinBiilDueClickListener);
        mBillAmountExpandBtn.setOnClickListener(mExpandButtonClickListener);

        return rootView;

    }

    private DiscountLayout getPaymentOfferView() {
        // Passes this activity both as the context and as the DiscountListener.
        DiscountLayout offerView = new DiscountLayout(this,this);
        return offerView;
    }

    private RelativeLayout getPaymentDetailView() {
        RelativeLayout paymentDetailView = (RelativeLayout) findViewById(R.id.payment_amount_container);
        mAmountToPay = (TextView) findViewById(R.id.payment_amount);
        mDiscountAmount = (TextView) findViewById(R.id.payment_discount);
        mTotalAmount = (TextView) findViewById(R.id.payment_total);
        mCouponUsed = (TextView) findViewById(R.id.coupon_used_tv);
        return paymentDetailView;
    }

    /**
     * Chooses one of three outcomes from mPayAmount and mDiscount: an invalid amount with an
     * error, a rejected discount, or a breakdown shown or hidden. It is reached through
     * doneAmountEditing after each commit.
     */
    private void setupPaymentDetailView() {
        // A zero or negative amount reopens the field with an error. An empty field gets a plain
        // message; otherwise the minimum message is shown. Because of the int cast, a minimum of
        // 10.5 reads as ₹10.
        if (mPayAmount <= 0) {
            mPaymentDetailView.setVisibility(View.GONE);
            mAmountET.setFocusable(true);
            mAmountET.setFocusableInTouchMode(true);
            if (TextUtils.isEmpty(mAmountET.getText().toString())) {
                mAmountET.setError("Enter valid amount");
            } else {
                String error = "<font color=\"" + getResources().getColor(R.color.color_error) + "\">"
                        + "Amount cannot be less than ₹" + (int) mMinLimit + "</font>";
                mAmountET.setError(Html.fromHtml(error));
            }
            mAmountET.setSelection(mAmountET.getText().length());
        } else if (mDiscount != null) {
            // The amount must be strictly greater than the discount, so paying 100 with a 100
            // discount is rejected.
            if (mPayAmount <= mDiscount.getDiscountAbsoluteAmount()) {
                mAmountET.setFocusable(true);
                mAmountET.setFocusableInTouchMode(true);
                mAmountET.setError("Payment amount should be greater than discount amount");
                mAmountET.setSelection(mAmountET.getText().length());
            } else {
                // Otherwise the discount is given the current amount, and the panel shows the
                // amount, the discount and their difference. For example, 500 with a 50 coupon
                // shows 500 and - 50.
                mDiscount.setAmount(mPayAmount);
                mPaymentDetailView.setVisibility(View.VISIBLE);
                mCouponUsed.setText("Coupon of " + nf.format(mDiscount.getDiscountAbsoluteAmount()) + " used");
                mPaymentDetailView.setVisibility(View.VISIBLE);
                mAmountToPay.setText(nf.format(mPayAmount));
                mDiscountAmount.setText("- " + nf.format(mDiscount.getDiscountAbsoluteAmount()));
                mTotalAmount = (TextView) findViewById(R.id.payment_total);
                mTotalAmount.setText(nf.format(Util.subtract(mPayAmount, mDiscount.getDiscountAbsoluteAmount())));
            }
        } else {
            mPaymentDetailView.setVisibility(View.GONE);
        }
    }

    private void setupOfferView() {
        // Null whenever onCreate skipped building the offer view.
        if(mOfferView !=null) {
            mOfferView.show(mPaymentType);
        }
    }
    private void setupPaymentView() {

        // A linked transaction with a message switches to the reply layout. mMessageET is bound to
        // a different EditText in each branch, so every later use of it depends on this method
        // having run.
        if(pmtTransaction != null && !TextUtils.isEmpty(pmtTransaction.getMessage())) {
            mRequestMsgContainer.setVisibility(View.VISIBLE);
            mMessageContainer.setVisibility(View.GONE);
            mMessageET = (EditText) findViewById(R.id.request_message);
            mSenderMessageTV.setText(pmtTransaction.getMessage());
            mSenderNameTV.setText(pmtTransaction.getReceiverName());
            ImageView senderImage = (ImageView)findViewById(R.id.sender_image_iv);
            ImageView receiveImage = (ImageView)findViewById(R.id.receiver_image_iv);
            // In the reply layout, mReceiver's thumbnail fills the sender image and the device
            // owner's (Otp.getSelf) fills the receiver image.
            senderImage.setImageDrawable(ContactInfo.getInstance(this, mReceiver.getPhoneNo(), mReceiver.getDisplayName()).thumbnail);
            receiveImage.setImageDrawable(ContactInfo.getInstance(this, Otp.getSelf().number, Otp.getSelf().name).thumbnail);

        } else {
            mMessageET = (EditText) findViewById(R.id.message_et);
            mRequestMsgContainer.setVisibility(View.GONE);
            ImageView personImage = (ImageView)findViewById(R.id.sender_image);
            personImage.setImageDrawable(ContactInfo.getInstance(this, Otp.getSelf().number, Otp.getSelf().name).thumbnail);

            // Bill pay and bank payment get their own message hint.
            if(mLaunchMode == 3 || mLaunchMode ==4 ) {
                mMessageET.setHint(getResources().getString(R.string.payment_message_bill_pay_hint));
            }

        }
        if(!TextUtils.isEmpty(mUserMessage))
            mMessageET.setText(mUserMessage);

        setupToolbarTitle();

        // The full/minimum due expander appears only when a minimum due was passed, and both
        // labels use nf4's two-decimal form.
        mBillExpandBtnLayout.setVisibility((mMinAmount == 0) ? View.GONE : View.VISIBLE);
        mBillDueAmount.setText(nf4.format(mAmount));
        mBillMinDueAmount.setText(nf4.format(mMinAmount));

        // With a preset amount the field is filled. Direct P2P then commits it at once through
        // doneAmountEditing, which also builds the breakdown; other modes move focus to the
        // message. With no amount, the field is unlocked and focused, and the keyboard is
        // requested.
        if (mPayAmount > 0) {
            // String.valueOf writes 250 as 250.0, unlike nf4's 250.00.
            mAmountET.setText(String.valueOf(mPayAmount));
            mAmountET.setSelection(mAmountET.getText().length());
            mMessageET.setSelection(mMessageET.getText().length());
            if (mLaunchMode == 1) {
                doneAmountEditing();
            } else {
                mMessageET.requestFocus();
            }
        } else {
            mAmountET.setFocusable(true);
            mAmountET.setFocusableInTouchMode(true);
            mAmountET.requestFocus();
            mAmountET.setSelection(mAmountET.getText().length());
            mInputMethodManager.showSoftInput(mAmountET, InputMethodManager.SHOW_IMPLICIT);
        }

        // The footer either uploads a request (mode 5) or starts a payment (all other modes).
        if(mLaunchMode == 5) {
            setupFooterAction(getString(R.string.request_money), mRequestMoneyClickListener);
        } else {
            setupFooterAction(getString(R.string.send_money), mSendMoneyClickListener);
        }
        // Attached only after the prefill above, so that first setText runs no validation. Later
        // writes, such as in onActivityResult, do trigger it.
        mAmountET.addTextChangedListener(mAmountChangeListener);

        // Takes the first active promotion whose UUID matches and shows its payment message.
        // Nothing is shown when there is no match.
        if(!TextUtils.isEmpty(mPromotionUUID) && WalnutApp.getInstance().getActivePromotions() != null) {
            Promotion promotion = null;
            for (Promotion prom : WalnutApp.getInstance().getActivePromotions()) {
                if (TextUtils.equals(mPromotionUUID, prom.getPromotionUUID())) {
                    promotion = prom;
                    break;
                }
            }
            if(promotion != null) {
                mPromotionText = (TextView) findViewById(R.id.promotion_text);
                mPromotionText.setText(promotion.getPaymentMessageText());
                mPromotionText.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Expands or collapses the bill due list by animating its layout height between 0 and
     * mListHeight over 250 ms. It returns early when the list is already in the requested state,
     * so repeated taps don't restart the animation.
     */
    private void animateMemberList(boolean show) {
        ValueAnimator valueAnimator = null;
        if(show) {
            if(mBillDueLayout.getVisibility() == View.VISIBLE)
                return;
            // On expand, the list is made visible at the start so it can be seen growing from 0.
            valueAnimator = ValueAnimator.ofInt(0, mListHeight);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mBillDueLayout.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                }
            });
        } else {
            if(mBillDueLayout.getVisibility() == View.GONE)
                return;
            // On collapse, it is hidden only at the end so it stays visible while shrinking.
            valueAnimator = ValueAnimator.ofInt(mListHeight, 0);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mBillDueLayout.setVisibility(View.GONE);
                }
            });
        }
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated int into the height and requests a new layout.
                // With the symmetric interpolator, the midpoint of a 300 px expand is 150 px.
                mBillDueLayout.getLayoutParams().height = (int) animation.getAnimatedValue();
                mBillDueLayout.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(250);
        valueAnimator.start();
        // The arrow rotates alongside the list, and the running animator is kept as the layout's
        // tag.
        rotateDropDownArrow(mBillAmountExpandBtn, show);
        mBillDueLayout.setTag(valueAnimator);
    }

    /**
     *
     * @param view image view on which rotation animation is applied
     * @param isExpanding true for view expanding / rotating 0 to 180deg and false for view collapsing / rotating 180 to 0deg
     */
    public void rotateDropDownArrow(View view, boolean isExpanding) {
        // Rotates about the view's centre over 400 ms. setFillAfter keeps the final angle, so the
        // arrow stays flipped after the animation ends.
        if (isExpanding) {
            RotateAnimation ra = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(400);
            view.startAnimation(ra);
        } else {
            RotateAnimation ra = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(400);
            view.startAnimation(ra);
        }
    }

    /**
     * Picks the title by launch mode. In bill pay the card UUID takes priority over the account
     * UUID, which takes priority over the statement UUID. A lookup that finds no row leaves the
     * title null.
     */
    private void setupToolbarTitle() {
        String title = null;
        Log.d(TAG, " mLaunchMode : "+mLaunchMode + "mReceiverCardUUID : "+mReceiverCardUUID);
        if(mLaunchMode == 5) {
            title = "Requesting " + mSender.getDisplayName();
        }else if(mLaunchMode == 3) {
            if(mReceiverCardUUID != null) {
                title = "Paying Credit Card ****" + mReceiverCard.getCardLastDigits();
            } else if (mAccountUUID != null) {
                Account account = mDBHelper.getAccountByUUID(mAccountUUID, true);
                if(account != null) {
                    title = "Paying Credit Card ****" + account.getDisplayPan();
                }
            } else if (mReceiverStmtUUID != null) {
                Statement stmt = mDBHelper.getStatementByUUID(mReceiverStmtUUID);
                if(stmt != null) {
                    title = "Paying Credit Card ****" + stmt.getDisplayPan();
                }
            }
        } else {
            // Outside bill pay, a receiving card wins first. A bank payment falls to the
            // sender-name branch only when it carries no card UUID.
            if (mReceiverCardUUID != null) {
                title = "Paying "
                        + ((mReceiverCard.getLabel() != null)? mReceiverCard.getLabel()+" ":"")
                        + mReceiverCard.getCardBank()	+ " **" + mReceiverCard.getCardLastDigits();
            } else if (mLaunchMode == 2) {
                // Group payments lock the amount field and show its tappable container, so the
                // amount changes only through PaymentAdjustmentActivity.
                title = "Paying " + mReceiver.getDisplayName();
                mAmountET.setFocusable(false);
                mAmountET.setFocusableInTouchMode(false);
                mAmountEditFL.setVisibility(View.VISIBLE);
            } else if (mLaunchMode == 4 ) {
                title = "Paying " + mSender.getDisplayName();
            } else if (mReceiver != null) {
                title = "Paying " + mReceiver.getDisplayName();
            }
        }
        mTitleTV.setText(title);

    }

    /**
     * Restores fields from the saved bundle when the activity is recreated, otherwise from the
     * launch intent; both use the same keys. Then resolves UUIDs to database rows and maps the
     * action to mode, type, limits and the starting mPayAmount.
     */
    private void processIntent(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            mAction = savedInstanceState.getString("Action");
            mSender = (Contact)savedInstanceState.getSerializable("Contact");
            mReceiver = (Contact)savedInstanceState.getSerializable("Receiver");
            mAmount = savedInstanceState.getDouble("Amount");
            mMinAmount = savedInstanceState.getDouble("MinAmount", 0);
            mPaymentTxnUUID = savedInstanceState.getString("PaymentTxnUUID");
            mGroupBalances = (ArrayList<GroupBalance>) savedInstanceState.getSerializable("GroupBalances");
            mPaymentTxnUUID = savedInstanceState.getString("PaymentTxnUUID");
            mReceiverStmtUUID = savedInstanceState.getString("ReceiverStmtUUID");
            mReceiverCardUUID = savedInstanceState.getString("ReceiverCardUUID");
            mRequestTxnUUID = savedInstanceState.getString("RequestTxnUUID");
            mRequestedAmount = savedInstanceState.getDouble("RequestedAmount", 0);
            mUserMessage = savedInstanceState.getString("UserMessage");
            mGroupUUID = savedInstanceState.getString("GroupUUID");
            mAccountUUID = savedInstanceState.getString("ReceiverCreditCardAccountUUID");
            mDiscount = savedInstanceState.getParcelable("PaymentDiscount");
            mReturnData = savedInstanceState.getBundle("ReturnData");
            mOrigin = savedInstanceState.getString("Origin");
            mPromotionUUID = savedInstanceState.getString("PromotionUUID");
            mGifUUID = savedInstanceState.getString("GIFUUID");
            mPromotionMessage = savedInstanceState.getString("PromotionMessage");
            mGifUrl = savedInstanceState.getString("GIFURL");
            mDontShowPrevFailedDialog = savedInstanceState.getBoolean("DontShowPrevFailedTxnDialog", false);
        } else {
            mAction = getIntent().getAction();
            mAmount = getIntent().getDoubleExtra("Amount", 0);
            mMinAmount = getIntent().getDoubleExtra("MinAmount", 0);
            mSender = (Contact)getIntent().getSerializableExtra("Contact");
            mReceiver = (Contact)getIntent().getSerializableExtra("Receiver");
            mPaymentTxnUUID = getIntent().getStringExtra("PaymentTxnUUID");
            mGroupBalances = (ArrayList<GroupBalance>) getIntent().getSerializableExtra("GroupBalances");
            mReceiverStmtUUID = getIntent().getStringExtra("ReceiverStmtUUID");
            mReceiverCardUUID = getIntent().getStringExtra("ReceiverCardUUID");
            mRequestTxnUUID = getIntent().getStringExtra("RequestTxnUUID");
            mRequestedAmount = getIntent().getDoubleExtra("RequestedAmount", 0);
            mUserMessage = getIntent().getStringExtra("UserMessage");
            mGroupUUID = getIntent().getStringExtra("GroupUUID");
            mAccountUUID = getIntent().getStringExtra("ReceiverCreditCardAccountUUID");
            mDiscount = getIntent().getParcelableExtra("PaymentDiscount");
            mReturnData = getIntent().getBundleExtra("ReturnData");
            mOrigin = getIntent().getStringExtra("Origin");
            mPromotionUUID = getIntent().getStringExtra("PromotionUUID");
            mGifUUID = getIntent().getStringExtra("GIFUUID");
            mPromotionMessage = getIntent().getStringExtra("PromotionMessage");
            mGifUrl = getIntent().getStringExtra("GIFURL");
            mDontShowPrevFailedDialog = getIntent().getBooleanExtra("DontShowPrevFailedTxnDialog", false);
        }
        Log.d(TAG, "mMinAmount : " + mMinAmount + " mReceiver : " + mReceiver + " mReceiverStmtUUID : " + mReceiverStmtUUID);

        // Both lookups happen before the action switch, because bill pay and bank payment key
        // their failed-transaction search on mReceiverCard.
        if(mReceiverCardUUID != null)
            mReceiverCard = mDBHelper.getCardByUUID(mReceiverCardUUID);

        if(mPaymentTxnUUID != null) {
            pmtTransaction = mDBHelper.getPaymentTxnsByUUID(mPaymentTxnUUID);
        }

        // Failed transactions from the last 30 minutes are checked for each payment type
        if (TextUtils.equals(mAction, "P2pPayment")) {
            // Direct P2P copies the amount without clamping; an out-of-range value is caught later
            // by validateAmount.
            mLaunchMode = 1;
            mPaymentType = "directp2p";
            mLimit = mP2PLimit;
            mMinLimit = mMinimumP2PLimit;
            mPayAmount	= mAmount;
            if(mReceiver != null) {
                // The cutoff is now minus 1,800,000 ms, and the search is keyed by the receiver's
                // phone number.
                mOldPaymentTxn = mDBHelper.getMatchingFailedPaymentTxn(PaymentTransaction.PAYMENT_TYPE_DIRECT_P2P, mReceiver.getPhoneNo(), System.currentTimeMillis() - (30 * 60 * 1000));
            }
        } else if (TextUtils.equals(mAction, "GroupP2pPayment")) {
            mLaunchMode = 2;
            mPaymentType = "groupp2p";
            // Negation happens only on first creation. The restored mAmount is already positive,
            // so recreation must not flip it back.
            if (savedInstanceState == null && mGroupBalances == null && mGroupUUID != null) {
                mAmount = -mAmount;
            }
            mLimit = mP2PLimit;
            mMinLimit = mMinimumP2PLimit;
            mPayAmount	= mAmount;
            // Clamped into [min, max]. With 0–5000, a 7000 amount becomes 5000 and a -30 amount
            // becomes 0.
            if(mPayAmount > mLimit)
                mPayAmount = mLimit;
            else if(mPayAmount < mMinLimit) {
                mPayAmount = mMinLimit;
            }
            if(mReceiver != null) {
                mOldPaymentTxn = mDBHelper.getMatchingFailedPaymentTxn(2, mReceiver.getPhoneNo(), System.currentTimeMillis() - (30 * 60 * 1000));
            }
        } else if (TextUtils.equals(mAction, "BillPay")) {
            mLaunchMode = 3;
            mPaymentType = "billpay";
            mLimit = mBillPayLimit;
            mMinLimit = mMinimumBillPayLimit;
            mPayAmount	= mAmount;
            // Only positive amounts are clamped, so 0 stays 0 and the field opens empty. With a
            // 150000 maximum, a 200000 due becomes 150000.
            if(mPayAmount > 0) {
                if (mPayAmount > mLimit)
                    mPayAmount = mLimit;
                else if (mPayAmount < mMinLimit) {
                    mPayAmount = mMinLimit;
                }
            }
            if(mReceiverCard != null) {
                // Bill-pay failures are matched on the card's UUID rather than a phone number.
                mOldPaymentTxn = mDBHelper.getMatchingFailedPaymentTxn(PaymentTransaction.PAYMENT_TYPE_BILL_PAY, mReceiverCard.getUUID(), System.currentTimeMillis() - (30 * 60 * 1000));
            }
        } else if (TextUtils.equals(mAction, "BankPayment")) {
            mLaunchMode = 4;
            mPaymentType = "bankpay";
            mLimit = mP2PLimit;
            mMinLimit = mMinimumP2PLimit;
            if (mReceiverCard != null) {
                mOldPaymentTxn = mDBHelper.getMatchingFailedPaymentTxn(PaymentTransaction.PAYMENT_TYPE_BANK_PAY, mReceiverCard.getUUID(), System.currentTimeMillis() - (30 * 60 * 1000));
            }
        } else if (TextUtils.equals(mAction, "RequestMoney")) {
            // Request mode leaves mPayAmount at 0 and mPaymentType null.
            mLaunchMode = 5;
            mLimit = mP2PLimit;
            mMinLimit = mMinimumP2PLimit;
        }


    }



    /**
     * Commits the field through doneAmountEditing first, so mPayAmount reflects the latest text,
     * then validates it. On success it hides the keyboard and builds the PaymentActivity intent
     * for the launch mode. Mode 5 is never routed here, because its footer uploads a request
     * instead.
     */
    private void processPayment() {

        doneAmountEditing();

        double amount = mPayAmount;

        if(validateAmount(mAmountET, amount)) {
            mInputMethodManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
            mInputMethodManager.hideSoftInputFromWindow(mMessageET.getWindowToken(), 0);
            mAmountET.clearFocus();
            mMessageET.clearFocus();
            Intent intent = null;
            double requestedAmount = 0;
            // The requested amount comes from the linked transaction, and is 0 when there is none.
            if(pmtTransaction != null) {
                requestedAmount = pmtTransaction.getAmount();
            }

            String userMessage = mMessageET.getText().toString();
            if (mLaunchMode == 1) {
                intent = PaymentActivity.launchIntentForSendMoney(this, amount, Otp.getSelf(), mReceiver, mGroupUUID, mPaymentTxnUUID, mMessageET.getText().toString(), mSenderMessageTV.getText().toString(), requestedAmount, mDiscount, mOrigin);
            } else if (mLaunchMode == 4) {
                intent = PaymentActivity.launchIntentForBankPayment(this, amount, mSender, userMessage, mReceiverCardUUID, mDiscount, mOrigin);
            } else if (mLaunchMode == 3) {
                // A credit card account UUID selects the account-based intent; otherwise the
                // statement-based one with the minimum due is used.
                if (!TextUtils.isEmpty(mAccountUUID)) {
                    intent = PaymentActivity.launchIntentForBillPayment(this, amount, Otp.getSelf(), userMessage, mReceiverCardUUID, mAccountUUID, mReturnData, mDiscount, mOrigin);
                } else {
                    intent = PaymentActivity.launchIntentForBillPayment(this, amount, mMinAmount, Otp.getSelf(), userMessage, mReceiverCardUUID, mReceiverStmtUUID, mReturnData, mDiscount, mOrigin);
                }
            } else if (mLaunchMode == 2) {
                intent = PaymentActivity.launchIntentForPayment(this, amount, Otp.getSelf(), mReceiver, userMessage, mGroupBalances, mDiscount, mOrigin);
            }

            // Promotion extras ride on the payment intent only when a promotion UUID was supplied.
            if(mPromotionUUID != null) {
                PaymentActivity.addPromotionalData(intent,mPromotionUUID,mGifUUID,mGifUrl,mPromotionMessage);
            }

            // The result comes back to onActivityResult, where RESULT_OK passes PaymentActivity's
            // data to this screen's caller.
            startActivityForResult(intent, PAYMENT_REQUEST);
        }
    }

    /**
     * Disables the footer and shows an indefinite snackbar while uploading, and records whether a
     * message was typed (1) or not (0). Response code 0 shows a toast, returns RESULT_OK and
     * finishes. Any other code replaces the snackbar with an error one whose retry calls this
     * method again with the same transaction.
     */
    private void sendRequest(final PaymentTransaction paymentTxn) {
        mDoneLayout.setEnabled(false);
        final Snackbar snackbar = Snackbar.make(mDoneLayout, "Sending request", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        if(!TextUtils.isEmpty(mMessageET.getText().toString().trim())) {
            WalnutApp.getInstance().sendAppStatsHit("RequestSent", "RequestMessageSent", 1L);
        } else {
            WalnutApp.getInstance().sendAppStatsHit("RequestSent", "RequestMessageSent", 0L);
        }
        PaymentsApi.uploadPaymentRequest(this, paymentTxn, new PaymentsApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int responseCode, Bundle data) {
                // Re-enabled before branching, so the footer works again in both outcomes.
                mDoneLayout.setEnabled(true);
                if(responseCode == 0) {
                    Toast.makeText(PrePaymentActivity.this, "Request sent", Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    snackbar.dismiss();
                    Snackbar.make(mDoneLayout, R.string.payment_connectivity_error,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.payment_try_again_action,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sendRequest(paymentTxn);
                                        }
                                    })
                            .show();
                }
            }
        });
    }

    /**
     * An amount is invalid when it equals 0 or falls outside mLimit and mMinLimit, compared
     * through the Util helpers. The error message is chosen in this order: empty field, over the
     * maximum, under the minimum, then a generic message, which is what 0 typed as 0 gets. All
     * callers pass mAmountET.
     */
    private boolean validateAmount(EditText amountET, double amount) {
        boolean valid = false;

        if(Util.isAmountSame(amount, 0)
                || Util.isAmountGreater(amount, mLimit)
                || Util.isAmountLesser(amount, mMinLimit)) {
            // Each message is wrapped in a font tag with the error colour and rendered through
            // Html.fromHtml. The plain Enter valid amount text goes through the same call.
            String error = "<font color=\"" + ContextCompat.getColor(this, R.color.color_error) + "\">"
                    + "Payment amount invalid!" + "</font>";
            if(amountET != null && TextUtils.isEmpty(amountET.getText().toString())) {
                error = "Enter valid amount";
            } else if(Util.isAmountGreater(amount, mLimit)) {
                // The int cast truncates, so a 5000.75 maximum reads as ₹5000.
                error = "<font color=\"" + getResources().getColor(R.color.color_error) + "\">"
                        + "Amount cannot be greater than ₹" + (int)mLimit + "</font>";
            } else if(Util.isAmountLesser(amount, mMinLimit)) {
                error = "<font color=\"" + getResources().getColor(R.color.color_error) + "\">"
                        + "Amount cannot be less than ₹" + (int) mMinLimit + "</font>";
            }
            amountET.setError(Html.fromHtml(error));

        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Ends editing: hides the keyboard, shows the tappable container, parses the field into
     * mPayAmount, clears the old error and locks the field. It then rebuilds the breakdown, which
     * may unlock the field again with a new error.
     */
    private void doneAmountEditing() {
        mInputMethodManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
        mAmountEditDoneTV.setVisibility(View.GONE);
        mAmountEditFL.setVisibility(View.VISIBLE);
        // If parsing fails on non-empty text, mPayAmount keeps its previous value; only an empty
        // field resets it to 0. For example, 12.3.4 leaves the old amount in place.
        try {
            mPayAmount = Double.parseDouble(mAmountET.getText().toString());
        } catch (Exception e) {
            if(TextUtils.isEmpty(mAmountET.getText().toString()))
                mPayAmount = 0;
        }
        // The error is cleared before setupPaymentDetailView, so only an error it sets itself
        // remains.
        mAmountET.setError(null);
        mAmountET.setFocusable(false);
        mAmountET.setFocusableInTouchMode(false);
        setupPaymentDetailView();
    }

    private void setupFooterAction(String actionName, View.OnClickListener onClickLsn) {
        mDoneTV.setText(actionName);
        mDoneLayout.setOnClickListener(onClickLsn);
    }

    private View.OnClickListener mAmountETDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doneAmountEditing();
        }
    };

    /**
     * Losing focus commits the typed amount; gaining focus swaps the tappable container for the
     * done button.
     */
    private View.OnFocusChangeListener mAmountFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                doneAmountEditing();
            } else {
                mAmountET.setFocusable(true);
                mAmountET.setFocusableInTouchMode(true);
                mAmountEditFL.setVisibility(View.GONE);
                mAmountEditDoneTV.setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * Group payments change the amount through PaymentAdjustmentActivity, whose result arrives
     * under AMOUNT_ADJUSTMENT_REQUEST. Other modes unlock the field in place and show the
     * keyboard.
     */
    private View.OnClickListener mAmountETClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (TextUtils.equals(mAction, "GroupP2pPayment")) {
                startActivityForResult(PaymentAdjustmentActivity.launchIntentForPaymentAdjustment(PrePaymentActivity.this,
                        mPayAmount, mGroupBalances), AMOUNT_ADJUSTMENT_REQUEST);
            } else {
                mAmountET.setFocusable(true);
                mAmountET.setFocusableInTouchMode(true);
                mAmountET.requestFocus();
                mAmountET.setSelection(mAmountET.getText().length());
                mAmountEditDoneTV.setVisibility(View.VISIBLE);
                mAmountEditFL.setVisibility(View.GONE);
                mInputMethodManager.showSoftInput(mAmountET, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    /**
     * The previous-failure dialog while it is held. It is null before the dialog is built, and
     * each button resets it to null after dismissing.
     */
    private AlertDialog mPrevFailedTxnDialog = null;

    /**
     * Until the one-shot layout pass records a height, a tap only makes the list visible and reads
     * its measured height, with no animation. Later taps toggle it through animateMemberList.
     */
    private View.OnClickListener mExpandButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListHeight == 0) {
                mBillDueLayout.setVisibility(View.VISIBLE);
                mListHeight = mBillDueLayout.getMeasuredHeight();
            } else {
                animateMemberList((mBillDueLayout.getVisibility() != View.VISIBLE));
            }
        }
    };

    /**
     * Picks the full due. Writing mAmount fires the text watcher, for example as 2500.0; the list
     * collapses, and doneAmountEditing parses the value into mPayAmount.
     */
    private View.OnClickListener mBiilDueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAmountET.setText(String.valueOf(mAmount));
            animateMemberList(false);
            doneAmountEditing();
        }
    };

    /**
     * Same as the full-due path, but with the minimum due.
     */
    private View.OnClickListener mMinBiilDueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAmountET.setText(String.valueOf(mMinAmount));
            animateMemberList(false);
            doneAmountEditing();
        }
    };

    private View.OnClickListener mSendMoneyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            processPayment();
        }
    };

    /**
     * Commits and validates the amount, then builds a request transaction from mPayAmount, the
     * message and mSender, and uploads it without going through PaymentActivity.
     */
    private View.OnClickListener mRequestMoneyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            doneAmountEditing();
            if(validateAmount(mAmountET, mPayAmount)) {
                mInputMethodManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
                mInputMethodManager.hideSoftInputFromWindow(mMessageET.getWindowToken(), 0);
                final PaymentTransaction paymentTxn = PaymentTransaction.newPaymentRequestTxn(mPayAmount, mMessageET.getText().toString(), mSender);
                sendRequest(paymentTxn);
            }
        }
    };

    private TextWatcher mAmountChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            double amount = 0;
            String amtStr = s.toString().trim();
            // Strips the currency symbol, ₹, non-breaking spaces and commas, so text such as
            // ₹1,250.50 parses as 1250.50.
            amtStr = amtStr.replace(nf.getCurrency().getSymbol(), "").replace("₹", "").replace("\u00A0", "").replace(",", "");
            try {
                // Limit the amount to two decimal places
                if(!amtStr.endsWith(".") && amtStr.contains(".")) {
                    String numberBeforeDecimal = amtStr.split("\\.")[0];
                    String numberAfterDecimal = amtStr.split("\\.")[1];
                    if(numberAfterDecimal.length() > 2) {
                        numberAfterDecimal =  numberAfterDecimal.substring(0,2);
                        amtStr = numberBeforeDecimal + "." + numberAfterDecimal;
                        mAmountET.setText(amtStr);
                        mAmountET.setSelection(mAmountET.getText().toString().trim().length());
                    }
                }
                // Text that cannot be parsed leaves amount at 0.
                amount = Double.parseDouble(amtStr);
            } catch (NumberFormatException nfe) { }
            if (TextUtils.isEmpty(mAmountET.getText().toString())) {
                mAmountET.setError(null);
            }else if(String.valueOf(amount).length() >= String.valueOf(mMinimumP2PLimit).length()) {
                validateAmount(mAmountET, amount);
            }
        }
        @Override
        public void afterTextChanged(Editable s) { }
    };






    /**
     * Keeps the chosen discount and re-runs doneAmountEditing, so the breakdown shows it.
     */
    @Override
    public void onDiscountSelected(PaymentDiscount discount) {
        mDiscount = discount;

        doneAmountEditing();
    }

    /**
     * Called by the offer view before a discount applies. The amount must pass the limits, exceed
     * the discount value, and exceed the discount's minimum transaction amount. With a 50 discount
     * and a 200 minimum, 200 is rejected and 201 accepted; each rejection shows a toast and the
     * same text as a field error.
     */
    @Override
    public boolean validate(PaymentDiscount discount) {

        boolean valid = false;
        if (validateAmount(mAmountET, mPayAmount)) {
            if (mPayAmount <= discount.getDiscountAbsoluteAmount()) {
                Toast.makeText(this, getResources().getString(R.string.amount_should_be_more_than_discount_absolute_amount), Toast.LENGTH_SHORT).show();
                mAmountET.setError(getResources().getString(R.string.amount_should_be_more_than_discount_absolute_amount));
            } else if (mPayAmount <= discount.getMinTransactionAmount()) {
                Toast.makeText(this, getResources().getString(R.string.amount_should_lesser_than_min_discount_amount, nf4.format(discount.getMinTransactionAmount())), Toast.LENGTH_SHORT).show();
                mAmountET.setError(getResources().getString(R.string.amount_should_lesser_than_min_discount_amount, nf4.format(discount.getMinTransactionAmount())));
            } else{
                valid = true;
            }
        }

        return valid;
    }

    @Override
    public void onDiscountCancelled(){
        // Clearing the discount and re-committing hides the breakdown.
        mDiscount = null;
        doneAmountEditing();
    }

    /**
     * Shows only when the failed transaction's sub-status is neither 12 nor 13 and payment was
     * attempted. It also requires that no dialog is already held, so repeated calls don't stack
     * dialogs.
     */
    private void showPreviousFailedAlertDialog() {
        if(mOldPaymentTxn != null &&
                mOldPaymentTxn.getTxnSubStatus() != 12 &&
                mOldPaymentTxn.getTxnSubStatus() != 13 &&
                mOldPaymentTxn.isPaymentAttempted()) {
            if (mPrevFailedTxnDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.prev_failed_txn_alert, null);
                ((TextView) view.findViewById(R.id.alert_description)).setText(WalnutApp.getInstance().getPaymentRetryMessage());
                TextView checkTransaction = ((TextView) view.findViewById(R.id.check_txn_status));
                checkTransaction.setText(R.string.prev_failed_txn_view_button_label);
                TextView mTryLater = (TextView) view.findViewById(R.id.try_later_later);

                builder.setView(view);
                checkTransaction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Opens the old transaction's detail screen. A RESULT_OK from it also
                        // closes this screen, as handled in onActivityResult.
                        startActivityForResult(UPIPaymentDetailsActivity.launchIntent(PrePaymentActivity.this, mOldPaymentTxn.getUUID()), PREV_FAILED_TXN_STATUS_REQUEST);
                        if(mPrevFailedTxnDialog.isShowing()) {
                            mPrevFailedTxnDialog.dismiss();
                            mPrevFailedTxnDialog = null;
                        }
                    }
                });


                mTryLater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Try later returns RESULT_OK with an empty intent and finishes, then
                        // dismisses the dialog.
                        setResult(RESULT_OK, new Intent());
                        finish();
                        if(mPrevFailedTxnDialog.isShowing()) {
                            mPrevFailedTxnDialog.dismiss();
                            mPrevFailedTxnDialog = null;
                        }
                    }
                });
                // The dialog is not shown once the activity is finishing.
                if(!isFinishing()) {
                    mPrevFailedTxnDialog = builder.show();
                }
            }
        }
    }
}
