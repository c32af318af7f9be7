/*
 * Shows one loan draw down, found by a uuid extra, as three totals and a timeline of its EMI
 * entries. onCreate takes the uuid from the saved state or the launching intent and loads the draw
 * down from the database helper. If the draw down has a non-empty EMI list, onCreate calls
 * setupViews and registers a local broadcast receiver. setupViews sorts the entries by due date,
 * adds up the paid and pending amounts and builds one row per valid entry through addEmiView. On
 * an update broadcast the receiver reloads the draw down and rebuilds the rows, and onDestroy
 * unregisters it.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.WebViewActivity;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LOCDrawDownInfoActivity extends AppCompatActivity {

    /**
     * Used both as the screen name sent to the analytics tracker and as the log tag.
     */
    private static final String TAG = LOCDrawDownInfoActivity.class.getSimpleName();
    private LayoutInflater mInflater;
    /**
     * Currency formatter from the app, used for every amount shown here.
     */
    private NumberFormat nf;

    /**
     * Key of the draw down being shown; onSaveInstanceState writes it so a recreated activity
     * reloads the same record.
     */
    private String mUUID;
    private ImageButton mHome;

    private TextView mTopupAmount;
    private TextView mPaidAmount;
    private TextView mPendingAmount;

    private LinearLayout mEMIPaymentsLL;
    private TextView mFaqView;
    private TextView mHelpView;

    private LoanDrawDown mLoanDrawDown;
    private DBHelper mDBHelper;

    /**
     * Entries of mLoanDrawDown; setupViews sorts them in place, and the update receiver replaces
     * the list.
     */
    ArrayList<LoanEMI> mEmiList;

    /**
     * The uuid goes under the "uuid" key, which onCreate reads back.
     */
    public static Intent launchIntent(Context context, String uuid) {
        Intent intent = new Intent(context, LOCDrawDownInfoActivity.class);
        intent.putExtra("uuid", uuid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_draw_down_info);
        // The status bar color can only be set on Lollipop and later, so older devices keep the
        // theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.LightSteel));
        }
        mInflater = LayoutInflater.from(this);
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        // A fresh launch reads the uuid from the intent; a recreated activity reads it from the
        // bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            mUUID = getIntent().getStringExtra("uuid");
        }
        else {
            mUUID = savedInstanceState.getString("uuid");
        }

        mHome = findViewById(R.id.ib_arrow_back);
        mHome.setOnClickListener(mHomeClickListener);

        mTopupAmount = findViewById(R.id.tv_top_up_amount);
        mPaidAmount = findViewById(R.id.tv_paid_amount);
        mPendingAmount = findViewById(R.id.tv_pending_amount);

        mEMIPaymentsLL = findViewById(R.id.ll_emi_container);

        mFaqView = findViewById(R.id.tv_faq);
        mHelpView = findViewById(R.id.tv_help);

        mFaqView.setOnClickListener(mFaqClickListener);
        mHelpView.setOnClickListener(mSupportEmailClickListener);

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mLoanDrawDown = mDBHelper.getDrawDownByUUID(mUUID);
        // The list stays null when no draw down is found, so the check below covers both a missing
        // record and a missing list.
        mEmiList = mLoanDrawDown != null ? mLoanDrawDown.getLoanEmiList() : null;

        // The views are filled and the receiver registered only when there is at least one entry;
        // otherwise a toast is shown and the fields keep their layout values.
        if (mLoanDrawDown != null && mEmiList != null && !mEmiList.isEmpty()) {

            setupViews();

            IntentFilter filter = new IntentFilter();
            filter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
            LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver, filter);
        } else {
            Toast.makeText(this, "Could not find loan draw down", Toast.LENGTH_SHORT).show();
        }
        // The screen view hit is sent whether or not the draw down was found.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * Rebuilds the totals and rows from the current mLoanDrawDown and mEmiList, so the update
     * receiver can call it again after a reload.
     */
    private void setupViews() {
        mTopupAmount.setText(nf.format(mLoanDrawDown.getAmount()));

        // Clearing first stops a second call from appending duplicate rows.
        mEMIPaymentsLL.removeAllViews();

        // Sorts ascending by due date so the earliest entry comes first.
        Collections.sort(mEmiList, new Comparator<LoanEMI>() {
            @Override
            public int compare(LoanEMI o1, LoanEMI o2) {
                return Long.valueOf(o1.getDueDate()).compareTo(o2.getDueDate());
            }
        });

        // position counts every row shown, while emiNo only grows after entries where isEmi is
        // true. For the sequence EMI, prepayment, EMI, the rows get positions 1, 2, 3 and emiNo 1,
        // 2, 2, so the second EMI is labelled with ordinal 2.
        long pending = 0, paid = 0;
        int emiNo = 1, position = 1;
        for (LoanEMI loanEMI : mEmiList) {

            // Invalid entries add nothing to the totals, get no row and do not advance position.
            if (loanEMI.isInvalid()) {
                continue;
            }

            // status 2 = paid
            if (loanEMI.getStatus() == 2) {
                // Every status other than 2, including overdue, counts toward pending.
                paid += loanEMI.getAmount();
            } else {
                pending += loanEMI.getAmount();
            }

            addEmiView(loanEMI, emiNo, position);
            position++;
            if (loanEMI.isEmi()) {
                emiNo++;
            }
        }

        // Hides the connector line of the final row so the timeline ends at its last dot. This
        // also covers the case where skipped invalid entries keep the last row's position below
        // the list size.
        if (mEMIPaymentsLL.getChildCount() > 0) {
            mEMIPaymentsLL.getChildAt(mEMIPaymentsLL.getChildCount() - 1).findViewById(R.id.line).setVisibility(View.INVISIBLE);
        }
        mPaidAmount.setText(nf.format(paid));
        mPendingAmount.setText(nf.format(pending));
    }

    /**
     * Inflates one timeline row for the entry and appends it to the container; emiNo is the
     * ordinal used in the heading and position is the 1-based index of the row.
     */
    private void addEmiView(final LoanEMI loanEMI, int emiNo, int position) {
        Log.d(TAG, "addEmiView()");
        // Inflated without a parent; addView at the end attaches it.
        View emiItem = mInflater.inflate(R.layout.item_loc_emi, null);
        ImageView dot = emiItem.findViewById(R.id.iv_dot);
        View line = emiItem.findViewById(R.id.line);

        TextView topHeadingTV = emiItem.findViewById(R.id.tv_top_heading);
        TextView amountTV = emiItem.findViewById(R.id.tv_amount);
        TextView dueDateTV = emiItem.findViewById(R.id.tv_due_date);
        String prefix = "";

        // status 2 = paid, 1 = overdue
        if (loanEMI.getStatus() == 2) {
            // With any other status, such as 0, the row keeps the layout's default dot, normal due
            // date color and no prefix.
            dot.setBackgroundResource(R.drawable.dot_paid);
        } else if (loanEMI.getStatus() == 1) {
            prefix = "Overdue - ";
            dueDateTV.setTextColor(ContextCompat.getColor(this, R.color.Crimson));
            dot.setBackgroundResource(R.drawable.dot_overdue);
        }

        TextView paymentMessageTV = emiItem.findViewById(R.id.tv_payment_info);
        // The payment message is shown only for entries expected to be paid by "NACH".
        if (!TextUtils.isEmpty(loanEMI.getPaymentMessage()) && TextUtils.equals("NACH", loanEMI.getPaymentMethodExpected())) {
            paymentMessageTV.setVisibility(View.VISIBLE);
            paymentMessageTV.setText(loanEMI.getPaymentMessage());
        } else {
            paymentMessageTV.setVisibility(View.GONE);
        }

        TextView payNow = emiItem.findViewById(R.id.tv_pay_now);
        payNow.setVisibility(View.GONE);
        // The pay button appears only for "NONACH" entries with status 0. A payment link opens in
        // WebViewActivity. Without a link, a payment message opens the prepayment screen in
        // "forPayEmi" mode with both uuids. With neither, the button stays hidden.
        if (TextUtils.equals("NONACH", loanEMI.getPaymentMethodExpected()) && loanEMI.getStatus() == 0) {

            if (!TextUtils.isEmpty(loanEMI.getPaymentLink())) {
                payNow.setVisibility(View.VISIBLE);
                payNow.setText("PAY EMI");
                payNow.setOnClickListener((view) -> {
                    Intent webviewIntent = new Intent(this, WebViewActivity.class);
                    webviewIntent.setData(Uri.parse(loanEMI.getPaymentLink()));
                    startActivity(webviewIntent);
                });
            } else if (!TextUtils.isEmpty(loanEMI.getPaymentMessage())) {
                payNow.setVisibility(View.VISIBLE);
                payNow.setText("PAY EMI");
                payNow.setOnClickListener((view) -> { startActivity(LOCDrawDownPrePaymentActivity.launchIntent(this, "forPayEmi", mLoanDrawDown.getUUID(), loanEMI.getUUID())); });
            }
        }

        // Heading precedence: prepayment first, then one-time payment, then the last position, and
        // otherwise the ordinal.
        if (loanEMI.isPrePayment()) {
            topHeadingTV.setText("Prepayment");
        } else {
            if (mLoanDrawDown.isOneTimePayment()) {
                topHeadingTV.setText("Due Date");
            } else if (position == mEmiList.size()) {
                line.setVisibility(View.INVISIBLE);
                topHeadingTV.setText("Last EMI");
            } else {
                topHeadingTV.setText(LOCUtil.getEMINumberWithSuffix(emiNo));
            }
        }
        amountTV.setText(nf.format(loanEMI.getAmount()));
        // The due date is epoch milliseconds, read in the device's default time zone and shown as
        // day, short English month name and year, after any overdue prefix.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(loanEMI.getDueDate());
        String dueDate = prefix + date.get(Calendar.DAY_OF_MONTH) + " " + date.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + date.get(Calendar.YEAR);
        dueDateTV.setText(dueDate);
        // The row carries its entry as a tag, so code holding the view can get the entry back.
        emiItem.setTag(loanEMI);
        mEMIPaymentsLL.addView(emiItem);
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
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        Log.d(TAG, "------ onSaveInstanceState -------");
        // Restored in onCreate so the same draw down is looked up again.
        outstate.putString("uuid", mUUID);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this screen, and skips the call if it is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens an email intent built from the current draw down.
            LOCUtil.launchLOCDrawdownEmailIntent(LOCDrawDownInfoActivity.this, mLoanDrawDown);
        }
    };
    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(LOCInformationActivity.launchLOCFAQIntent(LOCDrawDownInfoActivity.this));
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
    }

    /* Reloads the draw down and refreshes the views when an update broadcast comes
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d(TAG, "OnBroadcast receive action " + intent.getAction());
            // Broadcasts that arrive while the activity is finishing are ignored.
            if (!isFinishing()) {
                if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN")) {
                    // The reload uses the uuid of the loaded draw down, not mUUID.
                    if (!TextUtils.isEmpty(mLoanDrawDown.getUUID())) {
                        LoanDrawDown loanDrawDown = mDBHelper.getDrawDownByUUID(mLoanDrawDown.getUUID());
                        // If the reload finds nothing, or returns an empty list, the rows already
                        // on screen stay as they are. With an empty list, mEmiList has still been
                        // replaced.
                        if (loanDrawDown != null) {
                            mLoanDrawDown = loanDrawDown;
                            mEmiList = mLoanDrawDown.getLoanEmiList();
                            if (mEmiList != null && !mEmiList.isEmpty()) {
                                setupViews();
                            }
                        }
                    }
                }
            }
        }
    };


}
