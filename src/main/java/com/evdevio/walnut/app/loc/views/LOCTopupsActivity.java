/*
 * Lists every successful loan drawdown stored in the database and sends taps to an EMI screen or a
 * drawdown detail screen. onCreate resolves a loan application from the uuid extra, from saved
 * state, or as the most recent one, and finishes at once if none exists. It then wires the header
 * links and the list, loads rows through setupViews, and registers a local receiver that reloads
 * them when a drawdown update is broadcast. The activity's list is shared by reference with
 * TopupAdapter, so reloads refill it in place. Each row's holder carries its drawdown so the click
 * handler can choose where to go.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LOCTopupsActivity extends AppCompatActivity {
    private static final String TAG = LOCTopupsActivity.class.getSimpleName();
    private DBHelper mDBHelper;

    private ImageButton mHome;
    private TextView mFaqView;
    private TextView mHelpView;

    /**
     * Filled by TopupAdapter, which keeps row holders as view tags so item clicks can recover the
     * drawdown.
     */
    private LinearListView mToupsLV;
    private TopupAdapter mTopupAdapter;
    /**
     * Same ArrayList instance the adapter was built with; it must be mutated, never reassigned, or
     * the adapter keeps showing the old list.
     */
    private ArrayList<LoanDrawDown> mLoanDrawDownList;

    /**
     * May stay null, in which case onCreate falls back to the most recent loan application.
     */
    private String mUUID;
    private LoanApplication mLoanApplication;
    private NumberFormat nf;

    /**
     * The "uuid" extra key must match the key read in onCreate and written in onSaveInstanceState.
     */
    public static Intent launchIntent(Context context, String uuid) {
        Intent intent = new Intent(context, LOCTopupsActivity.class);
        intent.putExtra("uuid", uuid);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loc_topups);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.loc_status_bar));
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        // A fresh launch reads the uuid from the intent; a recreated activity reads it back from
        // the bundle saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            mUUID = getIntent().getStringExtra("uuid");
        } else {
            mUUID = savedInstanceState.getString("uuid");
        }

        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        if(mUUID == null)
            mLoanApplication = mDBHelper.getMostRecentLoanApplication();
        else
            mLoanApplication = mDBHelper.getLoanApplicationByUUID(mUUID);
        // Views and the receiver are only set up when an application was found; otherwise the
        // activity finishes without loading any rows.
        if(mLoanApplication != null) {
            mHome = (ImageButton) findViewById(R.id.action_bar_home_button);
            mHome.setOnClickListener(mHomeClickListener);
            mFaqView = (TextView) findViewById(R.id.loc_view_faq);
            mHelpView = (TextView) findViewById(R.id.loc_view_email_support);
            mFaqView.setOnClickListener(mFaqClickListener);
            mHelpView.setOnClickListener(mSupportEmailClickListener);

            mLoanDrawDownList = new ArrayList<>();
            mTopupAdapter = new TopupAdapter(LOCTopupsActivity.this, R.layout.item_loc_topup, mLoanDrawDownList);

            mToupsLV = (LinearListView) findViewById(R.id.loc_all_topups_list);
            mToupsLV.setOnItemClickListener(new LinearListView.OnItemClickListener() {
                @Override
                public void onItemClick(LinearListView linearListView, View view, int i, long l) {

                    // The tag is the TxnHolder set in getView, whose drawDown was assigned for
                    // this row's position.
                    TopupAdapter.TxnHolder holder = (TopupAdapter.TxnHolder)view.getTag();

                    // Only drawdowns with valid EMIs or with status 2 react to taps; any other row
                    // is ignored.
                    if(holder != null && holder.drawDown != null && (holder.drawDown.hasValidEmis() || holder.drawDown.getStatus()==2)) {
                        // cases when loan drawdown has emis
                        if(holder.drawDown.getLoanEmiList() != null && !holder.drawDown.getLoanEmiList().isEmpty()) {
                            // Picks the nearest EMI due on or after the start of today, starting
                            // minDiff at today's epoch millis so that any upcoming due date beats
                            // it. Example: with today's start T and valid EMIs due at T+5 days and
                            // T+35 days, the first gives a gap of 5 days and is kept, and the
                            // second's 35-day gap is not smaller, so the T+5 EMI is opened. An EMI
                            // due exactly at T gives a gap of 0 and wins. On equal gaps the
                            // earlier EMI in the list stays, because the comparison is strict.
                            Calendar today = Calendar.getInstance();
                            Util.DateTimeUtil.setTimeToBeginningOfDay(today);
                            long minDiff = today.getTimeInMillis();
                            LoanEMI closestEMI = null;
                            for(LoanEMI emi : holder.drawDown.getLoanEmiList()) {
                                if(!emi.isInvalid()) {
                                    // EMIs due before the start of today are never taken as the
                                    // closest.
                                    if(emi.getDueDate() < today.getTimeInMillis()) {
                                        Calendar emiDate = Calendar.getInstance();
                                        emiDate.setTimeInMillis(emi.getDueDate());
                                        Util.DateTimeUtil.setTimeToEndofDay(emiDate);
                                        if (emiDate.getTimeInMillis() == today.getTimeInMillis())
                                            closestEMI = null;
                                    } else {
                                        if (minDiff > emi.getDueDate() - today.getTimeInMillis()) {
                                            minDiff = emi.getDueDate() - today.getTimeInMillis();
                                            closestEMI = emi;
                                        }
                                    }
                                }
                            }

                            // If no valid EMI is due today or later, the drawdown's detail screen
                            // opens instead.
                            if (closestEMI != null) {
                                startActivity(LOCTopupEMIActivity.launchIntent(LOCTopupsActivity.this, closestEMI.getUUID()));
                            } else {
                                startActivity(LOCDrawDownInfoActivity.launchIntent(LOCTopupsActivity.this, holder.drawDown.getUUID()));
                            }
                        } else {
                            // cases when loan drawdown is processed but no emis are generated yet
                            startActivity(LOCTopupEMIActivity.launchIntentForInProcessDrawDownInfo(LOCTopupsActivity.this, holder.drawDown.getUUID()));
                        }
                    }
                }
            });
            // The adapter is attached before setupViews, so the first notifyDataSetChanged reaches
            // the list.
            mToupsLV.setAdapter(mTopupAdapter);

            setupViews();

            IntentFilter filter = new IntentFilter();
            filter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
            // Registered only on this path, and unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver, filter);

        } else {
            finish();
        }

        // Obtain the shared Analytics Tracker instance.
        Tracker mTracker = ((WalnutApp) getApplication()).getTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "OnBroadcast receive action " + intent.getAction());

            // Broadcasts that arrive while the activity is finishing are dropped, so no reload
            // runs during teardown.
            if (!isFinishing()) {
                if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN")) {
                    setupViews();
                }
            }
        }
    };

    private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the resolved application and the "post_drawdown" label to the shared LOC
            // email helper.
            LOCUtil.launchLOCEmailIntent(LOCTopupsActivity.this, mLoanApplication, "post_drawdown");
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(LOCInformationActivity.launchLOCFAQIntent(LOCTopupsActivity.this));
        }
    };

    /**
     * Binds each drawdown to an item_loc_topup row, using the holder pattern so recycled views
     * skip the findViewById lookups.
     */
    private class TopupAdapter extends ArrayAdapter<LoanDrawDown> {
        private Context context;
        private int layoutResourceId;
        private ArrayList<LoanDrawDown> data;
        /**
         * The adapter's own currency formatter, obtained the same way as the activity's.
         */
        private NumberFormat nf;

        public TopupAdapter(Context context, int layoutResourceId, ArrayList<LoanDrawDown> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
            nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
            Log.d(TAG, "Initialised of length: "+data.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // CARDITEM VIEW
            TopupAdapter.TxnHolder holder = null;

            // A new view gets a holder stored as its tag; a recycled view reuses the holder
            // already tagged on it.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder = new TxnHolder();
                holder.topupImage = (ImageView) convertView.findViewById(R.id.topup_image);
                holder.topupName = (TextView) convertView.findViewById(R.id.topup_name);
                holder.topupAmount = (TextView) convertView.findViewById(R.id.topup_amount);
                holder.topupDate = (TextView) convertView.findViewById(R.id.topup_date_created);
                holder.nextEmiTitle = (TextView) convertView.findViewById(R.id.topup_next_emi_title);
                holder.nextEmiText = (TextView) convertView.findViewById(R.id.topup_next_emi);
                holder.pendingEmi = (TextView) convertView.findViewById(R.id.topup_pending_emi);
                holder.pendingEmiContainer = (LinearLayout)convertView.findViewById(R.id.topup_emi_container);
                convertView.setTag(holder);
            } else {
                holder = (TxnHolder) convertView.getTag();
            }

            LoanDrawDown drawDown = data.get(position);
            // Set on every bind, so a recycled holder always points at the drawdown of its current
            // position, which the click handler depends on.
            holder.drawDown = drawDown;
            // The colour is derived from the drawdown id, so a given drawdown keeps the same
            // colour across reloads; the emoji uses the first code point of the upper-cased name.
            int emojiColor = WalnutResourceFactory.getRandomColor(context, drawDown.get_id());
            Drawable emojiDrawable = WalnutResourceFactory.getFilledEmojiDrawable(context, emojiColor,
                    drawDown.getName().toUpperCase().codePointAt(0));
            holder.topupImage.setImageDrawable(emojiDrawable);
            holder.topupName.setText(drawDown.getName());

            holder.topupAmount.setText(nf.format(drawDown.getAmount()));
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            Date withdrawalDate = new Date(drawDown.getInitiationTime());
            Calendar drawDownCalender = Calendar.getInstance();
            drawDownCalender.setTimeInMillis(drawDown.getInitiationTime());
            Calendar currentCalendar = Calendar.getInstance();
            // The year is dropped for withdrawals in the current year: a drawdown begun this year
            // shows as "05 Mar", one from an earlier year as "05 Mar 2019".
            if(drawDownCalender.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
                sdf = new SimpleDateFormat("dd MMM");
            }
            holder.topupDate.setText("Withdrawal date - "+sdf.format(withdrawalDate));

            // Three cases: unpaid EMIs remain; the drawdown has no valid EMIs; or it has valid
            // EMIs and none unpaid, which is shown as closed.
            if(drawDown.getUnPaidEmiCount() > 0) {
                // Shows the unpaid count over the total, such as 3/6 when three of six EMIs are
                // still unpaid.
                holder.pendingEmi.setText(drawDown.getUnPaidEmiCount()+"/"+drawDown.getTotalEmiCount());

                SimpleDateFormat sdfdate = new SimpleDateFormat("dd MMM yyyy");
                LoanEMI currentEMI = drawDown.getMostRecentUnpaidEMI();
                Date nextEmiDate = new Date(currentEMI.getDueDate());
                Calendar emiCalender = Calendar.getInstance();
                emiCalender.setTimeInMillis(nextEmiDate.getTime());
                // As with the withdrawal date, the year appears only when the EMI falls in a
                // different calendar year from now.
                if(emiCalender.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
                    sdfdate = new SimpleDateFormat("dd MMM");
                }
                // A one-time payment shows a plain due date and hides the pending-EMI counter;
                // otherwise status 1 reads as "EMI due" and any other status as "Next EMI".
                if (drawDown.isOneTimePayment()) {
                    holder.nextEmiTitle.setText("Due Date - " + sdfdate.format(nextEmiDate));
                    holder.pendingEmiContainer.setVisibility(View.GONE);
                } else {
                    holder.pendingEmiContainer.setVisibility(View.VISIBLE);
                    if (currentEMI.getStatus() == 1) {
                        holder.nextEmiTitle.setText("EMI due - " + sdfdate.format(nextEmiDate));
                    } else {
                        holder.nextEmiTitle.setText("Next EMI - " + sdfdate.format(nextEmiDate));
                    }
                }
                holder.nextEmiText.setText(nf.format(currentEMI.getAmount()));
            } else if(!drawDown.hasValidEmis()) {
                holder.nextEmiTitle.setText("Next EMI - ");
                holder.pendingEmi.setText("-");
                holder.nextEmiText.setText("-");
            } else {
                holder.pendingEmi.setText("-");
                holder.nextEmiTitle.setText("Closed on");
                // A completion time of zero or less is treated as unknown and shown as a dash.
                // Otherwise it is formatted with the withdrawal-date format, so whether the year
                // appears follows the initiation year.
                if (drawDown.getCompletionTime() > 0) {
                    Date completionDate = new Date(drawDown.getCompletionTime());
                    holder.nextEmiText.setText(sdf.format(completionDate));
                } else {
                    holder.nextEmiText.setText("-");
                }
            }
            return convertView;
        }

        /**
         * Holds a row's views plus its drawdown; drawDown is the only field the activity's click
         * handler reads.
         */
        public class TxnHolder {
            ImageView topupImage;
            TextView topupName;
            TextView topupAmount;
            TextView topupDate;
            TextView nextEmiTitle;
            TextView nextEmiText;
            TextView pendingEmi;
            LinearLayout pendingEmiContainer;
            public LoanDrawDown drawDown;
        }
    }

    /**
     * Clears and refills the shared list from the database, then notifies the adapter. It runs
     * once in onCreate and again on each update broadcast.
     */
    private void setupViews() {
        mLoanDrawDownList.clear();
        mLoanDrawDownList.addAll(mDBHelper.getAllSuccessfulDrawDown());
        mTopupAdapter.notifyDataSetChanged();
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
        // Saving the uuid lets a recreated activity reload the same application; a null uuid is
        // saved as null and leads back to the most-recent fallback.
        super.onSaveInstanceState(outState);
        Log.d(TAG, "------ onSaveInstanceState -------");
        outState.putString("uuid", mUUID);

    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver cannot call setupViews on a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }
}
