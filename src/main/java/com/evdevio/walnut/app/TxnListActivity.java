/*
 * Shows the spending of one account, or of all accounts, for a chosen month, bill cycle or custom
 * range, and lets the user change that range, adjust the account's settings and export a report.
 * onCreate reads the launch extras or the saved state. setup resolves the range calendars, finds
 * the views, builds the Spends, Categories and Merchants pages and starts the month-tab build.
 * refreshView reloads spends on a worker thread and then computes category and merchant totals
 * from that list. mStartCal and mEndCal are the shared range: tabs, the filter drawer, the cycle
 * picker and Reset write them, and every query, child screen and report reads them. Results for
 * the caller are collected through setResultInfo and handed to setResult only in finish.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.evdevio.walnut.app.components.TabData;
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
 * The transactions of one account (or of all accounts) in a month or bill cycle, chosen from a
 * strip of month tabs, with Spends, Categories and Merchants tabs, the account's balance, a date
 * filter and report export in a drawer, and the account's settings.
 */
public class TxnListActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {
    /**
     * Used as the log tag throughout and as the screen name sent to the analytics tracker at the
     * end of onCreate.
     */
    static final String TAG = "TxnListActivity";

    /**
     * Set to true by the drawer's Apply button and back to false by selecting a month tab or by
     * Reset.
     */
    boolean mIsDateFiltersOn = false;
    /**
     * Set by Apply and cleared by Reset, so Reset only acts after Apply.
     */
    private boolean mToDataResetFlag = false;

    private WalnutApp mWalnutApp;
    /**
     * The application's shared database helper. Every query on this screen goes through it; setup,
     * refreshFilterView and the export count call it on the main thread, while the spends,
     * category and month-tab loads call it on worker threads.
     */
    DBHelper mDbHelper;
    /**
     * Default preferences. They hold bill cycle days under name-dash-pan keys, saved last card
     * digits, lock settings and the backup settings written by enableBackup.
     */
    SharedPreferences mSp;

    /**
     * Delivers the update, security-changed and hide-balance broadcasts to mWalnutReceiver;
     * registration happens in onCreate and removal in onDestroy.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * The launching intent's action, read in setup. onCreate checks it for LaunchSettings and
     * ShowExportReport only after setup has stored it.
     */
    private String mAction;

    /**
     * Currency format from the application, used for balances, the spend total, pie labels and,
     * wrapped in mGraphValueAmountFormatter, the month tab totals.
     */
    NumberFormat mNf;

    /**
     * When true, every amount in the balance header shows the security text and lock icon, just as
     * an unverified lock does. The hide-balance broadcast sets it; a 4506 result, or onStart
     * finding no device security, clears it.
     */
    boolean mForceHideBalance;

    private ArrayList<View> mViews = new ArrayList<>();
    /**
     * Handed to setResult in finish. It starts as RESULT_CANCELED with a null intent, and each
     * setResultInfo call replaces both values.
     */
    private int mResultCode;
    private Intent mResultIntent;

    /**
     * -1 means all accounts. A deep link handled in setup may replace the value read from the
     * extras or the saved state.
     */
    int mAccountId;
    /**
     * Null when the id is -1 or matches no account. The header, settings and backup paths all
     * branch on this.
     */
    Account mAccount;
    /**
     * Source of the balance lookup contacts; it is only read from mAccount, so it stays null
     * whenever mAccount is null.
     */
    AccountMiscInfo mAccountMiscInfo;
    /**
     * Accounts linked to mAccount. Their UUIDs are joined by getMergedUUIDs for the backup
     * preferences and the report.
     */
    private ArrayList<Account> mLinkedAccounts;
    /**
     * Passed to onNewDataAvailable when request 4448 returns OK; onNewDataAvailable takes its list
     * from the application instead of this argument.
     */
    private ArrayList<Account> mAccounts;

    /**
     * Launch range in milliseconds. Tabs and filters move mStartCal and mEndCal but never these,
     * so Reset, view mode 2 and the saved state can always return to what was launched.
     */
    private long mStartPoint;
    private long mEndPoint;

    /**
     * The active range. The spends query, the balance total, child screen launches and the report
     * all read it; tabs, pickers and quick ranges change it in place, while All Time and the cycle
     * picker replace the objects.
     */
    Calendar mStartCal;
    Calendar mEndCal;

    /**
     * Quick ranges in the drawer. Each one rewrites mStartCal and mEndCal at once, but the lists
     * reload only when Apply is pressed.
     */
    private RadioButton mLast3Months;
    private RadioButton mLast6Months;
    private RadioButton mAllTime;

    /**
     * Tap targets that open the date pickers. A Boolean true tag makes a quick range reopen that
     * picker with the new date.
     */
    private RelativeLayout startDateContainer;
    private RelativeLayout endDateContainer;

    /**
     * The dd-MM-yyyy form is used for backup and report dates; the display form writes the drawer
     * labels in refreshFilterView.
     */
    private SimpleDateFormat mDateformat;
    private SimpleDateFormat mDisplayDateFormat;
    private String datePattern = "dd-MM-yyyy";
    private String displayDatePattern = "dd MMMM yyyy";
    /**
     * Names the period, such as a month, a cycle or a custom range. It is shown in the title view
     * and passed as the subtitle to the child list screens.
     */
    private String mSubTitle;
    /**
     * Names the account or the list. It is shown in the smaller view under the title and in the
     * heading of the balance update dialog.
     */
    private String mTitle;
    private TextView mTitleView;
    private TextView mSubTitleView;
    private ImageView mIconView;
    private LinearLayout mActivityHeaderContainer;
    private LinearLayout mActivityHeader;
    private ImageView mBackBtn;
    private ImageView mFilterBtn;
    private ImageView mSettingsBtn;
    private ImageView mHideAccountBtn;
    private View mBackgroundView;
    /**
     * 140 dp in pixels, set in getSpendsView before any list can scroll. The header scroll
     * listener clamps the collapse with it.
     */
    private float dp140;
    /**
     * Stays 3 until setupAccount sets 1 or 2 for a single account.
     */
    private int mAccountExpenseState = NEITHER_EXPENSE_NOR_INCOME;
    private static final int NEITHER_EXPENSE_NOR_INCOME = 3;
    private static final int ACCOUNT_IS_INCOME = 2;
    private static final int ACCOUNT_IS_EXPENSE = 1;

    /**
     * Holds the right-side filter and export drawer. It is locked closed in setup, and the export
     * result snackbars use it as their anchor.
     */
    private DrawerLayout mDrawerLayout;
    private View mSliderLeftView;

    /**
     * Drawer date labels. refreshFilterView writes them with the display format; the pickers and
     * quick ranges write day, US month name and year text directly.
     */
    private TextView mStartDateTV;
    private TextView mEndDateTV;

    /**
     * The last date picked in either picker; both listeners copy it here before building the
     * calendar they compare.
     */
    private int mYear;
    private int mMonthOfYear;
    private int mDayOfMonth;

    /**
     * Set by setupAccount: grey for type 0, otherwise the colour of the account.
     */
    private int mColor;
    /**
     * Bank icon resource found from the trimmed, upper-cased account name and its type. Null when
     * there is no single account, which hides the icon view in refreshView.
     */
    private Integer mIconResId = null;

    /**
     * Index of the pager page shown first. It comes only from the intent, so a recreated activity
     * starts on page 0.
     */
    private int mTabPosition = 0;
    /**
     * Taken from the intent and cleared after the first completed refresh.
     */
    private boolean mSpendsGraphOpen = false;

    private boolean isTopLayoutAnimating = false;

    /**
     * Holder returned by CategoryView for the row last tapped. It is passed back on the next tap
     * and set to null once a category is chosen.
     */
    private NewTxnAdapterRecycler.TxnHolder mSelectedTxnholder;

    /**
     * Collects the subscriptions of the spends, category and month-tab loads.
     */
    private CompositeDisposable mDisposable;

    /**
     * 0 is the default. 1 keeps the passed range with no tab selected. 2 preselects the tab whose
     * bounds equal the passed range and skips the first refreshView; the month-tab build then
     * resets it to 0.
     */
    private int mViewMode = 0;

    /**
     * Lets another component take the back press first: doBack returns 1 when it has handled the
     * press.
     */
    public interface OnBackPressedListener {
        int doBack();
    }

    /**
     * When null, a back press always finishes the activity.
     */
    protected OnBackPressedListener onBackPressedListener;
    /**
     * Opens the transactions of one account (or of all accounts for -1) from startPoint; an
     * endPoint of -1 means the end of the current month. The title names the list (the account or
     * "All Spends") and the subtitle its period.
     */
    public static Intent launchIntent(Context context, int accountId, long startPoint, long endPoint,
                                      String title, String subTitle) {
        // These keys must match the ones read in onCreate and written in onSaveInstanceState, or a
        // launch and a recreation would disagree.
        Intent localIntent = new Intent(context, TxnListActivity.class);
        localIntent.putExtra("AccountID", accountId);
        localIntent.putExtra("StartPoint", startPoint);
        localIntent.putExtra("EndPoint", endPoint);
        localIntent.putExtra("Title", title);
        localIntent.putExtra("SubTitle", subTitle);
        return localIntent;
    }

    /**
     * Adds viewMode; a value of 2 preselects the month tab whose bounds equal StartPoint and
     * EndPoint.
     */
    public static Intent launchIntent(Context context, int accountId, long startPoint, long endPoint,
                                      String title, String subTitle, int viewMode) {
        // Builds the same six extras first, then adds viewMode on top.
        Intent localIntent = launchIntent(context, accountId, startPoint, endPoint, title, subTitle);
        localIntent.putExtra("viewMode", viewMode);
        return localIntent;
    }

    /**
     * Marks the intent so onCreate sets mSpendsGraphOpen; refreshView clears it after the first
     * completed load.
     */
    public static Intent setSpendGraphOpen(Intent intent) {
        intent.putExtra("SpendGraphOpen", true);
        return intent;
    }

    /**
     * Tab order is Spends, Categories, Merchants.
     */
    public static Intent setDefaultTabPosition(Intent intent, int position) {
        // Read only on a fresh launch, never from the saved state.
        intent.putExtra("DefaultTabPosition", position);
        return intent;
    }


    /**
     * Reads the launch state, builds the screen through setup and setUpFilterView, starts the
     * first load unless view mode is 2, then registers for broadcasts, acts on the launch action
     * and records the screen view.
     */
    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        Log.i(TAG, "---------- OnCreate-----------");
        setContentView(R.layout.activity_txn_list);
        mWalnutApp = WalnutApp.getInstance();
        mDbHelper = WalnutApp.getInstance().getDbHelper();
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        // Must exist before setup runs, because refreshMonthSelector adds its subscription to it.
        mDisposable = new CompositeDisposable();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mWalnutApp = WalnutApp.getInstance();

        // A fresh launch reads the intent extras; a recreation reads the saved state.
        // DefaultTabPosition and SpendGraphOpen come only from the intent, so after recreation the
        // tab falls back to 0.
        if(instanceState == null) {
            // -1 means no single account: queries get no account id array and the budget header is
            // used.
            mAccountId = getIntent().getIntExtra("AccountID", -1);
            // StartPoint 0 means from the first transaction; EndPoint -1 means the end of the
            // current month. Both are resolved in setup.
            mStartPoint = getIntent().getLongExtra("StartPoint", 0);
            mEndPoint = getIntent().getLongExtra("EndPoint", -1);
            mTitle = getIntent().getStringExtra("Title");
            mSubTitle = getIntent().getStringExtra("SubTitle");
            mTabPosition = getIntent().getIntExtra("DefaultTabPosition", 0);
            mSpendsGraphOpen = getIntent().getBooleanExtra("SpendGraphOpen", false);
            // viewMode is also saved in onSaveInstanceState, so a recreation keeps the same tab
            // preselection rule.
            mViewMode = getIntent().getIntExtra("viewMode", 0);
        } else {
            // onSaveInstanceState always writes these keys, so the defaults matter only for a
            // bundle saved without them.
            mAccountId = instanceState.getInt("AccountID");
            mStartPoint = instanceState.getLong("StartPoint", 0);
            mEndPoint = instanceState.getLong("EndPoint", -1);
            mTitle = instanceState.getString("Title");
            mSubTitle = instanceState.getString("SubTitle");
            mViewMode = instanceState.getInt("viewMode");
        }

        // From Lollipop on, the status bar is painted in the dark header colour; older versions
        // keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.cardview_dark_background));
        }

        // setup must run first: it finds the views and builds mStartCal and mEndCal, which
        // setUpFilterView and refreshView both use.
        setup();
        setUpFilterView();
        // With viewMode 2 the lists stay empty until a later refresh, such as the update
        // broadcast, a filter apply or a child screen's ReloadData result.
        if(mViewMode != 2) {
            refreshView(false);
        }

        // Registered here and unregistered in onDestroy. Covers data updates, security changes and
        // balance hiding.
        IntentFilter walnutFilter = TxnListActivity.makeWalnutUpdatesIntentFilter();
        walnutFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED");
        walnutFilter.addAction("walnut.app.WALNUT_HIDE_BALANCE");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, walnutFilter);

        // Stays RESULT_CANCELED with a null intent unless setResultInfo is called or the update
        // broadcast arrives.
        mResultCode = RESULT_CANCELED;

        // "LaunchSettings" opens the account settings at once; "ShowExportReport" opens the export
        // drawer once the screen is laid out.
        if (TextUtils.equals(mAction, "LaunchSettings") && mAccount != null && mAccount.getType() != 0) {
            // For a card this opens the bill cycle picker; any other account gets the hide-account
            // dialog.
            openAccountSettings();
        } else if (TextUtils.equals(mAction, "ShowExportReport")) {
            // Posted rather than called, so the drawer opens after the current layout pass instead
            // of during onCreate.
            mDrawerLayout.post(mOpenDrawerRunnable);
        }

        // Sends a screen view hit named after TAG to the application's tracker.
        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Resolves the range calendars, the formats, a deep-linked account and that account's data,
     * then finds the views, builds the three pages and starts the month-tab build. setUpFilterView
     * and refreshView both depend on the views and calendars set here, so this must run first.
     */
    private void setup() {
        // Fixed when setup runs. The month tabs stop at this month, so a screen kept open across a
        // month change keeps its old last tab until it is rebuilt.
        mNow = Calendar.getInstance();

        mStartCal = Calendar.getInstance();
        // StartPoint 0 falls back to the earliest transaction date in the database.
        if(mStartPoint == 0) {
            // Only the time value is copied, so mStartCal stays a separate object from the one the
            // database helper returns.
            Calendar c = mDbHelper.getFirstTransactionDate();
            mStartCal.setTimeInMillis(c.getTimeInMillis());
        } else {
            mStartCal.setTimeInMillis(mStartPoint);
        }

        mEndCal = Calendar.getInstance();
        // EndPoint -1 falls back to the end of the current month.
        if(mEndPoint != -1) {
            mEndCal.setTimeInMillis(mEndPoint);
        } else {
            Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
        }
        Log.d(TAG, "Setting endTime to " + mEndCal.getTime() + " mEndPoint " + mEndPoint);
        mDateformat = new SimpleDateFormat(this.datePattern);
        mDisplayDateFormat = new SimpleDateFormat(this.displayDatePattern);

        mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        // The short amount form used for each month tab's total.
        mGraphValueAmountFormatter = new GraphValueAmountFormatter(mNf);

        // getIntent returns the launching intent again after a recreation. The deep link is
        // therefore parsed again, and onCreate's LaunchSettings or ShowExportReport action runs
        // again each time.
        mAction = getIntent().getAction();
        String dataString = getIntent().getDataString();
        // Deep link handling. If the path contains "accountUUID", the last segment is looked up as
        // a UUID. Otherwise the last segment is matched, ignoring case and surrounding spaces,
        // against enabled accounts of types 1, 2, 3 or 17.
        if(TextUtils.equals(mAction, Intent.ACTION_VIEW) && dataString != null) {
            Uri data = Uri.parse(dataString);
            List<String> segments = data.getPathSegments();
            if(segments.size() != 0){
                if(segments.contains("accountUUID")) {
                    // Whatever comes before it, the last segment is used: a path of accountUUID
                    // followed by abc looks up abc.
                    String accountUUID = segments.get(segments.size() - 1);
                    Account account = mDbHelper.getAccountByUUID(accountUUID, true);
                    if(account != null) {
                        mAccountId = account.get_id();
                    }
                } else {
                    String accountName = segments.get(segments.size() - 1);
                    ArrayList<Account> accounts = mDbHelper.getEnabledAccounts();
                    // The loop does not stop at a match, so when several accounts share the name
                    // the last one wins.
                    for(Account account:accounts) {
                        int type = account.getType();
                        // The non-short-circuit | on booleans evaluates all four comparisons, but
                        // the result is the same as with ||.
                        if((type == 2 | type == 1 | type == 3 | type == 17) &&
                                accountName.equalsIgnoreCase(account.getName().trim())) {
                            mAccountId = account.get_id();
                        }
                    }
                }

            } else {
                // The toast appears only for an empty path. An unmatched name or UUID silently
                // keeps the id from the extras.
                Toast.makeText(this,"Account not found", Toast.LENGTH_SHORT).show();
            }
        }

        // mAccount is null when the id does not exist, including -1. Linked accounts, misc info
        // and the bank icon are then left unset.
        mAccount = mDbHelper.getAccountById(mAccountId);
        // Linked accounts, misc info and the icon are read only here. onNewDataAvailable replaces
        // mAccount later but leaves these unchanged.
        if(mAccount != null) {
            mLinkedAccounts = mDbHelper.getLinkedAccounts(mAccount.get_id());
            mAccountMiscInfo = mAccount.getMiscInfo();
            mIconResId = Util.getBankIconFromName(mAccount.getName().trim().toUpperCase(), mAccount.getType());
        }
        // Only type 3 accounts do anything in setAccountInfo.
        if(mAccount != null && mAccount.getType() != 0) {
            // With edit false, a saved cycle day is applied without a dialog, so at launch only a
            // card with no saved day opens the picker.
            setAccountInfo(mAccount, false);
        }

        Log.i(TAG,"mAccountId:"+mAccountId);
        Log.i(TAG,"mStartPoint:"+ mStartPoint);
        Log.i(TAG,"mEndPoint:"+ mEndPoint);

        // Filter Code
        mBackgroundView = findViewById(R.id.parent_layout);
        mDrawerLayout = findViewById(R.id.filter_drawer_layout);
        // Locked closed so the drawer opens only through the filter button, not by swiping.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mSliderLeftView = findViewById(R.id.filterlayout);
        mFilterBtn = findViewById(R.id.filter_imageview);
        // Toggles the right-side drawer. Since the drawer is locked closed, this button and the
        // ShowExportReport action are the only ways it opens.
        RxView.clicks(mFilterBtn).subscribe(o -> {
            if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
        mActivityHeaderContainer = findViewById(R.id.activityHeaderContainer);
        mActivityHeader = findViewById(R.id.activityHeader);

        // The pager's page list. refreshSpendsView removes and re-adds the Categories and
        // Merchants pages in it, always followed by notifyDataSetChanged.
        mTabViews = new ArrayList<>();
        mTabLayout = findViewById(R.id.tabs);
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));
        // Unselected tab text uses auto_primary and the selected tab white, matching the white
        // indicator.
        mTabLayout.setTabTextColors(ContextCompat.getColor(this,R.color.auto_primary), ContextCompat.getColor(this,R.color.white));
        mViewPager = findViewById(R.id.viewpager);
        // The adapter is built over mTabViews, and every later change to that list is followed by
        // notifyDataSetChanged.
        mPagerAdapter = new SimplePagerAdapter(mTabViews);
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });
        // Tab order is Spends, Categories, Merchants, and mTabPosition indexes into it.
        // getSpendsView needs mActivityHeader, found above.
        mTabViews.add(getSpendsView());
        mTabViews.add(getCategoriesView());
        mTabViews.add(getMerchantsView());
        mPagerAdapter.notifyDataSetChanged();
        // Shows the page given by DefaultTabPosition, which defaults to 0 for Spends.
        mViewPager.setCurrentItem(mTabPosition);

        mTitleView = findViewById(R.id.title);
        mSubTitleView = findViewById(R.id.sub_title);
        mIconView = findViewById(R.id.app_bar_icon);
        mBackBtn = findViewById(R.id.back_button);
        // The back arrow finishes, and finish applies the pending result.
        RxView.clicks(mBackBtn).subscribe(o -> finish());

        mSettingsBtn = findViewById(R.id.settings);
        mHideAccountBtn = findViewById(R.id.hide_account);
        // Settings and hiding apply to a single account other than cash (type 0).
        if (mAccount != null && mAccount.getType() != 0) {
            mSettingsBtn.setVisibility(View.VISIBLE);
            mHideAccountBtn.setVisibility(View.VISIBLE);
            // Open eye for an enabled account, crossed-out eye for a hidden one; the hide dialog
            // updates it after each toggle.
            mHideAccountBtn.setImageResource(mAccount.isEnabled() ? R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_off_white_24dp);
            RxView.clicks(mSettingsBtn).subscribe(o -> openAccountSettings());
            RxView.clicks(mHideAccountBtn).subscribe(o -> showHideAccountDialog(mHideAccountBtn));
        } else {
            mSettingsBtn.setVisibility(View.GONE);
            mHideAccountBtn.setVisibility(View.GONE);
        }

        mMonthSelectorTabLayout = findViewById(R.id.month_selector_tab_layout);
        // Any selection, including the one addTab makes while the tabs are rebuilt, rewrites the
        // range and reloads the lists.
        mMonthSelectorTabLayout.addOnTabSelectedListener(mTabSelectedListener);
        mMonthSelectorTabData = new ArrayList<>();
        // The tabs are built on the io scheduler, so they appear some time after setup has
        // returned.
        refreshMonthSelector();
    }

    /**
     * The title view shows mSubTitle and the subtitle view shows mTitle. The subtitle view's
     * visibility follows mSubTitle, not the text it displays.
     */
    private void refreshView(boolean scrollToTop) {
        mTitleView.setText(mSubTitle);
        mSubTitleView.setText(mTitle);
        mSubTitleView.setVisibility(mSubTitle != null ? View.VISIBLE : View.GONE);
        // Resource 0 clears the image when there is no bank icon.
        mIconView.setImageResource(mIconResId != null ? mIconResId : 0);
        mIconView.setVisibility(mIconResId != null ? View.VISIBLE : View.GONE);
        if(mIconResId != null) {
            // 5 dp of padding keeps the bank icon inside the white circle drawn behind it.
            int paddingDp = (int) Util.dpToPx(this, 5);
            mIconView.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
            // setBackground exists only from Jelly Bean on; older versions use the deprecated
            // setter with the same drawable.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mIconView.setBackground(getResources().getDrawable(R.drawable.white_circle));
            } else {
                mIconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle));
            }
        }


        Log.d(TAG,"StartCal "+mStartCal.getTimeInMillis()+" EndCal "+mEndCal.getTimeInMillis());

        // The header background is reset on every refresh, whichever header is in the container.
        mActivityHeaderContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.solid_action_bar));
        // Order matters: categories and merchants are computed from mSpends, so map starts them
        // only after spends have been stored. The final step runs once spends are ready and does
        // not wait for the category load. refreshFilterView then refreshes the filter labels.
        refreshSpendsView(scrollToTop)
                .map(integer -> refreshCategoriesMerchantView())
                .subscribe(observable -> {
                    // mSpendsGraphOpen is cleared here, so it applies only to the first completed
                    // load.
                    if(mSpendsGraphOpen) {
                        // The flag is only cleared here.
                        mSpendsGraphOpen = false;
                    }

                    // Also recomputes mMinDate and mMaxDate, which the date pickers need. A failed
                    // spends load skips this step, so the labels and bounds keep their previous
                    // values.
                    refreshFilterView();
                });
    }

    /**
     * dp140 is the furthest the shared header can be pushed up.
     */
    private View getSpendsView() {
        // Computed here because this page is built before any list can scroll, so the scroll
        // listener never sees an unset limit.
        dp140 = Util.dpToPx(this, 140);
        mSpendsView = getLayoutInflater().inflate(R.layout.linear_layout_spends_list, null);
        mSpendsRecycler = mSpendsView.findViewById(R.id.list_recycler_view);
        // This list object lives as long as the activity. Later loads clear and refill it in
        // place, so the adapter's reference stays valid.
        mSpends = new ArrayList<>();
        mSpendsAdapter = new NewTxnAdapterRecycler(this, mSpends, null, view -> {
            // Rows tagged with a TxnHolder open ShowTxnActivity with request 4449. A ReloadData
            // result from it refreshes this screen.
            if(view.getTag() != null && view.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
                startActivityForResult(ShowTxnActivity.launchIntent(TxnListActivity.this,
                        ((NewTxnAdapterRecycler.TxnHolder) view.getTag()).transaction.get_id()), 4449);
            }
        });
        mSpendsAdapter.setHeaderViewCreator(mSpendsEmptyHeaderViewCreator);
        mSpendsAdapter.setFooterViewCreator(mSpendsViewFooterCreator);
        mSpendsAdapter.setMonthNavFooterViewCreator(mSpendsViewMonthNavFooterCreator);
        // Tag chips and the category icon on a row are routed to listeners defined further down.
        mSpendsAdapter.setTagClickListener(mTagClickListener);
        mSpendsAdapter.setCategoryClickListener(mCategoryClickListener);
        mSpendsRecycler.setAdapter(mSpendsAdapter);
        // The balance header is shown only for an existing single account; otherwise the budget
        // header is used.
        if(mAccountId != -1 && mAccount != null) {
            mActivityHeader.removeAllViews();
            mActivityHeader.addView(mBalanceViewCreator.getView(mActivityHeader));
        } else {
            mActivityHeader.removeAllViews();
            mActivityHeader.addView(mBudgetViewCreator.getView(mActivityHeader));
        }
        mSpendsRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mSpendsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // One listener instance is shared by all three lists, so when a scroll ends it can tell
        // them apart by identity.
        mSpendsRecycler.addOnScrollListener(mHeaderViewScrollListener);
        mSpendsView.setTag("Spends");
        return mSpendsView;
    }

    /**
     * Queries transactions for the current account, types, category, tag and date filters on a new
     * thread. On the main thread it rebuilds mSpends with placeholder rows, shows or hides the
     * Categories and Merchants tabs, and emits 1. On error only the stack trace is printed and
     * nothing is emitted, so the rest of refreshView does not run.
     */
    private Observable<Integer> refreshSpendsView(boolean scrollToTop) {
        // Marks the load in progress; the main-thread step sets the status to ready.
        SPENDS_STATUS = SPENDS_LOADING;
        // A PublishSubject only delivers to subscribers that are present at emission. refreshView
        // subscribes on the main thread right after this returns, before the posted result can run
        // there.
        PublishSubject<Integer> subject = PublishSubject.create();
        mDisposable.add(Observable.fromCallable(() -> {
            int[] accountIds = null;
            if(mAccountId != -1) {
                accountIds = new int[] {mAccountId};
            }
            Log.d(TAG, "Reading Spends " + accountIds + " start point " + mStartCal.getTime()
                    + " end point " + mEndCal.getTime());
            ArrayList<ShortSms> transactions = mDbHelper.getTransactions(accountIds, null,
                    mStartCal.getTime(), mEndCal.getTime(), false, null);
            // Placeholder rows: 99 heads the list, 98 marks an empty list, 100 closes a non-empty one.
            Transaction listHeader = new Transaction(null, null, null);
            listHeader.setTxnType(99);
            // Inserted at index 0 so the header row comes before every transaction the query
            // returned.
            transactions.add(0, listHeader);
            return transactions;
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(list -> {
            Log.d(TAG, "got list of txns " + list.size());
            SPENDS_STATUS = SPENDS_READY;
            mSpends.clear();
            mSpends.addAll(list);
            // A size of 1 means the query returned nothing but the header row. The Categories and
            // Merchants tabs are then removed, leaving only Spends.
            if(list.size() <= 1) {
                mTabViews.remove(mCategoriesView);
                mTabViews.remove(mMerchantsView);
                // With no transactions the list ends as header 99, empty 98, then month navigation
                // 97; with two it is 99, both rows, 100, 97.
                Transaction noItems = new Transaction(null, null, null);
                noItems.setTxnType(98);
                mSpends.add(noItems);
                // The notify is needed for the pager to drop the two removed pages.
                mPagerAdapter.notifyDataSetChanged();
            } else {
                // Tabs come back after Spends in Categories, Merchants order. The contains checks
                // keep repeated refreshes from adding duplicates.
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
            // The month navigation row closes the list.
            Transaction monthNavFooter = new Transaction(null, null, null);
            monthNavFooter.setTxnType(97);
            mSpends.add(monthNavFooter);
            // The header refreshed follows mAccount, the same header getSpendsView put in the
            // container.
            if(mAccount != null) {
                // Forcing the redraw recomputes the spend total and balance for the new range;
                // without it the header keeps its previous values.
                mBalanceViewCreator.setForceRefresh();
                mBalanceViewCreator.refreshView();
            } else {
                mBudgetViewCreator.setForceRefresh();
                mBudgetViewCreator.refreshView();
            }
            mSpendsAdapter.notifyDataSetChanged();
            // Resets all three lists and the collapsing header to the top. The category and
            // merchant recyclers must already exist, which setup guarantees.
            if(scrollToTop) {
                mSpendsRecycler.scrollToPosition(0);
                mCategoriesRecycler.scrollToPosition(0);
                mMerchantsRecycler.scrollToPosition(0);
                mSpendsRecycler.resetScroll();
                mCategoriesRecycler.resetScroll();
                mMerchantsRecycler.resetScroll();
                // Both translations return to 0 together, so the background stays aligned behind
                // the header.
                mActivityHeaderContainer.setTranslationY(0);
                mBackgroundView.setTranslationY(0);
            }
            // Emits only after mSpends is updated, so the chained category and merchant load reads
            // the new list.
            subject.onNext(1);
        }, e -> e.printStackTrace()));
        // Returned before the query finishes; refreshView chains the category and merchant load
        // onto it.
        return subject;
    }

    private View getCategoriesView() {
        // Shares the list layout with the merchants page; each page gets its own empty-state icon
        // and text.
        mCategoriesView = getLayoutInflater().inflate(R.layout.linear_layout_list, null);
        mCategoryEmptyStateLL = mCategoriesView.findViewById(R.id.list_empty_state);
        mCategoryEmptyStateLL.setImage(R.drawable.ic_empty_categories);
        mCategoryEmptyStateLL.setMessage("No Categories!", false);
        mCategoriesRecycler = mCategoriesView.findViewById(R.id.list_recycler_view);
        mCategories = new ArrayList<>();
        // Opens the category's transactions for the current range with the period subtitle; a
        // ReloadData result for request 4528 refreshes this screen.
        mCategoriesAdapter = new CategoryAdapterRecycler(this, mCategories, view -> {
            CategoryAdapterRecycler.CategoryHolder holder = (CategoryAdapterRecycler.CategoryHolder) view.getTag();
            if(holder != null) {
                CategoryData categoryData = holder.categoryData;
                startActivityForResult(CategoryTxnListActivity.launchIntent(TxnListActivity.this,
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
        // The pie chart row inside this list is built and filled by mPieChartCreator.
        mCategoriesAdapter.setPieChartCreator(mPieChartCreator);
        mCategoriesView.setTag("Categories");
        return mCategoriesView;
    }

    /**
     * Builds category and merchant totals from mSpends on a new thread and swaps them into their
     * adapters on the main thread. It relies on refreshSpendsView having filled mSpends first. The
     * returned subject never emits.
     */
    private Observable<Integer> refreshCategoriesMerchantView() {
        CATEGORIES_STATUS = CATEGORIES_LOADING;
        MERCHANTS_STATUS = MERCHANTS_LOADING;
        PublishSubject<Integer> subject = PublishSubject.create();
        // Copied on the main thread before the work starts, so a later refresh clearing mSpends
        // cannot change the list being summed.
        ArrayList<ShortSms> spends = new ArrayList<>(mSpends);
        mDisposable.add(Observable.fromCallable(() -> {
            // Totals and counts are kept in parallel maps with the same keys; every put updates
            // both.
            HashMap<String, Double> categoryTotals = new HashMap<>();
            HashMap<String, Integer> categoryCounts = new HashMap<>();
            HashMap<String, Double> merchantTotals = new HashMap<>();
            HashMap<String, Integer> merchantCounts = new HashMap<>();
            Log.d(TAG, "Spends lenght " + spends.size());
            for(ShortSms sms : spends) {
                // Every row is cast to Transaction, including the placeholders, which are skipped
                // by type just below.
                Transaction transaction = (Transaction) sms;
                int txnType = transaction.getTxnType();
                // Skips the placeholder header, empty and footer rows added by refreshSpendsView.
                if(txnType == 99 || txnType == 100 || txnType == 98 || txnType == 97) {
                    continue;
                }
                // Types 3 and 15 stay out of categories even when isSpendType accepts them.
                if(Transaction.isSpendType(txnType) && txnType != 3 && txnType != 15) {
                    String category;
                    if(transaction.getTxnCategories() != null && !transaction.getTxnCategories().isEmpty()) {
                        category = transaction.getTxnCategories();
                    } else {
                        // A missing or empty category is grouped under the literal key "other".
                        category = "other";
                    }
                    // Because && binds tighter than ||, this reads as (expense and (expense
                    // account, or current account not an expense account)) or type 7. Type 7 is
                    // counted whatever the expense checks say.
                    if(transaction.isAnExpense() && (transaction.isExpenseAccount()
                            || mAccount != null && mAccount.isNotAnExpenseAccount())
                            || txnType == 7) {
                        // The first time a key is seen it stores the amount and a count of 1;
                        // later rows add to both. Example: 200 and 50 under one category give 250
                        // and 2.
                        if(categoryTotals.containsKey(category)) {
                            categoryTotals.put(category, categoryTotals.get(category) + transaction.getAmount());
                            categoryCounts.put(category, categoryCounts.get(category) + 1);
                        } else {
                            categoryTotals.put(category, transaction.getAmount());
                            categoryCounts.put(category, 1);
                        }
                    }
                }
                // Merchants need all four checks and have no type 7 exception, so a transaction
                // can count toward a category without counting toward a merchant.
                if(Transaction.isMerchantCardType(txnType) && transaction.isAnExpense()
                        && (transaction.isExpenseAccount()
                        || mAccount != null && mAccount.isNotAnExpenseAccount())
                        && transaction.hasPos()) {
                    // Merchants are grouped by the Util.toCamelCase form of getPlaceNameOrPos.
                    String merchantName = Util.toCamelCase(transaction.getPlaceNameOrPos());
                    // Example: two rows at the same place, 120 and 80, give one merchant with 200
                    // and a count of 2, provided their camel-case names match.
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
                // The fourth argument is the row type: 0 for a real category, 1 for the header
                // added below. The pie row is then set to 2 and the footer to 3.
                categoryDataList.add(new CategoryData(entry.getKey(), entry.getValue(),
                        categoryCounts.get(entry.getKey()), 0,
                        WalnutResourceFactory.getCategoryInfo(TxnListActivity.this, entry.getKey())));
            }
            // An entry whose name equals the R.string.other_category string sorts first. The rest
            // sort by total, highest first. Collections.sort is stable, so equal totals keep their
            // map order.
            Collections.sort(categoryDataList, (lhs, rhs) -> {
                if(TextUtils.equals(lhs.categoryName, getResources().getString(R.string.other_category))) {
                    return -1;
                }
                if(TextUtils.equals(rhs.categoryName, getResources().getString(R.string.other_category))) {
                    return 1;
                }
                // Exact double equality; totals that differ by any fraction are ordered by size.
                if(lhs.spendsTotal == rhs.spendsTotal) {
                    return 0;
                }
                // Example: totals 500, 1200 and 300 sort as 1200, 500, 300.
                return lhs.spendsTotal > rhs.spendsTotal ? -1 : 1;
            });

            ArrayList<MerchantData> merchantDataList = new ArrayList<>();
            for(Map.Entry<String, Double> entry : merchantTotals.entrySet()) {
                // The count comes from the parallel count map under the same key.
                MerchantData merchantData = new MerchantData(entry.getKey(), entry.getValue(),
                        merchantCounts.get(entry.getKey()));
                // Colour is seeded by the first code point as stored and the glyph by its
                // upper-case form. Both require a non-empty merchant name.
                merchantData.drawable = WalnutResourceFactory.getFilledEmojiDrawable(TxnListActivity.this,
                        WalnutResourceFactory.getRandomColor(TxnListActivity.this, entry.getKey().codePointAt(0)),
                        entry.getKey().toUpperCase().codePointAt(0));
                merchantDataList.add(merchantData);
            }
            // Descending by total, the same rule as categories but with no entry forced to the
            // front.
            Collections.sort(merchantDataList, (lhs, rhs) -> lhs.spendsTotal != rhs.spendsTotal
                    ? (lhs.spendsTotal > rhs.spendsTotal ? -1 : 1) : 0);

            // The merchant header is always at index 0, so a merchant list of size 1 means no
            // merchants.
            MerchantData merchantHeader = new MerchantData(null, 0.0, 0);
            // Type 1 marks the header row; the footer added on the main thread uses 2.
            merchantHeader.type = 1;
            merchantDataList.add(0, merchantHeader);
            // The category header is inserted only when categories exist, but the pie row is
            // always put in front. An empty result is [pie]; a full one is [pie, header,
            // categories...].
            if(categoryDataList.size() > 0) {
                categoryDataList.add(0, new CategoryData(null, 0.0, 0, 1, null));
            }
            CategoryData pieChartData = new CategoryData(null, 0.0, 0, 0, null);
            pieChartData.type = 2;
            categoryDataList.add(0, pieChartData);
            Log.d(TAG, "categoryData size " + categoryDataList.size() + " merchantData size " + merchantDataList.size());
            // Index 0 holds the categories and index 1 the merchants; the main-thread step reads
            // them in that order.
            return new ArrayList[] {categoryDataList, merchantDataList};
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(lists -> {
            // This step runs on the main thread, so the adapter lists are changed only there.
            CATEGORIES_STATUS = CATEGORIES_READY;
            mCategories.clear();
            mCategories.addAll(lists[0]);
            // Size 1 means only the pie row is present.
            if(mCategories.size() == 1) {
                mCategoryEmptyStateLL.setVisibility(View.VISIBLE);
            } else {
                mCategoryEmptyStateLL.setVisibility(View.GONE);
            }
            // The footer is appended after the emptiness check so it is not counted. Its type is 3
            // here, while the merchant footer uses 2.
            CategoryData categoryFooter = new CategoryData(null, 0.0, 0, 0, null);
            categoryFooter.type = 3;
            mCategories.add(categoryFooter);
            // Makes the next refreshPieChartView call rebuild the chart from the new categories
            // instead of returning early.
            mPieChartCreator.setForceRefresh();
            mCategoriesAdapter.notifyDataSetChanged();
            // y is how far the header is collapsed. Each attached list is scrolled to match it,
            // with the listener removed so the programmatic scroll does not move the header again.
            float y = -mActivityHeaderContainer.getTranslationY();
            // Lists not attached to the window are left as they are.
            if(mCategoriesRecycler.isAttachedToWindow()) {
                mCategoriesRecycler.removeOnScrollListener(mHeaderViewScrollListener);
                // Example: a header collapsed by 90 and a list scrolled to 30 move the list by 60.
                mCategoriesRecycler.scrollBy(0, (int) (y - mCategoriesRecycler.getVerticalScroll()));
                mCategoriesRecycler.addOnScrollListener(mHeaderViewScrollListener);
            }

            MERCHANTS_STATUS = MERCHANTS_READY;
            mMerchants.clear();
            mMerchants.addAll(lists[1]);
            // Size 1 means only the header row is present.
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

    private View getMerchantsView() {
        mMerchantsView = getLayoutInflater().inflate(R.layout.linear_layout_list, null);
        mMerchantsRecycler = mMerchantsView.findViewById(R.id.list_recycler_view);
        mMerchantEmptyStateLL = mMerchantsView.findViewById(R.id.list_empty_state);
        mMerchantEmptyStateLL.setImage(R.drawable.ic_empty_merchants);
        mMerchantEmptyStateLL.setMessage("No Merchants!", false);
        mMerchants = new ArrayList<>();
        // A merchant tap passes the account id, the range, the subtitle and the trimmed merchant
        // name, under request 4529.
        mMerchantsAdapter = new MerchantAdapterRecycler(this, mMerchants, view -> {
            MerchantAdapterRecycler.MerchantHolder holder = (MerchantAdapterRecycler.MerchantHolder) view.getTag();
            if(holder != null) {
                MerchantData merchantData = holder.merchantData;
                startActivityForResult(MerchantTxnListActivity.launchIntent(TxnListActivity.this, mAccountId,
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
     * Strip of period tabs above the lists; mTabSelectedListener reacts to its selections.
     */
    TabLayout mMonthSelectorTabLayout;
    /**
     * One entry per tab, oldest first. The month footer finds the neighbouring periods by their
     * index in this list.
     */
    ArrayList<TabData> mMonthSelectorTabData;
    /**
     * Created on the first getView of the month navigation creator and reused after that.
     */
    View mSpendViewMonthNavFooter;

    /**
     * Builds one tab per month, or per bill cycle for card accounts (type 3), from the first
     * transaction up to the current period, each with its spend total. The work runs on the io
     * scheduler and the tabs are swapped in on the main thread; adding the selected tab loads its
     * range through mTabSelectedListener.
     */
    private void refreshMonthSelector() {
        mDisposable.add(Observable.<ArrayList<TabData>>create(subscriber -> {
            // Scoped the same way as the spends query: one account, or null for all.
            int[] accountIds = mAccountId != -1 ? new int[]{mAccountId} : null;
            // Card accounts split tabs at the bill cycle day instead of at calendar month
            // boundaries.
            boolean isCard = mAccount != null && mAccount.getType() == 3;
            // Tabs start at the first transaction date, moved back to the start of its month or
            // cycle.
            Calendar minMonth = mDbHelper.getFirstTransactionDate();
            if (isCard) {
                Util.DateTimeUtil.setTimeToBeginningOfCycle(minMonth, mAccount.getBillCycleDay());
            } else {
                Util.DateTimeUtil.setTimeToBeginningOfMonth(minMonth);
            }
            ArrayList<TabData> monthTabs = new ArrayList<>();
            boolean isSelectedFlagSet = false;
            // One tab a period until the period of today, which is the last tab.
            while (true) {
                // Current means minMonth has the same calendar month and year as mNow.
                boolean isCurrent = minMonth.get(Calendar.MONTH) == mNow.get(Calendar.MONTH) &&
                        minMonth.get(Calendar.YEAR) == mNow.get(Calendar.YEAR);
                // The clones leave minMonth untouched, so it can step forward one month on each
                // pass.
                Calendar startCal = (Calendar) minMonth.clone();
                Calendar endCal = (Calendar) minMonth.clone();
                String title;
                if (isCard) {
                    Util.DateTimeUtil.setTimeToBeginningOfCycle(startCal, mAccount.getBillCycleDay());
                    Util.DateTimeUtil.setTimeToEndOfCycle(endCal, mAccount.getBillCycleDay());
                    // Card titles give the start day and month, then the end day and month; other
                    // accounts show only the month name.
                    title = startCal.get(Calendar.DATE) + " " + Util.DateTimeUtil.getMonthName(startCal) + " - "
                            + endCal.get(Calendar.DATE) + " " + Util.DateTimeUtil.getMonthName(endCal);
                } else {
                    Util.DateTimeUtil.setTimeToBeginningOfMonth(startCal);
                    Util.DateTimeUtil.setTimeToEndOfMonth(endCal);
                    title = Util.DateTimeUtil.getMonthName(startCal);
                }
                // One total query per tab on the io thread; the graph formatter shortens the
                // amount for the tab label.
                double totalAmount = mDbHelper.getTransactionsTotal(accountIds, null, startCal.getTime(), endCal.getTime());
                // Tabs and their custom views are created on the io thread; they are only added to
                // the layout later, on the main thread.
                TabLayout.Tab tab = mMonthSelectorTabLayout.newTab();
                TabData tabData = new TabData(title, mGraphValueAmountFormatter.getFormattedValue((float) totalAmount),
                        startCal.getTimeInMillis(), endCal.getTimeInMillis(), tab);
                // View mode 2 preselects the period passed in through the launch intent; view mode 1
                // keeps the passed range (no tab selected); otherwise the current period is selected.
                if (mViewMode == 2 && startCal.getTimeInMillis() == mStartPoint && endCal.getTimeInMillis() == mEndPoint) {
                    tabData.selected = true;
                    isSelectedFlagSet = true;
                } else {
                    // Example: with tabs January to March during March, view mode 0 selects March;
                    // view mode 2 with a February range selects February, and the flag then keeps
                    // March unselected.
                    tabData.selected = isCurrent && !isSelectedFlagSet && mViewMode != 1;
                }
                tab.setCustomView(tabData.getTabView(TxnListActivity.this, mMonthSelectorTabLayout));
                monthTabs.add(tabData);
                // The after check ends the loop if the start lies past today, which would
                // otherwise never reach the current month.
                if (isCurrent || minMonth.after(mNow)) {
                    break;
                }
                // Steps to the next period; the clones at the top of the loop recompute its exact
                // start and end.
                minMonth.add(Calendar.MONTH, 1);
            }
            subscriber.onNext(monthTabs);
            subscriber.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // View mode 2 applies only once; later rebuilds select the current period.
                    if (mViewMode == 2) {
                        mViewMode = 0;
                    }
                    // The tab data is replaced only on the main thread, where the footer and the
                    // tab listener read it.
                    mMonthSelectorTabData.clear();
                    mMonthSelectorTabData.addAll(result);
                    // Adding a tab with its selected flag set fires onTabSelected, which applies
                    // that tab's range and reloads the lists.
                    mMonthSelectorTabLayout.removeAllTabs();
                    for (TabData tabData : mMonthSelectorTabData) {
                        mMonthSelectorTabLayout.addTab(tabData.tab, tabData.selected);
                    }
                    mMonthSelectorTabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollToSelectedTabListener(TxnListActivity.this));
                }, throwable -> throwable.printStackTrace()));
    }

    /**
     * Applies a tab's stored range and title, clears the custom-filter flag and reloads with all
     * lists scrolled to the top. Tabs whose custom view has no TabData holder tag are ignored.
     */
    private TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getCustomView() != null && tab.getCustomView().getTag() instanceof TabData.TabViewHolder) {
                TabData tabData = ((TabData.TabViewHolder) tab.getCustomView().getTag()).tabData;
                mStartCal.setTimeInMillis(tabData.startTime);
                mEndCal.setTimeInMillis(tabData.endTime);
                mSubTitle = tabData.title;
                mIsDateFiltersOn = false;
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
     * Month navigation footer with links to the tabs before and after the selected month.
     */
    private NewTxnAdapterRecycler.FooterViewCreator mSpendsViewMonthNavFooterCreator = new NewTxnAdapterRecycler.FooterViewCreator() {

        // Views of the month footer, found on the first getView and reused by refreshView.
        private LinearLayout mPrevMonthContainer, mNextMonthContainer;
        private TextView mPrevMonth, mNextMonth;

        @Override
        public View getView(ViewGroup footer) {
            // The footer view is kept on the activity. It is inflated and its click handlers
            // subscribed only on the first call, and later calls return the same view.
            if(mSpendViewMonthNavFooter == null) {
                mSpendViewMonthNavFooter = getLayoutInflater().inflate(R.layout.spend_fragment_month_navigation, footer, false);
                mPrevMonthContainer = mSpendViewMonthNavFooter.findViewById(R.id.left);
                mNextMonthContainer = mSpendViewMonthNavFooter.findViewById(R.id.right);
                mPrevMonth = mSpendViewMonthNavFooter.findViewById(R.id.left_txt);
                mNextMonth = mSpendViewMonthNavFooter.findViewById(R.id.right_txt);

                RxView.clicks(mPrevMonthContainer).subscribe(o -> {
                    // The tag holds the neighbouring tab's start time as a Long. A missing or non-Long
                    // tag makes the click a no-op, as does finding no tab with that start time.
                    if (mPrevMonth.getTag() != null && mPrevMonth.getTag() instanceof Long) {
                        long prevTabTime = (long) mPrevMonth.getTag();
                        if (mMonthSelectorTabData != null) {
                            for (TabData tabData : mMonthSelectorTabData) {
                                if (tabData.startTime == prevTabTime) {
                                    // Selecting the tab fires mTabSelectedListener, which loads
                                    // that period.
                                    tabData.tab.select();
                                    break;
                                }
                            }
                        }
                    }
                });

                // Same lookup as the previous-month button, using the next tab's start time.
                RxView.clicks(mNextMonthContainer).subscribe(o -> {
                    if (mNextMonth.getTag() != null && mNextMonth.getTag() instanceof Long) {
                        long nextTabTime = (long) mNextMonth.getTag();
                        if (mMonthSelectorTabData != null) {
                            for (TabData tabData : mMonthSelectorTabData) {
                                if (tabData.startTime == nextTabTime) {
                                    tabData.tab.select();
                                    break;
                                }
                            }
                        }
                    }
                });
            }
            return mSpendViewMonthNavFooter;
        }

        @Override
        public void refreshView() {
            // Expects getView to have run, since it uses the footer and the views cached there. The
            // active tab is the one whose start time equals mStartCal exactly. If none matches, the
            // footer is hidden.
            TabData activeTabData = null;
            if(mMonthSelectorTabData!=null) {
                for (TabData tabData : mMonthSelectorTabData) {
                    if (tabData.startTime == mStartCal.getTimeInMillis()) {
                        activeTabData = tabData;
                        break;
                    }
                }
            }
            if(activeTabData!=null) {
                mSpendViewMonthNavFooter.setVisibility(View.VISIBLE);
                int activeTabDataPos = mMonthSelectorTabData.indexOf(activeTabData);
                // Example: with three tabs and the active one at index 0, only the next link shows. At
                // index 2, only the previous link shows.
                if(activeTabDataPos>0) {
                    mPrevMonthContainer.setVisibility(View.VISIBLE);
                    mPrevMonth.setText(mMonthSelectorTabData.get(activeTabDataPos - 1).title);
                    mPrevMonth.setTag(mMonthSelectorTabData.get(activeTabDataPos - 1).startTime);
                } else
                    mPrevMonthContainer.setVisibility(View.GONE);

                if(activeTabDataPos<mMonthSelectorTabData.size() - 1) {
                    mNextMonthContainer.setVisibility(View.VISIBLE);
                    mNextMonth.setText(mMonthSelectorTabData.get(activeTabDataPos + 1).title);
                    mNextMonth.setTag(mMonthSelectorTabData.get(activeTabDataPos + 1).startTime);
                } else
                    mNextMonthContainer.setVisibility(View.GONE);

                // With neither link visible the shadow background is removed.
                if (mPrevMonthContainer.getVisibility() == View.GONE && mNextMonthContainer.getVisibility() == View.GONE) {
                    // Resource 0 removes the shadow background.
                    mSpendViewMonthNavFooter.setBackgroundResource(0);
                } else {
                    mSpendViewMonthNavFooter.setBackgroundResource(R.drawable.txn_floating_bar_shadow);
                }
            } else {
                mSpendViewMonthNavFooter.setVisibility(View.GONE);
            }
        }
    };


    /**
     * A tag tap comes either from a tag chip holder or from a view tagged with the tag text. Both
     * open the tag's transactions for the current range, titled with a leading # and subtitled
     * with the short month name of mStartCal, under request 4532.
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
                startActivityForResult(TagTxnListActivity.launchIntent(TxnListActivity.this,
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
     * Header for the spends list: it inflates a light progress bar view, and refreshView only
     * invalidates it and requests a new layout.
     */
    private NewTxnAdapterRecycler.HeaderViewCreator mSpendsEmptyHeaderViewCreator = new NewTxnAdapterRecycler.HeaderViewCreator() {
        private View mView;
        @Override
        public View getView(ViewGroup parent) {
            mView = LayoutInflater.from(TxnListActivity.this).inflate(R.layout.progressbar_light, parent, false);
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
     * A spacer under the spends list, created at 0 height; refreshView resizes it so a short list
     * still fills the page.
     */
    private NewTxnAdapterRecycler.FooterViewCreator mSpendsViewFooterCreator = new NewTxnAdapterRecycler.FooterViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            // A new view is made on every getView call and stored on the activity, so refreshView
            // always sizes the newest one.
            mSpendViewFooter = new View(TxnListActivity.this);
            mSpendViewFooter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) Util.dpToPx(TxnListActivity.this,0)));
            mSpendViewFooter.setBackgroundColor(getResources().getColor(R.color.white));
            return mSpendViewFooter;
        }

        // Footer height is the pager height minus attached transaction rows minus the tab bar,
        // with 48 dp used while the tabs are unmeasured. Example: pager 1200, rows 700, tabs 144
        // gives 356. Only attached children are counted.
        @Override
        public void refreshView() {
            int heightFactor = 0;
            for(int i=0;i<mSpendsRecycler.getChildCount();i++) {
                if(mSpendsRecycler.getChildAt(i).getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
                    heightFactor += mSpendsRecycler.getChildAt(i).getHeight();
                }
            }

            // A negative result means the visible rows already fill the page.
            int footerHeight = Math.round(mViewPager.getHeight() - heightFactor - (mTabLayout.getHeight() != 0 ? mTabLayout.getHeight() : Util.dpToPx(TxnListActivity.this,48)));
            mSpendViewFooter.getLayoutParams().height = footerHeight;
            mSpendViewFooter.setBackgroundColor(getResources().getColor(R.color.white));
            mSpendViewFooter.requestLayout();
        }
    };
    private float mTransY = 0;
    private View mSpendViewFooter;
    private View mSpendsView;
    private ScrollRecyclerView mSpendsRecycler;
    /**
     * Rows of the spends page, placeholder types 97 to 100 included.
     */
    ArrayList<ShortSms> mSpends;
    private NewTxnAdapterRecycler mSpendsAdapter;

    /**
     * Moves the header container and the background together, clamped between 0 and -dp140. The
     * offset is taken from the header's translation rather than the list's, so all three tabs
     * share one collapse state. Example with dp140 at 140 px: header at -100 and dy 60 gives 160,
     * clamped to -140; dy -120 gives -20, clamped to 0.
     */
    private RecyclerView.OnScrollListener mHeaderViewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A positive dy moves the content up, which collapses the header further.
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

            // When one list stops, the other two attached lists are scrolled until their
            // getVerticalScroll() equals the header collapse y. Example: y 140 and an offset of 40
            // scrolls by 100. The listener is removed around each scrollBy so the synthetic scroll
            // neither moves the header nor starts another sync.
            if(state == RecyclerView.SCROLL_STATE_IDLE) {
                float y = -mActivityHeaderContainer.getTranslationY();
                // The list that stopped is left alone; only the other two are moved.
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
     * Header used when there is no single account. Its layout has no data, so refreshView and
     * setForceRefresh have nothing to do.
     */
    private NewTxnAdapterRecycler.HeaderViewCreator mBudgetViewCreator = new NewTxnAdapterRecycler.HeaderViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            return LayoutInflater.from(TxnListActivity.this).inflate(R.layout.budget_header_layout,parent,false);
        }

        @Override
        public void refreshView() {

        }

        @Override
        public void setForceRefresh() {

        }
    };
    /**
     * Builds and fills the balance header above the transaction list. refreshView repaints it only
     * while a refresh is pending.
     */
    private NewTxnAdapterRecycler.HeaderViewCreator mBalanceViewCreator = new NewTxnAdapterRecycler.HeaderViewCreator() {
        // Views of the balance header, found in getView and repainted in refreshView.
        private LinearLayout mBalanceContainer;
        private LinearLayout mCreditContainer;
        private TextView mBalanceText;
        private TextView mCreditAvailableText;
        private TextView mBalanceTitle;
        private ImageView mChangeCycleDate;

        // Inside this creator the name refers to the spend total text, not the activity's list of
        // spends.
        private TextView mSpends;
        private ImageView mBalanceLock;
        private ImageView mCreditAvailableLock;

        private LinearLayout mRefreshBalance;
        private TextView mRefreshText;
        private TextView mBalanceTime;

        // Null until getView runs; refreshView returns early until then.
        private View mBalanceView;

        /**
         * Starts true so the first refreshView after getView paints. refreshView clears it, and only
         * setForceRefresh sets it again.
         */
        private boolean redraw = true;

        @Override
        public void setForceRefresh() {
            redraw = true;
        }

        @Override
        public View getView(ViewGroup header) {
            // attachToRoot is false because the view is returned to the adapter, which places it.
            mBalanceView = LayoutInflater.from(TxnListActivity.this).inflate(R.layout.new_accounts_row, header, false);

            mSpends = mBalanceView.findViewById(R.id.spending_amount);
            mBalanceContainer = mBalanceView.findViewById(R.id.balance_container);
            mCreditContainer = mBalanceView.findViewById(R.id.credit_container);
            mBalanceTitle = mBalanceView.findViewById(R.id.balance_name);
            mBalanceText = mBalanceView.findViewById(R.id.balance_amount);
            mCreditAvailableText = mBalanceView.findViewById(R.id.credit_amount);
            mChangeCycleDate = mBalanceView.findViewById(R.id.change_cycle_date);
            mBalanceLock = mBalanceView.findViewById(R.id.balance_lock);
            mCreditAvailableLock = mBalanceView.findViewById(R.id.credit_available_lock);

            mRefreshBalance = mBalanceView.findViewById(R.id.txt_refresh_balance);
            mRefreshText = mBalanceView.findViewById(R.id.refresh_bal_text);
            mBalanceTime = mBalanceView.findViewById(R.id.balance_time);
            // A tap opens the balance update dialog, or starts verification first when the balance
            // is locked.
            mRefreshBalance.setOnClickListener(mRefreshBalanceClickListener);

            Log.d(TxnListActivity.TAG, "Misc info " + mAccountMiscInfo);

            // The refresh control is shown only when misc info has balance info for this account type.
            // This is the same test as hasMiscInfo.
            if (mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null) {
                mRefreshBalance.setVisibility(View.VISIBLE);
            }

            // Balance is locked: ask for device verification unless one is already pending
            mBalanceText.setOnClickListener(v -> {
                // State 3 is written before the verify screen starts, so further taps while it is
                // still 3 do nothing instead of opening a second screen. If the lock type is not 1, or
                // the verified state is 2, the tap only shows an info dialog.
                if (Lock.getLockType(TxnListActivity.this, mSp) == 1 && Lock.getInstance(TxnListActivity.this).getLockVerified() != 2) {
                    if (Lock.getInstance(TxnListActivity.this).getLockVerified() != 3) {
                        Lock.getInstance(TxnListActivity.this).setLockVerified(3);
                        Intent verifySecurityIntent = Lock.getVerifySecuritySetupIntent(TxnListActivity.this, getString(R.string.show_balance));
                        // onActivityResult handles 4506: it clears mForceHideBalance and sets the
                        // verified state to 1 or 2.
                        startActivityForResult(verifySecurityIntent, 4506);
                    }
                } else {
                    showInfoDialog(getString(R.string.unlock_security_settings));
                }
            });
            // Same gate as the balance field, so tapping either hidden amount starts the same
            // verification.
            mCreditAvailableText.setOnClickListener(v -> {
                if (Lock.getLockType(TxnListActivity.this, mSp) == 1 && Lock.getInstance(TxnListActivity.this).getLockVerified() != 2) {
                    if (Lock.getInstance(TxnListActivity.this).getLockVerified() != 3) {
                        Lock.getInstance(TxnListActivity.this).setLockVerified(3);
                        Intent verifySecurityIntent = Lock.getVerifySecuritySetupIntent(TxnListActivity.this, getString(R.string.show_balance));
                        startActivityForResult(verifySecurityIntent, 4506);
                    }
                } else {
                    showInfoDialog(getString(R.string.unlock_security_settings));
                }
            });

            // Account type 3 is a credit card
            if (mAccount.getType() == 3) {
                // Only this type can change its cycle date. Other types hide the control and use the
                // plain "Balance" title.
                RxView.clicks(mChangeCycleDate).subscribe(o -> setAccountInfo(mAccount, true));
            } else {
                mChangeCycleDate.setVisibility(View.GONE);
                mBalanceTitle.setText("Balance");
            }

            return mBalanceView;
        }

        @Override
        public void refreshView() {
            if (!redraw) return;
            // Checked before the flag is cleared, so a call made before getView keeps the redraw
            // pending.
            if (mBalanceView == null) return;

            // Cleared before painting, so later data changes show only after another setForceRefresh.
            redraw = false;

            boolean dataOutOfDate = false;

            if (mAccount.getType() == 3) {
                // For type 3 the data counts as stale only when both balance and outstanding are out
                // of date. One current value is enough.
                dataOutOfDate = !mAccount.isBalUptoDate() && !mAccount.isOutbalUptoDate();
            } else {
                dataOutOfDate = !mAccount.isBalUptoDate();
            }

            // Chooses between the two refresh texts according to whether the data is out of date.
            mRefreshText.setText(getResources().getString(dataOutOfDate ? R.string.balanceRefreshText_url_needed : R.string.balanceRefreshText));

            // A local array holding at most this account's id, separate from the activity's
            // account list.
            int[] mAccounts = null;
            boolean mIsAdvancedSearchActive = false;

            // -1 means no single account, so totals span all accounts (null list) with the
            // advanced-search flag off. Otherwise only this account id is summed.
            if (mAccountId != -1) {
                mAccounts = new int[]{mAccountId};
                mIsAdvancedSearchActive = true;
            }

            // Runs on the main thread each time the header repaints.
            double mSpendAmountWithoutUnapprovedAndHiddenTxn = mDbHelper.getTransactionsTotal(mAccounts, null, mStartCal.getTime(), mEndCal.getTime(), mIsAdvancedSearchActive);

            mSpends.setText(mNf.format(mSpendAmountWithoutUnapprovedAndHiddenTxn));

            // Without balance info only the spend total changes; the balance and credit sections
            // keep the visibility they already had.
            AccountBalance accountBalance = mAccount.getBalanceInfo();
            if(accountBalance!=null) {

                mBalanceContainer.setVisibility(View.VISIBLE);

                if (mAccount.getType() == 3) {
                    mCreditContainer.setVisibility(View.VISIBLE);
                    // Reset on every refresh because the refresh-prompt branch below shrinks it to 18
                    // and the view is reused.
                    mBalanceText.setTextSize(24);
                    // Example: balance 50000 and outstanding 12000 puts 50000 in the credit field
                    // here; the block below then titles the main field Outstanding with 12000.
                    // Balance 50000 with outstanding 0 gives Available Credit 50000 and hides the
                    // credit section.
                    if (accountBalance.getBalance() != 0.0) {
                        long daysDiffSyncDateonBalance = 0;
                        Date currentDate = Calendar.getInstance().getTime();
                        if (accountBalance.getBalSyncDate() != null)
                            daysDiffSyncDateonBalance = (com.evdevio.walnut.app.components.Util.DateTimeUtil.daysBetween(currentDate, accountBalance.getBalSyncDate()));

                        // We have an outstanding balance
                        if (accountBalance.getOutstandingBalance() != 0.0) {
                            // Lock type 1 with a verified state other than 2 masks the amount;
                            // this is the same gate the tap handlers on the amounts use.
                            if (Lock.getLockType(TxnListActivity.this, mSp) == 1 && Lock.getInstance(TxnListActivity.this).getLockVerified() != 2) {
                                mCreditAvailableText.setText(getString(R.string.security_settings_enabled));
                                mCreditAvailableLock.setVisibility(View.VISIBLE);
                            } else if (mForceHideBalance) {
                                mCreditAvailableText.setText(getString(R.string.security_settings_enabled));
                                mCreditAvailableLock.setVisibility(View.VISIBLE);
                            } else {
                                mCreditAvailableText.setText(mNf.format(accountBalance.getBalance()));
                                mCreditAvailableLock.setVisibility(View.GONE);
                            }
                        } else {
                            mBalanceTitle.setText("Available Credit");
                            if (Lock.getLockType(TxnListActivity.this, mSp) == 1 && Lock.getInstance(TxnListActivity.this).getLockVerified() != 2) {
                                mBalanceText.setText(getString(R.string.security_settings_enabled));
                                mBalanceLock.setVisibility(View.VISIBLE);
                            } else if (mForceHideBalance) {
                                mBalanceText.setText(getString(R.string.security_settings_enabled));
                                mBalanceLock.setVisibility(View.VISIBLE);
                            } else {
                                mBalanceText.setText(mNf.format(accountBalance.getBalance()));
                                mBalanceLock.setVisibility(View.GONE);
                            }

                            mCreditContainer.setVisibility(View.GONE);
                        }
                    } else if (accountBalance.getOutstandingBalance() == 0.0 && hasMiscInfo()) {

                        // Reached when balance and outstanding are both zero but a balance lookup is
                        // possible. The credit field then offers a refresh unless amounts are hidden.
                        if (Lock.getLockType(TxnListActivity.this, mSp) == 1 && Lock.getInstance(TxnListActivity.this).getLockVerified() != 2) {
                            mCreditAvailableText.setText(getString(R.string.security_settings_enabled));
                            mCreditAvailableLock.setVisibility(View.VISIBLE);
                        } else if (mForceHideBalance) {
                            mCreditAvailableText.setText(getString(R.string.security_settings_enabled));
                            mCreditAvailableLock.setVisibility(View.VISIBLE);
                        } else {
                            mCreditAvailableText.setText(getResources().getString(R.string.refresh_balance));
                            mCreditAvailableLock.setVisibility(View.GONE);
                        }
                    } else {
                        // Zero balance and no way to fetch one, so the credit section is dropped.
                        mCreditContainer.setVisibility(View.GONE);
                    }

                    // Runs after the block above and overwrites the title and main amount set there. A
                    // non-zero outstanding therefore always ends up as the "Outstanding" headline.
                    if (accountBalance.getOutstandingBalance() != 0.0) {
                        long daysDiffSyncDateonOutstandingBalance = 0;
                        Date currentDate = Calendar.getInstance().getTime();
                        if (accountBalance.getOutbalSyncdate() != null)
                            daysDiffSyncDateonOutstandingBalance = (com.evdevio.walnut.app.components.Util.DateTimeUtil.daysBetween(currentDate, accountBalance.getOutbalSyncdate()));
                        mBalanceTitle.setText("Outstanding");

                        if (Lock.getLockType(TxnListActivity.this, mSp) == 1 && Lock.getInstance(TxnListActivity.this).getLockVerified() != 2) {
                            mBalanceText.setText(getString(R.string.security_settings_enabled));
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else if (mForceHideBalance) {
                            mBalanceText.setText(getString(R.string.security_settings_enabled));
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else {
                            mBalanceText.setText(mNf.format(accountBalance.getOutstandingBalance()));
                            mBalanceLock.setVisibility(View.GONE);
                        }

                    } else {
                        // No outstanding amount, so the main field shows available credit. If the
                        // balance is also zero it shows a smaller refresh prompt instead.
                        mCreditContainer.setVisibility(View.GONE);
                        mBalanceTitle.setText("Available Credit");

                        if (Lock.getLockType(TxnListActivity.this, mSp) == 1 && Lock.getInstance(TxnListActivity.this).getLockVerified() != 2) {
                            mBalanceText.setText(getString(R.string.security_settings_enabled));
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else if (mForceHideBalance) {
                            mBalanceText.setText(getString(R.string.security_settings_enabled));
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else {
                            if (accountBalance.getBalance() != 0.0) {
                                mBalanceText.setText(mNf.format(accountBalance.getBalance()));
                            } else {
                                mBalanceText.setTextSize(18);
                                mBalanceText.setText(getResources().getString(R.string.refresh_balance));
                            }
                            mBalanceLock.setVisibility(View.GONE);
                        }


                    }

                    // The cycle day is stored in preferences under name-dash-pan, e.g. name "Card" and
                    // pan "1234" give the key "Card-1234". A value of -1 means none is saved yet, so
                    // the change-cycle-date control is offered.
                    String accountCharacterization = mAccount.getName() + "-" + mAccount.getPan();
                    int accountDay = mSp.getInt(accountCharacterization, -1);
                    if (accountDay == -1) {
                        mChangeCycleDate.setVisibility(View.VISIBLE);
                    } else {
                        mChangeCycleDate.setVisibility(View.GONE);
                    }
                } else {
                    // Other account types show the balance if it is non-zero. Otherwise they show a
                    // refresh prompt when the balance can be fetched, or hide the balance section
                    // entirely.
                    if (accountBalance.getBalance() != 0.0) {
                        if (Lock.getLockType(TxnListActivity.this, mSp) == 1 && Lock.getInstance(TxnListActivity.this).getLockVerified() != 2) {
                            mBalanceText.setText(getString(R.string.security_settings_enabled));
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else if (mForceHideBalance) {
                            mBalanceText.setText(getString(R.string.security_settings_enabled));
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else {
                            mBalanceText.setText(mNf.format(accountBalance.getBalance()));
                            mBalanceLock.setVisibility(View.GONE);
                        }

                    } else if (hasMiscInfo()) {
                        if (Lock.getLockType(TxnListActivity.this, mSp) == 1 && Lock.getInstance(TxnListActivity.this).getLockVerified() != 2) {
                            mBalanceText.setText(getString(R.string.security_settings_enabled));
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else if (mForceHideBalance) {
                            mBalanceText.setText(getString(R.string.security_settings_enabled));
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else {
                            mBalanceText.setTextSize(18);
                            mBalanceText.setText(getResources().getString(R.string.refresh_balance));
                            mBalanceLock.setVisibility(View.GONE);
                        }
                    } else {
                        // Hides the whole balance section; the next refresh that finds balance
                        // info makes it visible again.
                        mBalanceContainer.setVisibility(View.GONE);
                    }
                }
                // Both checks may pass, and the outstanding sync date is applied second so it wins.
                // When neither passes, the timestamp keeps its earlier visibility and text.
                if(accountBalance.getBalance() != 0.0 && accountBalance.getBalSyncDate()!=null) {
                    mBalanceTime.setVisibility(View.VISIBLE);
                    int resId = R.string.balance_as_of;
                    String message = getResources().getString(resId, AccountBalance.getBalanceDateFormat(accountBalance.getBalSyncDate()));
                    mBalanceTime.setText(message);
                }
                if(accountBalance.getOutstandingBalance() != 0.0 && accountBalance.getOutbalSyncdate()!=null) {
                    mBalanceTime.setVisibility(View.VISIBLE);
                    String message = getResources().getString(R.string.balance_as_of, AccountBalance.getBalanceDateFormat(accountBalance.getOutbalSyncdate()));
                    mBalanceTime.setText(message);
                }
            }
        }

        /**
         * True only when misc info exists and has balance info for this account's type.
         */
        private boolean hasMiscInfo() {
            return mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null;
        }
    };


    /**
     * Null until the categories adapter asks for its footer.
     */
    private View mCategoryViewFooter;

    /**
     * Builds the pie chart row of the categories page and fills it from mCategories; the chart is
     * rebuilt only after setForceRefresh.
     */
    private CategoryAdapterRecycler.PieChartCreator mPieChartCreator = new CategoryAdapterRecycler.PieChartCreator() {
        private View mView;
        // Starts true so the first fill happens without a forced refresh.
        private boolean redraw = true;
        @Override
        public View getPieChartView(ViewGroup parent) {
            mView = LayoutInflater.from(TxnListActivity.this).inflate(R.layout.linear_layout_pie_chart, parent, false);

            // Stored on the activity, where getViewType and animateChart recognise it.
            mPieChart = mView.findViewById(R.id.pie_chart);
            mPieChart.setMinimumHeight(Math.round(Util.dpToPx(TxnListActivity.this, 200)));
            mPieChart.setBackgroundColor(ContextCompat.getColor(TxnListActivity.this,R.color.white));
            // The chart starts fully transparent and, below, not clickable. animateChart fades it
            // in and enables clicks once data is set.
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
            // A slice tap opens that category's transactions.
            mPieChart.setOnChartValueSelectedListener(new CategoryChartClickListener());

            return mView;
        }

        @Override
        public void setForceRefresh() {
            redraw = true;
        }

        @Override
        public void refreshPieChartView() {
            // Redraws only once per setForceRefresh; further calls before the next data load do
            // nothing.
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
            // Only type 0 rows are real categories, so the pie row, header and footer stay out of
            // the total.
            for(CategoryData data:mCategories) {
                if (data.type == 0) {
                    sumSpends += data.spendsTotal;
                    hasSpends = true;
                }
            }

            if (!hasSpends) {
                // With no categories the chart is hidden, and the footer is not resized.
                mPieChart.setVisibility(View.GONE);
            } else {
                PercentFormatter percentFormatter = new PercentFormatter();
                for(CategoryData data:mCategories) {
                    // Rows with a zero or negative total get no slice. This also drops the pie and
                    // footer placeholders, which carry 0.0.
                    if (data.type == 1 || data.spendsTotal <= 0) {
                        continue;
                    }
                    // The label holds the rounded amount, so 1249.6 is formatted as 1250.
                    labels.add(mNf.format(Math.round(data.spendsTotal)));
                    String category = WalnutApp.getCategoryName(TxnListActivity.this, data.categoryName);
                    // Names longer than 15 characters are cut to their first 14. A 20-character
                    // name keeps 14; a 15-character name stays whole.
                    category = category.length() > 15 ? category.substring(0,14) : category;
                    // The percentage uses the unrounded total: 250 out of 1000 shows 25 through
                    // PercentFormatter.
                    legendLables.add(category + " " + percentFormatter.getFormattedValue((float) ((data.spendsTotal/sumSpends) * 100.0)));
                    // The value is the rounded amount and the x index is the slice position. The
                    // category name carried as data is what CategoryChartClickListener opens.
                    entries.add(new Entry(Math.round(data.spendsTotal), entries.size(), data.categoryName));
                    int colorResId = WalnutResourceFactory.getCategoryColor(TxnListActivity.this, data.categoryName);
                    colors.add(CategoryInfo.getCategoryPieColor(TxnListActivity.this, colorResId));
                }

                // After this call each entry's drawn value is a percentage of the total rather
                // than an amount.
                ArrayList<Entry> e = normalizeEntryValues(entries, (float) sumSpends);

                Legend legend = mPieChart.getLegend();
                legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
                // mCategories.size() includes the pie, header and footer rows. 10 categories make
                // 13 rows and so get text size 8.
                legend.setTextSize(mCategories.size() > 12 ? 8f : mCategories.size() > 10 ? 10f : 11f);
                legend.setTextColor(ContextCompat.getColor(TxnListActivity.this,R.color.black_87));
                legend.setForm(Legend.LegendForm.CIRCLE);
                // Smaller circles for longer lists, using the same 12-row threshold as the text
                // size.
                legend.setFormSize(mCategories.size() > 12 ? 8f : 10f);
                // Legend entries and colours are paired by index, since both lists were filled in
                // the same loop.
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
                // No values are drawn on the slices; the legend carries the percentages.
                data.setDrawValues(false);
                mPieChart.setData(data);
                // Clears any earlier slice highlight before the redraw.
                mPieChart.highlightValues(null);
                mPieChart.invalidate();
                mPieChart.notifyDataSetChanged();
                // Fades the chart in and makes it clickable; it was created transparent and not
                // clickable.
                animateChart(mPieChart);
                // The footer is resized after the chart data is set, since the graph row's height
                // counts toward the footer.
                mCategoryViewFooterCreator.refreshView();
            }
        }
    };
    /**
     * Null until the pie row is created; getViewType compares views against it.
     */
    private PieChart mPieChart;

    /**
     * Spends load state: 0 before any load, 1 while the query runs, 2 once mSpends is filled.
     */
    private static final int SPENDS_NOT_LOADED = 0;
    private static final int SPENDS_LOADING = 1;
    private static final int SPENDS_READY = 2;
    private int SPENDS_STATUS = SPENDS_NOT_LOADED;

    private View mCategoriesView;
    private ScrollRecyclerView mCategoriesRecycler;
    private ArrayList<CategoryData> mCategories;
    private CategoryAdapterRecycler mCategoriesAdapter;
    /**
     * Built in setup from mNf; used for the month tab totals.
     */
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
     * The same progress header as the spends list, used by the merchants list.
     */
    private MerchantAdapterRecycler.HeaderViewCreator mMerchantsEmptyHeaderViewCreator = new MerchantAdapterRecycler.HeaderViewCreator() {
        private View mView;
        @Override
        public View getView(ViewGroup parent) {
            mView = LayoutInflater.from(TxnListActivity.this).inflate(R.layout.progressbar_light, parent, false);
            return mView;
        }

        @Override
        public void refreshView() {
            mView.invalidate();
            mView.requestLayout();
        }
    };

    /**
     * Opens the category picker overlay on the tapped row, passing the previously selected holder
     * and keeping the returned one. After a choice the category is saved and the whole screen
     * reloads once the overlay animation ends.
     */
    private View.OnClickListener mCategoryClickListener = view -> {
        // Only transaction rows carry a TxnHolder tag; taps on other views are ignored.
        if(view.getTag() == null || !(view.getTag() instanceof NewTxnAdapterRecycler.TxnHolder)) {
            return;
        }

        mSelectedTxnholder = CategoryView.forNewTxnAdapterRecycler_TxnHolder(TxnListActivity.this,
                (NewTxnAdapterRecycler.TxnHolder) view.getTag(),
                mSelectedTxnholder,
                newCategoryView -> {
                    mSelectedTxnholder = null;
                    // The chosen category view's parent carries the row's TxnHolder as its tag.
                    NewTxnAdapterRecycler.TxnHolder txnHolder = (NewTxnAdapterRecycler.TxnHolder) ((View) newCategoryView.getParent()).getTag();
                    // The new category is saved before the overlay closes; the reload waits for
                    // the close animation.
                    CategoryView.updateCategory(TxnListActivity.this, txnHolder.transaction, newCategoryView);
                    CategoryView.animateCategoryOverlay(txnHolder.mCategoryScrollView, txnHolder.mParentLL, txnHolder.catImg, false, () -> refreshView(false));
                },
                () -> refreshView(false));

    };

    /**
     * Spacer for the merchants list, sized like the spends spacer but counting only merchant rows.
     */
    private MerchantAdapterRecycler.FooterViewCreator mMerchantViewFooterCreator = new MerchantAdapterRecycler.FooterViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            Log.d("asd","getView called ");
            mMerchantViewFooter = new View(TxnListActivity.this);
            mMerchantViewFooter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) Util.dpToPx(TxnListActivity.this,0)));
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

            // The same sizing as the spends footer, but with no 48 dp fallback for an unmeasured
            // tab bar.
            int footerHeight = Math.round(mViewPager.getHeight() - heightFactor - mTabLayout.getHeight());
            mMerchantViewFooter.getLayoutParams().height = footerHeight;
            mMerchantViewFooter.requestLayout();
        }
    };

    /**
     * Spacer for the categories list. The pie chart calls refreshView after drawing, which is why
     * it guards against a footer that does not exist yet.
     */
    private CategoryAdapterRecycler.FooterViewCreator mCategoryViewFooterCreator = new CategoryAdapterRecycler.FooterViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            mCategoryViewFooter = new View(TxnListActivity.this);
            mCategoryViewFooter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) Util.dpToPx(TxnListActivity.this,0)));
            mCategoryViewFooter.setBackgroundColor(getResources().getColor(R.color.white));
            return mCategoryViewFooter;
        }

        @Override
        public void refreshView() {
            // Needed because the pie chart refresh can call this before the footer view has been
            // created.
            if(mCategoryViewFooter == null || mCategoryViewFooter.getLayoutParams() == null) {
                return;
            }

            int heightFactor = 0;
            for(int i=0;i<mCategoriesRecycler.getChildCount();i++) {
                // The graph row counts toward the height as well as category rows.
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
            mView = LayoutInflater.from(TxnListActivity.this).inflate(R.layout.progressbar_light, parent, false);
            return mView;
        }

        @Override
        public void refreshView() {
            mView.invalidate();
            mView.requestLayout();
        }
    };

    /**
     * Returns false only for [98] or [99, 98], the form refreshSpendsView builds for an empty
     * result. An empty list before the first load returns true.
     */
    final boolean hasSpends() {
        return !((mSpends.size() == 1 && mSpends.get(0) instanceof Transaction && ((Transaction) mSpends.get(0)).getTxnType() == 98) ||
                (mSpends.size() == 2 && mSpends.get(1) instanceof  Transaction &&  ((Transaction) mSpends.get(1)).getTxnType() == 98));
    }

    @Override
    public void onStart() {
        Log.i(TAG, "---------- onStart -----------");
        super.onStart();

        // If device security is gone while the balance is force-hidden, the balance is shown
        // again.
        if(!Lock.doesDeviceHaveSecuritySetup(this) && mForceHideBalance) {
            mForceHideBalance = false;
            if(mAccount != null) {
                mBalanceViewCreator.setForceRefresh();
                mBalanceViewCreator.refreshView();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "---------- OnResume -----------");
    }

    /**
     * Request codes: 4448 account data, 4449 transaction detail, 4528 category list (row or pie
     * slice), 4529 merchant list, 4506 lock verification. The tag list's 4532 result is not
     * handled here.
     */
    @Override
    protected void onActivityResult(int reqstCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + reqstCode);
        // Reload results are stored with setResultInfo, so they reach the caller only when this
        // screen finishes.
        switch (reqstCode) {
            case 4448:
                if (resultCode == RESULT_OK) {
                    //load the data
                    onNewDataAvailable(mAccounts);

                    // The caller is asked to reload once this screen closes.
                    Intent localIntent = new Intent();
                    localIntent.setAction("ReloadData");
                    setResultInfo(localIntent, RESULT_OK);
                }
                break;

            case 4449:
            case 4528:
            case 4529:
                // A ReloadData result from a child list refreshes this screen and is passed up to
                // the caller.
                if(resultCode == RESULT_OK) {
                    if(TextUtils.equals(data.getAction(), "ReloadData")) {
                        refreshView(false);
                        // Passing the action to the constructor sets it just as setAction does in
                        // the other cases.
                        Intent localIntent = new Intent("ReloadData");
                        setResultInfo(localIntent, RESULT_OK);
                    }
                }
                break;

            case 4506:
                mForceHideBalance = false;
                // Cancel sets verified state 1 and OK sets 2, the state the balance header treats
                // as verified. mForceHideBalance is cleared in both cases.
                if (resultCode == RESULT_CANCELED) {
                    // Lock not verified, but we want to continue anyways.
                    Lock.getInstance(this).setLockVerified(1);
                } else if (resultCode == RESULT_OK) {
                    Lock.getInstance(this).setLockVerified(2);
                    // A successful verification also asks the caller to reload.
                    Intent localIntent = new Intent();
                    localIntent.setAction("ReloadData");
                    setResultInfo(localIntent, RESULT_OK);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the launch range, not the filter calendars. After recreation the range returns to
        // the launch one and applied filters are lost.
        outState.putInt("AccountID", mAccountId);
        outState.putLong("StartPoint", mStartPoint);
        outState.putLong("EndPoint", mEndPoint);
        outState.putString("Title", mTitle);
        outState.putString("SubTitle", mSubTitle);
        outState.putInt("viewMode", mViewMode);

    }

    @Override
    public void finish() {
        // The result is applied here, so the last setResultInfo call before finishing wins.
        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();
        // Matches the registration in onCreate.
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        mViews.clear();
    }

    /**
     * Handles three local broadcasts: a data update reloads the lists and marks a reload result, a
     * security change repaints the balance header, and hide-balance switches the masking of
     * amounts.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mWalnutReceiver : " + intent.getAction());
            if("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                // Any data update also asks the caller to reload when this screen finishes.
                mResultIntent = new Intent();
                mResultIntent.setAction("ReloadData");
                mResultCode = RESULT_OK;
                refreshView(false);
            } else if ("walnut.app.WALNUT_SECURITY_CHANGED".equals(intent.getAction())) {
                // Other lock types ignore the security-changed broadcast.
                if (Lock.getLockType(context, mSp) == 1) {
                    // Delays the refresh by 500ms so the balance view is redrawn with the new lock state.
                    mBackBtn.postDelayed(new Runnable() {
                        public void run() {
                            // The delayed task checks isFinishing because the activity may be
                            // closing by the time it runs.
                            if(!TxnListActivity.this.isFinishing() && mAccount != null) {
                                mBalanceViewCreator.setForceRefresh();
                                mBalanceViewCreator.refreshView();
                            }
                        }
                    }, 500);
                    // Shows the balance update dialog that mRefreshBalanceClickListener deferred,
                    // once verification has reached state 2.
                    if(mShowAccountBalanceUpdateDialog && Lock.getInstance(context).getLockVerified() == 2) {
                        showAccountBalanceUpdateDialog();
                    }
                 }
            } else if("walnut.app.WALNUT_HIDE_BALANCE".equals(intent.getAction())) {
                // A missing extra counts as hiding the balance.
                mForceHideBalance = intent.getBooleanExtra("HideBalance", true);
                if(mAccount != null) {
                    mBalanceViewCreator.setForceRefresh();
                    mBalanceViewCreator.refreshView();
                }
            }
        }
    };

    /**
     * Other actions are added to this filter in onCreate before registering.
     */
    public static IntentFilter makeWalnutUpdatesIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");
        return intentFilter;
    }

    /**
     * Stores the result for finish; a later call replaces an earlier one.
     */
    public void setResultInfo(Intent intent, int resultCode) {
        mResultCode = resultCode;
        mResultIntent = intent;
    }

    @Override
    public void onBackPressed() {
        // A listener returning 1 consumes the back press; any other value, or no listener,
        // finishes the activity.
        if (onBackPressedListener == null || onBackPressedListener.doBack() != 1) {
            // The isFinishing check stops a second finish when back arrives while the screen is
            // already closing.
            if(!this.isFinishing()) {
                finish();
            }
        } else {
            Log.i(TAG, "Back handled by Fragment!!");
        }
    }

    /**
     * Type 0 is shown in grey as all accounts. Other types take the account colour and an income
     * or expense state from isNotAnExpenseAccount.
     */
    private void setupAccount(boolean init) {
        if(mAccount.getType() == 0) {
            mColor = getResources().getColor(R.color.akhi_grey);
            String mAllAccountName = getString(R.string.all_accounts);
            mTitle = mAllAccountName;
        } else {
            mColor = WalnutResourceFactory.getAccountColor(this, mAccount);
            // The PAN suffix is added unless the display PAN is empty or "unknown".
            mTitle = mAccount.getDisplayName() + ((TextUtils.isEmpty(mAccount.getDisplayPan()) || "unknown".equalsIgnoreCase(mAccount.getDisplayPan())) ? "" : " - " + mAccount.getDisplayPan());

            if (mAccount.isNotAnExpenseAccount()) {
                mAccountExpenseState = ACCOUNT_IS_INCOME;
            } else {
                mAccountExpenseState = ACCOUNT_IS_EXPENSE;
            }
        }
    }
    /**
     * Requires mAccount to be non-null. Types 11 to 13 take the refreshed instance
     * unconditionally; other types take it only if type and name are unchanged. The cycle month
     * map is carried over from the old instance.
     */
    @Override
    public void onNewDataAvailable(ArrayList<Account> accounts) {
        Log.i(TAG, "******** onNewDataAvailable -----------");
        ArrayList<Account> newAccounts = mWalnutApp.getAccounts();
        for(Account s:newAccounts) {
            // Matching is by id. When the app's list holds no match, mAccount keeps the old
            // instance.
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
        // Recomputes title, colour and expense state from the account, which may have been
        // replaced; the title view changes only on the next refreshView.
        setupAccount(false);

        if(mAccount.getType() == 3) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // The bill cycle day is stored under "name-pan", with -1 meaning never set.
            // getCardInfo writes it.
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
     * The same test as the balance header's own hasMiscInfo.
     */
    private boolean hasMiscInfo() {
        return (mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null);
    }

    /**
     * The balance text is used when balance misc info exists for the account type; otherwise the
     * card text is used.
     */
    final void showInfoDialog(String title) {
        boolean hasCardInfo = mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null;
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.Theme_Walnut_Dialog_Alert);
        b.setTitle(title);

        b.setMessage(hasCardInfo ? R.string.balance_info_text : R.string.card_info_text);

        // No buttons are added; the user closes the dialog with back or by tapping outside it.
        b.show();
    }

    /**
     * Only the pie chart maps to CATEGORY_CHART; every other view maps to NONE.
     */
    private Constants.ViewType getViewType(View v) {
        Constants.ViewType viewType = Constants.ViewType.NONE;
        if (v.equals(mPieChart)) {
            viewType = Constants.ViewType.CATEGORY_CHART;
        }
        return viewType;
    }

    /**
     * Only the category pie chart gets the Y animation. Any view passed here is faded in, shown
     * and made clickable.
     */
    private void animateChart(View v) {

        Constants.ViewType viewType = getViewType(v);
        if (viewType == Constants.ViewType.CATEGORY_CHART) {
            mPieChart.animateY(Constants.PIE_CHART_ANIM_DURATION, Constants.EasingOptionPie);
        }
        // The alpha goes over 100 ms from the 0 the chart was given when it was created.
        v.animate().alpha(1f).setDuration(100);
        v.setVisibility(View.VISIBLE);
        v.setClickable(true);

    }

    /**
     * The slice's data is the category name, which opens CategoryTxnListActivity with the current
     * range and request 4528.
     */
    private class CategoryChartClickListener implements OnChartValueSelectedListener {

        @Override
        public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
            // Records an analytics hit before opening the category.
            WalnutApp.getInstance().sendAppStatsHit("AccountviewPiechartClicked", "", 1);
            // The entry's data was set to the category name when the slice was built.
            String category = e.getData().toString();
            Intent intent = CategoryTxnListActivity.launchIntent(TxnListActivity.this, mStartCal.getTimeInMillis(), mEndCal.getTimeInMillis(), mSubTitle, category);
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
     * Only card accounts (type 3) have bill cycle settings.
     */
    final void setAccountInfo(Account account, boolean edit) {
        if(account.getType() == 3) {
            getCardInfo(account, edit);
        }
    }
    /**
     * Cards open their bill cycle setting; other accounts the choice to hide them.
     */
    private void openAccountSettings() {
        if (mAccount.getType() == 3) {
            setAccountInfo(mAccount, true);
        } else {
            showHideAccountDialog(mHideAccountBtn);
        }
    }

    /**
     * Hiding disables the account and its transactions, and asks first; showing it again applies
     * at once. The icon follows the new state.
     */
    private void showHideAccountDialog(final ImageView hideAccountIV) {
        // Shared by the confirm button and the direct call below, so hiding and showing run the
        // same steps.
        DialogInterface.OnClickListener toggleListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Flipped first because both database updates and the icon below read the new value.
                mAccount.setEnabled(!mAccount.isEnabled());

                String subquery = mDbHelper.getHierarchicalChildAccountIdQuery(new int[]{mAccount.get_id()}, false);

                // Accounts and transactions use the same subquery so their enabled flags stay in step.
                mDbHelper.updateAccountsEnableState(subquery, mAccount.isEnabled());
                mDbHelper.updateTransactionAccountEnabled(subquery, mAccount.isEnabled());

                hideAccountIV.setImageResource(mAccount.isEnabled() ?R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_off_white_24dp);
                Toast.makeText(TxnListActivity.this,getString(R.string.changes_saved),Toast.LENGTH_SHORT).show();
                WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(TxnListActivity.this));

                // Returns a ReloadData result with RESULT_OK so the calling screen can reload.
                Intent data = new Intent();
                data.setAction("ReloadData");
                setResultInfo(data, Activity.RESULT_OK);
            }
        };
        if (mAccount.isEnabled()) {
            new AlertDialog.Builder(this, R.style.Theme_Walnut_Dialog_Alert)
                    .setTitle(R.string.hide_account)
                    .setMessage(getString(R.string.txn_list_hide_account_message, mAccount.getDisplayName()))
                    .setPositiveButton(R.string.yes, toggleListener)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        /**
                         * Does nothing, so choosing this button leaves the account and the screen unchanged.
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            // Showing a hidden account skips the dialog; the dialog argument can be null because
            // the listener does not read it.
            toggleListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Posted from onCreate for the ShowExportReport action.
     */
    private Runnable mOpenDrawerRunnable = new Runnable() {

        @Override
        public void run() {
            // Opens the drawer on the right edge whenever this task runs.
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        }
    };


    /**
     * -1 means no bill cycle day is saved. The listener parameter in getCardInfo shadows this
     * field, hence the TxnListActivity.this prefix there.
     */
    int billCycleDate = 1;
    private long selectedMonth;

    /**
     * Uses the day saved under "name-pan" when present and not editing. Otherwise a picker dialog
     * lets the user choose it.
     */
    private void getCardInfo(Account detailAccount, boolean edit) {
        // The same name-dash-pan key the balance header and onNewDataAvailable read.
        String savedName = detailAccount.getName() + "-" +detailAccount.getPan();
        int billCycleDay = mSp.getInt(savedName, -1);
        // Index of the bill entry used for the default: the first one.
        final int id = 0;

        if(billCycleDay != -1 && !edit) {
            mAccount.setBillCycleDay(billCycleDay);
        } else {
            // -1 here means no saved day; a default is worked out below.
            billCycleDate = billCycleDay;
            final Dialog dialog = new Dialog(TxnListActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.card_settings);

            if(billCycleDate == -1) {
                Calendar newCal = Calendar.getInstance();
                // With no saved day, the default is the day before the first entry in "Bills": a
                // bill on the 15th gives 14, one on the 1st gives the last day of the previous
                // month. With no bills the default is 1.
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
                        // The default_cycle_date view is shown only when the day came from a bill.
                        dialog.findViewById(R.id.default_cycle_date).setVisibility(View.VISIBLE);
                    }
                }
            }

            StrippedCalendarView calendarView = (StrippedCalendarView) dialog.findViewById(R.id.calendar_picker);
            calendarView.setOnItemClickListener(billCycleDate -> {
                // The chosen day is saved even if unchanged; the range, subtitle and reload happen
                // only when it differs.
                PreferenceManager.getDefaultSharedPreferences(TxnListActivity.this).edit().putInt(savedName, billCycleDate).apply();
                if(TxnListActivity.this.billCycleDate != billCycleDate) {
                    TxnListActivity.this.billCycleDate = billCycleDate;
                    // The account keeps the day in memory, while the preference written above
                    // keeps it across launches.
                    mAccount.setBillCycleDay(TxnListActivity.this.billCycleDate);
                    Intent localIntent = new Intent();
                    localIntent.setAction("ReloadData");
                    // The caller is asked to reload after this screen closes, since the card's
                    // cycles have changed.
                    setResultInfo(localIntent, RESULT_OK);

                    // New calendar objects replace the range. Both start at the current moment
                    // before being moved to the cycle bounds.
                    mStartCal = Calendar.getInstance();
                    mEndCal = Calendar.getInstance();
                    // Picks the cycle that contains today. If today's day is before the cycle day,
                    // the cycle began last month. Example with cycle day 10: on the 5th the range
                    // is the 10th of last month to the 9th of this month. On the 20th it is the
                    // 10th of this month to the 9th of next month.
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
                    // The start goes to the first instant of its day and the end to the last, so
                    // every day of the cycle is included.
                    Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
                    Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
                    // The doubled quote prints a literal apostrophe, giving for example "10'Mar".
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd''MMM");
                    Calendar current = Util.DateTimeUtil.setTimeToBeginningOfDay(Calendar.getInstance());
                    // While today is before the cycle end, the subtitle ends in "now".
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
                    // Reloads all three lists for the new cycle range.
                    refreshView(false);
                }
                // The dialog closes whether or not the day changed.
                dialog.dismiss();
            }).setSelectedDayOfMonth(billCycleDate);
            // Cancelling leaves the saved day and the range untouched.
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    /**
     * Turns each slice into its percentage of sumSpends and stores that as the actual value. The
     * drawn value is raised to at least 5 so very small categories stay visible. Example: with
     * sumSpends 1000, an entry of 20 gets actual 2 and drawn 5; an entry of 300 gets 30 for both.
     * Entries are changed in place and the same list is returned.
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
     * Set when a refresh tap has to wait for verification. The security-changed receiver shows the
     * dialog once the verified state reaches 2, and showAccountBalanceUpdateDialog clears the
     * flag.
     */
    private boolean mShowAccountBalanceUpdateDialog = false;
    /**
     * Attached to the balance header's refresh control.
     */
    View.OnClickListener mRefreshBalanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // State 3 marks a verification already launched, so repeated taps do not start
            // another. The dialog is deferred through mShowAccountBalanceUpdateDialog.
            if ((Lock.getLockType(TxnListActivity.this, mSp) == 1 && Lock.getInstance(TxnListActivity.this).getLockVerified() != 2)) {
                if(Lock.getInstance(TxnListActivity.this).getLockVerified() != 3) {
                    Lock.getInstance(TxnListActivity.this).setLockVerified(3);
                    startActivityForResult(Lock.getVerifySecuritySetupIntent(TxnListActivity.this, getString(R.string.verify_to_update_balance)),
                            4506);
                }
                mShowAccountBalanceUpdateDialog = true;
            } else {
                showAccountBalanceUpdateDialog();
            }
        }
    };

    /**
     * Offers ways to fetch the balance from the account's misc info: dialling contact 1 and
     * texting contact 0, with a last-digits field when the SMS format contains the XXXX
     * placeholder.
     */
    private void showAccountBalanceUpdateDialog() {
        // Nothing is shown while the activity finishes, and the pending flag then stays set.
        if(isFinishing()) {
            return;
        }
        mShowAccountBalanceUpdateDialog = false;
        LayoutInflater inflater = LayoutInflater.from(TxnListActivity.this);
        View view = inflater.inflate(R.layout.update_balance_popup_layout, null);
        TextView balanceTitle = view.findViewById(R.id.balanceTitleTv);
        // mTitle names the account, so the heading reads Balance for followed by the account name
        // and any PAN suffix.
        balanceTitle.setText("Balance for " + mTitle);
        balanceTitle.setBackgroundColor(ContextCompat.getColor(TxnListActivity.this, R.color.cardview_dark_background));
        View phoneLayout = view.findViewById(R.id.phoneLayout);
        View smsLayout = view.findViewById(R.id.smsLayout);
        View contactLayout = view.findViewById(R.id.contactLayout);
        TextView phoneNumberTv = view.findViewById(R.id.phoneNumberTv);
        TextView smsNumberTv = view.findViewById(R.id.smsNumberTv);
        View inputLayout = view.findViewById(R.id.inputLayout);
        EditText lastCardDigitET = view.findViewById(R.id.last_card_digit_et);
        TextInputLayout lastCardDigitLayout = view.findViewById(R.id.last_card_digit_layout);
        Button submitButton = view.findViewById(R.id.submit_button);
        AlertDialog.Builder balanceDialog = new AlertDialog.Builder(TxnListActivity.this, R.style.Theme_Walnut_Dialog_Alert);
        balanceDialog.setView(view);
        // The dialog is shown before its rows are filled, so the views below change while it is
        // already on screen.
        AlertDialog dialog = balanceDialog.create();
        dialog.show();

        // Requires mAccountMiscInfo to be non-null; the refresh control that leads here is shown
        // only when it has balance info.
        AccountMiscInfo.GetBalanceInfo getBalance = mAccountMiscInfo.getGetBalanceInfo(mAccount.getType());
        // Contact info 1 is used for calling and 0 for SMS. The contact section shows only when
        // both exist.
        AccountMiscInfo.BalanceContactInfo phoneContact = getBalance != null ? getBalance.getBalanceContactInfo(1) : null;
        AccountMiscInfo.BalanceContactInfo balanceContactInfo = getBalance != null ? getBalance.getBalanceContactInfo(0) : null;
        String smsFormat = balanceContactInfo != null ? balanceContactInfo.getContactSmsFormat() : null;

        boolean isLinkedAccount = (mLinkedAccounts != null && mLinkedAccounts.size() > 0);
        View.OnClickListener smsClickListner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an "XXXX" placeholder, tapping the SMS row sends the format text as it
                // stands.
                Util.launchSmsIntent(balanceContactInfo.getPrimaryContact(), smsFormat != null ? smsFormat.trim() : "", TxnListActivity.this);
                dialog.dismiss();
            }
        };

        // Only the submit button of the input row sends the filled-in format.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lastDigits = lastCardDigitET.getText().toString();
                if (!TextUtils.isEmpty(lastDigits)) {
                    // "XXXX" is replaced by the typed digits, which are saved under
                    // "Pref-AccountPreferredLastDigits-name-pan" and prefilled next time. Empty
                    // input does nothing.
                    String smsBody = smsFormat.replace("XXXX", lastDigits);
                    String prefKey = "Pref-AccountPreferredLastDigits-" + mAccount.getName() + "-" + mAccount.getPan();
                    mSp.edit().putString(prefKey, lastDigits).apply();
                    Util.launchSmsIntent(balanceContactInfo.getPrimaryContact(), smsBody.trim(), TxnListActivity.this);
                    dialog.dismiss();
                }
            }
        });

        contactLayout.setVisibility(phoneContact != null && balanceContactInfo != null ? View.VISIBLE : View.GONE);

        if(phoneContact != null) {
            String balanceRefreshText = getString(R.string.refresh_balance_by_call, phoneContact.getPrimaryContact());
            phoneNumberTv.setText(balanceRefreshText);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tel URI makes the dialer open with the number filled in; ACTION_DIAL does
                    // not place the call itself.
                    String phoneNumber = "tel:" + phoneContact.getPrimaryContact();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
                    // Dials only if some activity resolves ACTION_DIAL; the dialog closes either
                    // way.
                    if(TxnListActivity.this.getPackageManager().resolveActivity(intent, 0) != null) {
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
            // With a placeholder the SMS row gets no tap handler; the user types the digits and
            // presses submit.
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
                    // For types 2 and 3 the field is prefilled with the saved digits, or the PAN,
                    // with the cursor placed at the end.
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
     * Returns the first type 1 account, otherwise the first in the list. A non-null list must not
     * be empty.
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
     * Picker bounds: the minimum is the earlier of the first transaction's month start and
     * mStartCal; the maximum is the later of the current month's end and mEndCal.
     */
    private void refreshFilterView() {
        // Calls the database on the main thread each time a refresh completes.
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
        // Example: a range starting on the 15th of a month earlier than the first transaction's
        // month gives a minimum of that 15th, moved to the start of the day.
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
     * The picked date keeps the current time of day, and it must fall strictly before mEndCal.
     */
    DatePickerDialog.OnDateSetListener mStartDateChangeListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mYear = year;
            mMonthOfYear = month;
            mDayOfMonth = day;
            // The comparison uses the current time of day; only an accepted date moves the start
            // to the beginning of its day. Picking the same day as mEndCal passes when mEndCal is
            // at that day's end.
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.set(mYear,mMonthOfYear,mDayOfMonth);
            if(selectedCalendar.compareTo(mEndCal) < 0) {
                mStartCal.setTimeInMillis(selectedCalendar.getTimeInMillis());
                Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
            // The label is built from the picked fields, not with the display format
            // refreshFilterView uses.
            mStartDateTV.setText(mDayOfMonth + " " + selectedCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mYear);
            } else {
                Toast.makeText(TxnListActivity.this, "Start date must be less than end date", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Taken once in setup; the month tabs end at this month.
     */
    Calendar mNow;

    /**
     * The end date must fall strictly after mStartCal; otherwise it is rejected with a toast.
     */
    DatePickerDialog.OnDateSetListener mEndDateChangeListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mYear = year;
            mMonthOfYear = month;
            mDayOfMonth = day;
            Calendar selectedCalendar = Calendar.getInstance();
            // Example: with the start at midnight on the 1st, picking the 1st passes because the
            // picked moment carries the current time; the end then moves to the end of the 1st.
            selectedCalendar.set(mYear,mMonthOfYear,mDayOfMonth);
            if(selectedCalendar.compareTo(mStartCal) > 0) {
                mEndCal.setTimeInMillis(selectedCalendar.getTimeInMillis());
                Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
                mEndDateTV.setText(mDayOfMonth + " " + selectedCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + mYear);
            } else {
                Toast.makeText(TxnListActivity.this, "End date must be greater than start date", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Pickers and quick ranges change mStartCal and mEndCal immediately. Apply only sets the
     * subtitle and reloads, and Cancel just closes the drawer, leaving any changes in place.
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

        // The pickers are bounded by mMinDate and mMaxDate, which exist only after
        // refreshFilterView has run.
        View.OnClickListener mSDCalendarClickListener = view -> Util.showDatePickerDialog(TxnListActivity.this,mStartCal,mMinDate,mMaxDate,mStartDateChangeListener);
        View.OnClickListener mEDCalendarClickListener = view -> Util.showDatePickerDialog(TxnListActivity.this,mEndCal,mMinDate,mMaxDate,mEndDateChangeListener);

        backupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts on the main thread for the current range; a count of zero shows a toast
                // and leaves the drawer open.
                if (getExportTransactionCount() == 0) {
                    Toast.makeText(TxnListActivity.this, getString(R.string.no_transactions_exist), Toast.LENGTH_LONG).show();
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
                // Marks a custom range so that Reset has something to undo.
                mIsDateFiltersOn = true;
                // Enables Reset; Reset clears this flag again.
                mToDataResetFlag = true;
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM''yy");
                // A single day shows just the short month name. Otherwise both ends use "dd
                // MMM'yy".
                if(Util.DateTimeUtil.isSameDay(mStartCal, mEndCal)) {
                    mSubTitle = mStartCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
                } else {
                    mSubTitle = simpleDateFormat.format(mStartCal.getTime()) + " - " + simpleDateFormat.format(mEndCal.getTime());
                }
                // The month footer stays visible only if the new start equals some tab's start
                // time.
                refreshView(false);
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works only after Apply. A StartPoint of 0 restores the launch range as setup
                // builds it. Otherwise both calendars are derived from mStartPoint, so the
                // range becomes the calendar month containing it.
                if (mToDataResetFlag) {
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
                    refreshView(false);
                }
                // Closes the drawer even when nothing was applied.
                mDrawerLayout.closeDrawer(Gravity.RIGHT);

            }
        });

        startDateContainer.setOnClickListener(mSDCalendarClickListener);
        endDateContainer.setOnClickListener(mEDCalendarClickListener);

        mLast3Months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ends start from now before being moved to month bounds.
                mStartCal.setTimeInMillis(System.currentTimeMillis());
                mEndCal.setTimeInMillis(System.currentTimeMillis());
                // The current month plus the two before it: in May this gives 1 March to the end
                // of May.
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
                // A container tagged Boolean true reopens its picker with the new date.
                if(startDateContainer.getTag() != null && (boolean)startDateContainer.getTag()) {
                    // onClick receives null here; the picker listeners do not use their view
                    // argument.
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
                mStartCal.setTimeInMillis(System.currentTimeMillis());
                mEndCal.setTimeInMillis(System.currentTimeMillis());
                // The current month plus the five before it: in May this gives 1 December to the
                // end of May.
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
                // Replaces mStartCal with the database's first transaction date, then widens it to
                // the start of that month.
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

    /**
     * Picker bounds. They stay null until refreshFilterView runs after the first successful load.
     */
    private Calendar mMinDate;
    private Calendar mMaxDate;

    /**
     * Runs the same query as the spends tab on the calling thread. There are no placeholder rows,
     * so the size is the real count.
     */
    public int getExportTransactionCount() {

        ArrayList<ShortSms> transactions = null;
        int accountId [] = null;
        if (mAccountId != -1) {
            accountId = new int[] {mAccountId};
        }
        transactions = mDbHelper.getTransactions(accountId, null, mStartCal.getTime(), mEndCal.getTime(), false, null);
        return transactions.size();
    }

    private String getReportDate(Calendar calendar) {
        // Uses the dd-MM-yyyy pattern that the backup preferences and the report both expect.
        return mDateformat.format(calendar.getTime());
    }

    private String getDisplayDate(Calendar calendar) {
      return mDisplayDateFormat.format(calendar.getTime());
    }

    /**
     * Comma-joined UUIDs of linked accounts; an empty string when there are none.
     */
    public String getMergedUUIDs() {
        String mergedUUIDs = "";
        if(mLinkedAccounts !=  null) {
            for (int i = 0; i < mLinkedAccounts.size(); i++) {
                if (i == 0) {
                    // Example: UUIDs a, b and c give a,b,c with no leading or trailing comma.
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
     * Pending items are the sum of four backup counts. The dialog appears only if items or photos
     * are pending; otherwise the report is requested right away.
     */
    private void enableBackup() {
        long transactionBackupCount = WalnutApp.getInstance().getDbHelper().getTransactionBackupCount(false) +
                WalnutApp.getInstance().getDbHelper().getStatementBackupCount(false) +
                WalnutApp.getInstance().getDbHelper().getSmsBackupCount(false) +
                WalnutApp.getInstance().getDbHelper().getEventBackupCount(false);

        // The photo count is the size of the list of transaction photos awaiting backup.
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
        // When the preference is absent it defaults to true, giving "Backup Pending" and "NEXT".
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

        // The checkbox's initial state comes from upload_photo_key, but changes are written to
        // enable_photo_backup_key.
        String photoPreference = mSp.getString(getString(R.string.upload_photo_key), getString(R.string.upload_photo_default));
        if(photoPreference.equalsIgnoreCase(getString(R.string.upload_photo_on))) {
            photoBackupCheckBox.setChecked(true);
        }
        photoBackupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                mSp.edit().putBoolean(TxnListActivity.this.getString(R.string.enable_photo_backup_key), isChecked).apply();

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Walnut_Dialog_Alert);
        builder.setView(dialogLayout);

        // It cannot be closed by tapping outside; only the close and action buttons dismiss it.
        final AlertDialog mBackupDialog = builder.create();
        mBackupDialog.setCanceledOnTouchOutside(false);

        // With nothing pending, the report request is sent at once and the dialog built above is
        // never shown.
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
                // The dialog is dismissed first, so the status text and progress changes below are
                // made on its hidden layout.
                mBackupDialog.dismiss();
                backuptitle.setText(
                        getString(R.string.we_are_enabling_your_email_backup));
                backuptitle.setTextColor(getResources().getColor(R.color.green_light));
                backupProgressbar.setVisibility(View.VISIBLE);
                actionLL.setVisibility(View.GONE);
                if (enablePhotoBackupLL.getVisibility() == View.VISIBLE) {
                    enablePhotoBackupLL.setVisibility(View.GONE);
                }
                // Stores the backup settings: the range as dd-MM-yyyy and, for a single account,
                // the parent and merged UUIDs. The email contact is cleared, master sync is turned
                // on and a sync is requested.
                mSp.edit().putBoolean(TxnListActivity.this.getString(R.string.backup_enabled), true).apply();
                mSp.edit().putBoolean(getResources().getString(R.string.resumed_user_from_login), true).apply();
                // All-account backups store no account UUIDs.
                if (mAccount != null && mAccount.getType() != 0) {
                    String mergedUUIDs = TxnListActivity.this.getMergedUUIDs();
                    mSp.edit().putString(TxnListActivity.this.getString(R.string.parent_account_uuid), mAccount.getUuid()).apply();
                    mSp.edit().putString(TxnListActivity.this.getString(R.string.merged_account_uuids), mergedUUIDs).apply();
                }

                mSp.edit().putString(TxnListActivity.this.getString(R.string.backup_start_date), TxnListActivity.this.getReportDate(mStartCal)).apply();
                mSp.edit().putString(TxnListActivity.this.getString(R.string.backup_end_date), TxnListActivity.this.getReportDate(mEndCal)).apply();
                mSp.edit().putString(TxnListActivity.this.getString(R.string.emailContact_key), "").apply();

                if (!ContentResolver.getMasterSyncAutomatically()) {
                    ContentResolver.setMasterSyncAutomatically(true);
                }
                WalnutApp.setupSync(TxnListActivity.this);
                WalnutApp.requestSync(TxnListActivity.this);
            }
        });

    }

    /**
     * The last export snackbar; results update it in place while it is still showing.
     */
    private Snackbar mSnackbar;
    /**
     * Single-account reports carry the account and merged UUIDs; all-account reports carry only
     * the dates. Callbacks are ignored once the activity is finishing.
     */
    public void emailReportAPI() {

        // Counts again on the main thread before building the report; an empty range ends here
        // with a toast.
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
                if(TxnListActivity.this.isFinishing()) {
                    return;
                }
                // Response 0 is success and 1 is an error carrying "ErrorString". A visible
                // snackbar is reused rather than stacked.
                if (responseCode == 0) {

                    WalnutApp.getInstance().sendAppStatsHit("ExportReport", "", 1);

                    String email = mSp.getString("Pref-AccountName", null);
                    String exportStarted = getString(R.string.export_started) + " " + email + " shortly. Please check your spam folder";
                    if(mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.setText(exportStarted);
                        // A duration of 2000 ms rather than one of the preset lengths.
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
                // Progress 1 shows an indefinite snackbar on the pager, which later results
                // replace in place.
                if (progress == 1) {
                    // Anchored to the pager, while result snackbars that have to be created afresh
                    // are anchored to the drawer.
                    mSnackbar = Snackbar.make(mViewPager,
                            getString(R.string.accessing_gmail),
                            Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.show();

                }
            }
        });
    }
}
