/*
 * Draws a bar chart of transaction totals for a chosen period, split into day, week, month or
 * quarter bars, with a right-hand drawer for filtering by account, categories, tags or ATM. The
 * period tabs and the left/right arrows set the range fields mStartCal and mEndCal and the static
 * codes mSelectedTab and mCurrentlySelectedDistribution, and every such change ends in
 * setupMonthSpendView. That method builds one SpendBarData per bar from DBHelper totals on an io
 * thread, then on the main thread feeds the chart and stores the bar list as the chart's tag. The
 * bar selection listener and the review button read that tag to fill the header or to open
 * ChartListActivity for one bar, whose "ReloadData" result triggers a reload and is handed back
 * when this activity finishes. Drawer account, category and tag choices wait for Apply, while the
 * ATM toggle reaches the next load directly.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.CategoryView;
import com.evdevio.walnut.app.views.GraphValueAmountFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.rxbinding2.view.RxView;
import com.wefika.flowlayout.FlowLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class ChartActivity extends AppCompatActivity {
    private static final String TAG = "ChartActivity";
    /**
     * Account filter id; -1 means all accounts. setupMonthSpendView rewrites it from mAccount on
     * every load, and the review listener passes it to ChartListActivity.
     */
    private int mAccountId = -1;
    private int listHeight = 0;
    private DBHelper mDbHelper;
    private ImageView mBack;
    private TextView mReview;
    /**
     * Opens the transaction list for the currently highlighted bar. It is also attached to the
     * share button, and mBarClickListener calls it when the already highlighted bar is tapped
     * again.
     */
    private View.OnClickListener mReviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Highlight h[] = mMonthSpendChart.getHighlighted();
            // With no highlighted bar nothing happens, so no list is opened and no stats hit is
            // sent.
            if (h != null && h.length >0)
            {
                SpendBarData spendBarData;
                int index = h[0].getXIndex();
                // The chart's tag holds the SpendBarData list of the last load. Each bar's
                // barIndex equals its position in that list, because bars are appended in index
                // order, so the highlight's x index can be used as a list index.
                ArrayList<SpendBarData> entryList = (ArrayList<SpendBarData>)mMonthSpendChart.getTag();
                spendBarData = entryList.get(index);

                ArrayList<String> categoriesStrings = new ArrayList<>();
                ArrayList<String> tagsStrings = new ArrayList<>();
                // Uses the applied mCategories, not the pending drawer selection, so the list
                // shows the same filter as the chart.
                if(mCategories != null && !mCategories.isEmpty()) {
                    for (CategoryInfo categoryInfo : mCategories) {
                        categoriesStrings.add(Transaction.getCategoryByName(ChartActivity.this, categoryInfo.getCategoryName()));
                    }
                }
                if(mTags != null && !mTags.isEmpty()) {
                    for(Tag tag : mTags) {
                        tagsStrings.add(tag.getTag());
                    }
                }
                // The same fixed pair that setupMonthSpendView passes as its ATM argument, so the
                // list and the bar agree on which transactions count.
                int[] atms = null;
                if(mIncludeATM) {
                    atms = new int[]{15, 3};
                }
                // Request code 4448 is matched in onActivityResult. The bar's start and end millis
                // and the current title and period texts go along as the list's range and labels.
                startActivityForResult(ChartListActivity.launchIntent(ChartActivity.this, mAccountId,
                        spendBarData.startPoint, spendBarData.endPoint, mTitle.getText().toString(),
                        mSelectedPeriod.getText().toString(), categoriesStrings, tagsStrings, atms),
                        4448);

                WalnutApp.getInstance().sendAppStatsHit("ChartView", "Review", (long)0);
            }
        }
    };
    private SharedPreferences mSp;
    private Account mAccount;
    private Intent mResultIntent;
    private int mResultCode;
    private LayoutInflater mInflater;
    private View mSliderLeftView;
    private ImageView mAtmCatIV;
    private ArrayList<View> mTabViews;
    private ArrayList<Account> mAccounts;
    private TextView mTitle, mAmount, mSelectedPeriod, mRange, mSelector1, mSelector2;
    private ImageView mMoveLeft, mMoveRight, mFilterBtn;
    private Calendar mNow, mStartCal, mEndCal, mFirstTxnDate;
    private TabLayout mTabLayout;
    private TabLayout.Tab mMonthTab, mHalfYearTab, mYearTab, mAllTimeTab;
    private DrawerLayout mDrawerLayout;
    private FlowLayout mAccountContainer, mTagContainer, mCategoryContainer;
    /**
     * Bar size code: 0 day, 1 week, 2 month, 3 quarter, as the selector labels set in
     * mTabSelectedListener show. Both codes are static, so they are shared by all instances of
     * this activity, and onCreate resets them through the tab listener.
     */
    private static int mCurrentlySelectedDistribution = 2;
    /**
     * Period tab code: 0 month, 2 six months, 3 twelve months, 4 all time. No tab uses 1.
     */
    private static int mSelectedTab = 4;
    /**
     * 12dp converted to pixels, reapplied as horizontal padding each time a selector background
     * changes.
     */
    private float pixel12;
    private TextView mCurrentSelector;
    private int mSelectorColorWhite, mSelectorColorBlue;
    /**
     * Two-segment toggle under the chart. The state changes only when the tapped segment is not
     * the current one. A tap on the already selected segment only sends the stats hit.
     */
    private View.OnClickListener mSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentSelector == mSelector1 && v == mSelector2) {
                mSelector1.setBackgroundResource(R.drawable.segment_left);
                mSelector1.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector1.setTextColor(mSelectorColorWhite);

                mCurrentSelector = mSelector2;

                mSelector2.setBackgroundResource(R.drawable.segment_right_selected);
                mSelector2.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector2.setTextColor(mSelectorColorBlue);
                // The second segment means week on the month and six-month tabs and quarter on the
                // twelve-month and all-time tabs, matching the labels set when the tab was chosen.
                if (mSelectedTab == 0) {
                    mCurrentlySelectedDistribution = 1;
                } else if (mSelectedTab == 2) {
                    mCurrentlySelectedDistribution = 1;
                } else if (mSelectedTab == 3) {
                    mCurrentlySelectedDistribution = 3;
                } else if (mSelectedTab == 4) {
                    mCurrentlySelectedDistribution = 3;
                }
                setupMonthSpendView();
            } else if (mCurrentSelector == mSelector2 && v == mSelector1) {
                mSelector1.setBackgroundResource(R.drawable.segment_left_selected);
                mSelector1.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector1.setTextColor(mSelectorColorBlue);

                mCurrentSelector = mSelector1;

                mSelector2.setBackgroundResource(R.drawable.segment_right);
                mSelector2.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector2.setTextColor(mSelectorColorWhite);

                // The first segment means day on the month tab and month on every other tab.
                if (mSelectedTab == 0) {
                    mCurrentlySelectedDistribution = 0;
                } else if (mSelectedTab == 2) {
                    mCurrentlySelectedDistribution = 2;
                } else if (mSelectedTab == 3) {
                    mCurrentlySelectedDistribution = 2;
                } else if (mSelectedTab == 4) {
                    mCurrentlySelectedDistribution = 2;
                }
                setupMonthSpendView();
            }
            WalnutApp.getInstance().sendAppStatsHit("ChartView", "BottomSelectorToggled", (long)0);
        }
    };
    /**
     * Steps the visible range one period back: 1, 6 or 12 months for tabs 0, 2 and 3. The all-time
     * tab already starts at the first transaction, so it returns at once, with no reload and no
     * stats hit.
     */
    private View.OnClickListener mMoveLeftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "Move Left " + mSelectedTab+" mStartCal "+mStartCal.getTime()+" mFirstTxnDate "+mFirstTxnDate.getTime());
            if (mSelectedTab == 0) {
                // A step is taken only while the range starts after the first transaction date.
                // Once the start is at or before it, further taps change nothing but still reload.
                if(mStartCal.getTimeInMillis() > mFirstTxnDate.getTimeInMillis()) {
                    mStartCal.add(Calendar.MONTH, -1);
                    mEndCal.add(Calendar.MONTH, -1);

                    // Calendar.add keeps the day of month where it can, so an end of 30 April
                    // moved back one month becomes 30 March. The end-of-month helper then moves it
                    // to 31 March, and the start is realigned the same way.
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                }
            } else if (mSelectedTab == 2) {
                if(mStartCal.getTimeInMillis() > mFirstTxnDate.getTimeInMillis()) {
                    mStartCal.add(Calendar.MONTH, -6);
                    mEndCal.add(Calendar.MONTH, -6);

                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                    Log.d(TAG, "startCal" + mStartCal.getTime() + " endCall " + mEndCal.getTime());
                }
            } else if (mSelectedTab == 3) {
                if(mStartCal.getTimeInMillis() > mFirstTxnDate.getTimeInMillis()) {
                    mStartCal.add(Calendar.MONTH, -12);
                    mEndCal.add(Calendar.MONTH, -12);

                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                }
            } else if (mSelectedTab == 4) {
                return;
            }

            Log.d(TAG, "Post move left start " + mStartCal.getTime() + " endCal " + mEndCal.getTime());
            // Both arrow states are recomputed after every step: left is disabled at or before the
            // first transaction date, right is disabled once the range end reaches the moment
            // captured in mNow.
            if(mStartCal.getTimeInMillis() <=mFirstTxnDate.getTimeInMillis()) {
                mMoveLeft.setEnabled(false);
                mMoveLeft.setAlpha(0.4f);
            } else {
                mMoveLeft.setEnabled(true);
                mMoveLeft.setAlpha(1.0f);
            }

            if (mEndCal.getTimeInMillis() >= mNow.getTimeInMillis()) {
                mMoveRight.setEnabled(false);
                mMoveRight.setAlpha(0.4f);
            } else {
                mMoveRight.setEnabled(true);
                mMoveRight.setAlpha(1.0f);
            }

            WalnutApp.getInstance().sendAppStatsHit("ChartView", "BottomDurationToggled", (long)0);
            setupMonthSpendView();
        }
    };
    /**
     * Mirror of the left step: moves the range forward by 1, 6 or 12 months while its end is still
     * before mNow, and does nothing on the all-time tab.
     */
    private View.OnClickListener mMoveRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "Move Right " + mSelectedTab+" mEndCal "+mEndCal.getTime()+" mNow "+mNow.getTime());
            if (mSelectedTab == 0) {
                if(mEndCal.getTimeInMillis() < mNow.getTimeInMillis()) {
                    mStartCal.add(Calendar.MONTH, 1);
                    mEndCal.add(Calendar.MONTH, 1);

                    // 30 April plus one month gives 30 May from Calendar.add, so the end-of-month
                    // helper is needed to reach 31 May and keep the whole month in range.
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                }
            } else if (mSelectedTab == 2) {
                if(mEndCal.getTimeInMillis() < mNow.getTimeInMillis()) {
                    mStartCal.add(Calendar.MONTH, 6);
                    mEndCal.add(Calendar.MONTH, 6);

                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                }
            } else if (mSelectedTab == 3) {
                if(mEndCal.getTimeInMillis() < mNow.getTimeInMillis()) {
                    mStartCal.add(Calendar.MONTH, 12);
                    mEndCal.add(Calendar.MONTH, 12);

                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                }
            } else if (mSelectedTab == 4) {
                return;
            }

            Log.d(TAG, "Post move right start " + mStartCal.getTime() + " endCal " + mEndCal.getTime());
            if(mStartCal.getTimeInMillis() <=mFirstTxnDate.getTimeInMillis()) {
                mMoveLeft.setEnabled(false);
                mMoveLeft.setAlpha(0.4f);
            } else {
                mMoveLeft.setEnabled(true);
                mMoveLeft.setAlpha(1.0f);
            }

            if (mEndCal.getTimeInMillis() >= mNow.getTimeInMillis()) {
                mMoveRight.setEnabled(false);
                mMoveRight.setAlpha(0.4f);
            } else {
                mMoveRight.setEnabled(true);
                mMoveRight.setAlpha(1.0f);
            }

            WalnutApp.getInstance().sendAppStatsHit("ChartView", "BottomDurationToggled", (long)0);
            setupMonthSpendView();
        }
    };

    /**
     * Builds a plain intent with no extras. The activity starts on the six-month view with no
     * filters.
     */
    public static Intent launchIntent(Context context) {
        Intent intent = new Intent(context, ChartActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        // On Lollipop and later the translucent status bar flag is cleared so that the chart's own
        // status bar color can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.chart_status_bar));
        }

        // Every chart load is added to this container so that onDestroy can dispose loads still
        // running.
        mDisposable = new CompositeDisposable();

        mDbHelper = WalnutApp.getInstance().getDbHelper();
        // mNf formats the axis and value labels through GraphValueAmountFormatter. mNf2 formats
        // the header amount of the selected bar.
        mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mNf2 = WalnutApp.getInstance().getAbsoluteAmountFormat();
        mGraphValueAmountFormatter = new GraphValueAmountFormatter(mNf);
        mSp = PreferenceManager.getDefaultSharedPreferences(this);

        // Captured once, so "now" stays fixed for the activity's lifetime. It decides when the
        // right arrow is disabled and which bar holds the current moment.
        mNow = Calendar.getInstance();
        mNow.setFirstDayOfWeek(Calendar.MONDAY);

        mStartCal = Calendar.getInstance();
        mStartCal.setFirstDayOfWeek(Calendar.MONDAY);

        // The range start is set from the first transaction here, but the tab selection later in
        // onCreate replaces both range calendars.
        mFirstTxnDate = mDbHelper.getFirstTransactionDate();
        mStartCal.setTimeInMillis(mFirstTxnDate.getTimeInMillis());

        mEndCal = Calendar.getInstance();
        mEndCal.setFirstDayOfWeek(Calendar.MONDAY);
        Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);

        pixel12 = Util.dpToPx(ChartActivity.this, 12);

        mSelectorColorBlue = ContextCompat.getColor(this, R.color.chart_selector_blue);
        mSelectorColorWhite = ContextCompat.getColor(this, R.color.white);

        mCategories = new ArrayList<>();
        mTags = new ArrayList<>();

        mTitle = (TextView) findViewById(R.id.title);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed so that swiping cannot open the filter drawer. Only the filter button
        // opens it, and the back button, back key or Apply close it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mSliderLeftView = findViewById(R.id.sliding_panel_left);
        mFilterBtn = (ImageView) findViewById(R.id.filter_btn);
        setupFilterView();
        // Toggles the filter drawer and swaps the back icon between close and arrow, so the icon
        // shows whether back will close the drawer or leave. The click is handled only after mBack
        // is assigned further down.
        RxView.clicks(mFilterBtn).subscribe(o -> {
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                mBack.setImageResource(R.drawable.ic_arrow_back_white);
            } else {
                mBack.setImageResource(R.drawable.ic_close_white);
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        // Four tabs are added in the order month, six months, twelve months, all time. The
        // listener compares the tab it receives against these fields, not positions.
        mTabViews = new ArrayList<>();
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));
        mTabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.white_80), ContextCompat.getColor(this, R.color.white));
        mMonthTab = mTabLayout.newTab();
        mMonthTab.setText("MONTH");
        mTabLayout.addTab(mMonthTab);
        mHalfYearTab = mTabLayout.newTab();
        mHalfYearTab.setText("6 MONTHS");
        mTabLayout.addTab(mHalfYearTab);
        mYearTab = mTabLayout.newTab();
        mYearTab.setText("12 MONTHS");
        mTabLayout.addTab(mYearTab);
        mAllTimeTab = mTabLayout.newTab();
        mAllTimeTab.setText("ALL TIME");
        mTabLayout.addTab(mAllTimeTab);
        mTabLayout.addOnTabSelectedListener(mTabSelectedListener);

        mAmount = (TextView) findViewById(R.id.amount);
        mSelectedPeriod = (TextView) findViewById(R.id.selected_period);
        mRange = (TextView) findViewById(R.id.date_range);
        mMoveLeft = (ImageView) findViewById(R.id.move_left_btn);
        mMoveRight = (ImageView) findViewById(R.id.move_right_btn);
        mMoveLeft.setOnClickListener(mMoveLeftClickListener);
        mMoveRight.setOnClickListener(mMoveRightClickListener);

        mSelector1 = (TextView)findViewById(R.id.selector_btn_1);
        mSelector2 = (TextView)findViewById(R.id.selector_btn_2);

        mSelector1.setOnClickListener(mSelectorClickListener);
        mSelector2.setOnClickListener(mSelectorClickListener);

        // Configures the chart view before the first tab selection below, because that selection
        // starts a load whose result is written into mMonthSpendChart.
        getMonthSpendView();

        // The listener is also invoked directly, so the six-month range, selector labels, arrow
        // states and first chart load are all set up here.
        mHalfYearTab.select();
        mTabSelectedListener.onTabSelected(mHalfYearTab);

        mBack = (ImageView) findViewById(R.id.back_btn);
        // Back first closes an open filter drawer, then finishes the activity on a later tap. The
        // result stored by setResultInfo is passed on in finish.
        RxView.clicks(mBack).subscribe(o -> {
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mBack.setImageResource(R.drawable.ic_arrow_back_white);
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                finish();
            }
        });
        
        View shareBtn = findViewById(R.id.share_btn);
        shareBtn.setOnClickListener(mReviewClickListener);

        mReview = (TextView) findViewById(R.id.reviews_btn);
        mReview.setOnClickListener(mReviewClickListener);

        // Obtain the shared Tracker instance.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Each tab resets the selector to its first segment, sets the codes, rebuilds the range from a
     * fresh Calendar rather than from the arrow-shifted one, and updates the arrows before one
     * reload at the end.
     */
    private TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(final TabLayout.Tab tab) {
            Log.d(TAG, "OnTabSelected Called "+tab);

            if (tab == mMonthTab) {

                // The month tab offers day and week bars, and starts with day bars.
                mSelector1.setText("DAY");
                mSelector1.setBackgroundResource(R.drawable.segment_left_selected);
                mSelector1.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector1.setTextColor(mSelectorColorBlue);

                mCurrentlySelectedDistribution = 0;
                mCurrentSelector = mSelector1;

                mSelector2.setText("WEEK");
                mSelector2.setBackgroundResource(R.drawable.segment_right);
                mSelector2.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector2.setTextColor(mSelectorColorWhite);

                mSelectedTab = 0;

                // New instances are needed because the all-time branch of the load and the arrows
                // mutate these calendars in place.
                mStartCal = Calendar.getInstance();
                mStartCal.setFirstDayOfWeek(Calendar.MONDAY);

                mEndCal = Calendar.getInstance();
                mEndCal.setFirstDayOfWeek(Calendar.MONDAY);

                Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);

                // On the month tab the left arrow is disabled when this month already starts at or
                // before the first transaction.
                if(mStartCal.getTimeInMillis() <=mFirstTxnDate.getTimeInMillis()) {
                    mMoveLeft.setEnabled(false);
                    mMoveLeft.setAlpha(0.4f);
                } else {
                    mMoveLeft.setEnabled(true);
                    mMoveLeft.setAlpha(1.0f);
                }

                if (mEndCal.getTimeInMillis() >= mNow.getTimeInMillis()) {
                    mMoveRight.setEnabled(false);
                    mMoveRight.setAlpha(0.4f);
                } else {
                    mMoveRight.setEnabled(true);
                    mMoveRight.setAlpha(1.0f);
                }

                WalnutApp.getInstance().sendAppStatsHit("ChartView", "TopDurationChanged", (long)0);

            } else if (tab == mHalfYearTab) {
                Log.d(TAG, "half year Tab");

                // The six-month tab offers month and week bars and starts with month bars. Unlike
                // the other tabs, it sends no stats hit.
                mSelector1.setText("MONTH");
                mSelector1.setBackgroundResource(R.drawable.segment_left_selected);
                mSelector1.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector1.setTextColor(mSelectorColorBlue);

                mCurrentlySelectedDistribution = 2;
                mCurrentSelector = mSelector1;

                mSelector2.setText("WEEK");
                mSelector2.setBackgroundResource(R.drawable.segment_right);
                mSelector2.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector2.setTextColor(mSelectorColorWhite);

                mSelectedTab = 2;

                mStartCal = Calendar.getInstance();
                mStartCal.setFirstDayOfWeek(Calendar.MONDAY);

                mEndCal = Calendar.getInstance();
                mEndCal.setFirstDayOfWeek(Calendar.MONDAY);

                // Five months back plus the current month gives six months. From a day in August
                // the start becomes early March and the end the end of August.
                mStartCal.add(Calendar.MONTH, -5);
                Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);

                if(mStartCal.getTimeInMillis() <=mFirstTxnDate.getTimeInMillis()) {
                    mMoveLeft.setEnabled(false);
                    mMoveLeft.setAlpha(0.4f);
                } else {
                    mMoveLeft.setEnabled(true);
                    mMoveLeft.setAlpha(1.0f);
                }

                if (mEndCal.getTimeInMillis() >= mNow.getTimeInMillis()) {
                    mMoveRight.setEnabled(false);
                    mMoveRight.setAlpha(0.4f);
                } else {
                    mMoveRight.setEnabled(true);
                    mMoveRight.setAlpha(1.0f);
                }
            } else if (tab == mYearTab) {
                Log.d(TAG, "year Tab");

                // Both the twelve-month and the all-time tabs offer month and quarter bars, and
                // start with month bars.
                mSelector1.setText("MONTH");
                mSelector1.setBackgroundResource(R.drawable.segment_left_selected);
                mSelector1.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector1.setTextColor(mSelectorColorBlue);

                mCurrentlySelectedDistribution = 2;
                mCurrentSelector = mSelector1;

                mSelector2.setText("QUARTER");
                mSelector2.setBackgroundResource(R.drawable.segment_right);
                mSelector2.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector2.setTextColor(mSelectorColorWhite);

                mSelectedTab = 3;

                mStartCal = Calendar.getInstance();
                mStartCal.setFirstDayOfWeek(Calendar.MONDAY);

                mEndCal = Calendar.getInstance();
                mEndCal.setFirstDayOfWeek(Calendar.MONDAY);

                // Eleven months back plus the current one gives twelve. From August the range runs
                // from September of the previous year to the end of August.
                mStartCal.add(Calendar.MONTH, -11);
                Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);

                if(mStartCal.getTimeInMillis() <=mFirstTxnDate.getTimeInMillis()) {
                    mMoveLeft.setEnabled(false);
                    mMoveLeft.setAlpha(0.4f);
                } else {
                    mMoveLeft.setEnabled(true);
                    mMoveLeft.setAlpha(1.0f);
                }

                if (mEndCal.getTimeInMillis() >= mNow.getTimeInMillis()) {
                    mMoveRight.setEnabled(false);
                    mMoveRight.setAlpha(0.4f);
                } else {
                    mMoveRight.setEnabled(true);
                    mMoveRight.setAlpha(1.0f);
                }

                WalnutApp.getInstance().sendAppStatsHit("ChartView", "TopDurationChanged", (long)0);

            } else if (tab == mAllTimeTab) {
                Log.d(TAG, "all time Tab");

                mSelector1.setText("MONTH");
                mSelector1.setBackgroundResource(R.drawable.segment_left_selected);
                mSelector1.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector1.setTextColor(mSelectorColorBlue);

                mCurrentlySelectedDistribution = 2;
                mCurrentSelector = mSelector1;

                mSelector2.setText("QUARTER");
                mSelector2.setBackgroundResource(R.drawable.segment_right);
                mSelector2.setPadding((int)pixel12, 0, (int)pixel12, 0);
                mSelector2.setTextColor(mSelectorColorWhite);

                mSelectedTab = 4;

                mStartCal = Calendar.getInstance();
                mStartCal.setFirstDayOfWeek(Calendar.MONDAY);

                mEndCal = Calendar.getInstance();
                mEndCal.setFirstDayOfWeek(Calendar.MONDAY);

                // All time starts at the month of the first transaction and ends at the end of the
                // current month.
                mStartCal.setTimeInMillis(mFirstTxnDate.getTimeInMillis());
                Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);

                // Both arrows are disabled because all time already covers every transaction, and
                // the arrow listeners also ignore this tab.
                mMoveLeft.setEnabled(false);
                mMoveLeft.setAlpha(0.4f);
                mMoveRight.setEnabled(false);
                mMoveRight.setAlpha(0.4f);

                WalnutApp.getInstance().sendAppStatsHit("ChartView", "TopDurationChanged", (long)0);

            }

            // One reload for every branch, including a tab that matches none of the four fields.
            setupMonthSpendView();
        }

        // Unselect and reselect need no work, because every selection rebuilds the full state.
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private View mMonthSpendView = null;
    private BarChart mMonthSpendChart = null;
    /**
     * Index of the bar to highlight after the next load. The load sets it to the bar holding the
     * current moment, or to the last bar.
     */
    private int mHighlightBarIndex = 1;
    /**
     * Entry matching mHighlightBarIndex, handed to mBarClickListener after the load so that the
     * header shows that bar.
     */
    private BarEntry mHighlightBarEntry = null;
    private NumberFormat mNf, mNf2;
    private GraphValueAmountFormatter mGraphValueAmountFormatter;
    /**
     * Fills the header amount, selected period and range text from the tapped bar's SpendBarData,
     * found in the chart's tag list by bar index.
     */
    private OnChartValueSelectedListener mBarClickListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry entry, int dataSetIndex, Highlight h) {
            // A second tap on the bar that is already highlighted opens the transaction list
            // through the review button instead of refreshing the header.
            if(mLastHighlight != null && mLastHighlight.equalTo(h)) {
                Log.d(TAG, " Already Highlighted");
                mReview.callOnClick();
                return;
            }

            // Before the first load finishes the tag is not a list, so a selection is ignored.
            if (mMonthSpendChart.getTag() == null || !(mMonthSpendChart.getTag() instanceof ArrayList))
                return;

            ArrayList<SpendBarData> entryList = (ArrayList<SpendBarData>)mMonthSpendChart.getTag();
            Iterator it = entryList.iterator();
            while(it.hasNext()) {
                SpendBarData spendBarData = (SpendBarData)it.next();
                // Compares each bar's barIndex with the entry's x index. Indices are unique per
                // load, so at most one bar matches.
                if(spendBarData.barIndex == entry.getXIndex()) {
                    // Stored so that a repeat tap can be recognised and onNothingSelected can
                    // restore the selection.
                    mLastHighlight = h;
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTimeInMillis(spendBarData.startPoint);

                    Calendar endCal = Calendar.getInstance();
                    endCal.setTimeInMillis(spendBarData.endPoint);

                    // The amount is already clamped to zero or more by the load, and mNf2 formats
                    // it without a currency sign.
                    mAmount.setText(mNf2.format((float)spendBarData.amount));

                    // Type 3 accounts are loaded by bill cycle. Their range text shows day and
                    // month of the screen's range calendars, not the bar's own calendars.
                    if (mAccount != null && mAccount.getType() == 3) {
                        mRange.setText(String.valueOf(mStartCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(mStartCal) + " - "
                                + String.valueOf(mEndCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(mEndCal));

                        // On the month tab a day bar shows one date, for example "5th" plus the
                        // month name, and a week bar shows its first and last date. Longer bars
                        // show the key built during the load.
                        if (mSelectedTab == 0) {
                            if (mCurrentlySelectedDistribution == 0) {
                                mSelectedPeriod.setText(Util.DateTimeUtil.getDayNumberWithSuffix(startCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(startCal));
                            } else {
                                mSelectedPeriod.setText(Util.DateTimeUtil.getDayNumberWithSuffix(startCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(startCal) + " - "
                                        + Util.DateTimeUtil.getDayNumberWithSuffix(endCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(endCal));
                            }
                        } else {
                            mSelectedPeriod.setText(spendBarData.key);
                        }
                    } else {
                        if (mSelectedTab == 0) {
                            if (mCurrentlySelectedDistribution == 0) {
                                mSelectedPeriod.setText(Util.DateTimeUtil.getDayNumberWithSuffix(startCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(startCal));
                            } else {
                                mSelectedPeriod.setText(Util.DateTimeUtil.getDayNumberWithSuffix(startCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(startCal) + " - "
                                + Util.DateTimeUtil.getDayNumberWithSuffix(endCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(endCal));
                            }
                            // For other accounts the month tab's range is the month of the range
                            // start, with year.
                            mRange.setText(Util.DateTimeUtil.getMonthNameWithYearAlways(mStartCal));
                        } else if (mSelectedTab == 2) {
                            // On the six-month tab, month bars show their key and week bars show
                            // their start and end dates. Both show the same first-to-last month
                            // range.
                            if (mCurrentlySelectedDistribution == 2) {
                                mSelectedPeriod.setText(spendBarData.key);
                                mRange.setText(Util.DateTimeUtil.getMonthNameWithYearAlways(mStartCal) + " - " + Util.DateTimeUtil.getMonthNameWithYearAlways(mEndCal));
                            } else if (mCurrentlySelectedDistribution == 1) {
                                mSelectedPeriod.setText(Util.DateTimeUtil.getDayNumberWithSuffix(startCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(startCal) + " - "
                                        + Util.DateTimeUtil.getDayNumberWithSuffix(endCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(endCal));
                                mRange.setText(Util.DateTimeUtil.getMonthNameWithYearAlways(mStartCal) + " - " + Util.DateTimeUtil.getMonthNameWithYearAlways(mEndCal));
                            }
                        } else if (mSelectedTab == 3) {
                            mSelectedPeriod.setText(spendBarData.key);
                            mRange.setText(Util.DateTimeUtil.getMonthNameWithYearAlways(mStartCal) + " - " + Util.DateTimeUtil.getMonthNameWithYearAlways(mEndCal));
                        } else if (mSelectedTab == 4) {
                            mSelectedPeriod.setText(spendBarData.key);
                            mRange.setText(Util.DateTimeUtil.getMonthNameWithYearAlways(mStartCal) + " - " + Util.DateTimeUtil.getMonthNameWithYearAlways(mEndCal));
                        }
                    }
                }
            }
        }

        // Tapping empty space would clear the highlight, so the last bar is highlighted again and
        // a bar always stays selected.
        @Override
        public void onNothingSelected() {
            if(mLastHighlight != null) {
                mMonthSpendChart.highlightTouch(mLastHighlight);
            }
        }
    };
    private Highlight mLastHighlight;

    /**
     * Sets up the chart once and caches the view. Later calls return the cached view without
     * reapplying settings.
     */
    private View getMonthSpendView() {
        if (mMonthSpendView == null) {
            mMonthSpendView = findViewById(R.id.month_spend_chart);

            mMonthSpendChart = (BarChart) mMonthSpendView;
            // Values are drawn above bars, but whether they appear at all is decided per load by
            // the bar count.
            mMonthSpendChart.setDrawValueAboveBar(true);
            mMonthSpendChart.setDrawValuesForWholeStack(false);
            mMonthSpendChart.setDrawBarShadow(false);
            mMonthSpendChart.setDrawGridBackground(false);

            mMonthSpendChart.setRoundedBarEnabled(true);

            mMonthSpendChart.setHighlightEnabled(true);

            mMonthSpendChart.setDrawValueOnlyForHighlight(false);

            mMonthSpendChart.setDescription("");
            mMonthSpendChart.getLegend().setEnabled(false);

            mMonthSpendChart.setPinchZoom(true);
            // Scaling is off and double-tap zoom is off, while drag highlighting is on, so
            // dragging across the chart moves the selection.
            mMonthSpendChart.setScaleEnabled(false);

            mMonthSpendChart.setDoubleTapToZoomEnabled(false);

            mMonthSpendChart.setLimitLineClipEnabled(false);
            mMonthSpendChart.setHighlightPerDragEnabled(true);
            mMonthSpendChart.setDrawHighlightIndicatorDot(true);


            XAxis xAxis = mMonthSpendChart.getXAxis();
            xAxis.setDrawLabels(true);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);

            // Start value only. Each load changes how many labels are skipped based on its bar
            // count.
            xAxis.setLabelsToSkip(0);
            xAxis.setTextSize(12);
            xAxis.setTextColor(ContextCompat.getColor(this, R.color.white));
            xAxis.setDrawAxisLine(false);

            // Both y axes are hidden but keep the amount formatter, so any value they format
            // matches the bar labels.
            YAxis leftAxis = mMonthSpendChart.getAxisLeft();

            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setDrawLabels(false);
            leftAxis.setGridColor(ContextCompat.getColor(this, R.color.white));
            leftAxis.enableGridDashedLine(10f, 5f, 0f);
            leftAxis.setTextColor(ContextCompat.getColor(this, R.color.white));
            leftAxis.setValueFormatter(mGraphValueAmountFormatter);

            YAxis rightAxis = mMonthSpendChart.getAxisRight();
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setValueFormatter(mGraphValueAmountFormatter);

            // Stays hidden until the first load has data to show.
            mMonthSpendChart.setVisibility(View.GONE);
        }
        return mMonthSpendView;
    }

    /**
     * Recomputes every bar for the current range, bar size and filters, then redraws. It reads
     * shared fields from an io thread, and the title and chart are updated only once the results
     * reach the main thread.
     */
    private void setupMonthSpendView() {
        mDisposable.add(Observable.fromCallable(() -> {
            ArrayList<SpendBarData> entryList = new ArrayList<>();

            ArrayList<String> xVals = new ArrayList<String>();
            SpendBarData spend;

            ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

            // Works on copies so that aligning the loop bounds leaves the screen's range calendars
            // and the arrow logic unchanged.
            Calendar mStartCal1 = Calendar.getInstance();
            mStartCal1.setFirstDayOfWeek(Calendar.MONDAY);

            Calendar mEndCal1 = Calendar.getInstance();
            mEndCal1.setFirstDayOfWeek(Calendar.MONDAY);

            mStartCal1.setTimeInMillis(mStartCal.getTimeInMillis());
            mEndCal1.setTimeInMillis(mEndCal.getTimeInMillis());

            Log.d(TAG, "mStartCal " + mStartCal.getTime() + " mEndCal " + mEndCal.getTime());

            Log.d(TAG, "mAccount " + mAccount);
            // Passed with accountIds to both DBHelper totals, to tell an all-accounts query from a
            // single-account one.
            boolean accountSpecific = false;
            if (mAccount != null) {
                mAccountId = mAccount.get_id();
                accountSpecific = true;
            } else {
                mAccountId = -1;
                accountSpecific = false;
            }

            // Number of bars. Each branch below aligns the bounds and asks the date helper how
            // many units of the chosen size fit between them.
            int timeIntervalCnt = 1;
            // Type 3 accounts are split at the account's bill cycle day, read from preferences in
            // getAccounts, rather than at calendar month starts.
            if (mAccount != null && mAccount.getType() == 3) {
                int billCycleDay = mAccount.getBillCycleDay();
                Log.d(TAG, "billing cycle day  " + billCycleDay);

                // Both bounds first take today's day of month before being moved to the start and
                // end of their bill cycle.
                mStartCal1.set(Calendar.DAY_OF_MONTH, mNow.get(Calendar.DAY_OF_MONTH));
                mEndCal1.set(Calendar.DAY_OF_MONTH, mNow.get(Calendar.DAY_OF_MONTH));

                if (mSelectedTab == 0) {
                    // On the month tab the end starts from the same instant as the start, so both
                    // bounds fall in one cycle.
                    mEndCal1.setTimeInMillis(mStartCal1.getTimeInMillis());
                    if (mCurrentlySelectedDistribution == 0) {
                        Util.DateTimeUtil.setTimeToBeginningOfCycle(mStartCal1, billCycleDay);
                        Util.DateTimeUtil.setTimeToEndOfCycle(mEndCal1, billCycleDay);

                        timeIntervalCnt = Util.DateTimeUtil.daysBetween(mStartCal1, mEndCal1);
                    } else if (mCurrentlySelectedDistribution == 1) {
                        Util.DateTimeUtil.setTimeToBeginningOfCycle(mStartCal1, billCycleDay);
                        Util.DateTimeUtil.setTimeToEndOfCycle(mEndCal1, billCycleDay);

                        timeIntervalCnt = Util.DateTimeUtil.weeksBetween(mStartCal1, mEndCal1);
                    }
                } else if (mSelectedTab == 2) {
                    if (mCurrentlySelectedDistribution == 1) {
                        Util.DateTimeUtil.setTimeToBeginningOfCycle(mStartCal1, billCycleDay);
                        Util.DateTimeUtil.setTimeToEndOfCycle(mEndCal1, billCycleDay);

                        timeIntervalCnt = Util.DateTimeUtil.weeksBetween(mStartCal1, mEndCal1);
                    } else if (mCurrentlySelectedDistribution == 2) {
                        Log.d(TAG, "startPoint " + mStartCal1.getTime() + " endPoint " + mEndCal1.getTime());
                        Util.DateTimeUtil.setTimeToBeginningOfCycle(mStartCal1, billCycleDay);
                        Util.DateTimeUtil.setTimeToEndOfCycle(mEndCal1, billCycleDay);
                        Log.d(TAG, "startPoint " + mStartCal1.getTime() + " endPoint " + mEndCal1.getTime());
                        timeIntervalCnt = Util.DateTimeUtil.monthsCyclesBetweenForCC(mStartCal1, mEndCal1);
                    }
                } else if (mSelectedTab == 3) {
                    if (mCurrentlySelectedDistribution == 2) {
                        Util.DateTimeUtil.setTimeToBeginningOfCycle(mStartCal1, billCycleDay);
                        Util.DateTimeUtil.setTimeToEndOfCycle(mEndCal1, billCycleDay);

                        timeIntervalCnt = Util.DateTimeUtil.monthsCyclesBetweenForCC(mStartCal1, mEndCal1);
                    } else if (mCurrentlySelectedDistribution == 3) {
                        Util.DateTimeUtil.setTimeToBeginningOfCycle(mStartCal1, billCycleDay);
                        Util.DateTimeUtil.setTimeToEndOfCycle(mEndCal1, billCycleDay);

                        timeIntervalCnt = Util.DateTimeUtil.quartersBetween(mStartCal1, mEndCal1);
                    }
                } else if (mSelectedTab == 4) {
                    if (mCurrentlySelectedDistribution == 2) {
                        // All time uses the first transaction date as the start of the first
                        // cycle.
                        mStartCal1 = mFirstTxnDate;
                        Log.e(TAG, "first TxnDate " + mStartCal1.getTime());
                        Util.DateTimeUtil.setTimeToBeginningOfCycle(mStartCal1, billCycleDay);
                        Util.DateTimeUtil.setTimeToEndOfCycle(mEndCal1, billCycleDay);

                        timeIntervalCnt = Util.DateTimeUtil.monthsCyclesBetweenForCC(mStartCal1, mEndCal1);
                    } else if (mCurrentlySelectedDistribution == 3) {
                        mStartCal1 = mFirstTxnDate;
                        Util.DateTimeUtil.setTimeToBeginningOfCycle(mStartCal1, billCycleDay);
                        Util.DateTimeUtil.setTimeToEndOfCycle(mEndCal1, billCycleDay);

                        timeIntervalCnt = Util.DateTimeUtil.quartersBetween(mStartCal1, mEndCal1);
                    }
                }
            } else if (mSelectedTab == 0) {
                // For other accounts the bounds are aligned to calendar months and the bar count
                // is days, weeks, months or quarters between them.
                if (mCurrentlySelectedDistribution == 0) {
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal1);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal1);

                    timeIntervalCnt = Util.DateTimeUtil.daysBetween(mStartCal1, mEndCal1);
                } else if (mCurrentlySelectedDistribution == 1) {
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal1);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal1);

                    timeIntervalCnt = Util.DateTimeUtil.weeksBetween(mStartCal1, mEndCal1);
                }
            } else if (mSelectedTab == 2) {
                if (mCurrentlySelectedDistribution == 1) {
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal1);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal1);

                    timeIntervalCnt = Util.DateTimeUtil.weeksBetween(mStartCal1, mEndCal1);
                } else if (mCurrentlySelectedDistribution == 2) {
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal1);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal1);

                    Log.d(TAG, "Half year tab start point " + mStartCal1.getTime() + " end " + mEndCal1.getTime());

                    // With the six-month range from March to August this counts the months between
                    // the aligned bounds, which sets how many month bars are drawn.
                    timeIntervalCnt = Util.DateTimeUtil.monthsBetween(mStartCal1, mEndCal1);

                    Log.d(TAG, "Half year tab start point " + mStartCal1.getTime() + " end " + mEndCal1.getTime() + " interval cnt" + timeIntervalCnt);
                }
            } else if (mSelectedTab == 3) {
                if (mCurrentlySelectedDistribution == 2) {
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal1);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal1);

                    timeIntervalCnt = Util.DateTimeUtil.monthsBetween(mStartCal1, mEndCal1);
                } else if (mCurrentlySelectedDistribution == 3) {
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal1);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal1);

                    timeIntervalCnt = Util.DateTimeUtil.quartersBetween(mStartCal1, mEndCal1);
                }
            } else if (mSelectedTab == 4) {
                if (mCurrentlySelectedDistribution == 2) {
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal1);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal1);

                    timeIntervalCnt = Util.DateTimeUtil.monthsBetween(mStartCal1, mEndCal1);
                } else if (mCurrentlySelectedDistribution == 3) {
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal1);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal1);

                    timeIntervalCnt = Util.DateTimeUtil.quartersBetween(mStartCal1, mEndCal1);
                    // A range shorter than one quarter would yield no bars at all, so at least one
                    // quarter bar is kept.
                    if (timeIntervalCnt == 0) {
                        timeIntervalCnt = timeIntervalCnt + 1;
                    }
                }
            }

            // Null means no account restriction in the DBHelper totals.
            int[] accountIds = null;
            if (mAccountId != -1) {
                accountIds = new int[]{mAccountId};
            }

            Calendar tempStartCal = Calendar.getInstance();
            tempStartCal.setFirstDayOfWeek(Calendar.MONDAY);
            tempStartCal.setTimeInMillis(mStartCal1.getTimeInMillis());

            Calendar tempEndCal = Calendar.getInstance();
            tempEndCal.setFirstDayOfWeek(Calendar.MONDAY);
            // The first bar's end starts at the range start and is moved to the end of the first
            // bar below.
            tempEndCal.setTimeInMillis(mStartCal1.getTimeInMillis());

            //make tempEndCal Correct
            if (mAccount != null && mAccount.getType() == 3) {
                if (mCurrentlySelectedDistribution == 0) {
                    //Nothing
                } else if (mCurrentlySelectedDistribution == 1) {
                    // Week bars end on Sunday, since Monday is the first day of the week. From a
                    // Wednesday start, the end moves back to that Monday, then ahead a week and
                    // back a day, so the first bar runs Wednesday to Sunday and later bars Monday
                    // to Sunday.
                    tempEndCal.set(Calendar.DAY_OF_WEEK, tempEndCal.getFirstDayOfWeek());
                    tempEndCal.add(Calendar.WEEK_OF_YEAR, 1);
                    tempEndCal.add(Calendar.DAY_OF_YEAR, -1);
                } else if (mCurrentlySelectedDistribution == 2) {
                    // For type 3 accounts a month bar ends at the end of the bill cycle that
                    // contains the start.
                    Util.DateTimeUtil.setTimeToEndOfCycle(tempEndCal, mAccount.getBillCycleDay());
                } else if (mCurrentlySelectedDistribution == 3) {
                    // A quarter bar for a type 3 account spans the start's cycle and the next two
                    // cycles.
                    tempEndCal.add(Calendar.MONTH, 2);
                    Util.DateTimeUtil.setTimeToEndOfCycle(tempEndCal, mAccount.getBillCycleDay());
                }
            } else {
                // Day bars keep the start date as the end. The end-of-day step below makes them
                // cover that whole day.
                if (mCurrentlySelectedDistribution == 0) {
                    //Nothing
                } else if (mCurrentlySelectedDistribution == 1) {
                    tempEndCal.set(Calendar.DAY_OF_WEEK, tempEndCal.getFirstDayOfWeek());
                    tempEndCal.add(Calendar.WEEK_OF_YEAR, 1);
                    tempEndCal.add(Calendar.DAY_OF_YEAR, -1);
                } else if (mCurrentlySelectedDistribution == 2) {
                    // From 1 March, one month ahead is 1 April and one day back is 31 March, so
                    // the first month bar covers all of March.
                    tempEndCal.add(Calendar.MONTH, 1);
                    tempEndCal.add(Calendar.DAY_OF_YEAR, -1);
                } else if (mCurrentlySelectedDistribution == 3) {
                    // From 1 January this gives 31 March, a three-month quarter.
                    tempEndCal.add(Calendar.MONTH, 3);
                    tempEndCal.add(Calendar.DAY_OF_YEAR, -1);
                }
            }

            // Moves the first bar's end to the last instant of its day, so the bar includes that
            // day's transactions.
            Util.DateTimeUtil.setTimeToEndofDay(tempEndCal);

            Calendar startCal_ = Calendar.getInstance();
            startCal_.setFirstDayOfWeek(Calendar.MONDAY);
            startCal_.setTimeInMillis(tempStartCal.getTimeInMillis());

            // Becomes true once a bar containing mNow is found. Otherwise the last bar is
            // highlighted after the loop.
            boolean highlightSet = false;
            int i;
            for (i = 0; i < timeIntervalCnt; i++) {
                Log.d(TAG, "Start " + startCal_.getTime() + " end " + tempEndCal.getTime());
                spend = new SpendBarData();

                // Any category, tag or ATM filter uses the spends query with those filters.
                // Without filters the plain transaction total for the range is used.
                if ((mCategories != null && mCategories.size() > 0) || (mTags != null && mTags.size() > 0) || mIncludeATM) {
                    int[] atms = null;
                    if(mIncludeATM) {
                        atms = new int[]{15, 3};
                    }
                    // getCategories and getTags return null when empty, so only the filters that
                    // are set are applied.
                    spend.amount = mDbHelper.getTotalSpends(accountIds, atms, getCategories(), getTags(),
                            startCal_.getTime(), tempEndCal.getTime(), accountSpecific);
                } else {
                    spend.amount = mDbHelper.getTransactionsTotal(accountIds, null, startCal_.getTime(), tempEndCal.getTime(), accountSpecific);
                }

                // Negative totals are drawn as empty bars, so no bar goes below the axis.
                if (spend.amount < 0) {
                    spend.amount = 0;
                }

                // The bar keeps its exact bounds, which the review listener passes to
                // ChartListActivity and the selection listener formats into the header.
                spend.millis = tempEndCal.getTimeInMillis();
                spend.endPoint = tempEndCal.getTimeInMillis();
                spend.startPoint = startCal_.getTimeInMillis();
                spend.barIndex = i;

                // Key becomes the x-axis label and, for bars longer than a day, the
                // selected-period text. Type 3 keys show day and month of both bounds because
                // cycles do not match calendar months.
                if (mAccount != null && mAccount.getType() == 3) {
                    if (mCurrentlySelectedDistribution == 0) {
                        spend.key = String.valueOf(tempEndCal.get(Calendar.DAY_OF_MONTH));
                    } else if (mCurrentlySelectedDistribution == 1) {
                        spend.key = String.valueOf(startCal_.get(Calendar.DAY_OF_MONTH)) + "-" + String.valueOf(tempEndCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(tempEndCal);
                    } else if (mCurrentlySelectedDistribution == 2) {
                        spend.key = String.valueOf(startCal_.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(startCal_) + " - " + String.valueOf(tempEndCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(tempEndCal);
                    } else if (mCurrentlySelectedDistribution == 3) {
                        spend.key = String.valueOf(startCal_.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(startCal_) + " - " + String.valueOf(tempEndCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthName(tempEndCal);
                    }
                } else {
                    if (mCurrentlySelectedDistribution == 0) {
                        spend.key = String.valueOf(tempEndCal.get(Calendar.DAY_OF_MONTH));
                    } else if (mCurrentlySelectedDistribution == 1) {
                        spend.key = String.valueOf(startCal_.get(Calendar.DAY_OF_MONTH)) + "-" + String.valueOf(tempEndCal.get(Calendar.DAY_OF_MONTH)) + " " + Util.DateTimeUtil.getMonthNameWithYearAlways(tempEndCal);
                    } else if (mCurrentlySelectedDistribution == 2) {
                        // For a plain month bar the key is the end's month name with year, for
                        // example the bar ending 31 March is labelled with March.
                        spend.key = Util.DateTimeUtil.getMonthNameWithYearAlways(tempEndCal);
                    } else if (mCurrentlySelectedDistribution == 3) {
                        spend.key = Util.DateTimeUtil.getMonthNameWithYearAlways(startCal_) + "-" + Util.DateTimeUtil.getMonthNameWithYearAlways(tempEndCal);
                    }
                }

                Log.d(TAG, "key " + spend.key + " millis " + spend.millis + " amount " + spend.amount + " index " + spend.barIndex);
                xVals.add(spend.key);
                // The x index equals the bar's position, which keeps chart highlights, barIndex
                // and entryList positions in step.
                BarEntry entry = new BarEntry((float)(spend.amount), i);
                yVals1.add(entry);

                // The bar whose span holds mNow becomes the default highlight, so the current
                // period is selected when the chart opens.
                if((startCal_.getTimeInMillis() < mNow.getTimeInMillis()) && (tempEndCal.getTimeInMillis() >= mNow.getTimeInMillis())) {
                    mHighlightBarIndex = i;
                    highlightSet = true;
                    mHighlightBarEntry = entry;
                }
                entryList.add(spend);

                if (mAccount != null && mAccount.getType() == 3) {
                    startCal_.setTimeInMillis(tempEndCal.getTimeInMillis());
                    // The next bar starts one millisecond after the previous end, so consecutive
                    // bars share no instant and no transaction is counted twice.
                    startCal_.add(Calendar.MILLISECOND, 1);
                    if (mCurrentlySelectedDistribution == 0) {
                        tempEndCal.add(Calendar.DAY_OF_YEAR, 1);
                    } else if (mCurrentlySelectedDistribution == 1) {
                        tempEndCal.add(Calendar.WEEK_OF_YEAR, 1);
                    } else if (mCurrentlySelectedDistribution == 2) {
                        tempEndCal.add(Calendar.MONTH, 1);
                        Util.DateTimeUtil.setTimeToEndOfCycle(tempEndCal, mAccount.getBillCycleDay());
                    } else if (mCurrentlySelectedDistribution == 3) {
                        tempEndCal.add(Calendar.MONTH, 3);
                        Util.DateTimeUtil.setTimeToEndOfCycle(tempEndCal, mAccount.getBillCycleDay());
                    }
                    // Every later bar end is pushed to the last instant of its day, as for the
                    // first bar.
                    Util.DateTimeUtil.setTimeToEndofDay(tempEndCal);
                } else {
                    startCal_.setTimeInMillis(tempEndCal.getTimeInMillis());
                    startCal_.add(Calendar.MILLISECOND, 1);
                    if (mCurrentlySelectedDistribution == 0) {
                        tempEndCal.add(Calendar.DAY_OF_YEAR, 1);
                    } else if (mCurrentlySelectedDistribution == 1) {
                        tempEndCal.add(Calendar.WEEK_OF_YEAR, 1);
                    } else if (mCurrentlySelectedDistribution == 2) {
                        // Calendar.add can land short of month end, for example 31 March plus
                        // three months is 30 June and 30 April plus one month is 30 May, so the
                        // end-of-month helper realigns it.
                        tempEndCal.add(Calendar.MONTH, 1);
                        Util.DateTimeUtil.setTimeToEndOfMonth(tempEndCal);
                    } else if (mCurrentlySelectedDistribution == 3) {
                        tempEndCal.add(Calendar.MONTH, 3);
                        Util.DateTimeUtil.setTimeToEndOfMonth(tempEndCal);
                    }
                    Util.DateTimeUtil.setTimeToEndofDay(tempEndCal);

                    // For other accounts the last bar is cut at the range end, so a quarter
                    // starting in the final month does not go past the range.
                    if(tempEndCal.getTimeInMillis() > mEndCal1.getTimeInMillis()) {
                        tempEndCal.setTimeInMillis(mEndCal1.getTimeInMillis());
                    }
                }
            }

            // When no bar holds the current moment, as for a past range reached with the left
            // arrow, the last bar is highlighted. After the loop i equals the bar count, so i - 1
            // is the last index.
            if(!highlightSet && yVals1.size() > 0) {
                mHighlightBarIndex = i - 1;
                mHighlightBarEntry = yVals1.get(yVals1.size() - 1);
            }

            // The three lists travel by position, x labels, entries and bar data, and are unpacked
            // in the same order on the main thread.
            return new ArrayList[] {xVals, yVals1, entryList};
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(results -> {
            // Title lists the applied filters, for example no account, ATM on and one tag "food"
            // give "All Accounts, ATM, #food".
            StringBuilder b = new StringBuilder();
            if(mAccount != null) {
                b.append(mAccount.getDisplayFullName());
            } else {
                b.append("All Accounts");
            }
            if(mIncludeATM) {
                b.append(", ATM");
            }
            if(mCategories != null && mCategories.size() > 0) {
                b.append(", ");
                b.append(getCategoryNames());
            }
            if(mTags != null && mTags.size() > 0) {
                b.append(", #");
                b.append(getTagNames());
            }
            mTitle.setText(b.toString());
            ArrayList<String> xVals = results[0];
            ArrayList<BarEntry> yVals1 = results[1];
            ArrayList<SpendBarData> entryList = results[2];

            // More bars get sparser x labels: up to 6 bars show every label, up to 12 skip one
            // between labels, and beyond 24 skip four.
            if (yVals1.size() <= 6) {
                mMonthSpendChart.getXAxis().setLabelsToSkip(0);
            } else if (yVals1.size() <= 12) {
                mMonthSpendChart.getXAxis().setLabelsToSkip(1);
            } else if (yVals1.size() <= 18) {
                mMonthSpendChart.getXAxis().setLabelsToSkip(2);
            } else if (yVals1.size() <= 24) {
                mMonthSpendChart.getXAxis().setLabelsToSkip(3);
            } else {
                mMonthSpendChart.getXAxis().setLabelsToSkip(4);
            }

            BarDataSet set1;
            set1 = new BarDataSet(yVals1, "");
            // Values are switched off on the set here, but the data-level call below decides per
            // load whether they are drawn.
            set1.setDrawValues(false);
            set1.setHighLightColor(ContextCompat.getColor(this, R.color.white));
            set1.setBarShadowColor(ContextCompat.getColor(this, R.color.transparent));
            set1.setColor(ContextCompat.getColor(this, R.color.white_50p));
            set1.setHighLightAlpha(255);

            // Set on every load. The listener reads the chart tag, which is replaced below with
            // this load's bars.
            mMonthSpendChart.setOnChartValueSelectedListener(mBarClickListener);

            // Fewer bars get wider gaps, so a chart of three bars does not fill the width with
            // three wide blocks.
            if (yVals1.size() <= 3) {
                set1.setBarSpacePercent(70f);
            } else if (yVals1.size() <= 6) {
                set1.setBarSpacePercent(50f);
            } else if (yVals1.size() <= 9) {
                set1.setBarSpacePercent(40f);
            } else {
                set1.setBarSpacePercent(40f);
            }
            ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
            dataSets.add(set1);
            // create a data object with the datasets
            BarData data = new BarData(xVals, dataSets);
            data.setValueFormatter(mGraphValueAmountFormatter);
            // Amount labels above bars are shown only for six bars or fewer, where they fit.
            if(entryList.size() <= 6) {
                data.setDrawValues(true);
            } else {
                data.setDrawValues(false);
            }
            data.setValueTextColor(ContextCompat.getColor(this, R.color.white));
            // The tag is set before setData so that a selection raised by the new data already
            // finds this load's bar list.
            mMonthSpendChart.setTag(entryList);
            mMonthSpendChart.setData(data);

            data.setValueTextSize(12);

            // Scrolls to the right end so that the latest bars are in view.
            mMonthSpendChart.moveViewToX(mMonthSpendChart.getXValCount());
            mMonthSpendChart.setVisibility(View.VISIBLE);

            // Highlights the bar chosen by the load, then fills the header through the same
            // listener a tap uses.
            mMonthSpendChart.highlightValue(mHighlightBarIndex, 0);
            Highlight[] h = mMonthSpendChart.getHighlighted();
            if (h != null && h.length >0) {
                // Cleared first so that the listener does not treat the automatic highlight as a
                // repeat tap and open the transaction list.
                mLastHighlight = null;
                mBarClickListener.onValueSelected(mHighlightBarEntry, 0, h[0]);
            }
        }));
    }

    /**
     * Returns the accounts offered in the filter drawer. Only types 1, 2, 3, 7, 17 and 18 are
     * kept, in the order readAccounts gives them, and any other type is left out.
     */
    private ArrayList<Account> getAccounts() {
        ArrayList<Account> uncategorizedAccounts = WalnutApp.getInstance().readAccounts();
        ArrayList<Account> categorizedAccounts = new ArrayList<>();
        for(Account account : uncategorizedAccounts) {
            switch (account.getType()) {
                case 3: {
                    String pref_key = account.getName() + "-" + account.getPan();
                    // Bill cycle day is stored in preferences under the account name and pan
                    // joined by a dash, and defaults to day 1 when none is saved.
                    int billDay = mSp.getInt(pref_key, 1);
                    account.setBillCycleDay(billDay);
                    categorizedAccounts.add(account);
                    break;
                }

                case 1:
                case 2:
                case 7:
                case 17:
                case 18:
                    categorizedAccounts.add(account);
                    break;
            }
        }
        return categorizedAccounts;
    }

    private ArrayList<CategoryInfo> mCategories;
    /**
     * Category values of the applied filter for the DBHelper query, or null when no category is
     * applied.
     */
    public String[] getCategories() {
        String[] categories = null;
        if(mCategories != null && mCategories.size() > 0) {
            int i = 0;
            categories = new String[mCategories.size()];
            for(CategoryInfo category : mCategories) {
                categories[i++] = category.getCategory();
            }
        }
        return categories;
    }

    /**
     * Title text: one category shows its name, several show a count such as "3 categories", and
     * none gives null.
     */
    public String getCategoryNames() {
        String names = null;
        if(mCategories != null && mCategories.size() > 0) {
            if(mCategories.size() == 1) {
                names = mCategories.get(0).getCategoryName();
            } else {
                names = mCategories.size() + " categories";
            }
        }
        return names;
    }

    private ArrayList<Tag> mTags;
    /**
     * Tag strings of the applied filter, or null when no tag is applied.
     */
    public String[] getTags() {
        String[] tags = null;
        if(mTags != null && mTags.size() > 0) {
            int i = 0;
            tags = new String[mTags.size()];
            for(Tag tag : mTags) {
                tags[i++] = tag.getTag();
            }
        }
        return tags;
    }

    /**
     * One tag gives its text, several give a count such as "2 tags". The caller adds the "#"
     * prefix.
     */
    public String getTagNames() {
        String names = null;
        if(mTags != null && mTags.size() > 0) {
            if(mTags.size() == 1) {
                names = mTags.get(0).getTag();
            } else {
                names = mTags.size() + " tags";
            }
        }
        return names;
    }

    @Override
    protected void onStart () {
        super.onStart();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private CompositeDisposable mDisposable;
    /**
     * Pending drawer choices. Apply copies them into mAccount, mCategories and mTags, and Clear
     * resets them without reloading.
     */
    private Account mFilterSelectedAccount = null;
    private ArrayList<CategoryInfo> mFilterSelectedCategoryInfoList = null;
    private ArrayList<Tag> mAllTags;
    private ArrayList<Tag> mFilterSelectedTagList = null;
    private View mFilterSelectedCategoryView = null;
    private View mFilterSelectedAccountView = null;
    private View mFilterSelectedTagView = null;
    /**
     * ATM filter flag. It is set directly by the ATM toggle, not by Apply, and it excludes any
     * category selection: each clears the other.
     */
    private boolean mIncludeATM;

    /**
     * Disposing stops a running load so that its result is not delivered to this activity's views
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mDisposable != null) {
            mDisposable.dispose();
        }
    }

    /**
     * Builds the drawer once in onCreate: one chip per account from getAccounts, every category,
     * the ATM toggle and one chip per tag from the database, plus Apply and Clear.
     */
    private void setupFilterView() {
        mAccountContainer = (FlowLayout) findViewById(R.id.account_container);
        mTagContainer = (FlowLayout) findViewById(R.id.tag_container);
        mCategoryContainer = (FlowLayout) findViewById(R.id.category_container);
        mAtmCatIV = (ImageView) findViewById(R.id.atm);
        mAtmCatIV.setOnClickListener(mAtmCategoryClickListener);

        mInflater = LayoutInflater.from(this);
        mAccounts = getAccounts();

        for (Account account : mAccounts) {
            addAccountToView(mAccountContainer, account, mAccountClickListener);
        }

        mFilterSelectedCategoryInfoList = new ArrayList<>();
        mFilterSelectedTagList = new ArrayList<>();

        //Add All Categories
        CategoryView.inflateAllCategoryView(this, mCategoryContainer, mCategoryClickListener, null,
                R.layout.category_item);
        mAtmCatIV.setImageDrawable(WalnutResourceFactory.getRingDrawable(this, R.drawable.ic_transaction_atm_white,
                ContextCompat.getColor(this, R.color.atm_category_color), false));

        mAllTags = mDbHelper.getAllTags();
        for (Tag tag : mAllTags) {
            addTagToView(mTagContainer, tag, mTagClickListener);
        }

        View apply = findViewById(R.id.apply);
        apply.setOnClickListener(mApplyFilterClickListener);

        View clear = findViewById(R.id.clear);
        clear.setOnClickListener(mClearClickListener);
    }

    /**
     * Inflates one account chip into the container and tags it with its account, which
     * mAccountClickListener reads back on tap.
     */
    private View addAccountToView(FlowLayout accountsContainer, Account account,
                                        View.OnClickListener listener) {
        View accountView = mInflater.inflate(R.layout.account_filter_item, null);
        FlowLayout.LayoutParams flp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_VERTICAL;
        // Margins are raw pixels, unlike the tag chips' height, which is converted from dp.
        flp.setMargins(8, 8, 8, 8);

        ImageView icon = (ImageView)accountView.findViewById(R.id.icon);
        TextView nameTV = (TextView)accountView.findViewById(R.id.name);
        nameTV.setText(account.getDisplayFullName());

        String niceName = account.getName();
        niceName = niceName.trim();
        niceName = niceName.toUpperCase();

        // A bank icon looked up from the trimmed, upper-cased name is used when found. Otherwise
        // type 0 gets a generic puck and other types a drawable in the account's color.
        Integer iconResId = Util.getBankIconFromName(niceName, account.getType());
        if (iconResId == null) {
            if (account.getType() == 0) {
                icon.setImageDrawable(WalnutResourceFactory.getFilledDrawablePuck(this,
                        R.drawable.account_puck_generic, ContextCompat.getColor(this, R.color.status_bar_dark)));
            } else {
                //Default Background for Other accounts
                icon.setImageDrawable(Account.getDrawable(this, account, WalnutResourceFactory.getAccountColor(this, account)));
            }
        } else {
            icon.setImageDrawable(ContextCompat.getDrawable(this, iconResId));
        }

        accountView.setTag(account);
        accountsContainer.addView(accountView, flp);
        if (listener != null) {
            accountView.setOnClickListener(listener);
        }
        return accountView;
    }

    /**
     * Single choice: tapping the selected chip deselects it, and tapping another moves the
     * selection. Only the pending choice changes until Apply.
     */
    private View.OnClickListener mAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mFilterSelectedAccountView == v) {
                mFilterSelectedAccountView.setBackgroundResource(R.drawable.filter_chip);
                mFilterSelectedAccountView = null;
                mFilterSelectedAccount = null;
                return;
            }

            if(mFilterSelectedAccountView != null) {
                mFilterSelectedAccountView.setBackgroundResource(R.drawable.filter_chip);
            }

            mFilterSelectedAccount = (Account)v.getTag();
            mFilterSelectedAccountView = v;
            mFilterSelectedAccountView.setBackgroundResource(R.drawable.filter_chip_selected);
        }
    };

    /**
     * Tag chips carry their Tag as view tag so that the click and clear listeners can find them.
     * The height is 33dp converted to pixels.
     */
    private void addTagToView(FlowLayout tagsContainer, Tag tag, View.OnClickListener listener) {
        FrameLayout tagView= (FrameLayout)mInflater.inflate(R.layout.tag_filter_item, null);
        tagView.setTag(tag);
        FlowLayout.LayoutParams flp =
                new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                        (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getResources().getDisplayMetrics()));
        flp.gravity = Gravity.CENTER_VERTICAL;
        flp.setMargins(5, 5, 5, 5);
        TextView tagTV = (TextView)tagView.findViewById(R.id.text);
        tagTV.setText("#"+tag.getTag());
        tagTV.setTextSize(16);
        tagsContainer.addView(tagView, flp);
        if (listener != null) {
            tagView.setOnClickListener(listener);
        }
    }

    /**
     * Toggles a category in the pending list and swaps its icon between filled and ring. Selecting
     * a category also switches ATM off and resets the ATM icon.
     */
    private View.OnClickListener mCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CategoryView.CategoryHolder categoryHolder = (CategoryView.CategoryHolder)v.getTag(R.id.categoryHolder);
            if(mFilterSelectedCategoryInfoList.contains(categoryHolder.categoryInfo)) {
                categoryHolder.categoryIcon.setImageDrawable(categoryHolder.categoryInfo.getDrawableRing(ChartActivity.this));
                mFilterSelectedCategoryInfoList.remove(categoryHolder.categoryInfo);
            } else {
                categoryHolder.categoryIcon.setImageDrawable(categoryHolder.categoryInfo.getDrawableFilled(ChartActivity.this));
                mFilterSelectedCategoryInfoList.add(categoryHolder.categoryInfo);
                mIncludeATM = false;
                mAtmCatIV.setImageDrawable(WalnutResourceFactory.getRingDrawable(ChartActivity.this,
                        R.drawable.ic_transaction_atm_white, ContextCompat.getColor(ChartActivity.this,
                        R.color.atm_category_color), false));
            }
        }
    };

    /**
     * Toggles the ATM filter. Switching it on removes every selected category and resets their
     * icons, so ATM and categories are never combined.
     */
    private View.OnClickListener mAtmCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CategoryView.CategoryHolder categoryHolder= (CategoryView.CategoryHolder)v.getTag(R.id.categoryHolder);
            if(mIncludeATM) {
                mAtmCatIV.setImageDrawable(WalnutResourceFactory.getRingDrawable(ChartActivity.this,
                        R.drawable.ic_transaction_atm_white, ContextCompat.getColor(ChartActivity.this,
                        R.color.atm_category_color), false));
                mIncludeATM = false;
            } else {
                mAtmCatIV.setImageDrawable(WalnutResourceFactory.getFilledDrawable(ChartActivity.this, R.drawable.ic_transaction_atm_white,
                        ContextCompat.getColor(ChartActivity.this, R.color.atm_category_color)));
                mIncludeATM = true;

                // Walks the category views to reset icons, because the pending list holds only
                // CategoryInfo objects and not their views.
                if(mCategoryContainer != null && mCategoryContainer.getChildCount() > 0) {
                    for(int i=0;i<mCategoryContainer.getChildCount(); i++) {
                        View categoryView = mCategoryContainer.getChildAt(i);
                        CategoryView.CategoryHolder categoryHolder1 = (CategoryView.CategoryHolder)categoryView.getTag(R.id.categoryHolder);
                        if(mFilterSelectedCategoryInfoList.contains(categoryHolder1.categoryInfo)) {
                            categoryHolder1.categoryIcon.setImageDrawable(categoryHolder1.categoryInfo.getDrawableRing(ChartActivity.this));
                            mFilterSelectedCategoryInfoList.remove(categoryHolder1.categoryInfo);
                        }
                    }
                }
            }
        }
    };

    /**
     * Toggles a tag in the pending list and swaps the chip background to match.
     */
    private View.OnClickListener mTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tag tag = (Tag)v.getTag();
            if(mFilterSelectedTagList.contains(tag)) {
                v.setBackgroundResource(R.drawable.filter_chip);
                mFilterSelectedTagList.remove(tag);
            } else {
                v.setBackgroundResource(R.drawable.filter_chip_selected);
                mFilterSelectedTagList.add(tag);
            }
        }
    };

    /**
     * Applies the pending drawer choices and reloads. A pending account of type 0, or none, means
     * all accounts.
     */
    private View.OnClickListener mApplyFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mFilterSelectedAccount != null && mFilterSelectedAccount.getType() != 0) {
                mAccount = mFilterSelectedAccount;
            } else {
                mAccount = null;
            }
            // Contents are copied rather than shared, so later drawer taps do not change the
            // applied filter until the next Apply.
            mCategories.clear();
            mCategories.addAll(mFilterSelectedCategoryInfoList);

            mTags.clear();
            mTags.addAll(mFilterSelectedTagList);

            WalnutApp.getInstance().sendAppStatsHit("ChartView", "AccountFiltered", (long)0);
            setupMonthSpendView();

            // Resets the back icon because the drawer is being closed.
            mBack.setImageResource(R.drawable.ic_arrow_back_white);

            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }
    };

    /**
     * Resets the pending drawer choices and the ATM flag. It does not reload, so the chart keeps
     * the last applied filter, apart from ATM, until Apply.
     */
    private View.OnClickListener mClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mFilterSelectedAccountView != null) {
                // Reuses the account listener: tapping the selected chip again deselects it.
                mAccountClickListener.onClick(mFilterSelectedAccountView);
            }

            if(mCategoryContainer != null && mCategoryContainer.getChildCount() > 0) {
                for(int i=0;i<mCategoryContainer.getChildCount(); i++) {
                    View categoryView = mCategoryContainer.getChildAt(i);
                    CategoryView.CategoryHolder categoryHolder1 = (CategoryView.CategoryHolder)categoryView.getTag(R.id.categoryHolder);
                    if(mFilterSelectedCategoryInfoList.contains(categoryHolder1.categoryInfo)) {
                        categoryHolder1.categoryIcon.setImageDrawable(categoryHolder1.categoryInfo.getDrawableRing(ChartActivity.this));
                        mFilterSelectedCategoryInfoList.remove(categoryHolder1.categoryInfo);
                    }
                }
            }
            
            // Tags are matched through the Tag stored on each chip view.
            if(mTagContainer != null && mTagContainer.getChildCount() > 0) {
                for (int i=0; i< mTagContainer.getChildCount(); i++) {
                    View tagView = mTagContainer.getChildAt(i);
                    Tag tag = (Tag)tagView.getTag();
                    if(mFilterSelectedTagList.contains(tag)) {
                        tagView.setBackgroundResource(R.drawable.filter_chip);
                        mFilterSelectedTagList.remove(tag);
                    }
                }
            }

            mIncludeATM = false;
            mAtmCatIV.setImageDrawable(WalnutResourceFactory.getRingDrawable(ChartActivity.this,
                    R.drawable.ic_transaction_atm_white, ContextCompat.getColor(ChartActivity.this,
                    R.color.atm_category_color), false));
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4448: {
                // Only a "ReloadData" result redraws the chart. The
                // result is also stored so that finish passes it on to this activity's caller.
                if(resultCode == RESULT_OK && data != null && data.getAction() != null &&
                        TextUtils.equals(data.getAction(), "ReloadData")) {
                    //refresh charts
                    setResultInfo(new Intent("ReloadData"), -1);

                    setupMonthSpendView();
                }
                break;
            }
            default:
                // Any other request code is only logged.
                Log.i(TAG, getString(R.string.unknown_request_code, requestCode));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the result that finish hands to this activity's caller. With no stored result, finish
     * passes code 0 and a null intent.
     */
    private void setResultInfo(Intent resultIntent, int resultCode) {
        mResultCode = resultCode;
        mResultIntent = resultIntent;
    }

    /**
     * Sets the result just before finishing, so it is delivered whether back, the back button or
     * the system ends the activity through finish.
     */
    @Override
    public void finish() {
        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    /**
     * The back key closes an open filter drawer first and resets the back icon, and leaves the
     * activity only when the drawer is closed.
     */
    @Override
    public void onBackPressed() {
        if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mBack.setImageResource(R.drawable.ic_arrow_back_white);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }
}
