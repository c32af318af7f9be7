/*
 * Shows one UPI collect or pay request and lets the user pay or reject it, then hands the outcome
 * back to whoever started this screen. onCreate gets the payment parameters from one of three
 * places: a launch URI, intent extras, or saved state. It then normalizes the amount, builds a
 * CollectRequestTxn and a receiving UPIInstrument, and fills the views. The pay and reject taps
 * start activities in this app with request code 5555. Their outcome arrives through
 * onActivityResult or through a local broadcast caught by walnutReceiver, and either path sets
 * this activity's result and finishes it. The receiver is registered at the end of onCreate and
 * unregistered in onDestroy.
 */
package com.garvanix.upisdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvanix.upisdk.components.CollectRequestTxn;
import com.garvanix.upisdk.components.Log;
import com.garvanix.upisdk.components.UPIInstrument;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class PNBPaymentActivity extends AppCompatActivity {
    private static final String TAG = PNBPaymentActivity.class.getSimpleName();
    private TextView mTitle, mReceiverNameTV, mReceiverVPATV, mNoteTV, mTxnIdTV, mAmountTV, mDateTime;
    private LinearLayout mTxnIdLL, mPayLL, mRejectLL;

    /**
     * Only the extras path and the saved-state path set this; a URI launch leaves it null.
     */
    private String mPayerVPA = null;
    private String mPayeeVPA = null;
    private String mPayeeName = null;
    private String mMerchantCode = null;
    private String mTxnId = null;
    private String mTxnRefId = null;
    private String mNote = null;
    /**
     * Holds the raw "am" string until onCreate replaces it with String.valueOf of the parsed
     * double, so "100" becomes "100.0". Saved state and both outgoing intents see that normalized
     * form.
     */
    private String mAmount = null;
    private String mMinAmount = null;
    private String mCurrencyCode = null;
    private String mURL = null;
    private CollectRequestTxn mCollectRequestTxn;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * setPackage limits resolution of the action to components of this app. The amount is parsed
     * again here, which relies on onCreate having normalized mAmount; a non-numeric string would
     * throw NumberFormatException at this point.
     */
    private static Intent launchIntentForPay(Context context, String act, UPIInstrument receivingInstrument,
                                             String amount, CollectRequestTxn collectRequestTxn) {
        String packageName = context.getPackageName();
        Intent intent = new Intent();
        intent.setAction(act);
        intent.setPackage(packageName);
        intent.putExtra("Origin", TAG);
        intent.putExtra("ReceiverUPIInstrument", receivingInstrument);
        intent.putExtra("OriginAction", "SendMoney");
        intent.putExtra("CollectRequestTxn",collectRequestTxn);
        intent.putExtra("Amount",Double.parseDouble(amount));
        return intent;
    }

    /**
     * Carries the same extras as the pay intent plus "RejectOrApproveCollectRequest" set to "R",
     * which is the only extra that tells the two intents apart.
     */
    private Intent launchIntentForReject(Context context, String act, UPIInstrument receivingInstrument,
                                         String amount, CollectRequestTxn collectRequestTxn) {

        String packageName = context.getPackageName();
        Intent intent = new Intent();
        intent.setAction(act);
        intent.setPackage(packageName);
        intent.putExtra("Origin", TAG);
        intent.putExtra("ReceiverUPIInstrument", receivingInstrument);
        intent.putExtra("OriginAction", "SendMoney");
        intent.putExtra("Amount", Double.parseDouble(amount));
        intent.putExtra("CollectRequestTxn", collectRequestTxn);
        intent.putExtra("RejectOrApproveCollectRequest", "R");

        return intent;
    }

    /**
     * A missing "Success" extra counts as false and gives RESULT_CANCELED. In both outcomes the
     * broadcast intent itself becomes the result data handed back to the caller.
     */
    private final BroadcastReceiver walnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.p(TAG, "On Receive " + intent.getAction() + " Extras " + intent.getExtras());
            boolean success = intent.getBooleanExtra("Success", false);
            if (TextUtils.equals("com.garvanix.upisdk.UPI_SEND_MONEY", intent.getAction())
                    || TextUtils.equals("com.garvanix.upisdk.UPI_REJECT_REQUEST", intent.getAction())) {
                if (success) {
                    PNBPaymentActivity.this.setResult(Activity.RESULT_OK, intent);
                } else {
                    PNBPaymentActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                }
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pnb_payment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.APPToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTitle=(TextView) findViewById(R.id.APPTitle);
        mReceiverNameTV = (TextView) findViewById(R.id.APPPayeeName);
        mReceiverVPATV = (TextView) findViewById(R.id.APPPayeeVPA);
        mNoteTV = (TextView) findViewById(R.id.APPNote);
        mTxnIdLL = (LinearLayout) findViewById(R.id.APPTxnIdLL);
        mTxnIdTV = (TextView) findViewById(R.id.APPTxnId);
        mAmountTV = (TextView) findViewById(R.id.APPAmount);
        mPayLL = (LinearLayout) findViewById(R.id.APPPayToCollectLL);
        mRejectLL = (LinearLayout) findViewById(R.id.APPRejectCollectLL);
        mDateTime = (TextView) findViewById(R.id.APPDate);

        // On a fresh launch, URI query parameters win over extras whenever the intent has data. A
        // recreated activity instead restores from the bundle written in onSaveInstanceState,
        // which uses the same short keys.
        if (savedInstanceState == null) {
            if(getIntent().getData() != null) {
                Uri data = getIntent().getData();
                mPayeeVPA = data.getQueryParameter("pa");
                mPayeeName = data.getQueryParameter("pn");
                mMerchantCode = data.getQueryParameter("mc");
                mTxnId = data.getQueryParameter("tid");
                mTxnRefId = data.getQueryParameter("tr");
                mNote = data.getQueryParameter("tn");
                mAmount = data.getQueryParameter("am");
                mMinAmount = data.getQueryParameter("mam");
                mCurrencyCode = data.getQueryParameter("cu");
                mURL = data.getQueryParameter("url");

            } else {
                mPayeeVPA = getIntent().getStringExtra("pa");
                mPayeeName = getIntent().getStringExtra("pn");
                mMerchantCode = getIntent().getStringExtra("mc");
                mTxnId = getIntent().getStringExtra("tid");
                mTxnRefId = getIntent().getStringExtra("tr");
                mNote = getIntent().getStringExtra("tn");
                mAmount = getIntent().getStringExtra("am");
                mMinAmount = getIntent().getStringExtra("mam");
                mCurrencyCode = getIntent().getStringExtra("cu");
                mURL = getIntent().getStringExtra("url");
                mPayerVPA = getIntent().getStringExtra("PayerVpa");
            }
        } else {
            mPayeeVPA = savedInstanceState.getString("pa");
            mPayeeName = savedInstanceState.getString("pn");
            mMerchantCode = savedInstanceState.getString("mc");
            mTxnId = savedInstanceState.getString("tid");
            mTxnRefId = savedInstanceState.getString("tr");
            mNote = savedInstanceState.getString("tn");
            mAmount = savedInstanceState.getString("am");
            mMinAmount = savedInstanceState.getString("mam");
            mCurrencyCode = savedInstanceState.getString("cu");
            mURL = savedInstanceState.getString("url");
            mPayerVPA = savedInstanceState.getString("PayerVpa");
        }

        // input validation
        double amountValue;
        // A missing or unparsable amount falls back to 0, so am=abc ends up as mAmount "0.0".
        // NullPointerException is caught because Double.parseDouble throws it when the string is
        // null.
        try {
            amountValue = Double.parseDouble(mAmount);
        } catch (NumberFormatException | NullPointerException e) {
            amountValue = 0d;
        }
        mAmount = String.valueOf(amountValue);

        // Uses the same fallback to 0, but mMinAmount keeps its original string, and that string
        // is what gets saved.
        double minAmountValue;
        try {
            minAmountValue = Double.parseDouble(mMinAmount);
        } catch (NumberFormatException | NullPointerException e) {
            minAmountValue = 0d;
        }

        // Built once per onCreate from the resolved values, and both click handlers send this same
        // object.
        mCollectRequestTxn = new CollectRequestTxn(mTxnId,
                mPayeeVPA,
                mPayeeName,
                mMerchantCode,
                mTxnId,
                mTxnRefId,
                mNote,
                amountValue,
                minAmountValue,
                mCurrencyCode,
                mURL,
                mPayerVPA);

        // A fresh random UUID is generated on every onCreate, so a recreated screen gives the
        // payee instrument a new id.
        final UPIInstrument receivingInstrument = new UPIInstrument();
        receivingInstrument.setUUID(UUID.randomUUID().toString());
        receivingInstrument.setVpaName(mPayeeName);
        receivingInstrument.setVpa(mPayeeVPA);

        mAmountTV.setText(mAmount);

        // When a name exists, the name heads the screen and the VPA goes on the line below.
        // Otherwise the VPA takes the name slot and the separate VPA line is hidden.
        if (!TextUtils.isEmpty(mPayeeName)) {
            mReceiverNameTV.setText(mPayeeName);
            if (!TextUtils.isEmpty(mPayeeVPA)) {
                mReceiverVPATV.setText(mPayeeVPA);
                mReceiverVPATV.setVisibility(View.VISIBLE);
            }
        } else {
            mReceiverNameTV.setText(mPayeeVPA);
            mReceiverVPATV.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(mNote)){
            mNoteTV.setText("\""+mNote+"\"");
            mNoteTV.setVisibility(View.VISIBLE);
        } else {
            mNoteTV.setVisibility(View.GONE);
        }



        // Shows the device's current time when the screen is built, not a transaction time. The
        // pattern gives a two-digit day, short month name, four-digit year and a 12-hour clock
        // with an AM/PM marker, all in the default locale.
        SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy, hh:mm aa");
        Date d = Calendar.getInstance().getTime();
        mDateTime.setText(f.format(d));

        mPayLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = launchIntentForPay(
                        PNBPaymentActivity.this, "com.garvanix.upisdk.UPI_SEND_MONEY",
                        receivingInstrument,
                        mAmount,
                        mCollectRequestTxn);
                // Only the pay intent is kept out of the recent-apps list; the reject intent does
                // not set this flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Pay and reject both use request code 5555, so onActivityResult cannot tell them
                // apart. It only checks whether the child finished with RESULT_OK.
                startActivityForResult(intent, 5555);
            }
        });

        mRejectLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = launchIntentForReject(PNBPaymentActivity.this,
                        "com.garvanix.upisdk.UPI_REJECT_REQUEST",
                        receivingInstrument,
                        mAmount,
                        mCollectRequestTxn);
                startActivityForResult(intent, 5555);
            }
        });

        // Registered last in onCreate, and onDestroy unregisters it without checking, so it relies
        // on onCreate having reached this point.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("com.garvanix.upisdk.UPI_SEND_MONEY");
        intentFilter.addAction("com.garvanix.upisdk.UPI_REJECT_REQUEST");
        mLocalBroadcastManager.registerReceiver(walnutReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        mLocalBroadcastManager.unregisterReceiver(walnutReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Finishing without setResult leaves the default result, which is RESULT_CANCELED.
        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones onCreate reads back when savedInstanceState is non-null.
        outState.putString("pa", mPayeeVPA);
        outState.putString("pn", mPayeeName);
        outState.putString("mc", mMerchantCode);
        outState.putString("tid", mTxnId);
        outState.putString("tr", mTxnRefId);
        outState.putString("tn", mNote);
        outState.putString("am", mAmount);
        outState.putString("mam", mMinAmount);
        outState.putString("cu", mCurrencyCode);
        outState.putString("url", mURL);
        outState.putString("PayerVpa",mPayerVPA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK child result is forwarded, and it finishes this screen. Any other
        // result leaves this screen showing.
        if (requestCode == 5555) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK,data);
                finish();
            }
        }
    }
}
