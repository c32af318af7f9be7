/*
 * Lets the user split one transaction's amount among the members of a group, either building a new
 * split from a stored transaction or editing an existing split found by its UUID. onCreate loads
 * the group and the transaction records through DBHelper and fills the header. It then gives the
 * split list and the amount to a SplitAdjustmentAdapter, which reports back through
 * mAdapterListener whether the shares are settled. When the amount is editable,
 * AmountChangeListener passes each new value to the adapter. The done button stores the split, and
 * finish sends its UUID and flags back to the caller as the activity result.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplit;
import com.evdevio.walnut.app.adapters.SplitAdjustmentAdapter;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class TransactionSplitActivity extends AppCompatActivity {

    private static final String TAG = TransactionSplitActivity.class.getSimpleName();

    private long mGroupID, mTxnID;
    private Group mGroup;
    private Toolbar mToolbar;
    private LinearListView mList;
    private ScrollView mListScrollview;
    private Button mSplitButton;
    /**
     * Group members keyed by phone number, built in onCreate; the done handler uses it to drop
     * splits whose number is no longer in the group.
     */
    HashMap<String, Group.GroupMember> mGroupMemberInfo;
    private TextView mRemainingBalanceTV, mAmountTV, mSpendBy, mPosTV;
    private CardView mRemainingBalanceCV;
    private EditText mAmountET;
    private RelativeLayout mDistributeProportionallyRL;
    private TextView mDistributeAmountTV;
    private SplitAdjustmentAdapter mSplitAdjustmentAdapter;
    /**
     * Working list shared by reference with the adapter, so edits made in the list rows are seen
     * here when the split is saved.
     */
    private ArrayList<WalnutMSplit> mSplits = null;
    /**
     * Set only by the done handler just before finish, so finish reports RESULT_OK only after a
     * save.
     */
    private boolean mSaveTxn = false;
    private Transaction mTxn;
    private SplitTransaction mSplitTxn;
    private DBHelper mDBHelper;
    private String mSplitTxnUUID, mAddedByNumber;
    /**
     * mIsSplitEqual starts true in onCreate and turns false on the first adapter callback; it is
     * stored on the split as mSplitEqually.
     */
    private boolean mIsSplitEqual, isSplitEdited = false;
    /**
     * Amount being split; initialised from the transaction or split and overwritten by
     * AmountChangeListener while the user types.
     */
    private double mAmount;
    /**
     * nf formats currency for display; nf2 formats plain numbers with no grouping and exactly two
     * decimals, for example 1234.5 as "1234.50", which Double.parseDouble can read back.
     */
    private NumberFormat nf, nf2;

    /**
     * Receives the adapter's settlement state: the done button is enabled only when settled, and
     * the card shows the leftover amount, tinted by its sign, or hides it at zero.
     */
    SplitAdjustmentAdapter.SplitAdapterListener mAdapterListener = new SplitAdjustmentAdapter.SplitAdapterListener() {
        @Override
        public void OnSettlementState(boolean settlementDone, double remainingBalance) {
            mIsSplitEqual = false;
            if(settlementDone) {
                mSplitButton.setEnabled(true);
                mSplitButton.setTextColor(getResources().getColor(R.color.walnut_blue));
            }
            else {
                mSplitButton.setEnabled(false);
                mSplitButton.setTextColor(getResources().getColor(R.color.walnut_disabled));
            }

            int color = getResources().getColor(R.color.walnut_text_new);
            // The balance is kept on the tag of the distribute text so its click handler can read
            // it later.
            mDistributeAmountTV.setTag(remainingBalance);
            if(remainingBalance > 0) {
                color = getResources().getColor(R.color.walnut_pista_light);
                mRemainingBalanceCV.setVisibility(View.VISIBLE);
            }
            else if(remainingBalance < 0) {
                color = getResources().getColor(R.color.walnut_pink);
                mRemainingBalanceCV.setVisibility(View.VISIBLE);
            }
            else {
                mRemainingBalanceCV.setVisibility(View.GONE);
            }

            String formattedAmount = " <font color=\"" + color + "\">" + nf.format(remainingBalance) + "</font>";
            mRemainingBalanceTV.setText(Html.fromHtml(formattedAmount), TextView.BufferType.SPANNABLE);
        }
    };

    /**
     * The extra keys here must match the ones read in onCreate and written in onSaveInstanceState.
     */
    public static Intent launchIntent(Context context, long groupID, long txnID, String SplitTxnUUID, String addedByNumber) {
        Intent i = new Intent(context, TransactionSplitActivity.class);

        i.putExtra("GroupID", groupID);
        i.putExtra("TxnId", txnID);
        i.putExtra("SplitTxnUUID", SplitTxnUUID);
        i.putExtra("AddedByNumber", addedByNumber);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "---------- OnCreate-----------");
        setContentView(R.layout.activity_split);
        mDBHelper = WalnutApp.getInstance().getDbHelper();

        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        nf2 = NumberFormat.getIntegerInstance();
        nf2.setGroupingUsed(false);
        nf2.setMaximumFractionDigits(2);
        nf2.setMinimumFractionDigits(2);

        // A fresh launch reads the identifiers from the intent; a recreated activity reads them
        // from the bundle saved in onSaveInstanceState.
        if(savedInstanceState == null) {
            mGroupID = getIntent().getExtras().getLong("GroupID");
            mTxnID = getIntent().getExtras().getLong("TxnId");
            mSplitTxnUUID = getIntent().getExtras().getString("SplitTxnUUID");
            mAddedByNumber = getIntent().getStringExtra("AddedByNumber");
        } else {
            mGroupID = savedInstanceState.getLong("GroupID");
            mTxnID = savedInstanceState.getLong("TxnId");
            mSplitTxnUUID = savedInstanceState.getString("SplitTxnUUID");
            mAddedByNumber = savedInstanceState.getString("AddedByNumber");
        }

        // A group id of zero or less, or neither a transaction id nor a split UUID, ends the
        // activity at once; finish then reports RESULT_CANCELED because mSaveTxn is still false.
        if(mGroupID > 0) {
            mGroup = DBHelper.getInstance(this).getGroupById(mGroupID);

            if(mTxnID > 0)  mTxn = mDBHelper.getTransaction(mTxnID);
            else if(!TextUtils.isEmpty(mSplitTxnUUID)) {
                // An existing split without a splits list cannot be shown, so the activity closes
                // instead of building the adapter.
                mSplitTxn = mDBHelper.getSplitTransactionsBySplitTxnUUID(mSplitTxnUUID);
                if (mSplitTxn == null || mSplitTxn.getSplits() == null) {
                    finish();
                    return;
                }
            }
            else {
                finish();
                return;
            }

            mToolbar = findViewById(R.id.split_toolbar);
            mSplitButton = mToolbar.findViewById(R.id.split_done_button);
            mDistributeProportionallyRL = findViewById(R.id.distribute_proportionally_rl);

            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            int bg_color = WalnutResourceFactory.getGroupColor(this,mGroup);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // clear FLAG_TRANSLUCENT_STATUS flag:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // finally change the color
                getWindow().setStatusBarColor(bg_color);
            }

            mToolbar.setBackgroundColor(bg_color);
            findViewById(R.id.transaction_details_cl).setBackgroundColor(bg_color);

            mPosTV = findViewById(R.id.transaction_details_pos_tv);
            String posname = null;
            if(mTxn != null) posname = mTxn.getPlaceName() != null ? mTxn.getPlaceName() : mTxn.getPos();
            else posname = mSplitTxn.getPlaceName() != null ? mSplitTxn.getPlaceName() : mSplitTxn.getPos();
            mPosTV.setText(posname);

            mAmountET = findViewById(R.id.transaction_details_amount_et);
            mAmountTV = findViewById(R.id.transaction_details_amount_tv);
            // The amount field starts locked; enableEditText unlocks it only for a type 7
            // transaction, or when an existing split has no matching transaction.
            mAmountET.setEnabled(false);
            mAmountET.setFocusable(false);
            mAmountET.setFocusableInTouchMode(false);

            if(mTxn != null) {
                mAmount = mTxn.getAmount();
                if(mTxn.getTxnType() == 7)
                    enableEditText(mAmount);
            }
            else if(mSplitTxn != null){
                mAmount = mSplitTxn.getAmount();
                // For an existing split, the linked transaction is looked up by UUID so its type
                // can decide editability and the done handler can write the new amount back to it.
                mTxn = mDBHelper.getTransactionByUUID(mSplitTxn.getTxnUUID());

                if(mTxn != null && mTxn.getTxnType() == 7)
                    enableEditText(mAmount);
                else if(mTxn == null)
                    enableEditText(mAmount);
            }

            // The read-only text view always gets the amount, even when it is hidden in favour of
            // the edit field.
            mAmountTV.setText(nf2.format(mAmount));

            mListScrollview = findViewById(R.id.friend_list_scroller);
            mList = findViewById(R.id.contact_list);
            mRemainingBalanceTV = findViewById(R.id.remaining_balance);
            mRemainingBalanceCV = findViewById(R.id.remaining_balance_cardview);
            mDistributeAmountTV = findViewById(R.id.distribute_equally_text);

            // The split starts enabled because it opens as an equal share; the adapter callback
            // disables it later if the shares stop adding up.
            mSplitButton.setEnabled(true);
            mSplitButton.setTextColor(getResources().getColor(R.color.walnut_blue));

            mListScrollview.setVisibility(View.VISIBLE);

            mRemainingBalanceTV.setVisibility(View.VISIBLE);
            mRemainingBalanceTV.setText(nf.format(0));

            mSpendBy = findViewById(R.id.transaction_details_spend_by);
            // An explicit adder number labels the split with that member's name; otherwise an
            // existing split shows "You" when its owner's number matches the current user's
            // number, else the owner's formatted name.
            if(TextUtils.isEmpty(mAddedByNumber) == false) {
                Group.GroupMember groupMember = mGroup.getMemberBy(mAddedByNumber);
                mSpendBy.setText(getResources().getString(R.string.added_by_name,groupMember.getFormattedName()));
            }
            else if(mSplitTxn != null) {
                String formattedOwnerName = "You";
                if(!TextUtils.equals(Otp.getSelf().number, mSplitTxn.getOwner().number))
                    formattedOwnerName = mSplitTxn.getFormattedOwnerName(this);

                mSpendBy.setText(getResources().getString(R.string.added_by_name, formattedOwnerName));
            }

            ArrayList<Group.GroupMember> list = mGroup.getMembers();

            mGroupMemberInfo = new HashMap<String, Group.GroupMember>();
            for (Group.GroupMember member : list) {
                mGroupMemberInfo.put(member.number, member);
            }

            mSplitButton.setOnClickListener(mDoneButtonClickListener);
            // Gives the leftover balance to the members through the adapter; the tag value read
            // here is the one stored by mAdapterListener.
            mDistributeAmountTV.setOnClickListener(view -> {
                double remainingBalance = (Double)view.getTag();
                mSplitAdjustmentAdapter.distributeRemainingBalance();
            });

            // An existing split's entries are copied into a new list, so adapter edits change this
            // copy and not the list held by mSplitTxn until save.
            if(mSplitTxn != null) {
                mSplits = new ArrayList<WalnutMSplit>(mSplitTxn.getSplits().size());
                mSplits.addAll(mSplitTxn.getSplits());
            }
            else if(mSplits == null) mSplits = new ArrayList<WalnutMSplit>();

            mIsSplitEqual = true;
            mSplitAdjustmentAdapter =
                    new SplitAdjustmentAdapter(this, R.layout.split_list_layout, mSplits, mGroup.getMembers(),
                            mAmount, mAdapterListener);

            mList.setAdapter(mSplitAdjustmentAdapter);

            Tracker tracker = ((WalnutApp) getApplication()).getTracker();
            tracker.setScreenName(TAG);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
        else finish();
    }

    /**
     * Builds a new split or updates the existing one, saves it, and closes with a result.
     */
    View.OnClickListener mDoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSplitButton.setTag(false);
            if (mSplitTxn == null) {
                // This path relies on mTxn being set, which holds when the activity was opened
                // with a transaction id.
                mSplitTxn = SplitTransaction.newInstanceFromTransaction(mTxn,UUID.randomUUID().toString(),
                                    mDBHelper.getTransactionUUIDByID(mTxn.get_id()), mGroup, mSplits);
                // The new split gets a negative id derived from its hash code.
                mSplitTxn.set_id(-mSplitTxn.hashCode());

                // With an adder number, the chosen member becomes owner, the transaction's owner
                // is recorded as adder, and the type is 12; otherwise the owner also counts as
                // adder and the type is 7.
                if (!TextUtils.isEmpty(mAddedByNumber)) {
                    mSplitTxn.setAddedBy(mSplitTxn.getOwner());
                    mSplitTxn.setOwner(mGroup.getMemberBy(mAddedByNumber));
                    mSplitTxn.setType(12);
                } else {
                    mSplitTxn.setAddedBy(mSplitTxn.getOwner());
                    mSplitTxn.setType(7);
                }
            } else {
                isSplitEdited = true;
                // Keeps only splits whose phone number is still in the group's member map.
                ArrayList<WalnutMSplit> tempSplit = new ArrayList<WalnutMSplit>();
                for(WalnutMSplit walnutMSplit : mSplits) {
                    if(mGroupMemberInfo.containsKey(walnutMSplit.getMobileNumber()))
                        tempSplit.add(walnutMSplit);
                }
                mSplitTxn.setSplits(tempSplit);

                // Type 12 when the owner differs from the current user, otherwise type 7.
                if (!mSplitTxn.getOwner().equals(Otp.getSelf())) mSplitTxn.setType(12);
                else mSplitTxn.setType(7);
            }
            if(mTxn != null) {
                // Only a type 7 transaction takes the edited amount back.
                if(mTxn.getTxnType() == 7) {
                    mTxn.setAmount(mAmount);
                    mDBHelper.updateTransactionDetails(mTxn);
                }
            }
            mSplitTxn.mSplitEqually = mIsSplitEqual;
            mSplitTxn.setAmount(mAmount);
            mDBHelper.createOrUpdateSplitTransaction(mSplitTxn);

            mSaveTxn = true;
            finish();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle saveThis) {
        Log.i(TAG, "-------onSaveInstanceState-------");
        super.onSaveInstanceState(saveThis);

        saveThis.putLong("GroupID", mGroupID);
        saveThis.putLong("TxnId", mTxnID);
        saveThis.putString("SplitTxnUUID", mSplitTxnUUID);
        saveThis.putString("AddedByNumber", mAddedByNumber);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                finish();
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "---------- onStart -----------");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "---------- onResume -----------");
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "------- onStop------- ");
        super.onStop();

    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();
    }

    @Override
    public void finish() {
        Log.i(TAG, "------- finish------- ");

        Intent i = new Intent();
        if (mSplitTxn != null && mSaveTxn) {
            i.setAction("ReloadData");
            i.putExtra("SplitTxnUUID", mSplitTxn.getUUID());
            i.putExtra("SplitTxnStatus", mSplitTxn.mSplitEqually);
            i.putExtra("SplitTxnEdited", isSplitEdited);
            setResult(RESULT_OK, i);
        } else {
            setResult(RESULT_CANCELED, i);
        }

        super.finish();
    }

    /**
     * Shows the edit field in place of the text view and fills it before attaching the watcher, so
     * setting the starting text does not fire AmountChangeListener.
     */
    private void enableEditText(double amount) {
        mAmountTV.setVisibility(View.GONE);

        mAmountET.setFocusable(true);
        mAmountET.setFocusableInTouchMode(true);
        mAmountET.setEnabled(true);
        mAmountET.setVisibility(View.VISIBLE);
        mAmountET.setText(nf2.format(amount));

        // Puts the cursor at the end of the starting text.
        mAmountET.setSelection(mAmountET.getText().length());
        mAmountET.addTextChangedListener(new AmountChangeListener(mAmountET));
    }

    /**
     * Reads the typed amount, caps it at two decimals, and either blocks the split button for a
     * zero amount or passes the new amount to the adapter and spreads it again.
     */
    private class AmountChangeListener implements TextWatcher {
        private EditText amount;

        public AmountChangeListener(EditText amount) {
            this.amount = amount;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Stays zero when the text is empty or cannot be parsed, which then fails the zero
            // check below.
            double amountTmp = 0;
            if (!TextUtils.isEmpty(s.toString())) {
                try {
                    // Removes the currency symbol, the other symbol escape, no-break spaces and
                    // grouping commas so only digits and a point remain.
                    String currStr = s.toString().trim().replace(nf.getCurrency().getSymbol(),"")
                            .replace("\u20B9","")
                            .replace("\u00A0","")
                            .replace(",","");

                    // A trailing point is left alone so the user can keep typing: "12." parses as
                    // 12.0. With more than two decimals the text is cut, for example "12.345"
                    // gives "12.34".
                    if(!currStr.endsWith(".") && currStr.contains(".")) {
                        String decStr = currStr.split("\\.")[0];
                        String paiseStr = currStr.split("\\.")[1];
                        if (paiseStr.length() > 2) {
                            currStr = decStr + "." + paiseStr.substring(0,2);
                            amountTmp = Double.parseDouble(currStr);
                            // Set the amount with decimal value ( after 2 place ) so UI looks better
                            try {
                                // Replacing the text fires this watcher again, but the new text
                                // has at most two decimals, so that nested call does not cut or
                                // replace it again.
                                amount.setText(nf2.format(amountTmp));
                                amount.setSelection(amount.getText().toString().trim().length());
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }
                    // Text such as "." or "1.2.3" throws here, and mAmount is then set to zero.
                    amountTmp = Double.parseDouble(currStr);
                } catch (NumberFormatException nfe) {
                }
                // Empty text leaves mAmount unchanged, but amountTmp stays zero and still triggers
                // the error below.
                mAmount = amountTmp;
            }

            // Util.isAmountSame compares the amount with zero; a zero amount shows an error and
            // disables the split button.
            if (Util.isAmountSame(amountTmp, 0)) {
                String formattedAmount = "<font color=\"" + getResources().getColor(R.color.walnut_red) + "\">Invalid amount!</font>";
                mAmountET.setError(Html.fromHtml(formattedAmount));
                mSplitButton.setEnabled(false);
                mSplitButton.setTextColor(getResources().getColor(R.color.walnut_disabled));
            } else {
                mSplitButton.setEnabled(true);
                mSplitButton.setTextColor(getResources().getColor(R.color.walnut_blue));
                mSplitAdjustmentAdapter.updateTransactionAmount(amountTmp);
                mSplitAdjustmentAdapter.distributeRemainingBalance();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

}
