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

/**
 * Shows one account's transactions or a filtered subset of them, with spend charts, date filters,
 * balance views and account actions. Incoming filter state comes from the launching intent, or
 * from the saved state on re-creation.
 */
public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {

    private static final String TAG = SpendViewActivity.class.getSimpleName();

    private int txnHeaderHeight;
    private int txnViewHeight;
    private String mAppIndexTitle = null;
    private GoogleApiClient mClient;
    protected OnBackPressedListener onBackPressedListener;
    /**
     * onStart appends the account UUID as a final path segment to form the app-indexing URI.
     */
    private static final Uri BASE_APP_URI = Uri.parse("android-app://com.evdevio.walnut.app/walnut/account/accountUUID/");

    public interface OnBackPressedListener {
        public int doBack();
    }

    private Intent mResultIntent;
    private int mResultCode;

    private boolean mHasBills;
    private int mScrollToPosition;
    private int mParallaxHeight;
    private View mGraphShadow,mToolbarShadow;
    private MenuItem mReportReviewMi;
    private int mTypeValue;
    private boolean mUseAccountId;
    private boolean mIsStickyPin;
    private SharedPreferences mSp;
    private boolean mShowAccountBalanceUpdateDialog = false;

    private ReadDBTask mReadDbTask;

    private Account mAccount;
    private ArrayList<Account> mAccounts;
    private int[] mAccountIds;
    private int mAccountId;
    private int mFilterType;
    private boolean mIsJumpRequired;
    private String mFilterValue;
    private long mStartPoint;
    private long selectedMonth;
    private CalendarView mSDCalendarView;
    private CalendarView mEDCalendarView;
    private Calendar mEDcalendar;
    private Calendar mSDcalendar;
    private RelativeLayout startDateContainer,endDateContainer;
    private ImageView startDatePrev,startDateNext,endDatePrev,endDateNext;
    private InkPageIndicator inkPageIndicator;
    private int mDayOfMonth,mMonthOfYear,mYear;
    private boolean mMonthSelection, mWeekSelection, mDaySelection;
    private PieChart mPieChart;
    private boolean mOpenSettings;
    private View mPagerView;
    private LinearLayout mSpendGraphContainer;
    private HashMap<String, SpendBarData> mSpendMap = null;
    private int mLastBarSelectedIndex;
    private View mTopView;
    private final int CATEGORY_TOPCOUNT = 10;
    private final int MERCHANT_TOPCOUNT = 5;
    private final int TAGS_TOPCOUNT = 5;
    private final int HBAR_LABEL_MAX_LENGTH = 18;
    private LayoutInflater mInflater;
    private DrawerLayout mDrawerLayout;
    private RecyclerView tListView;
    private TextView mNoTransactionMsg;
    private View mBalContainer;
    private ArrayList<Account> mLinkedAccounts;
    private AccountMiscInfo mAccountMiscInfo;
    private List<String> mLinkedAccountIds;
    private HorizontalBarChart mMerchantBarChart;
    private boolean mIsExpenseAccount;
    private LinearLayout mMerchantView;
    private Snackbar mSnackbar;
    private TextView mAccountTotaltxt;
    private View mAccountTotalView;
    private double mTotalSpendValue = 0.0;
    private boolean mIsDateFiltersOn = false;
    private boolean mToDataResetFlag = false;
    private String datePattern = "dd-MM-yyyy";
    private String displayDatePattern = "dd MMMM yyyy";

    private BarChart monthSpendChart;
    private View mAccountInfoView;
    private TextView mAccountOutBalance,mAccountBalanace;
    private TextView mBalLastSyncTime;
    private View mSliderLeftView;
    private ArrayList<View> mViews = new ArrayList<View>();
    private int mColor;
    private TextView mOutbalLastSyncTime;
    private Help mHelp= null;
    private boolean mOpenExportReportDrawer = false;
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
    private int mAccountExpenseState = 3;
    private String mTitle;
    private MenuItem mAccountExpenseMi;
    private boolean mForceHideBalance;
    private ImageView mBalIcon;
    private MenuItem mStickyPinMi;
    private ImageView mAccountBalLock,mOutBalLock;
    private String mAction;
    private AlertDialog mSettingsDialog;
    private ArrayList<ShortSms> mTxnList;
    private ViewPager mSpendPager;

    View.OnClickListener mStartDateArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (int) v.getTag();
            startDateContainer.setTag(false);
            updateFilterDate(tag,mSDCalendarView,mSDcalendar.getTimeInMillis());
        }
    };

    View.OnClickListener mEndDateArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (int) v.getTag();
            endDateContainer.setTag(false);
            updateFilterDate(tag,mEDCalendarView,mEDcalendar.getTimeInMillis());
        }
    };

    int billCycleDate = 1;

    View.OnClickListener mRefreshBalanceClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             // With the device lock on and not yet verified, verify first and show the dialog afterwards
             if (Lock.getLockType(SpendViewActivity.this, mSp) == 1
                     && Lock.getInstance(SpendViewActivity.this).getLockVerified() != 2) {
                 // A verified state of 3 means a verification is already under way, so repeated
                 // taps do not launch the lock screen twice. They only re-arm the flag below.
                 if (Lock.getInstance(SpendViewActivity.this).getLockVerified() != 3) {
                     Lock.getInstance(SpendViewActivity.this).setLockVerified(3);
                     startActivityForResult(Lock.getVerifySecuritySetupIntent(SpendViewActivity.this,getString(R.string.checking_lock)), 4506);
                 }
                 // The dialog is deferred until the security-changed broadcast reports the lock as
                 // verified (state 2).
                 mShowAccountBalanceUpdateDialog = true;
             } else {
                 showAccountBalanceUpdateDialog();
             }
         }
    };

    private View.OnClickListener mWPayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Otp.isVerificationRequired(SpendViewActivity.this)) {
                // The flag is cleared so the verification dialog is shown again for this payment
                // attempt.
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

    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mWalnutReceiver : " + intent.getAction());
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                // This marks the result so the caller knows the data changed and should reload.
                // Without an update broadcast, the result stays RESULT_CANCELED as set in
                // onCreate.
                mResultIntent = new Intent();
                mResultIntent.setAction("ReloadData");
                mResultCode = RESULT_OK;
                reloadData();
            } else if ("walnut.app.WALNUT_SECURITY_CHANGED".equals(intent.getAction())) {
                if(Lock.getLockType(context,mSp) == 1) {
                    // The account info view is rebuilt after a short delay. The isFinishing check
                    // skips the rebuild when the activity is closing by the time it runs.
                    mToolbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing()) {
                                setupAccountInfoView();
                            }
                        }
                    },500);
                    // This completes a balance refresh requested before the lock was verified, in
                    // the refresh balance listener.
                    if (mShowAccountBalanceUpdateDialog && Lock.getInstance(context).getLockVerified() == 2)
                        showAccountBalanceUpdateDialog();
                }
            } else if ("walnut.app.WALNUT_HIDE_BALANCE".equals(intent.getAction())) {
                // If the extra is missing, the balance is hidden rather than shown.
                mForceHideBalance = intent.getBooleanExtra("HideBalance", true);
                refreshBalanceView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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

         // The filter state must be known before createView and readData build the screen from it.
         // mSp is assigned only after this, so handleIntent and parseIntent run before preferences
         // are available.
         handleIntent(getIntent(), savedInstanceState);
         parseIntent(getIntent());
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        createView(getLayoutInflater(), savedInstanceState);
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        Intent intent = getIntent();
        if (intent != null) {
            mOpenExportReportDrawer = intent.getBooleanExtra("ShowExportReport", false);
        }
        readData();
        // Obtain the shared Tracker instance.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
        // The receiver is registered after the views exist, because its handlers update them.
        // LocalBroadcastManager delivers on the main thread, so no broadcast runs before onCreate
        // returns.
        IntentFilter intentFilter = makeWalnutUpdatesIntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED");
        intentFilter.addAction("walnut.app.WALNUT_HIDE_BALANCE");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);
        mResultCode = RESULT_CANCELED;
    }

    private void handleIntent(Intent intent,Bundle savedInstanceState) {
        // Saved state overrides the intent for the filter fields only. Account selection is always
        // re-read from the intent.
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

        // An accountID of -1 means none was passed. In that case accountPosition is used,
        // defaulting to 0. Otherwise useAccountId decides whether the value is kept as an id or
        // converted to a position.
        if (accId != -1) {
            if (mUseAccountId) {
                mAccountId = accId;
            } else {
                mAccountId = getAccountPosition(accId);
            }
        } else {
            mAccountId = intent.getIntExtra("accountPosition", 0);
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "---------- onStart -----------");
        super.onStart();

        // Forced hiding is dropped when the device has no security setup, because the balance
        // could never be unlocked.
        if (!Lock.doesDeviceHaveSecuritySetup(this) && mForceHideBalance) {
            mForceHideBalance = false;
            refreshBalanceView();
        }

        // The spend bar graph is redrawn from the cached map whenever the activity becomes visible
        // again.
        if (mSpendMap != null)
            setupMonthSpendBarGraphView(mSpendMap);
        // mAccount must be non-null whenever mAppIndexTitle is set, because its UUID builds the
        // URI.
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
            // The expense toggle is offered only on the unfiltered view (filter type 0) of a
            // non-type-0 account that is not an expense account. Its icon merges the account icon
            // with the expense icon.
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

        // Settings are offered for non-type-0 accounts or filter type 1, and never for filter
        // types 2, 3 or 5. With filter type 1, the value "other" gets no settings.
        if (mSettingsMi != null && (mAccount.getType() != 0 || mFilterType == 1) && mFilterType != 3 && mFilterType != 2 && mFilterType != 5) {
            if (mFilterType == 1) {
                if (!"other".equals(mFilterValue)) {
                    mSettingsMi.setVisible(true);
                    // This is a one-shot request. The flag is cleared before the dialog is shown,
                    // so re-creating the menu does not reopen it.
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

            if (mAccount.getType() == 3) {
                mDirectPayMi = menu.findItem(R.id.menu_direct_pay);
            }

            // With filter type 5, bill review is shown even when mHasBills is false.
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
                // The report drawer on the right toggles open and closed.
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;
            case android.R.id.home:
                // This returns directly, skipping the super call.
                finish();
                return true;
            case R.id.menu_bill_review:
                // With filter type 5, the bill account is resolved from the intent's
                // recurring-transaction account UUID instead of mAccount. startPoint is forwarded,
                // defaulting to -1 if absent.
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
            case R.id.menu_direct_pay:
                // The listener ignores its view argument, so passing null is allowed here.
                mWPayClickListener.onClick(null);
                break;
            case R.id.menu_acc_expense:
                showAccountSettingsDialog(true);
                break;
            case R.id.menu_pin:
                mIsStickyPin = ! mIsStickyPin;
                setupStickyPin(mIsStickyPin);
                break;
            // These ids break out of the switch so they do not reach the default branch, which
            // finishes the activity.
            case 2131756877:
            case 2131756891:
                break;
            case R.id.menu_settings:
                showAccountSettingsDialog(false);
                break;
            default:
                // Any item not listed here closes the activity.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
