package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Cluster;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.Help;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Screen showing transactions for one account or filter over a day, week, month or longer span,
 * and passing a reload result back to its caller.
 */
public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {
    private static final String TAG = SpendViewActivity.class.getSimpleName();
    private boolean mUseAccountId;
    private Account mAccount;
    private Calendar mSDcalendar, mEDcalendar;
    private int mFilterType, mTypeValue, mAccountId, mResultCode, mColor;
    private String mTitle, mFilterValue;
    private long mStartPoint;
    private boolean mDaySelection, mWeekSelection;
    private boolean mMonthSelection;
    private LayoutInflater mInflater;

    private Typeface mTypeFace;
    private Intent mResultIntent;
    private int[] mAccountIds;
    private WalnutApp mWalnutApp;
    private DBHelper mDbHelper;
    private DrawerLayout mDrawerLayout;
    private ArrayList<Account> mAccounts;
    private ArrayList<Account> mLinkedAccounts;

    private boolean mOpenSettings;

    private Toolbar mToolbar;
    private View mTopView;
    private MenuItem mReportReviewMi;
    private MenuItem mSettingsMi;

    private ReadDBTask mReadDbTask;
    private LocalBroadcastManager mLocalBroadcastManager;

    protected OnBackPressedListener onBackPressedListener;
    private String mAction;
    private boolean mForceHideBalance;
    private int mAccountExpenseState;
    private String mAppIndexTitle;
    private View mPagerView;
    private ArrayList<View> mViews;
    private ViewPager mSpendPager;
    private long selectedMonth = 0;
    private ArrayList<ShortSms> mTxnList;
    private Help mHelp;
    private SharedPreferences mSp;

    public interface OnBackPressedListener {
        int doBack();
    }

    /**
     * Request codes 4448 and 4449 both reload the accounts and set a "ReloadData" result for the
     * caller; 4445 only rereads data here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + requestCode);
        switch (requestCode) {
            case 4448:
            case 4449:
                if (resultCode == Activity.RESULT_OK) {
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
                // The lock screen returned, so the balance is no longer forced hidden whatever the
                // result is.
                mForceHideBalance = false;
                // 0 is Activity.RESULT_CANCELED, which records verified state 1; RESULT_OK records
                // state 2 and also asks the caller to reload.
                if (resultCode == 0) {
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

    private final BroadcastReceiver mWalnutReceiver;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Filter and period state are restored from these keys, so the key names must match the
        // reading side.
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
        // The result must be set before super.finish() to reach the caller. If setResultInfo was
        // never called, the code is 0 (RESULT_CANCELED) and the intent is null.
        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();
        // Cancels the pending read so it does not deliver results to a destroyed activity.
        if (mReadDbTask != null)
            mReadDbTask.cancel(true);
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        // The adapter is told the list is empty before its views are removed, so the pager does
        // not keep stale pages.
        mViews.clear();
        mSpendPager.getAdapter().notifyDataSetChanged();
        mSpendPager.removeAllViews();
    }

    // Resolves the account from a deep link, either by its UUID or by its name
    private void parseIntent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        // Intents that are not ACTION_VIEW with data leave mUseAccountId and mAccountId unchanged.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            Uri url = Uri.parse(data);
            List<String> pathSegments = url.getPathSegments();
            if (pathSegments.size() != 0) {
                // "accountUUID" may appear in any segment, but the UUID is always taken from the
                // last one.
                if (pathSegments.contains("accountUUID")) {
                    String uuid = pathSegments.get(pathSegments.size() - 1);
                    Account acc = mDbHelper.getAccountTable().getAccountByUUID(uuid, true);
                    if (acc != null) {
                        mUseAccountId = true;
                        mAccountId = acc.get_id();
                        return;
                    }
                } else {
                    String accName = pathSegments.get(pathSegments.size() - 1);
                    ArrayList<Account> accounts = mDbHelper.getEnabledAccounts();
                    for (Account acc : accounts) {
                        // Only types 2, 1, 3 and 17 can match by name. The match ignores case and
                        // surrounding spaces on the stored name, and the first match wins.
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
            // Reached on an empty path or no match: falls back to entry 0 of the app's account
            // list.
            mUseAccountId = false;
            mAccountId = 0;
            Toast.makeText(this, "Account not found", Toast.LENGTH_SHORT).show();
        }
    }

    private void createView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Obtain Account
        if (mUseAccountId) {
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

        // Guards against a start after the end by moving the start to the beginning of the end's
        // month. For example, an end of Mar 31 with a start of Apr 1 gives Mar 1 to Mar 31.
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
                // No popup if the account already has linked accounts, or if the screen was opened
                // to show settings.
                if (!hasLinkedAccounts && !mOpenSettings) {
                    showLinkUnlinkPopupDialog(mAccount, true);
                }
            } else {
                // -1 stops counting. In Java, -1 % 10 is -1, so -1 lands in this branch and is
                // left unchanged.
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
        mTypeFace = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        getTransactionListView();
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

    public void onSectionAttached(String title, String subTitle, int color, int expenseState) {
        // Updates the title, subtitle and color of the top bar
        TextView textView = (TextView) mToolbar.findViewById(android.support.design.R.id.title);
        if (textView != null) {
            textView.setText(title);
        }
        TextView textView1 = (TextView) mToolbar.findViewById(R.id.subtitle);
        if (textView1 != null) {
            textView1.setText(subTitle);
            // The subtitle view is hidden when there is no subtitle text.
            if (TextUtils.isEmpty(subTitle)) {
                textView1.setVisibility(View.GONE);
            } else
                textView1.setVisibility(View.VISIBLE);
        }
        mToolbar.setBackgroundColor(color);
    }

    public static IntentFilter makeWalnutUpdatesIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Senders must broadcast exactly this action for the receiver to get updates.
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

    public void setResultInfo(Intent i, int resultCode) {
        mResultCode = resultCode;
        mResultIntent = i;
    }

    /**
     * Position in the app's account list of the entry with this id whose type and name match the
     * parent account's. Returns 1, not 0, when none matches.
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

        // Avoids calling finish() a second time while already finishing.
        if (!isFinishing())
            finish();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    private boolean settingTipVisibilityFlag() {
        // The tip needs the settings item. It is shown for filters other than 2 and 3, and for
        // type 0 only under filter 1.
        return mSettingsMi != null && (mAccount.getType() != 0 || mFilterType == 1) &&
                mFilterType != 3 && mFilterType != 2;
    }

    private void showAccountSettingsTip() {
        int toolBarHeight = getmToolbar().getHeight();
        int toolBarWidth = getmToolbar().getWidth();
        float measureWidth = 4;
        // The callout anchor moves 44 dp in from the toolbar's right edge instead of 4 dp when the
        // report item is visible; at density 2 that is 88 px instead of 8 px.
        if (mReportReviewMi.isVisible() && 1 != mFilterType && 2 != mFilterType) {
            measureWidth = 44;
        }
        final int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, measureWidth, getResources().getDisplayMetrics());
        final int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        // Only one tip is kept on screen; any previous tip is dismissed before the new one is
        // made.
        if (mHelp != null) {
            mHelp.dismiss();
        }
        mHelp = Help.make(mTopView, toolBarWidth - x, toolBarHeight - y,
                getString(R.string.accountSettingsToolTip));
        mHelp.setPosition(false, false)
                .setTopCalloutGravity(Gravity.RIGHT)
                .setTopTipEnabled(true)
                .setDismissListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissal marks the tip as seen before the next tip is chained.
                        mSp.edit().putBoolean("tip_accountSettings", true).apply();
                        showNextToolTip();
                    }
                }).show();
    }

    private boolean exportTipVisibilityFlag() {
        return mTxnList != null && mTxnList.size() > 0;
    }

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
                        // Dismissal only records the tip as seen; no further tip follows.
                        mSp.edit().putBoolean("tip_exportSettings", true).apply();
                    }
                }).show();
    }

    private void setupAccount(boolean showFirstTip) {
        // Reset on every call. It stays null for type 0 under filters 0 and 1, for type 0 under
        // filters 2 and 5, for filter 3, for the loan case, and for the default.
        mAccountIds = null;
        switch (mFilterType) {
            case 0:
                if (mAccount.getType() == 0) {
                    mColor = getResources().getColor(R.color.primary);
                    mTitle = getString(R.string.cash);
                } else {
                    mColor = WalnutResourceFactory.getAccountColor(this, mAccount);
                    // The PAN suffix is added only when it is non-empty and not "unknown", e.g.
                    // "Name - 1234".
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
                    // Unlike the deep-link lookup, type 18 is included here.
                    boolean isAccountValid = mAccount.getType() == 2 || mAccount.getType() == 1 ||
                            mAccount.getType() == 3 || mAccount.getType() == 17 ||
                            mAccount.getType() == 18;
                    if (isAccountValid) {
                        String accType = Account.getAccountTypeName(mAccount.getType());
                        mAppIndexTitle = mAccount.getDisplayName().trim();
                        if (accType != null) {
                            mAppIndexTitle += " " + accType;
                        }
                        // The stored name is appended in brackets only when it differs from the
                        // display name.
                        if (!mAccount.getDisplayName().equals(mAccount.getName()))
                            mAppIndexTitle += " [" + mAccount.getName().trim() + "]";
                    }
                }
                break;
            case 1:
                mColor = WalnutResourceFactory.getCategoryColor(this, mFilterValue);
                mTitle = Transaction.getCategoryName(this, mFilterValue);
                if (mAccount.getType() != 0) {
                    mAccountIds = new int[]{mAccount.get_id()};
                }
                break;
            case 2:
                mTitle = mFilterValue.toUpperCase();
                if (mAccount.getType() == 0) {
                    mColor = getResources().getColor(R.color.switchThumbNormal);
                } else {
                    mColor = WalnutResourceFactory.getAccountColor(this, mAccount);
                    mAccountIds = new int[]{mAccount.get_id()};
                }
                break;
            case 3:
                mColor = getResources().getColor(R.color.switchThumbNormal);
                mTitle = "#" + mFilterValue;
                break;
            case 4:
                // Loan types 3 and 15 get a fixed title and color and take nothing from the
                // account.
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

        // Filter 3 without month selection shows "#tag" as the title with no subtitle.
        if (mFilterType == 3) {
            if (mMonthSelection) {
                onSectionAttached(title, mTitle, mColor, mAccountExpenseState);
            } else {
                onSectionAttached(mTitle, "", mColor, mAccountExpenseState);
            }
        } else {
            onSectionAttached(title, mTitle, mColor, mAccountExpenseState);
        }

        mPagerView.setBackgroundColor(mColor);
    }

    private String getHeaderTitle() {
        String title;
        // The checks run in order: filter 5 first, then type 3 with month selection, then any
        // month selection, then type 0, then the account name.
        if (mFilterType == 5) {
            // The day cycle comes from the launching intent and defaults to 0.
            title = Cluster.ClusterRecursion.getRecursionType(getIntent().getIntExtra("dayCycle", 0));
        } else if (mAccount.getType() == 3 && mMonthSelection) {
            title = mAccount.getCycleMonth(selectedMonth);
            // Falls back to the display name when no cycle label exists for the selected month.
            if (TextUtils.isEmpty(title)) {
                title = mAccount.getDisplayName();
            }
        } else if (mMonthSelection) {
            title = getDisplayDate(mStartPoint, 2, false);
        } else if (mAccount.getType() == 0) {
            Calendar firstTxnDate = mDbHelper.getFirstTransactionDate();
            Util.DateTimeUtil.setTimeToBeginningOfMonth(firstTxnDate);
            Calendar currentDate = Calendar.getInstance();
            // For type 0, the title is one month if the first transaction is in the current month,
            // or a range from the first month to now. The range passes true as the last argument
            // only when the years differ.
            if(Util.DateTimeUtil.isSameMonthYear(firstTxnDate, currentDate)) {
                title = getDisplayDate(currentDate.getTimeInMillis(), 1, false);
            } else if (Util.DateTimeUtil.isSameYear(firstTxnDate, currentDate)) {
                title = getDisplayDate(firstTxnDate.getTimeInMillis(), 1, false) + " - " + getDisplayDate(currentDate.getTimeInMillis(), 1, false);
            } else {
                title = getDisplayDate(firstTxnDate.getTimeInMillis(), 1, true) + " - " + getDisplayDate(currentDate.getTimeInMillis(), 1, true);
            }
        } else {
            title = mAccount.getDisplayName();
            // Unlike the section title, this uses the raw PAN, with the same empty or "unknown"
            // check.
            if (!TextUtils.isEmpty(mAccount.getPan()) && !"unknown".equalsIgnoreCase(mAccount.getPan())) {
                title += " - " + mAccount.getPan();
            }
        }
        return title;
    }
}
