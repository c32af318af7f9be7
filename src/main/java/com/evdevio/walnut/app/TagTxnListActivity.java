/*
 * Shows the transactions that carry one tag over a date range, in three swipeable pages: the
 * tagged transactions under a total header, per-category totals with a pie chart, and per-merchant
 * totals. mStartCal and mEndCal hold the range that every query uses. The month selector strip,
 * the filter drawer, the spend bar chart and the reset button each rewrite that range and then
 * call refreshView. refreshView loads the tagged spends on a background thread and then derives
 * the category and merchant lists from that same list. The three lists share one collapsing header
 * and keep their scroll offsets in step, and results from child screens and broadcasts reach the
 * caller through finish.
 */
package com.evdevio.walnut.app;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.CategoryAdapterRecycler;
import com.evdevio.walnut.app.adapters.MerchantAdapterRecycler;
import com.evdevio.walnut.app.adapters.NewTxnAdapterRecycler;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryData;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.EmailExpensesApi;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.MerchantData;
import com.evdevio.walnut.app.components.Report;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.TabData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.ArcProgressBar;
import com.evdevio.walnut.app.views.CategoryView;
import com.evdevio.walnut.app.views.DividerItemDecoration;
import com.evdevio.walnut.app.views.GraphValueAmountFormatter;
import com.evdevio.walnut.app.views.ScrollRecyclerView;
import com.evdevio.walnut.app.views.WalnutEmptyState;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * WalnutConnectionCallbacks supplies onNewDataAvailable, which onActivityResult also calls
 * directly after request 4448 succeeds.
 */
public class TagTxnListActivity extends AppCompatActivity implements
        WalnutApp.WalnutConnectionCallbacks {
    private static final String TAG = "TagTxnListActivity";

    private String mAction;
    private NumberFormat mNf;
    /**
     * mStartCal and mEndCal are the live range for the spends query, the totals, the export and
     * the child screens. Some handlers assign new Calendar objects to these fields rather than
     * mutating them (the All Time button and bar clicks), so never cache a reference to either one
     * across a refresh.
     */
    Calendar mStartCal;
    private Calendar mEndCal, mNow;
    private SharedPreferences mSp;
    private ArrayList<Account> mAccounts, mLinkedAccounts;
    private String mTitle, mSubTitle;
    private Account mAccount;
    private int mAccountId;
    private String mTag;
    /**
     * These keep the launch range. A StartPoint of 0 means "from the first transaction" and an
     * EndPoint of -1 means "end of the current month"; setup and the reset button both read them
     * with that meaning.
     */
    private long mStartPoint, mEndPoint;
    private TextView mTitleView, mSubTitleView, mEndDateTV, mStartDateTV;
    private DBHelper mDbHelper;
    private WalnutApp mWalnutApp;
    private Intent mResultIntent;
    private Snackbar mSnackbar;
    private Integer mIconResId = null;
    private SimpleDateFormat mDateformat;
    private boolean mIsDateFiltersOn = false;
    private LocalBroadcastManager mLocalBroadcastManager;
    private CompositeDisposable mDisposable;
    /**
     * Set by Apply in the filter drawer. The reset button does nothing to the range unless this is
     * true, so Reset only undoes a range that was applied.
     */
    private boolean mToDataResetFlag = false;
    private ArrayList<View> mViews = new ArrayList<>();
    private String datePattern = "dd-MM-yyyy";
    private String displayDatePattern = "dd MMMM yyyy";
    private ValueFormatter mCustomFormatter;
    private int mBarChartIndexWithMaxAmount = -1;
    private LinearLayout mActivityHeader, mActivityHeaderContainer, mMonthSelectorTabLayoutLL;
    private View mBackgroundView;
    private TabLayout mTabLayout;
    TabLayout mMonthSelectorTabLayout;
    private RelativeLayout startDateContainer, endDateContainer;
    ArrayList<TabData> mMonthSelectorTabData;
    private View mMonthSelectorDropDown;
    private ImageView mMonthSelectorDropDownIcon;
    /**
     * 140dp converted to pixels in getSpendsView. This is the furthest the shared header can slide
     * up while a list scrolls.
     */
    private float dp140;

    private SimplePagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private ArrayList<View> mTabViews;
    /**
     * Index of the page shown first: 0 is spends, 1 is categories and 2 is merchants, following
     * the order in which setup adds the pages.
     */
    private int mTabPosition = 0;
    private RecyclerView tListView;
    private Highlight mLastHighlight;
    private DrawerLayout mDrawerLayout;
    private View mSliderLeftView;
    private Calendar mMinDate,mMaxDate;
    private ImageView mSettings, mCalendarBtn, mFilterBtn, mExportReportBtn, mBackBtn;
    private boolean mSpendsGraphOpen = false;
    private int mResultCode;
    private boolean mForceHideBalance;

    private RadioButton mLast3Months, mLast6Months, mAllTime;

    /**
     * No AccountID extra is put, so onCreate reads -1. With -1 the spends query passes a null
     * account id array rather than a one-element filter.
     */
    public static Intent launchIntent(Context context, String tag, long startPoint, long endPoint, String subTitle, String title) {
        Intent intent = new Intent(context, TagTxnListActivity.class);
        intent.putExtra("TagValue", tag);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("EndPoint", endPoint);
        intent.putExtra("Title", title);
        intent.putExtra("SubTitle", subTitle);
        return intent;
    }

    /**
     * 2 asks refreshMonthSelector to preselect the launch month. That method resets it to 0 once
     * the tabs are built, so a later save or recreation does not preselect again.
     */
    private int mViewMode = 0;
    /**
     * With viewMode 2 the month tab whose start and end millis equal startPoint and endPoint
     * exactly is preselected. Callers must pass the same beginning-of-month and end-of-month
     * instants that Util.DateTimeUtil produces, or no tab matches and the current month is
     * selected.
     */
    public static Intent launchIntent(Context context, String tag, long startPoint, long endPoint, String subTitle, String title, int viewMode) {
        Intent intent = new Intent(context, TagTxnListActivity.class);
        intent.putExtra("TagValue", tag);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("EndPoint", endPoint);
        intent.putExtra("Title", title);
        intent.putExtra("SubTitle", subTitle);
        intent.putExtra("viewMode", viewMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "---------- OnCreate-----------");

        setContentView(R.layout.activity_tag_txn_list);
        mWalnutApp = WalnutApp.getInstance();
        mDbHelper = WalnutApp.getInstance().getDbHelper();
        mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        mDisposable = new CompositeDisposable();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mWalnutApp = WalnutApp.getInstance();
        // A fresh launch reads the intent, and a recreation reads the bundle written by
        // onSaveInstanceState. DefaultTabPosition and SpendGraphOpen come only from the intent, so
        // after a recreation they keep their field defaults: first page, graph not opened.
        if(savedInstanceState == null) {
            mTag = getIntent().getStringExtra("TagValue");
            mAccountId = getIntent().getIntExtra("AccountID",-1);
            mStartPoint = getIntent().getLongExtra("StartPoint", 0);
            mEndPoint = getIntent().getLongExtra("EndPoint", -1);
            mTitle = getIntent().getStringExtra("Title");
            mSubTitle = getIntent().getStringExtra("SubTitle");
            mTabPosition = getIntent().getIntExtra("DefaultTabPosition", 0);
            mSpendsGraphOpen = getIntent().getBooleanExtra("SpendGraphOpen", false);
            mViewMode = getIntent().getIntExtra("viewMode", 0);
        } else {
            mAccountId = savedInstanceState.getInt("AccountID");
            mStartPoint = savedInstanceState.getLong("StartPoint", 0);
            mEndPoint = savedInstanceState.getLong("EndPoint", -1);
            mTitle = savedInstanceState.getString("Title");
            mSubTitle = savedInstanceState.getString("SubTitle");
            mTag = savedInstanceState.getString("TagValue");
            mViewMode = savedInstanceState.getInt("viewMode");
        }

        // From Lollipop on, the translucent status bar flag is cleared so the explicit status bar
        // colour takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.account_wallet_50));
        }

        // The order matters. setup finds mSliderLeftView and builds the pages, setUpFilterView
        // needs that view to find the date text views, and refreshView ends in refreshFilterView,
        // which writes into those text views.
        setup();
        setUpFilterView();
        refreshView(false);

        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());

        IntentFilter intentFilter = makeWalnutUpdatesIntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED");
        intentFilter.addAction("walnut.app.WALNUT_HIDE_BALANCE");
        // Registered on the local broadcast manager and removed again in onDestroy. Only
        // WALNUT_UPDATE is acted on by mWalnutReceiver.
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);
        // The default result is cancelled. A later broadcast or child result replaces it through
        // setResultInfo or mWalnutReceiver before finish sends it.
        mResultCode = RESULT_CANCELED;
    }

    /**
     * Turns the launch values into calendars, resolves the account (including from a VIEW link),
     * finds the views and builds the three pages. It also builds the month strip and wires the
     * header buttons and back handling.
     */
    private void setup() {
        mNow = Calendar.getInstance();
        mStartCal = Calendar.getInstance();

        // A StartPoint of 0 starts the range at the first transaction date of any account.
        if (mStartPoint == 0) {
            Calendar firstTxnDate = mDbHelper.getFirstTransactionDate();
            mStartCal.setTimeInMillis(firstTxnDate.getTimeInMillis());
        } else {
            mStartCal.setTimeInMillis(mStartPoint);
        }

        mEndCal = Calendar.getInstance();
        // EndPoint -1 moves the end to the end of the current month; any other value is used as
        // given.
        if (mEndPoint != -1) {
            mEndCal.setTimeInMillis(mEndPoint);
        } else {
            Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
        }
        Log.d(TAG, "Setting endTime to " + mEndCal.getTime() + " mEndPoint " + mEndPoint);
        mDateformat = new SimpleDateFormat(datePattern);
        mDisplayDateFormat = new SimpleDateFormat(displayDatePattern);

        mAction = getIntent().getAction();
        String data = getIntent().getDataString();
        // A VIEW intent with data picks the account from the URI path. If a segment equals
        // "accountUUID", the last segment is taken as the UUID. Otherwise the last segment is
        // compared, ignoring case, with the trimmed names of enabled accounts of types 3, 1, 2 and
        // 17, and the last match in list order wins. A path without segments only shows a toast
        // and keeps the earlier AccountID.
        if(TextUtils.equals(mAction, android.content.Intent.ACTION_VIEW) && data != null) {
            List<String> segments = Uri.parse(data).getPathSegments();
            if(segments.size() != 0) {
                if(segments.contains("accountUUID")) {
                    String uuid = segments.get(segments.size() - 1);
                    Account acct = mDbHelper.getAccountByUUID(uuid,true);
                    if (acct != null) {
                        mAccountId = acct.get_id();
                    }
                } else {
                    String act_name = segments.get(segments.size() - 1);
                    ArrayList<Account> accounts = mDbHelper.getEnabledAccounts();
                    for(Account acct : accounts){
                        boolean isCC = acct.getType() == 3;
                        boolean isSBA = acct.getType() == 1;
                        boolean isCASH = acct.getType() == 2;
                        boolean isWALLET = acct.getType() == 17;
                        if(isCC|isCASH|isSBA|isWALLET) {
                            if(act_name.equalsIgnoreCase(acct.getName().trim())) {
                                mAccountId = acct.get_id();
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(this, "Account not found", Toast.LENGTH_SHORT).show();
            }
        }

        // Code further down treats a null mAccount as "no single account": the month strip, bar
        // chart and export then skip the bill cycle and UUID handling.
        mAccount = mDbHelper.getAccountById(mAccountId);
        Log.i(TAG, "mAccountId:" + mAccountId);
        Log.i(TAG, "mStartPoint:" + mStartPoint);
        Log.i(TAG, "mEndPoint:" + mEndPoint);

        mBackgroundView = findViewById(R.id.background);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed so a swipe cannot open the filter drawer. The filter button opens it
        // explicitly, and that still works under this lock mode.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mSliderLeftView = findViewById(R.id.slider_left_filter);

        mTabViews = new ArrayList<>();
        mTabLayout = (TabLayout) findViewById(R.id.scrolling_tabs);
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.amount));
        mTabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.hint), ContextCompat.getColor(this, R.color.amount));
        mViewPager = ((ViewPager)findViewById(R.id.view_pager));
        // The adapter pages over mTabViews itself. refreshSpendsView adds and removes the
        // categories and merchants views in that list and then calls notifyDataSetChanged to
        // change the page count.
        mPagerAdapter = new SimplePagerAdapter(mTabViews);
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

            }
        });

        mActivityHeaderContainer = (LinearLayout) findViewById(R.id.container);
        mActivityHeader = (LinearLayout) findViewById(R.id.header);

        // The pages must be built after mActivityHeader is found, because getSpendsView puts the
        // budget header into it. They must also be built before refreshMonthSelector, whose
        // formatter reads nf, which getCategoriesView and the budget header set.
        mTabViews.add(getSpendsView());
        mTabViews.add(getCategoriesView());
        mTabViews.add(getMerchantsView());

        mPagerAdapter.notifyDataSetChanged();
        // Shows the page asked for by DefaultTabPosition, defaulting to spends.
        mViewPager.setCurrentItem(mTabPosition);

        mTitleView = (TextView) findViewById(R.id.title);
        mSubTitleView = (TextView) findViewById(R.id.sub_title);
        mIconView = (ImageView) findViewById(R.id.icon);
        mSettings = (ImageView) findViewById(R.id.settings);
        mCalendarBtn = (ImageView) findViewById(R.id.calendar_btn);
        mFilterBtn = (ImageView) findViewById(R.id.filter_btn);

        // The settings icon appears only for a resolved account whose type is not 0.
        if (mAccount != null && mAccount.getType() != 0) {
            mSettings.setVisibility(View.VISIBLE);
        } else {
            mSettings.setVisibility(View.GONE);
        }

        mMonthSelectorDropDown = findViewById(R.id.month_selector_dropdown);
        mMonthSelectorDropDownIcon = (ImageView) findViewById(R.id.month_selector_dropdown_icon);
        mMonthSelectorTabLayoutLL = (LinearLayout) findViewById(R.id.month_selector_tab_container);
        mMonthSelectorTabLayout = (TabLayout) findViewById(R.id.month_selector_tab_layout);
        mMonthSelectorTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.amount));
        mMonthSelectorTabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.hint), ContextCompat.getColor(this, R.color.amount));
        mMonthSelectorTabLayout.addOnTabSelectedListener(mTabSelectedListener);
        mMonthSelectorTabData = new ArrayList<>();

        refreshMonthSelector();

        // Toggles the month strip and flips the arrow icon 180 degrees. Because the strip's
        // visibility changes, the footer height formulas also change, since they add the strip
        // height while it is visible.
        RxView.clicks(mMonthSelectorDropDown).subscribe(e -> {
            if (mMonthSelectorTabLayoutLL.getVisibility() == View.VISIBLE) {
                mMonthSelectorTabLayoutLL.setVisibility(View.GONE);
                mMonthSelectorDropDownIcon.setRotation(0);
            } else {
                mMonthSelectorTabLayoutLL.setVisibility(View.VISIBLE);
                // Once the strip is visible, scrolls it to the selected tab.
                mMonthSelectorTabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new MonthSelectorScrollListener(this));
                mMonthSelectorDropDownIcon.setRotation(180);
            }
        });

        // The filter drawer is on the right side and is toggled by this button.
        RxView.clicks(mFilterBtn).subscribe(e -> {
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        mExportReportBtn = (ImageView) findViewById(R.id.mail_btn);
        // Nothing has been loaded into mSpends before the first refreshSpendsView result, and in
        // that case only a toast is shown. Otherwise enableBackup decides between the backup
        // dialog and an immediate email report.
        RxView.clicks(mExportReportBtn).subscribe(e -> {
            if(mSpends.size() == 0){
                Toast.makeText(TagTxnListActivity.this, getString(R.string.export_txns_empty_message), Toast.LENGTH_LONG).show();
            }else{
                enableBackup();}
        });

        mBackBtn = (ImageView) findViewById(R.id.back_btn);
        RxView.clicks(mBackBtn).subscribe(e -> {
            finish();
        });
        // Back first closes an open filter drawer, returning 1 so onBackPressed stops there. It
        // returns -1 otherwise so the activity finishes.
        setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public int doBack() {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    return 1;
                }
                return -1;
            }
        });
    }

    /**
     * Builds one tab per calendar month, or per bill cycle for type 3 accounts, from the first
     * transaction up to the current one. Each tab shows the tagged total for its range. The tabs
     * are built on an io thread and the strip is replaced on the main thread.
     */
    private void refreshMonthSelector() {
        GraphValueAmountFormatter formatter = new GraphValueAmountFormatter(nf);
        Observable.<ArrayList<TabData>>create(subscriber -> {
            Calendar minMonth;
            // With a resolved account the strip starts at that account's first transaction;
            // otherwise it starts at the first transaction of any account.
            if (mAccount != null) {
                minMonth = mDbHelper.getFirstTransactionDate(mAccountId);
            } else {
                minMonth = mDbHelper.getFirstTransactionDate();
            }
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            ArrayList<TabData> monthTabs = new ArrayList<>();
            // Type 3 accounts step by bill cycle using getBillCycleDay. Each tab is labelled
            // "start day, month - end day, month" from the cycle's start and end calendars.
            if (mAccount != null && mAccount.getType() == 3) {
                // set time to the bill cycle begin
                Util.DateTimeUtil.setTimeToBeginningOfCycle(minMonth, mAccount.getBillCycleDay());
                // The loop stops when minMonth reaches the current month and year, and the current
                // tab is then built after the loop. If the first transaction is in the current
                // month, that final tab is the only one.
                while (true) {
                    // if txn month matches current month, stop
                    if (minMonth.get(Calendar.MONTH) == mNow.get(Calendar.MONTH) &&
                            minMonth.get(Calendar.YEAR) == mNow.get(Calendar.YEAR)) {
                        break;
                    }

                    startCal.setTimeInMillis(minMonth.getTimeInMillis());
                    Util.DateTimeUtil.setTimeToBeginningOfCycle(startCal, mAccount.getBillCycleDay());

                    endCal.setTimeInMillis(minMonth.getTimeInMillis());
                    Util.DateTimeUtil.setTimeToEndOfCycle(endCal, mAccount.getBillCycleDay());

                    // The tab total covers the tag and the tab's range, and is formatted with
                    // GraphValueAmountFormatter. For example, a total of 1500 is passed as the
                    // float 1500.0.
                    double totalAmount = mDbHelper.getTransactionsTotal(null, null, startCal.getTime(), endCal.getTime(), null, null, mTag, 0);
                    TabLayout.Tab tab = mMonthSelectorTabLayout.newTab();
                    TabData tabData = new TabData(startCal.get(Calendar.DATE) + " " + Util.DateTimeUtil.getMonthName(startCal) + " - " + endCal.get(Calendar.DATE) + " " + Util.DateTimeUtil.getMonthName(endCal),
                            formatter.getFormattedValue((float) totalAmount), startCal.getTimeInMillis(), endCal.getTimeInMillis(), tab);
                    tabData.selected = false;
                    tab.setCustomView(tabData.getTabView(TagTxnListActivity.this, mMonthSelectorTabLayout));
                    monthTabs.add(tabData);

                    minMonth.add(Calendar.MONTH, 1);
                }
                startCal.setTimeInMillis(minMonth.getTimeInMillis());
                Util.DateTimeUtil.setTimeToBeginningOfCycle(startCal, mAccount.getBillCycleDay());

                endCal.setTimeInMillis(minMonth.getTimeInMillis());
                Util.DateTimeUtil.setTimeToEndOfCycle(endCal, mAccount.getBillCycleDay());

                double totalAmount = mDbHelper.getTransactionsTotal(null, null, startCal.getTime(), endCal.getTime(), null, null, mTag, 0);
                TabLayout.Tab tab = mMonthSelectorTabLayout.newTab();
                TabData tabData = new TabData(startCal.get(Calendar.DATE) + " " + Util.DateTimeUtil.getMonthName(startCal) + " - " + endCal.get(Calendar.DATE) + " " + Util.DateTimeUtil.getMonthName(endCal),
                        formatter.getFormattedValue((float) totalAmount), startCal.getTimeInMillis(), endCal.getTimeInMillis(), tab);
                // In the bill cycle branch the current cycle's tab is always the selected one,
                // whatever mViewMode says.
                tabData.selected = true;
                tab.setCustomView(tabData.getTabView(TagTxnListActivity.this, mMonthSelectorTabLayout));
                monthTabs.add(tabData);
            } else {
                // Outside type 3 the steps are whole calendar months, from the first day of the
                // first transaction's month.
                Util.DateTimeUtil.setTimeToBeginningOfMonth(minMonth);
                boolean isSelectedFlagSet = false;
                while (true) {
                    // if txn month matches current month, stop
                    if (minMonth.get(Calendar.MONTH) == mNow.get(Calendar.MONTH) &&
                            minMonth.get(Calendar.YEAR) == mNow.get(Calendar.YEAR)) {
                        break;
                    }
                    startCal.setTimeInMillis(minMonth.getTimeInMillis());
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(startCal);
                    endCal.setTimeInMillis(minMonth.getTimeInMillis());
                    Util.DateTimeUtil.setTimeToEndOfMonth(endCal);
                    double totalAmount = mDbHelper.getTransactionsTotal(
                            null,
                            null,
                            startCal.getTime(),
                            endCal.getTime(),
                            null,
                            null,
                            mTag,
                            0
                    );

                    TabLayout.Tab tab = mMonthSelectorTabLayout.newTab();
                    TabData tabData = new TabData(Util.DateTimeUtil.getMonthName(startCal),
                            formatter.getFormattedValue((float) totalAmount),
                            startCal.getTimeInMillis(),
                            endCal.getTimeInMillis(), tab);

                    // view mode 2 preselects the month passed in through the launch intent
                    if (mViewMode == 2 && startCal.getTimeInMillis() == mStartPoint && endCal.getTimeInMillis() == mEndPoint) {
                        tabData.selected = true;
                        isSelectedFlagSet = true;
                    } else {
                        tabData.selected = false;
                    }


                    tab.setCustomView(tabData.getTabView(TagTxnListActivity.this, mMonthSelectorTabLayout));
                    monthTabs.add(tabData);

                    minMonth.add(Calendar.MONTH, 1);
                }
                // This last tab is the current month. It is selected unless an earlier tab matched
                // the launch range under view mode 2.
                startCal.setTimeInMillis(minMonth.getTimeInMillis());
                Util.DateTimeUtil.setTimeToBeginningOfMonth(startCal);
                endCal.setTimeInMillis(minMonth.getTimeInMillis());
                Util.DateTimeUtil.setTimeToEndOfMonth(endCal);
                double totalAmount = mDbHelper.getTransactionsTotal(
                        null,
                        null,
                        startCal.getTime(),
                        endCal.getTime(),
                        null,
                        null,
                        mTag,
                        0
                );
                TabLayout.Tab tab = mMonthSelectorTabLayout.newTab();
                TabData tabData = new TabData(Util.DateTimeUtil.getMonthName(minMonth),
                        formatter.getFormattedValue((float) totalAmount),
                        startCal.getTimeInMillis(),
                        endCal.getTimeInMillis(), tab);
                if (!isSelectedFlagSet) {
                    tabData.selected = true;
                }
                tab.setCustomView(tabData.getTabView(TagTxnListActivity.this, mMonthSelectorTabLayout));
                monthTabs.add(tabData);
            }

            subscriber.onNext(monthTabs);
            subscriber.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    // Clearing view mode 2 here keeps a saved and restored state from preselecting
                    // the launch month again.
                    if (mViewMode == 2) {
                        mViewMode = 0;
                    }

                    // The old tabs are dropped before the new ones are added. Adding a tab with
                    // selected true selects it in the strip, and that selection goes through
                    // mTabSelectedListener, which reloads the lists for that tab's range.
                    mMonthSelectorTabData.clear();
                    mMonthSelectorTabData.addAll(result);
                    mMonthSelectorTabLayout.removeAllTabs();

                    for (TabData tabData : mMonthSelectorTabData) {
                        mMonthSelectorTabLayout.addTab(tabData.tab, tabData.selected);
                    }

                }, throwable -> {
                    throwable.printStackTrace();
                });

    }

    /**
     * The tab's custom view must carry a TabData.TabViewHolder as its tag; tabs without one are
     * ignored. Unselect and reselect do nothing, so tapping the current tab does not reload.
     */
    private TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getCustomView() != null && tab.getCustomView().getTag() != null) {
                TabData.TabViewHolder viewHolder = (TabData.TabViewHolder) tab.getCustomView().getTag();

                TabData tabData = viewHolder.tabData;

                // The existing calendars are mutated, so the range shown in the filter drawer
                // follows the selected tab on the next refreshFilterView.
                mStartCal.setTimeInMillis(tabData.startTime);
                mEndCal.setTimeInMillis(tabData.endTime);

                // The tab label becomes the screen title, for example a month name, or "day month
                // - day month" for a bill cycle.
                mTitle = tabData.title;

                refreshView(true);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Updates the header texts and then reloads everything for mStartCal..mEndCal. With
     * scrollToTop set, all three lists and the header go back to the top once the spends arrive.
     */
    private void refreshView(boolean scrollToTop) {
        mTitleView.setText(mTitle);
        mSubTitleView.setText(mSubTitle);
        mSubTitleView.setVisibility((mSubTitle != null) ? View.VISIBLE : View.GONE);
        // Without an icon resource the icon view gets resource 0 and is hidden.
        mIconView.setImageResource((mIconResId != null) ? mIconResId : 0);
        mIconView.setVisibility((mIconResId != null) ? View.VISIBLE : View.GONE);

        Log.d(TAG, "StartCal " + mStartCal.getTimeInMillis() + " EndCal " + mEndCal.getTimeInMillis());

        int headerBackgroundResId = R.drawable.gradient_element;
        mActivityHeaderContainer.setBackgroundDrawable(getResources().getDrawable(headerBackgroundResId));
        // refreshSpendsView emits once the spends list is filled. Only then does map start the
        // category and merchant pass, which copies that freshly filled mSpends. The final step
        // runs after that emission.
        refreshSpendsView(scrollToTop)
                .map(status -> refreshCategoriesMerchantView())
                .subscribe(result -> {
                    // SpendGraphOpen from the launch intent opens the bar chart once. The flag is
                    // cleared first so later refreshes do not rebuild it.
                    if (mSpendsGraphOpen) {
                        mSpendsGraphOpen = false;
                        getMonthSpendView();
                        setupMonthSpendView();
                    }

                    refreshFilterView();
                });
    }

    /**
     * Highlights the bar whose end instant equals mEndCal exactly. The chart's tag holds the
     * SpendBarData list that setupMonthSpendView stored there.
     */
    private void highlightMonth() {
        if (mMonthSpendChart != null && mMonthSpendChart.getTag() != null && mMonthSpendChart.getTag() instanceof ArrayList) {
            ArrayList<SpendBarData> spendBars = (ArrayList<SpendBarData>) mMonthSpendChart.getTag();

            for (SpendBarData sbData : spendBars) {
                Log.d(TAG, "entry millis " + sbData.millis + " mEndCal " + mEndCal.getTimeInMillis());
                // The match is on exact millis. A range ending at an end-of-month instant built
                // the same way as the bars matches; a range ending at any other time highlights
                // nothing.
                if (sbData.millis == mEndCal.getTimeInMillis()) {
                    Log.d(TAG, "Highlighing value " + sbData.barIndex);
                    mMonthSpendChart.highlightValue(sbData.barIndex, 0);
                }
            }
        }
    }

    private ScrollRecyclerView mSpendsRecycler;
    private NewTxnAdapterRecycler mSpendsAdapter;
    private ArrayList<ShortSms> mSpends;

    private View mSpendsView;
    private ImageView mIconView;
    private View mSpendViewFooter;
    /**
     * The transaction row whose category overlay is open. It is passed back to CategoryView so
     * opening another row can account for the open one, and it is cleared once a category is
     * picked.
     */
    private NewTxnAdapterRecycler.TxnHolder mSelectedTxnholder;

    /**
     * Row category taps open the category picker overlay. On a pick, the transaction's category is
     * updated, the overlay animates closed and the lists reload. Dismissing without a pick only
     * reloads.
     */
    private View.OnClickListener mCategoryClickListener = view -> {
        if (view.getTag() != null && view.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
            mSelectedTxnholder = CategoryView.forNewTxnAdapterRecycler_TxnHolder(TagTxnListActivity.this,
                    (NewTxnAdapterRecycler.TxnHolder) view.getTag(), mSelectedTxnholder, categoryView -> {
                        mSelectedTxnholder = null;
                        NewTxnAdapterRecycler.TxnHolder holder = (NewTxnAdapterRecycler.TxnHolder) ((View) categoryView.getParent()).getTag();
                        CategoryView.updateCategory(TagTxnListActivity.this, holder.transaction, categoryView);
                        CategoryView.animateCategoryOverlay(holder.mCategoryScrollView, holder.mParentLL, holder.catImg, false,
                                () -> refreshView(false));
                    }, () -> refreshView(false));
        }
    };

    /**
     * Creates the spends page: a recycler over mSpends whose placeholder rows (header, empty
     * state, space footer, month navigation footer) are drawn by the creators set below. The
     * budget header is put into the activity header container.
     */
    private View getSpendsView() {
        // This value must be set before any list scrolls, because mHeaderViewScrollListener clamps
        // the header against it.
        dp140 = Util.dpToPx(TagTxnListActivity.this, 140);
        mSpendsView = getLayoutInflater().inflate(R.layout.scrolling_content_recycler_spends, null);
        mSpendsRecycler = (ScrollRecyclerView) mSpendsView.findViewById(R.id.recyclerview);
        mSpends = new ArrayList<>();
        mSpendsAdapter = new NewTxnAdapterRecycler(TagTxnListActivity.this, mSpends, null, view -> {
            if (view.getTag() != null && view.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
                NewTxnAdapterRecycler.TxnHolder holder = (NewTxnAdapterRecycler.TxnHolder) view.getTag();
                // Request code 4449 is handled in onActivityResult: a ReloadData result reloads
                // this screen and is passed on to the caller.
                startActivityForResult(ShowTxnActivity.launchIntent(TagTxnListActivity.this, holder.transaction.get_id()), 4449);
            }
        });

        mSpendsAdapter.setCategoryClickListener(mCategoryClickListener);
        mSpendsAdapter.setHeaderViewCreator(mSpendsEmptyHeaderViewCreator);
        mSpendsAdapter.setFooterViewCreator(mSpendsViewFooterCreator);
        mSpendsAdapter.setMonthNavFooterViewCreator(mSpendsViewMonthNavFooterCreator);
        mSpendsRecycler.setAdapter(mSpendsAdapter);

        mActivityHeader.removeAllViews();
        // The budget header's views are created here. Its refreshView returns early until this
        // getView has run.
        mActivityHeader.addView(mBudgetViewCreator.getView(mActivityHeader));
        mSpendsRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mSpendsRecycler.setLayoutManager(new LinearLayoutManager(TagTxnListActivity.this, LinearLayoutManager.VERTICAL, false));
        // One listener instance is shared by all three recyclers. It moves the header and syncs
        // the other two lists; see mHeaderViewScrollListener.
        mSpendsRecycler.addOnScrollListener(mHeaderViewScrollListener);
        mSpendsView.setTag("Spends");
        return mSpendsView;
    }

    /**
     * 1 while the spends are loading and 2 once they are applied; CATEGORIES_STATUS and
     * MERCHANTS_STATUS follow the same scheme.
     */
    private int SPENDS_STATUS = 0;

    /**
     * Queries transactions for the range (one account or all), keeps those tagged with mTag and
     * applies them on the main thread. It returns a PublishSubject that emits 1 after the list,
     * pages and header are updated.
     */
    private Observable<Integer> refreshSpendsView(boolean scrollToTop) {
        SPENDS_STATUS = 1;

        PublishSubject<Integer> publishSubject = PublishSubject.create();
        mDisposable.add(Observable.fromCallable(() -> {
            // A null id array is passed when no account is set, covering every account; otherwise
            // the array holds just mAccountId.
            int[] accountIds = null;
            if (mAccountId != -1) {
                accountIds = new int[]{
                        mAccountId
                };
            }

            Log.d(TAG, "Reading Spends " + accountIds + " start point " + mStartCal.getTime() + " end point " + mEndCal.getTime());

            ArrayList<ShortSms> txnList = mDbHelper.getTransactions(accountIds, null, null, mStartCal.getTime(), mEndCal.getTime(), false);
            ArrayList<ShortSms> taggedTxns = new ArrayList<>();

            for (ShortSms item : txnList) {
                Transaction transaction = (Transaction) item;
                // Untagged transactions are skipped before splitting, so an empty tag string never
                // reaches the match.
                if (TextUtils.isEmpty(transaction.getTxnTags())) {
                    continue;
                }
                // Tags are split on commas and matched exactly without trimming. "food,trip"
                // matches the tag "trip", but "food, trip" yields " trip" and does not.
                List<String> tTags = new ArrayList<>(Arrays.asList(transaction.getTxnTags().split(",")));

                if (tTags.contains(mTag)) {
                    taggedTxns.add(transaction);
                }
            }

            // dummy header item
            Transaction dummyTransaction = new Transaction(null, null, null);
            dummyTransaction.setTxnType(99);
            taggedTxns.add(0, dummyTransaction);

            return taggedTxns;
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(txnList -> {
                    Log.d(TAG, "got list of txns " + txnList.size());
                    SPENDS_STATUS = 2;

                    mSpends.clear();
                    mSpends.addAll(txnList);

                    // A list of size 1 holds only the dummy header, meaning no tagged
                    // transactions. The categories and merchants pages are then removed and an
                    // empty state row follows the header.
                    if (txnList.size() <= 1) {
                        mTabViews.remove(mCategoriesView);
                        mTabViews.remove(mMerchantsView);

                        // empty state item
                        Transaction dummyTransaction = new Transaction(null, null, null);
                        dummyTransaction.setTxnType(98);
                        mSpends.add(dummyTransaction);

                        mPagerAdapter.notifyDataSetChanged();
                    } else {
                        // Both pages are re-added only when missing, so no page is added twice.
                        // Since they are always removed together, re-adding keeps the order
                        // spends, categories, merchants.
                        if (!mTabViews.contains(mCategoriesView)) {
                            mTabViews.add(mCategoriesView);
                        }
                        if (!mTabViews.contains(mMerchantsView)) {
                            mTabViews.add(mMerchantsView);
                        }

                        mPagerAdapter.notifyDataSetChanged();
                    }

                    // space footer item
                    Transaction footerItem = new Transaction(null, null, null);
                    footerItem.setTxnType(100);
                    // The final mSpends order is header, transactions or empty state, space
                    // footer, month navigation footer. With two transactions, for example, that is
                    // five rows.
                    mSpends.add(footerItem);

                    // month navigation footer item
                    Transaction footerItemNav = new Transaction(null, null, null);
                    footerItemNav.setTxnType(97);
                    mSpends.add(footerItemNav);

                    // setForceRefresh must come before refreshView, because refreshView does
                    // nothing while its redraw flag is off.
                    mBudgetViewCreator.setForceRefresh();
                    mBudgetViewCreator.refreshView();
                    mSpendsAdapter.notifyDataSetChanged();

                    // The header and background translations are reset along with the scroll
                    // positions, so the header is fully shown again.
                    if (scrollToTop) {
                        mSpendsRecycler.scrollToPosition(0);
                        mCategoriesRecycler.scrollToPosition(0);
                        mMerchantsRecycler.scrollToPosition(0);

                        mSpendsRecycler.resetScroll();
                        mCategoriesRecycler.resetScroll();
                        mMerchantsRecycler.resetScroll();

                        mActivityHeaderContainer.setTranslationY(0);
                        mBackgroundView.setTranslationY(0);
                    }

                    // A PublishSubject replays nothing. This emission reaches refreshView only
                    // because refreshView subscribes right after the call, before the background
                    // query can finish.
                    publishSubject.onNext(1);
                }, throwable -> {
                    // On error nothing is emitted, so the category, merchant, graph and filter
                    // steps in refreshView do not run for that refresh.
                    throwable.printStackTrace();
                })
        );

        return publishSubject;
    }

    /**
     * Inflates the empty-state layout for the spends adapter. refreshView may be called only after
     * getView, because it uses the view stored there.
     */
    private NewTxnAdapterRecycler.HeaderViewCreator mSpendsEmptyHeaderViewCreator = new NewTxnAdapterRecycler.HeaderViewCreator() {
        private View mView;

        @Override
        public View getView(ViewGroup parent) {
            mView = LayoutInflater.from(TagTxnListActivity.this).inflate(R.layout.empty_state_transactions, parent, false);
            return mView;
        }

        @Override
        public void refreshView() {
            mView.invalidate();
            mView.requestLayout();
        }

        @Override
        public void setForceRefresh() {

        }
    };

    private NewTxnAdapterRecycler.FooterViewCreator mSpendsViewFooterCreator = new NewTxnAdapterRecycler.FooterViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            mSpendViewFooter = new View(TagTxnListActivity.this);
            // Created with a height of 0dp; the real height comes from getSpendsFooterViewHeight
            // when refreshView runs.
            mSpendViewFooter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Util.dpToPx(TagTxnListActivity.this, 0)));
            mSpendViewFooter.setBackgroundColor(getResources().getColor(R.color.amount));
            return mSpendViewFooter;
        }

        @Override
        public void refreshView() {
            // getSpendsFooterViewHeight writes the new height into the footer's layout params
            // itself; requestLayout below applies it.
            int height = getSpendsFooterViewHeight();

            mSpendViewFooter.setBackgroundColor(getResources().getColor(R.color.amount));
            mSpendViewFooter.requestLayout();
        }
    };

    View mSpendViewMonthNavFooter;

    /**
     * The month navigation footer row, the last item added by refreshSpendsView, is drawn by this
     * creator built from MonthNavFooterFactory.
     */
    private NewTxnAdapterRecycler.FooterViewCreator mSpendsViewMonthNavFooterCreator = new MonthNavFooterFactory(this);

    /**
     * Sizes the spacer footer so that short lists still fill the pager and the header can
     * collapse. It sums the heights of the visible transaction, month navigation and empty state
     * rows, then subtracts that sum and the tab bar from the pager height.
     */
    private int getSpendsFooterViewHeight() {
        int viewHeight = 0;
        int footerViewHeight = 0;
        boolean foundMonthNavHolder = false;

        for (int i = 0; i < mSpendsRecycler.getChildCount(); i++) {

            // Only those three holder types count. The dummy header and the spacer footer itself
            // are left out, so the footer never counts its own height.
            if (mSpendsRecycler.getChildAt(i).getTag() instanceof NewTxnAdapterRecycler.TxnHolder ||
                    mSpendsRecycler.getChildAt(i).getTag() instanceof NewTxnAdapterRecycler.MonthNavigationFooterViewHolder ||
                    mSpendsRecycler.getChildAt(i).getTag() instanceof NewTxnAdapterRecycler.EmptyStateViewHolder) {
                if (mSpendsRecycler.getChildAt(i).getTag() instanceof NewTxnAdapterRecycler.MonthNavigationFooterViewHolder) {
                    foundMonthNavHolder = true;
                }

                viewHeight += mSpendsRecycler.getChildAt(i).getHeight();
            }
        }

        // For example, a pager of 1600px, visible rows of 900px and a tab bar of 120px give 580px.
        // With the month strip open at 100px it is 680px, since the strip height is added back.
        if (mMonthSelectorTabLayoutLL.getVisibility() == View.VISIBLE) {
            footerViewHeight = Math.round((mViewPager.getHeight() - viewHeight) - mTabLayout.getHeight() + mMonthSelectorTabLayoutLL.getHeight());
        } else {
            footerViewHeight = Math.round((mViewPager.getHeight() - viewHeight) - mTabLayout.getHeight());
        }

        // When the month navigation row is not among the laid-out children, a further 70dp is
        // removed. The result can be negative when the rows already overflow the pager.
        if (!foundMonthNavHolder) {
            footerViewHeight = footerViewHeight - (int) Util.dpToPx(TagTxnListActivity.this, 70);
        }

        mSpendViewFooter.getLayoutParams().height = footerViewHeight;
        return footerViewHeight;
    }

    private ScrollRecyclerView mCategoriesRecycler;
    private CategoryAdapterRecycler mCategoriesAdapter;
    private ArrayList<CategoryData> mCategories;
    private WalnutEmptyState mCategoryEmptyStateLL;
    private View mCategoriesView;
    private View mCategoryViewFooter;

    /**
     * Builds the empty-state header for the categories adapter. Its refreshView uses the view
     * stored by getView.
     */
    private int CATEGORIES_STATUS = 0;
    private CategoryAdapterRecycler.HeaderViewCreator mCategoryEmptyHeaderViewCreator = new CategoryAdapterRecycler.HeaderViewCreator() {
        private View mView;

        @Override
        public View getView(ViewGroup parent) {
            mView = LayoutInflater.from(TagTxnListActivity.this).inflate(R.layout.empty_state_transactions, parent, false);
            return mView;
        }

        @Override
        public void refreshView() {
            mView.invalidate();
            mView.requestLayout();
        }
    };

    /**
     * The categories spacer footer. It is created at 0dp, and its refreshView recomputes the
     * height the same way as the spends footer, from pie chart and category rows only.
     */
    private CategoryAdapterRecycler.FooterViewCreator mCategoryViewFooterCreator = new CategoryAdapterRecycler.FooterViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            mCategoryViewFooter = new View(TagTxnListActivity.this);
            mCategoryViewFooter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Util.dpToPx(TagTxnListActivity.this, 0)));
            mCategoryViewFooter.setBackgroundColor(getResources().getColor(R.color.amount));
            return mCategoryViewFooter;
        }

        @Override
        public void refreshView() {
            // refreshPieChartView calls this footer refresh, which can happen before the footer
            // row exists; without layout params there is nothing to size.
            if (mCategoryViewFooter == null || mCategoryViewFooter.getLayoutParams() == null) {
                return;
            }

            int viewHeight = 0;
            int footerViewHeight = 0;
            for (int i = 0; i < mCategoriesRecycler.getChildCount(); i++) {
                if (mCategoriesRecycler.getChildAt(i).getTag() instanceof CategoryAdapterRecycler.CategoryHolder ||
                        mCategoriesRecycler.getChildAt(i).getTag() instanceof CategoryAdapterRecycler.GraphHolder) {
                    viewHeight += mCategoriesRecycler.getChildAt(i).getHeight();
                }
            }
            if (mMonthSelectorTabLayoutLL.getVisibility() == View.VISIBLE) {
                footerViewHeight = Math.round((mViewPager.getHeight() - viewHeight) - mTabLayout.getHeight() + mMonthSelectorTabLayoutLL.getHeight());
            } else {
                footerViewHeight = Math.round((mViewPager.getHeight() - viewHeight) - mTabLayout.getHeight());
            }

            mCategoryViewFooter.getLayoutParams().height = footerViewHeight;
            mCategoryViewFooter.requestLayout();
        }
    };

    /**
     * Creates the categories page. nf and mCustomFormatter are also used by the bar chart's values
     * and axes and by refreshMonthSelector, so this must run before any of them.
     */
    private View getCategoriesView() {
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mCustomFormatter = new GraphValueAmountFormatter(nf);

        mCategoriesView = getLayoutInflater().inflate(R.layout.scrolling_content_recycler, null);
        mCategoryEmptyStateLL = (WalnutEmptyState) mCategoriesView.findViewById(R.id.empty_state_view);
        mCategoryEmptyStateLL.setImage(R.drawable.ic_category_graphic);
        mCategoryEmptyStateLL.setMessage("No Categories!", false);
        mCategoriesRecycler = (ScrollRecyclerView) mCategoriesView.findViewById(R.id.recyclerview);
        mCategories = new ArrayList<>();
        // A row tap opens CategoryTxnListActivity for this tag, account and range under request
        // code 4528. A null holder, such as for a non-category row, does nothing.
        mCategoriesAdapter = new CategoryAdapterRecycler(TagTxnListActivity.this, mCategories, view -> {
            CategoryAdapterRecycler.CategoryHolder pHolder = (CategoryAdapterRecycler.CategoryHolder) view.getTag();

            if (pHolder != null) {
                CategoryData categoryData = pHolder.categoryData;
                startActivityForResult(CategoryTxnListActivity.launchIntent(TagTxnListActivity.this, mAccountId, mTag, mStartCal.getTimeInMillis(), mEndCal.getTimeInMillis(), mTitle, categoryData.categoryName), 4528);
            }
        });
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, R.drawable.recyclerview_divider, 1);
        mCategoriesAdapter.setHeaderViewCreator(mCategoryEmptyHeaderViewCreator);
        mCategoriesAdapter.setFooterViewCreator(mCategoryViewFooterCreator);
        mCategoriesRecycler.addItemDecoration(dividerItemDecoration);
        mCategoriesRecycler.setAdapter(mCategoriesAdapter);
        mCategoriesRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mCategoriesRecycler.setLayoutManager(new LinearLayoutManager(TagTxnListActivity.this, LinearLayoutManager.VERTICAL, false));
        mCategoriesRecycler.addOnScrollListener(mHeaderViewScrollListener);

        // The adapter draws its graph row with mPieChartCreator, whose redraw flag
        // refreshCategoriesMerchantView raises on each load.
        mCategoriesAdapter.setPieChartCreator(mPieChartCreator);
        mCategoriesView.setTag("Categories");
        return mCategoriesView;
    }

    /**
     * Aggregates the loaded spends into per-category and per-merchant totals and counts on a
     * background thread. It then rebuilds both lists with their placeholder rows on the main
     * thread and scrolls them to match the header.
     */
    private Observable<Integer> refreshCategoriesMerchantView() {
        CATEGORIES_STATUS = 1;
        MERCHANTS_STATUS = 1;

        PublishSubject<Integer> publishSubject = PublishSubject.create();
        // mSpends is copied on the calling thread, so clearing or refilling it on the main thread
        // cannot disturb the background loop.
        ArrayList<ShortSms> spends = new ArrayList<>(mSpends);
        mDisposable.add(Observable.fromCallable(() -> {
            HashMap<String, Double> categoryMap = new HashMap<>();
            HashMap<String, Integer> categoryCountMap = new HashMap<>();
            HashMap<String, Double> merchantMap = new HashMap<>();
            HashMap<String, Integer> merchantCountMap = new HashMap<>();

            Log.d(TAG, "Spends length " + spends.size());
            for (ShortSms item : spends) {
                Transaction transaction = (Transaction) item;
                // skip the dummy header and footer items
                if (transaction.getTxnType() == 99 || transaction.getTxnType() == 100
                        || transaction.getTxnType() == 98 || transaction.getTxnType() == 97) {
                    continue;
                }

                // Only spend types count toward categories, and types 3 and 15 are excluded. A
                // missing or empty category is grouped under "other".
                if (Transaction.isSpendType(transaction.getTxnType()) && transaction.getTxnType() != 3
                        && transaction.getTxnType() != 15) {
                    String category;
                    if (transaction.getTxnCategories() != null && !transaction.getTxnCategories().isEmpty()) {
                        category = transaction.getTxnCategories();
                    } else {
                        category = "other";
                    }
                    // Java's && binds tighter than ||. A transaction counts if it is an expense on
                    // an expense account, and any type 7 transaction counts regardless.
                    if (!transaction.isNotAnExpense() && transaction.isExpenseAccount()
                            || transaction.getTxnType() == 7) {
                        if (categoryMap.containsKey(category)) {
                            categoryMap.put(category, categoryMap.get(category) + transaction.getAmount());
                            categoryCountMap.put(category, categoryCountMap.get(category) + 1);
                        } else {
                            categoryMap.put(category, transaction.getAmount());
                            categoryCountMap.put(category, 1);
                        }
                    }
                }

                if (Transaction.isMerchantCardType(transaction.getTxnType()) && transaction.isAnExpense()
                        && transaction.hasPos()) {
                    // The key is Util.toCamelCase of the place name or point of sale. Transactions
                    // whose converted names are equal are summed and counted together.
                    String merchantName = Util.toCamelCase(transaction.getPlaceNameOrPos());
                    if (merchantMap.containsKey(merchantName)) {
                        merchantMap.put(merchantName, merchantMap.get(merchantName) + transaction.getAmount());
                        merchantCountMap.put(merchantName, merchantCountMap.get(merchantName) + 1);
                    } else {
                        merchantMap.put(merchantName, transaction.getAmount());
                        merchantCountMap.put(merchantName, 1);
                    }
                }
            }

            Log.d(TAG, "categoryMap size " + categoryMap.size() + " merchantMap size " + merchantMap.size());

            ArrayList<CategoryData> categoryData = new ArrayList<>();
            for (Map.Entry<String, Double> entry : categoryMap.entrySet()) {
                categoryData.add(new CategoryData(entry.getKey(), entry.getValue(),
                        categoryCountMap.get(entry.getKey()), 0,
                        WalnutResourceFactory.getCategoryInfo(TagTxnListActivity.this, entry.getKey())));
            }
            // Rows whose name equals the category_other string are placed first. Otherwise, rows
            // with equal totals compare as equal, and the rest are ordered by larger total
            // first.
            Collections.sort(categoryData, (lhs, rhs) -> {
                if (TextUtils.equals(lhs.categoryName, getResources().getString(R.string.category_other))) {
                    return -1;
                }
                if (TextUtils.equals(rhs.categoryName, getResources().getString(R.string.category_other))) {
                    return 1;
                }
                if (lhs.spendsTotal == rhs.spendsTotal) {
                    return 0;
                }
                return lhs.spendsTotal > rhs.spendsTotal ? -1 : 1;
            });

            ArrayList<MerchantData> merchantData = new ArrayList<>();
            for (Map.Entry<String, Double> entry : merchantMap.entrySet()) {
                String merchantName = entry.getKey();
                MerchantData data = new MerchantData(merchantName, entry.getValue(), merchantCountMap.get(merchantName));
                // The merchant icon's colour is chosen from the name's first code point (0 for an
                // empty name). Its letter is the upper-cased first code point, or '#' for an empty
                // name.
                data.drawable = WalnutResourceFactory.getFilledEmojiDrawable(TagTxnListActivity.this,
                        WalnutResourceFactory.getRandomColor(TagTxnListActivity.this,
                                !TextUtils.isEmpty(merchantName) ? merchantName.codePointAt(0) : 0),
                        (!TextUtils.isEmpty(merchantName) ? merchantName.toUpperCase() : "#").codePointAt(0));
                merchantData.add(data);
            }
            // Merchants are ordered by total, largest first; equal totals compare as equal, so
            // Collections.sort keeps their map order.
            Collections.sort(merchantData, (lhs, rhs) -> lhs.spendsTotal != rhs.spendsTotal
                    ? (lhs.spendsTotal > rhs.spendsTotal ? -1 : 1) : 0);

            // merchant list header item
            MerchantData merchantHeader = new MerchantData(null, 0.0, 0);
            // Type 1 marks the merchant header row at index 0. It is added even when there are no
            // merchants, so a list of size 1 on the main thread means empty.
            merchantHeader.type = 1;
            merchantData.add(0, merchantHeader);

            Log.d(TAG, "categoryData size " + categoryData.size() + " merchantData size " + merchantData.size());

            // The category header row (type 1) is added only when categories exist, and the graph
            // row (type 2) then goes in front of it. No categories gives [graph]; three give
            // [graph, header, c1, c2, c3].
            if (categoryData.size() > 0) {
                categoryData.add(0, new CategoryData(null, 0.0, 0, 1, null));
            }

            // pie chart item
            CategoryData graphItem = new CategoryData(null, 0.0, 0, 0, null);
            graphItem.type = 2;
            categoryData.add(0, graphItem);

            return new ArrayList[]{
                    categoryData,
                    merchantData
            };
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    CATEGORIES_STATUS = 2;
                    mCategories.clear();
                    mCategories.addAll((ArrayList<CategoryData>) result[0]);
                    // Size 1 means only the graph row is present, so the "No Categories!" empty
                    // state is shown over the list.
                    if (mCategories.size() == 1) {
                        mCategoryEmptyStateLL.setVisibility(View.VISIBLE);
                    } else {
                        mCategoryEmptyStateLL.setVisibility(View.GONE);
                    }

                    // footer item
                    CategoryData categoryFooter = new CategoryData(null, 0.0, 0, 0, null);
                    // Type 3 marks the category spacer footer. refreshPieChartView skips it
                    // through its zero total.
                    categoryFooter.type = 3;
                    mCategories.add(categoryFooter);
                    // The pie chart's redraw flag is raised before notifyDataSetChanged, so the
                    // graph row's rebind recomputes the chart from the new list.
                    mPieChartCreator.setForceRefresh();
                    mCategoriesAdapter.notifyDataSetChanged();

                    // The header's current collapse offset. Each list is scrolled to that offset
                    // with the shared listener detached, so the programmatic scroll does not move
                    // the header again.
                    float newY = -mActivityHeaderContainer.getTranslationY();
                    if (mCategoriesRecycler.isAttachedToWindow()) {
                        mCategoriesRecycler.removeOnScrollListener(mHeaderViewScrollListener);
                        mCategoriesRecycler.scrollBy(0, (int) (newY - mCategoriesRecycler.getVerticalScroll()));
                        mCategoriesRecycler.addOnScrollListener(mHeaderViewScrollListener);
                    }

                    MERCHANTS_STATUS = 2;
                    mMerchants.clear();
                    mMerchants.addAll((ArrayList<MerchantData>) result[1]);
                    // Size 1 means only the merchant header row, so the "No Merchants!" empty
                    // state is shown.
                    if (mMerchants.size() == 1) {
                        mMerchantEmptyStateLL.setVisibility(View.VISIBLE);
                    } else {
                        mMerchantEmptyStateLL.setVisibility(View.GONE);
                    }

                    // footer item
                    MerchantData merchantFooter = new MerchantData(null, 0.0, 0);
                    // Type 2 marks the merchant spacer footer row.
                    merchantFooter.type = 2;
                    mMerchants.add(merchantFooter);
                    mMerchantsAdapter.notifyDataSetChanged();

                    if (mMerchantsRecycler.isAttachedToWindow()) {
                        mMerchantsRecycler.removeOnScrollListener(mHeaderViewScrollListener);
                        mMerchantsRecycler.scrollBy(0, (int) (newY - mMerchantsRecycler.getVerticalScroll()));
                        mMerchantsRecycler.addOnScrollListener(mHeaderViewScrollListener);
                    }
                })
        );

        return publishSubject;
    }

    private ScrollRecyclerView mMerchantsRecycler;
    private MerchantAdapterRecycler mMerchantsAdapter;
    private ArrayList<MerchantData> mMerchants;
    private View mMerchantsView;
    private WalnutEmptyState mMerchantEmptyStateLL;

    private View mMerchantViewFooter;
    private int MERCHANTS_STATUS = 0;

    /**
     * Builds the empty-state header for the merchants adapter; refreshView needs the view made in
     * getView.
     */
    private MerchantAdapterRecycler.HeaderViewCreator mMerchantsEmptyHeaderViewCreator = new MerchantAdapterRecycler.HeaderViewCreator() {
        private View mView;

        @Override
        public View getView(ViewGroup parent) {
            mView = LayoutInflater.from(TagTxnListActivity.this).inflate(R.layout.empty_state_transactions, parent, false);
            return mView;
        }

        @Override
        public void refreshView() {
            mView.invalidate();
            mView.requestLayout();
        }
    };

    /**
     * The merchants spacer footer. Its height counts only MerchantHolder rows against the pager
     * minus the tab bar, with the month strip added while it is visible.
     */
    private MerchantAdapterRecycler.FooterViewCreator mMerchantViewFooterCreator = new MerchantAdapterRecycler.FooterViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            Log.e("asd", "getView called ");
            mMerchantViewFooter = new View(TagTxnListActivity.this);
            mMerchantViewFooter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Util.dpToPx(TagTxnListActivity.this, 0)));
            mMerchantViewFooter.setBackgroundColor(getResources().getColor(R.color.amount));
            return mMerchantViewFooter;
        }

        @Override
        public void refreshView() {
            int viewHeight = 0;
            int footerViewHeight = 0;
            for (int i = 0; i < mMerchantsRecycler.getChildCount(); i++) {
                if (mMerchantsRecycler.getChildAt(i).getTag() instanceof MerchantAdapterRecycler.MerchantHolder) {
                    viewHeight += mMerchantsRecycler.getChildAt(i).getHeight();
                }
            }

            if (mMonthSelectorTabLayoutLL.getVisibility() == View.VISIBLE) {
                footerViewHeight = Math.round((mViewPager.getHeight() - viewHeight) - mTabLayout.getHeight() + mMonthSelectorTabLayoutLL.getHeight());
            } else {
                footerViewHeight = Math.round((mViewPager.getHeight() - viewHeight) - mTabLayout.getHeight());
            }

            mMerchantViewFooter.getLayoutParams().height = footerViewHeight;
            mMerchantViewFooter.requestLayout();
        }
    };

    /**
     * Creates the merchants page. A row tap opens MerchantTxnListActivity for the tag, account and
     * range under request code 4529, passing the subtitle and the trimmed merchant name.
     */
    private View getMerchantsView() {
        mMerchantsView = getLayoutInflater().inflate(R.layout.scrolling_content_recycler, null);
        mMerchantsRecycler = (ScrollRecyclerView) mMerchantsView.findViewById(R.id.recyclerview);
        mMerchantEmptyStateLL = (WalnutEmptyState) mMerchantsView.findViewById(R.id.empty_state_view);
        mMerchantEmptyStateLL.setImage(R.drawable.ic_merchant_graphic);
        mMerchantEmptyStateLL.setMessage("No Merchants!", false);
        mMerchants = new ArrayList<>();
        mMerchantsAdapter = new MerchantAdapterRecycler(TagTxnListActivity.this, mMerchants, view -> {
            MerchantAdapterRecycler.MerchantHolder pHolder = (MerchantAdapterRecycler.MerchantHolder) view.getTag();

            if (pHolder != null) {
                MerchantData data = pHolder.merchantData;
                startActivityForResult(MerchantTxnListActivity.launchIntent(TagTxnListActivity.this, mAccountId, mTag, mStartCal.getTimeInMillis(), mEndCal.getTimeInMillis(), mSubTitle, data.merchantName.trim()), 4529);
            }
        });
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, R.drawable.recyclerview_divider);
        mMerchantsRecycler.addItemDecoration(dividerItemDecoration);
        mMerchantsAdapter.setHeaderViewCreator(mMerchantsEmptyHeaderViewCreator);
        mMerchantsAdapter.setFooterViewCreator(mMerchantViewFooterCreator);
        mMerchantsRecycler.setAdapter(mMerchantsAdapter);
        mMerchantsRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mMerchantsRecycler.setLayoutManager(new LinearLayoutManager(TagTxnListActivity.this, LinearLayoutManager.VERTICAL, false));
        mMerchantsRecycler.addOnScrollListener(mHeaderViewScrollListener);

        mMerchantsView.setTag("Merchants");
        return mMerchantsView;
    }

    /**
     * Moves the shared header with whichever list scrolls. The new offset is the current offset
     * plus dy, clamped to 0..dp140. For example, with dp140 at 420px, an offset of 100 and dy 50
     * give a translation of -150, while dy 400 gives 500 and stops at -420.
     */
    private RecyclerView.OnScrollListener mHeaderViewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            float newY = -mActivityHeaderContainer.getTranslationY() + dy;

            if (newY >= dp140) {
                mActivityHeaderContainer.setTranslationY(-dp140);
                mBackgroundView.setTranslationY(-dp140);
            } else if (newY <= 0) {
                mActivityHeaderContainer.setTranslationY(0);
                mBackgroundView.setTranslationY(0);
            } else {
                mActivityHeaderContainer.setTranslationY(-newY);
                mBackgroundView.setTranslationY(-newY);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                float newY = -mActivityHeaderContainer.getTranslationY();
                if (recyclerView == mSpendsRecycler) {
                    if (mCategoriesRecycler.isAttachedToWindow()) {
                        mCategoriesRecycler.removeOnScrollListener(this);
                        mCategoriesRecycler.scrollBy(0,
                                (int) (newY - mCategoriesRecycler.getVerticalScroll()));
                        mCategoriesRecycler.addOnScrollListener(this);
                    }
                    if (mMerchantsRecycler.isAttachedToWindow()) {
                        mMerchantsRecycler.removeOnScrollListener(this);
                        mMerchantsRecycler.scrollBy(0,
                                (int) (newY - mMerchantsRecycler.getVerticalScroll()));
                        mMerchantsRecycler.addOnScrollListener(this);
                    }
                } else if (recyclerView == mCategoriesRecycler) {
                    if (mSpendsRecycler.isAttachedToWindow()) {
                        mSpendsRecycler.removeOnScrollListener(this);
                        mSpendsRecycler.scrollBy(0, (int) (newY - mSpendsRecycler.getVerticalScroll()));
                        mSpendsRecycler.addOnScrollListener(this);
                    }
                    if (mMerchantsRecycler.isAttachedToWindow()) {
                        mMerchantsRecycler.removeOnScrollListener(this);
                        mMerchantsRecycler.scrollBy(0,
                                (int) (newY - mMerchantsRecycler.getVerticalScroll()));
                        mMerchantsRecycler.addOnScrollListener(this);
                    }
                } else if (recyclerView == mMerchantsRecycler) {
                    if (mSpendsRecycler.isAttachedToWindow()) {
                        mSpendsRecycler.removeOnScrollListener(this);
                        mSpendsRecycler.scrollBy(0, (int) (newY - mSpendsRecycler.getVerticalScroll()));
                        mSpendsRecycler.addOnScrollListener(this);
                    }
                    if (mCategoriesRecycler.isAttachedToWindow()) {
                        mCategoriesRecycler.removeOnScrollListener(this);
                        mCategoriesRecycler.scrollBy(0,
                                (int) (newY - mCategoriesRecycler.getVerticalScroll()));
                        mCategoriesRecycler.addOnScrollListener(this);
                    }
                }
            }
        }
    };

    /**
     * The spends header. It shows only the total spent for the tag and range, with the daily,
     * budget and safe-to-spend parts hidden. The redraw flag limits recomputation to after
     * setForceRefresh.
     */
    private NewTxnAdapterRecycler.HeaderViewCreator mBudgetViewCreator = new NewTxnAdapterRecycler.HeaderViewCreator() {
        private TextView mSpentDailyAmount, mSpentTotalAmount, mSafeToSpendAmount;
        private ArcProgressBar mBudgetProgressBar;
        private ImageView mBudgetEdit;
        private TextView mSetBudget, mMessage;
        private LinearLayout mTotalSpentContainer, mSpentDailyContainer, mSafeToSpendContainer, mSafeToSpendInnerContainer;
        private View mBudgetView = null;
        private boolean redraw = true;
        private GraphValueAmountFormatter mGraphValueAmountFormatter;
        private NumberFormat mPercentFormatter;

        @Override
        public void setForceRefresh() {
            redraw = true;
        }

        @Override
        public View getView(ViewGroup parent) {
            mBudgetView = LayoutInflater.from(TagTxnListActivity.this).inflate(R.layout.budget_item_h, parent, false);

            mSpentDailyAmount = (TextView) mBudgetView.findViewById(R.id.avg_day_spend);
            mSpentTotalAmount = (TextView) mBudgetView.findViewById(R.id.total_amount);
            // The total uses 40sp text with 8dp of top padding.
            mSpentTotalAmount.setTextSize(40f);
            mSpentTotalAmount.setPadding(0, (int) Util.dpToPx(TagTxnListActivity.this, 8), 0, 0);
            mSafeToSpendAmount = (TextView) mBudgetView.findViewById(R.id.remaining_budget_amount);
            mBudgetProgressBar = (ArcProgressBar) mBudgetView.findViewById(R.id.budget_arcprogressbar);
            mBudgetEdit = (ImageView) mBudgetView.findViewById(R.id.budget_edit);
            mBudgetEdit.setVisibility(View.GONE);
            nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
            mGraphValueAmountFormatter = new GraphValueAmountFormatter(nf);
            mSetBudget = (TextView) mBudgetView.findViewById(R.id.set_monthly_budget);
            mTotalSpentContainer = (LinearLayout) mBudgetView.findViewById(R.id.total_spend_container);
            mSpentDailyContainer = (LinearLayout) mBudgetView.findViewById(R.id.spent_daily_container);
            mSafeToSpendContainer = (LinearLayout) mBudgetView.findViewById(R.id.safe_to_spend_container);
            mSafeToSpendInnerContainer = (LinearLayout) mBudgetView.findViewById(R.id.safe_to_spend_inner_container);
            mMessage = (TextView) mBudgetView.findViewById(R.id.budget_message);
            mPercentFormatter = WalnutApp.getInstance().getPercentNumberFormat();

            mSetBudget.setVisibility(View.GONE);
            mSafeToSpendContainer.setVisibility(View.GONE);
            mBudgetProgressBar.setVisibility(View.GONE);
            mSafeToSpendAmount.setVisibility(View.GONE);
            mSpentDailyContainer.setVisibility(View.GONE);
            mTotalSpentContainer.setVisibility(View.VISIBLE);
            mMessage.setVisibility(View.INVISIBLE);

            return mBudgetView;
        }

        @Override
        public void refreshView() {
            // The flag is cleared only after the null check below, so a call made before getView
            // leaves the pending redraw for a later call.
            if (!redraw) {
                return;
            }

            if (mBudgetView == null) {
                return;
            }

            redraw = false;

            // The total is read on the main thread for the tag and current range; a negative total
            // is shown as 0.
            double spendAmount = mDbHelper.getTransactionsTotal(null, null, mStartCal.getTime(), mEndCal.getTime(), null, null, mTag, 0);
            if (spendAmount < 0) {
                spendAmount = 0;
            }

            int arcColor = ContextCompat.getColor(TagTxnListActivity.this, R.color.account_wallet_50);

            mBudgetProgressBar.setFinishedStrokeColor(arcColor);
            mSpentTotalAmount.setText(mNf.format((float) spendAmount));
            mSpentDailyContainer.setBackgroundResource(R.drawable.card_border_expenses);

        }
    };

    private PieChart mPieChart;

    private View mMonthSpendView = null;

    /**
     * Only mPieChart maps to CATEGORY_CHART; every other view maps to NONE.
     */
    private Constants.ViewType getViewType(View view) {
        Constants.ViewType type = Constants.ViewType.NONE;

        if (view.equals(mPieChart))
            type = Constants.ViewType.CATEGORY_CHART;

        return type;
    }

    private BarChart mMonthSpendChart = null;
    private boolean mMonthSpendGraphDrawn = false;

    /**
     * Plays the chart's entry animation, then fades the view in over 100ms and makes it clickable
     * again. This undoes the alpha 0 and non-clickable state set when the pie chart is created.
     */
    private void animateChart(View view) {
        Constants.ViewType type = getViewType(view);
        if (type == Constants.ViewType.MONTH_GRAPH) {
            mMonthSpendChart.animateY(Constants.BAR_GRAPH_ANIM_DURATION, Constants.EasingOptionBar);
        } else if (type == Constants.ViewType.CATEGORY_CHART) {
            mPieChart.animateY(Constants.PIE_CHART_ANIM_DURATION, Constants.EasingOptionPie);
        }
        view.animate().alpha(1f).setDuration(100);
        view.setVisibility(View.VISIBLE);
        view.setClickable(true);
    }

    /**
     * Absolute currency format, set in getCategoriesView and in the budget header's getView; the
     * chart formatters are built from it.
     */
    private NumberFormat nf;
    /**
     * Creates and redraws the category pie chart in the categories list's graph row. A redraw
     * happens only after setForceRefresh, because the adapter may ask for one on every bind.
     */
    private CategoryAdapterRecycler.PieChartCreator mPieChartCreator = new CategoryAdapterRecycler.PieChartCreator() {
        private View mView;
        private boolean redraw = true;

        @Override
        public View getPieChartView(ViewGroup parent) {
            mView = LayoutInflater.from(TagTxnListActivity.this).inflate(R.layout.pie_chart_layout, parent, false);
            mPieChart = (PieChart) mView.findViewById(R.id.piechart_account);
            mPieChart.setMinimumHeight(Math.round(Util.dpToPx(TagTxnListActivity.this, 200)));
            mPieChart.setBackgroundColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.amount));
            // The chart starts invisible and unclickable; animateChart reveals it once data is
            // set.
            mPieChart.animate().alpha(0f).setDuration(0);
            mPieChart.setClickable(false);
            mPieChart.setTag(false);
            mPieChart.setDescription(null);
            mPieChart.setDrawHoleEnabled(true);
            mPieChart.setHoleColorTransparent(true);
            mPieChart.setDrawSliceText(false);
            // The hole covers 60% of the radius, and the transparent ring extends 4% beyond it.
            mPieChart.setHoleRadius(60f);
            mPieChart.setTransparentCircleRadius(60f + 4f);
            mPieChart.setRotationAngle(0);
            mPieChart.setRotationEnabled(true);
            mPieChart.setDrawTextOutsideEnabled(false);
            mPieChart.setDrawBorderEnabled(false);
            mPieChart.setBackgroundResource(R.drawable.selectable_item_background);
            mPieChart.setOnChartValueSelectedListener(new CategoryChartClickListener());

            return mView;
        }

        @Override
        public void setForceRefresh() {
            redraw = true;
        }

        @Override
        public void refreshPieChartView() {
            if (!redraw) {
                return;
            }

            redraw = false;
            ArrayList<Entry> entries = new ArrayList<Entry>();
            ArrayList<String> values = new ArrayList<String>();
            ArrayList<String> valueLabels = new ArrayList<String>();
            ArrayList<Integer> colors = new ArrayList<Integer>();

            double dayTotal = 0;
            boolean updateChild = false;

            // Only type 0 rows are real categories. Their totals are summed for the percentages,
            // and with none the chart is hidden.
            for (CategoryData pData : mCategories) {
                if (pData.type != 0) {
                    continue;
                }
                updateChild = true;
                dayTotal = dayTotal + pData.spendsTotal;
            }

            if (!updateChild) {
                mPieChart.setVisibility(View.GONE);
                return;
            }

            PercentFormatter mPercent = new PercentFormatter();

            for (CategoryData pData : mCategories) {
                if (pData.type == 1) {
                    continue;
                }
                // The graph and footer rows carry a 0.0 total and fall out here, as do categories
                // with a zero or negative total.
                if (pData.spendsTotal > 0) {
                    valueLabels.add(mNf.format(Math.round(pData.spendsTotal)));
                    String pieCategory = WalnutApp.getCategoryName(TagTxnListActivity.this, pData.categoryName);
                    String pieLabel = "";
                    // Names over 15 characters are cut to their first 14 for the legend. A
                    // 20-character name shows 14 characters, and a 15-character name is kept
                    // whole.
                    if (pieCategory.length() > 15) {
                        pieLabel = pieCategory.substring(0, 14);
                    } else {
                        pieLabel = pieCategory;
                    }
                    // The legend percentage is the share of the total. For example, 250 out of
                    // 1000 gives 25.
                    String valuePercent = mPercent.getFormattedValue((float) (pData.spendsTotal / dayTotal * 100));
                    values.add(pieLabel + " " + valuePercent);
                    // The category name is stored as the entry's data; CategoryChartClickListener
                    // reads it back to open that category.
                    Entry pieEntry = new Entry(Math.round(pData.spendsTotal), entries.size(), pData.categoryName);
                    entries.add(pieEntry);

                    int categoryColorRes = WalnutResourceFactory.getCategoryColor(TagTxnListActivity.this, pData.categoryName);
                    colors.add(CategoryInfo.getCategoryPieColor(TagTxnListActivity.this, categoryColorRes));
                }
            }

            // Slice values are replaced by percentages with a floor of 5, so small slices stay
            // visible.
            ArrayList<Entry> normalizedEntries = normalizeEntryValues(entries, (float) dayTotal);

            Legend l = mPieChart.getLegend();
            l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
            float textSize = 11f;
            // The size tiers count every row in mCategories, including the graph, header and
            // footer. Ten categories make 13 rows, so the legend uses 8sp text and 8f forms.
            if (mCategories.size() > 12)
                textSize = 8;
            else if (mCategories.size() > 10)
                textSize = 10;

            l.setTextSize(textSize);
            l.setTextColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.description));
            l.setForm(Legend.LegendForm.CIRCLE);
            l.setFormSize(mCategories.size() > 12 ? 8f : 10f);
            l.setCustom(colors, values);
            l.setXOffset(getResources().getDimensionPixelSize(R.dimen.dimen_20dp));

            PieDataSet dataSet = new PieDataSet(normalizedEntries, "");
            dataSet.setSliceSpace(0);
            dataSet.setSelectionShift(5f);
            dataSet.setDrawValues(true);
            dataSet.setActualValueEnabled(true);
            dataSet.setColors(colors);
            dataSet.setValueFormatter(mPercent);

            PieData data = new PieData(valueLabels, dataSet);
            data.setDrawValues(false);

            mPieChart.setData(data);
            mPieChart.highlightValues(null);

            mPieChart.invalidate();
            mPieChart.notifyDataSetChanged();
            // After the chart is drawn, the category footer is resized, because the graph row's
            // height is part of its calculation.
            animateChart(mPieChart);
            mCategoryViewFooterCreator.refreshView();
        }
    };

    /**
     * Rewrites each entry in place, setting its actual value to its share in percent and its drawn
     * value to at least 5. For example, 30 out of 1000 gives an actual value of 3 and is drawn as
     * 5, while 400 stays at 40.
     */
    private ArrayList<Entry> normalizeEntryValues(ArrayList<Entry> entries, Float dayTotal) {
        for (Entry entry : entries) {
            Float newVal = (entry.getVal() / dayTotal) * 100;
            entry.setActualVal(newVal);
            // keep small slices visible
            entry.setVal((newVal < 5) ? 5 : newVal);
        }

        return entries;
    }


    @Override
    public void onStart() {
        Log.i(TAG, "---------- onStart -----------");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "---------- OnResume -----------");
    }

    /**
     * Child results that report ReloadData cause a reload here and are passed on to this screen's
     * own caller through setResultInfo.
     */
    @Override
    protected void onActivityResult(int reqstCode, int resultCode, Intent i) {
        Log.d("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + reqstCode);
        switch (reqstCode) {
            // A successful 4448 result refreshes the account through onNewDataAvailable and marks
            // this screen's result as ReloadData.
            case 4448: {
                if (resultCode == RESULT_OK) {
                    onNewDataAvailable(mAccounts);
                    Intent intent = new Intent();
                    intent.setAction("ReloadData");
                    setResultInfo(intent, RESULT_OK);
                }
                break;
            }
            // These are the request codes used for the transaction, category and merchant screens.
            // Only an OK result whose action is ReloadData triggers a reload.
            case 4449:
            case 4528:
            case 4529: {
                if (resultCode == RESULT_OK) {
                    if(TextUtils.equals(i.getAction(),"ReloadData")) {
                        refreshView(false);
                        Intent intent = new Intent("ReloadData");
                        setResultInfo(intent, RESULT_OK);
                    }
                }
                break;
            }
            // The 4506 result records the lock outcome: 1 when cancelled and 2 when OK. Only the
            // OK case asks the caller to reload.
            case 4506: {
                mForceHideBalance = false;
                if(resultCode == RESULT_CANCELED){
                    Lock.getInstance(this).setLockVerified(1);
                }else if(resultCode == RESULT_OK){
                    Lock.getInstance(this).setLockVerified(2);
                    Intent intent = new Intent();
                    intent.setAction("ReloadData");
                    setResultInfo(intent, RESULT_OK);
                }
            }
        }
    }

    /**
     * Only the launch parameters and the current title are saved. setup rebuilds mStartCal and
     * mEndCal from StartPoint and EndPoint after a recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("TagValue", mTag);
        outState.putInt("AccountID", mAccountId);
        outState.putLong("StartPoint", mStartPoint);
        outState.putLong("EndPoint", mEndPoint);
        outState.putString("TagValue", mTag);
        outState.putString("Title", mTitle);
        outState.putString("SubTitle", mSubTitle);
        outState.putInt("viewMode", mViewMode);
    }

    /**
     * Every exit, whether the back button, the back key or the header back arrow, passes through
     * here, so the caller receives the latest result code and intent.
     */
    @Override
    public void finish() {
        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        mViews.clear();
    }

    /**
     * Sets the title field and view. The subtitle is shown only when non-empty.
     */
    public void onSectionAttached(String title, String subTitle) {
        mTitle = title;
        mTitleView.setText(title);
        if(!TextUtils.isEmpty(subTitle)) {
            mSubTitleView.setVisibility(View.VISIBLE);
            mSubTitleView.setText(subTitle);
        } else {
            mSubTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * A WALNUT_UPDATE broadcast reloads the lists and marks the result as ReloadData with
     * RESULT_OK, so the caller reloads too when this screen closes.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "mWalnutReceiver : " + intent.getAction());
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                mResultIntent = new Intent();
                mResultIntent.setAction("ReloadData");
                mResultCode = RESULT_OK;
                refreshView(false);
            }
        }
    };

    public static IntentFilter makeWalnutUpdatesIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");
        return intentFilter;
    }

    /**
     * The stored pair is what finish hands to setResult.
     */
    public void setResultInfo(Intent i , int code) {
        mResultCode = code;
        mResultIntent = i;
    }

    /**
     * A listener returning 1 consumes the back press; otherwise the activity finishes unless it is
     * already finishing.
     */
    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null && onBackPressedListener.doBack() == 1) {
            Log.i(TAG, "Back handled by Fragment!!");
            return;
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Set by setup so that back closes the filter drawer before leaving the screen.
     */
    public interface OnBackPressedListener {
        // Return 1 if the back press was handled by the listener.
        public int doBack();
    }

    protected OnBackPressedListener onBackPressedListener;

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    /**
     * Sets the title from mAccount, which must not be null here. Type 0 uses the span from the
     * first transaction's month to now; other types use the display name plus the PAN.
     */
    private void setupAccount(boolean refresh) {
        String title;
        // Same month as now gives just the current short month name. The same year gives "Jan -
        // Mar". Different years add the year to both ends through getDisplayDate's third argument.
        if (mAccount.getType() == 0) {
            Calendar firstTxnDate = mDbHelper.getFirstTransactionDate();
            Util.DateTimeUtil.setTimeToBeginningOfMonth(firstTxnDate);
            Calendar now = Calendar.getInstance();
            if (Util.DateTimeUtil.isSameMonthYear(firstTxnDate, now)) {
                title = getDisplayDate(now.getTimeInMillis(), Calendar.SHORT, false);
            } else if (Util.DateTimeUtil.isSameYear(firstTxnDate, now)) {
                title = getDisplayDate(firstTxnDate.getTimeInMillis(), Calendar.SHORT, false) + " - "
                        + getDisplayDate(now.getTimeInMillis(), Calendar.SHORT, false);
            } else {
                title = getDisplayDate(firstTxnDate.getTimeInMillis(), Calendar.SHORT, true) + " - "
                        + getDisplayDate(now.getTimeInMillis(), Calendar.SHORT, true);
            }
        } else {
            title = mAccount.getDisplayName();
            // The PAN is appended as " - PAN" unless it is empty or equals "unknown" in any case.
            if (!TextUtils.isEmpty(mAccount.getPan()) && !"unknown".equalsIgnoreCase(mAccount.getPan())) {
                title = title + " - " + mAccount.getPan();
            }
        }
        onSectionAttached(title, mSubTitle);
    }

    @Override
    public void onNewDataAvailable(ArrayList<Account> accounts) {
        Log.i(TAG, "******** onNewDataAvailable -----------");
        for (Account acc : mWalnutApp.getAccounts()) {
            if (mAccount.get_id() == acc.get_id()) {
                if((acc.getType()==13)|
                        (acc.getType()==12)|
                        (acc.getType()==11)){
                    acc.setCycleMonthMap(mAccount.getCycleMonthMap());
                    mAccount=acc;
                }else if ((mAccount.getType() == acc.getType()) && (TextUtils.equals(acc.getName(), mAccount.getName()))) {
                    acc.setCycleMonthMap(mAccount.getCycleMonthMap());
                    mAccount = acc;
                }
            }
        }
        setupAccount(false);

        // Type 3 accounts take a bill cycle day saved under the preference key "name-pan" when one
        // exists; the stored default -1 means none, so the account's own day is kept.
        if(mAccount.getType()==3){
            int billCycleDay = PreferenceManager.getDefaultSharedPreferences(TagTxnListActivity.this).getInt(mAccount.getName()+"-"+mAccount.getPan(), -1);
            if (billCycleDay != -1) {
                mAccount.setBillCycleDay(billCycleDay);
            }
        }

        if (!mSp.getBoolean("tip_accountSettings", false)) {
            mSp.edit().putBoolean("tip_accountSettings", false).apply();
        }
    }

    /**
     * Both are created at the end of setUpFilterView. The date container click handlers read them
     * only when tapped, so creating them last is fine.
     */
    DatePickerDialog.OnDateSetListener mStartDateChangeListener;
    DatePickerDialog.OnDateSetListener mEndDateChangeListener;


    /**
     * Sets the date picker limits and the drawer's date labels. The minimum is the earlier of the
     * first transaction's month start and mStartCal; the maximum is the later of the current
     * month's end and mEndCal. Both are snapped to day bounds.
     */
    private void refreshFilterView(){
        Calendar firstTransactionDate = mDbHelper.getFirstTransactionDate();
        Util.DateTimeUtil.setTimeToBeginningOfMonth(firstTransactionDate);
        mMinDate = Calendar.getInstance();
        mMinDate.setTime(firstTransactionDate.getTime());
        Util.DateTimeUtil.setTimeToBeginningOfMonth(mMinDate);
        mMaxDate = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToEndOfMonth(mMaxDate);
        mMinDate.setTimeInMillis((mStartCal.before(mMinDate)) ? mStartCal.getTimeInMillis() : mMinDate.getTimeInMillis());
        Util.DateTimeUtil.setTimeToBeginningOfDay(mMinDate);
        mMaxDate.setTimeInMillis((mEndCal.after(mMaxDate)) ? mEndCal.getTimeInMillis() : mMaxDate.getTimeInMillis());
        Util.DateTimeUtil.setTimeToEndofDay(mMaxDate);

        Log.i(TAG,"MINDATE -"+mMinDate.getTime());
        Log.i(TAG,"MAXDATE -"+mMaxDate.getTime());
        Log.i(TAG,"start date -"+mStartCal.getTime());
        Log.i(TAG,"end date -"+mEndCal.getTime());

        mStartDateTV.setText(getDisplayDate(mStartCal));
        mEndDateTV.setText(getDisplayDate(mEndCal));
    }

    /**
     * Wires the filter drawer. The range buttons and date pickers only change mStartCal and
     * mEndCal and their labels; Apply reloads with the new range, and Reset restores the launch
     * range.
     */
    private void setUpFilterView() {
        mDateformat = new SimpleDateFormat(datePattern);
        mDisplayDateFormat = new SimpleDateFormat(displayDatePattern);

        mStartDateTV = (TextView) mSliderLeftView.findViewById(R.id.start_date);
        mEndDateTV = (TextView) mSliderLeftView.findViewById(R.id.end_date);
        TextView applyBtn = (TextView) mSliderLeftView.findViewById(R.id.apply);
        TextView exportBtn = (TextView) mSliderLeftView.findViewById(R.id.export);
        ImageView resetBtn = (ImageView) mSliderLeftView.findViewById(R.id.reset);
        startDateContainer = (RelativeLayout) mSliderLeftView.findViewById(R.id.start_date_container);
        endDateContainer = (RelativeLayout) mSliderLeftView.findViewById(R.id.end_date_container);
        mLast3Months = (RadioButton) mSliderLeftView.findViewById(R.id.last_3_mon_btn);
        mLast6Months = (RadioButton) mSliderLeftView.findViewById(R.id.last_6_mon_btn);
        mAllTime = (RadioButton) mSliderLeftView.findViewById(R.id.all_time_btn);

        RxView.clicks(mSliderLeftView.findViewById(R.id.drawer_back_btn)).subscribe(e -> {
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        // The pickers open on the current range and are bounded by mMinDate and mMaxDate from the
        // last refreshFilterView.
        View.OnClickListener mStartdatelistener=view -> {
            Util.showDatePickerDialog(TagTxnListActivity.this, mStartCal,mMinDate,mMaxDate,mStartDateChangeListener);
        };
        View.OnClickListener mEnddatelistener=view -> {
            Util.showDatePickerDialog(TagTxnListActivity.this, mEndCal,mMinDate,mMaxDate,mEndDateChangeListener);
        };
        // The drawer's export counts the tagged transactions synchronously for the current range
        // before starting enableBackup, and closes the drawer once the export is started.
        exportBtn.setOnClickListener(e -> {
            if(getExportTransactionCount()==0){
                Toast.makeText(TagTxnListActivity.this, getString(R.string.export_txns_empty_message), Toast.LENGTH_LONG).show();}else{
                enableBackup();
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }

            }
        });
        applyBtn.setOnClickListener(e -> {
            mIsDateFiltersOn = true;
            mToDataResetFlag = true;
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            // The pattern yields day, short month, a literal apostrophe and a two-digit year; the
            // doubled quote in SimpleDateFormat stands for one apostrophe.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM''yy");
            // A start and end on the same day give a title of just the short month name in the US
            // locale.
            if (Util.DateTimeUtil.isSameDay(mStartCal,mEndCal)){
                mTitle = mStartCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
            }
            else {
                mTitle = sdf.format(mStartCal.getTime()) + " - " + sdf.format(mEndCal.getTime());
            }
            refreshView(false);
        });
        resetBtn.setOnClickListener(e -> {
            // Reset acts only after Apply, and restores the calendar month containing mStartPoint,
            // or for a StartPoint of 0 the range set up at launch.
            if (mToDataResetFlag) {
                // With a StartPoint of 0 the range returns to the first transaction up to the
                // launch end point, or up to the end of the current month when EndPoint is -1.
                // Otherwise it becomes the whole calendar month that contains mStartPoint.
                if (mStartPoint == 0) {
                    mStartCal.setTimeInMillis(mDbHelper.getFirstTransactionDate().getTimeInMillis());
                    mEndCal.setTimeInMillis(mEndPoint != -1 ? mEndPoint : System.currentTimeMillis());
                    if (mEndPoint == -1) {
                        Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                    }
                } else {
                    mStartCal.setTime(new Date(mStartPoint));
                    mEndCal.setTime(new Date(mStartPoint));
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                    Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                }
                mToDataResetFlag = false;
                mIsDateFiltersOn = false;
                mTitle = mStartCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
                refreshView(false);
            }
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        });

        startDateContainer.setOnClickListener(mStartdatelistener);
        endDateContainer.setOnClickListener(mEnddatelistener);

        // Covers the current month and the two before it. With today in March, the start is 1
        // January at the beginning of the day and the end is the end of March.
        mLast3Months.setOnClickListener(e->{
            mStartCal.setTimeInMillis(System.currentTimeMillis());
            mEndCal.setTimeInMillis(System.currentTimeMillis());
            mStartCal.add(Calendar.MONTH,-2);
            Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
            Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
            Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
            Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
            mStartDateTV.setText(mStartCal.get(Calendar.DAY_OF_MONTH) + " " + mStartCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mStartCal.get(Calendar.YEAR));
            mEndDateTV.setText(mEndCal.get(Calendar.DAY_OF_MONTH) + " " + mEndCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mEndCal.get(Calendar.YEAR));
            // A container whose tag is Boolean true has its date picker opened again straight away
            // on the new range.
            if (startDateContainer.getTag() != null && (boolean) startDateContainer.getTag()) {
                mStartdatelistener.onClick(null);
            }
            if (endDateContainer.getTag() != null && (boolean) endDateContainer.getTag()) {
                mEnddatelistener.onClick(null);

            }
            Log.d(TAG, " mStartCal " + mStartCal.getTime() + " mEndCal " + mEndCal.getTime());
        });

        // Covers the current month and the five before it; with today in March, the start is 1
        // October of the previous year.
        mLast6Months.setOnClickListener(e->{
            mStartCal.setTimeInMillis(System.currentTimeMillis());
            mEndCal.setTimeInMillis(System.currentTimeMillis());
            mStartCal.add(Calendar.MONTH,-5);
            Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
            Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
            Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
            Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
            mStartDateTV.setText(mStartCal.get(Calendar.DAY_OF_MONTH) + " " + mStartCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mStartCal.get(Calendar.YEAR));
            mEndDateTV.setText(mEndCal.get(Calendar.DAY_OF_MONTH) + " " + mEndCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mEndCal.get(Calendar.YEAR));
            if (startDateContainer.getTag() != null && (boolean) startDateContainer.getTag()) {
                mStartdatelistener.onClick(null);
            }
            if (endDateContainer.getTag() != null && (boolean) endDateContainer.getTag()) {
                mEnddatelistener.onClick(null);

            }
            Log.d(TAG, " mStartCal " + mStartCal.getTime() + " mEndCal " + mEndCal.getTime());
        });

        // This assigns a new Calendar from the database to mStartCal rather than mutating the old
        // one. It then spans from the first transaction's month start to the end of the current
        // month.
        mAllTime.setOnClickListener(e->{
            mStartCal = mDbHelper.getFirstTransactionDate();
            mEndCal.setTimeInMillis(System.currentTimeMillis());
            Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
            Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
            Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
            Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
            mStartDateTV.setText(mStartCal.get(Calendar.DAY_OF_MONTH) + " " + mStartCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mStartCal.get(Calendar.YEAR));
            mEndDateTV.setText(mEndCal.get(Calendar.DAY_OF_MONTH) + " " + mEndCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mEndCal.get(Calendar.YEAR));
            if (startDateContainer.getTag() != null && (boolean) startDateContainer.getTag()) {
                mStartdatelistener.onClick(null);
            }
            if (endDateContainer.getTag() != null && (boolean) endDateContainer.getTag()) {
                mEnddatelistener.onClick(null);

            }
            Log.d(TAG, " mStartCal " + mStartCal.getTime() + " mEndCal " + mEndCal.getTime());
        });

        // The picked start must be strictly before mEndCal. It is compared with the current time
        // of day and then moved to the start of that day; an invalid pick only shows a toast.
        mStartDateChangeListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonthOfYear = monthOfYear;
                mDayOfMonth = dayOfMonth;
                Calendar startCal = Calendar.getInstance();
                startCal.set(mYear, mMonthOfYear, mDayOfMonth);
                if (startCal.compareTo(mEndCal) < 0) {
                    mStartCal.setTimeInMillis(startCal.getTimeInMillis());
                    Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
                    mStartDateTV.setText(mDayOfMonth + " " + startCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mYear);
                } else {
                    Toast.makeText(TagTxnListActivity.this, "Start date must be less than end date", Toast.LENGTH_LONG).show();
                }
            }
        };

        // The picked end must be strictly after mStartCal. It is then moved to the end of that
        // day, so transactions on the chosen last day are included.
        mEndDateChangeListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonthOfYear = monthOfYear;
                mDayOfMonth = dayOfMonth;
                Calendar endCal = Calendar.getInstance();
                endCal.set(mYear, mMonthOfYear, mDayOfMonth);
                if (endCal.compareTo(mStartCal) > 0) {
                    mEndCal.setTimeInMillis(endCal.getTimeInMillis());
                    Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
                    mEndDateTV.setText(mDayOfMonth + " " + endCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mYear);
                } else {
                    Toast.makeText(TagTxnListActivity.this, "End date must be greater than start date", Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * The last date chosen in either picker; both listeners overwrite all three fields.
     */
    private int mMonthOfYear, mDayOfMonth, mYear;
    private SimpleDateFormat mDisplayDateFormat;


    /**
     * Formats a date as dd-MM-yyyy for the report and backup range preferences.
     */
    private String getReportDate(Calendar mStartDate) {
        return mDateformat.format(mStartDate.getTime());
    }

    /**
     * Formats a date as dd MMMM yyyy for the drawer's date labels.
     */
    private String getDisplayDate(Calendar mStartDate) {
        return mDisplayDateFormat.format(mStartDate.getTime());
    }

    /**
     * Selecting a bar makes its range the current one, titles the screen with that bar's key and
     * reloads. Picking a range this way also turns the date filter flag off.
     */
    private OnChartValueSelectedListener mBarClickListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry entry, int i, Highlight highlight) {
            mIsDateFiltersOn = false;

            // A tap on the bar that is already highlighted is ignored, so it does not reload
            // again.
            if ((mLastHighlight != null) && (mLastHighlight.equalTo(highlight))) {
                Log.d(TAG, " Already Highlighted");
                return;
            }

            if (mMonthSpendChart.getTag() != null && mMonthSpendChart.getTag() instanceof ArrayList) {
                ArrayList<SpendBarData> spendBars = (ArrayList<SpendBarData>) mMonthSpendChart.getTag();

                for (SpendBarData sbData : spendBars) {
                    if (sbData.barIndex == entry.getXIndex()) {
                        mLastHighlight = highlight;

                        mStartCal = Calendar.getInstance();
                        mStartCal.setTimeInMillis(sbData.startPoint);
                        mEndCal = Calendar.getInstance();
                        mEndCal.setTimeInMillis(sbData.endPoint);
                        // For type 3 the key of the cycle's start date names the same cycle, for
                        // example "15Feb-14Mar"; other accounts get the short month name.
                        mTitle = getKeyFromCalendarInstance(mStartCal, mAccount);

                        refreshView(false);
                    }
                }
            }
        }

        // A tap on empty chart space restores the last highlight, so one bar always stays
        // selected.
        @Override
        public void onNothingSelected() {
            if (mLastHighlight != null) {
                mMonthSpendChart.highlightTouch(mLastHighlight);
            }
        }
    };

    /**
     * Computes the bar chart data once per screen: one bar per month, or per bill cycle for type
     * 3, back from the current one to the first transaction. At least five bars are built, and
     * each stores its range for bar clicks.
     */
    private void setupMonthSpendView() {
        if (mMonthSpendGraphDrawn) return;
        mMonthSpendGraphDrawn = true;

        Observable.fromCallable(() -> {
            ArrayList<SpendBarData> spendBars = new ArrayList<>();
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<BarEntry> yValBarEntry;
            yValBarEntry = new ArrayList<>();
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();

            Log.d(TAG, "mAccount " + mAccount);
            int monthsWithSpends = 0;
            // The current cycle for type 3 depends on today versus the cycle day. With day 15 and
            // today the 10th of March, the cycle is 15 February to 14 March; on the 20th of March
            // it is 15 March to 14 April.
            if (mAccount != null && mAccount.getType() == 3) {
                if(endCal.get(Calendar.DAY_OF_MONTH) < mAccount.getBillCycleDay()){
                    endCal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
                    endCal.add(Calendar.DATE, -1);
                    startCal.add(Calendar.MONTH, -1);
                    startCal.set(Calendar.DAY_OF_MONTH,mAccount.getBillCycleDay());
                }else{
                    endCal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
                    endCal.add(Calendar.MONTH, 1);
                    endCal.add(Calendar.DATE, -1);
                    startCal.set(Calendar.DAY_OF_MONTH,mAccount.getBillCycleDay());
                }

                Util.DateTimeUtil.setTimeToBeginningOfDay(startCal);
                Util.DateTimeUtil.setTimeToEndofDay(endCal);

                Calendar firstTxnDate = mDbHelper.getFirstTransactionDate(mAccountId);
                monthsWithSpends = Util.DateTimeUtil.monthsBetween(firstTxnDate, endCal);
            } else {
                Util.DateTimeUtil.setTimeToBeginningOfMonth(startCal);
                Util.DateTimeUtil.setTimeToEndOfMonth(endCal);
                if (mAccountId != -1) {
                    Calendar firstTxnDate = mDbHelper.getFirstTransactionDate(mAccountId);
                    monthsWithSpends = Util.DateTimeUtil.monthsBetween(firstTxnDate, endCal);
                } else {
                    Calendar firstTxnDate = mDbHelper.getFirstTransactionDate(-1);
                    monthsWithSpends = Util.DateTimeUtil.monthsBetween(firstTxnDate, endCal);
                }
            }

            int[] accountIds = null;
            if (mAccountId != -1) {
                accountIds = new int[]{
                        mAccountId
                };
            }

            // At least 4 earlier periods are built, so the loop below makes at least 5 bars even
            // for a new account.
            if (monthsWithSpends < 4) {
                monthsWithSpends = 4;
            }

            SimpleDateFormat yearFormat = new SimpleDateFormat("yy");
            // Runs from the newest period down to index 0 and inserts each bar at the front. The
            // lists end up oldest first, and each bar's index matches its position on the x axis.
            for (int i = monthsWithSpends; i >= 0; i--) {
                Log.d(TAG, "StartPoint " + startCal.getTime() + " endPoint " + endCal.getTime());
                SpendBarData sbData = new SpendBarData();
                sbData.amount = mDbHelper.getTransactionsTotal(null, null, startCal.getTime(), endCal.getTime(),
                        null, null, mTag, 0);

                if (sbData.amount < 0) {
                    sbData.amount = 0;
                }
                sbData.key = getKeyFromCalendarInstance(endCal, mAccount);

                sbData.millis = endCal.getTimeInMillis();
                sbData.endPoint = endCal.getTimeInMillis();
                sbData.startPoint = startCal.getTimeInMillis();
                sbData.barIndex = i;
                Log.d(TAG, "key " + sbData.key + " millis " + sbData.millis + " amount " + sbData.amount + " index " + sbData.barIndex);

                // Bars outside the current year add an apostrophe and a two-digit year to their
                // label.
                xVals.add(0, sbData.key + ((Util.DateTimeUtil.isCurrentYear(endCal.getTimeInMillis()))? "" : "'" + yearFormat.format(endCal.getTime())));
                yValBarEntry.add(0, new BarEntry((float) sbData.amount, i));

                spendBars.add(0, sbData);

                if (mAccount == null || mAccount.getType() != 3) {
                    startCal.add(Calendar.MONTH, -1);
                    endCal.add(Calendar.MONTH, -1);
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(startCal);
                    Util.DateTimeUtil.setTimeToEndOfMonth(endCal);
                } else {
                    // A type 3 cycle steps back by ending one day before the current start, which
                    // moves back one month. 15 March to 14 April is followed by 15 February to 14
                    // March.
                    endCal.setTimeInMillis(startCal.getTimeInMillis());
                    startCal.add(Calendar.MONTH, -1);
                    endCal.add(Calendar.DATE, -1);
                }
            }

            return new ArrayList[]{
                    xVals,
                    yValBarEntry,
                    spendBars
            };
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                        ArrayList<String> barLabels = (ArrayList<String>) result[0];
                        ArrayList<BarEntry> barArray = (ArrayList<BarEntry>) result[1];
                        ArrayList<SpendBarData> spendBars = (ArrayList<SpendBarData>) result[2];

                        BarDataSet barDataSet = new BarDataSet(barArray, "");
                        barDataSet.setDrawValues(true);

                        int highLightColor = Color.argb(80, 255, 255, 255);

                        barDataSet.setHighLightColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.amount));
                        barDataSet.setBarShadowColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.cardview_shadow_end_color));
                        barDataSet.setColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.bar_chart_unselected));
                        barDataSet.setHighLightAlpha(255);

                        mMonthSpendChart.setOnChartValueSelectedListener(mBarClickListener);
                        barDataSet.setBarSpacePercent(55f);

                        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
                        dataSets.add(barDataSet);

                        BarData barData = new BarData(barLabels, dataSets);
                        barData.setValueFormatter(mCustomFormatter);
                        barData.setValueTextColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.amount));
                        // The SpendBarData list is stored as the chart's tag; highlightMonth and
                        // mBarClickListener read bar ranges from it.
                        mMonthSpendChart.setTag(spendBars);
                        mMonthSpendChart.setData(barData);
                        // Five bars are shown at a time, and the view is moved to the last x value
                        // so the newest bars are visible.
                        mMonthSpendChart.setVisibleXRange(5f);
                        barData.setValueTextSize(12f);
                        mMonthSpendChart.moveViewToX(mMonthSpendChart.getXValCount());
                        mMonthSpendChart.setVisibility(View.VISIBLE);
                    Log.d("asd", "mStartCal " + mStartCal.getTime() + " mEndCal " + mEndCal.getTime());
                    // A highlight is only attempted when the current range lies within one month.
                    if (Util.DateTimeUtil.isSameMonthYear(mStartCal, mEndCal)) {
                        highlightMonth();
                    }
                });

    }

    /**
     * Inflates and configures the bar chart only once. Zooming, scaling and drag highlighting are
     * off, and axis labels are hidden except the bottom x labels; the chart stays hidden until
     * setupMonthSpendView fills it.
     */
    private View getMonthSpendView() {

        if (mMonthSpendView == null) {
            mMonthSpendView = LayoutInflater.from(TagTxnListActivity.this).inflate(R.layout.recycler_item_spends_graph_new, null);
            mMonthSpendChart = (BarChart) mMonthSpendView.findViewById(R.id.bar_chart);
            mMonthSpendChart.setDrawValueAboveBar(true);
            mMonthSpendChart.setDrawValuesForWholeStack(false);
            mMonthSpendChart.setDrawBarShadow(false);
            mMonthSpendChart.setDrawGridBackground(false);
            mMonthSpendChart.setRoundedBarEnabled(true);
            mMonthSpendChart.setHighlightEnabled(true);
            mMonthSpendChart.setDescription("");
            mMonthSpendChart.getLegend().setEnabled(false);
            mMonthSpendChart.setPinchZoom(false);
            mMonthSpendChart.setScaleEnabled(false);
            mMonthSpendChart.setDoubleTapToZoomEnabled(false);
            mMonthSpendChart.setLimitLineClipEnabled(false);
            mMonthSpendChart.setHighlightPerDragEnabled(false);

            XAxis xAxis = mMonthSpendChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setSpaceBetweenLabels(5);
            xAxis.setLabelsToSkip(0);
            xAxis.setAxisLineWidth(0f);
            xAxis.setTextSize(12f);
            xAxis.setTextColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.amount));
            xAxis.setAxisLineColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.amount));
            xAxis.setDrawAxisLine(false);

            YAxis leftAxis = mMonthSpendChart.getAxisLeft();
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setDrawLabels(false);

            leftAxis.setGridColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.amount));
            leftAxis.enableGridDashedLine(10f, 5f, 0);
            leftAxis.setTextColor(ContextCompat.getColor(TagTxnListActivity.this, R.color.amount));
            leftAxis.setValueFormatter(mCustomFormatter);

            YAxis rightAxis = mMonthSpendChart.getAxisRight();
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setValueFormatter(mCustomFormatter);

            ImageView expandableImg = (ImageView) mMonthSpendView.findViewById(R.id.expand_button);
            expandableImg.setVisibility(View.GONE);

            mMonthSpendChart.setVisibility(View.GONE);
        }

        return mMonthSpendView;
    }


    /**
     * Builds a bar key. For type 3 it is the bill cycle containing the given date, for example
     * "15Feb-14Mar" for the 10th of March with cycle day 15. Other accounts get the short month
     * name in the default locale.
     */
    public String getKeyFromCalendarInstance(Calendar endCal, Account mAccount) {
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        cal.setTime(endCal.getTime());
        if (mAccount != null && mAccount.getType() == 3) {
            String startName;
            int startDate;
            String endName;
            int endDate;
            // Before the cycle day, the cycle ends the day before this month's cycle day and
            // starts a month earlier.
            if(cal.get(Calendar.DAY_OF_MONTH)<mAccount.getBillCycleDay()){
                cal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
                cal.add(Calendar.DATE,-1);
                endName = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                endDate=cal.get(Calendar.DATE);
                cal.add(Calendar.MONTH,-1);
                cal.add(Calendar.DATE,+1);
                startName= cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                startDate =cal.get(Calendar.DATE);
            }else {
                // On or after the cycle day, the cycle starts on this month's cycle day and ends
                // the day before the same day next month; the 20th of March gives "15Mar-14Apr".
                cal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
                startName= cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                startDate =cal.get(Calendar.DATE);
                cal.add(Calendar.MONTH,1);
                cal.add(Calendar.DATE,-1);
                endName = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                endDate=cal.get(Calendar.DATE);
            }
            sb.append(startDate);
            sb.append(startName);
            sb.append("-");
            sb.append(endDate);
            sb.append(endName);

        } else {
            return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        }

        return sb.toString();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "------- onStop------- ");
        super.onStop();
    }

    /**
     * Returns a month name, with the year appended when b is true or the date is not in the
     * current year.
     */
    private String getDisplayDate(long startPoint, int monthtype, boolean b) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startPoint);
        if (!b && cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return cal.getDisplayName(Calendar.MONTH, monthtype, Locale.getDefault());
        } else {
            return (cal.getDisplayName(Calendar.MONTH, monthtype, Locale.getDefault()) + " " + cal.get(Calendar.YEAR));
        }
    }

    /**
     * Counts items still waiting for backup. If there are none, the email report is requested at
     * once; otherwise a dialog asks to enable backup and records the report range, tag and
     * accounts for the sync to use.
     */
    private void enableBackup() {
        long smsCnt = WalnutApp.getInstance().getDbHelper().getTransactionBackupCount(false)
                + WalnutApp.getInstance().getDbHelper().getStatementBackupCount(false)
                + WalnutApp.getInstance().getDbHelper().getSmsBackupCount(false)
                + WalnutApp.getInstance().getDbHelper().getEventBackupCount(false);

        int photoCnt = WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();

        Log.i(TAG, "pending " + smsCnt + " photoCnt " + photoCnt);

        final View dialogView = LayoutInflater.from(TagTxnListActivity.this).inflate(R.layout.dialog_enable_backup, null);
        Button nodButton = (Button) dialogView.findViewById(R.id.dialog_button_cancel);
        TextView backuptitle = (TextView) dialogView.findViewById(R.id.backup_dialog_title);
        Button yesButton = (Button) dialogView.findViewById(R.id.dialog_button_okay);
        ProgressBar backupProgressbar = (ProgressBar) dialogView.findViewById(R.id.backup_progressbar);
        CheckBox backupPhotoCheckbox = (CheckBox) dialogView.findViewById(R.id.checkbox_backup_photos);
        LinearLayout enablePhotoBackupLL = (LinearLayout) dialogView.findViewById(R.id.backup_checkbox_layout);
        LinearLayout dialogButtonLL = (LinearLayout) dialogView.findViewById(R.id.dialog_button_layout);
        // The backup status preference defaults to true, which gives the "Backup Pending" title
        // with a NEXT button. When it is false, the dialog offers to ENABLE backup.
        if (mSp.getBoolean(getResources().getString(R.string.backup_status_key), true)) {
            backuptitle.setText("Backup Pending");
            yesButton.setText("NEXT");
        } else {
            backuptitle.setText(getString(R.string.dialog_title_backup));
            yesButton.setText("ENABLE");
        }

        backuptitle.setTextColor(getResources().getColor(R.color.account_credit));

        dialogButtonLL.setVisibility(View.VISIBLE);
        // The photo backup checkbox appears only when there are pending photos. It starts checked
        // when the photo backup status preference equals the "now" value.
        if (photoCnt > 0) {
            enablePhotoBackupLL.setVisibility(View.VISIBLE);
        }


        if (mSp.getString(getString(R.string.photo_backup_status_key), getString(R.string.photo_backup_status_never)).equalsIgnoreCase(getString(R.string.photo_backup_status_now))) {
            backupPhotoCheckbox.setChecked(true);
        }

        backupPhotoCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSp.edit().putBoolean(getString(R.string.photo_backup_checkbox_key), isChecked).apply();
            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(TagTxnListActivity.this, R.style.TranslucentDialogTheme);
        alert.setView(dialogView);
        AlertDialog mBackupDialog = alert.create();
        mBackupDialog.setCanceledOnTouchOutside(false);

        // The dialog is built and its buttons are wired even when it is not shown.
        if ((smsCnt <= 0) && (photoCnt <= 0)) {
            emailReportAPI();
        } else {
            if (mBackupDialog != null) {
                mBackupDialog.show();
            }
        }

        nodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackupDialog != null) {
                    mBackupDialog.dismiss();
                }
            }
        });

        // Confirming saves the backup flags, the report range as dd-MM-yyyy, the tag and, for a
        // typed account, the parent and merged UUIDs. It then turns on master sync if needed and
        // asks WalnutApp to set up and request a sync.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackupDialog.dismiss();
                backuptitle.setText(getString(R.string.backup_dialog_title_active));
                backuptitle.setTextColor(getResources().getColor(R.color.colorAccent));
                backupProgressbar.setVisibility(View.VISIBLE);
                dialogButtonLL.setVisibility(View.GONE);
                if (enablePhotoBackupLL.getVisibility() == View.VISIBLE) {
                    enablePhotoBackupLL.setVisibility(View.GONE);
                }
                mSp.edit().putBoolean(getString(R.string.backup_enabled), true).apply();
                mSp.edit().putBoolean(getResources().getString(R.string.backup_status_key), true).apply();
                if ((mAccount != null) && (mAccount.getType() != 0)) {
                    String mergedUUID = getMergedUUIDs();
                    mSp.edit().putString(getString(R.string.parent_account_uuid), mAccount.getUuid()).apply();
                    mSp.edit().putString(getString(R.string.merged_account_uuids), mergedUUID).apply();
                }
                mSp.edit().putString(getString(R.string.backup_start_date), getReportDate(mStartCal)).apply();
                mSp.edit().putString(getString(R.string.backup_end_date), getReportDate(mEndCal)).apply();
                mSp.edit().putString(getString(R.string.backup_tag), mTag).apply();
                if (!ContentResolver.getMasterSyncAutomatically()) {
                    ContentResolver.setMasterSyncAutomatically(true);
                }
                WalnutApp.setupSync(TagTxnListActivity.this);
                WalnutApp.requestSync(TagTxnListActivity.this);
            }
        });
    }

    /**
     * Asks EmailExpensesApi to email a report for the tag and range. For an account whose type is
     * not 0 it includes the account's UUID and the merged UUIDs. Progress and the outcome are
     * shown in a snackbar on the view pager.
     */
    public void emailReportAPI() {
        if(getExportTransactionCount()==0){
            Toast.makeText(this, "There are no transactions present", Toast.LENGTH_LONG).show();
            return;
        }
        Report report = new Report();
        if (mAccount != null && mAccount.getType() != 0) {
            report.setTxnUUIDsList(getMergedUUIDs());
            report.setAccountUUID(mAccount.getUuid());
            Log.i(TAG, "PARENT ACCOUNT UUID " + mAccount.getUuid());
            Log.i(TAG, "PARENT ACCOUNT Muuid " + mAccount.getMUUID());
        }
        report.setStartDate(getReportDate(mStartCal));
        report.setEndDate(getReportDate(mEndCal));
        if (mTag!=null){
            report.setTag(mTag);
        }
        EmailExpensesApi.generateReport(this, report, new EmailExpensesApi.OnCompleteListener() {

            @Override
            public void OnProgress(int notifyStatus) {
                // Status 1 during progress shows an indefinite snackbar, which the completion
                // callback later reuses if it is still shown.
                if(notifyStatus == 1) {
                    mSnackbar = Snackbar.make(mViewPager, getString(R.string.export_report_progress_text), Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.show();
                }
            }

            @Override
            public void OnComplete(int notifyStatus, Bundle bundle) {

                // Callbacks that arrive after the screen starts finishing are dropped, so the
                // snackbar is never shown on a closing activity.
                if (!isFinishing()) {
                    if (notifyStatus == 0) {
                        WalnutApp.getInstance().sendAppStatsHit("ExportReport", "", 1L);
                        String account = mSp.getString("Pref-AccountName", null);
                        String msg = getString(R.string.account_report_msg) + " " + account + " shortly. Please check your spam folder";
                        if (mSnackbar != null && mSnackbar.isShown()) {
                            mSnackbar.setText(msg);
                            mSnackbar.setDuration(2000);
                            mSnackbar.show();
                        } else {
                            mSnackbar = Snackbar.make(mViewPager, msg, 2000);
                            mSnackbar.show();
                        }
                    } else if (notifyStatus == 1) {
                        // An error outcome without a bundle has no message to show and is ignored.
                        if (bundle == null) {
                            return;
                        }
                        String errorString = bundle.getString("ErrorString");
                        if (mSnackbar != null && mSnackbar.isShown()) {
                            mSnackbar.setText(errorString);
                            mSnackbar.setDuration(Snackbar.LENGTH_LONG);
                            mSnackbar.show();
                        } else {
                            mSnackbar = Snackbar.make(mViewPager, errorString, Snackbar.LENGTH_LONG);
                            mSnackbar.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Joins the linked accounts' UUIDs with commas, for example "a,b,c". The result is empty when
     * there are none or the list is null.
     */
    public String getMergedUUIDs() {
        String mergedAccountUUIDs = "";
        if (mLinkedAccounts != null) {
            for (int i = 0; i < mLinkedAccounts.size(); i++) {
                if (i == 0) {
                    mergedAccountUUIDs = mLinkedAccounts.get(i).getUuid();
                } else {
                    mergedAccountUUIDs = mergedAccountUUIDs + "," + mLinkedAccounts.get(i).getUuid();
                }
                Log.i(TAG, "MERGED ACCOUNT UUID " + mLinkedAccounts.get(i).getUuid());
                Log.i(TAG, "MERGED ACCOUNT Muuid " + mLinkedAccounts.get(i).getMUUID());
            }
        }
        return mergedAccountUUIDs;
    }

    /**
     * Repeats refreshSpendsView's tag filter synchronously on the calling thread and counts the
     * matches, without adding placeholder rows; the export buttons use it to decide between a
     * toast and a report.
     */
    public int getExportTransactionCount() {
        int[] accountIds = null;
        if (mAccountId != -1) {
            accountIds = new int[]{
                    mAccountId
            };
        }

        ArrayList<ShortSms> txnList = mDbHelper.getTransactions(accountIds, null, null, mStartCal.getTime(), mEndCal.getTime(), false);
        ArrayList<ShortSms> taggedTxns = new ArrayList<>();
        for (ShortSms item : txnList) {
            Transaction transaction = (Transaction) item;
            if (TextUtils.isEmpty(transaction.getTxnTags())) {
                continue;
            }
            List<String> tTags = new ArrayList<>(Arrays.asList(transaction.getTxnTags().split(",")));

            if (tTags.contains(mTag)) {
                taggedTxns.add(transaction);
            }
        }
        return taggedTxns.size();
    }

    /**
     * A slice tap opens CategoryTxnListActivity for the category stored in the entry's data, under
     * request code 4528, so its ReloadData result is handled like a category row tap.
     */
    private class CategoryChartClickListener implements OnChartValueSelectedListener {
        @Override
        public void onValueSelected(Entry entry, int i, Highlight highlight) {
            WalnutApp.getInstance().sendAppStatsHit("AccountviewPiechartClicked", "", 1L);
            String categoryName = entry.getData().toString();

            Intent intent = CategoryTxnListActivity.launchIntent(TagTxnListActivity.this, mAccountId, mTag, mStartCal.getTimeInMillis(), mEndCal.getTimeInMillis(), mTitle, categoryName);
            startActivityForResult(intent, 4528);
        }

        @Override
        public void onNothingSelected() {

        }
    }
}
