package com.evdevio.walnut.app;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.evdevio.walnut.app.adapters.TxnAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PaymentUtil;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.CalendarView;
import com.evdevio.walnut.app.views.Help;
import com.evdevio.walnut.app.views.InkPageIndicator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import com.evdevio.walnut.app.components.Cluster;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import java.util.Date;
import android.os.AsyncTask;
import android.widget.Button;
import com.google.android.gms.appindexing.Action;
import java.util.Locale;
import android.widget.ImageButton;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.views.GraphValueFormatter;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.ViewTreeObserver;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.github.mikephil.charting.utils.Utils;
import java.util.Collections;
import java.util.Map;
import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.view.Window;
import android.widget.EditText;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.AdapterView;
import android.widget.ListView;
import com.evdevio.walnut.app.adapters.AccountAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.content.ContentResolver;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import com.evdevio.walnut.app.components.EmailExpensesApi;
import com.evdevio.walnut.app.components.Report;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import java.util.Arrays;

/**
 * Implements the application's connection callbacks, so onNewDataAvailable can be invoked when the
 * account list changes. Nearly all state is kept in fields that UI callbacks and the worker thread
 * of ReadDBTask both read and write, so a change to one path usually has to be checked against the
 * other.
 */
public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {

    private static final String TAG = SpendViewActivity.class.getSimpleName();

    /**
     * Natural height of a date header row, measured once in getTransactionListView from an
     * unattached inflated layout; BarClickListener adds it when estimating the height of rows that
     * are not laid out yet and need a date separator.
     */
    private int txnHeaderHeight;
    /**
     * Natural height of one transaction row, measured the same way; BarClickListener uses it as
     * the height of any row it cannot find on screen while computing a smooth-scroll distance.
     */
    private int txnViewHeight;
    /**
     * Stays null unless setupAccount builds a title for an account of type 1, 2, 3, 17 or 18 shown
     * with filter type 0; onStart and onStop only start and end the app-index action when it is
     * set, so every other view skips app indexing entirely.
     */
    private String mAppIndexTitle = null;
    private GoogleApiClient mClient;
    protected OnBackPressedListener onBackPressedListener;
    /**
     * Base of the deep link for an account; getAppIndexAction and onStart append the account UUID
     * as the last path segment, and parseIntent reads that last segment back when an incoming VIEW
     * intent contains the "accountUUID" segment.
     */
    private static final Uri BASE_APP_URI = Uri.parse("android-app://com.evdevio.walnut.app/walnut/account/accountUUID/");

    /**
     * A handler returns 1 from doBack when it consumed the back press; onBackPressed treats any
     * other value as unhandled and finishes the activity.
     */
    public interface OnBackPressedListener {
        public int doBack();
    }

    /**
     * Result handed to setResult in finish(). onCreate sets the code to RESULT_CANCELED as its
     * last step, and every action that should make the caller reload replaces the pair with a
     * "ReloadData" intent and RESULT_OK through setResultInfo or the update receiver.
     */
    private Intent mResultIntent;
    private int mResultCode;

    /**
     * Set by setupBillMenuItem from the statements read in readData and applied to the bill-review
     * menu item the next time onCreateOptionsMenu runs.
     */
    private boolean mHasBills;
    /**
     * Scratch list position shared by scrollListToStartpoint and BarClickListener; both search
     * from 0, add 1 for the blank header row, and set it back to 0 when done.
     */
    private int mScrollToPosition;
    /**
     * Height of the blank header row at the top of the list, loaded from the parallax header
     * dimension; scroll offsets are computed as this height plus the current top-view translation,
     * floored at 0.
     */
    private int mParallaxHeight;
    private View mGraphShadow,mToolbarShadow;
    private MenuItem mReportReviewMi;
    /**
     * Transaction type matched against getTxnType when the filter type is 4; the values 3 and 15
     * also select the loan-adjust title in setupAccount and the short page set in
     * getPreferenceOffset.
     */
    private int mTypeValue;
    /**
     * When true, mAccountId is a database id loaded with getAccountById; when false it is an index
     * into the application's account list.
     */
    private boolean mUseAccountId;
    /**
     * Toggled by the pin menu item; while true the list scroll listener leaves the top view in
     * place instead of moving it at half the scroll speed.
     */
    private boolean mIsStickyPin;
    private SharedPreferences mSp;
    /**
     * Remembers that the user asked to refresh the balance while the lock was not yet verified, so
     * the security-changed broadcast can open the balance dialog once verification reaches state
     * 2; showAccountBalanceUpdateDialog clears it.
     */
    private boolean mShowAccountBalanceUpdateDialog = false;

    /**
     * Latest background read; readData cancels the previous task before creating the next one, and
     * onDestroy cancels it so its UI callbacks, which check isCancelled, skip their work.
     */
    private ReadDBTask mReadDbTask;

    private Account mAccount;
    private ArrayList<Account> mAccounts;
    /**
     * Account ids passed to ReadDBTask as its only argument and to getStatements. setupAccount
     * resets it to null first and only some filter and account combinations fill it, so it stays
     * null for type-0 accounts, the tag filter, loan-adjust type filters and unknown filter types;
     * with null, updateSpendData's filter-0 case falls through to the default branch.
     */
    private int[] mAccountIds;
    /**
     * Either a database id or a list position, depending on mUseAccountId; chart click listeners
     * pass it on under the matching extra so a child spend view resolves the same account.
     */
    private int mAccountId;
    /**
     * Selects the view: 0 shows the whole account, and the branches in updateSpendData treat 1 as
     * a category, 2 as a merchant (POS), 3 as a tag, 4 as a transaction type and 5 as a recurring
     * group; any other value takes the "overall" title.
     */
    private int mFilterType;
    /**
     * True from onCreate until scrollListToStartpoint first jumps to the start point, so later
     * list refreshes keep the user's position and only re-highlight the remembered bar.
     */
    private boolean mIsJumpRequired;
    /**
     * Text matched by the category, merchant and tag filters, upper-cased as the title for filter
     * types 2 and 5, and reset to "other" after the category it names is deleted.
     */
    private String mFilterValue;
    /**
     * Timestamp that anchors the default range and the first scroll position; a 0 from the intent
     * is replaced by the current time in createView, so it is non-zero from then on.
     */
    private long mStartPoint;
    /**
     * Timestamp used as the key for the account's cycle-month label, both when building the header
     * title and when the bill-cycle picker stores a new label.
     */
    private long selectedMonth;
    /**
     * Date pickers in the drawer; setUpFilterView finds them only for views that get a date
     * filter, and they stay null otherwise.
     */
    private CalendarView mSDCalendarView;
    private CalendarView mEDCalendarView;
    /**
     * End of the active date range; set in createView, moved by the drawer pickers and arrows,
     * reset by the reset button and, for type-3 accounts without a custom range, overwritten by
     * ReadDBTask on its worker thread.
     */
    private Calendar mEDcalendar;
    /**
     * Start of the active date range, with the same writers as mEDcalendar; the export count,
     * totals, report dates and backup preferences all read it.
     */
    private Calendar mSDcalendar;
    private RelativeLayout startDateContainer,endDateContainer;
    private ImageView startDatePrev,startDateNext,endDatePrev,endDateNext;
    private InkPageIndicator inkPageIndicator;
    /**
     * Last day chosen in either drawer calendar; the date-change listeners write these and
     * immediately build a Calendar from them.
     */
    private int mDayOfMonth,mMonthOfYear,mYear;
    /**
     * Range selectors from the intent or saved state; createView checks day, then week, then
     * month, so when more than one is set the earlier check decides the range.
     */
    private boolean mMonthSelection, mWeekSelection, mDaySelection;
    private PieChart mPieChart;
    /**
     * Set by the "LaunchSettings" intent action and consumed by onCreateOptionsMenu, which opens
     * the settings dialog once after the menu exists.
     */
    private boolean mOpenSettings;
    private View mPagerView;
    private LinearLayout mSpendGraphContainer;
    /**
     * Spend per chart bar keyed by the bar label plus "-" and a year. It is null until the first
     * read, rebuilt from scratch by each ReadDBTask on its worker thread, and onStart redraws the
     * bar chart from it when it exists.
     */
    private HashMap<String, SpendBarData> mSpendMap = null;
    /**
     * Index 0 to 5 of the highlighted bar, kept so the highlight can be restored after scrolling,
     * a nothing-selected callback or a list refresh.
     */
    private int mLastBarSelectedIndex;
    private View mTopView;
    /**
     * Limits matching the literals 10, 5 and 18 that setupCategoryGraph and
     * setupMerchantBarChartView use for slice count, bar count and label length.
     */
    private final int CATEGORY_TOPCOUNT = 10;
    private final int MERCHANT_TOPCOUNT = 5;
    private final int TAGS_TOPCOUNT = 5;
    private final int HBAR_LABEL_MAX_LENGTH = 18;
    private LayoutInflater mInflater;
    private DrawerLayout mDrawerLayout;
    private RecyclerView tListView;
    private TextView mNoTransactionMsg;
    private View mBalContainer;
    /**
     * Accounts linked to the current one; loaded in createView when the link-suggestion counter is
     * due and on every ReadDBTask run, and read by the info page, the link dialog, the balance
     * dialog and the report UUID list.
     */
    private ArrayList<Account> mLinkedAccounts;
    private AccountMiscInfo mAccountMiscInfo;
    /**
     * Ids produced by splitting the hierarchical child-account query on commas; totals, bars and
     * category sums count a non-excluded transaction whose account id, as a string, appears in
     * this list even when its own account is not an expense account.
     */
    private List<String> mLinkedAccountIds;
    private HorizontalBarChart mMerchantBarChart;
    private boolean mIsExpenseAccount;
    private LinearLayout mMerchantView;
    private Snackbar mSnackbar;
    private TextView mAccountTotaltxt;
    private View mAccountTotalView;
    /**
     * Sum computed by addTotalSpends during each read and shown on the total page.
     */
    private double mTotalSpendValue = 0.0;
    /**
     * True from the drawer's review button until onPostExecute of the read it starts;
     * updateSpendData, getPreferenceOffset, updateMerchantCategoryMap and addTotalSpends all
     * branch on it, so it must stay set for the whole read.
     */
    private boolean mIsDateFiltersOn = false;
    /**
     * Lets the drawer's reset button restore the default range only after a custom range has been
     * applied; reset clears it again.
     */
    private boolean mToDataResetFlag = false;
    /**
     * Pattern of the date strings stored with the backup settings and sent in an export report.
     */
    private String datePattern = "dd-MM-yyyy";
    /**
     * Pattern of the start and end labels shown in the drawer.
     */
    private String displayDatePattern = "dd MMMM yyyy";

    private BarChart monthSpendChart;
    private View mAccountInfoView;
    private TextView mAccountOutBalance,mAccountBalanace;
    private TextView mBalLastSyncTime;
    private View mSliderLeftView;
    /**
     * Pages backing the pager adapter; their order comes from getPreferenceOffset, and each page
     * carries a Boolean tag telling whether its entry animation has run.
     */
    private ArrayList<View> mViews = new ArrayList<View>();
    private int mColor;
    private TextView mOutbalLastSyncTime;
    /**
     * Tooltip currently shown; each tip method dismisses it before creating the next so only one
     * is on screen.
     */
    private Help mHelp= null;
    /**
     * Taken from the "ShowExportReport" extra; onPostExecute opens the drawer once a read returns
     * at least one transaction and then clears it.
     */
    private boolean mOpenExportReportDrawer = false;
    /**
     * True while BarClickListener drives a smooth scroll, so onScrolled neither moves the header
     * nor changes the highlighted bar; a touch on the list or the scroll turning idle clears it.
     */
    private boolean ignoreScrolling = false;
    private FloatingActionButton mAddTxnFAB;
    private SimpleDateFormat mDateformat;
    private Typeface mTypeFace;
    private WalnutApp mWalnutApp;
    private DBHelper mDbHelper;
    private NumberFormat mNf;
    private LocalBroadcastManager mLocalBroadcastManager;
    private MenuItem mDirectPayMi;
    private MenuItem mBillReviewMi;
    private Toolbar mToolbar;
    private MenuItem mSettingsMi;
    private TxnAdapterRecycler mTxnAdapter;
    private SimpleDateFormat mDisplayDateFormat;
    private View mOutBalContainer;
    private TextView mBillCycleDescTV;
    /**
     * Starts at 3, and setupAccount sets 2 or 1 for non-type-0 accounts with filter 0 depending on
     * isNotAnExpenseAccount; it is passed along to onSectionAttached.
     */
    private int mAccountExpenseState = 3;
    private String mTitle;
    private MenuItem mAccountExpenseMi;
    /**
     * When true every balance is masked with asterisks whatever the lock state; set from the
     * hide-balance broadcast and cleared by a lock-verification result or by onStart when the
     * device has no security set up.
     */
    private boolean mForceHideBalance;
    private ImageView mBalIcon;
    private MenuItem mStickyPinMi;
    private ImageView mAccountBalLock,mOutBalLock;
    private String mAction;
    private AlertDialog mSettingsDialog;
    /**
     * The list handed to the transaction adapter when it is created; setupTransactionListView
     * clears and refills it in place, and the drawer, export and tooltip code read it as the
     * current result.
     */
    private ArrayList<ShortSms> mTxnList;
    private ViewPager mSpendPager;

    /**
     * Arrow tags, set in setUpFilterView, are 0 for the previous month and 1 for the next. Setting
     * the container tag to false stops the date-change listener from closing the start picker when
     * the arrow moves its date.
     */
    View.OnClickListener mStartDateArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (int) v.getTag();
            startDateContainer.setTag(false);
            updateFilterDate(tag,mSDCalendarView,mSDcalendar.getTimeInMillis());
        }
    };

    /**
     * Same behavior as the start-date arrows, applied to the end-date picker and its container.
     */
    View.OnClickListener mEndDateArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (int) v.getTag();
            endDateContainer.setTag(false);
            updateFilterDate(tag,mEDCalendarView,mEDcalendar.getTimeInMillis());
        }
    };

    /**
     * Bill-cycle day shared with the picker's listener in getCardInfo, which compares the picked
     * day with it to decide whether anything changed.
     */
    int billCycleDate = 1;

    /**
     * With lock type 1 and the verified state not yet 2, the tap starts verification with request
     * code 4506 unless the state already reads 3, which means a verification screen was launched
     * and has not reported back, so repeated taps do not stack screens. The dialog is deferred and
     * opened later by the security-changed broadcast.
     */
    View.OnClickListener mRefreshBalanceClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             // With the device lock on and not yet verified, verify first and show the dialog afterwards
             if (Lock.getLockType(SpendViewActivity.this, mSp) == 1
                     && Lock.getInstance(SpendViewActivity.this).getLockVerified() != 2) {
                 if (Lock.getInstance(SpendViewActivity.this).getLockVerified() != 3) {
                     Lock.getInstance(SpendViewActivity.this).setLockVerified(3);
                     startActivityForResult(Lock.getVerifySecuritySetupIntent(SpendViewActivity.this,getString(R.string.checking_lock)), 4506);
                 }
                 mShowAccountBalanceUpdateDialog = true;
             } else {
                 showAccountBalanceUpdateDialog();
             }
         }
    };

    /**
     * Also invoked with a null view by the direct-pay menu item. When OTP verification is required
     * it resets the "Pref-VerifyDialogShown" preference and starts verification; otherwise card
     * payment starts only when the application reports it enabled, and a toast is shown instead.
     */
    private View.OnClickListener mWPayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Otp.isVerificationRequired(SpendViewActivity.this)) {
                mSp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();
                verifyOTP("VerifyForPayment");
            } else {
                if (WalnutApp.getInstance().isCardPaymentEnabled()) {
                    PaymentUtil.initiateWalnutCreditCardPayment(SpendViewActivity.this,
                            mAccount, TAG, null);
                } else {
                    Toast.makeText(SpendViewActivity.this,
                            getResources().getString(R.string.payment_options_understood),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Handles three local broadcasts: a data update reloads and marks the result so the caller
     * reloads too, a security change rebuilds the balance page, and a hide-balance broadcast masks
     * or unmasks the shown balances.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mWalnutReceiver : " + intent.getAction());
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                // The result is replaced before reloading so that, whatever happens next,
                // finishing the activity tells the caller to reload as well.
                mResultIntent = new Intent();
                mResultIntent.setAction("ReloadData");
                mResultCode = RESULT_OK;
                reloadData();
            } else if ("walnut.app.WALNUT_SECURITY_CHANGED".equals(intent.getAction())) {
                if(Lock.getLockType(context,mSp) == 1) {
                    // The info page is rebuilt half a second after the broadcast, and the posted
                    // task does nothing if the activity is finishing by then.
                    mToolbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing()) {
                                setupAccountInfoView();
                            }
                        }
                    },500);
                    // Opens the deferred balance dialog only when a refresh tap was pending and
                    // verification has reached state 2; a failed verification leaves the flag set
                    // for a later attempt.
                    if (mShowAccountBalanceUpdateDialog && Lock.getInstance(context).getLockVerified() == 2)
                        showAccountBalanceUpdateDialog();
                }
            } else if ("walnut.app.WALNUT_HIDE_BALANCE".equals(intent.getAction())) {
                // A missing "HideBalance" extra counts as hide.
                mForceHideBalance = intent.getBooleanExtra("HideBalance", true);
                refreshBalanceView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: handleIntent and parseIntent need mWalnutApp and mDbHelper,
        // createView needs mSp and the account choice, and readData needs the views that
        // createView builds.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---------- OnCreate-----------");
        setContentView(R.layout.activity_spend_view);
        mWalnutApp = WalnutApp.getInstance();
        mDbHelper = WalnutApp.getInstance().getDbHelper();
        mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mIsJumpRequired = true;
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mWalnutApp = WalnutApp.getInstance();

         // handleIntent runs first so that parseIntent, which only acts on VIEW intents with data,
         // can override the account chosen from the extras with one named by the deep link.
         handleIntent(getIntent(), savedInstanceState);
         parseIntent(getIntent());
        // Preferences must be loaded before createView, which reads and updates the
        // link-suggestion launch counter.
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        createView(getLayoutInflater(), savedInstanceState);
        // The client is only connected in onStart and disconnected in onStop, and only when an
        // app-index title exists.
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        Intent intent = getIntent();
        if (intent != null) {
            mOpenExportReportDrawer = intent.getBooleanExtra("ShowExportReport", false);
        }
        // Starts the first background read; its result fills the pages and the list that
        // createView has just created.
        readData();
        // Obtain the shared Tracker instance.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
        // The update filter is extended with the security and hide-balance actions so one receiver
        // handles all three.
        IntentFilter intentFilter = makeWalnutUpdatesIntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED");
        intentFilter.addAction("walnut.app.WALNUT_HIDE_BALANCE");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);
        // Set last, so a cancelled result is the default and only a later action that records a
        // reload changes it.
        mResultCode = RESULT_CANCELED;
    }

    /**
     * When recreating, filter and range fields come from the saved bundle; on a fresh start they
     * come from extras. The account choice is always taken from the intent, because
     * onSaveInstanceState does not save it.
     */
    private void handleIntent(Intent intent,Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            mFilterType = intent.getIntExtra("filterType", 0);
            mFilterValue = intent.getStringExtra("filterValue");
            mTypeValue = intent.getIntExtra("typeValue", 0);
            mStartPoint = intent.getLongExtra("startPoint", 0);
            selectedMonth = intent.getLongExtra("selectedMonth", 0);
            mMonthSelection = intent.getBooleanExtra("monthSelection", false);
            mWeekSelection = intent.getBooleanExtra("weekSelection", false);
            mDaySelection = intent.getBooleanExtra("daySelection", false);
        } else {
            mFilterType = savedInstanceState.getInt("filterType", 0);
            mFilterValue = savedInstanceState.getString("filterValue");
            mTypeValue = savedInstanceState.getInt("typeValue", 0);
            mStartPoint = savedInstanceState.getLong("startPoint", 0);
            selectedMonth = savedInstanceState.getLong("selectedMonth", 0);
            mMonthSelection = savedInstanceState.getBoolean("monthSelection", false);
            mWeekSelection = savedInstanceState.getBoolean("weekSelection", false);
            mDaySelection = savedInstanceState.getBoolean("daySelection", false);
        }
        int accId = intent.getIntExtra("accountID", -1);
        mUseAccountId = intent.getBooleanExtra("useAccountId", false);

        mAction = intent.getAction();

        // An "accountID" extra wins over "accountPosition"; without "useAccountId" the id is
        // converted to a list position by getAccountPosition.
        if (accId != -1) {
            if (mUseAccountId) {
                mAccountId = accId;
            } else {
                mAccountId = getAccountPosition(accId);
            }
        } else {
            // No "accountID" extra: the position extra is used, defaulting to the first account in
            // the list.
            mAccountId = intent.getIntExtra("accountPosition", 0);
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "---------- onStart -----------");
        super.onStart();

        // A forced hide is dropped when the device has no security setup, and the balances are
        // redrawn unmasked.
        if (!Lock.doesDeviceHaveSecuritySetup(this) && mForceHideBalance) {
            mForceHideBalance = false;
            refreshBalanceView();
        }

        // Redraws the bar chart when data from an earlier read exists, for example when the
        // activity comes back to the foreground.
        if (mSpendMap != null)
            setupMonthSpendBarGraphView(mSpendMap);
        // App indexing starts only for accounts given a title in setupAccount; the URI here is
        // built the same way as in getAppIndexAction.
        if (mAppIndexTitle != null) {
            mClient.connect();
            Uri APP_URI = BASE_APP_URI.buildUpon().appendPath(String.valueOf(mAccount.getUuid())).build();
            Log.d(TAG, "-------- Starting AppIndex Action for: " + mAppIndexTitle + " Path: " + APP_URI);
            AppIndex.AppIndexApi.start(mClient, getAppIndexAction());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "---------- OnResume -----------");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "------- onCreateOptionMenu------- ");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_spend_view, menu);
        mStickyPinMi = menu.findItem(R.id.menu_pin);
        if (mStickyPinMi != null) {
            mStickyPinMi.setVisible(true);
            setupStickyPin(mIsStickyPin);
        }
        mAccountExpenseMi = menu.findItem(R.id.menu_acc_expense);
        if (mAccountExpenseMi != null) {
            // The expense item appears only for non-type-0 accounts that are currently not counted
            // as expense and only in the unfiltered view; its icon merges the account's icon with
            // the expense icon.
            if (mAccount.getType() != 0 && mAccount.isNotAnExpenseAccount() && mFilterType == 0) {
                if (mAccount.isNotAnExpenseAccount()) {
                    mAccountExpenseMi.setVisible(true);
                    int[] resIds = {Account.getResourceId(mAccount), R.drawable.cmn_expense_dark};
                    Drawable drawable = WalnutResourceFactory.getMergedDrawable(this, resIds);
                    mAccountExpenseMi.setIcon(drawable);
                }
            } else {
                mAccountExpenseMi.setVisible(false);
            }
        }
        mBillReviewMi = menu.findItem(R.id.menu_bill_review);
        if(mBillReviewMi != null) {
            mBillReviewMi.setVisible(mHasBills);
        }
        mReportReviewMi = menu.findItem(R.id.menu_report_review);
        if(mReportReviewMi != null) {
            mReportReviewMi.setVisible(true);
        }
        mSettingsMi = menu.findItem(R.id.menu_settings);

        // Settings is offered for non-type-0 accounts and for category views, never for merchant,
        // tag or recurring filters, and for a category view not when the category is "other".
        if (mSettingsMi != null && (mAccount.getType() != 0 || mFilterType == 1) && mFilterType != 3 && mFilterType != 2 && mFilterType != 5) {
            if (mFilterType == 1) {
                if (!"other".equals(mFilterValue)) {
                    mSettingsMi.setVisible(true);
                    // The "LaunchSettings" request opens the dialog only here, once the menu item
                    // exists, and is cleared so later menu rebuilds do not reopen it.
                    if (mOpenSettings) {
                        mOpenSettings = false;
                        showAccountSettingsDialog(false);
                    }
                }
            } else {
                mSettingsMi.setVisible(true);
                if (mOpenSettings) {
                    mOpenSettings = false;
                    showAccountSettingsDialog(false);
                }
            }
        }

        if (mAccount != null) {
            if (mAccount.getType() == 0) {
                MenuItem mapwMi = menu.findItem(R.id.menu_see_in_map);
                if (mapwMi != null) {
                    mapwMi.setVisible(true);
                }
            }

            // Captured only for type-3 accounts; setupAccountInfoView makes it visible when the
            // info page is not shown.
            if (mAccount.getType() == 3) {
                mDirectPayMi = menu.findItem(R.id.menu_direct_pay);
            }

            // The recurring view always offers bill review, overriding the mHasBills visibility
            // set above.
            if(mFilterType == 5) {
                MenuItem billMi = menu.findItem(R.id.menu_bill_review);
                if(billMi != null) {
                    billMi.setVisible(true);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.menu_see_in_map:
                Intent intent = new Intent(this, MapsActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_report_review:
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;
            // Home finishes the activity, which also delivers the recorded result.
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_bill_review:
                // In the recurring view, bill review opens for the account found by the
                // "recurringTxnAccountUUID" extra and starts at the intent's "startPoint", or -1
                // when that extra is missing; otherwise it opens for the current account.
                if (getIntent() != null && mFilterType == 5) {
                    intent = new Intent(this,BillReviewActivity.class);
                    intent.putExtra("accountID", mDbHelper.getAccountByUUID(getIntent().getStringExtra("recurringTxnAccountUUID"), true).get_id());
                    intent.putExtra("startPoint",getIntent().getLongExtra("startPoint",-1));
                    startActivityForResult(intent, 4455);
                } else {
                    if (mAccount != null) {
                        intent = new Intent(this, BillReviewActivity.class);
                        intent.putExtra("accountID", mAccount.get_id());
                        startActivityForResult(intent, 4455);
                    }
                }
                break;
            // Reuses the pay listener, which does not read its view argument.
            case R.id.menu_direct_pay:
                mWPayClickListener.onClick(null);
                break;
            case R.id.menu_acc_expense:
                showAccountSettingsDialog(true);
                break;
            case R.id.menu_pin:
                mIsStickyPin = ! mIsStickyPin;
                setupStickyPin(mIsStickyPin);
                break;
            // These two resource ids are accepted and do nothing, so they do not reach the default
            // branch.
            case 2131756877:
            case 2131756891:
                break;
            case R.id.menu_settings:
                showAccountSettingsDialog(false);
                break;
            // Any other item finishes the activity.
            default:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + requestCode);
        switch (requestCode) {
            case 4448:
            case 4449:
                if (resultCode == Activity.RESULT_OK) {
                    // mAccounts may still be null here; onNewDataAvailable ignores its argument
                    // and reads the application's account list itself.
                    onNewDataAvailable(mAccounts);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("ReloadData");
                    setResultInfo(resultIntent, Activity.RESULT_OK);
                }
                break;
            case 4445:
                if (resultCode == Activity.RESULT_OK) {
                    readData();
                }
                break;
            case 4506:
                // A verification result of either kind clears a forced hide.
                mForceHideBalance = false;
                // Activity.RESULT_CANCELED records verified state 1; RESULT_OK records
                // state 2 and also asks the caller to reload.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Lock.getInstance(this).setLockVerified(1);
                } else if (resultCode == Activity.RESULT_OK) {
                    Lock.getInstance(this).setLockVerified(2);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("ReloadData");
                    setResultInfo(resultIntent, Activity.RESULT_OK);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("filterType", mFilterType);
        bundle.putString("filterValue", mFilterValue);
        bundle.putInt("typeValue", mTypeValue);
        bundle.putLong("startPoint", mStartPoint);
        bundle.putLong("selectedMonth", selectedMonth);
        bundle.putBoolean("monthSelection", mMonthSelection);
        bundle.putBoolean("weekSelection", mWeekSelection);
        bundle.putBoolean("daySelection", mDaySelection);
    }

    @Override
    public void finish() {
        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Cancels a running read so its callbacks skip UI work, unregisters the receiver
        // registered in onCreate, and empties the pager's page list.
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();
        if (mReadDbTask != null)
            mReadDbTask.cancel(true);
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        mViews.clear();
        mSpendPager.getAdapter().notifyDataSetChanged();
        mSpendPager.removeAllViews();
    }

    // Resolves the account from a deep link, either by its UUID or by its name
    private void parseIntent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        // Only VIEW intents carrying data are parsed; any other intent leaves the account chosen
        // by handleIntent.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            Uri url = Uri.parse(data);
            List<String> pathSegments = url.getPathSegments();
            if (pathSegments.size() != 0) {
                // With an "accountUUID" segment the last segment is taken as the UUID, so a link
                // ending in ".../accountUUID/abc" looks up "abc" and switches to id-based
                // selection.
                if (pathSegments.contains("accountUUID")) {
                    String uuid = pathSegments.get(pathSegments.size() - 1);
                    Account acc = mDbHelper.getAccountTable().getAccountByUUID(uuid, true);
                    if (acc != null) {
                        mUseAccountId = true;
                        mAccountId = acc.get_id();
                        return;
                    }
                } else {
                    // Otherwise the last segment is compared case-insensitively with the trimmed
                    // names of enabled accounts of types 1, 2, 3 and 17, and the first match wins.
                    String accName = pathSegments.get(pathSegments.size() - 1);
                    ArrayList<Account> accounts = mDbHelper.getEnabledAccounts();
                    for (Account acc : accounts) {
                        boolean isAccountValid = acc.getType() == 2 || acc.getType() == 1 ||
                                acc.getType() == 3 || acc.getType() == 17;
                        if (isAccountValid && accName.equalsIgnoreCase(acc.getName().trim())) {
                            mUseAccountId = true;
                            mAccountId = acc.get_id();
                            return;
                        }
                    }
                }
            }
            // Nothing matched: the view falls back to list position 0 and a toast says the account
            // was not found.
            mUseAccountId = false;
            mAccountId = 0;
            Toast.makeText(this, "Account not found", Toast.LENGTH_SHORT).show();
        }
    }

    private void createView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Obtain Account
        if (mUseAccountId) {
            // Id-based selection reads from the database; position-based selection indexes the
            // application's cached account list.
            mAccount = mDbHelper.getAccountById(mAccountId, false);
        } else {
            mAccount = mWalnutApp.getAccounts().get(mAccountId);
        }

        // Start time of operation
        if (mStartPoint == 0)
            mStartPoint = System.currentTimeMillis();
        mSDcalendar = Calendar.getInstance();
        mEDcalendar = Calendar.getInstance();
        mSDcalendar.setTime(new Date(mStartPoint));
        mEDcalendar.setTime(new Date(mStartPoint));

        // Set Dates according to the filter - Day, Week, Month
        if (mDaySelection) {
            Util.DateTimeUtil.setTimeToBeginningOfDay(mSDcalendar);
            Util.DateTimeUtil.setTimeToEndofDay(mEDcalendar);
        } else if (mWeekSelection) {
            Util.DateTimeUtil.setTimeToBeginningOfWeek(mSDcalendar);
            Util.DateTimeUtil.setTimeToEndOfWeek(mEDcalendar);
        } else if (mAccount.getType() == 0 && !mMonthSelection) {
            Calendar firstTxnDate = mDbHelper.getFirstTransactionDate();
            Util.DateTimeUtil.setTimeToBeginningOfMonth(firstTxnDate);
            mSDcalendar.setTime(firstTxnDate.getTime());
            mEDcalendar.setTimeInMillis(System.currentTimeMillis());
            Util.DateTimeUtil.setTimeToEndOfMonth(mEDcalendar);
        } else {
            Util.DateTimeUtil.setTimeToBeginningOfMonth(mSDcalendar);
            Util.DateTimeUtil.setTimeToEndOfMonth(mEDcalendar);
        }

        // The end can fall before the start, for example when the first transaction is later than
        // now; the start is then moved to the beginning of the end's month so the range is never
        // reversed.
        if (mEDcalendar.before(mSDcalendar)) {
            mSDcalendar.setTimeInMillis(mEDcalendar.getTimeInMillis());
            Util.DateTimeUtil.setTimeToBeginningOfMonth(mSDcalendar);
        }

        Log.i(TAG, "Start point: " + new Date(mStartPoint));
        Log.i(TAG, "Start date: " + new Date(mSDcalendar.getTimeInMillis()));
        Log.i(TAG, "End date: " + new Date(mEDcalendar.getTimeInMillis()));

        // Setup Action
        if (TextUtils.equals(mAction, "LaunchSettings")) {
            mOpenSettings = true;
        }

        // Link and unlink account popup dialog
        if (mAccount.isSuggestedAccount() && !mAccount.isNotAnExpenseAccount()) {
            String accountKey = "Pref-Account-LaunchCount-" + mAccount.getName() + "-" + mAccount.getPan();
            int launchCount = mSp.getInt(accountKey, 0);
            if (launchCount % 10 == 0) {
                mLinkedAccounts = mDbHelper.getLinkedAccounts(mAccount.get_id());
                boolean hasLinkedAccounts = (mLinkedAccounts != null && mLinkedAccounts.size() > 0);
                // The popup only appears when no accounts are linked yet and the launch is not
                // meant to open settings.
                if (!hasLinkedAccounts && !mOpenSettings) {
                    showLinkUnlinkPopupDialog(mAccount, true);
                }
            } else {
                if (launchCount != -1) {
                    mSp.edit().putInt(accountKey, launchCount + 1).apply();
                }
            }
        }

        Log.i(TAG, "mFilterType:" + mFilterType);
        Log.i(TAG, "mFilterValue:" + mFilterValue);
        Log.i(TAG, "mStartPoint:" + mStartPoint);
        Log.i(TAG, "mUseAccountId:" + mUseAccountId);
        Log.i(TAG, "mAccountId:" + mAccountId);
        Log.i(TAG, "mMonthSelection:" + mMonthSelection);
        Log.i(TAG, "mDaySelection:" + mDaySelection);
        Log.i(TAG, "WeekSelection:" + mWeekSelection);

        /**** setup views ****/
        mInflater = inflater;
        // Condensed typeface shared by all chart labels and values.
        mTypeFace = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        // getTransactionListView must come before setupAccount, which colors mPagerView that this
        // call finds, and before readData, which fills the pages and the adapter created here.
        getTransactionListView();
        // For type-3 accounts this applies a stored bill-cycle day, or opens the picker when none
        // is stored.
        setAccountInfo(mAccount, false);
        setupAccount(true);

        // Back press closes the right drawer first if it is open
        setOnBackPressedListener(new OnBackPressedListener() {
                                     @Override
                                     public int doBack() {
                                         int val = -1;
                                         if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)){
                                             mDrawerLayout.closeDrawer(Gravity.RIGHT);
                                             val = 1;
                                         }
                                         return val;
                                     }
                                 }
        );
    }

    /**
     * expenseState is accepted but does not change what is shown; the title, subtitle and
     * background color come from the other arguments.
     */
    public void onSectionAttached(String title, String subTitle, int color, int expenseState) {
        // Updates the title, subtitle and color of the top bar
        TextView textView = (TextView) mToolbar.findViewById(android.support.design.R.id.title);
        if (textView != null) {
            textView.setText(title);
        }
        TextView textView1 = (TextView) mToolbar.findViewById(R.id.subtitle);
        if (textView1 != null) {
            textView1.setText(subTitle);
            // An empty subtitle hides its view so the title alone fills the toolbar.
            if (TextUtils.isEmpty(subTitle)) {
                textView1.setVisibility(View.GONE);
            } else
                textView1.setVisibility(View.VISIBLE);
        }
        mToolbar.setBackgroundColor(color);
    }

    /**
     * Public and static; onCreate extends the returned filter with the security-changed and
     * hide-balance actions before registering.
     */
    public static IntentFilter makeWalnutUpdatesIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");
        return intentFilter;
    }

    /*
     * Reload data when new data / updates arrive
     */
    public void reloadData() {
        Log.i(TAG, "**** Reloading data ***");
        mAccounts = mWalnutApp.getAccounts();
        onNewDataAvailable(mAccounts);
    }

    /**
     * Only records the result; it takes effect when finish() calls setResult.
     */
    public void setResultInfo(Intent i, int resultCode) {
        mResultCode = resultCode;
        mResultIntent = i;
    }

    /**
     * Looks up the parent of accId and returns the index of the list entry with the same id whose
     * type and name equal the parent's. Entries are counted from 0, and when nothing matches the
     * method returns 1.
     */
    private int getAccountPosition(long accId) {
        Account openAcc = mWalnutApp.getDbHelper().getAccountTable().getParentAccount(accId);
        int selection = 0;
        for (Account acc : WalnutApp.getInstance().getAccounts()) {
            if (acc.get_id() == accId && openAcc.getType() == acc.getType() && TextUtils.equals(acc.getName(), openAcc.getName()))
                return selection;
            selection++;
        }
        return 1;
    }

    public Toolbar getmToolbar() {
        return mToolbar;
    }

    @Override
    public void onBackPressed() {
        OnBackPressedListener currentFragment = onBackPressedListener;

        if (currentFragment != null) {
            // lets see if the listener can handle onBackPressed
            int doBackResult = currentFragment.doBack();
            if (doBackResult == 1) {
                Log.i(TAG, "Back handled by Fragment!!");
                return;
            }
        }

        if (!isFinishing())
            finish();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    /**
     * True when the settings item exists and the view is a non-type-0 account or a category,
     * excluding the merchant and tag filters.
     */
    private boolean settingTipVisibilityFlag() {
        return mSettingsMi != null && (mAccount.getType() != 0 || mFilterType == 1) &&
                mFilterType != 3 && mFilterType != 2;
    }

    /**
     * Anchors the tooltip near the right end of the toolbar: the x offset is 4 dp, or 44 dp when
     * the report item is visible outside category and merchant views. On a 1080 px wide toolbar at
     * density 3 that is 1080 - 132 = 948 px, and y is the toolbar height minus 15 px.
     */
    private void showAccountSettingsTip() {
        int toolBarHeight = getmToolbar().getHeight();
        int toolBarWidth = getmToolbar().getWidth();
        float measureWidth = 4;
        if (mReportReviewMi.isVisible() && 1 != mFilterType && 2 != mFilterType) {
            measureWidth = 44;
        }
        final int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, measureWidth, getResources().getDisplayMetrics());
        final int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        if (mHelp != null) {
            mHelp.dismiss();
        }
        mHelp = Help.make(mTopView, toolBarWidth - x, toolBarHeight - y,
                getString(R.string.accountSettingsToolTip));
        mHelp.setPosition(false, false)
                .setTopCalloutGravity(Gravity.RIGHT)
                .setTopTipEnabled(true)
                .setDismissListener(new View.OnClickListener() {
                    // Dismissing records the tip as seen and chains to the next applicable tip.
                    @Override
                    public void onClick(View v) {
                        mSp.edit().putBoolean("tip_accountSettings", true).apply();
                        showNextToolTip();
                    }
                }).show();
    }

    /**
     * The export tip is only useful when the list holds at least one transaction.
     */
    private boolean exportTipVisibilityFlag() {
        return mTxnList != null && mTxnList.size() > 0;
    }

    /**
     * Always uses the 4 dp offset; dismissing records the export tip as seen and chains nothing
     * further.
     */
    private void showAccountExportTip() {
        int toolBarHeight = getmToolbar().getHeight();
        int toolBarWidth = getmToolbar().getWidth();
        float measureWidth = 4;
        final int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, measureWidth, getResources().getDisplayMetrics());
        final int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        if (mHelp != null) {
            mHelp.dismiss();
        }
        mHelp = Help.make(mTopView, toolBarWidth - x, toolBarHeight - y,
                getString(R.string.accountExportToolTip));
        mHelp.setPosition(false, false)
                .setTopCalloutGravity(Gravity.RIGHT)
                .setTopTipEnabled(true)
                .setDismissListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSp.edit().putBoolean("tip_exportSettings", true).apply();
                    }
                }).show();
    }

    /**
     * Sets color, title and account ids for the current filter, then updates the toolbar and pager
     * background. mAccountIds is cleared first so filters that do not set it send null to the next
     * read.
     */
    private void setupAccount(boolean showFirstTip) {
        mAccountIds = null;
        switch (mFilterType) {
            case 0:
                // A type-0 account in the unfiltered view gets the primary color, the cash title
                // and no account ids.
                if (mAccount.getType() == 0) {
                    mColor = getResources().getColor(R.color.primary);
                    mTitle = getString(R.string.cash);
                } else {
                    mColor = WalnutResourceFactory.getAccountColor(this, mAccount);
                    // The display PAN is appended as " - PAN" unless it is empty or "unknown".
                    mTitle = mAccount.getDisplayName() + (
                            !TextUtils.isEmpty(mAccount.getDisplayPan()) &&
                                    !"unknown".equalsIgnoreCase(mAccount.getDisplayPan())
                            ? " - " + mAccount.getDisplayPan() : "");
                    mAccountIds = new int[]{mAccount.get_id()};
                    if (mAccount.isNotAnExpenseAccount()) {
                        mAccountExpenseState = 2;
                    } else {
                        mAccountExpenseState = 1;
                    }
                    // Only these account types get an app-index title: the trimmed display name,
                    // then the type name when there is one, then the raw name in brackets when it
                    // differs from the display name.
                    boolean isAccountValid = mAccount.getType() == 2 || mAccount.getType() == 1 ||
                            mAccount.getType() == 3 || mAccount.getType() == 17 ||
                            mAccount.getType() == 18;
                    if (isAccountValid) {
                        String accType = Account.getAccountTypeName(mAccount.getType());
                        mAppIndexTitle = mAccount.getDisplayName().trim();
                        if (accType != null) {
                            mAppIndexTitle += " " + accType;
                        }
                        if (!mAccount.getDisplayName().equals(mAccount.getName()))
                            mAppIndexTitle += " [" + mAccount.getName().trim() + "]";
                    }
                }
                break;
            case 1:
                // Category views take the category's color and display name and restrict to the
                // account only when it is not type 0.
                mColor = WalnutResourceFactory.getCategoryColor(this, mFilterValue);
                mTitle = Transaction.getCategoryName(this, mFilterValue);
                if (mAccount.getType() != 0) {
                    mAccountIds = new int[]{mAccount.get_id()};
                }
                break;
            case 2:
                // Merchant views show the merchant in upper case with the account color, or a
                // neutral color for type-0 accounts.
                mTitle = mFilterValue.toUpperCase();
                if (mAccount.getType() == 0) {
                    mColor = getResources().getColor(R.color.switchThumbNormal);
                } else {
                    mColor = WalnutResourceFactory.getAccountColor(this, mAccount);
                    mAccountIds = new int[]{mAccount.get_id()};
                }
                break;
            case 3:
                // Tag views are never limited to an account and show the tag with a leading "#".
                mColor = getResources().getColor(R.color.switchThumbNormal);
                mTitle = "#" + mFilterValue;
                break;
            case 4:
                // Transaction types 3 and 15 get the loan-adjust title and attention color, and no
                // account ids, so the read is not limited to one account.
                if (mTypeValue == 3 || mTypeValue == 15) {
                    mTitle = getString(R.string.loan_adjust);
                    mColor = getResources().getColor(R.color.attention);
                    break;
                } else {
                    mColor = WalnutResourceFactory.getAccountColor(this, mAccount);
                    mTitle = mAccount.getDisplayName() + (
                            !TextUtils.isEmpty(mAccount.getDisplayPan()) &&
                                    !"unknown".equalsIgnoreCase(mAccount.getDisplayPan()) ?
                                    " - " + mAccount.getDisplayPan() : "");
                    mAccountIds = new int[]{mAccount.get_id()};
                }
                break;
            case 5:
                // Recurring views show the filter value in upper case, colored like merchant
                // views.
                mTitle = mFilterValue.toUpperCase();
                if (mAccount.getType() == 0) {
                    mColor = getResources().getColor(R.color.switchThumbNormal);
                } else {
                    mColor = WalnutResourceFactory.getAccountColor(this, mAccount);
                    mAccountIds = new int[]{mAccount.get_id()};
                }
                break;
            default:
                mTitle = getString(R.string.overall);
                mColor = getResources().getColor(R.color.switchThumbNormal);
                break;
        }
        String title = getHeaderTitle();

        // A tag view without month selection shows the tag as the title with no subtitle; every
        // other view shows the date or account title over mTitle.
        if (mFilterType == 3) {
            if (mMonthSelection) {
                onSectionAttached(title, mTitle, mColor, mAccountExpenseState);
            } else {
                onSectionAttached(mTitle, "", mColor, mAccountExpenseState);
            }
        } else {
            onSectionAttached(title, mTitle, mColor, mAccountExpenseState);
        }

        // The pager background follows the same color as the toolbar.
        mPagerView.setBackgroundColor(mColor);
    }

    /**
     * Picks the toolbar title in priority order: recurrence type from the "dayCycle" extra, the
     * stored cycle label of a type-3 month view, the month name of a month view, the transaction
     * span of a type-0 account, and otherwise the account name with its PAN.
     */
    private String getHeaderTitle() {
        String title;
        if (mFilterType == 5) {
            title = Cluster.ClusterRecursion.getRecursionType(getIntent().getIntExtra("dayCycle", 0));
        } else if (mAccount.getType() == 3 && mMonthSelection) {
            title = mAccount.getCycleMonth(selectedMonth);
            if (TextUtils.isEmpty(title)) {
                title = mAccount.getDisplayName();
            }
        } else if (mMonthSelection) {
            // Style 2 gives the full month name, with the year appended only when the month is not
            // in the current year.
            title = getDisplayDate(mStartPoint, 2, false);
        } else if (mAccount.getType() == 0) {
            Calendar firstTxnDate = mDbHelper.getFirstTransactionDate();
            Util.DateTimeUtil.setTimeToBeginningOfMonth(firstTxnDate);
            Calendar currentDate = Calendar.getInstance();
            // With the first transaction in March of this year and now July, the title is "Mar -
            // Jul"; if both fall in the current month only the current month shows; across years
            // each side carries its year.
            if(Util.DateTimeUtil.isSameMonthYear(firstTxnDate, currentDate)) {
                title = getDisplayDate(currentDate.getTimeInMillis(), 1, false);
            } else if (Util.DateTimeUtil.isSameYear(firstTxnDate, currentDate)) {
                title = getDisplayDate(firstTxnDate.getTimeInMillis(), 1, false) + " - " + getDisplayDate(currentDate.getTimeInMillis(), 1, false);
            } else {
                title = getDisplayDate(firstTxnDate.getTimeInMillis(), 1, true) + " - " + getDisplayDate(currentDate.getTimeInMillis(), 1, true);
            }
        } else {
            title = mAccount.getDisplayName();
            // Uses the raw PAN, not the display PAN, skipping it when empty or "unknown".
            if (!TextUtils.isEmpty(mAccount.getPan()) && !"unknown".equalsIgnoreCase(mAccount.getPan())) {
                title += " - " + mAccount.getPan();
            }
        }
        return title;
    }

    @Override
    public void onNewDataAvailable(ArrayList<Account> accounts) {
        Log.i(TAG, "******** onNewDataAvailable -----------");
        for (Account acc : mWalnutApp.getAccounts()) {

            if (mAccount.get_id() == acc.get_id()) {
                if (acc.getType() == 13 ||
                    acc.getType() == 12 ||
                    acc.getType() == 11) {
                    acc.setCycleMonthMap(mAccount.getCycleMonthMap());
                    mAccount = acc;

                } else if (mAccount.getType() == acc.getType() &&
                  TextUtils.equals(acc.getName(), mAccount.getName())) {
                    acc.setCycleMonthMap(mAccount.getCycleMonthMap());
                    mAccount = acc;
                }
            }
        }

        setupAccount(false);

        if (mAccount.getType() == 3) {
            String billDayKey;
            int billDatePref;
            SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(this);
            billDayKey = mAccount.getName() + "-" + mAccount.getPan();
            billDatePref = mSp.getInt(billDayKey, -1);
            // A stored bill-cycle day, saved by the picker in getCardInfo, overrides whatever the
            // refreshed account carries.
            if (billDatePref != -1) {
                mAccount.setBillCycleDay(billDatePref);
            }
        }
        // Writes false back only when the flag is unset, so a stored true is left alone.
        if(!mSp.getBoolean("tip_accountSettings", false)) {
            mSp.edit().putBoolean("tip_accountSettings", false).apply();
        }
        readData();
    }

    private void readData() {
        // A read still in flight is superseded by this one.
        if (mReadDbTask != null)
            mReadDbTask.cancel(true);
        // Range for the read. A custom range is widened to whole months, so picking the 10th of
        // one month to the 20th of a later month reads from the 1st of the first to the end of the
        // last; a month view reads the start point's month; otherwise no dates are passed and the
        // task reads all transactions, or for type-3 accounts computes a cycle itself.
        if (mIsDateFiltersOn) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(mSDcalendar.getTimeInMillis());
            Log.i(TAG, "START onDate-->>" + start.getTime());
            Util.DateTimeUtil.setTimeToBeginningOfMonth(start);

            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(mEDcalendar.getTimeInMillis());
            Log.i(TAG, "END onDate-->>" + end.getTime());
            Util.DateTimeUtil.setTimeToEndOfMonth(end);

            mReadDbTask = new ReadDBTask(this, start.getTime(), end.getTime());
        } else if (mMonthSelection) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(mStartPoint);
            Util.DateTimeUtil.setTimeToBeginningOfMonth(start);

            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(mStartPoint);
            Util.DateTimeUtil.setTimeToEndOfMonth(end);

            mReadDbTask = new ReadDBTask(this, start.getTime(), end.getTime());
        } else {
            mReadDbTask = new ReadDBTask(this);
        }

        // Statements are read synchronously here only to decide whether the bill-review item is
        // visible.
        ArrayList<ShortSms> statements = null;
        if (mAccount != null && mAccount.getType() != 0 && mAccountIds != null) {
            statements = mDbHelper.getStatements(mAccountIds, null, null, null, true);
        }

        setupBillMenuItem(statements);

        // The pool executor lets tasks start while an earlier one is still running, and the
        // synchronized block in doInBackground makes them run one at a time; mAccountIds becomes
        // the single varargs element, so the task reads it as accIds[0], possibly null.
        mReadDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
          mAccountIds);
    }


    /**
     * The settings tip comes first; the export tip only shows once the settings tip is recorded or
     * does not apply.
     */
    private void showNextToolTip() {
        if (isFinishing()) return;
        if(!mSp.getBoolean("tip_accountSettings", false) && settingTipVisibilityFlag()) {
            showAccountSettingsTip();
        }else if(!mSp.getBoolean("tip_exportSettings", false) && exportTipVisibilityFlag()){
            showAccountExportTip();
        }
    }

    /**
     * Category, merchant and type views get no date drawer. For the others the drawer is wired
     * only when the current list has transactions, and it stays locked closed when the list is
     * empty.
     */
    private void setUpFilterView() {
        if (1 == mFilterType || 2 == mFilterType
          || 4 == mFilterType) {
            // No date filter for these views: keep the drawer locked closed
            if (null != mReportReviewMi) {
                mReportReviewMi.setVisible(false);
            }
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            // These formats are created here only, so getReportDate and the Calendar
            // getDisplayDate need this method to have taken this branch first.
            mDateformat = new SimpleDateFormat(datePattern);
            mDisplayDateFormat = new SimpleDateFormat(displayDatePattern);
            final TextView startDateTV = (TextView) mSliderLeftView.findViewById(R.id.start_date);
            final TextView EndDateTV = (TextView) mSliderLeftView.findViewById(R.id.end_date);

            startDatePrev = (ImageView) mSliderLeftView.findViewById(R.id.start_date_prev);
            startDateNext = (ImageView) mSliderLeftView.findViewById(R.id.start_date_next);

            // Tag 0 means previous month and 1 next month; the arrow listeners pass it to
            // updateFilterDate.
            startDatePrev.setTag(0);
            startDateNext.setTag(1);
            startDatePrev.setOnClickListener(mStartDateArrowClickListener);
            startDateNext.setOnClickListener(mStartDateArrowClickListener);

            endDatePrev = (ImageView) mSliderLeftView.findViewById(R.id.end_date_prev);
            endDateNext = (ImageView) mSliderLeftView.findViewById(R.id.end_date_next);

            endDatePrev.setTag(0);
            endDateNext.setTag(1);
            endDatePrev.setOnClickListener(mEndDateArrowClickListener);
            endDateNext.setOnClickListener(mEndDateArrowClickListener);

            Button reviewBtn = (Button) mSliderLeftView.findViewById(R.id.review_btn);
            Button exportBtn = (Button) mSliderLeftView.findViewById(R.id.export_btn);
            final ImageView resetBtn = (ImageView) mSliderLeftView.findViewById(R.id.reset_btn);


            final View startNavigator = mSliderLeftView.findViewById(R.id.start_date_navi);
            final View endNavigator = mSliderLeftView.findViewById(R.id.end_date_navi);

            final RelativeLayout SDCalendarViewContainer = (RelativeLayout) mSliderLeftView.findViewById(R.id.calendar_view_container);
            final RelativeLayout EDCalendarViewContainer = (RelativeLayout) mSliderLeftView.findViewById(R.id.end_date_calendar_view_container);

            mSDCalendarView = (CalendarView) mSliderLeftView.findViewById(R.id.calendar_view);
            mEDCalendarView = (CalendarView) mSliderLeftView.findViewById(R.id.end_date_calendar_view);

            startDateContainer = (RelativeLayout) mSliderLeftView.findViewById(R.id.start_date_container);
            endDateContainer = (RelativeLayout) mSliderLeftView.findViewById(R.id.end_date_container);
            if (mTxnList != null && mTxnList.size() > 0) {

                if (null != mReportReviewMi) {
                    mReportReviewMi.setVisible(true);
                }

                long min;
                // The last list entry is taken as the oldest transaction, and its month start
                // bounds the pickers.
                Transaction startobj = (Transaction) mTxnList.get(mTxnList.size() - 1);

                Calendar minDate = Calendar.getInstance();
                minDate.setTime(startobj.getTxnDate());
                Util.DateTimeUtil.setTimeToBeginningOfMonth(minDate);

                Calendar maxDate = Calendar.getInstance();
                Util.DateTimeUtil.setTimeToEndOfMonth(maxDate);

                // The lower bound is the earlier of the range start and the oldest transaction's
                // month start, moved to the start of its day, so the current range always fits in
                // the pickers.
                if (mSDcalendar.before(minDate)) {
                    min = mSDcalendar.getTimeInMillis();
                } else {
                    min = minDate.getTimeInMillis();
                }

                minDate = Calendar.getInstance();
                minDate.setTimeInMillis(min);
                Util.DateTimeUtil.setTimeToBeginningOfDay(minDate);

                mSDCalendarView.setMinDate(minDate.getTimeInMillis());
                mEDCalendarView.setMinDate(minDate.getTimeInMillis());

                long l;

                // The upper bound is the later of the range end and the end of the current month,
                // moved to the end of its day.
                if (mEDcalendar.after(maxDate)) {
                    l = mEDcalendar.getTimeInMillis();
                } else {
                    l = maxDate.getTimeInMillis();
                }

                maxDate = Calendar.getInstance();
                maxDate.setTimeInMillis(l);
                Util.DateTimeUtil.setTimeToEndofDay(maxDate);

                mSDCalendarView.setMaxDate(maxDate.getTimeInMillis());

                mEDCalendarView.setMaxDate(maxDate.getTimeInMillis());

                Log.i(TAG, "MINDATE -" + minDate.getTime());
                Log.i(TAG, "MAXDATE -" + maxDate.getTime());

                Log.i(TAG, "start date -" + mSDcalendar.getTime());
                Log.i(TAG, "end date -" + mEDcalendar.getTime());

                startDateTV.setText(getDisplayDate(mSDcalendar));
                // The start calendar's container is made visible only while its date is set and
                // then hidden again; the end calendar is set while its container keeps its current
                // visibility.
                SDCalendarViewContainer.setVisibility(View.VISIBLE);

                mSDCalendarView.setDate(mSDcalendar.getTimeInMillis(), false, true);
                SDCalendarViewContainer.setVisibility(View.GONE);

                EndDateTV.setText(getDisplayDate(mEDcalendar));
                mEDCalendarView.setDate(mEDcalendar.getTimeInMillis(), false, true);

                setupStartDateIndicator();
                setupEndDateIndicator();
                // Tapping the start label opens its calendar and closes the end one, or closes it
                // if it is open; the container's Boolean tag records that the user opened it,
                // which the date-change listener reads to close it after a pick.
                final View.OnClickListener mSDCalendarClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (EDCalendarViewContainer.getVisibility() == View.VISIBLE) {
                            EDCalendarViewContainer.setVisibility(View.GONE);
                            endNavigator.setVisibility(View.GONE);
                        }

                        if (SDCalendarViewContainer.getVisibility() == View.GONE) {
                            startDateContainer.setTag(true);
                            SDCalendarViewContainer.setVisibility(View.VISIBLE);
                            startNavigator.setVisibility(View.VISIBLE);
                        } else {
                            startDateContainer.setTag(false);
                            SDCalendarViewContainer.setVisibility(View.GONE);
                            startNavigator.setVisibility(View.GONE);
                        }
                    }
                };

                // Mirror of the start toggle for the end calendar and its navigator.
                final View.OnClickListener mEDCalendarClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (SDCalendarViewContainer.getVisibility() == View.VISIBLE) {
                            SDCalendarViewContainer.setVisibility(View.GONE);
                            startNavigator.setVisibility(View.GONE);
                        }

                        if (EDCalendarViewContainer.getVisibility() == View.GONE) {
                            endDateContainer.setTag(true);
                            EDCalendarViewContainer.setVisibility(View.VISIBLE);
                            endNavigator.setVisibility(View.VISIBLE);
                        } else {
                            endDateContainer.setTag(false);
                            EDCalendarViewContainer.setVisibility(View.GONE);
                            endNavigator.setVisibility(View.GONE);
                        }
                    }
                };

                exportBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Counts only transactions strictly between the range start and end; with
                        // none in range a toast explains, otherwise the backup or export flow
                        // starts and the drawer closes.
                        if (getexportTransactionCount() == 0) {

                            Toast.makeText(SpendViewActivity.this,
                              SpendViewActivity.this.getString(R.string.export_zero_transactions),
                              Toast.LENGTH_LONG).show();
                        } else {
                            enableBackup();
                            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                            }
                        }
                    }
                });


                reviewBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Applying a range marks it as active and resettable, clears all pages,
                        // puts the header back at the top, hides the toolbar shadow and reads
                        // again with the chosen dates.
                        mIsDateFiltersOn = true;
                        mToDataResetFlag = true;
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                        mViews.clear();
                        mSpendPager.getAdapter().notifyDataSetChanged();
                        mTopView.setTranslationY(0.0f);
                        mToolbarShadow.animate().alpha(0.0f);
                        readData();
                    }
                });

                resetBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reset restores the default day, week or month range around the start
                        // point only after a custom range was applied; the calendars and the
                        // drawer are closed either way.
                        if (mToDataResetFlag) {
                            mSDcalendar.setTime(new Date(mStartPoint));
                            mEDcalendar.setTime(new Date(mStartPoint));
                            if (mDaySelection) {
                                Util.DateTimeUtil.setTimeToBeginningOfDay(mSDcalendar);
                                Util.DateTimeUtil.setTimeToEndofDay(mEDcalendar);
                            } else if (mWeekSelection) {
                                Util.DateTimeUtil.setTimeToBeginningOfWeek(mSDcalendar);
                                Util.DateTimeUtil.setTimeToEndOfWeek(mEDcalendar);
                            } else {
                                Util.DateTimeUtil.setTimeToBeginningOfMonth(mSDcalendar);
                                Util.DateTimeUtil.setTimeToEndOfMonth(mEDcalendar);
                            }
                            mToDataResetFlag = false;
                            mIsDateFiltersOn = false;
                            mViews.clear();
                            mSpendPager.getAdapter().notifyDataSetChanged();
                            readData();
                            setupAccount(false);
                        }
                        if (EDCalendarViewContainer.getVisibility() == View.VISIBLE) {
                            EDCalendarViewContainer.setVisibility(View.GONE);
                        }
                        if (SDCalendarViewContainer.getVisibility() == View.VISIBLE) {
                            SDCalendarViewContainer.setVisibility(View.GONE);
                        }
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    }
                });


                // Accepts a new end date only when it is later than the start; the candidate
                // Calendar keeps the current time of day and the end is then moved to the end of
                // that day. A rejected pick puts the calendar back on its current date and shows a
                // toast.
                final CalendarView.OnDateChangeListener mEndDateChangeListener = new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
                        mYear = year;
                        mMonthOfYear = monthOfYear;
                        mDayOfMonth = dayOfMonth;
                        Calendar c = Calendar.getInstance();
                        c.set(mYear, mMonthOfYear, mDayOfMonth);

                        //Compare dates
                        int compare = c.compareTo(mSDcalendar);
                        if (compare > 0) {
                            //set value
                            mEDcalendar.setTimeInMillis(c.getTimeInMillis());
                            Util.DateTimeUtil.setTimeToEndofDay(mEDcalendar);
                            EndDateTV.setText(String.valueOf(mDayOfMonth) + " " +
                              c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " +
                              String.valueOf(mYear));
                            setupEndDateIndicator();
                        } else {
                            //Toast, "End date must be greater than start date"
                            view.setDate(view.getDate());
                            Toast.makeText(SpendViewActivity.this, "End date must be greater than start date", Toast.LENGTH_LONG).show();
                        }
                        // The calendar's tag is false right after an arrow moved it; the picker is
                        // closed only when the user opened it and the change came from a user
                        // pick, and the tag is set back to true for the next pick.
                        boolean isShown = true;
                        if (view.getTag() != null) {
                            isShown = (Boolean) view.getTag();
                        }

                        if (endDateContainer.getTag() != null) {
                            boolean isVisible = (Boolean) endDateContainer.getTag();
                            if (isVisible) {
                                if (isShown) {
                                    mEDCalendarClickListener.onClick(null);
                                }
                            }
                        }
                        view.setTag(true);
                    }
                };


                // Mirror of the end-date listener: accepts the date only when it is earlier than
                // the end, moves it to the start of that day and refreshes the start label and
                // arrows.
                final CalendarView.OnDateChangeListener mStartDateChangeListener = new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
                        mYear = year;
                        mMonthOfYear = monthOfYear;
                        mDayOfMonth = dayOfMonth;

                        Calendar c = Calendar.getInstance();
                        c.set(mYear, mMonthOfYear, mDayOfMonth);

                        //Compare dates
                        int compare = c.compareTo(mEDcalendar);
                        if (compare < 0) {
                            //set value
                            mSDcalendar.setTimeInMillis(c.getTimeInMillis());
                            Util.DateTimeUtil.setTimeToBeginningOfDay(mSDcalendar);
                            startDateTV.setText(String.valueOf(mDayOfMonth) + " " +
                              c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " +
                              String.valueOf(mYear));

                            setupStartDateIndicator();
                        } else {
                            //Toast, Start date must be less than end date
                            view.setDate(view.getDate());
                            Toast.makeText(SpendViewActivity.this, "Start date must be less than end date", Toast.LENGTH_LONG).show();
                        }
                        boolean isShown = true;
                        if (view.getTag() != null) {
                            isShown = (Boolean) view.getTag();
                        }

                        if (startDateContainer.getTag() != null) {
                            boolean isVisible = (Boolean) startDateContainer.getTag();
                            if (isVisible) {
                                if (isShown) {
                                    mSDCalendarClickListener.onClick(null);
                                }
                            }
                        }
                        view.setTag(true);
                    }
                };


                startDateContainer.setOnClickListener(mSDCalendarClickListener);
                mSDCalendarView.setOnDateChangeListener(mStartDateChangeListener);

                endDateContainer.setOnClickListener(mEDCalendarClickListener);
                mEDCalendarView.setOnDateChangeListener(mEndDateChangeListener);
            } else {
                if (null != mReportReviewMi) {
                    mReportReviewMi.setVisible(false);
                }
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }


    /**
     * Moves the given picker one month back for tag 0 or forward for tag 1, only when hasPrev or
     * hasNext allows; the calendar's tag is set to false so its change listener keeps the picker
     * open.
     */
    private void updateFilterDate(int tag, CalendarView calendarView, long currDate) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(currDate);
        if (tag == 0) {
            if (hasPrev(currentDate.getTimeInMillis(), calendarView.getMinDate())) {
                currentDate.add(Calendar.MONTH, -1);
                calendarView.setTag(false);
                calendarView.setDate(currentDate.getTimeInMillis(), true, true);
            }
        }
        if (tag == 1) {
            if (hasNext(currentDate.getTimeInMillis(), calendarView.getMaxDate())) {
                currentDate.add(Calendar.MONTH, 1);
                calendarView.setTag(false);
                calendarView.setDate(currentDate.getTimeInMillis(), true, true);
            }
        }
    }



    /**
     * A view action whose title is mAppIndexTitle and whose URI ends with the account UUID;
     * onStart passes it to start and onStop to end.
     */
    private Action getAppIndexAction() {
        Uri APP_URI = BASE_APP_URI.buildUpon().appendPath(
          String.valueOf(mAccount.getUuid())).build();
        return Action.newAction(
          "http://schema.org/ViewAction",
          mAppIndexTitle,
          APP_URI
        );
    }

    /**
     * Arrows are drawn at full opacity when a move is possible and at 0.6 when it is not.
     */
    private void setupStartDateIndicator() {
        startDatePrev.setAlpha(hasPrev(mSDcalendar.getTimeInMillis(), mSDCalendarView.getMinDate()) ?
                1f : 0.6f);
        startDateNext.setAlpha(hasNext(mSDcalendar.getTimeInMillis(), mSDCalendarView.getMaxDate()) ?
                1f : 0.6f);
    }

    private void setupEndDateIndicator() {
        endDatePrev.setAlpha(hasPrev(mEDcalendar.getTimeInMillis(), mEDCalendarView.getMinDate()) ?
                1f :  0.6f);
        endDateNext.setAlpha(hasNext(mEDcalendar.getTimeInMillis(), mEDCalendarView.getMaxDate()) ?
                1f : 0.6f);
    }

    /**
     * True when one month later is still within the maximum, or when one month later lands in the
     * current month. For a date on the 20th and a maximum at the end of that month, the 20th of
     * the next month is beyond it, so the result is true only if that next month is the current
     * month.
     */
    private boolean hasNext(long date, long max) {
        Calendar maxDate = Calendar.getInstance();
        maxDate.setTimeInMillis(max);
        Calendar currentDate =  Calendar.getInstance();
        currentDate.setTimeInMillis(date);
        currentDate.add(Calendar.MONTH,1);
        return currentDate.compareTo(maxDate) <= 0 ||
                Util.DateTimeUtil.isSameMonthYear(currentDate,  Calendar.getInstance());
    }

    /**
     * True when one month earlier is still at or after the minimum, or lies in the minimum's
     * month. With a minimum at the 1st of a month, a date on the 15th of the following month is
     * allowed, while a date on the 10th of the minimum's own month is not.
     */
    private boolean hasPrev(long date, long min) {
        Calendar minDate = Calendar.getInstance();
        minDate.setTimeInMillis(min);
        Calendar currentDate =  Calendar.getInstance();
        currentDate.setTimeInMillis(date);
        currentDate.add(Calendar.MONTH,-1);
        return currentDate.compareTo(minDate) >= 0 ||
                Util.DateTimeUtil.isSameMonthYear(currentDate, minDate);
    }

    /**
     * Relies on mDateformat, created in setUpFilterView for views that get a date drawer.
     */
    private String getReportDate(Calendar c){
        return mDateformat.format(c.getTime());
    }
    /**
     * Relies on mDisplayDateFormat, created together with mDateformat.
     */
    private String getDisplayDate(Calendar c){
        return mDisplayDateFormat.format(c.getTime());
    }

    /***
     * setup the views for the activity
     */
    private void setupView(ArrayList<ShortSms> smsListArrayList) {
        if(mSpendMap != null) setupMonthSpendBarGraphView(mSpendMap);
        else removeFromViewPager(mSpendGraphContainer);
        setupTransactionListView(smsListArrayList);
    }

    /***
     * Sets up the monthly spend bar graph view
     * @param mSpendMap details for setting up the monthly spend bar graph
     */
    private void setupMonthSpendBarGraphView(HashMap<String, SpendBarData> mSpendMap) {
        ArrayList<SpendBarData> spendBarDataArrayList = new ArrayList<>();
        /*
            Let's get the current month :
            we would like to show data for the last six months including the current month
            So lets start from 5 months back
         */
        final Calendar month = Calendar.getInstance();
        month.setTimeInMillis(System.currentTimeMillis());
        if(mAccount.getType() == 3) {
            if(month.get(Calendar.DATE) < mAccount.getBillCycleDay()) {
                month.set(Calendar.DATE, mAccount.getBillCycleDay());
                month.add(Calendar.MONTH,-5);
            } else {
                month.set(Calendar.DATE, mAccount.getBillCycleDay());
                month.add(Calendar.MONTH,-4);
            }
            month.add(Calendar.DATE,-1);
        } else {
            // Other accounts step through the current month and the five before it.
            month.add(Calendar.MONTH,-5);
        }

        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        int monthIndex =0;
        String key;
        SpendBarData spendBarData;
        for(int i=monthIndex;i<6;i++){ //take 6 months
            key = getKeyFromCalendarInstance(month);
            // The lookup key adds the calendar's year to the bar label, matching how addToSpendMap
            // stores entries, so months of different years never collide.
            spendBarData = mSpendMap.get(getKeyFromKeyAndCalendarInstance(key, month));
            xVals.add(key);
            float amount;
            // A period with no entry gets a zero bar and a placeholder carrying the period's time,
            // which BarClickListener uses to scroll; negative totals are drawn as 0.
            if(spendBarData == null) {
                spendBarDataArrayList.add(new SpendBarData(key, 0., month.getTime().getTime()));
                amount = 0f;
                yVals1.add(new BarEntry(amount, i));
            } else {
                spendBarDataArrayList.add(spendBarData);
                amount = spendBarData.amount < 0 ? 0f : (float) spendBarData.amount;
                yVals1.add(new BarEntry(amount, i));
            }
            month.add(Calendar.MONTH,1);
        }

        BarDataSet set1;
        set1 = new BarDataSet(yVals1, "");
        set1.setBarShadowColor(getResources().getColor(R.color.graph_shadow_color));
        set1.setColor(getResources().getColor(R.color.graph_fill_color));
        set1.setHighLightColor(getResources().getColor(R.color.graph_hightlight_color));
        set1.setBarSpacePercent(45.f);
        set1.setHighLightAlpha(255);
        set1.setValueTypeface(mTypeFace);

        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        ValueFormatter customFormatter = new GraphValueFormatter(mNf);
        BarData data = new BarData(xVals, dataSets);
        data.setValueFormatter(customFormatter );
        data.setValueTextColor(getResources().getColor(R.color.graph_hightlight_color));


        monthSpendChart = new BarChart(this);
        // The tag keeps the six SpendBarData in bar order; scrolling, the start-point jump and bar
        // clicks map between bars and list positions through it.
        monthSpendChart.setTag(spendBarDataArrayList);
        monthSpendChart.setData(data);
        monthSpendChart.setVisibleXRange(6);
        data.setValueTextSize(14f);
        monthSpendChart.setRoundedBarEnabled(true);
        monthSpendChart.setDrawValueAboveBar(true);
        monthSpendChart.setDrawBarShadow(false);
        monthSpendChart.setDrawGridBackground(false);
        monthSpendChart.setDescription("");
        monthSpendChart.getLegend().setEnabled(false);
        monthSpendChart.setPinchZoom(false);
        monthSpendChart.setScaleEnabled(false);
        monthSpendChart.setDoubleTapToZoomEnabled(false);
        monthSpendChart.setHighlightPerDragEnabled(false);
        monthSpendChart.setOnChartValueSelectedListener(new BarClickListener());

        // axis config
        XAxis xl = monthSpendChart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawGridLines(false);
        xl.setSpaceBetweenLabels(5);
        xl.setLabelsToSkip(0);
        xl.setAxisLineWidth(0f);
        xl.setAxisLineColor(getResources().getColor(R.color.graph_shadow_color));
        xl.setTextSize(12f);
        xl.setTextColor(getResources().getColor(R.color.graph_hightlight_color));
        xl.setTypeface(mTypeFace);

        YAxis leftAxis = monthSpendChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawLabels(false);
        leftAxis.setValueFormatter(customFormatter);
        // Leaves 10% headroom above the tallest bar, so a tallest bar of 2000 ends the axis at
        // 2200.
        leftAxis.setAxisMaxValue(monthSpendChart.getYMax() * 1.1f);
        YAxis rightAxis = monthSpendChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawLabels(false);
        rightAxis.setValueFormatter(customFormatter);
        // The container always holds exactly one freshly built chart.
        mSpendGraphContainer.removeAllViews();
        mSpendGraphContainer.addView(monthSpendChart);
        monthSpendChart.notifyDataSetChanged();
    }


    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again and apply the new mHasBills.
     */
    private void setupBillMenuItem(final ArrayList<ShortSms> statements) {
        mHasBills = statements != null && statements.size() > 0;
        invalidateOptionsMenu();
    }

    /**
     * A balance counts only when it exists and either the balance or the outstanding amount is
     * non-zero.
     */
    private boolean hasValidBalance() {
        AccountBalance balance = mAccount.getBalanceInfo();
        return balance != null && (balance.getBalance() != 0 || balance.getOutstandingBalance() != 0);
    }

    /**
     * True when the account's misc info has balance-fetch details for its type.
     */
    private boolean hasMiscInfo(){
        return mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null;
    }

    /**
     * The info page needs a balance-info account in the unfiltered view with account ids set, plus
     * at least one of: linked accounts, balance-fetch info, a non-zero balance or an account that
     * could be merged.
     */
    private boolean shouldShowAccountInfoView(){
        boolean hasLinkedAccounts = mLinkedAccounts != null && mLinkedAccounts.size() > 0;
        return (mAccount.isBalanceInfoAccount() && mFilterType == 0
                && mAccountIds != null && (hasLinkedAccounts
                || hasMiscInfo()
                || hasValidBalance()
                || hasAccountToMerge()));
    }

    /**
     * The total page is only added when the list has transactions; with an empty list any
     * previously added total page stays unless the pager is cleared elsewhere.
     */
    private void setupAccountTotalView() {
        if (mTxnList.size() > 0) {
            mAccountTotaltxt.setText(mNf.format(mTotalSpendValue));
            addToViewPager(mAccountTotalView, Constants.ViewType.ACCOUNT_TOTAL);
        }
    }

    private void addTotalSpends(ArrayList<ShortSms> smsList) {
        /*
        We need to calculate total spend for the selected range when no dateFilters are involved.
        if the dateFilter is week or day then we need to take monthly account data to complete the month.
        if dateFilter options are on we will take dateRange values selected using the datefilters
        */
        mTotalSpendValue = 0;
        // Day and week views without a custom range total the whole month of the start point;
        // otherwise the total covers the current range. Bounds are strict, so a transaction
        // exactly on the start or end instant is not counted.
        Calendar tempStart;
        Calendar tempEnd;
        for (ShortSms sms : smsList) {
            Transaction txn = (Transaction) sms;
            tempStart =  Calendar.getInstance();
            tempEnd =  Calendar.getInstance();
            if((mWeekSelection || mDaySelection) &&  !mIsDateFiltersOn) {
                tempStart.setTimeInMillis(mStartPoint);
                tempEnd.setTimeInMillis(mStartPoint);
                Util.DateTimeUtil.setTimeToBeginningOfMonth(tempStart);
                Util.DateTimeUtil.setTimeToEndOfMonth(tempEnd);
            } else {
                tempStart.setTimeInMillis(mSDcalendar.getTimeInMillis());
                tempEnd.setTimeInMillis(mEDcalendar.getTimeInMillis());
            }
            // A transaction counts when it is not marked as not-an-expense and either its account
            // counts as expense or it belongs to a linked account. In a merchant view any
            // transaction not marked as not-an-expense counts. With in-range amounts 100, 50
            // marked not-an-expense and 30, the total is 130.
            if (txn.getTxnDate().after(tempStart.getTime()) && txn.getTxnDate().before(tempEnd.getTime())
                    && (!txn.isNotAnExpense() && txn.isExpenseAccount() || (!txn.isNotAnExpense() && mLinkedAccountIds.contains(String.valueOf(txn.getAccountId()))))) {
                mTotalSpendValue = mTotalSpendValue
                        + txn.getAmount();
            }else if(mFilterType == 2 && txn.getTxnDate().after(tempStart.getTime()) && txn.getTxnDate().before(tempEnd.getTime())){
                if (!txn.isNotAnExpense()) {
                    mTotalSpendValue = mTotalSpendValue + txn.getAmount();
                }
            }
        }
    }

    /**
     * When the page should not show, the direct-pay menu item is made visible instead. Otherwise
     * every container is reset to hidden, refresh and link controls are shown as they apply, the
     * balances are drawn, and the page is removed and re-added so its position is recomputed.
     */
    private void setupAccountInfoView() {
        if (!shouldShowAccountInfoView()) {
            if (mDirectPayMi != null) mDirectPayMi.setVisible(true);
            return;
        }
        mOutBalContainer = mAccountInfoView.findViewById(R.id.out_balance_container);
        mBalContainer = mAccountInfoView.findViewById(R.id.balance_container);
        final View refreshContainer = mAccountInfoView.findViewById(R.id.refresh_container);
        final ImageButton refreshButton = (ImageButton) mAccountInfoView.findViewById(R.id.refresh);
        mBalIcon = (ImageView) mAccountInfoView.findViewById(R.id.balance_icon);
        final TextView refreshText = (TextView) mAccountInfoView.findViewById(R.id.refresh_status);
        mAccountOutBalance = (TextView) mAccountInfoView.findViewById(R.id.out_balance_value);
        mAccountBalanace = (TextView) mAccountInfoView.findViewById(R.id.balance_value);
        mBalLastSyncTime = (TextView) mAccountInfoView.findViewById(R.id.balance_lastsync);
        mOutbalLastSyncTime = (TextView) mAccountInfoView.findViewById(R.id.out_balance_lastsync);
        TextView linkAccHeading = (TextView) mAccountInfoView.findViewById(R.id.link_acc_heading);
        final View linkContainer = mAccountInfoView.findViewById(R.id.link_container);
        final View wPayContainer = mAccountInfoView.findViewById(R.id.wpay_now);
        mAccountBalLock = (ImageView) mAccountInfoView.findViewById(R.id.balance_lock);
        mOutBalLock = (ImageView) mAccountInfoView.findViewById(R.id.out_balance_lock);

        refreshButton.setOnClickListener(mRefreshBalanceClickListener);
        mOutBalContainer.setVisibility(View.GONE);
        mBalContainer.setVisibility(View.GONE);
        refreshContainer.setVisibility(View.GONE);
        linkContainer.setVisibility(View.GONE);
        mBalLastSyncTime.setVisibility(View.GONE);
        mOutbalLastSyncTime.setVisibility(View.GONE);

        // Refresh controls appear only when the account has balance-fetch info.
        if (mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null ) {

                refreshContainer.setVisibility(View.VISIBLE);
        }
        // Stale values are shown disabled, which leaves their styling to the layout's state
        // handling.
        mAccountOutBalance.setEnabled(mAccount.isOutbalUptoDate());
        mOutbalLastSyncTime.setEnabled(mAccount.isOutbalUptoDate());
        mAccountBalanace.setEnabled(mAccount.isBalUptoDate());
        mBalLastSyncTime.setEnabled(mAccount.isBalUptoDate());

        // A type-3 account prompts for an update only when both balance and outstanding are stale;
        // other accounts prompt when the balance alone is stale.
        boolean update = false;
        if (mAccount.getType() == 3) {
            update = (!mAccount.isBalUptoDate() && !mAccount.isOutbalUptoDate());
        } else {
            update = !mAccount.isBalUptoDate();
        }
        refreshText.setText(getResources().getString(update ? R.string.status_upate_account : R.string.status_update));
        // Tapping a balance with lock type 1 and no state-2 verification starts verification,
        // unless one is already pending in state 3; after verification the masked value is
        // redrawn, and only an already verified tap opens the info dialog.
        mOutBalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Balance details need the lock to be verified first
                if(Lock.getLockType(SpendViewActivity.this, mSp) == 1
                        && Lock.getInstance(SpendViewActivity.this).getLockVerified() != 2) {
                    if(Lock.getInstance(SpendViewActivity.this).getLockVerified() != 3) {
                        Lock.getInstance(SpendViewActivity.this).setLockVerified(3);
                        startActivityForResult(Lock.getVerifySecuritySetupIntent(SpendViewActivity.this,
                                        getString(R.string.birthday_title)),
                                4506);
                    }
                } else {
                    showInfoDialog(getString(R.string.dialog_check_balance_received));
                }
            }
        });

        mBalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Balance details need the lock to be verified first
                if(Lock.getLockType(SpendViewActivity.this, mSp) == 1
                        && Lock.getInstance(SpendViewActivity.this).getLockVerified() != 2) {
                    if(Lock.getInstance(SpendViewActivity.this).getLockVerified() != 3) {
                        Lock.getInstance(SpendViewActivity.this).setLockVerified(3);
                        startActivityForResult(Lock.getVerifySecuritySetupIntent(SpendViewActivity.this,
                                        getString(R.string.birthday_title)),
                                4506);
                    }
                } else {
                    showInfoDialog(getString(R.string.dialog_available_balance_received));
                }
            }
        });

        refreshBalanceView();

        ArrayList<Account> accounts = WalnutApp.getInstance().getAccounts();
        ArrayList<Account> mergedAcounts = getRefinedAccounts(accounts, mAccount, false);

        // The link badge shows the number of linked accounts, or "+" when none are linked but some
        // could be merged.
        boolean isLinkedAccountsExist = mLinkedAccounts != null && mLinkedAccounts.size() > 0;
        int totalAccountsInlist;
        if (isLinkedAccountsExist) {
            totalAccountsInlist = mLinkedAccounts.size();
            linkAccHeading.setText(totalAccountsInlist + "");
        } else {
            totalAccountsInlist = mergedAcounts.size();
            if (totalAccountsInlist > 0) linkAccHeading.setText("+");
        }

        // The link control is hidden for accounts not counted as expense even when candidates
        // exist.
        if (totalAccountsInlist > 0) {
            if(!mAccount.isNotAnExpenseAccount()){
                linkContainer.setVisibility(View.VISIBLE);
            }else {
                linkContainer.setVisibility(View.GONE);
            }
            linkContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLinkUnlinkPopupDialog(mAccount, false);
                }
            });

        } else {
            linkContainer.setVisibility(View.GONE);
        }

        // The pay-now control appears only on type-3 accounts and uses the same listener as the
        // direct-pay menu item.
        if(mAccount.getType() == 3) {
            wPayContainer.setVisibility(View.VISIBLE);
            wPayContainer.setOnClickListener(mWPayClickListener);
        } else {
            wPayContainer.setVisibility(View.GONE);
        }


        // Removing first lets addIntoPager, which skips pages already present, insert the page
        // again at its computed position.
        if (mViews.contains(mAccountInfoView) && mSpendPager.getAdapter() != null) {
            mViews.remove(mAccountInfoView);
            mSpendPager.getAdapter().notifyDataSetChanged();
        }
        addToViewPager(mAccountInfoView, Constants.ViewType.ACCOUNT_INFO);
    }

    /**
     * Draws balance values on the info page; everything is skipped when the page is not meant to
     * show. A value is masked with asterisks when lock type 1 is not verified to state 2, or when
     * mForceHideBalance is set; && binds tighter than ||, so the forced hide alone is enough.
     */
    private void refreshBalanceView() {
        if (!shouldShowAccountInfoView())
            return;

        AccountBalance availableAccountBalance = mAccount.getBalanceInfo();
        if (availableAccountBalance != null && mBalContainer != null) {
            mBalContainer.setVisibility(View.VISIBLE);

            // Type-3 accounts show both balance and outstanding amount, each with its lock icon; a
            // zero balance with a zero outstanding and balance-fetch info shows a checking message
            // instead.
            if (mAccount.getType() == 3) {
                mBalIcon.setImageDrawable(getResources().getDrawable(R.drawable.handwriting));
                int balanceSyncDays = 0;
                int outBalanceSyncDays = 0;
                if (availableAccountBalance.getBalance() != 0) {
                    if (availableAccountBalance.getBalSyncDate() != null)
                        balanceSyncDays = Util.DateTimeUtil.daysBetween(Calendar.getInstance().getTime(), availableAccountBalance.getBalSyncDate());
                    if (Lock.getLockType(this, mSp) == 1 && Lock.getInstance(this).getLockVerified() != 2 || mForceHideBalance) {
                        mAccountBalanace.setText("********");
                        mAccountBalLock.setVisibility(View.VISIBLE);
                    } else {
                        mAccountBalanace.setText(mNf.format(availableAccountBalance.getBalance()));
                        mAccountBalLock.setVisibility(View.GONE);
                    }
                } else if (availableAccountBalance.getOutstandingBalance() == 0 && hasMiscInfo()) {
                    if (Lock.getLockType(this, mSp) == 1 && Lock.getInstance(this).getLockVerified() != 2 || mForceHideBalance) {
                        mAccountBalanace.setText("********");
                        mAccountBalLock.setVisibility(View.VISIBLE);
                    } else {
                        mAccountBalanace.setText(getResources().getString(R.string.balance_checking_text));
                        mAccountBalLock.setVisibility(View.GONE);
                    }
                } else {
                    mBalContainer.setVisibility(View.GONE);
                }

                if (availableAccountBalance.getOutstandingBalance() != 0) {
                    mOutBalContainer.setVisibility(View.VISIBLE);
                    if (availableAccountBalance.getOutbalSyncdate() != null)
                        outBalanceSyncDays = Util.DateTimeUtil.daysBetween(Calendar.getInstance().getTime(), availableAccountBalance.getOutbalSyncdate());
                    if (Lock.getLockType(this, mSp) == 1 && Lock.getInstance(this).getLockVerified() != 2 || mForceHideBalance) {
                        mAccountOutBalance.setText("********");
                        mOutBalLock.setVisibility(View.VISIBLE);
                    } else {
                        mAccountOutBalance.setText(mNf.format(availableAccountBalance.getOutstandingBalance()));
                        mOutBalLock.setVisibility(View.GONE);
                    }
                }

                // Sync ages come from daysBetween on now and the stored sync date. When both are
                // at 30 or more, a stale value is hidden only if the other one is still visible;
                // when only one is at 30 or more and stale, it is hidden if the other is visible,
                // so the page never ends up with both hidden by this rule.
                if (balanceSyncDays >= 30 && outBalanceSyncDays >= 30) {
                    if (mAccount.isBalUptoDate() || mAccount.isOutbalUptoDate()) {
                        if (!mAccount.isBalUptoDate() && mOutBalContainer.getVisibility() == View.VISIBLE) {
                            mBalContainer.setVisibility(View.GONE);
                        } else if (!mAccount.isOutbalUptoDate() && mBalContainer.getVisibility() == View.VISIBLE) {
                            mOutBalContainer.setVisibility(View.GONE);
                        }
                    }
                } else if (balanceSyncDays >= 30 && !mAccount.isBalUptoDate() && mOutBalContainer.getVisibility() == View.VISIBLE)
                    mBalContainer.setVisibility(View.GONE);
                else if (outBalanceSyncDays >= 30 && !mAccount.isOutbalUptoDate() && mBalContainer.getVisibility() == View.VISIBLE)
                    mOutBalContainer.setVisibility(View.GONE);
            } else if (availableAccountBalance.getBalance() != 0) {
                // Other account types show only the balance, or a checking message when it is zero
                // and balance-fetch info exists.
                if (Lock.getLockType(this, mSp) == 1 && Lock.getInstance(this).getLockVerified() != 2 || mForceHideBalance) {
                    mAccountBalanace.setText("********");
                    mAccountBalLock.setVisibility(View.VISIBLE);
                } else {
                    mAccountBalanace.setText(mNf.format(availableAccountBalance.getBalance()));
                    mAccountBalLock.setVisibility(View.GONE);
                }
            } else if (hasMiscInfo()) {
                if (Lock.getLockType(this, mSp) == 1 && Lock.getInstance(this).getLockVerified() != 2 || mForceHideBalance) {
                    mAccountBalanace.setText("********");
                    mAccountBalLock.setVisibility(View.VISIBLE);
                } else {
                    mAccountBalanace.setText(getResources().getString(R.string.balance_checking_text));
                    mAccountBalLock.setVisibility(View.GONE);
                }
            } else
                mBalContainer.setVisibility(View.GONE);

            // The last-sync line shows only for a non-zero value with a known sync date.
            if (availableAccountBalance.getBalance() != 0 && availableAccountBalance.getBalSyncDate() != null) {
                mBalLastSyncTime.setVisibility(View.VISIBLE);
                String message = getResources().getString(R.string.balance_updates_at,AccountBalance.getBalanceDateFormat(availableAccountBalance.getBalSyncDate()));
                mBalLastSyncTime.setText(message);
            }
            if (availableAccountBalance.getOutstandingBalance() != 0 && availableAccountBalance.getOutbalSyncdate() != null) {
                mOutbalLastSyncTime.setVisibility(View.VISIBLE);
                String message = getResources().getString(R.string.balance_updates_at, AccountBalance.getBalanceDateFormat(availableAccountBalance.getOutbalSyncdate()));
                mOutbalLastSyncTime.setText(message);
            }
        }
    }

    /**
     * The message depends on whether balance-fetch info exists for the account type.
     */
    private void showInfoDialog(String title) {
        boolean hasDueAmountSet = mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(title);
        builder.setMessage(hasDueAmountSet ? R.string.balance_info_message : R.string.balance_info_message_unknown);
        builder.show();
    }

    // Position of the first list item whose bottom lies below the graph pager
    public int findFirstCompletelyVisibleItemPosition() {
        // Starts from the first visible position and adds the index of the first child whose
        // bottom is below the pager's bottom edge, the pager height plus the top view's y. With
        // first visible 3 and child bottoms 280 and 520 against an edge at 300, the result is 4;
        // if no child passes, the first visible position is returned.
        int mpos = ((LinearLayoutManager) tListView.getLayoutManager()).findFirstVisibleItemPosition();
        for (int i = 0; i < ((LinearLayoutManager) tListView.getLayoutManager()).getChildCount(); i++) {
            View child = ((LinearLayoutManager) tListView.getLayoutManager()).getChildAt(i);
            if (child != null && child.getBottom() > mPagerView.getHeight() + mTopView.getY()) {
                mpos += i;
                break;
            }
        }
        return mpos;
    }

    /**
     * Finds the main views, builds all pager pages unattached with their tags set to false,
     * attaches a pager adapter over mViews, measures row heights for scroll estimates, and sets up
     * the list with a blank header and the scroll listener that moves the header.
     */
    private void getTransactionListView() {

        mTxnList = new ArrayList<>();

        mTopView = findViewById(R.id.fragment_spend_view_parent);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mPagerView = findViewById(R.id.viewpager_container);
        tListView = (RecyclerView) findViewById(R.id.transaction_list);
        mSpendPager = (ViewPager) findViewById(R.id.spend_pager);
        mSliderLeftView = findViewById(R.id.slider_container_left);
        mAddTxnFAB = getAddTxnFab();
        mSpendGraphContainer = getMonthSpendBarGraphView();
        mMerchantView = getMerchantBarChartView();
        mPieChart = getCategoryPieChartView();
        mAccountInfoView = getAccountInfoView();
        mAccountTotalView = getAccountTotalView();

        SimplePagerAdapter mySPagerAdapterA = new SimplePagerAdapter(mViews);
        mSpendPager.setAdapter(mySPagerAdapterA);
        // Keeps two pages on each side of the current one alive in the pager.
        mSpendPager.setOffscreenPageLimit(2);

        // UNSPECIFIED specs give each layout its natural height without a parent.
        int widthMeasureSpec  = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        View txnHeaderView = mInflater.inflate(R.layout.txn_header_date, null);
        txnHeaderView.measure(widthMeasureSpec, heightMeasureSpec);
        txnHeaderHeight = txnHeaderView.getMeasuredHeight();

        View txnRecyclerView = mInflater.inflate(R.layout.transaction_recycler_list_view, null);
        txnRecyclerView.measure(widthMeasureSpec, heightMeasureSpec);
        txnViewHeight = txnRecyclerView.getMeasuredHeight();

        inkPageIndicator = (InkPageIndicator)findViewById(R.id.indicator);
        inkPageIndicator.setViewPager(mSpendPager);

        mSpendPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                View v = mViews.get(position);
                boolean isAnimationComplete = (boolean) v.getTag();
                if (!isAnimationComplete) {
                    v.setTag(true);
                    animateChart(v);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Scroll state 1 is a drag and 2 settling; the add button fades out during a user
                // drag but not during the fake drag of the hint animation, and returns when
                // settling or idle.
                if (state == 1 && !mSpendPager.isFakeDragging()) {
                    mAddTxnFAB.animate().alpha(0.0f);
                } else if (state == 2 ||state == 0) {
                    mAddTxnFAB.animate().alpha(1.0f);
                }
            }
        });

        mToolbarShadow = findViewById(R.id.toolbar_shadow);
        mGraphShadow = findViewById(R.id.shadow_view);
        mNoTransactionMsg = (TextView) findViewById(R.id.spend_listview_empty);

        mParallaxHeight = getResources().getDimensionPixelSize(R.dimen.parallax_header_height);
        Log.d(TAG, "mParallaxHeight"+mParallaxHeight);
        View headerView = new View(this);
        // A blank header as tall as the parallax area makes the first transaction start below the
        // pager and gives the list room to scroll under it.
        headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, mParallaxHeight));
        headerView.setMinimumHeight(mParallaxHeight);
        headerView.setClickable(true);
        mTxnAdapter = new TxnAdapterRecycler(SpendViewActivity.this, mTxnList, headerView, null, new TxnListListener());

        // The tag view hides tags on its rows.
        if (mFilterType == 3)
            mTxnAdapter.setTagEnabled(false);

        // The not-an-expense marker is shown for type-0 and type-999 accounts, except in merchant
        // views.
        if (mAccount.getType() == 0 || mAccount.getType() == 999) {
            if (mFilterType == 2)
                mTxnAdapter.setShowNotAnExpenseMarker(false);
            else
                mTxnAdapter.setShowNotAnExpenseMarker(true);
        }
        mTxnAdapter.setShowAtmAccountName(shouldShowAccountName());

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        tListView.setLayoutManager(llm);
        tListView.setAdapter(mTxnAdapter);
        tListView.setHasFixedSize(true);

        // Type-3 accounts group list headers by the bill-cycle day.
        if (mAccount.getType() == 3) {
            mTxnAdapter.setHeaderDayOfMonth(mAccount.getBillCycleDay());
        }

        // Any touch hands scroll control back to the user, so the header follows the list again.
        tListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ignoreScrolling = false;
                return false;
            }
        });

        tListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The graph shadow's alpha tracks the distance between the second child's top and
                // the pager's height, scaled by 0.01, so a 40 px gap gives 0.4.
                if (dy != 0 && !ignoreScrolling) {
                    View mTxnView = ((LinearLayoutManager) tListView.getLayoutManager()).getChildAt(1); // get second view
                    float yDiff = 0;
                    if (mTxnView != null)
                        yDiff = Math.abs(mTxnView.getTop() - mPagerView.getHeight());
                    float condition = yDiff * 0.01f;
                    AnimateShadowOnScroll(mGraphShadow, condition);
                    boolean handled = false;

                    //check graph visible
                    if (((LinearLayoutManager) tListView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() <= 1
                            && dy < 0 // scroll up
                            && mTxnView.getTop() >= (mSpendGraphContainer.getHeight() + mTopView.getY()) // graph view below toolbar
                            ) {
                        handled = true;
                        float newTop = mTopView.getY() - dy;
                        condition = newTop * -0.02f;
                        AnimateShadowOnScroll(mToolbarShadow, condition);
                        mTopView.setTranslationY(getFloat(newTop, -1.0f * Float.MAX_VALUE, 0.0f));
                    }

                    // Otherwise, unless pinned, the header moves at half the scroll speed, so from
                    // y -100 a dy of 40 gives -120.
                    if (!handled && !mIsStickyPin) {
                        float newTop = mTopView.getY() - dy / 2.0f;
                        condition = mTopView.getY() * (-0.02f);
                        AnimateShadowOnScroll(mToolbarShadow, condition);
                        mTopView.setTranslationY(getFloat(newTop, -1.0f * Float.MAX_VALUE, 0.0f));
                    }

                    // change spend graph month when selected day change
                    int selectedItem = findFirstCompletelyVisibleItemPosition();
                    if (selectedItem != 0) {
                        Transaction txn = (Transaction) mTxnList.get(selectedItem - 1);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(txn.getTxnDate());
                        String key = getKeyFromCalendarInstance(cal);
                        int selectedIndex = -1;
                        ArrayList<SpendBarData> spendBarDataArrayList = (ArrayList<SpendBarData>) monthSpendChart.getTag();
                        for (int i=0; i<spendBarDataArrayList.size(); i++) {
                            SpendBarData spendBar = spendBarDataArrayList.get(i);
                            if (TextUtils.equals(spendBar.key, key)) {
                                selectedIndex = i;
                                break;
                            }
                        }
                        if (selectedIndex != -1) {
                            mLastBarSelectedIndex = selectedIndex;
                            monthSpendChart.highlightValue(mLastBarSelectedIndex, 0);
                        }
                    }
                }
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ignoreScrolling = false;
                }
            }
        });
    }


    /**
     * Opens manual entry. An account id of -1 is treated as type 7 with the id from
     * getCashAccountId, and the entry type is 14 unless the account type is 7; when no type-7
     * account exists nothing happens. Result 4445 triggers a fresh read.
     */
    private FloatingActionButton getAddTxnFab() {
        FloatingActionButton fab =(FloatingActionButton) findViewById(R.id.spend_added_btn);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int accountType = mAccount.get_id() != -1 ? mAccount.getType() : 7;
                long accountId = mAccount.get_id() != -1 ? mAccount.get_id() : getCashAccountId();
                int introType = accountType != 7 ? 14 : 7;
                if (accountId != -1) {
                    Intent intent = new Intent(SpendViewActivity.this, ManualTxnActivity.class);
                    intent.setAction("AddCashExpense");
                    intent.putExtra("TxnType", introType);
                    intent.putExtra("AccountType", accountType);
                    intent.putExtra("AtmAccountId", accountId);
                    startActivityForResult(intent, 4445);
                }
            }
        });
        fab.animate().alpha(1.0f).setDuration(1000);
        return fab;
    }

    /**
     * The container starts transparent and not clickable; animateChart fades it in and enables
     * clicks.
     */
    private LinearLayout getMonthSpendBarGraphView() {
        LinearLayout mMonthSpend = new LinearLayout(this);
        mMonthSpend.animate().alpha(0.0f).setDuration(0);
        mMonthSpend.setClickable(false);
        mMonthSpend.setTag(false);
        return mMonthSpend;
    }

    /**
     * The Boolean tag marks the page as not yet animated.
     */
    private View getAccountInfoView() {

        View v = mInflater.inflate(R.layout.account_header_view, null, false);
        v.setTag(false);

        return v;
    }

    /**
     * The total text view is kept in a field so setupAccountTotalView can write the formatted sum.
     */
    private View getAccountTotalView() {
        View v = mInflater.inflate(R.layout.account_total_view, null, false);
        mAccountTotaltxt = (TextView)v.findViewById(R.id.spend_listview_total_textview);
        v.setTag(false);
        return v;
    }

    /**
     * The merchant chart page starts transparent and not clickable like the other chart pages, and
     * its title and click listener are fixed here.
     */
    private LinearLayout getMerchantBarChartView() {
        LinearLayout mMerchantView = (LinearLayout) mInflater.inflate(R.layout.bar_chart_view, null, false);
        mMerchantBarChart = (HorizontalBarChart) mMerchantView.findViewById(R.id.category_bar);
        mMerchantView.setTag(false);
        TextView mMerchantViewTitle = (TextView) mMerchantView.findViewById(R.id.merchant_title);
        mMerchantViewTitle.setText(getString(R.string.top_merchants_txt));
        setDefaultHorizontalBarChartParam(mMerchantBarChart);
        mMerchantBarChart.setOnChartValueSelectedListener(new MerchantChartClickListener());
        mMerchantView.animate().alpha(0.0f).setDuration(0);
        mMerchantView.setClickable(false);
        return mMerchantView;
    }

    /**
     * Disables zoom, pinch, double tap and drag highlighting, so a tap only selects a bar; only
     * the category axis draws labels, in white.
     */
    private void setDefaultHorizontalBarChartParam(HorizontalBarChart horizontalBarChart)
    {
        horizontalBarChart.setDrawBarShadow(false);
        horizontalBarChart.setScaleEnabled(false);
        horizontalBarChart.setPinchZoom(false);
        horizontalBarChart.setDoubleTapToZoomEnabled(false);
        horizontalBarChart.setHighlightPerDragEnabled(false);
        horizontalBarChart.setDrawGridBackground(false);
        horizontalBarChart.setDrawValueAboveBar(false);

        horizontalBarChart.getLegend().setEnabled(false);
        horizontalBarChart.setDescription("");

        XAxis xl = horizontalBarChart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM_LEFT);
        xl.setDrawAxisLine(true);
        xl.setDrawGridLines(false);
        xl.setAxisLineColor(getResources().getColor(R.color.white_50p));
        xl.setAxisLineWidth(Utils.convertDpToPixel(2f));
        xl.setTextColor(Color.WHITE);
        xl.setDrawLabels(true);
        xl.setTextSize(14f);
        xl.setTypeface(mTypeFace);

        YAxis yl = horizontalBarChart.getAxisLeft();
        yl.setDrawAxisLine(false);
        yl.setDrawGridLines(false);
        yl.setDrawLabels(false);

        YAxis yr = horizontalBarChart.getAxisRight();
        yr.setDrawAxisLine(false);
        yr.setDrawGridLines(false);
        yr.setDrawLabels(false);
    }

    /**
     * A donut with a 50% hole and a 54% transparent ring; slice text is off, so names and
     * percentages appear only in the legend built in setupCategoryGraph.
     */
    private PieChart getCategoryPieChartView()
    {
        PieChart mPieChart = new PieChart(this);
        mPieChart.animate().alpha(0f).setDuration(0);

        mPieChart.setClickable(false);
        mPieChart.setTag(false);

        mPieChart.setDescription("");
        mPieChart.setDescriptionColor(Color.WHITE);
        mPieChart.setDescriptionTextSize(14f);

        mPieChart.setDragDecelerationFrictionCoef(0.95f);

        mPieChart.setUsePercentValues(false);
        mPieChart.setDrawHoleEnabled(true);
        mPieChart.setHoleColorTransparent(true);
        mPieChart.setDrawSliceText(false);
        mPieChart.setHoleRadius(50f);
        mPieChart.setTransparentCircleRadius(54f);

        mPieChart.setDrawCenterText(true);
        mPieChart.setCenterText(getString(R.string.category_chart_title));
        mPieChart.setCenterTextSize(12f);
        mPieChart.setCenterTextWordWrapEnabled(true);
        mPieChart.setCenterTextColor(Color.WHITE);

        mPieChart.setRotationAngle(0);

        // enable rotation of the chart by touch
        mPieChart.setRotationEnabled(true);
        mPieChart.setDrawTextOutsideEnabled(false);
        mPieChart.setDrawBorderEnabled(false);

        // listener
        mPieChart.setOnChartValueSelectedListener(new CategoryChartClickListener());

        return mPieChart;
    }

    /**
     * Type 0 and 7 accounts show a white add icon; other accounts get a white button with the
     * wallet icon tinted in the account color. mutate() gives the tinted drawable its own state,
     * so the shared resource is not tinted. The button shows only in the unfiltered view.
     */
    private void setupAddTxnFab()
    {
        if (mAccount.getType() == 0 || mAccount.getType() == 7)
            mAddTxnFAB.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_txn_white_24dp));
        else
        {
            mAddTxnFAB.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            Drawable unwrappedDrawable = getResources().getDrawable(R.drawable.ic_account_balance_wallet_white_24dp);
            Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
            DrawableCompat.setTint(wrappedDrawable.mutate(), mColor);
            mAddTxnFAB.setImageDrawable(wrappedDrawable);
        }
        mAddTxnFAB.setVisibility(allowToAddTxn() ? View.VISIBLE : View.GONE);
    }

    /**
     * Refills the adapter's list in place and notifies it. With no transactions and no info page
     * the empty message shows and every page is removed.
     */
    private void setupTransactionListView(ArrayList<ShortSms> newTxnList)
    {
        Log.d(TAG, "Setting up txn list view");
        mTxnList.clear();
        mTxnList.addAll(newTxnList);
        mTxnAdapter.notifyDataSetChanged();
        if ((newTxnList == null || newTxnList.size() <= 0) && !shouldShowAccountInfoView())
        {
            mNoTransactionMsg.setVisibility(View.VISIBLE);
            mViews.clear();
            mSpendPager.getAdapter().notifyDataSetChanged();
        }
        else mNoTransactionMsg.setVisibility(View.GONE);

        // createView replaces a zero start point with now, so after createView this always scrolls
        // or re-highlights.
        if (mStartPoint != 0)
            scrollListToStartpoint();
    }

    /**
     * Keeps the first ten entries of the list sortByValues returns. Their total includes
     * non-positive values, while slices are made only for positive ones; a category of 300 out of
     * 1200 is labelled 25%, and names longer than 15 characters are cut to 14.
     */
    private void setupCategoryGraph(HashMap<String, Double> posSpendMap)
    {
        mPieChart.removeAllViews();
        if (posSpendMap != null && posSpendMap.size() != 0)
        {
            ArrayList<Entry> sliceEntries = new ArrayList<>();
            ArrayList<String> sliceValue = new ArrayList<>();
            ArrayList<String> legendLabels = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();

            // Pie Entries
            List<Map.Entry<String, Double>> list = Util.HashMapUtil.sortByValues(posSpendMap, false);
            int topCount = list.size() > 10 ? 10 : list.size();

            list = list.subList(0, topCount);

            float mSpendTotal = 0.0f;
            for (Map.Entry<String, Double> entry : list)
            {
                float spendVal = (float)entry.getValue().doubleValue();
                mSpendTotal += spendVal;
            }

            PercentFormatter perFormatter = new PercentFormatter();
            for (Map.Entry<String, Double> entry : list)
            {
                float spendVal = (float)entry.getValue().doubleValue();
                if (spendVal <= 0.0f)
                    continue;
                sliceValue.add(mNf.format(Math.round(spendVal)));
                String categoryName = WalnutApp.getCategoryName(this, entry.getKey());
                if (categoryName.length() > 15)
                    categoryName = categoryName.substring(0, 14);
                legendLabels.add(categoryName + " " + perFormatter.getFormattedValue(100.0f * (spendVal / mSpendTotal)));
                // Each entry carries its category key as data, which CategoryChartClickListener
                // reads to open the category view.
                sliceEntries.add(new Entry((float)Math.round(spendVal), sliceEntries.size(), entry.getKey()));

                // color
                int catColor = WalnutResourceFactory.getCategoryColor(this, entry.getKey());
                colors.add(CategoryInfo.getCategoryPieColor(this, catColor));
            }
            // Slices below 5% are drawn at 5% while the real share is kept as the actual value, so
            // 30 of 1200, 2.5%, still shows a visible slice.
            sliceEntries = normalizeEntryValues(sliceEntries, mSpendTotal);

            // LEGEND
            Legend l = mPieChart.getLegend();
            l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
            l.setXEntrySpace(15f);
            l.setYEntrySpace(-1f);
            l.setYOffset(80f);
            l.setTextSize(11f);
            l.setTextColor(Color.WHITE);
            l.setForm(Legend.LegendForm.CIRCLE);
            l.setFormSize(10f);
            l.setHeightMargin(10f);
            l.setCustom(colors, legendLabels);
            int offset = getResources().getDimensionPixelSize(R.dimen.category_list_row_01_height);
            l.setXOffset(offset);

            // PIE
            PieDataSet dataSet = new PieDataSet(sliceEntries, "");
            dataSet.setSliceSpace(0f);
            dataSet.setSelectionShift(5f);
            dataSet.setDrawValues(true);
            dataSet.setActualValueEnabled(true);
            dataSet.setColors(colors);
            dataSet.setValueFormatter(perFormatter);

            PieData data = new PieData(sliceValue, dataSet);
            data.setValueTextSize(11f);
            // Slice values are drawn transparent, leaving the legend as the only text.
            data.setValueTextColor(Color.TRANSPARENT);

            mPieChart.setData(data);
            addToViewPager(mPieChart, Constants.ViewType.CATEGORY_CHART);

            mPieChart.highlightValues(null);
            mPieChart.invalidate();
            mPieChart.notifyDataSetChanged();
        }
        else
        {
            mPieChart.clear();
            removeFromViewPager(mPieChart);
        }
    }

    /**
     * The bar chart page is present only when the spend map has entries.
     */
    private void setupSpendGraph(HashMap<String, SpendBarData> mSpendMap)
    {
        if (mSpendMap != null && mSpendMap.size() > 0)
        {
            addToViewPager(mSpendGraphContainer, Constants.ViewType.MONTH_GRAPH);
        }
        else
        {
            removeFromViewPager(mSpendGraphContainer);
        }
    }

    /**
     * Keeps at most five merchants from the sorted list and reverses them before creating bars, so
     * bar indexes run opposite to the sorted order. Names longer than 18 characters are cut to 18
     * through a string resource, and the transaction count is appended in brackets.
     */
    private void setupMerchantBarChartView(HashMap<String, Double> posMerchantSpendMap, HashMap<String, Integer> posMerchantSpendCountMap)
    {
        if (posMerchantSpendMap != null && posMerchantSpendMap.size() != 0)
        {
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<BarEntry> yVals = new ArrayList<>();
            List<Map.Entry<String, Double>> list = Util.HashMapUtil.sortByValues(posMerchantSpendMap, false);
            int topCount = list.size() > 5 ? 5 : list.size();
            list = list.subList(0, topCount);
            Collections.reverse(list);
            for (Map.Entry<String, Double> entry : list)
            {
                float spendVal = (float)entry.getValue().doubleValue();
                if (spendVal <= 0.0f)
                    continue;
                // Each bar keeps the merchant key as data for MerchantChartClickListener.
                yVals.add(new BarEntry(spendVal, yVals.size(), entry.getKey()));
                Integer count = posMerchantSpendCountMap.get(entry.getKey());
                String merchantLabel = entry.getKey();
                if (merchantLabel.length() > 18)
                    merchantLabel = getString(R.string.merchant_bar_label, merchantLabel.substring(0, 18));
                merchantLabel = merchantLabel + " (" + count + ")  ";
                xVals.add(Util.toCamelCase(merchantLabel));
            }
            if (yVals.size() == 0)
            {
                mMerchantBarChart.clear();
                removeFromViewPager(mMerchantView);
            }
            else
            {
                // Adds 25 units of bottom offset per missing bar, so three bars get 50 and the
                // bars keep a steady thickness.
                mMerchantBarChart.setExtraBottomOffset(25f * Math.abs(5 - yVals.size()));

                BarDataSet set1 = new BarDataSet(yVals, "");
                set1.setColor(Color.WHITE);
                set1.setValueTypeface(mTypeFace);
                set1.setHighLightColor(getResources().getColor(R.color.mint));
                set1.setBarSpacePercent(25f);

                ArrayList<BarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);

                ValueFormatter customFormatter = new GraphValueFormatter(mNf);
                BarData data = new BarData(xVals, dataSets);
                data.setValueFormatter(customFormatter);
                data.setValueTextSize(12f);
                data.setValueTextColor(mColor);
                data.setValueTypeface(mTypeFace);
                mMerchantBarChart.setData(data);
                addToViewPager(mMerchantView, Constants.ViewType.MERCHANT_GRAPH);

                mMerchantBarChart.notifyDataSetChanged();
            }
        }
        else
        {
            mMerchantBarChart.clear();
            removeFromViewPager(mMerchantView);
        }
    }

    // Add all views into ViewPager
    private void addToViewPager(final View view, Constants.ViewType viewType)
    {
        // Pages already present or without a slot are ignored by addIntoPager. Only a page that
        // lands first and has not been animated gets a one-time animation after its next layout;
        // when the info page should show, only the info page animates in first place.
        addIntoPager(view, viewType);

        boolean animated = (Boolean) view.getTag();
        // Animate if first graph is being displayed
        if (mViews.indexOf(view) == 0 && !animated)
        {
            if (shouldShowAccountInfoView() && viewType != Constants.ViewType.ACCOUNT_INFO)
                return;

            // Waiting for global layout lets the chart animate after it has a size; the listener
            // removes itself on first call, using the older removal method before API 16.
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            // ViewTreeObserver will be 'alive' and kicking at this point.
                            // Let's unregister the layout listener.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            {
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            else
                            {
                                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            animateChart(view);
                        }
                    });
            // Marked as animated immediately, so repeated calls do not stack listeners.
            view.setTag(true);
        }
    }

    private void removeFromViewPager(View view)
    {
        // Removing a page that is not present only triggers a refresh.
        mViews.remove(view);
        mSpendPager.getAdapter().notifyDataSetChanged();
    }

    private void animateChart(View view)
    {
        // Charts replay their Y animation with their own duration and easing; the info and total
        // pages map to NONE and only fade in over 100 ms and become clickable.
        Constants.ViewType viewType = getViewType(view);
        if (viewType == Constants.ViewType.MONTH_GRAPH)
            monthSpendChart.animateY(Constants.BAR_GRAPH_ANIM_DURATION, Constants.EasingOptionBar);
        else if (viewType == Constants.ViewType.CATEGORY_CHART)
            mPieChart.animateY(Constants.PIE_CHART_ANIM_DURATION, Constants.EasingOptionPie);
        else if (viewType == Constants.ViewType.MERCHANT_GRAPH)
            mMerchantBarChart.animateY(Constants.HORIZONTAL_BAR_CHART_ANIM_DURATION, Constants.EasingOptionBar);
        view.animate().alpha(1.0f).setDuration(100);
        view.setVisibility(View.VISIBLE);
        view.setClickable(true);
    }

    private Constants.ViewType getViewType(View view)
    {
        // Identity comparison against the three chart pages; any other page gives NONE.
        Constants.ViewType viewType = Constants.ViewType.NONE;
        if (view.equals(mSpendGraphContainer))  viewType = Constants.ViewType.MONTH_GRAPH;
        else if (view.equals(mPieChart))        viewType = Constants.ViewType.CATEGORY_CHART;
        else if (view.equals(mMerchantView))    viewType = Constants.ViewType.MERCHANT_GRAPH;
        return viewType;
    }

    private String getKeyFromKeyAndCalendarInstance(String key, Calendar month)
    {
        // Appends the year of the given calendar, so the same label in different years stays
        // distinct.
        return  key + "-" + month.get(Calendar.YEAR) ;
    }

    /**
     * Builds the bar label for a date. For type-3 accounts with cycle day 10 in an English locale,
     * the 5th of April gives "10Mar-9Apr" and the 15th gives "10Apr-9May"; other accounts get the
     * short month name, such as "Apr".
     */
    public String getKeyFromCalendarInstance(Calendar calendar)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(calendar.getTime());
        String key;
        if (mAccount.getType() == 3)
        {
            String monthNameSt, monthNameEnd;
            int dayOfMonthStart, dayOfMonthEnd;
            if (cal.get(Calendar.DAY_OF_MONTH) < mAccount.getBillCycleDay())
            {
                // End Date
                cal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
                // Dates before the cycle day belong to the cycle that ends the day before the
                // cycle day of the same month.
                cal.add(Calendar.DATE, -1);
                monthNameEnd = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                dayOfMonthEnd = cal.get(Calendar.DAY_OF_MONTH);

                cal.add(Calendar.MONTH, -1);
                // Start Date
                cal.add(Calendar.DATE, 1);
                monthNameSt = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                dayOfMonthStart = cal.get(Calendar.DAY_OF_MONTH);
            }
            else
            {
                // Start Date
                cal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
                monthNameSt = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                dayOfMonthStart = cal.get(Calendar.DAY_OF_MONTH);

                // End Date
                cal.add(Calendar.MONTH, 1);
                cal.add(Calendar.DATE, -1);
                monthNameEnd = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                dayOfMonthEnd = cal.get(Calendar.DAY_OF_MONTH);
            }
            key = dayOfMonthStart + monthNameSt + "-" + dayOfMonthEnd + monthNameEnd;
        }
        else
            key = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        return key;
    }

    /**
     * Clamps value into the range, so getFloat(12, -MAX, 0) is 0 and getFloat(-40, -MAX, 0) is
     * -40.
     */
    public static float getFloat(final float value, final float min, final float max)
    {
        return Math.min(max, Math.max(min, value));
    }

    private void scrollListToStartpoint()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mStartPoint);

        // Non-type-3 accounts target the end of the start day for week and day actions, otherwise
        // the end of its month; type-3 accounts use the start point as is.
        if (mAccount.getType() != 3)
        {
            if (TextUtils.equals(mAction, "WeekSelection") || TextUtils.equals(mAction, "DaySelection"))
                Util.DateTimeUtil.setTimeToEndofDay(cal);
            else
                Util.DateTimeUtil.setTimeToEndOfMonth(cal);
        }

        Log.d(TAG, "---- scrollListToStartpoint  cal : " + cal.getTime());
        if (mIsJumpRequired)
        {
            mScrollToPosition = 0;
            // The list is searched from the top for the first transaction earlier than the target,
            // and 1 is added for the header row. With four newer transactions at the top, the jump
            // goes to position 5 with the header's current offset, floored at 0.
            for (mScrollToPosition = 0; mScrollToPosition < mTxnList.size(); mScrollToPosition++)
            {
                Transaction txn = (Transaction) mTxnList.get(mScrollToPosition);
                if (txn.getTxnDate().before(cal.getTime()))
                    break;
            }

            mScrollToPosition += 1;
            float yOffset = mParallaxHeight + mTopView.getTranslationY();
            if (yOffset < 0)
                yOffset = 0;
            ((LinearLayoutManager) tListView.getLayoutManager()).scrollToPositionWithOffset(mScrollToPosition, (int)yOffset);
            // The graph shadow shows unless the jump lands on the first transaction.
            AnimateShadowOnScroll(mGraphShadow, (mScrollToPosition == 1) ? 0f : 1f);

            // Type-3 accounts step back a day before picking the bar whose cycle label matches,
            // and a match is remembered as the highlighted bar.
            if (mAccount.getType() == 3)
                cal.add(Calendar.DATE, -1);
            mScrollToPosition = 0;
            String key = getKeyFromCalendarInstance(cal);
            int index = -1;
            ArrayList<SpendBarData> spendBarDataArrayList = (ArrayList<SpendBarData>) monthSpendChart.getTag();
            for (int i = 0; i < spendBarDataArrayList.size(); i++)
            {
                SpendBarData bar = spendBarDataArrayList.get(i);
                if (TextUtils.equals(bar.key, key))
                {
                    index = i;
                    break;
                }
            }

            if (index != -1)
                mLastBarSelectedIndex = index;

            // Only the first call jumps; later calls only re-apply the highlight.
            mIsJumpRequired = false;
        }
        monthSpendChart.highlightValue(mLastBarSelectedIndex, 0);
    }

    /**
     * Pinning puts the header back at the top and hides the toolbar shadow; unpinning leaves the
     * header where it is until the next scroll.
     */
    private void setupStickyPin(boolean isSticky)
    {
        if (isFinishing()) return;
        if (mStickyPinMi != null)
        {
            mStickyPinMi.setIcon(isSticky ? R.drawable.ic_lock_white_24dp : R.drawable.ic_lock_outline_white_24dp);
            mStickyPinMi.setTitle(getResources().getString(isSticky ? R.string.stickyMenuContentDescTBU : R.string.stickyMenuContentDesc));
        }
        if (isSticky)
        {
            mTopView.setTranslationY(0f);
            mToolbarShadow.animate().alpha(0f);
        }
    }

    /**
     * Updates the expense flag in memory and, through the hierarchical child query, for the
     * account and all its child accounts, queues it for backup, stores a preference for type-7
     * accounts, then reloads and records a reload result.
     */
    private void setAccountExpense(boolean expense) {

        if (isFinishing()) {
            return;
        }

        if (expense) {
            mAccount.setAsExpenseAccount();
        } else {
            mAccount.setAsNotAnExpenseAccount();
        }

        if (7 == mAccount.getType()) {
            mSp.edit().putBoolean("Pref-Count-In-Expense", expense).apply();
        }

        String id = mDbHelper.getAccountTable().getHierarchicalChildAccountIdQuery(new int[]{mAccount.get_id()}, false);
        mDbHelper.updateAccountsExpenseState(id, expense);
        mDbHelper.updateAccountToBackup(mAccount);

        onNewDataAvailable(null);

        Intent intent = new Intent();
        intent.setAction("ReloadData");
        setResultInfo(intent, RESULT_OK);
    }

    /**
     * Only type-3 accounts have extra setup here.
     */
    private void setAccountInfo(Account account, boolean refreshBill) {

        switch (account.getType()) {

            case 3:
                getCardInfo(account, refreshBill);
                break;
            default:
                break;
        }
    }

    /**
     * A bill-cycle day stored under the "name-pan" key is applied directly unless refreshBill asks
     * for the picker. Without a stored day, the first "Bills" statement suggests the day before
     * its date, so a statement on the 15th suggests 14 and shows the confirm line; no statements
     * suggests 1.
     */
    private void getCardInfo(final Account account, boolean refreshBill) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String billDayKey = account.getName() + "-" + account.getPan();
        int billDatePref = sp.getInt(billDayKey, -1);
        if (billDatePref != -1 && !refreshBill) {
            account.setBillCycleDay(billDatePref);
        } else {
            billCycleDate = billDatePref;

            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.spend_view_card_settings);
            if (billCycleDate == -1) {
                ArrayList<ShortSms> statements = account.getSmsMap().get("Bills");
                if (statements != null && statements.size() > 0) {

                    ShortSms statement = statements.get(0);
                    if (statement != null) {
                        Date statementDate = statement.getDate();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(statementDate);
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        billCycleDate = cal.get(Calendar.DAY_OF_MONTH);
                        dialog.findViewById(R.id.confirm_billcycle_layout).setVisibility(View.VISIBLE);
                    }
                } else {
                    billCycleDate = 1;
                }
            }

            CalendarView cv = (CalendarView) dialog.findViewById(R.id.account_billcycle_calendarview);

            // The picker is limited to one 31-day December with month name and week header hidden,
            // so it works as a plain grid of days 1 to 31.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
            cal.set(Calendar.YEAR, 2014);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cv.setMinDate(cal.getTime().getTime());

            cal.set(Calendar.DAY_OF_MONTH, 31);
            cv.setMaxDate(cal.getTime().getTime());

            cv.setShowMonthName(false);
            cv.setShowWeekHeader(false);
            cal.set(Calendar.DAY_OF_MONTH, billCycleDate);
            cv.setDate(cal.getTime().getTime());

            cv.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SpendViewActivity.this);
                    // The picked day is stored every time, even when it equals the current one.
                    sp.edit().putInt(billDayKey, dayOfMonth).apply();

                    // A changed day updates the account, the list headers, the settings text and
                    // the result, and then recomputes the current cycle's label for selectedMonth.
                    if (billCycleDate != dayOfMonth) {
                        billCycleDate = dayOfMonth;
                        mAccount.setBillCycleDay(billCycleDate);

                        if (mTxnAdapter != null)
                            mTxnAdapter.setHeaderDayOfMonth(billCycleDate);

                        if (mSettingsDialog != null && mSettingsDialog.isShowing() && mBillCycleDescTV != null) {
                            mBillCycleDescTV.setText(getString(R.string.bill_cycle_desc,
                                    Util.DateTimeUtil.getDayNumberWithSuffix(mAccount.getBillCycleDay())));
                        }
                        Intent intent = new Intent();
                        intent.setAction("ReloadData");

                        setResultInfo(intent, RESULT_OK);

                        Calendar todayCal = Calendar.getInstance();
                        todayCal.setTimeInMillis(System.currentTimeMillis());
                        Util.DateTimeUtil.setTimeToBeginningOfDay(todayCal);

                        Calendar startCal = Calendar.getInstance();
                        startCal.setTimeInMillis(selectedMonth);

                        startCal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());

                        // The cycle starts on the cycle day of selectedMonth's month, one month
                        // earlier when today is before that day; the end is one month later minus
                        // one day, at the end of that day.
                        if (todayCal.compareTo(startCal) < 0) {
                            // bill cycle day is greater than today in month. reduce a month
                            startCal.add(Calendar.MONTH, -1);
                        }

                        Calendar endCal = Calendar.getInstance();
                        endCal.setTime(startCal.getTime());
                        endCal.add(Calendar.DAY_OF_MONTH, -1);
                        endCal.add(Calendar.MONTH, 1);
                        Util.DateTimeUtil.setTimeToEndofDay(endCal);

                        // The two single quotes produce a literal quote, so a start on the 10th of
                        // March formats as "10'Mar", and the label reads "10'Mar - now" while
                        // today is before the cycle end.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM");
                        if (todayCal.compareTo(endCal) < 0) {
                            mAccount.setCycleMonth(selectedMonth, (sdf.format(startCal.getTime()) + " - " + "now"));
                        } else {
                            mAccount.setCycleMonth(selectedMonth, (sdf.format(startCal.getTime()) + " - " + sdf.format(endCal.getTime())));
                        }
                        setupAccount(false);
                        readData();
                    }

                    // Any pick closes the dialog, whether or not the day changed.
                    dialog.dismiss();
                }
            });

            dialog.setCancelable(true);
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "------- onStop------- ");
        super.onStop();
        // Mirrors onStart: the app-index action ends and the client disconnects only when a title
        // exists.
        if (mAppIndexTitle != null) {

            Uri APP_URI = BASE_APP_URI.buildUpon().
                    appendPath(String.valueOf(mAccount.getUuid())).build();

            Log.d(TAG, "-------- Stopping AppIndex Action for: " + mAppIndexTitle + " Path: " + APP_URI);

            AppIndex.AppIndexApi.end(mClient, getAppIndexAction());

            mClient.disconnect();
        }
    }

    /**
     * Converts rounded slice values into percentages of the total and draws anything below 5% as
     * 5, keeping the real percentage as the actual value.
     */
    private ArrayList<Entry> normalizeEntryValues(ArrayList<Entry> entries, Float totalSpend) {

        for (Entry entry : entries) {

            float actual = (entry.getVal() / totalSpend) * 100;
            entry.setActualVal(actual);
            entry.setVal(actual < 5 ? 5 : actual);
        }
        return entries;
    }

    /**
     * Inserts at the page's preferred slot, or appends when the list is still too short. With one
     * page and slot 3 the page goes to index 1; with three pages and slot 1 it goes to index 1.
     * Pages already present or with slot -1 are skipped.
     */
    private void addIntoPager(View view, Constants.ViewType type) {

        int position = getPreferenceOffset(type, mAccount.getType());

        Log.d(TAG, "position : " + position + " type : " + type);

        if (mViews.contains(view) || position == -1) {
            return;
        }

        mViews.add(mViews.size() <= position - 1 ? mViews.size() : position, view);

        if (mSpendPager.getAdapter() != null) {
            mSpendPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Maps a page type to its preferred slot for the current filter and account type, with -1
     * meaning the page is not shown. The bar chart is dropped while a custom range is active.
     * Filters 1 to 3 order total, bar chart, pie and merchants; type-0 accounts put the total
     * first and the pie before the merchant chart. Account types 1 to 7, 17 and 18 order total,
     * info, bar chart, pie and merchants, while type-value 3 or 15 and types 8, 9, 11 and 12 show
     * only total, info and bar chart.
     */
    private int getPreferenceOffset(Constants.ViewType type, int accountType) {

        int position = -1;

        if (type == Constants.ViewType.MONTH_GRAPH && mIsDateFiltersOn) {
            return position;
        } else if (mFilterType == 1
                || mFilterType == 2
                || mFilterType == 3) {

            if (type == Constants.ViewType.MONTH_GRAPH) {

                position = 1;

            } else if (type == Constants.ViewType.CATEGORY_CHART) {

                position = 2;

            } else if (type == Constants.ViewType.MERCHANT_GRAPH) {

                position = 3;
            } else if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;
            }

        } else if (accountType == 0 && mMonthSelection) {

            if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;

            } else if (type == Constants.ViewType.CATEGORY_CHART) {

                position = 1;

            } else if (type == Constants.ViewType.MERCHANT_GRAPH) {

                position = 2;

            } else if (type == Constants.ViewType.WEEK_GRAPH) {

                position = 3;
            }

        } else if (accountType == 0 && !mMonthSelection) {

            if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;

            } else if (type == Constants.ViewType.CATEGORY_CHART) {

                position = 1;

            } else if (type == Constants.ViewType.MERCHANT_GRAPH) {

                position = 2;

            } else if (type == Constants.ViewType.MONTH_GRAPH) {

                position = 3;
            }
        } else if (accountType == 1
                || accountType == 3
                || accountType == 7
                || accountType == 17
                || accountType == 18) {

            if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;

            } else if (type == Constants.ViewType.ACCOUNT_INFO) {

                position = 1;

            } else if (type == Constants.ViewType.MONTH_GRAPH) {

                position = 2;

            } else if (type == Constants.ViewType.CATEGORY_CHART) {

                position = 3;

            } else if (type == Constants.ViewType.MERCHANT_GRAPH) {

                position = 4;
            }

        } else if (accountType == 2
                || accountType == 4
                || accountType == 5
                || accountType == 6) {

            if (type == Constants.ViewType.ACCOUNT_INFO) {

                position = 1;

            } else if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;

            } else if (type == Constants.ViewType.MONTH_GRAPH) {

                position = 2;

            } else if (type == Constants.ViewType.CATEGORY_CHART) {

                position = 3;

            } else if (type == Constants.ViewType.MERCHANT_GRAPH) {

                position = 4;
            }

        } else if (mTypeValue == 3
                || mTypeValue == 15
                || accountType == 8
                || accountType == 11
                || accountType == 12
                || accountType == 9) {

            if (type == Constants.ViewType.MONTH_GRAPH) {

                position = 2;

            } else if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;

            } else if (type == Constants.ViewType.ACCOUNT_INFO) {

                position = 1;
            }

        }

        return position;
    }

    /**
     * Skips the set when the alpha is unchanged, since scroll callbacks arrive often.
     */
    private void AnimateShadowOnScroll(View statusBar, float value) {
        if (statusBar.getAlpha() != value) {
            statusBar.setAlpha(value);
        }
    }

    /**
     * style is a Calendar display style, 1 for the short name and 2 for the long one; the year is
     * appended when forced or when the date is not in the current year.
     */
    private String getDisplayDate(long timeInMillis, int style, boolean forceYearDesc) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);

        if (!forceYearDesc && (cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))) {
            return (cal.getDisplayName(Calendar.MONTH, style, Locale.getDefault()));
        }

        return (cal.getDisplayName(Calendar.MONTH, style, Locale.getDefault()) +
                " " + cal.get(Calendar.YEAR));
    }

    /**
     * Category, merchant and tag views; chart clicks are ignored there.
     */
    private boolean isFiltered() {
        return mFilterType == 1
                || mFilterType == 2
                || mFilterType == 3;
    }

    /**
     * Clears the pending flag and shows a dialog with a call option from contact 1 and an SMS
     * option from contact 0 of the balance-fetch info; the divider shows only when both exist.
     */
    private void showAccountBalanceUpdateDialog() {

        if (isFinishing()) {
            return;
        }

        mShowAccountBalanceUpdateDialog = false;

        View accountBalanceDialog = LayoutInflater.from(this).inflate(R.layout.account_balance_dialog, null);
        TextView title = (TextView) accountBalanceDialog.findViewById(R.id.account_summary_dialog_title);
        title.setText("Balance for " + mTitle);
        title.setBackgroundColor(mColor);

        final View callRefreshLayout = accountBalanceDialog.findViewById(R.id.account_summary_refresh_call_layout);
        final View smsRefreshLayout = accountBalanceDialog.findViewById(R.id.account_summary_refresh_sms_layout);
        final View balanceRefreshDivider = accountBalanceDialog.findViewById(R.id.account_summary_refresh_divider);

        TextView callDescTV = (TextView) accountBalanceDialog.findViewById(R.id.call_layout_desc);
        TextView smsHintTV = (TextView) accountBalanceDialog.findViewById(R.id.sms_layout_hint);

        final View smsRefreshDetailLayout = accountBalanceDialog.findViewById(R.id.account_summary_refresh_sms_detail_layout);
        final EditText lastFourDigETT = (EditText) accountBalanceDialog.findViewById(R.id.account_summary_refresh_sms_edittext);
        final TextInputLayout smsDigTextInputLayout = (TextInputLayout) accountBalanceDialog.findViewById(R.id.account_summary_refresh_sms_digits_textinputlayout);
        final Button sendSmsButton = (Button) accountBalanceDialog.findViewById(R.id.account_summary_sms_send_btn);

        final AlertDialog dialog = new AlertDialog.Builder(SpendViewActivity.this, R.style.Theme_Walnut_Dialog_Alert).setView(accountBalanceDialog).create();
        dialog.show();

        AccountMiscInfo.GetBalanceInfo getBalanceInfo = mAccountMiscInfo.getGetBalanceInfo(mAccount.getType());

        AccountMiscInfo.BalanceContactInfo phoneContactInfo = null;
        if (getBalanceInfo != null) {
            phoneContactInfo = getBalanceInfo.getBalanceContactInfo(1);
        }

        final AccountMiscInfo.BalanceContactInfo info = getBalanceInfo != null ? getBalanceInfo.getBalanceContactInfo(0) : null;
        final String s = info != null ? info.getContactSmsFormat() : null;
        final boolean hasLinkedAcc = mLinkedAccounts != null && mLinkedAccounts.size() > 0;

        final View.OnClickListener smsLayoutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the stored SMS format unchanged, trimmed, to the primary contact.
                Util.launchSmsIntent(info.getPrimaryContact(), s != null ? s.trim() : "", SpendViewActivity.this);
                dialog.dismiss();
            }
        };

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty entry is ignored. Otherwise "XXXX" in the format is replaced, so "BAL
                // XXXX" with 1234 becomes "BAL 1234", and the digits are stored per account to
                // prefill the next time.
                String number = lastFourDigETT.getText().toString();
                if (TextUtils.isEmpty(number)) {
                    return;
                }

                String newFormat = s.replace("XXXX", number);

                String SPKey = "Pref-AccountPreferredLastDigits-" + mAccount.getName() + "-" + mAccount.getPan();
                mSp.edit().putString(SPKey, number).apply();
                Util.launchSmsIntent(info.getPrimaryContact(), newFormat.trim(), SpendViewActivity.this);
                dialog.dismiss();
            }
        });

        balanceRefreshDivider.setVisibility(phoneContactInfo != null && info != null ? View.VISIBLE : View.GONE);

        if (phoneContactInfo != null) {

            final AccountMiscInfo.BalanceContactInfo info1 = phoneContactInfo;

            callDescTV.setText(getString(R.string.call_number, phoneContactInfo.getPrimaryContact()));
            callRefreshLayout.setVisibility(View.VISIBLE);
            callRefreshLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "tel:" + info1.getPrimaryContact();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // The dial intent is started only when some activity can handle it; the dialog
                    // closes either way.
                    if (getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivity(intent);
                    }
                    dialog.dismiss();
                    WalnutApp.getInstance().sendAppStatsHit("AccountBalanceRefreshed", "RefreshedByCall", 1L);
                }
            });

        }

        if (info != null) {

            smsHintTV.setText("SMS To " + info.getPrimaryContact());
            smsRefreshLayout.setVisibility(View.VISIBLE);

            // A format containing "XXXX" shows the digits field, prefilled for type-3 and type-2
            // accounts with the stored digits or else the account PAN; a format without it sends
            // directly on tap.
            if (!TextUtils.isEmpty(s) && s.contains("XXXX")) {

                smsRefreshDetailLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(info.getBalRefreshText())) {
                    smsDigTextInputLayout.setHint(info.getBalRefreshText());
                }

                String SPKey = "Pref-AccountPreferredLastDigits-" + mAccount.getName() + "-" + mAccount.getPan();
                String preferredLastDigits = mSp.getString(SPKey, null);

                if (!TextUtils.isEmpty(s) && s.contains("XXXX")) {

                    if (mAccount.getType() == 3 || mAccount.getType() == 2) {

                        if (preferredLastDigits != null) {
                            lastFourDigETT.setText(preferredLastDigits);
                        } else {
                            lastFourDigETT.setText(mAccount.getPan());
                        }
                        lastFourDigETT.setSelection(lastFourDigETT.length());
                    }

                } else if (hasLinkedAcc) {
                    if (preferredLastDigits != null) {
                        lastFourDigETT.setText(preferredLastDigits);
                    } else {
                        Account account = getFirstDebitCardAccount(mLinkedAccounts);
                        if (account != null)
                            lastFourDigETT.setText(account.getPan());
                    }
                    lastFourDigETT.setSelection(lastFourDigETT.length());
                }

            } else {
                smsRefreshLayout.setOnClickListener(smsLayoutClickListener);
            }
        }
    }


    /**
     * Returns the first type-1 account, else the first entry; a null list gives null.
     */
    private Account getFirstDebitCardAccount(ArrayList<Account> accounts) {

        if (accounts != null) {
            for (Account account : accounts) {
                if (account.getType() == 1) {
                    return account;
                }
            }
            return accounts.get(0);
        }
        return null;
    }

    /**
     * True when at least one other account qualifies for merging under getRefinedAccounts.
     */
    private boolean hasAccountToMerge() {

        ArrayList<Account> accounts = WalnutApp.getInstance().getAccounts();
        accounts = getRefinedAccounts(accounts, mAccount, false);
        return accounts != null && !accounts.isEmpty();
    }

    // Accounts of the same bank that may be linked with the selected account, depending on its type
    private ArrayList<Account> getRefinedAccounts(ArrayList<Account> accounts, Account selectedAccount, boolean isSuggession){
        // Candidates share the selected account's first name word as a prefix, are not the account
        // itself and are counted as expense. Type 1 takes types 1 and 2, type 2 takes 1, 2 and 4,
        // type 3 only 3, type 4 takes 1, 2 and 4, and type 6 takes 3 and 6; same-type and type-4
        // candidates are dropped for suggestions, and other selected types get none.
        ArrayList<Account> refinedAccounts = new ArrayList<>();
        String[] name = selectedAccount.getName().split(" ");
        for (int j = 0; j < accounts.size(); j++) {
            Account acc = accounts.get(j);
            if(acc.get_id() == selectedAccount.get_id() || acc.isNotAnExpenseAccount()) continue;

            switch (selectedAccount.getType()) {
                case 1:
                    if (acc.getName().startsWith(name[0])
                            && ((acc.getType() == selectedAccount.getType() && !isSuggession) || acc.getType() == 2)) {
                        refinedAccounts.add(acc);
                    }
                    break;
                case 2:
                    if (acc.getName().startsWith(name[0])
                            && ((acc.getType() == selectedAccount.getType() && !isSuggession) || acc.getType() == 1
                            || (acc.getType() == 4 && !isSuggession))) {
                        refinedAccounts.add(acc);
                    }
                    break;
                case 3:
                    if (acc.getName().startsWith(name[0]) && acc.getType() == selectedAccount.getType()) {
                        refinedAccounts.add(acc);
                    }
                    break;
                case 4:
                    if (acc.getName().startsWith(name[0]) && (acc.getType() == selectedAccount.getType()
                            || acc.getType() == 2 || acc.getType() == 1)) {
                        refinedAccounts.add(acc);
                    }
                    break;
                case 6:
                    if (acc.getName().startsWith(name[0]) &&
                            (acc.getType() == selectedAccount.getType() || acc.getType() == 3)) {
                        refinedAccounts.add(acc);
                    }
                    break;
            }
        }
        return refinedAccounts;
    }

    private void showLinkUnlinkPopupDialog(final Account selectedAccount, boolean isFromSuggession) {
        if (!SpendViewActivity.this.isFinishing()) {
            // Converts dp to px with rounding, so at density 3.0 10 dp is 30 px and 24 dp is 72
            // px.
            float scale = SpendViewActivity.this.getResources().getDisplayMetrics().density;
            final int padding_10dp = (int) (10 * scale + 0.5f);
            final int padding_24dp = (int) (24 * scale + 0.5f);
            final ArrayList<Account> accounts = WalnutApp.getInstance().getAccounts();
            final ArrayList<Account> refinedAccounts = getRefinedAccounts(accounts, selectedAccount, isFromSuggession);
            // A suggestion with no candidates shows nothing.
            if (refinedAccounts.size() == 0 && isFromSuggession) return;
            View view = getLayoutInflater().inflate(R.layout.suggesstion_listview, null);
            final ListView recomAccList = (ListView) view.findViewById(R.id.recommendedList);
            boolean hasLinkedAccounts = (mLinkedAccounts != null && mLinkedAccounts.size() > 0);
            final ListView linkedAccList = (ListView) view.findViewById(R.id.linkedList);
            ImageView sourceAccIcon = (ImageView) view.findViewById(R.id.list_acc_icon);
            final TextView sourceAccName = (TextView) view.findViewById(R.id.list_acc_account);
            TextView sourceAccPan = (TextView) view.findViewById(R.id.list_acc_pan);
            final ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            final TextView message = (TextView) view.findViewById(R.id.alert_title);
            final TextView moreAccounts = (TextView) view.findViewById(R.id.recommendationText);

            final AccountAdapter accountsAdapter = new AccountAdapter(SpendViewActivity.this, R.layout.suggession_list_item, refinedAccounts, System.currentTimeMillis(), null);
            // Existing links are listed when present and not suggesting; otherwise the candidates
            // are listed.
            if (hasLinkedAccounts && !isFromSuggession){
                // Linked Accounts Adapter
                AccountAdapter linkedAccountsAdapter = new AccountAdapter(SpendViewActivity.this, R.layout.card_account_filter, mLinkedAccounts, System.currentTimeMillis(), null);
                linkedAccList.setAdapter(linkedAccountsAdapter);
                linkedAccList.setVisibility(View.VISIBLE);
                recomAccList.setVisibility(View.GONE);
            } else {
                recomAccList.setVisibility(View.VISIBLE);
                linkedAccList.setVisibility(View.GONE);
                recomAccList.setAdapter(accountsAdapter);
            }

            // With links and candidates, a "more accounts can be linked" line swaps the linked
            // list for the candidate list when tapped.
            if (refinedAccounts.size() > 0 && hasLinkedAccounts && !isFromSuggession) {
                moreAccounts.setVisibility(View.VISIBLE);
                String recommendation = (refinedAccounts.size() + "<U><font color=\"" + getResources().getColor(R.color.spend_view_card_recommendation_color) + "\">"
                        + " more" +"</font></U>"+
                        (refinedAccounts.size() == 1 ? " account" : " accounts") + " can be linked");
                moreAccounts.setText(Html.fromHtml(recommendation), TextView.BufferType.SPANNABLE);
                moreAccounts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recomAccList.setAdapter(accountsAdapter);
                        linkedAccList.setAdapter(null);
                        moreAccounts.setVisibility(View.GONE);
                        arrow.setVisibility(View.VISIBLE);
                        recomAccList.setVisibility(View.VISIBLE);
                        message.setText(getResources().getString(R.string.suggession_line));
                        if (mAccount.getType() == 1) {
                            arrow.setRotation(0f);
                        } else if (mAccount.getType() == 2) {
                            arrow.setRotation(180f);
                        } else {
                            message.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                moreAccounts.setVisibility(View.GONE);
            }

            // With links the header reads as merged accounts; without, the arrow and message
            // depend on type 1 or 2, and the suggestion text replaces the message outside
            // suggestions.
            if (hasLinkedAccounts) {
                arrow.setVisibility(View.GONE);
                message.setText(getResources().getString(R.string.merged_accounts));
            } else {
                arrow.setVisibility(View.VISIBLE);
                if (mAccount.getType() == 1) {
                    message.setText(getResources().getString(R.string.merge_credit_debit));
                    arrow.setRotation(0f);
                } else if (mAccount.getType() == 2) {
                    message.setText(getResources().getString(R.string.merge_debit_credit));
                    arrow.setRotation(180f);
                } else {
                    message.setVisibility(View.GONE);
                }
                if(!isFromSuggession){
                    message.setText(getResources().getString(R.string.suggession_line));
                }
            }

            // A known bank icon is used when the name maps to one; otherwise an icon is drawn in
            // the account color.
            Integer resId = Util.getBankIconFromName(mAccount.getName().trim().toUpperCase(), mAccount.getType());
            if (resId == null) {
                int color = WalnutResourceFactory.getAccountColor(SpendViewActivity.this, selectedAccount);
                sourceAccIcon.setImageDrawable(Account.getDrawable(SpendViewActivity.this, mAccount, color));
            } else {
                sourceAccIcon.setImageResource(resId);
                sourceAccIcon.setBackgroundColor(0);
            }

            sourceAccName.setText(selectedAccount.getDisplayName());
            sourceAccPan.setText(selectedAccount.getDisplayPan());

            AlertDialog.Builder secondAccSelection = new AlertDialog.Builder(SpendViewActivity.this, R.style.AlertDialogTheme);
            // Suggestion buttons: CANCEL stores 0 under a separate link key, LATER resets the
            // launch counter to 1 so the suggestion returns after nine more launches, and DON'T
            // ASK AGAIN stores -1, which createView never increments or triggers on.
            if(isFromSuggession){
                secondAccSelection.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(SpendViewActivity.this);
                        String accountKey = "Pref_link-" + mAccount.getName() + "-" + mAccount.getPan();
                        mSp.edit().putInt(accountKey, 0).apply();
                    }
                });

                secondAccSelection.setNegativeButton("LATER", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String accountKey = "Pref-Account-LaunchCount" + "-" + mAccount.getName() + "-" + mAccount.getPan();
                        mSp.edit().putInt(accountKey, 1).apply();
                    }
                });
                secondAccSelection.setNeutralButton("DON'T ASK AGAIN", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String accountKey = "Pref-Account-LaunchCount-" + mAccount.getName() + "-" + mAccount.getPan();
                        mSp.edit().putInt(accountKey, -1).apply();
                    }
                });
            }

            final AlertDialog alertDialog = secondAccSelection.create();

            linkedAccList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    alertDialog.dismiss();
                    // Confirming unmerges the tapped account, records a reload result and
                    // broadcasts an update so open views refresh.
                    final Account accToUnmerge = mLinkedAccounts.get(position);
                    String text = getString(R.string.unlink_accounts_confirmation)+" <bold><font color=\"" +
                            getResources().getColor(R.color.accent_color) + "\">" +
                            accToUnmerge.getDisplayName() + " - " + accToUnmerge.getDisplayPan() +
                            "</font></bold> from " +
                            "<bold><font color=\"" + getResources().getColor(R.color.accent_color) + "\">" +
                            mAccount.getDisplayName() + " - " + mAccount.getDisplayPan() + "</font></bold>.";

                    TextView message = new TextView(SpendViewActivity.this);
                    message.setTextSize(16.0f);
                    message.setTextColor(getResources().getColor(android.R.color.secondary_text_light));
                    message.setPadding(padding_24dp, padding_10dp, padding_24dp, padding_10dp);

                    message.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

                    new AlertDialog.Builder(SpendViewActivity.this, R.style.AlertDialogTheme)
                            .setTitle("Unlink Account?").setView(message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDbHelper.unmergeAccounts(accToUnmerge);

                            Intent resultIntent = new Intent();
                            resultIntent.setAction("ReloadData");
                            setResultInfo(resultIntent, RESULT_OK);

                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));
                            WalnutApp.getInstance().sendAppStatsHit("AccountLinkUnlink", "Unlinked", 1L);

                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });

            recomAccList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    alertDialog.dismiss();
                    final Account targetAccount;
                    // For a type-1 current account the tapped candidate is the merge target and
                    // the selected account the source; for other types it is the reverse.
                    if (mAccount.getType() == 1) {
                        targetAccount = refinedAccounts.get(position);
                    } else {
                        targetAccount = selectedAccount;
                    }
                    final Account sourceAccount;
                    if (mAccount.getType() == 1) {
                        sourceAccount = selectedAccount;
                    } else {
                        sourceAccount = refinedAccounts.get(position);
                    }
                    View listView = getLayoutInflater().inflate(R.layout.dialog_merge_accounts, null);
                    ImageView sourceAccIcon = (ImageView) listView.findViewById(R.id.dlg_ma_from_acc_icon);
                    ImageView targetAccIcon = (ImageView) listView.findViewById(R.id.dlg_ma_into_acc_icon);
                    TextView sourceAccName = (TextView) listView.findViewById(R.id.dlg_ma_from_acc_name);
                    TextView targetAccName = (TextView) listView.findViewById(R.id.dlg_ma_into_acc_name);
                    TextView sourceAccPan = (TextView) listView.findViewById(R.id.dlg_ma_from_acc_pan);
                    TextView targetAccPan = (TextView) listView.findViewById(R.id.dlg_ma_into_acc_pan);
                    TextView message = (TextView) listView.findViewById(R.id.dlg_ma_body);

                    Integer resId = Util.getBankIconFromName(sourceAccount.getName().trim().toUpperCase(), sourceAccount.getType());
                    if (resId == null) {
                        int color = WalnutResourceFactory.getAccountColor(SpendViewActivity.this, sourceAccount);
                        sourceAccIcon.setImageDrawable(Account.getDrawable(SpendViewActivity.this, sourceAccount, color));
                    } else {
                        sourceAccIcon.setImageResource(resId);
                        sourceAccIcon.setBackgroundColor(0);
                    }

                    resId = Util.getBankIconFromName(targetAccount.getName().trim().toUpperCase(), targetAccount.getType());
                    if (resId == null) {
                        int color = WalnutResourceFactory.getAccountColor(SpendViewActivity.this, targetAccount);
                        targetAccIcon.setImageDrawable(Account.getDrawable(SpendViewActivity.this, targetAccount, color));
                    } else {
                        targetAccIcon.setImageResource(resId);
                        targetAccIcon.setBackgroundColor(0);
                    }

                    sourceAccName.setText(sourceAccount.getDisplayName());
                    targetAccName.setText(targetAccount.getDisplayName());
                    sourceAccPan.setText(sourceAccount.getDisplayPan());
                    targetAccPan.setText(targetAccount.getDisplayPan());

                    String source = sourceAccount.getDisplayName() +
                            (TextUtils.isEmpty(sourceAccount.getDisplayPan()) ? "" : " - " + sourceAccount.getDisplayPan());
                    String target = targetAccount.getDisplayName() +
                            (TextUtils.isEmpty(targetAccount.getDisplayPan()) ? "" : " - " + targetAccount.getDisplayPan());

                    String text = getString(R.string.merge_accounts_confirmation)+" <bold><font color=\"" +
                            getResources().getColor(R.color.accent_color) + "\">" +
                            source + "</font></bold> to " +
                            "<bold><font color=\"" + getResources().getColor(R.color.accent_color) + "\">" +
                            target + "</font></bold>.";
                    message.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

                    new AlertDialog.Builder(SpendViewActivity.this, R.style.AlertDialogTheme)
                            .setTitle(getString(R.string.title_merge_accounts))
                            .setView(listView)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            DBHelper mDbHelper = DBHelper.getInstance(SpendViewActivity.this);

                            // The current account becomes the target before merging, and the pages
                            // are cleared and retitled for it.
                            mAccount = targetAccount;
                            mDbHelper.mergeAccounts(sourceAccount, targetAccount);
                            mViews.clear();
                            if(mSpendPager != null){
                                mSpendPager.getAdapter().notifyDataSetChanged();
                            }
                            setupAccount(true);

                            // Set Result Object
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("ReloadData");
                            setResultInfo(resultIntent, RESULT_OK);

                            WalnutApp.getInstance().sendAppStatsHit("AccountMerged",
                                    sourceAccount.getName() + " -> " + targetAccount.getName(), 1L);

                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));
                            WalnutApp.getInstance().sendAppStatsHit("AccountLinkUnlink", "Linked", 1L);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                }
            });

            alertDialog.setView(view);
            alertDialog.show();
        }
    }

    /**
     * Account names on rows appear for the type view and for type-0 accounts.
     */
    private boolean shouldShowAccountName(){
        if(mFilterType == 4 || mAccount.getType() == 0){
            return true;
        }
        return false;
    }

    /**
     * Adding a transaction is allowed only in the unfiltered view or an unknown filter type.
     */
    private boolean allowToAddTxn(){
        if(mFilterType == 4 ||
                mFilterType == 3 ||
                mFilterType == 1 ||
                mFilterType == 2 ||
                mFilterType == 5){
            return false;
        }
        return true;
    }

    /**
     * First type-7 account in the application's list, or -1 when there is none.
     */
    private long getCashAccountId(){
        ArrayList<Account> accounts = WalnutApp.getInstance().getAccounts();
        for(int i = 0 ; i < accounts.size() ; i++){
            Account acc = accounts.get(i);
            if(acc.getType() == 7){
                return acc.get_id();
            }
        }
        return -1;
    }

    /**
     * Builds the account (or category) settings dialog, shows only the options that apply
     * to the current account and wires their actions.
     */
    private void showAccountSettingsDialog(final boolean showAccountExpenseOnly) {
        if(!isFinishing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.account_settings_dialog, null);
            mSettingsDialog = new AlertDialog.Builder(this, R.style.Theme_Walnut_Dialog_Alert).setView(view).create();

            final TextView titleTV = (TextView) view.findViewById(R.id.settings_screen_title);
            final ImageView expenseIconIV = (ImageView) view.findViewById(R.id.account_more_expense_iv);
            final TextView expenseTitleTV = (TextView) view.findViewById(R.id.account_more_expense_title_tv);
            final TextView expenseDesc2TV = (TextView) view.findViewById(R.id.account_more_expense_desc_tv);
            final TextView editAccountDescTV = (TextView) view.findViewById(R.id.account_more_edit_desc_tv);
            mBillCycleDescTV = (TextView) view.findViewById(R.id.account_more_bill_cycle_desc_tv);
            final ImageView hideAccountIV = (ImageView) view.findViewById(R.id.account_more_hide_iv);
            final ImageView changeAccountColorIV = (ImageView) view.findViewById(R.id.account_more_change_color_iv);
            final ImageView changeCategoryColorIV = (ImageView) view.findViewById(R.id.account_more_change_category_color_iv);

            final RelativeLayout accountExpenseRL = (RelativeLayout) view.findViewById(R.id.account_more_expense_rl);
            final RelativeLayout billCycleRL = (RelativeLayout) view.findViewById(R.id.account_more_bill_cycle_rl);
            final RelativeLayout changeColorRL = (RelativeLayout) view.findViewById(R.id.account_more_change_color_rl);
            final RelativeLayout changeCategoryColorRL = (RelativeLayout) view.findViewById(R.id.account_more_change_category_color_rl);
            final RelativeLayout editAccountRL = (RelativeLayout) view.findViewById(R.id.account_more_edit_rl);
            final RelativeLayout deleteCategoryRL = (RelativeLayout) view.findViewById(R.id.account_more_delete_category_rl);
            final RelativeLayout deleteAccountRL = (RelativeLayout) view.findViewById(R.id.account_more_delete_account_rl);
            final RelativeLayout hideRL = (RelativeLayout) view.findViewById(R.id.account_more_hide_rl);

            Drawable drawable = getResources().getDrawable(R.drawable.white_circle);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), mColor);
            changeCategoryColorIV.setImageDrawable(drawable);
            changeAccountColorIV.setImageDrawable(drawable);

            if(mAccount != null) {
                // The bill-cycle row appears for type-3 accounts outside category views.
                if (mFilterType != 1 && mAccount.getType() == 3) {
                    mBillCycleDescTV.setText(getString(R.string.bill_cycle_desc,
                            Util.DateTimeUtil.getDayNumberWithSuffix(mAccount.getBillCycleDay())));
                    billCycleRL.setVisibility(View.VISIBLE);
                }

                // Types 11 to 13 can be deleted and get their own edit description; type 13 has a
                // separate text from 11 and 12.
                if (mAccount.getType() == 11 ||
                        mAccount.getType() == 12 ||
                        mAccount.getType() == 13) {
                    deleteAccountRL.setVisibility(View.VISIBLE);

                    if (mAccount.getType() == 13)
                        editAccountDescTV.setText(getResources().getString(R.string.edit_account_desc_bill));
                    else
                        editAccountDescTV.setText(getResources().getString(R.string.edit_account_desc_kirana));

                } else
                    editAccountDescTV.setText(getResources().getString(R.string.edit_account_desc));

                // Category views retitle the dialog and offer a color change; custom categories
                // can also be deleted.
                if (mFilterType == 1) {
                    titleTV.setText(getResources().getString(R.string.category_settings_title));

                    CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(this, mFilterValue);
                    changeCategoryColorRL.setVisibility(View.VISIBLE);
                    if (categoryInfo.isCustomCategory())
                        deleteCategoryRL.setVisibility(View.VISIBLE);
                }

                // These account types, outside category views, get color change and the expense
                // switch; all but type 7 can also be edited and hidden. The switch reads flag bit
                // 0x10, clear meaning counted as expense.
                if (mFilterType != 1 &&
                        (mAccount.getType() == 2 ||
                                mAccount.getType() == 3 ||
                                mAccount.getType() == 1 ||
                                mAccount.getType() == 4 ||
                                mAccount.getType() == 7 ||
                                mAccount.getType() == 11 ||
                                mAccount.getType() == 12 ||
                                mAccount.getType() == 17  ||
                                mAccount.getType() == 18)) {
                    changeColorRL.setVisibility(View.VISIBLE);
                    if(mAccount.getType() != 7) {
                        editAccountRL.setVisibility(View.VISIBLE);
                        hideRL.setVisibility(View.VISIBLE);
                    }
                    accountExpenseRL.setVisibility(View.VISIBLE);
                    mIsExpenseAccount = (mAccount.getFlags() & 0x10) == 0;
                    expenseIconIV.setImageResource(mIsExpenseAccount?
                            R.drawable.ic_expense_on : R.drawable.ic_expense_off);
                    expenseTitleTV.setText(mIsExpenseAccount?
                            R.string.account_counted_in_expense : R.string.account_not_counted_in_expense);
                    expenseDesc2TV.setText(mIsExpenseAccount?
                            R.string.account_counted_in_expense_desc : R.string.account_not_counted_in_expense_desc);

                    hideAccountIV.setImageResource(mAccount.isEnabled()?
                            R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_off_white_24dp);
                }

                // The expense menu item shows only the expense row.
                if(showAccountExpenseOnly) {
                    accountExpenseRL.setVisibility(View.VISIBLE);
                    billCycleRL.setVisibility(View.GONE);
                    changeColorRL.setVisibility(View.GONE);
                    changeCategoryColorRL.setVisibility(View.GONE);
                    editAccountRL.setVisibility(View.GONE);
                    deleteCategoryRL.setVisibility(View.GONE);
                    deleteAccountRL.setVisibility(View.GONE);
                    hideRL.setVisibility(View.GONE);
                }

                accountExpenseRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flag bit 1, which the delete action sets, blocks changes with a toast;
                        // otherwise the switch flips, is saved through setAccountExpense and the
                        // row is redrawn.
                        if(mAccount != null && (mAccount.getFlags() & 1) != 0)
                            Toast.makeText(SpendViewActivity.this, R.string.deleted_account_no_changes, Toast.LENGTH_SHORT).show();
                        else {
                            mIsExpenseAccount = !mIsExpenseAccount;
                            setAccountExpense(mIsExpenseAccount);
                            expenseTitleTV.setText(mIsExpenseAccount? R.string.account_counted_in_expense : R.string.account_not_counted_in_expense);
                            expenseDesc2TV.setText(mIsExpenseAccount? R.string.account_counted_in_expense_desc : R.string.account_not_counted_in_expense_desc);
                            expenseIconIV.setImageResource(mIsExpenseAccount?
                                    R.drawable.ic_expense_on : R.drawable.ic_expense_off);
                        }
                    }
                });

                billCycleRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mAccount != null && (mAccount.getFlags() & 1) != 0)
                            Toast.makeText(SpendViewActivity.this, R.string.deleted_account_no_changes, Toast.LENGTH_SHORT).show();
                        else
                            setAccountInfo(mAccount, true);
                    }
                });

                changeColorRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WalnutResourceFactory.showColorPickerDialog((SpendViewActivity.this), mAccount.getColorIndex(),
                                new WalnutResourceFactory.OnColorIndexChangeListener() {
                            @Override
                            public void OnColorIndexCHange(int colorIndex) {
                                // The picker's index is stored plus one, so index 0 is saved as 1;
                                // the title, button tint and the dialog's color dot are refreshed
                                // from the new color.
                                mDbHelper.updateAccountSetColor(mAccount.get_id(), colorIndex + 1);
                                mDbHelper.updateAccountToBackup(mAccount);

                                mAccount.setColorIndex(colorIndex + 1);
                                setupAccount(true);
                                setupAddTxnFab();

                                Drawable drawable = getResources().getDrawable(R.drawable.white_circle);
                                drawable = DrawableCompat.wrap(drawable);
                                DrawableCompat.setTint(drawable.mutate(), mColor);
                                changeAccountColorIV.setImageDrawable(drawable);
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("ReloadData");
                                setResultInfo(resultIntent, RESULT_OK);
                            }
                        });
                    }
                });

                editAccountRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mAccount != null) {
                            if((mAccount.getFlags() & 1) != 0)
                                Toast.makeText(SpendViewActivity.this, R.string.deleted_account_no_changes, Toast.LENGTH_SHORT).show();
                            else if (mAccount.getType() == 11 || mAccount.getType() == 12) {
                                Intent reminderIntent = new Intent(SpendViewActivity.this, KiranaAccountActivity.class);
                                reminderIntent.putExtra("AccountId", (long) mAccount.get_id());
                                startActivity(reminderIntent);
                            } else if (mAccount.getType() == 13) {
                                Intent reminderIntent = new Intent(SpendViewActivity.this, NewReminderActivity.class);
                                reminderIntent.putExtra("AccountId", (long) mAccount.get_id());
                                startActivity(reminderIntent);
                            } else if (mAccount.getType() != 7)
                                showAccountEditDialog();
                        }
                    }
                });

                deleteAccountRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mAccount != null && (mAccount.getFlags() & 1) != 0)
                            Toast.makeText(SpendViewActivity.this, R.string.account_already_deleted, Toast.LENGTH_SHORT).show();
                        else {
                            new AlertDialog.Builder(SpendViewActivity.this, R.style.Theme_Walnut_Dialog_Alert).
                                    setMessage(getString(R.string.delete) + " "
                                            + mAccount.getDisplayName() + " " +
                                            getString(R.string.account_remove_suffix))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Bit 1 is set in memory before deleting, so the
                                            // dialog's rows then refuse changes; the stats event
                                            // depends on type 11 or 12.
                                            mAccount.setFlags(mAccount.getFlags() | 1);
                                            mDbHelper.getAccountTable().deleteAccount(mAccount.get_id());

                                            if (mAccount.getType() == 11 || mAccount.getType() == 12) {
                                                WalnutApp.getInstance().sendAppStatsHit("KiranaAccountAdded",
                                                        mAccount.getName(), -1L);
                                            } else {
                                                WalnutApp.getInstance().sendAppStatsHit("UserCreatedBillAdded",
                                                        mAccount.getName(), -1L);
                                            }
                                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));

                                            Intent resultIntent = new Intent();
                                            resultIntent.setAction("ReloadData");
                                            setResultInfo(resultIntent, RESULT_OK);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    }
                });

                hideRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hiding asks for confirmation, while showing applies at once; both update
                        // the child accounts and their transactions through the hierarchical id
                        // query and broadcast an update.
                        if(mAccount != null && (mAccount.getFlags() & 1) != 0)
                            Toast.makeText(SpendViewActivity.this, R.string.deleted_account_no_changes, Toast.LENGTH_SHORT).show();
                        else if(mAccount.isEnabled()) {
                            //Alert Dialog to confirm disable
                            final SpannableStringBuilder sb = new SpannableStringBuilder();
                            sb.append(getString(R.string.hide_account_message_prefix)).append(" ");
                            int start = sb.length();
                            sb.append(mAccount.getDisplayName());
                            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.account_name_highlight)),
                                    start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.append(" ").append(getString(R.string.hide_account_message_suffix)).append("\n");
                            start = sb.length();
                            sb.append(getString(R.string.hide_account_note));
                            sb.setSpan(new StyleSpan(Typeface.ITALIC), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new RelativeSizeSpan(0.8f), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            new AlertDialog.Builder(SpendViewActivity.this, R.style.Theme_Walnut_Dialog_Alert)
                                    .setTitle(getString(R.string.hide_account))
                                    .setMessage(sb)
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mAccount.setEnabled(!mAccount.isEnabled());

                                            String childAccounts = mDbHelper.getAccountTable().
                                                    getHierarchicalChildAccountIdQuery(new int[]{mAccount.get_id()}, false);
                                            mDbHelper.updateAccountsEnableState(childAccounts, mAccount.isEnabled());
                                            mDbHelper.updateTransactionAccountEnabled(childAccounts, mAccount.isEnabled());

                                            hideAccountIV.setImageResource(mAccount.isEnabled()?
                                                    R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_off_white_24dp);
                                            Toast.makeText(SpendViewActivity.this, getString(R.string.account_hidden_text), Toast.LENGTH_SHORT).show();
                                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));

                                            Intent resultIntent = new Intent();
                                            resultIntent.setAction("ReloadData");
                                            setResultInfo(resultIntent, RESULT_OK);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        } else {
                            mAccount.setEnabled(!mAccount.isEnabled());

                            String childAccounts = mDbHelper.getAccountTable().
                                    getHierarchicalChildAccountIdQuery(new int[]{mAccount.get_id()}, false);
                            mDbHelper.updateAccountsEnableState(childAccounts, mAccount.isEnabled());
                            mDbHelper.updateTransactionAccountEnabled(childAccounts, mAccount.isEnabled());
                            Toast.makeText(SpendViewActivity.this, getString(R.string.account_shown_text), Toast.LENGTH_SHORT).show();
                            hideAccountIV.setImageResource(mAccount.isEnabled()?
                                    R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_off_white_24dp);
                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));
                        }
                    }
                });

                changeCategoryColorRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WalnutResourceFactory.showCategoryColorPickerDialog((SpendViewActivity.this), mFilterValue,
                                new WalnutResourceFactory.OnCategoryColorChangeListener() {
                            @Override
                            public void OnCategoryColorChange(int color) {
                                // The new color is written into the loaded category map and saved,
                                // and the color dot is redrawn.
                                HashMap<String, CategoryInfo> categoryInfoMap = WalnutApp.getInstance().
                                        loadAllCategories();
                                CategoryInfo catInfo = categoryInfoMap.get(mFilterValue);
                                catInfo.setColor(color);
                                WalnutApp.getInstance().saveCustomCategoriesFromPref(categoryInfoMap);
                                WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));

                                Drawable drawable = getResources().getDrawable(R.drawable.white_circle);
                                drawable = DrawableCompat.wrap(drawable);
                                DrawableCompat.setTint(drawable.mutate(), color);
                                changeCategoryColorIV.setImageDrawable(drawable);

                                Intent resultIntent = new Intent();
                                resultIntent.setAction("ReloadData");
                                setResultInfo(resultIntent, RESULT_OK);
                            }
                        });
                    }
                });

                deleteCategoryRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(SpendViewActivity.this, R.style.Theme_Walnut_Dialog_Alert)
                                .setMessage(getString(R.string.delete_category_confirm, mTitle))
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The map entry keyed by mTitle is removed and its
                                        // transactions marked, the filter value falls back to
                                        // "other", and the settings dialog closes.
                                        HashMap<String, CategoryInfo> categoryInfoMap = WalnutApp.getInstance().
                                                loadAllCategories();
                                        categoryInfoMap.remove(mTitle);

                                        mDbHelper.updateTransactionCategoryDeleted(mTitle);
                                        WalnutApp.getInstance().saveCustomCategoriesFromPref(categoryInfoMap);
                                        mFilterValue = "other";
                                        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));

                                        Intent resultIntent = new Intent();
                                        resultIntent.setAction("ReloadData");
                                        setResultInfo(resultIntent, RESULT_OK);
                                        mSettingsDialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                    }
                });
                mSettingsDialog.show();
            } else
                Toast.makeText(this, "Account not found", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Edits display name and PAN; the PAN row is hidden for an "unknown" display PAN or type-4
     * accounts, and reset restores the stored values.
     */
    private void showAccountEditDialog() {
        if (isFinishing()) {
            return;
        }
        View accountDialogLayout = LayoutInflater.from(this)
                .inflate(R.layout.account_edit_dialog, null);
        EditText displayNameET = (EditText) accountDialogLayout
                .findViewById(R.id.account_edit_display_name);
        EditText displayPanET = (EditText) accountDialogLayout
                .findViewById(R.id.account_edit_display_pan);
        LinearLayout mDisplayPanContainer = (LinearLayout) accountDialogLayout
                .findViewById(R.id.edit_pan_container);
        View mDivider = accountDialogLayout.findViewById(R.id.divider_edit_pan);
        Button cancelBtn = (Button) accountDialogLayout.findViewById(R.id.account_edit_cancel);
        Button resetBtn = (Button) accountDialogLayout.findViewById(R.id.account_edit_reset);
        Button doneBtn = (Button) accountDialogLayout.findViewById(R.id.account_edit_done);
        displayNameET.setText(mAccount.getDisplayName().trim());
        displayNameET.requestFocus();
        displayNameET.setSelection(mAccount.getDisplayName().trim().length());
        displayPanET.setText(mAccount.getFormatedPan());
        if ((mAccount.getDisplayPan() != null && "unknown"
                .equalsIgnoreCase(mAccount.getDisplayPan())) || mAccount.getType() == 4) {
            mDisplayPanContainer.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);

        }

        AlertDialog.Builder accountDialBuilder = new AlertDialog.Builder(this,
                R.style.Theme_Walnut_Dialog_Alert);
        accountDialBuilder.setView(accountDialogLayout);
        final AlertDialog dialog = accountDialBuilder.show();
        cancelBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(displayNameET.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        resetBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                displayNameET.setError(null);
                displayPanET.setError(null);
                displayNameET.setText(mAccount.getDisplayName().trim());
                displayNameET.requestFocus();
                displayNameET.setSelection(mAccount.getDisplayName().trim().length());
                displayPanET.setText(mAccount.getFormatedPan());
            }
        });
        doneBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                String name = displayNameET.getText().toString().trim();
                String pan = displayPanET.getText().toString().trim();
                // Both fields are required; a blank one gets an error and the dialog stays open.
                if (TextUtils.isEmpty(name)) {
                    displayNameET.setText(name);
                    displayNameET.setError("Enter Account Name");
                } else if (TextUtils.isEmpty(pan)) {
                    displayPanET.setText(pan);
                    displayPanET.setError("Enter Account Number");
                } else {
                    mAccount.setDisplayName(name);
                    mAccount.setDisplayPan(mAccount.getFormatedDisplayPan(pan));
                    mDbHelper.updateAccountDisplayNameAndPan(mAccount);
                    mDbHelper.updateAccountToBackup(mAccount);
                    WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance
                            (SpendViewActivity.this));
                    Intent i = new Intent();
                    i.setAction("ReloadData");
                    setResultInfo(i, RESULT_OK);
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(displayNameET.getWindowToken(), 0);
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * Sums pending backup items from four tables plus pending photos. Nothing pending goes
     * straight to emailReportAPI; otherwise a dialog asks to back up first, titled by whether the
     * "resumed user" preference, which defaults to true, is set.
     */
    private void enableBackup() {
        long pending = WalnutApp.getInstance().getDbHelper().getTransactionTable()
                .getBackupCount(false)
                + WalnutApp.getInstance().getDbHelper().getStatementTable().getStatementBackupCount(false)
                + WalnutApp.getInstance().getDbHelper().getSmsTable().getBackupCount(false)
                + WalnutApp.getInstance().getDbHelper().getEventTable().getBackupCount(false);
        int photoCnt = WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();
        Log.i(TAG, "pending " + pending + " photoCnt " + photoCnt);
        View backupDialogLayout = LayoutInflater.from(this)
                .inflate(R.layout.spend_view_backup_dialog, null);
        Button cancelBtn = (Button) backupDialogLayout.findViewById(R.id.backup_dialog_cancel);
        TextView backuptitle = (TextView) backupDialogLayout
                .findViewById(R.id.backup_dialog_title);
        Button backupBtn = (Button) backupDialogLayout.findViewById(R.id.backup_pending);
        final ProgressBar backupProgressbar = (ProgressBar) backupDialogLayout
                .findViewById(R.id.backup_progress);
        CheckBox photoChk = (CheckBox) backupDialogLayout
                .findViewById(R.id.photo_backup_chk);
        final LinearLayout enablePhotoBackupLL = (LinearLayout) backupDialogLayout
                .findViewById(R.id.enable_photo_backup_LL);
        final LinearLayout actionLL = (LinearLayout) backupDialogLayout
                .findViewById(R.id.dialog_action_container);

        boolean backupRestoreEnabled = mSp.getBoolean(
                getResources().getString(R.string.resumed_user_from_login), true);
        if (backupRestoreEnabled) {
            backuptitle.setText("Backup Pending");
            backupBtn.setText("NEXT");
        } else {
            String title = getString(R.string.enable_backup_title);
            backuptitle.setText(title);
            backupBtn.setText("ENABLE");
        }

        backuptitle.setTextColor(getResources().getColor(R.color.black_54));
        actionLL.setVisibility(View.VISIBLE);
        if (photoCnt > 0) {
            enablePhotoBackupLL.setVisibility(View.VISIBLE);
        }
        String currentPhotoBackupValue = mSp
                .getString(getString(R.string.upload_photo_key),
                        getString(R.string.upload_photo_default));
        if (currentPhotoBackupValue.equalsIgnoreCase(
                getString(R.string.upload_photo_on))) {
            photoChk.setChecked(true);
        }
        photoChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mSp.edit().putBoolean(getString(R.string.enable_photo_backup_key),
                        isChecked).apply();
            }
        });

        final AlertDialog.Builder backupDialBuilder = new AlertDialog.Builder(this,
                R.style.Theme_Walnut_Dialog_Alert);
        backupDialBuilder.setView(backupDialogLayout);
        final AlertDialog mBackupDialog = backupDialBuilder.create();
        mBackupDialog.setCanceledOnTouchOutside(false);

        if (pending > 0 || photoCnt > 0) {
            if (mBackupDialog != null) {
                mBackupDialog.show();
            }
        } else {
            emailReportAPI();
        }

        cancelBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBackupDialog != null) {
                    mBackupDialog.dismiss();
                }
            }
        });

        backupBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                mBackupDialog.dismiss();
                backuptitle.setText(getString(R.string.we_are_enabling_your_email_backup));
                backuptitle.setTextColor(getResources().getColor(R.color.green_light));
                backupProgressbar.setVisibility(View.VISIBLE);
                actionLL.setVisibility(View.GONE);
                if (enablePhotoBackupLL.getVisibility() == View.VISIBLE) {
                    enablePhotoBackupLL.setVisibility(View.GONE);
                }

                // Enabling backup stores the flags, the range dates, the tag for tag views and,
                // for non-type-0 accounts, the account and linked UUIDs, turns on master sync if
                // it was off and requests a sync.
                mSp.edit().putBoolean(getString(R.string.backup_enabled), true).apply();
                mSp.edit().putBoolean(getResources().getString(R.string.resumed_user_from_login),
                        true).apply();

                // Merged accounts also store the UUIDs of their linked accounts
                if (mAccount.getType() != 0) {
                    String linkedAcountCommasepList = getMergedUUIDs();
                    mSp.edit().putString(getString(R.string.parent_account_uuid),
                            mAccount.getUuid()).apply();
                    mSp.edit().putString(getString(R.string.merged_account_uuids),
                            linkedAcountCommasepList).apply();
                }

                mSp.edit().putString(getString(R.string.backup_start_date),
                        getReportDate(mSDcalendar)).apply();
                mSp.edit().putString(getString(R.string.backup_end_date),
                        getReportDate(mEDcalendar)).apply();
                if (mFilterType == 3) {
                    mSp.edit().putString(getString(R.string.backup_tag), mFilterValue).apply();
                } else {
                    mSp.edit().putString(getString(R.string.backup_tag), "").apply();
                }

                boolean masterSync = ContentResolver.getMasterSyncAutomatically();
                if (!masterSync) {
                    ContentResolver.setMasterSyncAutomatically(true);
                }
                WalnutApp.setupSync(SpendViewActivity.this);
                WalnutApp.requestSync(SpendViewActivity.this);
            }
        });


    }

    /**
     * A non-null empty list only shows a toast. Otherwise the report gets the range dates, linked
     * UUIDs and account UUID for non-type-0 accounts, and the tag for tag views.
     */
    public void emailReportAPI() {
        if (mTxnList != null && mTxnList.size() == 0) {
            Toast.makeText(this, "There are no transactions present",
                    Toast.LENGTH_LONG).show();
        } else {
            Report reportobj = new Report();
            if (mAccount.getType() != 0) {
                String linkedAcountCommasepList = getMergedUUIDs();
                reportobj.setTxnUUIDsList(linkedAcountCommasepList);
                reportobj.setAccountUUID(mAccount.getUuid());
                Log.i(TAG, "PARENT ACCOUNT UUID " + mAccount.getUuid());
                Log.i(TAG, "PARENT ACCOUNT Muuid " + mAccount.getMUUID());
            }
            reportobj.setStartDate(getReportDate(mSDcalendar));
            reportobj.setEndDate(getReportDate(mEDcalendar));
            if (mFilterType == 3) {
                reportobj.setTag(mFilterValue);
            }
            EmailExpensesApi
                    .generateReport(this, reportobj, new EmailExpensesApi.OnCompleteListener() {
                        @Override
                        public void OnComplete(int responseCode, Bundle bundle) {
                            if (!isFinishing()) {
                                // Response 0 reports success naming the stored account email, and
                                // response 1 with a bundle shows its error text; a shown snackbar
                                // is reused, otherwise a new one is made.
                                if (responseCode == 0) {
                                    WalnutApp.getInstance()
                                            .sendAppStatsHit("ExportReport", "", 1L);
                                    String email = mSp
                                            .getString("Pref-AccountName",
                                                    null);
                                    String displayTxt = getString(R.string.export_started) +
                                            " " + email + " shortly";

                                    if (mSnackbar != null && mSnackbar.isShown()) {
                                        mSnackbar.setText(displayTxt);
                                        mSnackbar.setDuration(Snackbar.LENGTH_LONG);
                                        mSnackbar.show();
                                    } else {
                                        mSnackbar = Snackbar.make(tListView, displayTxt,
                                                Snackbar.LENGTH_LONG);
                                        mSnackbar.show();
                                    }

                                } else if (responseCode == 1 && bundle != null) {

                                    String errorString = bundle.getString("ErrorString");
                                    if (mSnackbar != null && mSnackbar.isShown()) {
                                        mSnackbar.setText(errorString);
                                        mSnackbar.setDuration(Snackbar.LENGTH_LONG);
                                        mSnackbar.show();
                                    } else {
                                        mSnackbar = Snackbar.make(tListView,
                                                errorString, Snackbar.LENGTH_LONG);
                                        mSnackbar.show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void OnProgress(int type) {
                            // Progress type 1 shows an indefinite snackbar that the completion
                            // message later replaces.
                            if (type == 1) {

                                mSnackbar = Snackbar.make(tListView,
                                        getString(R.string.accessing_gmail),
                                        Snackbar.LENGTH_INDEFINITE);
                                mSnackbar.show();

                            }
                        }

                    });
        }
    }

    /**
     * Joins linked-account UUIDs with commas, so two links give "u1,u2"; no links gives an empty
     * string.
     */
    public String getMergedUUIDs() {
        String linkedAcountCommasepList = "";

        if (mLinkedAccounts != null) {
            for (int i = 0; i < mLinkedAccounts.size(); i++) {
                if (i == 0) {
                    linkedAcountCommasepList = (mLinkedAccounts.get(i)).getUuid();

                } else {
                    linkedAcountCommasepList = linkedAcountCommasepList + "," + (mLinkedAccounts
                            .get(i)).getUuid();
                }
                Log.i(TAG, "MERGED ACCOUNT UUID " + mLinkedAccounts.get(i).getUuid());
                Log.i(TAG, "MERGED ACCOUNT Muuid " + mLinkedAccounts.get(i).getMUUID());
            }
        }

        return linkedAcountCommasepList;
    }

    /**
     * Counts transactions strictly between the range start and end, matching the export's date
     * bounds.
     */
    public int getexportTransactionCount() {

        int count = 0;
        for (int i = 0; i < mTxnList.size(); i++) {
            Transaction txn = (Transaction) mTxnList.get(i);
            if (txn.getTxnDate().after(mSDcalendar.getTime()) && txn.getTxnDate()
                    .before(mEDcalendar.getTime())) {
                count++;
            }
        }

        return count;
    }

    private void verifyOTP(String broasdcastAction) {
        Intent i = OtpActivity.launchIntentForPhoneVerification(this, broasdcastAction);
        startActivityForResult(i, 4481);
    }

    /**
     * Runs every 20 ms, dragging the pager 20 px toward scrollMaxWidth, the page width plus 300,
     * then reversing once it gets there. On a 1080 px page that is 15 steps out to 1380 and 15
     * back to 1080, where the fake drag ends and the add button returns.
     */
    private class PageDrager implements Runnable {
        private final Handler handler;
        private final ViewPager pager;
        private boolean isDragged;
        private int scrollMaxWidth = 300;

        private PageDrager(Handler handler, ViewPager pager) {
            this.handler = handler;
            this.pager = pager;
            scrollMaxWidth += pager.getWidth();
        }

        @Override
        public void run() {
            // beginFakeDrag returns false while a drag is already active, so isFakeDragging keeps
            // later runs going.
            if (pager != null && (pager.beginFakeDrag() || pager.isFakeDragging())) {
                if (pager.getScrollX() > scrollMaxWidth) {
                    return;
                }

                if (pager.getChildCount() > 0) {
                    pager.fakeDragBy(isDragged ? 20.0F : -20.0F);
                    handler.postDelayed(this, 20);

                    if (pager.getScrollX() == scrollMaxWidth) {
                        isDragged = true;
                    } else if (pager.getScrollX() == (scrollMaxWidth - 300)) {
                        pager.endFakeDrag();
                        handler.removeCallbacks(this);
                        mAddTxnFAB.animate().alpha(1);

                    }
                }
            } else if (pager != null) {
                pager.setScrollX(0);
            }
        }
    }

    /**
     * Result holder filled on the worker thread and read on the UI thread after the task publishes
     * or completes.
     */
    private class SpendData {
        ArrayList<ShortSms> smsListArrayList = new ArrayList<ShortSms>();
        HashMap<String, Double> posCategorySpendMap = new HashMap<String, Double>();
        HashMap<String, Double> posMerchantSpendMap = new HashMap<String, Double>();
        HashMap<String, Integer> posMerchantSpendCountMap = new HashMap<String, Integer>();
    }

    private class TxnListListener implements TxnAdapterRecycler.TxnItemListener {
        @Override
        public void onItemClickListener(ShortSms selectedSms) {
            // Only items of sms type 3 are treated as transactions and open the detail screen.
            if (selectedSms == null || (selectedSms.getSmsType() != 3)) {
                return;
            }

            Transaction txn = (Transaction) selectedSms;
            Intent i = new Intent(SpendViewActivity.this, ShowTxnActivity.class);
            i.putExtra("StaTxnId", txn.get_id());
            startActivityForResult(i, 4449);
        }

        @Override
        public void onCategoryClicked(ShortSms selectedSms) {
            if (selectedSms == null || (selectedSms.getSmsType() != 3)) {
                return;
            }
            Transaction txn = (Transaction) selectedSms;

            Intent i = new Intent(SpendViewActivity.this, SpendViewActivity.class);
            // Transaction type 3 opens the type view for type 3; everything else opens its
            // category view, both on list position 0.
            if (txn.getTxnType() == 3) {
                i.putExtra("filterType", 4);
                i.putExtra("typeValue", 3);
            } else {
                i.putExtra("filterType", 1);
                i.putExtra("filterValue", txn.getTxnCategories());
            }
            i.putExtra("accountPosition", 0);  // this is based on account position
            startActivityForResult(i, 4448);
        }
    }

    private class MerchantChartClickListener implements OnChartValueSelectedListener {
        @Override
        public void onValueSelected(Entry entry, int i, Highlight highlight) {
            // Drill-down is ignored inside category, merchant and tag views.
            if (isFiltered()) {
                // Disabling the click listener
                return;
            }
            // The merchant view reuses this view's account selection, start point and month
            // selection, and the merchant key stored as the bar's data.
            Intent intent = new Intent(SpendViewActivity.this, SpendViewActivity.class);
            intent.putExtra("filterType", 2);
            intent.putExtra("startPoint", mStartPoint);
            if (mUseAccountId) {
                intent.putExtra("accountID", mAccountId);
                intent.putExtra("useAccountId", true);
            } else {
                intent.putExtra("accountPosition", mAccountId);
            }
            intent.putExtra("monthSelection", mMonthSelection);

            String merchant = entry.getData().toString();
            intent.putExtra("filterValue", merchant);

            startActivityForResult(intent, 4448);
        }

        @Override
        public void onNothingSelected() {
        }
    }

    private class CategoryChartClickListener implements OnChartValueSelectedListener {
        @Override
        public void onValueSelected(Entry entry, int i, Highlight highlight) {
            // Opens the category view with the slice's category key and the same account and range
            // settings.
            if (isFiltered()) {
                // Disabling the click listener
                return;
            }
            WalnutApp.getInstance().sendAppStatsHit("AccountviewPiechartClicked", "", 1L);
            String category = entry.getData().toString();
            Intent intent = new Intent(SpendViewActivity.this, SpendViewActivity.class);
            intent.putExtra("filterType", 1);
            intent.putExtra("filterValue", category);
            intent.putExtra("startPoint", mStartPoint);
            intent.putExtra("monthSelection", mMonthSelection);
            if (mUseAccountId) {
                intent.putExtra("accountID", mAccountId);
                intent.putExtra("useAccountId", true);
            } else {
                intent.putExtra("accountPosition", mAccountId);
            }
            startActivityForResult(intent, 4448);
        }

        @Override
        public void onNothingSelected() {
        }
    }

	/**
	 * Scrolls the list to the tapped bar's period. The target is the first transaction at or
	 * before the bar's millis, plus 1 for the header. Far targets are reached with a jump to
	 * within four rows and a smooth scroll over the rest, with ignoreScrolling set so the scroll
	 * listener leaves the header and the highlight alone.
	 */
	private class BarClickListener implements OnChartValueSelectedListener
	{
		@Override
		public void onValueSelected(Entry e, int dataSetIndex, Highlight h)
		{
			WalnutApp.getInstance().sendAppStatsHit("AccountviewBarchartClicked", "", 1L);
			mLastBarSelectedIndex = e.getXIndex();
			ArrayList<SpendBarData>  spendBarDataArrayList = (ArrayList<SpendBarData>)monthSpendChart.getTag();
			SpendBarData data = spendBarDataArrayList.get(mLastBarSelectedIndex);

			if(data != null) {
				for (mScrollToPosition = 0; mScrollToPosition < mTxnList.size(); mScrollToPosition++)
				{
					Transaction txn = (Transaction) mTxnList.get(mScrollToPosition);
					long millis = txn.getTxnDate().getTime();
					if (millis <= data.millis)
					{
						break;
					}
				}
				mScrollToPosition++;
				float animTo = (mParallaxHeight + mTopView.getTranslationY());
				if (animTo < 0)
				{
					animTo = 0;
				}

				float alpha = (mScrollToPosition == 1) ? 0 : 1;
				AnimateShadowOnScroll(mGraphShadow, alpha);

				alpha = mTopView.getTranslationY() * -0.02f;
				AnimateShadowOnScroll(mToolbarShadow, alpha);

				int lastVisiblePosition = findFirstCompletelyVisibleItemPosition();
				// Scrolling down from first visible 2 to target 12 jumps to 8 and then
				// smooth-scrolls by the heights of rows 8 to 11.
				if (lastVisiblePosition < mScrollToPosition)
				{
					final int shiftDiff;
					if (mScrollToPosition - lastVisiblePosition > 4)
					{
						shiftDiff = 4;
					} else
					{
						shiftDiff = mScrollToPosition - lastVisiblePosition;
					}

					((LinearLayoutManager) tListView.getLayoutManager()).scrollToPositionWithOffset(mScrollToPosition - shiftDiff, (int) animTo);
					final int fSTP = mScrollToPosition;

					tListView.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isFinishing())
							{
								int totalHeight = 0;

								for (int i = 0; i < shiftDiff; i++)
								{
									View v = tListView.getLayoutManager().findViewByPosition(fSTP - shiftDiff + i);
									totalHeight = totalHeight + (v != null ? v.getHeight() : txnViewHeight);
								}
								ignoreScrolling = true;

								tListView.smoothScrollBy(0, totalHeight);
							}
						}
					});

				} else if (lastVisiblePosition > mScrollToPosition)
				{
					final int shiftDiff;
					if (lastVisiblePosition - mScrollToPosition > 4)
					{
						shiftDiff = 4;
					} else
					{
						shiftDiff = lastVisiblePosition - mScrollToPosition;
					}

					((LinearLayoutManager) tListView.getLayoutManager()).scrollToPositionWithOffset(mScrollToPosition + shiftDiff, (int) animTo);
					final int fSTP = mScrollToPosition;

					tListView.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isFinishing())
							{
								int totalHeight = 0;

								for (int i = 1; i <= shiftDiff; i++)
								{
									View v = tListView.getLayoutManager().findViewByPosition(fSTP + shiftDiff - i);
									if (v != null)
									{
										totalHeight = totalHeight + v.getHeight();
									}
									else
									{
										// Row is not laid out yet: estimate its height from the item and its date header
										totalHeight = totalHeight + txnViewHeight;
										int k = fSTP + shiftDiff - i - 1;
										Transaction txn = (Transaction) ((TxnAdapterRecycler) tListView.getAdapter()).mItems.get(k);
										if(!TextUtils.isEmpty(txn.getTxnTags()) || !TextUtils.isEmpty(txn.getTxnNote()))
										{
											int tagNoteHeight = mTxnAdapter.getTagNoteContainerHeight();
											int b = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

											if(TextUtils.isEmpty(txn.getTxnNote()))
											{
												b = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
											}
											tagNoteHeight = tagNoteHeight - b;
											totalHeight = totalHeight + tagNoteHeight;
										}
										
										boolean isSeparatorRequired;
										if (fSTP + shiftDiff - i - 1 == 0)
										{
											isSeparatorRequired = true;
										} else
										{
											Transaction prevTxn = (Transaction) ((TxnAdapterRecycler) tListView.getAdapter()).mItems.get(fSTP + shiftDiff - i - 2);
											isSeparatorRequired = ((TxnAdapterRecycler) tListView.getAdapter()).isSeparatorRequired(txn.getTxnDate(), prevTxn.getTxnDate());
										}
										if (isSeparatorRequired)
										{
											totalHeight = totalHeight + txnHeaderHeight;
										}
									}
								}
								ignoreScrolling = true;
								tListView.smoothScrollBy(0, -totalHeight);
							}
						}
					});
				} else
				{
					((LinearLayoutManager) tListView.getLayoutManager()).scrollToPositionWithOffset(mScrollToPosition, (int)animTo);
				}
				mScrollToPosition=0;
			}
		}

		/**
		 * Re-selects the last bar so one bar always stays highlighted.
		 */
		@Override
		public void onNothingSelected()
		{
			monthSpendChart.highlightValue(mLastBarSelectedIndex, 0);
		}
	}

	/**
	 * Reads transactions and builds the list, the bar map and the category and merchant sums. The
	 * range is null for an unbounded read, and for type-3 accounts setCycleDate replaces it.
	 */
	private class ReadDBTask extends AsyncTask<int[], Void, SpendData>
	{
		private Date startDate=null;
		private Date endDate=null;
		int[][] accIds = null;
		SpendData spendData;
		Context mContext;

		public ReadDBTask(Context context)
		{
			super();
			spendData = new SpendData();
			mContext = context;
		}

		public ReadDBTask(Context context, Date startDate, Date endDate){
			super();
			mContext = context;
			spendData = new SpendData();
			this.startDate = startDate;
			this.endDate = endDate;
		}

		@Override
		protected SpendData doInBackground(int[]... ops)
		{
			// Locking on the class makes overlapping tasks run one at a time, and a task cancelled
			// before it gets the lock returns empty data. This block writes activity fields such
			// as mAccountMiscInfo, mLinkedAccountIds, mLinkedAccounts, mSpendMap and the range
			// calendars from the worker thread.
			synchronized (ReadDBTask.class) {
			if (isCancelled()) return spendData;
			accIds = ops;

			mAccountMiscInfo = mAccount.getMiscInfo();

			String accountIdList = mDbHelper.getAccountTable().getHierarchicalChildAccountIdQuery(new int[]{mAccount.get_id()}, false);
			mLinkedAccountIds = Arrays.asList(accountIdList.split(","));
			mLinkedAccounts = mDbHelper.getLinkedAccounts(mAccount.get_id());
			if (mAccount.getType() == 3)
			{
				setCycleDate();
				// Without a custom range, a type-3 account's shown range becomes the cycle start
				// to the start of the day before the cycle end.
				if (!mIsDateFiltersOn)
				{
					mSDcalendar.setTime(startDate);
					mEDcalendar.setTime(endDate);
					mEDcalendar.add(Calendar.DATE, -1);
					Util.DateTimeUtil.setTimeToBeginningOfDay(mEDcalendar);
				}
			}

			updateSpendData(spendData);

			// Publishing before the sums lets the list and bar chart appear before the slower
			// merchant and category pass finishes.
			publishProgress();

			updateMerchantCategoryMap(spendData);
			return spendData;
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Runs on the UI thread before the read, so the add button reflects the current
			// account and filter.
			setupAddTxnFab();
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			super.onProgressUpdate(values);
			// Skipped when cancelled or finishing, so a superseded read never draws.
			if (!isCancelled() && !isFinishing())
			{
				setupView(spendData.smsListArrayList);
			}
		}

		@Override
		protected void onPostExecute(SpendData spendData)
		{
			if (!isCancelled() && !isFinishing())
			{
				// The order depends on the category chart's preferred slot; with the current table
				// it is never 0, so the total and info pages are set up before the charts.
				if (getPreferenceOffset(Constants.ViewType.CATEGORY_CHART, mAccount.getType()) == 0)
				{
					setupCategoryGraph(spendData.posCategorySpendMap);
					setupMerchantBarChartView(spendData.posMerchantSpendMap, spendData.posMerchantSpendCountMap);
					setupSpendGraph(mSpendMap);
					setupAccountTotalView();
					setupAccountInfoView();
				}
				else
				{
					setupAccountTotalView();
					setupAccountInfoView();
					setupSpendGraph(mSpendMap);
					setupCategoryGraph(spendData.posCategorySpendMap);
					setupMerchantBarChartView(spendData.posMerchantSpendMap, spendData.posMerchantSpendCountMap);
				}

				mAddTxnFAB.animate().alpha(1.0f);

				// With no pages but some transactions, the pie is added as a fallback page; type-0
				// accounts with more than one page get the one-time drag hint instead.
				if (mSpendPager.getAdapter().getCount() == 0 && spendData.smsListArrayList.size() != 0)
				{
					addIntoPager(mPieChart, Constants.ViewType.CATEGORY_CHART);
					animateChart(mPieChart);
				}
				else if(mAccount.getType() == 0 && mSpendPager.getAdapter().getCount() > 1){
					showDragAnimation();
				}
				// Page 0 under a custom range, otherwise page 1; ViewPager clamps to the last page
				// when only one exists.
				if(mSpendPager.getAdapter().getCount() >= 1){
				    if(mIsDateFiltersOn){
						mSpendPager.setCurrentItem(0, false);
				    } else {
						mSpendPager.setCurrentItem(1, false);
				    }
				}

				// The custom range flag is cleared only after this read used it, then the title
				// shows the range; otherwise the drawer is rebuilt for the new list.
				if(mIsDateFiltersOn){
					mIsDateFiltersOn = false;
					updateTitleOnDateChange();
				} else {
					setUpFilterView();
				}

				// The export drawer opens 800 ms after the first read with transactions, when
				// requested.
				if (mOpenExportReportDrawer && mTxnList != null && mTxnList.size() > 0)
				{
					mOpenExportReportDrawer = false;
					if (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
					{
						mDrawerLayout.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								mDrawerLayout.openDrawer(Gravity.RIGHT);
							}
						}, 800);

					}
				}

				showNextToolTip();
			}
		}

		/**
		 * Plays the pager hint once per install; commit writes the preference synchronously, and
		 * the delay matches the bar or pie animation of page 1.
		 */
		private void showDragAnimation(){
			boolean isAnimated = mSp.getBoolean("Pref-BounceAnimation", false);
			if (!isAnimated)
			{
				mSpendPager.beginFakeDrag();
				Handler handler = new Handler();
				int duration = Constants.BAR_GRAPH_ANIM_DURATION;
				if (mViews.get(1) instanceof PieChart)
				{
					duration = Constants.PIE_CHART_ANIM_DURATION;
				}
				handler.postDelayed(new PageDrager(handler, mSpendPager), duration);
				mSp.edit().putBoolean("Pref-BounceAnimation", true).commit();
			}
		}

		/**
		 * DateFormat.MEDIUM is 2 and LONG is 1, which as Calendar styles mean long and short
		 * names. A range inside one month shows that month's full name; a range across months of
		 * one year shows short names such as "Jan - Mar"; across years each side carries its year.
		 */
		private void updateTitleOnDateChange(){

			String title;

			if(Util.DateTimeUtil.isSameMonthYear(mSDcalendar,mEDcalendar)){
				title = getDisplayDate(mEDcalendar.getTimeInMillis(), SimpleDateFormat.MEDIUM, false);
			} else if(Util.DateTimeUtil.isSameYear(mSDcalendar, mEDcalendar)){
				title = getDisplayDate(mSDcalendar.getTimeInMillis(), SimpleDateFormat.LONG, false)
						+ " - " + getDisplayDate(mEDcalendar.getTimeInMillis(), SimpleDateFormat.LONG, false);
			} else {
				title = getDisplayDate(mSDcalendar.getTimeInMillis(), SimpleDateFormat.LONG, true)
						+ " - " + getDisplayDate(mEDcalendar.getTimeInMillis(), SimpleDateFormat.LONG, true);
			}

			onSectionAttached(title, mTitle, mColor, mAccountExpenseState);
			mPagerView.setBackgroundColor(mColor);
		}

        /**
         * The cycle starts on the bill-cycle day of the start point's month, moved one month back,
         * and ends one month later. With a start point on the 20th and cycle day 10, it runs from
         * the 10th of the previous month to the 10th of the start point's month.
         */
        private void setCycleDate() {
            Calendar vTempCal = Calendar.getInstance();
            vTempCal.setTimeInMillis(mStartPoint);
            Calendar firstDayCal  = Calendar.getInstance();
            firstDayCal.setTimeInMillis(System.currentTimeMillis());
            firstDayCal.set(Calendar.HOUR_OF_DAY, 0);
            firstDayCal.set(Calendar.MINUTE, 0);
            firstDayCal.set(Calendar.SECOND, 0);
            firstDayCal.set(Calendar.MILLISECOND, 0);
            Calendar startCreditCycle = Calendar.getInstance();
            startCreditCycle.setTime(vTempCal.getTime());
            startCreditCycle.set(Calendar.DATE, mAccount.getBillCycleDay());
            Log.d(TAG, "---- today : "+firstDayCal.getTime()+" startCreditCycle : "+startCreditCycle.getTime());
            startCreditCycle.add(Calendar.MONTH, -1);
            Calendar endCreditCycle = Calendar.getInstance();
            endCreditCycle.setTime(startCreditCycle.getTime());
            endCreditCycle.add(Calendar.MONTH, 1);
            startDate = startCreditCycle.getTime();
            endDate = endCreditCycle.getTime();

            Log.d(TAG, "startCreditCycle : " + startCreditCycle.getTime() + " endCreditCycle : " + endCreditCycle.getTime());
            mTxnAdapter.setHeaderDayOfMonth(mAccount.getBillCycleDay());
        }

        /**
         * Reads all transactions, or only those in the custom range, then keeps the ones that pass
         * the current filter and feeds spend bars through addToSpendMap. mSpendMap is replaced at
         * the start, so bars from an earlier read do not survive.
         */
        private void updateSpendData(SpendData spendData) {
            ArrayList<ShortSms> newList = new ArrayList<>();
            mSpendMap = new HashMap<>();
            ArrayList<ShortSms> smsList;

            Calendar calendar = Calendar.getInstance();
            if(mIsDateFiltersOn){
                smsList = mDbHelper.getTransactions(accIds[0], null, null, mSDcalendar.getTime(),
                        mEDcalendar.getTime(), false);
            }else{
                smsList = mDbHelper.getTransactions(accIds[0], null, null, null,
                        null, false);
            }
            switch (mFilterType) {
                case 0:
                    // With account ids every transaction is listed and only spend types feed the
                    // bars; without ids this case falls through to the default branch.
                    if (accIds[0] != null) {
                        for (ShortSms sms : smsList) {
                            Transaction txn = (Transaction) sms;

                            newList.add(sms);

                            if(Transaction.isSpendType(txn.getTxnType()))
                                addToSpendMap(txn);
                        }
                        break;
                    }
                    // falls through when no account ids are given

                default:
                    Log.d(TAG, "No Filter");

                    // The default branch lists everything and asks the database for six monthly
                    // totals, from five months back through the current month. Each bar spans the
                    // 1st of a month to the 1st of the next, is keyed by the short month name plus
                    // year, and carries the next month's start as its millis.
                    if (!smsList.isEmpty()) {
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        calendar.set(Calendar.DATE, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.add(Calendar.MONTH, -5);

                        // totals for the last six months
                        Calendar monthEndCal = Calendar.getInstance();
                        for (int i = 0; i < 6; i++) {
                            monthEndCal.setTime(calendar.getTime());

                            calendar.add(Calendar.MONTH, 1);

                            SpendBarData data = new SpendBarData();
                            data.amount = mDbHelper.getTotalSpends(accIds[0], monthEndCal.getTime(), calendar.getTime());
                            data.millis = calendar.getTimeInMillis();
                            data.key = monthEndCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());

                            mSpendMap.put(getKeyFromKeyAndCalendarInstance(data.key, monthEndCal), data);
                        }
                    }
                    newList = smsList;
                    break;

                case 1: // category filtering
                    Log.d(TAG, "Filtering by category");
                    for (ShortSms sms : smsList) {
                        Transaction txn = (Transaction) sms;

                        // Category views match the stored category key; for the transfer category,
                        // transactions of type 3 and 15 are left out.
                        if (TextUtils.equals(txn.getTxnCategories(),Transaction.getCategoryByName(mContext, mFilterValue))) {
                            if (TextUtils.equals(mFilterValue, mContext.getString(R.string.transfer_category))
                                    && (txn.getTxnType() == 3 || txn.getTxnType() == 15)) {
                                // ignore for income transfers
                            } else {
                                if (Transaction.isSpendType(txn.getTxnType()))
                                    addToSpendMap(txn);
                                newList.add(sms);
                            }
                        }
                    }
                    break;

                case 2: // POS
                    String vPos = mFilterValue.toLowerCase();
                    for (ShortSms sms : smsList) {
                        String vMerchantName;
                        Transaction txn = (Transaction) sms;

                        // Merchant views compare the place name, or the POS name when there is no
                        // place name, case-insensitively, and every match feeds the bars whatever
                        // its type.
                        if (txn.getPlaceName() != null) {
                            vMerchantName = txn.getPlaceName();
                        } else {
                            vMerchantName = txn.getPos();
                        }

                        if (vMerchantName != null && vMerchantName.toLowerCase().equals(vPos)) {
                            newList.add(sms);
                            addToSpendMap(txn);
                        }
                    }
                    break;
                case 3: // Tag
                    if (smsList.size()>0){
                        for (ShortSms sms : smsList) {
                            Transaction txn = (Transaction) sms;
                            if (!TextUtils.isEmpty(txn.getTxnTags())) {
                                // Tag views split stored tags on commas and need an exact match
                                // with the filter value.
                                List<String> tagList = new ArrayList<>(Arrays.asList(txn.getTxnTags().split(",")));
                                if(tagList.contains(mFilterValue)) {
                                    newList.add(sms);
                                    if(Transaction.isSpendType(txn.getTxnType()))
                                        addToSpendMap(txn);
                                }
                            }
                        }
                    }

                    break;
                case 4: // Type
                    for (ShortSms sms : smsList) {
                        Transaction txn = (Transaction) sms;
                        if (txn.getTxnType() == mTypeValue) {
                            newList.add(sms);
                            addToSpendMap(txn);
                        }
                    }
                    break;

                case 5: // Recurring Transactions
                    // Recurring views ignore the read above and list the transactions of the
                    // account named by the "recurringTxnAccountUUID" extra.
                    newList.clear();
                    if (!TextUtils.isEmpty(getIntent().getStringExtra("recurringTxnAccountUUID"))) {
                        ArrayList<Transaction> vAllTxnsList =
                                mDbHelper.getTransactionsByRecursionAccountUUID(getIntent()
                                        .getStringExtra("recurringTxnAccountUUID"), false);

                        for (Transaction txn : vAllTxnsList) {
                            newList.add(txn);
                            addToSpendMap(txn);
                        }
                    }
                    break;
            }

            spendData.smsListArrayList = newList;
            // The total is computed from the final list, so it follows the same filter.
            addTotalSpends(spendData.smsListArrayList);
            Log.d(TAG, "Read " + smsList.size() + " Transactions from DB for Account " + mAccount.getKey());
        }

        private void addToSpendMap(Transaction txn) {
            Calendar smsTimeCal = Calendar.getInstance();

            smsTimeCal.setTime(txn.getTxnDate());
            // The label comes from the real date before the date is moved.
            String key = SpendViewActivity.this.getKeyFromCalendarInstance(smsTimeCal);

            // account type 3: bars follow the bill cycle
            if (mAccount.getType() == 3) {
                // Type-3 dates are moved to the last day of their cycle before the year is read,
                // matching the chart's lookup. With cycle day 10, a transaction on the 5th of
                // January and one on the 15th of December both map to the 9th of January, so they
                // share one key and one year.
                if (smsTimeCal.get(Calendar.DATE) < mAccount.getBillCycleDay()) {
                    smsTimeCal.set(Calendar.DATE, mAccount.getBillCycleDay());
                    smsTimeCal.add(Calendar.DATE, -1);
                } else {
                    smsTimeCal.set(Calendar.DATE, mAccount.getBillCycleDay());
                    smsTimeCal.add(Calendar.MONTH, 1);
                    smsTimeCal.add(Calendar.DATE, -1);
                }
            }
            SpendBarData spendBarData = mSpendMap.get(getKeyFromKeyAndCalendarInstance(key, smsTimeCal));
            if(spendBarData == null)
                spendBarData = new SpendBarData(key);

            // Same counting rule as addTotalSpends: non-excluded transactions of expense or linked
            // accounts, or any non-excluded one in a merchant view.
            if (!txn.isNotAnExpense() && txn.isExpenseAccount() || ((!txn.isNotAnExpense()) && mLinkedAccountIds.contains(String.valueOf(txn.getAccountId())))) {
                spendBarData.addAmount(txn.getAmount());
            } else if (mFilterType == 2 && !txn.isNotAnExpense()) {
                // Show transfer if POS transactions are filtered
                spendBarData.addAmount(txn.getAmount());
            }

            // The bar's millis ends up as its latest transaction time, which BarClickListener uses
            // as the scroll target.
            if(txn.getTxnDate().getTime() > spendBarData.millis)
                spendBarData.millis = txn.getTxnDate().getTime();

            mSpendMap.put(getKeyFromKeyAndCalendarInstance(key, smsTimeCal), spendBarData);
        }

        private void updateMerchantCategoryMap(SpendData spenData) {

            ArrayList<ShortSms> mTxnList = spenData.smsListArrayList;

            for (ShortSms sms : mTxnList) {
                Transaction txn = (Transaction) sms;

                Date txnDate = txn.getTxnDate();

                // skip transactions outside the selected range
                if (mIsDateFiltersOn) {
                    if (mSDcalendar != null && mEDcalendar != null
                            && (!txnDate.after(mSDcalendar.getTime()) || !txnDate.before(mEDcalendar.getTime()))) {
                        continue;
                    }
                } else {
                    if (mMonthSelection && startDate != null && endDate != null
                            && (!txnDate.after(startDate) || !txnDate.before(endDate))) {
                        continue;
                    }
                }

                // Category sums exclude category views and types 3 and 15, and take only spend
                // types; a missing category counts as "other", and type 7 is counted even when its
                // account is not an expense account.
                if (mFilterType != 1 && Transaction.isSpendType(txn.getTxnType()) && txn.getTxnType() != 3 && txn.getTxnType() != 15) {
                    String catName = txn.getTxnCategories();

                    if (catName == null || catName.isEmpty())
                        catName = "other";

                    if (!txn.isNotAnExpense() && txn.isExpenseAccount() || ((!txn.isNotAnExpense())
                            && mLinkedAccountIds.contains(String.valueOf(txn.getAccountId()))) || txn.getTxnType() == 7) {
                        if (spenData.posCategorySpendMap.containsKey(catName)) {
                            double prevAmt = spenData.posCategorySpendMap.get(catName);
                            spenData.posCategorySpendMap.put(catName, prevAmt + txn.getAmount());
                        } else {
                            spenData.posCategorySpendMap.put(catName, txn.getAmount());
                        }
                    } else if (mFilterType == 2 && !txn.isNotAnExpense()) {
                        // Show transfer if POS transactions are filtered

                        if (spenData.posCategorySpendMap.containsKey(catName)) {
                            double prevAmt = spenData.posCategorySpendMap.get(catName);
                            spenData.posCategorySpendMap.put(catName, prevAmt + txn.getAmount());
                        } else {
                            spenData.posCategorySpendMap.put(catName, txn.getAmount());
                        }
                    }
                }

                // Merchant sums take only card-type transactions not marked as not-an-expense from
                // expense or linked accounts, outside merchant views, keyed by the lower-cased
                // place or POS name with a running count per merchant.
                if (mFilterType != 2 && Transaction.isMerchantCardType(txn.getTxnType()) && !txn.isNotAnExpense()) // show only card type txns
                {
                    if (txn.isExpenseAccount() || mLinkedAccountIds.contains(String.valueOf(txn.getAccountId()))) {
                        if (txn.hasPos()) {
                            String pos;
                            if (txn.getPlaceName() != null) {
                                 pos = txn.getPlaceName().toLowerCase();
                            } else {
                                 pos = txn.getPos().toLowerCase();
                            }

                            if (spenData.posMerchantSpendMap.containsKey(pos)) {
                                double prevAmt = spenData.posMerchantSpendMap.get(pos);
                                spenData.posMerchantSpendMap.put(pos, prevAmt + txn.getAmount());

                                int currCount = spenData.posMerchantSpendCountMap.get(pos);
                                spenData.posMerchantSpendCountMap.put(pos, currCount + 1);
                            } else {
                                spenData.posMerchantSpendMap.put(pos, txn.getAmount());
                                spenData.posMerchantSpendCountMap.put(pos, 1);
                            }

                        }
                    }
                }
            }
        }
	}
}
