/*
 * Shows one loan drawdown and one of its EMIs, both read from DBHelper. onCreate picks the records
 * from the intent extras or the saved state and fills the views through setupViews. It then calls
 * LOCApi.SetGetDrawDowns and redraws when that call returns rc 0. While the screen is open, the
 * local broadcast "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN" reloads both records and redraws them.
 * Back, Home and OK all go through syncDrawDown, which moves status 4 to 5 and 6 to 7, stores and
 * sends the drawdown, and closes the screen.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.WebViewActivity;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LOCTopupEMIActivity extends AppCompatActivity implements LOCRegistrationParentInterface {

    /**
     * Used both as the log tag and as the screen name sent to the analytics tracker in onCreate.
     */
    private static final String TAG = LOCTopupEMIActivity.class.getSimpleName();

    /**
     * Container and label driven by the LOCRegistrationParentInterface callbacks EnableActionText
     * and ShowActionText.
     */
    private View mActionContainer;
    private TextView mAction;

    /**
     * Drawdown UUID from the "DrawdownUUID" extra; like mUUID it is written back in
     * onSaveInstanceState so a recreated screen resolves the same records.
     */
    private String mDrawdownUUID;
    /**
     * Holds subscriptions handed in through AddToDisposable; all of them are disposed in
     * onDestroy.
     */
    private CompositeDisposable mDisposable;
    /**
     * EMI UUID from the "uuid" extra; when set, onCreate uses it ahead of mDrawdownUUID.
     */
    private String mUUID;

    private DBHelper mDBHelper;
    private InputMethodManager mInputMethodManager;

    private ImageButton mHome;

    private FrameLayout mRootView;
    private LinearLayout mPrePayLL, mEmiPaymentLL, mEmiPendingContainer, mTenureContainer;
    private TextView mEmiDateTV, mEmiMonthTV, mEmiAmountTV, mEmiStatusTV, mDrawDownStatusTV, mEMIInfoTV, mPrePayTV, mOverdueStatusTV;
    private TextView mEmiTenureTV, mEmiPending, mTopUpDateTV;
    private RelativeLayout mDateContainerRL;
    private FrameLayout mEditFL;
    private EditText mTopupNameET;
    private ImageView mTopupNameEditIV, mTopupNameEditDoneIV;
    private ProgressBar mFetchProgress;
    private View mEmiDateBg;
    /**
     * EMI shown in the date card; it can stay null for a closed drawdown, and setupViews then
     * takes its no-EMI branch.
     */
    private LoanEMI mLoanEMI;
    private LoanDrawDown mLoanDrawDown;
    private NumberFormat nf;
    private TextView mTopUpAmount;

    /**
     * The "DrawDownInfo" action makes onCreate open the drawdown info screen right after the views
     * are filled.
     */
    public static Intent launchIntentForDrawDownInfo(Context context, String drawdownUUID){
        Intent i = new Intent(context, LOCTopupEMIActivity.class);
        i.setAction("DrawDownInfo");
        i.putExtra("DrawdownUUID", drawdownUUID);
        return i;
    }

    /**
     * Without an action, onCreate only shows the drawdown and uses its most recent unpaid EMI.
     */
    public static Intent launchIntentForInProcessDrawDownInfo(Context context, String drawdownUUID){
        Intent i = new Intent(context, LOCTopupEMIActivity.class);
        i.putExtra("DrawdownUUID", drawdownUUID);
        return i;
    }

    /**
     * Starts from an EMI; onCreate loads the EMI first and then its drawdown through
     * getDrawDownUUID.
     */
    public static Intent launchIntent(Context context, String drawdownEMIUUID){
        Intent i = new Intent(context, LOCTopupEMIActivity.class);
        i.putExtra("uuid", drawdownEMIUUID);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_topup_and_emi);

        // setStatusBarColor exists from API 21, and the translucent flag is cleared so the solid
        // color is the one drawn.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.walnutStatusBar));
        }

        // On first creation the UUIDs come from the intent; after recreation they come from the
        // bundle written in onSaveInstanceState.
        if(savedInstanceState==null) {
            mUUID = getIntent().getStringExtra("uuid");
            mDrawdownUUID = getIntent().getStringExtra("DrawdownUUID");
        } else {
            mUUID = savedInstanceState.getString("uuid");
            mDrawdownUUID = savedInstanceState.getString("DrawdownUUID");
        }

        mDisposable = new CompositeDisposable();

        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mHome = (ImageButton) findViewById(R.id.home);
        mHome.setOnClickListener(mHomeClickListener);

        mActionContainer = findViewById(R.id.action_container);
        mAction = (TextView) findViewById(R.id.action_text);

        mTopUpAmount = (TextView) findViewById(R.id.top_up_amount);

        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        this.mRootView = (FrameLayout) findViewById(R.id.activity_loc_topup_layout);

        mPrePayLL = (LinearLayout) mRootView.findViewById(R.id.emi_prePay_layout);
        mEmiPaymentLL = (LinearLayout) mRootView.findViewById(R.id.emi_status_layout);
        mDateContainerRL = (RelativeLayout) mRootView.findViewById(R.id.emi_date_container);
        mTopUpDateTV = (TextView) mRootView.findViewById(R.id.top_up_date);
        mEmiTenureTV = (TextView) mRootView.findViewById(R.id.emi_tenure);
        mEmiPendingContainer = (LinearLayout) mRootView.findViewById(R.id.emi_pending_container);
        mTenureContainer = (LinearLayout) mRootView.findViewById(R.id.emi_tenure_container);
        mEmiPending = (TextView) mRootView.findViewById(R.id.emi_pending);
        mEmiDateTV = (TextView) mRootView.findViewById(R.id.emi_date_tv);
        mEmiMonthTV = (TextView) mRootView.findViewById(R.id.emi_month_tv);
        mEmiAmountTV = (TextView) mRootView.findViewById(R.id.emi_amount_tv);
        mEmiStatusTV = (TextView) mRootView.findViewById(R.id.emi_status);
        mDrawDownStatusTV = (TextView) mRootView.findViewById(R.id.emi_message);
        mTopupNameET = (EditText) mRootView.findViewById(R.id.top_up_name);

        // The name field starts read-only; it only becomes editable when focusability is turned
        // back on.
        mTopupNameET.setFocusable(false);
        mTopupNameET.setFocusableInTouchMode(false);

        mEditFL = (FrameLayout) mRootView.findViewById(R.id.emi_object_name_edit_container);
        mEditFL.setVisibility(View.GONE);
        mTopupNameEditIV = (ImageView) mRootView.findViewById(R.id.topup_name_edit);
        mTopupNameEditDoneIV = (ImageView) mRootView.findViewById(R.id.topup_name_done);

        mFetchProgress = (ProgressBar) mRootView.findViewById(R.id.emi_progress);
        // The spinner stays visible only while fetchLoanDrawDown waits for its callback.
        mFetchProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.main_black), PorterDuff.Mode.SRC_ATOP);

        mEmiDateBg = mRootView.findViewById(R.id.emi_date_bg);
        mEMIInfoTV = (TextView) mRootView.findViewById(R.id.emi_info);
        mEMIInfoTV.setOnClickListener(mEmiInfoClickListener);
        mPrePayTV = (TextView) mRootView.findViewById(R.id.emi_prePay);
        mPrePayTV.setOnClickListener(mPrePayClickListener);
        mOverdueStatusTV = (TextView) this.findViewById(R.id.emi_overdue_message);

        this.findViewById(R.id.emailus_container).setOnClickListener(mSupportEmailClickListener);
        this.findViewById(R.id.faq_container).setOnClickListener(mFaqClickListener);

        final View mTapHereFL = mRootView.findViewById(R.id.emi_do_these_sections_contain_list);
        final View topupNameLayout = mRootView.findViewById(R.id.emi_topup_name_container);
        // Forward every touch on this section to the name container
        mTapHereFL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                topupNameLayout.dispatchTouchEvent(motionEvent);
                // Returning true consumes the event, so this section never handles the touch
                // itself.
                return true;
            }
        });

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        // Records are resolved in a fixed order: an EMI UUID loads the EMI and then its drawdown.
        // A drawdown UUID loads the drawdown and then its most recent unpaid EMI. With neither,
        // the first entry of getAllSuccessfulDrawDown is used.
        if(!TextUtils.isEmpty(mUUID)) {
            mLoanEMI = mDBHelper.getLoanEmiByUUID(mUUID);
            if(mLoanEMI != null)
                mLoanDrawDown = mDBHelper.getDrawDownByUUID(mLoanEMI.getDrawDownUUID());
        } else if(!TextUtils.isEmpty(mDrawdownUUID)){
            mLoanDrawDown = mDBHelper.getDrawDownByUUID(mDrawdownUUID);
            if(mLoanDrawDown != null)
                mLoanEMI = mLoanDrawDown.getMostRecentUnpaidEMI();
        } else {
            ArrayList<LoanDrawDown> drawDowns = mDBHelper.getAllSuccessfulDrawDown();
            if(!drawDowns.isEmpty()){
                mLoanDrawDown = drawDowns.get(0);
                mLoanEMI = mLoanDrawDown.getMostRecentUnpaidEMI();
            }
        }

        // A closed drawdown may have no EMI, but an open one needs one. In the failure case only a
        // toast is shown; the activity is not finished, no fetch runs and the receiver is not
        // registered.
        if (mLoanDrawDown == null || (mLoanEMI == null && !mLoanDrawDown.isDrawDownClosed())) {
            Toast.makeText(LOCTopupEMIActivity.this, "Could not find loan application", Toast.LENGTH_SHORT).show();

        } else {
            // Local data is drawn first, so the screen is filled before the network round trip in
            // fetchLoanDrawDown redraws it.
            setupViews();
            fetchLoanDrawDown();

            IntentFilter pUpdateFilter = new IntentFilter();
            pUpdateFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
            // Registered only in this branch, while onDestroy always unregisters.
            LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver, pUpdateFilter);

            // The action is set to null before the click, so the request is consumed once per
            // Intent object; the listener is called with a null view, which it does not read.
            if(getIntent()!=null && TextUtils.equals(getIntent().getAction(), "DrawDownInfo")) {
                getIntent().setAction(null);
                mEmiInfoClickListener.onClick(null);
            } else if(getIntent()!=null && TextUtils.equals(getIntent().getAction(), "DrawDownPrePay")) {
                getIntent().setAction(null);
                // The pre-pay screen opens automatically only for a drawdown that is not closed.
                if(!mLoanDrawDown.isDrawDownClosed())
                    mPrePayClickListener.onClick(null);
            }
        }

        Tracker t = ((WalnutApp) this.getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Rebuilds every view from mLoanDrawDown and mLoanEMI; it runs after onCreate, after a
     * successful fetch and on each update broadcast, and needs mLoanDrawDown to be non-null.
     */
    private void setupViews(){

        mTopupNameET.setText(mLoanDrawDown.getName());
        mTopupNameET.setError(null);
        // Puts the cursor after the last character of the name.
        mTopupNameET.setSelection(mTopupNameET.getText().length());

        Calendar initCal = Calendar.getInstance();
        initCal.setTimeInMillis(mLoanDrawDown.getInitiationTime());
        // Shows the initiation time as the day number, the English short month name and the year,
        // separated by spaces.
        mTopUpDateTV.setText(initCal.get(Calendar.DATE) + " "
                + initCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " "
                + initCal.get(Calendar.YEAR));

        // Tenure and pending counts are shown for an open drawdown or one with status 2; every
        // other closed drawdown gets dashes.
        if(!mLoanDrawDown.isDrawDownClosed() || mLoanDrawDown.getStatus() == 2){
            // A null or empty tenure type counts as months: tenure 1 gives "1 month" and tenure 3
            // gives "3 months". A type other than months or days leaves the text unchanged.
            if(TextUtils.isEmpty(mLoanDrawDown.getTenureType()) || mLoanDrawDown.getTenureType().equals("months")){
                if(mLoanDrawDown.getTenure() == 1){
                    mEmiTenureTV.setText(mLoanDrawDown.getTenure() + " month");
                } else {
                    mEmiTenureTV.setText(mLoanDrawDown.getTenure() + " months");
                }
            } else if(mLoanDrawDown.getTenureType()!=null && mLoanDrawDown.getTenureType().equals("days")){
                if(mLoanDrawDown.getTenure() == 1){
                    mEmiTenureTV.setText(mLoanDrawDown.getTenure() + " day");
                } else {
                    mEmiTenureTV.setText(mLoanDrawDown.getTenure() + " days");
                }
            }

            // A one-time payment has no pending count. Otherwise the text is unpaid over total, so
            // 2 unpaid of 6 gives "2/6", or "-" when hasValidEmis is false.
            if(mLoanDrawDown.isOneTimePayment()){
                mEmiPendingContainer.setVisibility(View.GONE);
            } else {
                if(!mLoanDrawDown.hasValidEmis()){
                    mEmiPending.setText("-");
                } else {
                    mEmiPendingContainer.setVisibility(View.VISIBLE);
                    mEmiPending.setText(mLoanDrawDown.getUnPaidEmiCount() + "/" + mLoanDrawDown.getTotalEmiCount());
                }
            }
        } else {
            mEmiTenureTV.setText("-");
            mEmiPending.setText("-");
        }

        mTopUpAmount.setText(nf.format(mLoanDrawDown.getAmount()));

        if(mLoanEMI != null){

            Calendar emiCal = Calendar.getInstance();
            emiCal.setTimeInMillis(mLoanEMI.getDueDate());

            mEmiMonthTV.setText(emiCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
            mEmiDateTV.setText(emiCal.get(Calendar.DATE) + "");

            Log.d(TAG, "emi.getID " + mLoanEMI.get_id());
            // The date card color comes from getRandomColor, seeded with this EMI's _id.
            int color = WalnutResourceFactory.getRandomColor(this, mLoanEMI.get_id());

            // Up to API 21 the drawable is wrapped and tinted, and mutate keeps the tint off other
            // users of the same resource. setBackground exists from API 16, with
            // setBackgroundDrawable below that. Newer versions tint through setBackgroundTintList.
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                Drawable wrapDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.bg_emi_date));
                DrawableCompat.setTint(wrapDrawable.mutate(), color);
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mEmiDateBg.setBackground(wrapDrawable);
                } else {
                    mEmiDateBg.setBackgroundDrawable(wrapDrawable);
                }
            } else {
                mEmiDateBg.setBackgroundTintList(ColorStateList.valueOf(color));
            }

            mEmiAmountTV.setText("Amount : " + nf.format(mLoanEMI.getAmount()));
            // A one-time payment is labelled "Due Date". Otherwise the EMI is compared by UUID
            // with the drawdown's first EMI to choose "First EMI" or "Next EMI".
            if(mLoanDrawDown.isOneTimePayment()){
                mEmiStatusTV.setText("Due Date");
            } else {
                LoanEMI firstEMI = WalnutApp.getInstance().getDbHelper().getFirstLoanEmiByDrawDownUUID(mLoanDrawDown.getUUID());
                if (TextUtils.equals(mLoanEMI.getUUID(), firstEMI.getUUID())) {
                    mEmiStatusTV.setText("First EMI");
                } else {
                    mEmiStatusTV.setText("Next EMI");
                }
            }

            // Both times are moved to the start of the day before subtracting, so the hour of the
            // due time does not change the day count.
            Calendar emiDueDateCal = Calendar.getInstance();
            emiDueDateCal.setTimeInMillis(mLoanEMI.getDueDate());
            Util.DateTimeUtil.setTimeToBeginningOfDay(emiDueDateCal);
            long emiDueDate = emiDueDateCal.getTimeInMillis();

            Calendar nowCal = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToBeginningOfDay(nowCal);
            long now = nowCal.getTimeInMillis();

            long diffMs = emiDueDate - now;
            // Integer division truncates toward zero; a due date three whole days back gives
            // -259200000 ms, then -3, shown below as "3d overdue".
            long diffDay = (diffMs) / (24 * 60 * 60 * 1000);

            // The overdue text needs both a past due date and EMI status 1. INVISIBLE in the other
            // case keeps the row's space, so the layout does not shift.
            if(diffDay < 0 && mLoanEMI.getStatus()==1){
                mOverdueStatusTV.setText((-diffDay) + "d overdue");
                mOverdueStatusTV.setVisibility(View.VISIBLE);
            } else {
                mOverdueStatusTV.setText(null);
                mOverdueStatusTV.setVisibility(View.INVISIBLE);
            }

            // Hidden on every pass; the status block further down shows it again only for certain
            // drawdown statuses with a message.
            mDrawDownStatusTV.setVisibility(View.GONE);

            // The pay action is hidden first and shown only for an EMI expected as "NONACH" with
            // status 0. A payment link opens in WebViewActivity; otherwise a payment message opens
            // the prepayment screen in "forPayEmi" mode with both UUIDs.
            LinearLayout actionLL = (LinearLayout) mRootView.findViewById(R.id.emi_action_layout);
            actionLL.setVisibility(View.GONE);
            if(TextUtils.equals("NONACH", mLoanEMI.getPaymentMethodExpected())
                    && mLoanEMI.getStatus() == 0) {

                if(!TextUtils.isEmpty(mLoanEMI.getPaymentLink())) {
                    actionLL.setVisibility(View.VISIBLE);
                    actionLL.setOnClickListener(view -> {
                        Intent i = new Intent(LOCTopupEMIActivity.this, WebViewActivity.class);
                        i.setData(Uri.parse(mLoanEMI.getPaymentLink()));
                        startActivity(i);
                    });
                } else if(!TextUtils.isEmpty(mLoanEMI.getPaymentMessage())){
                    actionLL.setVisibility(View.VISIBLE);
                    actionLL.setOnClickListener(view -> startActivity(LOCDrawDownPrePaymentActivity.launchIntent(LOCTopupEMIActivity.this, "forPayEmi", mLoanDrawDown.getUUID(), mLoanEMI.getUUID())));
                }

            }
        } else {
            // With no EMI, status 2 with zero EMIs shows a placeholder first-EMI card tinted from
            // the drawdown's _id; any other case hides the label, the date card and the amount.
            if(mLoanDrawDown.getStatus() == 2 && mLoanDrawDown.getTotalEmiCount() == 0) {
                mEmiStatusTV.setText("First EMI");
                mEmiAmountTV.setText("Amount : -");
                mEmiMonthTV.setText("");
                mEmiDateTV.setText("-");

                int color = WalnutResourceFactory.getRandomColor(this, mLoanDrawDown.get_id());

                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    Drawable wrapDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.bg_emi_date));
                    DrawableCompat.setTint(wrapDrawable.mutate(), color);
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mEmiDateBg.setBackground(wrapDrawable);
                    } else {
                        mEmiDateBg.setBackgroundDrawable(wrapDrawable);
                    }
                } else {
                    mEmiDateBg.setBackgroundTintList(ColorStateList.valueOf(color));
                }

            } else {
                mEmiStatusTV.setVisibility(View.GONE);
                mDateContainerRL.setVisibility(View.GONE);
                mEmiAmountTV.setVisibility(View.GONE);
            }
        }

        // Reset on every pass, because the status check below may have replaced the button with
        // "OK" on an earlier pass.
        mPrePayTV.setText("Pre-Pay");
        mPrePayTV.setOnClickListener(mPrePayClickListener);

        // For statuses 2, 4, 5, 6 and 7 the button becomes "OK", which runs syncDrawDown. Any
        // status message is shown in red for 6 or 7 and in green for the rest.
        if(mLoanDrawDown.getStatus() == 2 || mLoanDrawDown.getStatus() == 4
                || mLoanDrawDown.getStatus() == 6 || mLoanDrawDown.getStatus() == 5
                || mLoanDrawDown.getStatus() == 7) {

            mPrePayTV.setText("OK");
            mPrePayTV.setOnClickListener(mOkClickListener);

            if (!TextUtils.isEmpty(mLoanDrawDown.getStatusMsg())) {

                int colorId = (mLoanDrawDown.getStatus() == 6
                        || mLoanDrawDown.getStatus() == 7)
                        ? R.color.main_red : R.color.green;

                mDrawDownStatusTV.setTextColor(ContextCompat.getColor(LOCTopupEMIActivity.this, colorId));
                mDrawDownStatusTV.setText(mLoanDrawDown.getStatusMsg());
                mDrawDownStatusTV.setVisibility(View.VISIBLE);
            }

        }

        // The info link is shown only when the drawdown has valid EMIs.
        mEMIInfoTV.setVisibility(mLoanDrawDown.hasValidEmis() ? View.VISIBLE : View.GONE);

        // A closed drawdown hides the pre-pay section, and a one-time payment hides the EMI
        // payment section.
        if(mLoanDrawDown.isDrawDownClosed()){
            mPrePayLL.setVisibility(View.GONE);
        } else {
            mPrePayLL.setVisibility(View.VISIBLE);
        }

        if(mLoanDrawDown.isOneTimePayment()){
            mEmiPaymentLL.setVisibility(View.GONE);
        } else {
            mEmiPaymentLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the same sync as Back, but does not finish right away; syncDrawDown finishes itself
     * when needed.
     */
    private View.OnClickListener mOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            syncDrawDown();
        }
    };

    /**
     * Sends an analytics hit, then opens the prepayment screen in "forPrePay" mode with no EMI
     * UUID; onCreate also calls it with a null view.
     */
    private View.OnClickListener mPrePayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WalnutApp.getInstance().sendAppStatsHit("LOCPrePayClicked");
            LOCTopupEMIActivity.this.startActivity(LOCDrawDownPrePaymentActivity.launchIntent(LOCTopupEMIActivity.this, "forPrePay", mLoanDrawDown.getUUID(), null));
        }
    };

    /**
     * Opens the drawdown info screen for the current drawdown; onCreate calls it with a null view.
     */
    private View.OnClickListener mEmiInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOCTopupEMIActivity.this.startActivity(LOCDrawDownInfoActivity.launchIntent(LOCTopupEMIActivity.this, mLoanDrawDown.getUUID()));
        }
    };

    /**
     * Routed through onBackPressed, so Home and Back share the sync-then-finish path.
     */
    private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    private View.OnClickListener mNameEditlickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mTopupNameEditDoneIV.setVisibility(View.VISIBLE);
            mTopupNameEditIV.setVisibility(View.GONE);

            mTopupNameET.setFocusable(true);
            mTopupNameET.setFocusableInTouchMode(true);
            mTopupNameET.requestFocus();
            mTopupNameET.setSelection(mTopupNameET.length());

            mInputMethodManager.showSoftInput(mTopupNameET, 0);
        }
    };

    private View.OnClickListener mNameEditDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mTopupNameET.getText().toString().trim().length()>0) {
                mTopupNameEditDoneIV.setVisibility(View.GONE);
                mTopupNameEditIV.setVisibility(View.VISIBLE);

                mTopupNameET.setFocusable(false);
                mTopupNameET.setFocusableInTouchMode(false);
                mTopupNameET.clearFocus();
                mInputMethodManager.hideSoftInputFromWindow(mTopupNameET.getApplicationWindowToken(), 0);

                mLoanDrawDown.setName(mTopupNameET.getText().toString().trim());
                fetchLoanDrawDown();
            } else {
                mTopupNameET.setError("What is this for?");
                return;
            }
        }
    };

    /**
     * Sends the current drawdown and, on rc 0, reloads it from the database by UUID before
     * redrawing. An already chosen EMI is kept and reloaded by UUID, and only a missing one is
     * filled from the reloaded drawdown.
     */
    private void fetchLoanDrawDown(){
        // Stays visible until the callback below hides it, whatever the rc.
        mFetchProgress.setVisibility(View.VISIBLE);

        LOCApi.SetGetDrawDowns(LOCTopupEMIActivity.this, this.mLoanDrawDown, new LOCApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int rc, Object pParameters) {
                mFetchProgress.setVisibility(View.INVISIBLE);

                // Any rc other than 0 leaves the current objects and views as they were.
                if (rc == 0) {
                    mLoanDrawDown = mDBHelper.getDrawDownByUUID(mLoanDrawDown.getUUID());
                    if(mLoanEMI==null)
                        mLoanEMI = mLoanDrawDown.getMostRecentUnpaidEMI();
                    else
                        mLoanEMI = mDBHelper.getLoanEmiByUUID(mLoanEMI.getUUID());

                    setupViews();
                }
            }
        });
    }

    /**
     * Reloads the same way as a successful fetch and then redraws, but skips the work once the
     * activity is finishing.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "OnBroadcast receive action " + intent.getAction());
            if(!LOCTopupEMIActivity.this.isFinishing() && TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN")) {
                mLoanDrawDown = mDBHelper.getDrawDownByUUID(mLoanDrawDown.getUUID());
                if(mLoanEMI==null)
                    mLoanEMI = mLoanDrawDown.getMostRecentUnpaidEMI();
                else
                    mLoanEMI = mDBHelper.getLoanEmiByUUID(mLoanEMI.getUUID());

                setupViews();
            }
        }
    };

    /**
     * Only passes the result on; this screen reads no results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Interface callback with nothing to do on this screen.
     */
    @Override
    public void OnActionDone() {

    }

    /**
     * Only the enabled state of the container changes; the label text is untouched.
     */
    @Override
    public void EnableActionText(boolean pEnable)
    {
        if(pEnable)
        {
            mActionContainer.setEnabled(true);
        }
        else
        {
            mActionContainer.setEnabled(false);
        }
    }

    /**
     * The text is set even when the container is hidden, so showing it later needs a new call.
     */
    @Override
    public void ShowActionText(boolean pShow, String pString)
    {
        if(pShow)
        {
            mActionContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            mActionContainer.setVisibility(View.GONE);
        }

        mAction.setText(pString);
    }

    /**
     * Disposed with all the others in onDestroy; RxJava's CompositeDisposable disposes at once
     * anything added after that.
     */
    @Override
    public void AddToDisposable(Disposable pDisposable)
    {
        mDisposable.add(pDisposable);
    }

    /**
     * Passes the whole current drawdown to LOCUtil to build the support email.
     */
    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LOCUtil.launchLOCDrawdownEmailIntent(LOCTopupEMIActivity.this, mLoanDrawDown);
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(LOCInformationActivity.launchLOCFAQIntent(LOCTopupEMIActivity.this));

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Only the two UUIDs are saved; the drawdown and EMI are read again from the database in
     * onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        Log.d(TAG, "------ onSaveInstanceState -------");

        bundle.putString("uuid", mUUID);
        bundle.putString("DrawdownUUID", mDrawdownUUID);
    }

    /**
     * finish runs at once, so the asynchronous callback in syncDrawDown later sees isFinishing and
     * does not finish a second time.
     */
    @Override
    public void onBackPressed() {
        syncDrawDown();
        finish();
    }

    /**
     * A null drawdown, or status 5 or 7, finishes without sending. Otherwise status 4 becomes 5
     * and 6 becomes 7, and any other status is kept. The drawdown is written to the database and
     * then sent. From the OK button the screen closes only when the send returns rc 0 with
     * non-null output. For example, status 6 is stored and sent as 7, and a later sync from that
     * screen finishes at once.
     */
    public void syncDrawDown(){
        if(mLoanDrawDown == null) {
            finish();
            return;
        }

        if(mLoanDrawDown.getStatus() == 5 || mLoanDrawDown.getStatus() == 7) {
            finish();
            return;
        }

        if(mLoanDrawDown.getStatus() == 4)
            mLoanDrawDown.setStatus(5);
        else if(mLoanDrawDown.getStatus() == 6)
            mLoanDrawDown.setStatus(7);

        WalnutApp.getInstance().getDbHelper().updateDrawDownStatus(mLoanDrawDown);

        LOCApi.SetGetDrawDowns(this, mLoanDrawDown, new LOCApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int rc, Object output) {
                if(!LOCTopupEMIActivity.this.isFinishing() && rc == 0 && output!=null){
                    finish();
                }
            }
        });
    }

    /**
     * Unregisters the update receiver, then disposes all subscriptions handed in through
     * AddToDisposable.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);

        if(mDisposable!=null)
            mDisposable.dispose();

    }
}
