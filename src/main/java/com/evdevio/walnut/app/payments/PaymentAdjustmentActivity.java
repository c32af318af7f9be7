/*
 * Lets the user edit a payment amount, check it against limits and, for person-to-person payments,
 * see it spread over group balances before the result goes back to the caller. The intent action
 * picks which pair of limits is read from default SharedPreferences, and whether the amount is
 * spread over balances or only checked. onCreate wires the views and then calls processIntent,
 * whose setText fires AmountChangeListener. That listener checks each edit and drives
 * adjustSettlement. Both Done paths end in finishActivity, which returns the parsed amount and the
 * changed balance list.
 */
package com.evdevio.walnut.app.payments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.adapters.FriendGroupAdapter;
import com.evdevio.walnut.app.components.GroupBalance;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Util;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PaymentAdjustmentActivity extends AppCompatActivity {
    private static final String TAG = PaymentAdjustmentActivity.class.getSimpleName();
    private SharedPreferences sp;
    private EditText mAmountET;
    private Button mDoneButton;
    private NumberFormat nf;
    private LinearListView mGroupList;
    private ArrayList<GroupBalance> mFriendBalances;
    private FriendGroupAdapter mGroupAdapter;
    /**
     * Inclusive bounds for a valid amount, set in processIntent from the action's preference pair.
     */
    private double mMinLimit, mMaxLimit;
    private String mAction;
    private Double mAmount;
    /**
     * Makes adjustSettlement hide the owing info in the adapter only once per launch.
     */
    private boolean mIsOwingInfoShown;
    /**
     * Created in onCreate, and rebuilt in finishActivity if it is null.
     */
    private Intent resultIntent = null;

    /**
     * Builds the person-to-person launch. The balance list travels as a Serializable extra and
     * comes back changed under the same key.
     */
    public static Intent launchIntentForPaymentAdjustment(Context context, double amount, ArrayList<GroupBalance> groupBalances) {
        Intent intent = new Intent(context, PaymentAdjustmentActivity.class);
        intent.setAction("AdjustPayment");
        intent.putExtra("Amount", amount);
        intent.putExtra("GroupBalances", groupBalances);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_adjustment);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Integer instance with grouping off and exactly two fraction digits, so 1500 formats as
        // "1500.00". In a locale whose decimal separator is a comma it gives "1500,00", which the
        // comma fallback in the parsers accepts.
        nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);

        resultIntent = new Intent();
        // Sets a cancelled result first, so leaving without Done returns RESULT_CANCELED with an
        // empty intent.
        setResult(RESULT_CANCELED, resultIntent);
        mAmountET = (EditText) mToolbar.findViewById(R.id.payment_amount);
        // Added before processIntent runs, so the initial setText already triggers the check and
        // the spreading.
        mAmountET.addTextChangedListener(new AmountChangeListener(mAmountET));
        mAmountET.setOnEditorActionListener(mDoneClickListener);

        mDoneButton = (Button) findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(mDoneButtonClickListener);

        mGroupList = (LinearListView) findViewById(R.id.friend_group_list);
        mFriendBalances = new ArrayList<>();
        mGroupAdapter = new FriendGroupAdapter(this, R.layout.list_item_groups, mFriendBalances);
        mGroupList.setAdapter(mGroupAdapter);

        // Must run after the adapter exists, because the listener fired by setText updates the
        // list.
        processIntent();
    }

    private void processIntent() {
        Intent callingIntent = this.getIntent();
        if(callingIntent != null) {
            mAction = callingIntent.getAction();
            if(TextUtils.equals(mAction, "AdjustCreditCardPayment")) {
                // Limits are stored as the long bits of a double. The defaults are 150000 for the
                // maximum and bits 0L, which decode to 0.0, for the minimum.
                mMaxLimit = Double.longBitsToDouble(sp.getLong("paymentBillPayLimit", Double.doubleToLongBits(150000d)));
                mMinLimit = Double.longBitsToDouble(sp.getLong("paymentBillPayMinimumAmount", 0L));
            } else if(TextUtils.equals(mAction, "AdjustPayment")){
                // Reset before setText below, so the first spreading run hides the owing info.
                mIsOwingInfoShown = false;
                mMaxLimit = Double.longBitsToDouble(sp.getLong("paymentP2PLimit", Double.doubleToLongBits(5000d)));
                mMinLimit = Double.longBitsToDouble(sp.getLong("paymentP2PMinimumAmount", 0L));
            }

            // A missing extra leaves the list empty, and adjustSettlement then changes nothing.
            ArrayList<GroupBalance> list  = (ArrayList<GroupBalance>)callingIntent.getSerializableExtra("GroupBalances");
            if(list != null) {
                mFriendBalances.clear();
                mFriendBalances.addAll(list);
            }

            mAmount = callingIntent.getDoubleExtra("Amount", 0d);
            mAmountET.setText(nf.format(mAmount));
            // Puts the cursor at the end of the formatted amount.
            mAmountET.setSelection(mAmountET.getText().length());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // Goes through finishActivity, so the amount and balances are still put in the
                // result, but the state stays cancelled.
                finishActivity(RESULT_CANCELED);
                result = true;
                break;
            default:
                finish();
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private TextView.OnEditorActionListener mDoneClickListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Empty text stays 0. Text like "12,5" fails the first parse and becomes 12.5 once
                // the comma becomes a dot.
                Double payAmount = 0d;
                if (!TextUtils.isEmpty(mAmountET.getText().toString())) {
                    try {
                        payAmount = Double.valueOf(mAmountET.getText().toString());
                    } catch (NumberFormatException nfe) {
                        try {
                            payAmount = Double.valueOf(mAmountET.getText().toString().replaceAll(",", "."));
                        } catch (NumberFormatException ignored) {
                            // unparsable input is treated as zero
                        }
                    }
                }

                // Amounts outside the limits do nothing here; the keyboard Done key is ignored.
                if (payAmount >= mMinLimit && payAmount <= mMaxLimit) {
                    finishActivity(RESULT_OK);
                }
            }
            // Returns false so the event is not consumed and the editor's own handling still runs.
            return false;
        }
    };

    @Override
    public void finishActivity(int state){
        if(resultIntent == null){
            resultIntent = new Intent();
        }

        Double payAmount = 0d;
        if (!TextUtils.isEmpty(mAmountET.getText().toString()))
            try {
                payAmount = Double.valueOf(mAmountET.getText().toString());
            } catch (NumberFormatException nfe) {
                try {
                    payAmount = Double.valueOf(mAmountET.getText().toString().replaceAll(",", "."));
                } catch (NumberFormatException ignored) {
                    // unparsable input is treated as zero
                }
            }
        // A zero, empty or unparsable amount always yields RESULT_CANCELED, even from Done.
        if(payAmount <= 0 ){
            state = RESULT_CANCELED;
        }

        resultIntent.putExtra("Amount", payAmount);
        // Sends the list as adjustSettlement last left it, with per-entry amounts and flags.
        resultIntent.putExtra("GroupBalances",mFriendBalances);
        setResult(state, resultIntent);
        finish();
    }

    private View.OnClickListener mDoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishActivity(RESULT_OK);
        }
    };

    /**
     * Runs on each edit for "AdjustPayment". It either shows an error and disables Done, or
     * enables Done and spreads the amount over mFriendBalances.
     */
    private void adjustSettlement(Double amount){
        // Checks only once the amount's text is at least as long as the minimum's. With a minimum
        // of 100.0 ("100.0"), typing 5 ("5.0") skips the check and goes straight to spreading.
        if (String.valueOf(amount).length() >= String.valueOf(mMinLimit).length()) {
            if (!Util.isAmountSame(amount, 0.0) && !Util.isAmountGreater(amount, mMaxLimit)
                    && !Util.isAmountLesser(amount, mMinLimit)) {
                mDoneButton.setEnabled(true);
                mDoneButton.setTextColor(getResources().getColor(R.color.walnut_white_two));
            } else {
                String text = "<font color=\"" + getResources().getColor(R.color.error_color) + "\">Payment amount invalid!</font>";
                if(Util.isAmountGreater(amount, mMaxLimit)) {
                    // The limit is cast to int for display, so 5000.0 shows as 5000.
                    text = "<font color=\"" + getResources().getColor(R.color.error_color) + "\">Amount cannot be greater than \u20b9" + (int) mMaxLimit + "</font>";
                }else if(Util.isAmountLesser(amount, mMinLimit)) {
                    text = "<font color=\"" + getResources().getColor(R.color.error_color) + "\">Amount cannot be less than \u20b9" + (int) mMinLimit + "</font>";
                }
                mAmountET.setError(Html.fromHtml(text));
                mDoneButton.setEnabled(false);
                mDoneButton.setTextColor(getResources().getColor(R.color.main_primary_dark));
                // An invalid amount leaves the balances as the last valid run set them.
                return;
            }
        }
        // Balances owed to self are added to the paid amount, then spread over what self owes
        double amt = amount;
        // Example: paying 100 with 30 owed to self gives amt 130, and that entry gets amount 30
        // and flag 1.
        for(GroupBalance obj : mFriendBalances){
            if(Otp.getSelf().equals(obj.balance.getMTo())) {
                obj.insufficientOrExcessAmount = 1;
                amt += obj.balance.getAmount();
                obj.amount = obj.balance.getAmount();
            }
        }
        // Spends amt in list order. With 130 and debts of 80 then 70, the first is paid in full
        // (flag 1, 50 left), and the second gets 50 (flag 2). Any later debt gets 0 (flag 4).
        for(GroupBalance obj : mFriendBalances){
            if(Otp.getSelf().equals(obj.balance.getMFrom())) {
                if (obj.balance.getAmount() <= amt) {
                    obj.insufficientOrExcessAmount = 1;
                    amt -= obj.balance.getAmount();
                    obj.amount = obj.balance.getAmount();
                } else {
                    if (amt > 0) {
                        obj.amount = amt;
                        amt = 0;
                        obj.insufficientOrExcessAmount = 2;
                    } else {
                        obj.amount = 0;
                        obj.insufficientOrExcessAmount = 4;
                    }
                }
            }
        }


        // Any remainder goes to the last balance as excess
        if (!Util.isAmountSame(amt, 0.0) && amt > 0 && mFriendBalances.size() > 0) {
            // Takes whichever entry is last, whatever its direction. With 130 and a single debt of
            // 80, the last entry becomes its balance plus 50, flag 3.
            GroupBalance obj1 = mFriendBalances.get(mFriendBalances.size() - 1);
            obj1.amount = obj1.balance.getAmount() + amt;
            obj1.insufficientOrExcessAmount = 3;
        }
        mGroupAdapter.notifyDataSetChanged();

        // Runs only after a successful spread, so an invalid first amount leaves the flag unset.
        if(TextUtils.equals(mAction, "AdjustPayment")) {
            if(!mIsOwingInfoShown) {
                mGroupAdapter.setShowOwingInfo(false);
            }
            mIsOwingInfoShown = true;
        }
    }

    private class AmountChangeListener implements TextWatcher {
        private EditText amountET;
        String amountBefore;
        public AmountChangeListener(EditText et){
            amountET = et;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            amountBefore = s.toString().trim();
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            double amount = 0d;
            String amountErrorString = s.toString().trim();
            try {
                if (!amountErrorString.endsWith(".") && amountErrorString.contains(".")) {
                    String amountString = amountErrorString.split("\\.")[0];
                    String amountAfterDecimal = amountErrorString.split("\\.")[1];

                    if (amountAfterDecimal.length() > 2) {
                        amountAfterDecimal = amountAfterDecimal.substring(0,2);
                        amountErrorString = amountString + '.' + amountAfterDecimal;
                        amount = Double.parseDouble(amountErrorString);
                        amountET.setText(nf.format(amount));
                        amountET.setSelection(amountET.getText().toString().trim().length());
                    }
                }
                amount = Double.parseDouble(amountErrorString);
            } catch (NumberFormatException nfex) {
                // unparsable input keeps the last parsed amount
            }

            if(TextUtils.equals(mAction, "AdjustPayment")){
                adjustSettlement(amount);
            } else if(TextUtils.equals(mAction, "AdjustCreditCardPayment")) {
                // Same check as in adjustSettlement, but nothing is spread: the credit-card action
                // only enables or disables Done.
                if (String.valueOf(amount).length() >= String.valueOf(mMinLimit).length()) {
                    if (!Util.isAmountSame(amount, 0.0) && !Util.isAmountGreater(amount, mMaxLimit)
                            && !Util.isAmountLesser(amount, mMinLimit)) {
                        mDoneButton.setEnabled(true);
                        mDoneButton.setTextColor(getResources().getColor(R.color.walnut_white_two));
                    } else {
                        String text = "<font color=\"" + getResources().getColor(R.color.error_color) + "\">Payment amount invalid!</font>";
                        if(Util.isAmountGreater(amount, mMaxLimit)) {
                            text = "<font color=\"" + getResources().getColor(R.color.error_color) + "\">Amount cannot be greater than \u20b9" + (int) mMaxLimit + "</font>";
                        }else if(Util.isAmountLesser(amount, mMinLimit)) {
                            text = "<font color=\"" + getResources().getColor(R.color.error_color) + "\">Amount cannot be less than \u20b9" + (int) mMinLimit + "</font>";
                        }
                        mAmountET.setError(Html.fromHtml(text));
                        mDoneButton.setEnabled(false);
                        mDoneButton.setTextColor(getResources().getColor(R.color.main_primary_dark));
                        return;
                    }
                }
            }

        }
        @Override
        public void afterTextChanged(Editable s) {}
    }
}
