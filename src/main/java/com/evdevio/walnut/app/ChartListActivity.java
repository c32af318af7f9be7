/*
 * Shows the transactions of one account, or of all accounts when the id is -1, for a date range
 * and category, tag and type filters. They appear on three ViewPager pages: a transaction list, a
 * category pie chart with totals, and merchant totals. onCreate reads the filters from launch
 * extras or saved state, setup turns them into mStartCal/mEndCal and builds the pages, and
 * refreshView loads the list off the main thread, then aggregates categories and merchants from
 * it, then updates the filter drawer. The drawer, the card bill-cycle dialog and the preset
 * buttons all edit those two calendars, which every query reads. Results for the caller build up
 * through setResultInfo and are returned in finish.
 */
package com.evdevio.walnut.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.evdevio.walnut.app.adapters.TagAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.CategoryData;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.EmailExpensesApi;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.MerchantData;
import com.evdevio.walnut.app.components.Report;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.CategoryView;
import com.evdevio.walnut.app.views.DividerItemDecoration;
import com.evdevio.walnut.app.views.GraphValueAmountFormatter;
import com.evdevio.walnut.app.views.ScrollRecyclerView;
import com.evdevio.walnut.app.views.StrippedCalendarView;
import com.evdevio.walnut.app.views.WalnutEmptyState;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.PercentFormatter;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements WalnutApp.WalnutConnectionCallbacks through onNewDataAvailable, which swaps in the
 * refreshed Account object for the one being shown.
 */
public class ChartListActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {
    /**
     * Also sent as the analytics screen name in onCreate.
     */
    static final String TAG = "ChartListActivity";

    /**
     * Set to true by the drawer's Apply button and back to false by Reset.
     */
    boolean mIsDateFiltersOn = false;
    /**
     * Gate for the Reset button. Apply sets it, and Reset restores the launch range only while it
     * is true, then clears it, so Reset before any Apply just closes the drawer.
     */
    private boolean mToDataResetFlag = false;

    private WalnutApp mWalnutApp;
    DBHelper mDbHelper;
    SharedPreferences mSp;

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Launch intent action. ACTION_VIEW together with a data string makes setup resolve the
     * account from the URI path instead of the AccountID extra.
     */
    private String mAction;

    /**
     * Absolute-amount currency formatter from WalnutApp, used for balances, pie slice labels and
     * the graph value formatter.
     */
    NumberFormat mNf;

    /**
     * When true, every balance in the header is masked with asterisks whatever the lock state. It
     * is set from the HIDE_BALANCE broadcast and cleared by onStart when the device has no
     * security setup, and by the 4506 lock result.
     */
    boolean mForceHideBalance;

    private ArrayList<View> mViews = new ArrayList<>();
    /**
     * Result code and intent delivered by finish. onCreate starts the code at RESULT_CANCELED, and
     * each setResultInfo call replaces both, so the last call wins.
     */
    private int mResultCode;
    private Intent mResultIntent;

    /**
     * -1 means no single account. Queries then get a null id array, and getSpendsView puts the
     * budget header in place of the balance header.
     */
    int mAccountId;
    Account mAccount;
    AccountMiscInfo mAccountMiscInfo;
    /**
     * Accounts linked to mAccount. getMergedUUIDs joins their UUIDs for backup and export.
     */
    private ArrayList<Account> mLinkedAccounts;
    private ArrayList<Account> mAccounts;

    /**
     * Launch range in milliseconds. A start of 0 means "from the first stored transaction" and an
     * end of -1 means "end of the current month". Reset and recreation rebuild the calendars from
     * these values, not from the edited range.
     */
    private long mStartPoint;
    private long mEndPoint;

    /**
     * Live query range read by every load, export and child launch. The filter drawer, the preset
     * buttons and the bill-cycle dialog change it in place or replace it.
     */
    Calendar mStartCal;
    Calendar mEndCal;

    private RadioButton mLast3Months;
    private RadioButton mLast6Months;
    private RadioButton mAllTime;

    /**
     * When a container's tag is Boolean true, the preset range buttons reopen the matching date
     * picker after moving the range.
     */
    private RelativeLayout startDateContainer;
    private RelativeLayout endDateContainer;

    private SimpleDateFormat mDateformat;
    private SimpleDateFormat mDisplayDateFormat;
    /**
     * datePattern formats the start and end dates stored for backup and sent in export reports.
     * displayDatePattern formats the drawer's date labels in refreshFilterView.
     */
    private String datePattern = "dd-MM-yyyy";
    private String displayDatePattern = "dd MMMM yyyy";
    private String mSubTitle;
    private String mTitle;
    private TextView mTitleView;
    private TextView mSubTitleView;
    private ImageView mIconView;
    private LinearLayout mActivityHeaderContainer;
    private LinearLayout mActivityHeader;
    private ImageView mBackBtn;
    private ImageView mFilterBtn;
    private View mBackgroundView;
    /**
     * Largest distance, in pixels, that the header slides up. It is 140dp converted in
     * getSpendsView, so it is only valid once that method has run.
     */
    private float dp140;

    //Account Header Fields
    private View mBalContainer;
    private ImageView mBalIcon;
    private TextView mAccountBalanace;
    private TextView mBalLastSyncTime;
    private ImageView mAccountBalLock;
    private View mOutBalContainer;
    private ImageView mOutBalLock;
    private TextView mAccountOutBalance;
    private TextView mOutbalLastSyncTime;
    /**
     * Set by setupAccount from isNotAnExpenseAccount. It keeps the starting "neither" value for
     * the all-accounts type 0.
     */
    private int mAccountExpenseState = NEITHER_EXPENSE_NOR_INCOME;
    private static final int NEITHER_EXPENSE_NOR_INCOME = 3;
    private static final int ACCOUNT_IS_INCOME = 2;
    private static final int ACCOUNT_IS_EXPENSE = 1;

    private DrawerLayout mDrawerLayout;
    private View mSliderLeftView;

    private TextView mStartDateTV;
    private TextView mEndDateTV;

    private int mYear;
    private int mMonthOfYear;
    private int mDayOfMonth;

    private int mColor;
    /**
     * Filters passed unchanged to every getTransactions call: transaction types, category names
     * and tag names. Each one may be absent from the launch intent.
     */
    int[] mTxnType;
    ArrayList<String> mCategoryString;
    ArrayList<String> mTagString;
    /**
     * Bank icon resource for the account. null hides the round icon next to the title.
     */
    private Integer mIconResId = null;

    /**
     * Page opened first, from the DefaultTabPosition extra. It is not saved in instance state, so
     * a recreated activity opens on the first page.
     */
    private int mTabPosition = 0;
    /**
     * Read from the SpendGraphOpen extra and turned off after the first completed refresh.
     */
    private boolean mSpendsGraphOpen = false;

    private boolean isTopLayoutAnimating = false;

    /**
     * Transaction row whose category chooser is currently open. It is passed back to CategoryView
     * so opening another row can account for the open one.
     */
    private NewTxnAdapterRecycler.TxnHolder mSelectedTxnholder;

    /**
     * Collects the subscriptions of the background spends and category/merchant loads.
     */
    private CompositeDisposable mDisposable;

    /**
     * From the viewMode extra or saved state. Mode 2 makes onCreate skip the first refreshView.
     */
    private int mViewMode = 0;

    /**
     * Back-press hook. doBack returning 1 means the press was handled and the activity stays open;
     * any other value lets onBackPressed finish.
     */
    public interface OnBackPressedListener {
        int doBack();
    }

    protected OnBackPressedListener onBackPressedListener;

    public ChartListActivity() {}

    /**
     * Builds the start intent with the same extra keys onCreate reads. DefaultTabPosition,
     * SpendGraphOpen and viewMode are not set here, so a launch through this method gets 0, false
     * and 0 for them.
     */
    public static Intent launchIntent (Context context, int accountId,
                                       long startPoint, long endPoint,
                                       String category, String subCategory,
                                       ArrayList<String> value, ArrayList<String> tagValue, int[] types) {
        Intent localIntent = new Intent(context, ChartListActivity.class);
        localIntent.putExtra("AccountID", accountId);
        localIntent.putExtra("StartPoint", startPoint);
        localIntent.putExtra("EndPoint", endPoint);
        localIntent.putExtra("Title", category);
        localIntent.putExtra("SubTitle", subCategory);
        localIntent.putExtra("Value", value);
        localIntent.putExtra("TagValue", tagValue);
        localIntent.putExtra("type", types);
        return localIntent;
    }

    /**
     * Restores the filters, builds the pages and the filter drawer, and starts the first load.
     * setup must run before setUpFilterView, because setup assigns mSliderLeftView and
     * mDrawerLayout, which the drawer code reads. The broadcast receiver registered here is
     * removed again in onDestroy.
     */
    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        Log.i(TAG, "---------- OnCreate-----------");
        setContentView(R.layout.activity_pie_transactions);
        mWalnutApp = WalnutApp.getInstance();
        mDbHelper = WalnutApp.getInstance().getDbHelper();
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        mDisposable = new CompositeDisposable();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mWalnutApp = WalnutApp.getInstance();

        // A null bundle means a first launch, so values come from the intent. Otherwise the keys
        // written by onSaveInstanceState are used, and tab position and graph state fall back to
        // their field defaults.
        if(instanceState == null) {
            mAccountId = getIntent().getIntExtra("AccountID", -1);
            mStartPoint = getIntent().getLongExtra("StartPoint", 0);
            // -1 is the "no end given" marker that setup turns into the end of the current month.
            mEndPoint = getIntent().getLongExtra("EndPoint", -1);
            mTitle = getIntent().getStringExtra("Title");
            mSubTitle = getIntent().getStringExtra("SubTitle");
            mTabPosition = getIntent().getIntExtra("DefaultTabPosition", 0);
            mSpendsGraphOpen = getIntent().getBooleanExtra("SpendGraphOpen", false);
            mCategoryString = getIntent().getStringArrayListExtra("Value");
            mTagString = getIntent().getStringArrayListExtra("TagValue");
            mTxnType = getIntent().getIntArrayExtra("type");
            mViewMode = getIntent().getIntExtra("viewMode", 0);
        } else {
            mAccountId = instanceState.getInt("AccountID");
            mStartPoint = instanceState.getLong("StartPoint", 0);
            mEndPoint = instanceState.getLong("EndPoint", -1);
            mTitle = instanceState.getString("Title");
            mSubTitle = instanceState.getString("SubTitle");
            mCategoryString = instanceState.getStringArrayList("Value");
            mTagString =  instanceState.getStringArrayList("TagValue");
            mTxnType =  instanceState.getIntArray("type");
            mViewMode = instanceState.getInt("viewMode");
        }

        // From Lollipop on, drops the translucent status bar flag so the dark status bar colour
        // set next takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.cardview_dark_background));
        }

        setup();
        setUpFilterView();
        // In view mode 2 no load starts here. The lists stay empty until a later refreshView, such
        // as one from an update broadcast or the Apply button.
        if(mViewMode != 2) {
            refreshView(false);
        }

        // Listens for data updates plus the security-changed and hide-balance actions handled in
        // mWalnutReceiver.
        IntentFilter walnutFilter = ChartListActivity.makeWalnutUpdatesIntentFilter();
        walnutFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED");
        walnutFilter.addAction("walnut.app.WALNUT_HIDE_BALANCE");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, walnutFilter);

        // The caller sees RESULT_CANCELED unless a later step records a reload through
        // setResultInfo.
        mResultCode = RESULT_CANCELED;

        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Resolves the date range and the account, then builds the drawer, the pages and the app bar.
     * With a start of 0 the range starts at the first stored transaction. With an end of -1 it
     * runs to the end of the current month. For an ACTION_VIEW intent, the account comes from the
     * last path segment: a UUID when some segment is "accountUUID", otherwise an account name.
     * Example: a path ending in accountUUID/abc looks up UUID "abc".
     */
    private void setup() {
        mNow = Calendar.getInstance();

        mStartCal = Calendar.getInstance();
        if(mStartPoint == 0) {
            Calendar c = mDbHelper.getFirstTransactionDate();
            mStartCal.setTimeInMillis(c.getTimeInMillis());
        } else {
            mStartCal.setTimeInMillis(mStartPoint);
        }

        mEndCal = Calendar.getInstance();
        if(mEndPoint != -1) {
            mEndCal.setTimeInMillis(mEndPoint);
        } else {
            // mEndCal was just created at the current time, so this moves it to the end of the
            // current month.
            Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
        }
        Log.d(TAG, "Setting endTime to " + mEndCal.getTime() + " mEndPoint " + mEndPoint);
        mDateformat = new SimpleDateFormat(this.datePattern);
        mDisplayDateFormat = new SimpleDateFormat(this.displayDatePattern);

        mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mGraphValueAmountFormatter = new GraphValueAmountFormatter(mNf);

        mAction = getIntent().getAction();
        String dataString = getIntent().getDataString();
        // Deep-link lookup. It only replaces mAccountId when a matching account is found, so a
        // miss keeps the id from the extras.
        if(TextUtils.equals(mAction, Intent.ACTION_VIEW) && dataString != null) {
            Uri data = Uri.parse(dataString);
            List<String> segments = data.getPathSegments();
            if(segments.size() != 0){
                // contains checks whether any segment equals "accountUUID", so the UUID is taken
                // from the final segment wherever that marker sits.
                if(segments.contains("accountUUID")) {
                    String accountUUID = segments.get(segments.size() - 1);
                    Account account = mDbHelper.getAccountByUUID(accountUUID, true);
                    if(account != null) {
                        mAccountId = account.get_id();
                    }
                } else {
                    String accountName = segments.get(segments.size() - 1);
                    ArrayList<Account> accounts = mDbHelper.getEnabledAccounts();
                    for(Account account:accounts) {
                        int type = account.getType();
                        // Name match only for account types 1, 2, 3 and 17, case-insensitive
                        // against the trimmed name. The loop does not stop, so when several
                        // accounts match, the last one in the list wins.
                        if((type == 2 | type == 1 | type == 3 | type == 17) &&
                                accountName.equalsIgnoreCase(account.getName().trim())) {
                            mAccountId = account.get_id();
                        }
                    }
                }

            } else {
                // A data URI with no path segments only shows a toast; the account from the extras
                // is still used.
                Toast.makeText(this,"Account not found", Toast.LENGTH_SHORT).show();
            }
        }

        // With no account found, mAccount stays null, no icon is set, and the budget header is
        // used.
        mAccount = mDbHelper.getAccountById(mAccountId);
        if(mAccount != null) {
            mLinkedAccounts = mDbHelper.getLinkedAccounts(mAccount.get_id());
            mAccountMiscInfo = mAccount.getMiscInfo();
            mIconResId = Util.getBankIconFromName(mAccount.getName().trim().toUpperCase(), mAccount.getType());
        }
        // Type 0 is the all-accounts entry and gets no card setup. setAccountInfo itself only acts
        // for card type 3.
        if(mAccount != null && mAccount.getType() != 0) {
            setAccountInfo(mAccount, false);
        }

        Log.i(TAG,"mAccountId:"+mAccountId);
        Log.i(TAG,"mStartPoint:"+ mStartPoint);
        Log.i(TAG,"mEndPoint:"+ mEndPoint);

        // Filter Code
        mBackgroundView = findViewById(R.id.parent_layout);
        mDrawerLayout = findViewById(R.id.filter_drawer_layout);
        // Locked closed so the drawer cannot be swiped open. The filter button below still opens
        // and closes it programmatically.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mSliderLeftView = findViewById(R.id.filterlayout);
        mFilterBtn = findViewById(R.id.filter_imageview);
        RxView.clicks(mFilterBtn).subscribe(o -> {
            if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
        mActivityHeaderContainer = findViewById(R.id.activityHeaderContainer);
        mActivityHeader = findViewById(R.id.activityHeader);

        // mTabViews is the list the pager adapter reads. refreshSpendsView later removes or
        // re-adds the categories and merchants pages in this same list.
        mTabViews = new ArrayList<>();
        mTabLayout = findViewById(R.id.tabs);
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));
        mTabLayout.setTabTextColors(ContextCompat.getColor(this,R.color.auto_primary), ContextCompat.getColor(this,R.color.white));
        mViewPager = findViewById(R.id.viewpager);
        mPagerAdapter = new SimplePagerAdapter(mTabViews);
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });
        // getSpendsView must run first, because it computes dp140 and fills the header. The other
        // two calls store mCategoriesView and mMerchantsView, which refreshSpendsView compares
        // against to hide or restore those pages.
        mTabViews.add(getSpendsView());
        mTabViews.add(getCategoriesView());
        mTabViews.add(getMerchantsView());
        mPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mTabPosition);

        mTitleView = findViewById(R.id.title);
        mSubTitleView = findViewById(R.id.sub_title);
        mIconView = findViewById(R.id.app_bar_icon);
        mBackBtn = findViewById(R.id.back_button);
        RxView.clicks(mBackBtn).subscribe(o -> finish());
    }

    /**
     * Updates the app bar, then runs the three-stage reload: transactions, then category and
     * merchant totals built from them, then the filter drawer labels. mSubTitle goes into the
     * title view and mTitle into the subtitle view, and the subtitle view's visibility follows
     * mSubTitle. It must be called on the main thread, because it touches views directly.
     */
    private void refreshView(boolean scrollToTop) {
        mTitleView.setText(mSubTitle);
        mSubTitleView.setText(mTitle);
        mSubTitleView.setVisibility(mSubTitle != null ? View.VISIBLE : View.GONE);
        mIconView.setImageResource(mIconResId != null ? mIconResId : 0);
        mIconView.setVisibility(mIconResId != null ? View.VISIBLE : View.GONE);
        // With an icon, adds 5dp padding and a white circle behind it. setBackground exists only
        // from Jelly Bean, so older versions use setBackgroundDrawable.
        if(mIconResId != null) {
            int paddingDp = (int) Util.dpToPx(this, 5);
            mIconView.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mIconView.setBackground(getResources().getDrawable(R.drawable.white_circle));
            } else {
                mIconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle));
            }
        }


        Log.d(TAG,"StartCal "+mStartCal.getTimeInMillis()+" EndCal "+mEndCal.getTimeInMillis());

        mActivityHeaderContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.solid_action_bar));
        // The category and merchant refresh copies mSpends when it starts, so it is chained to run
        // only after the spends subject emits, once the new list is in place. The final subscriber
        // then clears the one-shot graph flag and refreshes the drawer dates.
        refreshSpendsView(scrollToTop)
                .map(integer -> refreshCategoriesMerchantView())
                .subscribe(observable -> {
                    if(mSpendsGraphOpen) {
                        mSpendsGraphOpen = false;
                    }

                    refreshFilterView();
                });
    }

    /**
     * Builds the Spends page. Tapping a transaction row opens ShowTxnActivity with request 4449,
     * whose ReloadData result triggers a refresh in onActivityResult. The activity header gets the
     * balance header when a single account was resolved, otherwise the budget header. It also sets
     * dp140, which the shared scroll listener needs.
     */
    private View getSpendsView() {
        dp140 = Util.dpToPx(this, 140);
        mSpendsView = getLayoutInflater().inflate(R.layout.linear_layout_spends_list, null);
        mSpendsRecycler = mSpendsView.findViewById(R.id.list_recycler_view);
        mSpends = new ArrayList<>();
        mSpendsAdapter = new NewTxnAdapterRecycler(this, mSpends, null, view -> {
            // Only transaction rows carry a TxnHolder tag, so taps on header, footer or
            // placeholder rows are ignored.
            if(view.getTag() != null && view.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
                startActivityForResult(ShowTxnActivity.launchIntent(ChartListActivity.this,
                        ((NewTxnAdapterRecycler.TxnHolder) view.getTag()).transaction.get_id()), 4449);
            }
        });
        mSpendsAdapter.setHeaderViewCreator(mSpendsEmptyHeaderViewCreator);
        mSpendsAdapter.setFooterViewCreator(mSpendsViewFooterCreator);
        mSpendsAdapter.setTagClickListener(mTagClickListener);
        mSpendsAdapter.setCategoryClickListener(mCategoryClickListener);
        mSpendsRecycler.setAdapter(mSpendsAdapter);
        if(mAccountId != -1 && mAccount != null) {
            mActivityHeader.removeAllViews();
            mActivityHeader.addView(mBalanceViewCreator.getView(mActivityHeader));
        } else {
            mActivityHeader.removeAllViews();
            mActivityHeader.addView(mBudgetViewCreator.getView(mActivityHeader));
        }
        mSpendsRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mSpendsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mSpendsRecycler.addOnScrollListener(mHeaderViewScrollListener);
        mSpendsView.setTag("Spends");
        return mSpendsView;
    }

    /**
     * Loads the transactions for the current filters on a new thread and rebuilds mSpends on the
     * main thread. Placeholder rows frame the list. Example: three results give [99,t,t,t,100] and
     * keep all three pages. No results give [99,98] and drop the categories and merchants pages.
     * The returned PublishSubject emits 1 once the list is in place. That happens on a later
     * main-thread pass, after refreshView has subscribed, so the emission is not lost. On error
     * the trace is only printed and the subject never emits.
     */
    private Observable<Integer> refreshSpendsView(boolean scrollToTop) {
        SPENDS_STATUS = SPENDS_LOADING;
        PublishSubject<Integer> subject = PublishSubject.create();
        mDisposable.add(Observable.fromCallable(() -> {
            // -1 (all accounts) passes null instead of an id array.
            int[] accountIds = null;
            if(mAccountId != -1) {
                accountIds = new int[] {mAccountId};
            }
            Log.d(TAG, "Reading Spends " + accountIds + " start point " + mStartCal.getTime()
                    + " end point " + mEndCal.getTime());
            ArrayList<ShortSms> transactions = mDbHelper.getTransactions(accountIds, mTxnType,
                    mStartCal.getTime(), mEndCal.getTime(), false, null, mCategoryString, mTagString);
            // Placeholder rows: 99 heads the list, 98 marks an empty list, 100 closes a non-empty one.
            Transaction listHeader = new Transaction(null, null, null);
            listHeader.setTxnType(99);
            transactions.add(0, listHeader);
            return transactions;
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(list -> {
            Log.d(TAG, "got list of txns " + list.size());
            SPENDS_STATUS = SPENDS_READY;
            mSpends.clear();
            mSpends.addAll(list);
            // A size of 1 or less means only the 99 header came back, so there is nothing to
            // aggregate.
            if(list.size() <= 1) {
                mTabViews.remove(mCategoriesView);
                mTabViews.remove(mMerchantsView);
                Transaction noItems = new Transaction(null, null, null);
                noItems.setTxnType(98);
                mSpends.add(noItems);
                mPagerAdapter.notifyDataSetChanged();
            } else {
                // The contains checks keep repeated refreshes from adding the pages twice. Pages
                // are re-added in the order categories, then merchants, after Spends.
                if(!mTabViews.contains(mCategoriesView)) {
                    mTabViews.add(mCategoriesView);
                }
                if(!mTabViews.contains(mMerchantsView)) {
                    mTabViews.add(mMerchantsView);
                }
                Transaction listFooter = new Transaction(null, null, null);
                listFooter.setTxnType(100);
                mSpends.add(listFooter);
                mPagerAdapter.notifyDataSetChanged();
            }
            // Redraws whichever header getSpendsView installed, so balances follow the newly
            // loaded data.
            if(mAccount != null) {
                mBalanceViewCreator.setForceRefresh();
                mBalanceViewCreator.refreshView();
            } else {
                mBudgetViewCreator.setForceRefresh();
                mBudgetViewCreator.refreshView();
            }
            mSpendsAdapter.notifyDataSetChanged();
            // Scroll-to-top resets all three lists and puts the header and background back to
            // their unshifted position, so the header offset and the list offsets stay consistent.
            if(scrollToTop) {
                mSpendsRecycler.scrollToPosition(0);
                mCategoriesRecycler.scrollToPosition(0);
                mMerchantsRecycler.scrollToPosition(0);
                mSpendsRecycler.resetScroll();
                mCategoriesRecycler.resetScroll();
                mMerchantsRecycler.resetScroll();
                mActivityHeaderContainer.setTranslationY(0);
                mBackgroundView.setTranslationY(0);
            }
            // This emission is what starts the category and merchant aggregation in refreshView.
            subject.onNext(1);
        }, e -> e.printStackTrace()));
        return subject;
    }

    /**
     * Builds the Categories page. Row taps open CategoryTxnListActivity for that category over the
     * current range with request 4528. The adapter also gets mPieChartCreator, which supplies the
     * chart row at the top, plus a progress header and a filler footer.
     */
    private View getCategoriesView() {
        mCategoriesView = getLayoutInflater().inflate(R.layout.linear_layout_list, null);
        mCategoryEmptyStateLL = mCategoriesView.findViewById(R.id.list_empty_state);
        mCategoryEmptyStateLL.setImage(R.drawable.ic_empty_categories);
        mCategoryEmptyStateLL.setMessage("No Categories!", false);
        mCategoriesRecycler = mCategoriesView.findViewById(R.id.list_recycler_view);
        mCategories = new ArrayList<>();
        mCategoriesAdapter = new CategoryAdapterRecycler(this, mCategories, view -> {
            CategoryAdapterRecycler.CategoryHolder holder = (CategoryAdapterRecycler.CategoryHolder) view.getTag();
            if(holder != null) {
                CategoryData categoryData = holder.categoryData;
                startActivityForResult(CategoryTxnListActivity.launchIntent(ChartListActivity.this,
                        mStartCal.getTimeInMillis(), mEndCal.getTimeInMillis(), mSubTitle,
                        categoryData.categoryName), 4528);
            }
        });
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, R.drawable.divider_line, 1);
        mCategoriesAdapter.setHeaderViewCreator(mCategoryEmptyHeaderViewCreator);
        mCategoriesAdapter.setFooterViewCreator(mCategoryViewFooterCreator);
        mCategoriesRecycler.addItemDecoration(itemDecoration);
        mCategoriesRecycler.setAdapter(mCategoriesAdapter);
        mCategoriesRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mCategoriesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mCategoriesRecycler.addOnScrollListener(mHeaderViewScrollListener);
        mCategoriesAdapter.setPieChartCreator(mPieChartCreator);
        mCategoriesView.setTag("Categories");
        return mCategoriesView;
    }

    /**
     * Aggregates the loaded transactions into category and merchant totals on a new thread, then
     * swaps them into the two adapters on the main thread. Only non-placeholder rows count. The
     * category list comes back as [pie row (type 2), header (type 1) if any category,
     * categories...]. The merchant list comes back as [header (type 1), merchants...]. Footers are
     * added afterwards. The returned subject is never emitted by this method.
     */
    private Observable<Integer> refreshCategoriesMerchantView() {
        CATEGORIES_STATUS = CATEGORIES_LOADING;
        MERCHANTS_STATUS = MERCHANTS_LOADING;
        PublishSubject<Integer> subject = PublishSubject.create();
        // Copies mSpends before leaving the main thread, so the background loop reads a stable
        // list even if a new load replaces mSpends meanwhile.
        ArrayList<ShortSms> spends = new ArrayList<>(mSpends);
        mDisposable.add(Observable.fromCallable(() -> {
            HashMap<String, Double> categoryTotals = new HashMap<>();
            HashMap<String, Integer> categoryCounts = new HashMap<>();
            HashMap<String, Double> merchantTotals = new HashMap<>();
            HashMap<String, Integer> merchantCounts = new HashMap<>();
            Log.d(TAG, "Spends lenght " + spends.size());
            for(ShortSms sms : spends) {
                Transaction transaction = (Transaction) sms;
                int txnType = transaction.getTxnType();
                // Skips the placeholder rows 99, 100 and 98 that refreshSpendsView adds around the
                // real transactions.
                if(txnType == 99 || txnType == 100 || txnType == 98) {
                    continue;
                }
                // Categories only count spend types other than 3 and 15. An empty or null category
                // string is filed under "other".
                if(Transaction.isSpendType(txnType) && txnType != 3 && txnType != 15) {
                    String category;
                    if(transaction.getTxnCategories() != null && !transaction.getTxnCategories().isEmpty()) {
                        category = transaction.getTxnCategories();
                    } else {
                        category = "other";
                    }
                    // && binds tighter than ||, so this reads (expense AND (expense account OR
                    // shown account is not an expense account)) OR type 7. A type 7 transaction
                    // therefore always counts toward its category.
                    if(transaction.isAnExpense() && (transaction.isExpenseAccount()
                            || mAccount != null && mAccount.isNotAnExpenseAccount())
                            || txnType == 7) {
                        // Running total and count per category. Example: two "food" rows of 120.0
                        // and 80.0 end as total 200.0 with count 2.
                        if(categoryTotals.containsKey(category)) {
                            categoryTotals.put(category, categoryTotals.get(category) + transaction.getAmount());
                            categoryCounts.put(category, categoryCounts.get(category) + 1);
                        } else {
                            categoryTotals.put(category, transaction.getAmount());
                            categoryCounts.put(category, 1);
                        }
                    }
                }
                // Merchants need a merchant/card type, an expense, the same account condition as
                // categories, and a point-of-sale value.
                if(Transaction.isMerchantCardType(txnType) && transaction.isAnExpense()
                        && (transaction.isExpenseAccount()
                        || mAccount != null && mAccount.isNotAnExpenseAccount())
                        && transaction.hasPos()) {
                    // Keyed by the camel-cased place name, so rows whose names give the same
                    // camel-cased string share one total.
                    String merchantName = Util.toCamelCase(transaction.getPlaceNameOrPos());
                    if(merchantTotals.containsKey(merchantName)) {
                        merchantTotals.put(merchantName, merchantTotals.get(merchantName) + transaction.getAmount());
                        merchantCounts.put(merchantName, merchantCounts.get(merchantName) + 1);
                    } else {
                        merchantTotals.put(merchantName, transaction.getAmount());
                        merchantCounts.put(merchantName, 1);
                    }
                }
            }
            Log.d(TAG, "categoryMap size " + categoryTotals.size() + " merchantMap size " + merchantTotals.size());

            ArrayList<CategoryData> categoryDataList = new ArrayList<>();
            for(Map.Entry<String, Double> entry : categoryTotals.entrySet()) {
                categoryDataList.add(new CategoryData(entry.getKey(), entry.getValue(),
                        categoryCounts.get(entry.getKey()), 0,
                        WalnutResourceFactory.getCategoryInfo(ChartListActivity.this, entry.getKey())));
            }
            // The category whose name equals the other_category string resource sorts first. The
            // rest follow by total, largest first. Example: totals travel 300, food 120, fuel 90
            // sort as travel, food, fuel. Ties compare equal, and their order then depends on
            // HashMap iteration.
            Collections.sort(categoryDataList, (lhs, rhs) -> {
                if(TextUtils.equals(lhs.categoryName, getResources().getString(R.string.other_category))) {
                    return -1;
                }
                if(TextUtils.equals(rhs.categoryName, getResources().getString(R.string.other_category))) {
                    return 1;
                }
                if(lhs.spendsTotal == rhs.spendsTotal) {
                    return 0;
                }
                return lhs.spendsTotal > rhs.spendsTotal ? -1 : 1;
            });

            ArrayList<MerchantData> merchantDataList = new ArrayList<>();
            for(Map.Entry<String, Double> entry : merchantTotals.entrySet()) {
                MerchantData merchantData = new MerchantData(entry.getKey(), entry.getValue(),
                        merchantCounts.get(entry.getKey()));
                // Letter avatar for each merchant. The colour is picked from the name's first code
                // point, and the letter drawn is the first code point of the upper-cased name.
                merchantData.drawable = WalnutResourceFactory.getFilledEmojiDrawable(ChartListActivity.this,
                        WalnutResourceFactory.getRandomColor(ChartListActivity.this, entry.getKey().codePointAt(0)),
                        entry.getKey().toUpperCase().codePointAt(0));
                merchantDataList.add(merchantData);
            }
            // Merchants are ordered by total, largest first; equal totals compare as 0.
            Collections.sort(merchantDataList, (lhs, rhs) -> lhs.spendsTotal != rhs.spendsTotal
                    ? (lhs.spendsTotal > rhs.spendsTotal ? -1 : 1) : 0);

            // The type 1 merchant header is always at index 0, so a merchant list of size 1 means
            // no merchants.
            MerchantData merchantHeader = new MerchantData(null, 0.0, 0);
            merchantHeader.type = 1;
            merchantDataList.add(0, merchantHeader);
            // The category header is only added when categories exist. The type 2 pie row is
            // always first. Example: two categories give [pie, header, c1, c2], and none gives
            // just [pie].
            if(categoryDataList.size() > 0) {
                categoryDataList.add(0, new CategoryData(null, 0.0, 0, 1, null));
            }
            CategoryData pieChartData = new CategoryData(null, 0.0, 0, 0, null);
            pieChartData.type = 2;
            categoryDataList.add(0, pieChartData);
            Log.d(TAG, "categoryData size " + categoryDataList.size() + " merchantData size " + merchantDataList.size());
            return new ArrayList[] {categoryDataList, merchantDataList};
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(lists -> {
            CATEGORIES_STATUS = CATEGORIES_READY;
            mCategories.clear();
            mCategories.addAll(lists[0]);
            // Size 1 means only the pie row, so the empty-state view is shown.
            if(mCategories.size() == 1) {
                mCategoryEmptyStateLL.setVisibility(View.VISIBLE);
            } else {
                mCategoryEmptyStateLL.setVisibility(View.GONE);
            }
            // Type 3 footer row, sized later by mCategoryViewFooterCreator to fill the page below
            // the rows.
            CategoryData categoryFooter = new CategoryData(null, 0.0, 0, 0, null);
            categoryFooter.type = 3;
            mCategories.add(categoryFooter);
            // Re-arms the pie creator, so its next refreshPieChartView rebuilds the chart from the
            // new mCategories instead of returning early.
            mPieChartCreator.setForceRefresh();
            mCategoriesAdapter.notifyDataSetChanged();
            // y is how far the shared header is slid up. Each attached list is scrolled so its
            // offset equals y and lines up with the header. The scroll listener is detached
            // meanwhile, so this programmatic scroll does not move the header again. Example: y =
            // 150 and a list offset of 40 scrolls that list by 110.
            float y = -mActivityHeaderContainer.getTranslationY();
            if(mCategoriesRecycler.isAttachedToWindow()) {
                mCategoriesRecycler.removeOnScrollListener(mHeaderViewScrollListener);
                mCategoriesRecycler.scrollBy(0, (int) (y - mCategoriesRecycler.getVerticalScroll()));
                mCategoriesRecycler.addOnScrollListener(mHeaderViewScrollListener);
            }

            MERCHANTS_STATUS = MERCHANTS_READY;
            mMerchants.clear();
            mMerchants.addAll(lists[1]);
            // Size 1 means only the merchant header row, so the empty state is shown.
            if(mMerchants.size() == 1) {
                mMerchantEmptyStateLL.setVisibility(View.VISIBLE);
            } else {
                mMerchantEmptyStateLL.setVisibility(View.GONE);
            }
            MerchantData merchantFooter = new MerchantData(null, 0.0, 0);
            merchantFooter.type = 2;
            mMerchants.add(merchantFooter);
            mMerchantsAdapter.notifyDataSetChanged();
            if(mMerchantsRecycler.isAttachedToWindow()) {
                mMerchantsRecycler.removeOnScrollListener(mHeaderViewScrollListener);
                mMerchantsRecycler.scrollBy(0, (int) (y - mMerchantsRecycler.getVerticalScroll()));
                mMerchantsRecycler.addOnScrollListener(mHeaderViewScrollListener);
            }
        }, e -> e.printStackTrace()));
        return subject;
    }

    /**
     * Builds the Merchants page. Row taps open MerchantTxnListActivity with the current account
     * id, the range and the trimmed merchant name, using request 4529.
     */
    private View getMerchantsView() {
        mMerchantsView = getLayoutInflater().inflate(R.layout.linear_layout_list, null);
        mMerchantsRecycler = mMerchantsView.findViewById(R.id.list_recycler_view);
        mMerchantEmptyStateLL = mMerchantsView.findViewById(R.id.list_empty_state);
        mMerchantEmptyStateLL.setImage(R.drawable.ic_empty_merchants);
        mMerchantEmptyStateLL.setMessage("No Merchants!", false);
        mMerchants = new ArrayList<>();
        mMerchantsAdapter = new MerchantAdapterRecycler(this, mMerchants, view -> {
            MerchantAdapterRecycler.MerchantHolder holder = (MerchantAdapterRecycler.MerchantHolder) view.getTag();
            if(holder != null) {
                MerchantData merchantData = holder.merchantData;
                startActivityForResult(MerchantTxnListActivity.launchIntent(ChartListActivity.this, mAccountId,
                        mStartCal.getTimeInMillis(), mEndCal.getTimeInMillis(), mSubTitle,
                        merchantData.merchantName.trim()), 4529);
            }
        });
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, R.drawable.divider_line);
        mMerchantsRecycler.addItemDecoration(itemDecoration);
        mMerchantsAdapter.setHeaderViewCreator(mMerchantsEmptyHeaderViewCreator);
        mMerchantsAdapter.setFooterViewCreator(mMerchantViewFooterCreator);
        mMerchantsRecycler.setAdapter(mMerchantsAdapter);
        mMerchantsRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mMerchantsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mMerchantsRecycler.addOnScrollListener(mHeaderViewScrollListener);
        mMerchantsView.setTag("Merchants");
        return mMerchantsView;
    }

    /**
     * Opens the tag's transaction list over the current range with the title "#" plus the tag and
     * the short month name of the range start. The tag comes either from a TagHolder or straight
     * from a String view tag; any other tag does nothing.
     */
    private View.OnClickListener mTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = null;
            if(v.getTag() != null) {
                if (v.getTag() instanceof TagAdapterRecycler.TagHolder) {
                    TagAdapterRecycler.TagHolder holder = (TagAdapterRecycler.TagHolder) v.getTag();
                    if(holder != null && holder.tag != null) {
                        tag = holder.tag.getTag();
                    }
                } else if(v.getTag() instanceof String) {
                    tag = (String) v.getTag();
                }
            }
            if(tag != null) {
                startActivityForResult(TagTxnListActivity.launchIntent(ChartListActivity.this,
                        tag, mStartCal.getTimeInMillis(), mEndCal.getTimeInMillis(),
                        "#" + tag, mStartCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()), 2), 4532);
            }
        }
    };

    private SimplePagerAdapter mPagerAdapter;
    private WalnutEmptyState mMerchantEmptyStateLL;
    private ArrayList<View> mTabViews;
    private View mMerchantsView;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Header for the Spends list: a light progress bar view. refreshView only invalidates and
     * relayouts it, and setForceRefresh does nothing.
     */
    private NewTxnAdapterRecycler.HeaderViewCreator mSpendsEmptyHeaderViewCreator = new NewTxnAdapterRecycler.HeaderViewCreator() {
        private View mView;
        @Override
        public View getView(ViewGroup parent) {
            mView = LayoutInflater.from(ChartListActivity.this).inflate(R.layout.progressbar_light, parent, false);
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

    /**
     * Filler footer for the Spends list. It starts at zero height, and refreshView stretches it so
     * short lists still fill the page.
     */
    private NewTxnAdapterRecycler.FooterViewCreator mSpendsViewFooterCreator = new NewTxnAdapterRecycler.FooterViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            mSpendViewFooter = new View(ChartListActivity.this);
            mSpendViewFooter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) Util.dpToPx(ChartListActivity.this,0)));
            mSpendViewFooter.setBackgroundColor(getResources().getColor(R.color.white));
            return mSpendViewFooter;
        }

        @Override
        public void refreshView() {
            // Footer height = pager height − heights of the attached transaction rows − tab bar
            // height, with 48dp used while the tab bar has not been measured. Example: a 1600px
            // pager, three 200px rows and a 144px tab bar give 856px. Only attached children are
            // counted, so this reflects the rows currently laid out.
            int heightFactor = 0;
            for(int i=0;i<mSpendsRecycler.getChildCount();i++) {
                if(mSpendsRecycler.getChildAt(i).getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
                    heightFactor += mSpendsRecycler.getChildAt(i).getHeight();
                }
            }

            int footerHeight = Math.round(mViewPager.getHeight() - heightFactor - (mTabLayout.getHeight() != 0 ? mTabLayout.getHeight() : Util.dpToPx(ChartListActivity.this,48)));
            mSpendViewFooter.getLayoutParams().height = footerHeight;
            mSpendViewFooter.setBackgroundColor(getResources().getColor(R.color.white));
            mSpendViewFooter.requestLayout();
        }
    };
    private float mTransY = 0;
    private View mSpendViewFooter;
    private View mSpendsView;
    private ScrollRecyclerView mSpendsRecycler;
    ArrayList<ShortSms> mSpends;
    private NewTxnAdapterRecycler mSpendsAdapter;

    /**
     * Shared by all three lists, so one header slides for whichever page scrolls.
     */
    private RecyclerView.OnScrollListener mHeaderViewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The new hidden amount is the current upward translation plus this scroll step,
            // clamped to 0..dp140. Example with dp140 = 420px: a header at -100 scrolled by dy 50
            // moves to -150, and a dy of 400 would give 500, so it is clamped to -420. The
            // background view moves by the same amount.
            float yDiff = (-mActivityHeaderContainer.getTranslationY() + dy);

            if(yDiff >= dp140) {
                mActivityHeaderContainer.setTranslationY(-dp140);
                mBackgroundView.setTranslationY(-dp140);
            } else if(yDiff <= 0) {
                mActivityHeaderContainer.setTranslationY(0);
                mBackgroundView.setTranslationY(0);
            } else {
                mActivityHeaderContainer.setTranslationY(-yDiff);
                mBackgroundView.setTranslationY(-yDiff);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);

            // When one list stops scrolling, the other two attached lists are scrolled to the
            // header's hidden amount. That way, switching pages shows each list aligned with the
            // header. This listener is removed around each scrollBy, so the correction does not
            // feed back into the header position.
            if(state == RecyclerView.SCROLL_STATE_IDLE) {
                float y = -mActivityHeaderContainer.getTranslationY();
                if(recyclerView == mSpendsRecycler) {
                    if(mCategoriesRecycler.isAttachedToWindow()) {
                        mCategoriesRecycler.removeOnScrollListener(this);
                        mCategoriesRecycler.scrollBy(0, (int) (y - mCategoriesRecycler.getVerticalScroll()));
                        mCategoriesRecycler.addOnScrollListener(this);
                    }
                    if(mMerchantsRecycler.isAttachedToWindow()) {
                        mMerchantsRecycler.removeOnScrollListener(this);
                        mMerchantsRecycler.scrollBy(0, (int) (y - mMerchantsRecycler.getVerticalScroll()));
                        mMerchantsRecycler.addOnScrollListener(this);
                    }
                } else if(recyclerView == mCategoriesRecycler) {
                    if(mSpendsRecycler.isAttachedToWindow()) {
                        mSpendsRecycler.removeOnScrollListener(this);
                        mSpendsRecycler.scrollBy(0, (int) (y - mSpendsRecycler.getVerticalScroll()));
                        mSpendsRecycler.addOnScrollListener(this);
                    }
                    if(mMerchantsRecycler.isAttachedToWindow()) {
                        mMerchantsRecycler.removeOnScrollListener(this);
                        mMerchantsRecycler.scrollBy(0, (int) (y - mMerchantsRecycler.getVerticalScroll()));
                        mMerchantsRecycler.addOnScrollListener(this);
                    }
                } else if(recyclerView == mMerchantsRecycler) {
                    if(mSpendsRecycler.isAttachedToWindow()) {
                        mSpendsRecycler.removeOnScrollListener(this);
                        mSpendsRecycler.scrollBy(0, (int) (y - mSpendsRecycler.getVerticalScroll()));
                        mSpendsRecycler.addOnScrollListener(this);
                    }
                    if(mCategoriesRecycler.isAttachedToWindow()) {
                        mCategoriesRecycler.removeOnScrollListener(this);
                        mCategoriesRecycler.scrollBy(0, (int) (y - mCategoriesRecycler.getVerticalScroll()));
                        mCategoriesRecycler.addOnScrollListener(this);
                    }
                }
            }
        }
    };

    /**
     * Header used when no single account is shown; built by BudgetHeaderViewCreator.
     */
    private NewTxnAdapterRecycler.HeaderViewCreator mBudgetViewCreator = new BudgetHeaderViewCreator(this);

    /**
     * Account header showing balance and outstanding balance. getView binds the header's view
     * fields that refreshBalanceView writes to, so refreshBalanceView does nothing useful until
     * this view exists. Tapping either lock icon starts lock verification with request 4506. When
     * the lock is verified, the caller is told to reload, and in every case the balances are
     * redrawn.
     */
    private NewTxnAdapterRecycler.HeaderViewCreator mBalanceViewCreator = new NewTxnAdapterRecycler.HeaderViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            final View view = LayoutInflater.from(ChartListActivity.this).inflate(R.layout.account_balance_header_layout, parent, false);
            mBalContainer = view.findViewById(R.id.balanceLayout);
            mBalIcon = view.findViewById(R.id.bal_icon);
            mAccountBalanace = view.findViewById(R.id.tv_balance);
            mBalLastSyncTime = view.findViewById(R.id.tv_last_sync_time);
            mOutBalContainer = view.findViewById(R.id.outBalanceLayout);
            mOutBalLock = view.findViewById(R.id.iv_outb_lock);
            mAccountOutBalance = view.findViewById(R.id.tv_outstanding_balance);
            mOutbalLastSyncTime = view.findViewById(R.id.tv_oustanding_sync_time);
            mAccountBalLock = view.findViewById(R.id.iv_bal_lock);

            mAccountBalLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lock.getInstance(ChartListActivity.this).doVerifyLock(ChartListActivity.this,
                            new Lock.OnLockVerifiedListener() {
                                @Override
                                public void onLockVerified(int requestCode, boolean secureLockVerified) {
                                    if(secureLockVerified) {
                                        Intent intent = new Intent();
                                        intent.setAction("ReloadData");
                                        setResultInfo(intent, RESULT_OK);
                                    }
                                    registerForContextMenu(view);
                                    closeContextMenu();
                                    refreshBalanceView();
                                }
                            }, 4506);
                }
            });
            mOutBalLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lock.getInstance(ChartListActivity.this).doVerifyLock(ChartListActivity.this,
                            new Lock.OnLockVerifiedListener() {
                                @Override
                                public void onLockVerified(int requestCode, boolean secureLockVerified) {
                                    if(secureLockVerified) {
                                        Intent intent = new Intent();
                                        intent.setAction("ReloadData");
                                        setResultInfo(intent, RESULT_OK);
                                    }
                                    registerForContextMenu(view);
                                    closeContextMenu();
                                    refreshBalanceView();
                                }
                            }, 4506);
                }
            });

            registerForContextMenu(view);
            return view;
        }

        @Override
        public void refreshView() {
            refreshBalanceView();
        }

        @Override
        public void setForceRefresh() {

        }
    };

    private View mCategoryViewFooter;

    /**
     * Builds and fills the category pie chart row. The chart starts fully transparent and
     * unclickable until animateChart reveals it. The redraw flag makes refreshPieChartView rebuild
     * at most once per setForceRefresh, so repeated binds of the row do not restart the animation.
     */
    private CategoryAdapterRecycler.PieChartCreator mPieChartCreator = new CategoryAdapterRecycler.PieChartCreator() {
        private View mView;
        private boolean redraw = true;
        @Override
        public View getPieChartView(ViewGroup parent) {
            mView = LayoutInflater.from(ChartListActivity.this).inflate(R.layout.linear_layout_pie_chart, parent, false);

            mPieChart = mView.findViewById(R.id.pie_chart);
            mPieChart.setMinimumHeight(Math.round(Util.dpToPx(ChartListActivity.this, 200)));
            mPieChart.setBackgroundColor(ContextCompat.getColor(ChartListActivity.this,R.color.white));
            mPieChart.animate().alpha(0f).setDuration(0);
            mPieChart.setClickable(false);
            mPieChart.setTag(false);
            mPieChart.setDescription(null);
            mPieChart.setDrawHoleEnabled(true);
            mPieChart.setHoleColorTransparent(true);
            mPieChart.setDrawSliceText(false);
            mPieChart.setHoleRadius(60);
            mPieChart.setTransparentCircleRadius(64);
            mPieChart.setRotationAngle(0);
            mPieChart.setRotationEnabled(true);
            mPieChart.setDrawTextOutsideEnabled(false);
            mPieChart.setDrawBorderEnabled(false);
            mPieChart.setBackgroundResource(R.drawable.white_ripple);
            mPieChart.setOnChartValueSelectedListener(new CategoryChartClickListener());

            return mView;
        }

        @Override
        public void setForceRefresh() {
            redraw = true;
        }

        @Override
        public void refreshPieChartView() {
            if(!redraw) {
                return;
            }
            redraw = false;
            ArrayList<Entry> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<String> legendLables = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();
            double sumSpends = 0;
            boolean hasSpends = false;
            // Only type 0 rows (real categories) count toward the sum. The pie, header and footer
            // rows have types 1 to 3.
            for(CategoryData data:mCategories) {
                if (data.type == 0) {
                    sumSpends += data.spendsTotal;
                    hasSpends = true;
                }
            }

            if (!hasSpends) {
                mPieChart.setVisibility(View.GONE);
            } else {
                PercentFormatter percentFormatter = new PercentFormatter();
                // Header rows are skipped by type. The pie and footer rows hold a total of 0.0, so
                // the spendsTotal <= 0 check drops them along with empty categories.
                for(CategoryData data:mCategories) {
                    if (data.type == 1 || data.spendsTotal <= 0) {
                        continue;
                    }
                    labels.add(mNf.format(Math.round(data.spendsTotal)));
                    String category = WalnutApp.getCategoryName(ChartListActivity.this, data.categoryName);
                    // Names longer than 15 characters are cut to their first 14, so a 16-character
                    // name shows 14 characters and one of exactly 15 is kept. The legend label
                    // adds the category's share of the sum, formatted by PercentFormatter.
                    category = category.length() > 15 ? category.substring(0,14) : category;
                    legendLables.add(category + " " + percentFormatter.getFormattedValue((float) ((data.spendsTotal/sumSpends) * 100.0)));
                    // Each entry stores the rounded total, its x index and the raw category name.
                    // CategoryChartClickListener reads that name back when a slice is tapped.
                    entries.add(new Entry(Math.round(data.spendsTotal), entries.size(), data.categoryName));
                    int colorResId = WalnutResourceFactory.getCategoryColor(ChartListActivity.this, data.categoryName);
                    colors.add(CategoryInfo.getCategoryPieColor(ChartListActivity.this, colorResId));
                }

                // Slice sizes become percentages with a floor of 5, so tiny categories stay
                // visible, while the true share is kept as the actual value.
                ArrayList<Entry> e = normalizeEntryValues(entries, (float) sumSpends);

                Legend legend = mPieChart.getLegend();
                legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
                // mCategories includes the pie, header and footer rows, so nine categories count
                // as 12 and still get the 11f text. Over 12 rows uses 8f, and 11 or 12 rows use
                // 10f.
                legend.setTextSize(mCategories.size() > 12 ? 8f : mCategories.size() > 10 ? 10f : 11f);
                legend.setTextColor(ContextCompat.getColor(ChartListActivity.this,R.color.black_87));
                legend.setForm(Legend.LegendForm.CIRCLE);
                legend.setFormSize(mCategories.size() > 12 ? 8f : 10f);
                legend.setCustom(colors, legendLables);
                legend.setXOffset(getResources().getDimensionPixelSize(R.dimen.pie_chart_legend_offset));

                PieDataSet dataSet = new PieDataSet(e, "");
                dataSet.setSliceSpace(0f);
                dataSet.setSelectionShift(5f);
                dataSet.setDrawValues(true);
                dataSet.setActualValueEnabled(true);
                dataSet.setColors(colors);
                dataSet.setValueFormatter(percentFormatter);
                PieData data = new PieData(labels, dataSet);
                data.setDrawValues(false);
                mPieChart.setData(data);
                mPieChart.highlightValues(null);
                mPieChart.invalidate();
                mPieChart.notifyDataSetChanged();
                animateChart(mPieChart);
                // The chart row's height can change, so the category footer filler is recomputed
                // after the chart is set.
                mCategoryViewFooterCreator.refreshView();
            }
        }
    };
    private PieChart mPieChart;

    /**
     * Load states written as each stage starts (LOADING) and finishes (READY).
     */
    private static final int SPENDS_NOT_LOADED = 0;
    private static final int SPENDS_LOADING = 1;
    private static final int SPENDS_READY = 2;
    private int SPENDS_STATUS = SPENDS_NOT_LOADED;

    private View mCategoriesView;
    private ScrollRecyclerView mCategoriesRecycler;
    private ArrayList<CategoryData> mCategories;
    private CategoryAdapterRecycler mCategoriesAdapter;
    GraphValueAmountFormatter mGraphValueAmountFormatter;
    private WalnutEmptyState mCategoryEmptyStateLL;

    private static final int CATEGORIES_NOT_LOADED = 0;
    private static final int CATEGORIES_LOADING = 1;
    private static final int CATEGORIES_READY = 2;
    private int CATEGORIES_STATUS = CATEGORIES_NOT_LOADED;

    private static final int MERCHANTS_NOT_LOADED = 0;
    private static final int MERCHANTS_LOADING = 1;
    private static final int MERCHANTS_READY = 2;
    private int MERCHANTS_STATUS = MERCHANTS_NOT_LOADED;

    private View mMerchantViewFooter;

    /**
     * Header for the merchants list: a light progress bar view that refreshView only invalidates
     * and relayouts.
     */
    private MerchantAdapterRecycler.HeaderViewCreator mMerchantsEmptyHeaderViewCreator = new MerchantAdapterRecycler.HeaderViewCreator() {
        private View mView;
        @Override
        public View getView(ViewGroup parent) {
            mView = LayoutInflater.from(ChartListActivity.this).inflate(R.layout.progressbar_light, parent, false);
            return mView;
        }

        @Override
        public void refreshView() {
            mView.invalidate();
            mView.requestLayout();
        }
    };

    /**
     * Opens the category chooser overlay for a transaction row. When a category is picked, the
     * selection is cleared, the row's transaction gets the new category, the overlay animates
     * closed, and then everything reloads. The new category view's parent carries the row's
     * TxnHolder tag, which is how the transaction is found. Dismissing the chooser without a pick
     * also reloads.
     */
    private View.OnClickListener mCategoryClickListener = view -> {
        if(view.getTag() == null || !(view.getTag() instanceof NewTxnAdapterRecycler.TxnHolder)) {
            return;
        }

        mSelectedTxnholder = CategoryView.forNewTxnAdapterRecycler_TxnHolder(ChartListActivity.this,
                (NewTxnAdapterRecycler.TxnHolder) view.getTag(),
                mSelectedTxnholder,
                newCategoryView -> {
                    mSelectedTxnholder = null;
                    NewTxnAdapterRecycler.TxnHolder txnHolder = (NewTxnAdapterRecycler.TxnHolder) ((View) newCategoryView.getParent()).getTag();
                    CategoryView.updateCategory(ChartListActivity.this, txnHolder.transaction, newCategoryView);
                    CategoryView.animateCategoryOverlay(txnHolder.mCategoryScrollView, txnHolder.mParentLL, txnHolder.catImg, false, () -> refreshView(false));
                },
                () -> refreshView(false));

    };

    /**
     * Filler footer for the merchants list. Its height is pager height minus attached merchant
     * rows minus tab bar height, without the 48dp fallback the Spends footer uses.
     */
    private MerchantAdapterRecycler.FooterViewCreator mMerchantViewFooterCreator = new MerchantAdapterRecycler.FooterViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            Log.d("asd","getView called ");
            mMerchantViewFooter = new View(ChartListActivity.this);
            mMerchantViewFooter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) Util.dpToPx(ChartListActivity.this,0)));
            mMerchantViewFooter.setBackgroundColor(getResources().getColor(R.color.white));
            return mMerchantViewFooter;
        }

        @Override
        public void refreshView() {
            int heightFactor = 0;
            for(int i=0;i<mMerchantsRecycler.getChildCount();i++) {
                if(mMerchantsRecycler.getChildAt(i).getTag() instanceof MerchantAdapterRecycler.MerchantHolder) {
                    heightFactor += mMerchantsRecycler.getChildAt(i).getHeight();
                }
            }

            int footerHeight = Math.round(mViewPager.getHeight() - heightFactor - mTabLayout.getHeight());
            mMerchantViewFooter.getLayoutParams().height = footerHeight;
            mMerchantViewFooter.requestLayout();
        }
    };

    /**
     * Filler footer for the categories list. Both category rows and the chart row (GraphHolder)
     * count toward the used height. It returns early until getView has created the footer and it
     * has layout params.
     */
    private CategoryAdapterRecycler.FooterViewCreator mCategoryViewFooterCreator = new CategoryAdapterRecycler.FooterViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            mCategoryViewFooter = new View(ChartListActivity.this);
            mCategoryViewFooter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) Util.dpToPx(ChartListActivity.this,0)));
            mCategoryViewFooter.setBackgroundColor(getResources().getColor(R.color.white));
            return mCategoryViewFooter;
        }

        @Override
        public void refreshView() {
            if(mCategoryViewFooter == null || mCategoryViewFooter.getLayoutParams() == null) {
                return;
            }

            int heightFactor = 0;
            for(int i=0;i<mCategoriesRecycler.getChildCount();i++) {
                if((mCategoriesRecycler.getChildAt(i).getTag() instanceof CategoryAdapterRecycler.CategoryHolder) ||
                        (mCategoriesRecycler.getChildAt(i).getTag() instanceof CategoryAdapterRecycler.GraphHolder)) {
                    heightFactor += mCategoriesRecycler.getChildAt(i).getHeight();
                }
            }

            int footerHeight = Math.round(mViewPager.getHeight() - heightFactor - mTabLayout.getHeight());
            mCategoryViewFooter.getLayoutParams().height = footerHeight;
            mCategoryViewFooter.requestLayout();
        }
    };

    private ScrollRecyclerView mMerchantsRecycler;
    private ArrayList<MerchantData> mMerchants;
    private MerchantAdapterRecycler mMerchantsAdapter;

    private CategoryAdapterRecycler.HeaderViewCreator mCategoryEmptyHeaderViewCreator = new CategoryAdapterRecycler.HeaderViewCreator() {
        private View mView;
        @Override
        public View getView(ViewGroup parent) {
            mView = LayoutInflater.from(ChartListActivity.this).inflate(R.layout.progressbar_light, parent, false);
            return mView;
        }

        @Override
        public void refreshView() {
            mView.invalidate();
            mView.requestLayout();
        }
    };

    /**
     * False only when the list is exactly [98] or has 98 as its second of two rows, which is the
     * [99,98] shape an empty load leaves. Before any load, mSpends is empty and this returns true.
     */
    final boolean hasSpends() {
        return !((mSpends.size() == 1 && mSpends.get(0) instanceof Transaction && ((Transaction) mSpends.get(0)).getTxnType() == 98) ||
                (mSpends.size() == 2 && mSpends.get(1) instanceof  Transaction &&  ((Transaction) mSpends.get(1)).getTxnType() == 98));
    }

    /**
     * The account header only fills in for balance-info accounts that have balance contact info, a
     * non-zero balance, or another account that could be merged with it.
     */
    private boolean shouldShowAccountInfoView() {
       return (mAccount != null && mAccount.isBalanceInfoAccount()) && (hasMiscInfo() || hasValidBalance() || hasAccountToMerge());
    }

    @Override
    public void onStart() {
        Log.i(TAG, "---------- onStart -----------");
        super.onStart();

        // If the device no longer has any security set up, a forced balance mask is lifted on
        // return to the screen.
        if(!Lock.doesDeviceHaveSecuritySetup(this) && mForceHideBalance) {
            mForceHideBalance = false;
            refreshBalanceView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "---------- OnResume -----------");
    }

    /**
     * Handles child screens. 4448 reloads account data and passes ReloadData up. 4449, 4528 and
     * 4529 (transaction, category and merchant lists) refresh when the child reports ReloadData.
     * 4506 is the lock check: cancel records lock state 1, and OK records 2, which is the state
     * under which refreshBalanceView shows real balances, and passes ReloadData up.
     */
    @Override
    protected void onActivityResult(int reqstCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + reqstCode);
        switch (reqstCode) {
            case 4448:
                if (resultCode == RESULT_OK) {
                    //load the data
                    onNewDataAvailable(mAccounts);

                    Intent localIntent = new Intent();
                    localIntent.setAction("ReloadData");
                    setResultInfo(localIntent, RESULT_OK);
                }
                break;

            case 4449:
            case 4528:
            case 4529:
                if(resultCode == RESULT_OK) {
                    if(TextUtils.equals(data.getAction(), "ReloadData")) {
                        refreshView(false);
                        Intent localIntent = new Intent("ReloadData");
                        setResultInfo(localIntent, RESULT_OK);
                    }
                }
                break;

            case 4506:
                mForceHideBalance = false;
                if (resultCode == RESULT_CANCELED) {
                    // Lock not verified, but we want to continue anyways.
                    Lock.getInstance(this).setLockVerified(1);
                } else if (resultCode == RESULT_OK) {
                    Lock.getInstance(this).setLockVerified(2);
                    Intent localIntent = new Intent();
                    localIntent.setAction("ReloadData");
                    setResultInfo(localIntent, RESULT_OK);
                }
                break;
        }
    }

    /**
     * Stores the same keys onCreate reads on recreation. The range edited in mStartCal/mEndCal is
     * not stored, so a recreated activity starts again from mStartPoint and mEndPoint.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AccountID", mAccountId);
        outState.putLong("StartPoint", mStartPoint);
        outState.putLong("EndPoint", mEndPoint);
        outState.putStringArrayList("Value", mCategoryString);
        outState.putStringArrayList("TagValue", mTagString);
        outState.putIntArray("type", mTxnType);
        outState.putString("Title", mTitle);
        outState.putString("SubTitle", mSubTitle);
        outState.putInt("viewMode", mViewMode);

    }

    @Override
    public void finish() {
        // Hands back whatever setResultInfo or the update broadcast last recorded, or
        // RESULT_CANCELED with no intent.
        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        mViews.clear();
    }

    /**
     * WALNUT_UPDATE marks the result as ReloadData and reloads the page. SECURITY_CHANGED, when
     * the lock type is 1, redraws the balance header half a second later if the activity is still
     * alive. It also opens a pending balance-update dialog once the lock state is 2. HIDE_BALANCE
     * sets the mask flag from its extra, which defaults to true, and redraws.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mWalnutReceiver : " + intent.getAction());
            if("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                mResultIntent = new Intent();
                mResultIntent.setAction("ReloadData");
                mResultCode = RESULT_OK;
                refreshView(false);
            } else if ("walnut.app.WALNUT_SECURITY_CHANGED".equals(intent.getAction())) {
                if (Lock.getLockType(context, mSp) == 1) {
                    // Delays the refresh by 500ms so the balance view is redrawn with the new lock state.
                    mBackBtn.postDelayed(new Runnable() {
                        public void run() {
                            if(!ChartListActivity.this.isFinishing() && mAccount != null) {
                                mBalanceViewCreator.setForceRefresh();
                                mBalanceViewCreator.refreshView();
                            }
                        }
                    }, 500);
                    if(mShowAccountBalanceUpdateDialog && Lock.getInstance(context).getLockVerified() == 2) {
                        showAccountBalanceUpdateDialog();
                    }
                 }
            } else if("walnut.app.WALNUT_HIDE_BALANCE".equals(intent.getAction())) {
                mForceHideBalance = intent.getBooleanExtra("HideBalance", true);
                if(mAccount != null) {
                    mBalanceViewCreator.setForceRefresh();
                    mBalanceViewCreator.refreshView();
                }
            }
        }
    };

    /**
     * Base filter with only the update action; onCreate adds the security and hide-balance actions
     * to it.
     */
    public static IntentFilter makeWalnutUpdatesIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");
        return intentFilter;
    }

    public void setResultInfo(Intent intent, int resultCode) {
        mResultCode = resultCode;
        mResultIntent = intent;
    }

    @Override
    public void onBackPressed() {
        // Finishes unless a listener is set and returns 1. The isFinishing check avoids calling
        // finish twice.
        if (onBackPressedListener == null || onBackPressedListener.doBack() != 1) {
            if(!this.isFinishing()) {
                finish();
            }
        } else {
            Log.i(TAG, "Back handled by Fragment!!");
        }
    }

    /**
     * Sets colour, title and expense state from mAccount. Type 0 gets the grey colour and the
     * all-accounts title. Other types get the display name plus " - " and the display PAN, unless
     * that PAN is empty or "unknown". Example: name "Savings" with PAN "1234" gives "Savings -
     * 1234".
     */
    private void setupAccount(boolean init) {
        if(mAccount.getType() == 0) {
            mColor = getResources().getColor(R.color.akhi_grey);
            String mAllAccountName = getString(R.string.all_accounts);
            mTitle = mAllAccountName;
        } else {
            mColor = WalnutResourceFactory.getAccountColor(this, mAccount);
            mTitle = mAccount.getDisplayName() + ((TextUtils.isEmpty(mAccount.getDisplayPan()) || "unknown".equalsIgnoreCase(mAccount.getDisplayPan())) ? "" : " - " + mAccount.getDisplayPan());

            if (mAccount.isNotAnExpenseAccount()) {
                mAccountExpenseState = ACCOUNT_IS_INCOME;
            } else {
                mAccountExpenseState = ACCOUNT_IS_EXPENSE;
            }
        }
    }
    /**
     * Replaces mAccount with the fresh object of the same id from WalnutApp. For types 11 to 13
     * the id alone is enough; other types must also keep the same type and name. The cycle-month
     * map is copied onto the new object, so bill-cycle subtitles survive. For cards (type 3), a
     * bill-cycle day saved under "name-pan" is reapplied.
     */
    @Override
    public void onNewDataAvailable(ArrayList<Account> accounts) {
        Log.i(TAG, "******** onNewDataAvailable -----------");
        ArrayList<Account> newAccounts = mWalnutApp.getAccounts();
        for(Account s:newAccounts) {
            if(mAccount.get_id() == s.get_id()) {
                if (s.getType() == 13 || s.getType() == 12 || s.getType() == 11) {
                    s.setCycleMonthMap(mAccount.getCycleMonthMap());
                    mAccount = s;
                }  else {
                    if(mAccount.getType() == s.getType() && TextUtils.equals(s.getName(), mAccount.getName())) {
                        s.setCycleMonthMap(mAccount.getCycleMonthMap());
                        mAccount = s;
                    }
                }
            }
        }
        setupAccount(false);

        if(mAccount.getType() == 3) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int billCycleDay = sp.getInt(mAccount.getName() +"-"+ mAccount.getPan(), -1);
            if(billCycleDay != -1) {
                mAccount.setBillCycleDay(billCycleDay);
            }
        }

        if (!mSp.getBoolean("tip_accountSettings", false)) {
            mSp.edit().putBoolean("tip_accountSettings", false).apply();
        }
    }

    /**
     * True when either the balance or the outstanding balance is non-zero; false with no balance
     * info.
     */
    private boolean hasValidBalance() {
        AccountBalance accountBalance = mAccount.getBalanceInfo();
        if(accountBalance != null) {
            return (accountBalance.getBalance() != 0 || accountBalance.getOutstandingBalance() != 0);
        } else {
            return false;
        }
    }

    private boolean hasMiscInfo() {
        return (mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null);
    }

    /**
     * Fills the account header. A value is masked with asterisks and its lock icon shown when the
     * lock type is 1 and not yet verified (state other than 2), or when masking is forced. Cards
     * (type 3) show the balance when non-zero, an "update balance" prompt when both amounts are
     * zero and contact info exists, and otherwise hide the balance box. The outstanding box
     * appears only for a non-zero amount. Other types show only the balance, or the prompt.
     */
    private void refreshBalanceView() {
        if(!shouldShowAccountInfoView()) {
            return;
        }

        AccountBalance balance = mAccount.getBalanceInfo();
        if(balance != null && mBalContainer != null) {
            mBalContainer.setVisibility(View.VISIBLE);
            if(mAccount.getType() == 3) {
                mBalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_card));
                long syncDiff = 0, outSyncDiff = 0;

                // The balance age stays 0 unless the balance is non-zero and has a sync date, so a
                // missing date never counts as stale.
                if (balance.getBalance() != 0) {
                    if (balance.getBalSyncDate() != null) {
                        syncDiff = Util.DateTimeUtil.daysBetween(Calendar.getInstance().getTime(), balance.getBalSyncDate());
                    }
                    if (  (Lock.getLockType(this, mSp) == 1 && Lock.getInstance(this).getLockVerified() != 2)
                            || mForceHideBalance ) {
                        mAccountBalanace.setText("********");
                        mAccountBalLock.setVisibility(View.VISIBLE);
                    } else {
                        mAccountBalanace.setText(mNf.format(balance.getBalance()));
                        mAccountBalLock.setVisibility(View.GONE);
                    }
                } else if (balance.getOutstandingBalance() == 0 && hasMiscInfo()) {
                    if ((Lock.getLockType(this, mSp) == 1 && Lock.getInstance(this).getLockVerified() != 2) || mForceHideBalance) {
                        mAccountBalanace.setText("********");
                        mAccountBalLock.setVisibility(View.VISIBLE);
                    } else {
                        mAccountBalanace.setText(getResources().getString(R.string.update_balance));
                        mAccountBalLock.setVisibility(View.GONE);
                    }
                } else {
                    mBalContainer.setVisibility(View.GONE);
                }

                if (balance.getOutstandingBalance() != 0) {
                    mOutBalContainer.setVisibility(View.VISIBLE);
                    if (balance.getOutbalSyncdate() != null) {
                        outSyncDiff = Util.DateTimeUtil.daysBetween(Calendar.getInstance().getTime(), balance.getOutbalSyncdate());
                    }
                    if (  (Lock.getLockType(this, mSp) == 1 && Lock.getInstance(this).getLockVerified() != 2)
                            || mForceHideBalance ){
                        mAccountOutBalance.setText("********");
                        mOutBalLock.setVisibility(View.VISIBLE);
                    } else {
                        mAccountOutBalance.setText(mNf.format(balance.getOutstandingBalance()));
                        mOutBalLock.setVisibility(View.GONE);
                    }
                }

                // Sync ages of 30 days or more count as stale. A stale box that is not up to date
                // is hidden only while the other box stays visible, so at least one of the two
                // remains. When both ages are stale and neither box is up to date, nothing is
                // hidden.
                if(syncDiff >= 30 && outSyncDiff >= 30) {
                    if (mAccount.isBalUptoDate() || mAccount.isOutbalUptoDate()) {
                        if (!mAccount.isBalUptoDate()) {
                            if (mOutBalContainer.getVisibility() == View.VISIBLE)
                                mBalContainer.setVisibility(View.GONE);
                        } else if (!mAccount.isOutbalUptoDate()) {
                            if (mBalContainer.getVisibility() == View.VISIBLE)
                                mOutBalContainer.setVisibility(View.GONE);
                        }
                    }
                } else if(syncDiff >= 30) {
                    if(!mAccount.isBalUptoDate()) {
                        if(mOutBalContainer.getVisibility() == View.VISIBLE) {
                            mBalContainer.setVisibility(View.GONE);
                        }
                    }
                } else if(outSyncDiff >= 30) {
                    if(!mAccount.isOutbalUptoDate()) {
                        if (mBalContainer.getVisibility() == View.VISIBLE) {
                            mOutBalContainer.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                if (balance.getBalance() != 0 ) {
                    if ((Lock.getLockType(this, mSp) == 1 && Lock.getInstance(this).getLockVerified() != 2)
                            || mForceHideBalance ) {
                        mAccountBalanace.setText("********");
                        mAccountBalLock.setVisibility(View.VISIBLE);
                    } else {
                        mAccountBalanace.setText(mNf.format(balance.getBalance()));
                        mAccountBalLock.setVisibility(View.GONE);
                    }
                } else if (hasMiscInfo()) {
                    if ((Lock.getLockType(this, mSp) == 1 && Lock.getInstance(this).getLockVerified() != 2)
                            || mForceHideBalance ){
                        mAccountBalanace.setText("********");
                        mAccountBalLock.setVisibility(View.VISIBLE);
                    } else {
                        mAccountBalanace.setText(getResources().getString(R.string.update_balance));
                        mAccountBalLock.setVisibility(View.GONE);
                    }
                } else {
                    mBalContainer.setVisibility(View.GONE);
                }
            }
            // Sync-time labels appear only for a non-zero amount with a known sync date.
            if (balance.getBalance() != 0 && balance.getBalSyncDate() != null) {
                mBalLastSyncTime.setVisibility(View.VISIBLE);
                String balanceSyncTime = getResources().getString(R.string.last_sync_time, AccountBalance.getBalanceDateFormat(balance.getBalSyncDate()));
                mBalLastSyncTime.setText(balanceSyncTime);
            }
            if(balance.getOutstandingBalance() != 0 && balance.getOutbalSyncdate() != null) {
                mOutbalLastSyncTime.setVisibility(View.VISIBLE);
                String outBalanceSyncTime = getResources().getString(R.string.last_sync_time, AccountBalance.getBalanceDateFormat(balance.getOutbalSyncdate()));
                mOutbalLastSyncTime.setText(outBalanceSyncTime);
            }
        }
    }

    /**
     * Shows the balance text when the account has balance contact info for its type, otherwise the
     * card text.
     */
    final void showInfoDialog(String title) {
        boolean hasCardInfo = mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null;
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.Theme_Walnut_Dialog_Alert);
        b.setTitle(title);

        b.setMessage(hasCardInfo ? R.string.balance_info_text : R.string.card_info_text);

        b.show();
    }

    private Constants.ViewType getViewType(View v) {
        Constants.ViewType viewType = Constants.ViewType.NONE;
        if (v.equals(mPieChart)) {
            viewType = Constants.ViewType.CATEGORY_CHART;
        }
        return viewType;
    }

    /**
     * The category chart also gets a Y-axis animation. Any view passed here is faded to full
     * opacity over 100ms and made visible and clickable, undoing the transparent, unclickable
     * start set in getPieChartView.
     */
    private void animateChart(View v) {

        Constants.ViewType viewType = getViewType(v);
        if (viewType == Constants.ViewType.CATEGORY_CHART) {
            mPieChart.animateY(Constants.PIE_CHART_ANIM_DURATION, Constants.EasingOptionPie);
        }
        v.animate().alpha(1f).setDuration(100);
        v.setVisibility(View.VISIBLE);
        v.setClickable(true);

    }

    /**
     * A tapped slice carries its category name as entry data, set in refreshPieChartView, and
     * opens that category's list with request 4528.
     */
    private class CategoryChartClickListener implements OnChartValueSelectedListener {

        @Override
        public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
            WalnutApp.getInstance().sendAppStatsHit("AccountviewPiechartClicked", "", 1);
            String category = e.getData().toString();
            Intent intent = CategoryTxnListActivity.launchIntent(ChartListActivity.this, mStartCal.getTimeInMillis(), mEndCal.getTimeInMillis(), mSubTitle, category);
            startActivityForResult(intent, 4528);
        }

        @Override
        public void onNothingSelected() {
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "------- onStop------- ");
        super.onStop();
    }

    /**
     * Only cards (type 3) have a bill cycle. edit = true forces the picker dialog even when a day
     * is already saved.
     */
    final void setAccountInfo(Account account, boolean edit) {
        if(account.getType() == 3) {
            getCardInfo(account, edit);
        }
    }

    /**
     * Last chosen bill-cycle day of the month. The lambda in getCardInfo names its parameter the
     * same, so the field is written through ChartListActivity.this.
     */
    int billCycleDate = 1;
    private long selectedMonth;

    /**
     * Applies the card's saved bill-cycle day from the "name-pan" preference, or shows a day
     * picker when none is saved or editing is asked for. Without a saved day, the default is the
     * day before the first stored bill, or 1 with no bills. Example: a bill on the 15th suggests
     * the 14th. A pick is always saved. A changed day recomputes the current cycle range and
     * subtitle, marks ReloadData and reloads.
     */
    private void getCardInfo(Account detailAccount, boolean edit) {
        String savedName = detailAccount.getName() + "-" +detailAccount.getPan();
        int billCycleDay = mSp.getInt(savedName, -1);
        final int id = 0;

        if(billCycleDay != -1 && !edit) {
            mAccount.setBillCycleDay(billCycleDay);
        } else {
            billCycleDate = billCycleDay;
            final Dialog dialog = new Dialog(ChartListActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.card_settings);

            if(billCycleDate == -1) {
                Calendar newCal = Calendar.getInstance();
                ArrayList<ShortSms> billList = detailAccount.getSmsMap().get("Bills");
                if(!(billList != null && billList.size() > 0)) {
                    billCycleDate = 1;
                } else {
                    ShortSms billToDate = billList.get(id);
                    if(billToDate != null) {
                        Date date = billToDate.getDate();
                        newCal.setTime(date);
                        newCal.add(Calendar.DAY_OF_MONTH, -1);
                        newCal.set(Calendar.HOUR_OF_DAY,0);
                        newCal.set(Calendar.MINUTE, 0);
                        newCal.set(Calendar.SECOND, 0);
                        newCal.set(Calendar.MILLISECOND, 0);

                        billCycleDate = newCal.get(Calendar.DAY_OF_MONTH);
                        dialog.findViewById(R.id.default_cycle_date).setVisibility(View.VISIBLE);
                    }
                }
            }

            StrippedCalendarView calendarView = (StrippedCalendarView) dialog.findViewById(R.id.calendar_picker);
            calendarView.setOnItemClickListener(billCycleDate -> {
                PreferenceManager.getDefaultSharedPreferences(ChartListActivity.this).edit().putInt(savedName, billCycleDate).apply();
                if(ChartListActivity.this.billCycleDate != billCycleDate) {
                    ChartListActivity.this.billCycleDate = billCycleDate;
                    mAccount.setBillCycleDay(ChartListActivity.this.billCycleDate);
                    Intent localIntent = new Intent();
                    localIntent.setAction("ReloadData");
                    setResultInfo(localIntent, RESULT_OK);

                    mStartCal = Calendar.getInstance();
                    mEndCal = Calendar.getInstance();
                    // Before the cycle day this month, the cycle runs from that day last month to
                    // the day before it this month. Example: on the 10th with day 15, it covers
                    // the 15th of last month to the 14th of this month. From the cycle day on, it
                    // covers the 15th of this month to the 14th of next month.
                    if (mEndCal.get(Calendar.DAY_OF_MONTH) < mAccount.getBillCycleDay()) {
                        mEndCal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
                        mEndCal.add(Calendar.DAY_OF_MONTH, -1);
                        mStartCal.add(Calendar.MONTH, -1);
                        mStartCal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
                    } else {
                        mEndCal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
                        mEndCal.add(Calendar.MONTH, 1);
                        mEndCal.add(Calendar.DAY_OF_MONTH, -1);
                        mStartCal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
                    }
                    Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
                    Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd''MMM");
                    Calendar current = Util.DateTimeUtil.setTimeToBeginningOfDay(Calendar.getInstance());
                    // While the cycle end is still ahead of today, the subtitle ends in "now". The
                    // pattern's doubled quote prints one literal apostrophe between day and month.
                    if (current.compareTo(mEndCal) < 0) {
                        mSubTitle = simpleDateFormat.format(mStartCal.getTime()) + " - now";
                        mAccount.setCycleMonth(selectedMonth, mSubTitle);
                    } else {
                        mSubTitle = simpleDateFormat.format(mStartCal.getTime()) + " - " + simpleDateFormat.format(mEndCal.getTime());
                        mAccount.setCycleMonth(selectedMonth, mSubTitle);
                    }

                    if (mBalanceViewCreator != null) {
                        mBalanceViewCreator.setForceRefresh();
                        mBalanceViewCreator.refreshView();
                    }
                    refreshView(false);
                }
                dialog.dismiss();
            }).setSelectedDayOfMonth(billCycleDate);
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    /**
     * Turns each slice value into its percentage of sumSpends, keeps that as the actual value, and
     * raises the drawn value to at least 5. Example: totals 300 and 10 over 310 give 96.8 and 3.2,
     * and the 3.2 slice is drawn as 5 while its actual value stays 3.2.
     */
    private ArrayList<Entry> normalizeEntryValues(ArrayList<Entry> entries, Float sumSpends) {
        Float val;
        for(Entry pieEntry: entries) {
            val = (pieEntry.getVal() /sumSpends) * 100;
            pieEntry.setActualVal(val);
            val = val < 5 ? 5:val;
            pieEntry.setVal(val);
        }
        return entries;
    }

    /**
     * Set when a balance refresh waits on lock verification. mWalnutReceiver opens the dialog once
     * the lock state becomes 2, and showing the dialog clears it.
     */
    private boolean mShowAccountBalanceUpdateDialog = false;
    View.OnClickListener mRefreshBalanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With an unverified lock, verification is launched at most once while the state stays
            // 3, because the state is set to 3 before launching. The dialog is then deferred to
            // the security-changed broadcast.
            if ((Lock.getLockType(ChartListActivity.this, mSp) == 1 && Lock.getInstance(ChartListActivity.this).getLockVerified() != 2)) {
                if(Lock.getInstance(ChartListActivity.this).getLockVerified() != 3) {
                    Lock.getInstance(ChartListActivity.this).setLockVerified(3);
                    startActivityForResult(Lock.getVerifySecuritySetupIntent(ChartListActivity.this, getString(R.string.verify_to_update_balance)),
                            4506);
                }
                mShowAccountBalanceUpdateDialog = true;
            } else {
                showAccountBalanceUpdateDialog();
            }
        }
    };

    /**
     * Popup offering to refresh the balance by phone call (contact info 1) or SMS (contact info
     * 0). Returns early if the activity is finishing.
     */
    private void showAccountBalanceUpdateDialog() {
        if(isFinishing()) {
            return;
        }
        mShowAccountBalanceUpdateDialog = false;
        LayoutInflater inflater = LayoutInflater.from(ChartListActivity.this);
        View view = inflater.inflate(R.layout.update_balance_popup_layout, null);
        TextView balanceTitle = view.findViewById(R.id.balanceTitleTv);
        balanceTitle.setText("Balance for " + mTitle);
        balanceTitle.setBackgroundColor(ContextCompat.getColor(ChartListActivity.this, R.color.cardview_dark_background));
        View phoneLayout = view.findViewById(R.id.phoneLayout);
        View smsLayout = view.findViewById(R.id.smsLayout);
        View contactLayout = view.findViewById(R.id.contactLayout);
        TextView phoneNumberTv = view.findViewById(R.id.phoneNumberTv);
        TextView smsNumberTv = view.findViewById(R.id.smsNumberTv);
        View inputLayout = view.findViewById(R.id.inputLayout);
        EditText lastCardDigitET = view.findViewById(R.id.last_card_digit_et);
        TextInputLayout lastCardDigitLayout = view.findViewById(R.id.last_card_digit_layout);
        Button submitButton = view.findViewById(R.id.submit_button);
        AlertDialog.Builder balanceDialog = new AlertDialog.Builder(ChartListActivity.this, R.style.Theme_Walnut_Dialog_Alert);
        balanceDialog.setView(view);
        AlertDialog dialog = balanceDialog.create();
        dialog.show();

        AccountMiscInfo.GetBalanceInfo getBalance = mAccountMiscInfo.getGetBalanceInfo(mAccount.getType());
        AccountMiscInfo.BalanceContactInfo phoneContact = getBalance != null ? getBalance.getBalanceContactInfo(1) : null;
        AccountMiscInfo.BalanceContactInfo balanceContactInfo = getBalance != null ? getBalance.getBalanceContactInfo(0) : null;
        String smsFormat = balanceContactInfo != null ? balanceContactInfo.getContactSmsFormat() : null;

        boolean isLinkedAccount = (mLinkedAccounts != null && mLinkedAccounts.size() > 0);
        View.OnClickListener smsClickListner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an XXXX slot, tapping the SMS row sends the stored format as-is,
                // trimmed, or an empty body when there is none.
                Util.launchSmsIntent(balanceContactInfo.getPrimaryContact(), smsFormat != null ? smsFormat.trim() : "", ChartListActivity.this);
                dialog.dismiss();
            }
        };

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input does nothing. Otherwise XXXX in the SMS format is replaced by the
                // typed digits, which are saved for next time. Example: format "BAL XXXX" with
                // "1234" sends "BAL 1234".
                String lastDigits = lastCardDigitET.getText().toString();
                if (!TextUtils.isEmpty(lastDigits)) {
                    String smsBody = smsFormat.replace("XXXX", lastDigits);
                    String prefKey = "Pref-AccountPreferredLastDigits-" + mAccount.getName() + "-" + mAccount.getPan();
                    mSp.edit().putString(prefKey, lastDigits).apply();
                    Util.launchSmsIntent(balanceContactInfo.getPrimaryContact(), smsBody.trim(), ChartListActivity.this);
                    dialog.dismiss();
                }
            }
        });

        // The whole contact area only shows when both a phone and an SMS contact exist.
        contactLayout.setVisibility(phoneContact != null && balanceContactInfo != null ? View.VISIBLE : View.GONE);

        if(phoneContact != null) {
            String balanceRefreshText = getString(R.string.refresh_balance_by_call, phoneContact.getPrimaryContact());
            phoneNumberTv.setText(balanceRefreshText);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneNumber = "tel:" + phoneContact.getPrimaryContact();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
                    // Only dials when some app can handle ACTION_DIAL; the dialog closes either
                    // way.
                    if(ChartListActivity.this.getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivity(intent);
                    }
                    dialog.dismiss();
                    WalnutApp.getInstance().sendAppStatsHit("AccountBalanceRefreshed", "RefreshedByCall", 1);
                }
            });
        }

        if(balanceContactInfo != null) {
            smsNumberTv.setText("SMS To " + balanceContactInfo.getPrimaryContact());
            smsLayout.setVisibility(View.VISIBLE);
            // A format containing XXXX needs card digits, so the input row is shown and the SMS
            // row gets no direct-send listener.
            if(!TextUtils.isEmpty(smsFormat) && smsFormat.contains("XXXX")) {
                inputLayout.setVisibility(View.VISIBLE);
                final String hint;
                if(!TextUtils.isEmpty(balanceContactInfo.getBalRefreshText())) {
                    hint = balanceContactInfo.getBalRefreshText();
                    lastCardDigitLayout.setHint(hint);
                }
                String savedLastDigitsPrefKey = "Pref-AccountPreferredLastDigits-" + mAccount.getName() + "-" + mAccount.getPan();
                String accountLastFourDigits = mSp.getString(savedLastDigitsPrefKey, null);

                if (!TextUtils.isEmpty(smsFormat) && smsFormat.contains("XXXX")) {
                    // For types 3 and 2, the input is prefilled with previously typed digits or
                    // else the account PAN, with the cursor at the end.
                    if ((mAccount.getType() == 3) || (mAccount.getType() == 2)) {
                        if (accountLastFourDigits != null) {
                            lastCardDigitET.setText(accountLastFourDigits);
                        } else {
                            lastCardDigitET.setText(mAccount.getPan());
                        }
                        lastCardDigitET.setSelection(lastCardDigitET.length());
                    }
                } else if (isLinkedAccount) {
                    if (accountLastFourDigits != null) {
                        lastCardDigitET.setText(accountLastFourDigits);
                    } else {
                        Account preferredMergeAccount = getFirstDebitCardAccount(mLinkedAccounts);
                        if(preferredMergeAccount != null) {
                            lastCardDigitET.setText(preferredMergeAccount.getPan());
                        }
                    }
                    lastCardDigitET.setSelection(lastCardDigitET.length());
                }
            } else {
                smsLayout.setOnClickListener(smsClickListner);
            }
        }
    }

    /**
     * First type 1 account in the list, else the first account of any type. A null list gives
     * null.
     */
    private Account getFirstDebitCardAccount(ArrayList<Account> accounts) {
        Account account = null;
        if(accounts == null) {
            return account;
        }
        for(Account tempAccount: accounts) {
            if (tempAccount.getType() == 1) {
                account = tempAccount;
                break;
            }
        }

        if(account == null) {
            account = accounts.get(0);
        }

        return account;
    }

    /**
     * True when getRefinedAccounts finds at least one other account that could be merged with this
     * one.
     */
    private boolean hasAccountToMerge() {
        ArrayList<Account> refinedAccounts = getRefinedAccounts(WalnutApp.getInstance().getAccounts(), mAccount, false);
        return (refinedAccounts != null && !refinedAccounts.isEmpty());
    }

    /**
     * Candidates skip this account and any non-expense account, and must start with the first
     * space-separated word of this account's name. Type rules: 1 takes type 2 plus same type; 2
     * takes type 1 plus same type and type 4; 3 takes same type only; 4 takes types 1, 2 and 4; 6
     * takes types 3 and 6; others take none. A true flag drops the same-type matches for types 1
     * and 2 and type 4 for type 2. Example: "Home Savings" matches names starting "Home".
     */
    private ArrayList<Account> getRefinedAccounts(ArrayList<Account> accounts, Account account, boolean includeSameTypeOnly) {
        boolean includeAllAccounts =  includeSameTypeOnly;
        ArrayList<Account> postRefinedAccounts = new ArrayList<>();
        String parentAccNameSplit[] = account.getName().split(" ");
        for(int i=0;i<accounts.size();i++) {
            Account postRefinedAccount = accounts.get(i);
            if(postRefinedAccount.get_id() == account.get_id() || postRefinedAccount.isNotAnExpenseAccount()) {
                continue;
            }
            switch (account.getType()) {
                case 1:
                    if(postRefinedAccount.getName().startsWith(parentAccNameSplit[0]) &&
                            (((postRefinedAccount.getType() == account.getType()) && !includeAllAccounts) ||
                                    (postRefinedAccount.getType() == 2)))
                        postRefinedAccounts.add(postRefinedAccount);
                    break;
                case 2:
                    if(postRefinedAccount.getName().startsWith(parentAccNameSplit[0]) &&
                            (((postRefinedAccount.getType() == account.getType()) && !includeAllAccounts) ||
                                    (postRefinedAccount.getType() == 1) ||
                                    (postRefinedAccount.getType() == 4 && !includeAllAccounts)))
                        postRefinedAccounts.add(postRefinedAccount);
                    break;
                case 3:
                    if(postRefinedAccount.getName().startsWith(parentAccNameSplit[0]) && postRefinedAccount.getType() == account.getType())
                        postRefinedAccounts.add(postRefinedAccount);
                    break;
                case 4:
                    if(postRefinedAccount.getName().startsWith(parentAccNameSplit[0]) &&
                            ((postRefinedAccount.getType() == account.getType()) ||
                                    (postRefinedAccount.getType() == 2) ||
                                    (postRefinedAccount.getType() == 1)))
                        postRefinedAccounts.add(postRefinedAccount);
                    break;
                case 6:
                    if(postRefinedAccount.getName().startsWith(parentAccNameSplit[0]) &&
                            ((postRefinedAccount.getType() == account.getType()) ||
                                    (postRefinedAccount.getType() == 3)))
                        postRefinedAccounts.add(postRefinedAccount);
                    break;
                default:
                    break;
            }
        }
        return postRefinedAccounts;
    }

    /**
     * Sets the date-picker bounds: from the start of the first transaction's month to the end of
     * the current month, widened to the start of mStartCal's day or the end of mEndCal's day if
     * the range reaches past them. Then writes both range labels in the display format.
     */
    private void refreshFilterView() {
        Calendar firstTxnCal = mDbHelper.getFirstTransactionDate();
        Util.DateTimeUtil.setTimeToBeginningOfMonth(firstTxnCal);
        mMinDate = Calendar.getInstance();
        mMinDate.setTime(firstTxnCal.getTime());
        Util.DateTimeUtil.setTimeToBeginningOfMonth(mMinDate);
        mMaxDate = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToEndOfMonth(mMaxDate);

        // If the mStartCal or mEndCal are before/after mMinDate/mMaxDate, use mStartCal/mEndCal instead
        long minDateMillis = mStartCal.before(mMinDate) ? mStartCal.getTimeInMillis(): mMinDate.getTimeInMillis();
        mMinDate.setTimeInMillis(minDateMillis);
        Util.DateTimeUtil.setTimeToBeginningOfDay(mMinDate);
        long maxDateMillis = mEndCal.after(mMaxDate) ? mEndCal.getTimeInMillis(): mMaxDate.getTimeInMillis();
        mMaxDate.setTimeInMillis(maxDateMillis);
        Util.DateTimeUtil.setTimeToEndofDay(mMaxDate);
        Log.i(TAG, "MINDATE -" + mMinDate.getTime());
        Log.i(TAG, "MAXDATE -" + mMaxDate.getTime());
        Log.i(TAG, "start date -" + mStartCal.getTime());
        Log.i(TAG, "end date -"+ mEndCal.getTime());

        mStartDateTV.setText(getDisplayDate(mStartCal));
        mEndDateTV.setText(getDisplayDate(mEndCal));
    }

    /**
     * Start-date pick. It is accepted only if earlier than the current end, and then starts at the
     * beginning of that day. The label uses US month names. The query range changes at once, but
     * the list only reloads on Apply.
     */
    DatePickerDialog.OnDateSetListener mStartDateChangeListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mYear = year;
            mMonthOfYear = month;
            mDayOfMonth = day;
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.set(mYear,mMonthOfYear,mDayOfMonth);
            if(selectedCalendar.compareTo(mEndCal) < 0) {
                mStartCal.setTimeInMillis(selectedCalendar.getTimeInMillis());
                Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
            mStartDateTV.setText(mDayOfMonth + " " + selectedCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mYear);
            } else {
                Toast.makeText(ChartListActivity.this, "Start date must be less than end date", Toast.LENGTH_LONG).show();
            }
        }
    };

    Calendar mNow;

    /**
     * End-date pick. It is accepted only if later than the current start, and then runs to the end
     * of that day.
     */
    DatePickerDialog.OnDateSetListener mEndDateChangeListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mYear = year;
            mMonthOfYear = month;
            mDayOfMonth = day;
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.set(mYear,mMonthOfYear,mDayOfMonth);
            if(selectedCalendar.compareTo(mStartCal) > 0) {
                mEndCal.setTimeInMillis(selectedCalendar.getTimeInMillis());
                Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
                mEndDateTV.setText(mDayOfMonth + " " + selectedCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mYear);
            } else {
                Toast.makeText(ChartListActivity.this, "End date must be greater than start date", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Wires the filter drawer. Needs mSliderLeftView and mDrawerLayout from setup. The date
     * pickers are bounded by mMinDate/mMaxDate, which refreshFilterView sets after each load.
     */
    private void setUpFilterView() {
        mDateformat = new SimpleDateFormat(this.datePattern);
        mDisplayDateFormat = new SimpleDateFormat(this.displayDatePattern);

        mStartDateTV = mSliderLeftView.findViewById(R.id.start_date);
        mEndDateTV = mSliderLeftView.findViewById(R.id.end_date);
        final TextView applyBtn = mSliderLeftView.findViewById(R.id.apply);
        TextView backupBtn = mSliderLeftView.findViewById(R.id.backup_btn);
        ImageView reset = mSliderLeftView.findViewById(R.id.reset);
        startDateContainer = mSliderLeftView.findViewById(R.id.start_date_container);
        endDateContainer = mSliderLeftView.findViewById(R.id.end_date_container);

        mLast3Months = mSliderLeftView.findViewById(R.id.last3months_rb);
        mLast6Months = mSliderLeftView.findViewById(R.id.last6months_rb);
        mAllTime = mSliderLeftView.findViewById(R.id.allTime_rb);

        RxView.clicks(mSliderLeftView.findViewById(R.id.cancel)).subscribe(o -> {
            if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        View.OnClickListener mSDCalendarClickListener = view -> Util.showDatePickerDialog(ChartListActivity.this,mStartCal,mMinDate,mMaxDate,mStartDateChangeListener);
        View.OnClickListener mEDCalendarClickListener = view -> Util.showDatePickerDialog(ChartListActivity.this,mEndCal,mMinDate,mMaxDate,mEndDateChangeListener);

        backupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no transactions in range, only a toast is shown. Otherwise the
                // backup/export flow starts and the drawer closes.
                if (getExportTransactionCount() == 0) {
                    Toast.makeText(ChartListActivity.this, getString(R.string.no_transactions_exist), Toast.LENGTH_LONG).show();
                } else {
                    enableBackup();
                    if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    }
                }
            }
        });

        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply reloads with the current calendars. The subtitle becomes the short month
                // name when start and end fall on the same day. Otherwise it is both dates as day,
                // short month, apostrophe and two-digit year, joined by " - ".
                mIsDateFiltersOn = true;
                mToDataResetFlag = true;
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM''yy");
                if(Util.DateTimeUtil.isSameDay(mStartCal, mEndCal)) {
                    mSubTitle = mStartCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
                } else {
                    mSubTitle = simpleDateFormat.format(mStartCal.getTime()) + " - " + simpleDateFormat.format(mEndCal.getTime());
                }
                refreshView(false);
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works only after Apply. The calendars return to the launch range, resolved the
                // same way as in setup.
                if (mToDataResetFlag) {
                    if (mStartPoint == 0) {
                        mStartCal.setTimeInMillis(mDbHelper.getFirstTransactionDate().getTimeInMillis());
                    } else {
                        mStartCal.setTimeInMillis(mStartPoint);
                    }
                    if (mEndPoint != -1) {
                        mEndCal.setTimeInMillis(mEndPoint);
                    } else {
                        mEndCal.setTimeInMillis(System.currentTimeMillis());
                        Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                    }
                    mToDataResetFlag = false;
                    mIsDateFiltersOn = false;
                    refreshView(false);
                }
                mDrawerLayout.closeDrawer(Gravity.RIGHT);

            }
        });

        startDateContainer.setOnClickListener(mSDCalendarClickListener);
        endDateContainer.setOnClickListener(mEDCalendarClickListener);

        mLast3Months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three whole months: the start goes back two months to the first day of that
                // month, and the end goes to the last day of the current month. Labels update, but
                // the list reloads only on Apply.
                mStartCal.setTimeInMillis(System.currentTimeMillis());
                mEndCal.setTimeInMillis(System.currentTimeMillis());
                mStartCal.add(Calendar.MONTH,-2);
                Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
                Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
                mStartDateTV.setText(mStartCal.get(Calendar.DAY_OF_MONTH) + " "
                        + mStartCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " "
                        + mStartCal.get(Calendar.YEAR));
                mEndDateTV.setText(mEndCal.get(Calendar.DAY_OF_MONTH) + " "
                        + mEndCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " "
                        + mEndCal.get(Calendar.YEAR));
                if(startDateContainer.getTag() != null && (boolean)startDateContainer.getTag()) {
                    mSDCalendarClickListener.onClick(null);
                }
                if(endDateContainer.getTag() != null && (boolean) endDateContainer.getTag()) {
                    mEDCalendarClickListener.onClick(null);
                }
                Log.d(TAG," mStartCal " + mStartCal.getTime() + " mEndCal " + mEndCal.getTime());

            }
        });

        mLast6Months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Six whole months: the start moves back five months to that month's first day,
                // and the end moves to the last day of the current month.
                mStartCal.setTimeInMillis(System.currentTimeMillis());
                mEndCal.setTimeInMillis(System.currentTimeMillis());
                mStartCal.add(Calendar.MONTH,-5);
                Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
                Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
                mStartDateTV.setText(mStartCal.get(Calendar.DAY_OF_MONTH) + " "
                        + mStartCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " "
                        + mStartCal.get(Calendar.YEAR));
                mEndDateTV.setText(mEndCal.get(Calendar.DAY_OF_MONTH) + " "
                        + mEndCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " "
                        + mEndCal.get(Calendar.YEAR));

                if(startDateContainer.getTag() != null && (boolean)startDateContainer.getTag()) {
                    mSDCalendarClickListener.onClick(null);
                }
                if(endDateContainer.getTag() != null && (boolean) endDateContainer.getTag()) {
                    mEDCalendarClickListener.onClick(null);
                }

                Log.d(TAG," mStartCal " + mStartCal.getTime() + " mEndCal " + mEndCal.getTime());
            }
        });

        mAllTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces mStartCal with the calendar returned for the first transaction, rather
                // than copying into it, then runs to the end of the current month.
                mStartCal = mDbHelper.getFirstTransactionDate();
                mEndCal.setTimeInMillis(System.currentTimeMillis());
                Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
                Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
                Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
                Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
                mStartDateTV.setText(mStartCal.get(Calendar.DAY_OF_MONTH) + " "
                        + mStartCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " "
                        + mStartCal.get(Calendar.YEAR));
                mEndDateTV.setText(mEndCal.get(Calendar.DAY_OF_MONTH) + " "
                        + mEndCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " "
                        + mEndCal.get(Calendar.YEAR));

                if(startDateContainer.getTag() != null && (boolean)startDateContainer.getTag()) {
                    mSDCalendarClickListener.onClick(null);
                }
                if(endDateContainer.getTag() != null && (boolean) endDateContainer.getTag()) {
                    mEDCalendarClickListener.onClick(null);
                }

                Log.d(TAG," mStartCal " + mStartCal.getTime() + " mEndCal " + mEndCal.getTime());
            }
        });
    }

    private Calendar mMinDate;
    private Calendar mMaxDate;

    /**
     * Runs the same query as the Spends page, synchronously on the calling thread, and returns the
     * count. The list is fresh, so no placeholder rows are counted.
     */
    public int getExportTransactionCount() {

        ArrayList<ShortSms> transactions = null;
        int accountId [] = null;
        if (mAccountId != -1) {
            accountId = new int[] {mAccountId};
        }
        transactions = mDbHelper.getTransactions(accountId, mTxnType, mStartCal.getTime(), mEndCal.getTime(), false, null, mCategoryString, mTagString);
        return transactions.size();
    }

    private String getReportDate(Calendar calendar) {
        return mDateformat.format(calendar.getTime());
    }

    private String getDisplayDate(Calendar calendar) {
      return mDisplayDateFormat.format(calendar.getTime());
    }

    /**
     * Comma-joins the UUIDs of the linked accounts with no trailing comma, or returns "" when
     * there are none. Example: "a", "b", "c" give "a,b,c".
     */
    public String getMergedUUIDs() {
        String mergedUUIDs = "";
        if(mLinkedAccounts !=  null) {
            for (int i = 0; i < mLinkedAccounts.size(); i++) {
                if (i == 0) {
                    mergedUUIDs = mLinkedAccounts.get(i).getUuid();
                } else {
                    mergedUUIDs = mergedUUIDs + "," + mLinkedAccounts.get(i).getUuid();
                }
                Log.i(TAG, "MERGED ACCOUNT UUID " + mLinkedAccounts.get(i).getUuid());
                Log.i(TAG, "MERGED ACCOUNT Muuid " + mLinkedAccounts.get(i).getMUUID());
            }
        }
        return mergedUUIDs;
    }

    /**
     * Counts pending backup items (transactions, statements, SMS, events) and photos. With none
     * pending it goes straight to emailReportAPI; otherwise it shows the backup dialog. The
     * dialog's title and button depend on the resumed_user_from_login preference, which defaults
     * to true. The action button stores backup preferences and turns on and requests sync.
     */
    private void enableBackup() {
        long transactionBackupCount = WalnutApp.getInstance().getDbHelper().getTransactionBackupCount(false) +
                WalnutApp.getInstance().getDbHelper().getStatementBackupCount(false) +
                WalnutApp.getInstance().getDbHelper().getSmsBackupCount(false) +
                WalnutApp.getInstance().getDbHelper().getEventBackupCount(false);

        int photoCount = WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();
        Log.i(TAG, "pending " + transactionBackupCount + " photoCnt " + photoCount);

        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.backup_dialog, null);
        final Button closeBtn = dialogLayout.findViewById(R.id.close_btn);
        final TextView backuptitle = dialogLayout.findViewById(R.id.backup_title);
        final Button actionBtn = dialogLayout.findViewById(R.id.action_btn);
        final ProgressBar backupProgressbar = dialogLayout.findViewById(R.id.backup_progress_bar);
        final CheckBox photoBackupCheckBox = dialogLayout.findViewById(R.id.photo_backup_chcekbox);
        final LinearLayout enablePhotoBackupLL = dialogLayout.findViewById(R.id.enable_photo_backup_ll);
        final LinearLayout actionLL = dialogLayout.findViewById(R.id.action_ll);
        boolean resumedUserFromLogin = mSp.getBoolean(getResources().getString(R.string.resumed_user_from_login), true);
        if(resumedUserFromLogin) {
            backuptitle.setText("Backup Pending");
            actionBtn.setText("NEXT");
        } else {
            backuptitle.setText(getString(R.string.enable_backup_title));
            actionBtn.setText("ENABLE");
        }
        backuptitle.setTextColor(getResources().getColor(R.color.black_54));
        actionLL.setVisibility(View.VISIBLE);

        if(photoCount > 0) {
            enablePhotoBackupLL.setVisibility(View.VISIBLE);
        }

        String photoPreference = mSp.getString(getString(R.string.upload_photo_key), getString(R.string.upload_photo_default));
        if(photoPreference.equalsIgnoreCase(getString(R.string.upload_photo_on))) {
            photoBackupCheckBox.setChecked(true);
        }
        photoBackupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // The checkbox only records the photo backup choice in preferences.
                mSp.edit().putBoolean(ChartListActivity.this.getString(R.string.enable_photo_backup_key), isChecked).apply();

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Walnut_Dialog_Alert);
        builder.setView(dialogLayout);

        final AlertDialog mBackupDialog = builder.create();
        mBackupDialog.setCanceledOnTouchOutside(false);

        if (transactionBackupCount > 0 || photoCount > 0) {
            if (mBackupDialog != null) {
                mBackupDialog.show();
            }
        } else {
            emailReportAPI();
        }

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackupDialog != null) {
                    mBackupDialog.dismiss();
                }
            }
        });

        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackupDialog.dismiss();
                backuptitle.setText(
                        getString(R.string.we_are_enabling_your_email_backup));
                backuptitle.setTextColor(getResources().getColor(R.color.green_light));
                backupProgressbar.setVisibility(View.VISIBLE);
                actionLL.setVisibility(View.GONE);
                if (enablePhotoBackupLL.getVisibility() == View.VISIBLE) {
                    enablePhotoBackupLL.setVisibility(View.GONE);
                }
                mSp.edit().putBoolean(ChartListActivity.this.getString(R.string.backup_enabled), true).apply();
                mSp.edit().putBoolean(getResources().getString(R.string.resumed_user_from_login), true).apply();
                // Parent and merged account UUIDs are stored only for a single real account, not
                // for all accounts (type 0).
                if (mAccount != null && mAccount.getType() != 0) {
                    String mergedUUIDs = ChartListActivity.this.getMergedUUIDs();
                    mSp.edit().putString(ChartListActivity.this.getString(R.string.parent_account_uuid), mAccount.getUuid()).apply();
                    mSp.edit().putString(ChartListActivity.this.getString(R.string.merged_account_uuids), mergedUUIDs).apply();
                }

                // The backup range is stored in the dd-MM-yyyy report format from the current
                // calendars.
                mSp.edit().putString(ChartListActivity.this.getString(R.string.backup_start_date), ChartListActivity.this.getReportDate(mStartCal)).apply();
                mSp.edit().putString(ChartListActivity.this.getString(R.string.backup_end_date), ChartListActivity.this.getReportDate(mEndCal)).apply();
                mSp.edit().putString(ChartListActivity.this.getString(R.string.emailContact_key), "").apply();

                // Sync is switched on globally if it is off, before the sync is set up and
                // requested.
                if (!ContentResolver.getMasterSyncAutomatically()) {
                    ContentResolver.setMasterSyncAutomatically(true);
                }
                WalnutApp.setupSync(ChartListActivity.this);
                WalnutApp.requestSync(ChartListActivity.this);
            }
        });

    }

    private Snackbar mSnackbar;
    /**
     * Asks EmailExpensesApi to build a report for the current range, limited to this account and
     * its linked accounts when one real account is shown. Results arrive through the listener.
     * Progress stage 1 shows an open-ended snackbar. A later completion reuses it while it is
     * still shown: code 0 shows the started message with the saved account name, and code 1 shows
     * the error string from the bundle.
     */
    public void emailReportAPI() {

        if (getExportTransactionCount() == 0) {
            Toast.makeText(this, "There are no transactions present", Toast.LENGTH_LONG).show();
            return;
        }

        Report report = new Report();
        if(mAccount != null && mAccount.getType() != 0) {
            report.setTxnUUIDsList(getMergedUUIDs());
            report.setAccountUUID(mAccount.getUuid());
            Log.i(TAG, "PARENT ACCOUNT UUID " + mAccount.getUuid());
            Log.i(TAG, "PARENT ACCOUNT Muuid " + mAccount.getMUUID());
        }
        report.setStartDate(getReportDate(mStartCal));
        report.setEndDate(getReportDate(mEndCal));
        EmailExpensesApi.generateReport(this, report, new EmailExpensesApi.OnCompleteListener() {
            @Override
            public void OnComplete(int responseCode, Bundle data) {
                // Callbacks can arrive after the screen is closing, so they do nothing then.
                if(ChartListActivity.this.isFinishing()) {
                    return;
                }
                if (responseCode == 0) {

                    WalnutApp.getInstance().sendAppStatsHit("ExportReport", "", 1);

                    String email = mSp.getString("Pref-AccountName", null);
                    String exportStarted = getString(R.string.export_started) + " " + email + " shortly. Please check your spam folder";
                    if(mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.setText(exportStarted);
                        // A visible snackbar, such as the one from OnProgress, is reused by
                        // changing its text and duration instead of stacking a new one.
                        mSnackbar.setDuration(2000);
                        mSnackbar.show();
                    } else {
                        mSnackbar = Snackbar.make(
                                mDrawerLayout,
                                exportStarted,
                                2000);
                        mSnackbar.show();
                    }
                } else if (responseCode == 1) {
                    if (data != null) {
                        String errorMessage = data.getString("ErrorString");
                        if(mSnackbar != null && mSnackbar.isShown()) {
                            mSnackbar.setText(errorMessage);
                            mSnackbar.setDuration(Snackbar.LENGTH_LONG);
                            mSnackbar.show();
                        } else {
                            mSnackbar = Snackbar.make(
                                    mDrawerLayout,
                                    errorMessage,
                                    Snackbar.LENGTH_LONG);
                            mSnackbar.show();
                        }
                    }
                }
            }

            @Override
            public void OnProgress(int progress) {
                if (progress == 1) {
                    mSnackbar = Snackbar.make(mViewPager,
                            getString(R.string.accessing_gmail),
                            Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.show();

                }
            }
        });
    }
}
