/*
 * Builds the launch intents for every payment flow. In onCreate it reads their extras into fields,
 * loads the saved instruments and picks the paying card. The action string set by each factory
 * decides the screen, since ShowCards hides the summary and the pay button. On pay, the same
 * action decides which payment type and extra fields newPaymentTxn records. A tap on pay builds
 * one PaymentTransaction, saves it through DBHelper, returns its UUID (and any ReturnData) as the
 * result, opens the payment details screen and finishes.
 */
package com.evdevio.walnut.app.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.UPIPaymentDetailsActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.InstrumentAdapterRecycler;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.GroupBalance;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.components.PaymentDiscount;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The card payment screen. It lists the user's saved cards and bank accounts; for a payment it
 * pays the amount from the default send card (else the first saved one), keeps the payment as a
 * PaymentTransaction and hands back its UUID.
 *
 * The card gateway itself can't be had: submitting a payment is a plain stand-in that records it
 * as processing (status 4), and the payment sync brings its final status.
 */
public class PaymentActivity extends AppCompatActivity {

    private static final String TAG = PaymentActivity.class.getSimpleName();

    private DBHelper mDBHelper;
    private ArrayList<Instrument> mCards;
    /**
     * The card charged on pay: the default send card, else the first saved instrument, else null,
     * which keeps the pay button disabled.
     */
    private Instrument mSenderCard;

    private String mAction;
    private double mAmount;
    private Group.GroupMember mSelf;
    private Contact mReceiver;
    private String mGroupUUID;
    /**
     * Holds the paymentTxnUUID given to the send-money factory; it is recorded as the
     * transaction's request reference.
     */
    private String mRequestTxnUUID;
    private String mUserMessage;
    private double mRequestedAmount;
    private String mReceiverCardUUID;
    private String mAccountUUID;
    private String mReceiverStmtUUID;
    /**
     * Handed back unchanged with the result when present.
     */
    private Bundle mReturnData;
    private ArrayList<GroupBalance> mGroupBalances;
    /**
     * Null when no discount applies, in which case the charged amount equals mAmount.
     */
    private PaymentDiscount mDiscount;

    public static Intent launchIntentForShowCards(Context ctx, boolean fromSettings) {
        Intent intent = new Intent(ctx, PaymentActivity.class);
        intent.setAction("ShowCards");
        intent.putExtra("FromSettings", fromSettings);
        return intent;
    }

    /**
     * groupUUID only chooses between the group and direct P2P types when the payment is built;
     * paymentTxnUUID is stored under RequestTxnUUID.
     */
    public static Intent launchIntentForSendMoney(Context ctx, double amount, Group.GroupMember sender, Contact receiver, String groupUUID, String paymentTxnUUID, String message, String requestMessage, double requestedAmount, PaymentDiscount discount, String origin) {
        Intent intent = newPaymentIntent(ctx, "SendMoney", amount, message, discount, origin);
        intent.putExtra("Sender", sender);
        intent.putExtra("Receiver", receiver);
        intent.putExtra("GroupUUID", groupUUID);
        intent.putExtra("RequestTxnUUID", paymentTxnUUID);
        intent.putExtra("RequestUserMessage", requestMessage);
        intent.putExtra("RequestedAmount", requestedAmount);
        return intent;
    }

    /**
     * The contact here is the owner of the receiving bank account.
     */
    public static Intent launchIntentForBankPayment(Context ctx, double amount, Contact receiver, String message, String receiverCardUUID, PaymentDiscount discount, String origin) {
        Intent intent = newPaymentIntent(ctx, "BankPayment", amount, message, discount, origin);
        intent.putExtra("Receiver", receiver);
        intent.putExtra("ReceiverCardUUID", receiverCardUUID);
        return intent;
    }

    /**
     * Bill payment against a credit card account; the other overload carries a statement UUID and
     * a minimum amount instead.
     */
    public static Intent launchIntentForBillPayment(Context ctx, double amount, Group.GroupMember sender, String message, String receiverCardUUID, String creditCardAccountUUID, Bundle returnData, PaymentDiscount discount, String origin) {
        Intent intent = newPaymentIntent(ctx, "BillPay", amount, message, discount, origin);
        intent.putExtra("Sender", sender);
        intent.putExtra("ReceiverCardUUID", receiverCardUUID);
        intent.putExtra("ReceiverCreditCardAccountUUID", creditCardAccountUUID);
        intent.putExtra("ReturnData", returnData);
        return intent;
    }

    public static Intent launchIntentForBillPayment(Context ctx, double amount, double minAmount, Group.GroupMember sender, String message, String receiverCardUUID, String stmtUUID, Bundle returnData, PaymentDiscount discount, String origin) {
        Intent intent = newPaymentIntent(ctx, "BillPay", amount, message, discount, origin);
        intent.putExtra("MinAmount", minAmount);
        intent.putExtra("Sender", sender);
        intent.putExtra("ReceiverCardUUID", receiverCardUUID);
        intent.putExtra("ReceiverStmtUUID", stmtUUID);
        intent.putExtra("ReturnData", returnData);
        return intent;
    }

    public static Intent launchIntentForPayment(Context ctx, double amount, Group.GroupMember sender, Contact receiver, String message, ArrayList<GroupBalance> groupBalances, PaymentDiscount discount, String origin) {
        Intent intent = newPaymentIntent(ctx, "GroupPayment", amount, message, discount, origin);
        intent.putExtra("Sender", sender);
        intent.putExtra("Receiver", receiver);
        intent.putExtra("GroupBalances", groupBalances);
        return intent;
    }

    /**
     * Adds promotion extras to an intent from any factory above; newPaymentTxn copies all four
     * onto the transaction, as null when absent.
     */
    public static Intent addPromotionalData(Intent intent, String promotionUUID, String GIFUUID, String GIFUrl, String promotionMessage) {
        intent.putExtra("PromotionUUID", promotionUUID);
        intent.putExtra("GIFUUID", GIFUUID);
        intent.putExtra("GIFURL", GIFUrl);
        intent.putExtra("PromotionMessage", promotionMessage);
        return intent;
    }

    /**
     * Extras shared by every paying action; the ShowCards intent lacks them, so on that path
     * Amount reads as 0 and there is no discount.
     */
    private static Intent newPaymentIntent(Context ctx, String action, double amount, String message, PaymentDiscount discount, String origin) {
        Intent intent = new Intent(ctx, PaymentActivity.class);
        intent.setAction(action);
        intent.putExtra("Amount", amount);
        intent.putExtra("UserMessage", message);
        intent.putExtra("PaymentDiscount", discount);
        intent.putExtra("Origin", origin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_payment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        // Extras must be read before the views below are set up, because the title, summary and
        // pay button depend on mAction, mAmount, mDiscount and mReceiver.
        processIntent();

        // The same list backs both the adapter and the choice of sender card.
        mCards = mDBHelper.getCards(3);
        // The first card marked as send default wins; any later defaults are ignored.
        for (Instrument card : mCards) {
            if (card.isSendDefault()) {
                mSenderCard = card;
                break;
            }
        }
        // With no default, the first listed card is used; with no cards at all, mSenderCard stays
        // null.
        if (mSenderCard == null && !mCards.isEmpty()) {
            mSenderCard = mCards.get(0);
        }

        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        list.setAdapter(new InstrumentAdapterRecycler(this, mCards));
        // The empty-state text shows only when no instrument was loaded.
        findViewById(R.id.no_saved_cards).setVisibility(mCards.isEmpty() ? View.VISIBLE : View.GONE);

        TextView summary = (TextView) findViewById(R.id.payment_summary);
        Button payButton = (Button) findViewById(R.id.pay_button);
        if (TextUtils.equals(mAction, "ShowCards")) {
            setTitle(R.string.payment_saved_cards_title);
            summary.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
        } else {
            setTitle(R.string.payment_card_payment_title);
            NumberFormat nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
            // With no receiver or a blank display name, the payee is named as a card instead, as
            // for bill payments, which carry no Receiver.
            String payee = (mReceiver != null) ? mReceiver.getDisplayName() : null;
            summary.setText(getString(R.string.payment_card_payment_summary, nf.format(getChargedAmount()),
                    TextUtils.isEmpty(payee) ? getString(R.string.payment_card_payment_payee_card) : payee));
            // Disabled when there is no sender card, which lets newPaymentTxn read mSenderCard
            // without a null check.
            payButton.setEnabled(mSenderCard != null);
            payButton.setOnClickListener(mPayClickListener);
        }

        // Reports a screen view under the class name for every action.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void processIntent() {
        Intent intent = getIntent();
        mAction = intent.getAction();
        // Missing numeric extras read as 0, and missing object extras as null.
        mAmount = intent.getDoubleExtra("Amount", 0);
        mSelf = (Group.GroupMember) intent.getSerializableExtra("Sender");
        mReceiver = (Contact) intent.getSerializableExtra("Receiver");
        mGroupUUID = intent.getStringExtra("GroupUUID");
        mRequestTxnUUID = intent.getStringExtra("RequestTxnUUID");
        mRequestedAmount = intent.getDoubleExtra("RequestedAmount", 0);
        mUserMessage = intent.getStringExtra("UserMessage");
        mReceiverCardUUID = intent.getStringExtra("ReceiverCardUUID");
        mAccountUUID = intent.getStringExtra("ReceiverCreditCardAccountUUID");
        mReceiverStmtUUID = intent.getStringExtra("ReceiverStmtUUID");
        mReturnData = intent.getBundleExtra("ReturnData");
        // Unchecked cast; the extra is the ArrayList put by launchIntentForPayment, or null for
        // other actions.
        mGroupBalances = (ArrayList<GroupBalance>) intent.getSerializableExtra("GroupBalances");
        // Null when no discount was passed to the factory.
        mDiscount = intent.getParcelableExtra("PaymentDiscount");
    }

    /**
     * The amount less the discount, when one was chosen.
     */
    private double getChargedAmount() {
        // Example: an amount of 500 with a discount whose absolute amount is 50 is charged 450;
        // without a discount the charge is exactly 500.
        return (mDiscount != null) ? Util.subtract(mAmount, mDiscount.getDiscountAbsoluteAmount()) : mAmount;
    }

    private View.OnClickListener mPayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabled first, so a second tap cannot create a second transaction before finish()
            // takes effect.
            view.setEnabled(false);
            PaymentTransaction paymentTxn = newPaymentTxn();
            // Saved before the result is set, so the UUID handed back already refers to a saved
            // transaction.
            mDBHelper.addOrUpdatePaymentTransaction(paymentTxn);
            Log.d(TAG, "Payment submitted " + paymentTxn);

            Intent data = new Intent();
            data.putExtra("PaymentTxnUUID", paymentTxn.getUUID());
            // ReturnData from the bill-pay factories goes back unchanged.
            if (mReturnData != null) {
                data.putExtra("ReturnData", mReturnData);
            }
            // The result is set before finish(), which delivers it to the caller; the details
            // screen opens on the same tap.
            setResult(RESULT_OK, data);
            startActivity(UPIPaymentDetailsActivity.launchIntent(PaymentActivity.this, paymentTxn.getUUID(), true));
            finish();
        }
    };

    private PaymentTransaction newPaymentTxn() {
        PaymentTransaction paymentTxn = new PaymentTransaction();
        // A new random UUID for each payment; the result and the details screen both use it as the
        // key.
        paymentTxn.setUUID(java.util.UUID.randomUUID().toString());
        // the payee gets the amount; the card is charged it less the discount
        paymentTxn.setAmount(mAmount);
        // The payee is credited mAmount while the card is charged the discounted amount, so the
        // two differ whenever a discount is set.
        paymentTxn.setPullAmount(getChargedAmount());
        paymentTxn.setMessage(mUserMessage);
        paymentTxn.setDiscount(mDiscount);
        paymentTxn.setTxnType(PaymentTransaction.TYPE_PULL);
        paymentTxn.setTxnStatus(PaymentTransaction.TXN_PROCESSING);
        paymentTxn.setStartTime(System.currentTimeMillis());

        // mSenderCard is non-null here because the pay button is enabled only when a card was
        // chosen.
        paymentTxn.setCardUUID(mSenderCard.getUUID());
        paymentTxn.setSenderBank(mSenderCard.getCardBank());
        paymentTxn.setSenderLastDigits(mSenderCard.getCardLastDigits());
        // Sender details come only from the Sender extra, which the bank-payment factory does not
        // set.
        if (mSelf != null) {
            paymentTxn.setSenderName(mSelf.name);
            paymentTxn.setSenderPhoneNo(mSelf.number);
        }
        if (mReceiver != null) {
            paymentTxn.setReceiverName(mReceiver.getDisplayName());
            paymentTxn.setReceiverPhoneNo(mReceiver.getPhoneNo());
        }
        paymentTxn.setReceiverCardUUID(mReceiverCardUUID);
        // The receiver card is looked up only when a UUID was passed; if no card is found, only
        // the UUID is recorded.
        Instrument receiverCard = (mReceiverCardUUID != null) ? mDBHelper.getCardByUUID(mReceiverCardUUID) : null;
        if (receiverCard != null) {
            paymentTxn.setReceiverBank(receiverCard.getCardBank());
            paymentTxn.setReceiverLastDigits(receiverCard.getCardLastDigits());
        }

        // Branches follow the factory's action: BillPay, BankPayment and GroupPayment map
        // directly, and anything else falls to the last branch, which in practice is SendMoney,
        // since ShowCards hides the pay button.
        if (TextUtils.equals(mAction, "BillPay")) {
            paymentTxn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_BILL_PAY);
            // Each bill overload sets only one of these two UUIDs, so the other is stored as null.
            paymentTxn.setWalnutStmtUUID(mReceiverStmtUUID);
            paymentTxn.setWalnutAccountUUID(mAccountUUID);
        } else if (TextUtils.equals(mAction, "BankPayment")) {
            paymentTxn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_BANK_PAY);
        } else if (TextUtils.equals(mAction, "GroupPayment")) {
            paymentTxn.setPaymentType(PaymentTransaction.PAYMENT_TYPE_GRP_P2P);
            // Split entries need the balances and both phone numbers; if any is missing, the
            // transaction has no split map.
            if (mGroupBalances != null && mSelf != null && mReceiver != null) {
                ArrayList<PaymentTransaction.PaymentTxnToSplitTxnMap> splitMap = new ArrayList<>();
                for (GroupBalance balance : mGroupBalances) {
                    // Example: balances of 200 enabled, 0 enabled and 150 disabled give a single
                    // entry, for the 200 group.
                    if (balance.enable && balance.amount > 0) {
                        splitMap.add(new PaymentTransaction.PaymentTxnToSplitTxnMap(balance.groupUUID, balance.amount, mSelf.number, mReceiver.getPhoneNo()));
                    }
                }
                paymentTxn.setWalnutSplitTxnMap(splitMap);
            }
        } else {
            // A group UUID makes this a group P2P payment; otherwise it is direct.
            paymentTxn.setPaymentType(mGroupUUID != null ? PaymentTransaction.PAYMENT_TYPE_GRP_P2P : PaymentTransaction.PAYMENT_TYPE_DIRECT_P2P);
            paymentTxn.setRequestRefUUID(mRequestTxnUUID);
            // A requested amount of zero or less, which is the default when the extra is missing,
            // leaves the requested amount unset.
            if (mRequestedAmount > 0) {
                paymentTxn.setRequestedAmount(mRequestedAmount);
            }
        }

        // Read straight from the launch intent rather than from fields; each is null unless
        // addPromotionalData was applied.
        paymentTxn.setPromotionUUID(getIntent().getStringExtra("PromotionUUID"));
        paymentTxn.setGifUUID(getIntent().getStringExtra("GIFUUID"));
        paymentTxn.setGifUrl(getIntent().getStringExtra("GIFURL"));
        paymentTxn.setPromotionMessage(getIntent().getStringExtra("PromotionMessage"));
        return paymentTxn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, so the activity finishes without having set a
        // result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
