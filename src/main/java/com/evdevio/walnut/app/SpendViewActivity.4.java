package com.evdevio.walnut.app;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.views.CalendarView;
import com.evdevio.walnut.app.views.GraphValueFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks{

    private ArrayList<Account> mLinkedAccounts;
    private boolean mWeekSelection;
    private boolean mDaySelection;
    private boolean mIsDateFiltersOn;
    private ArrayList<ShortSms> mTxnList;
    private int[] mAccountIds;
    private int mFilterType;
    private long mStartPoint;
    private MenuItem mDirectPayMi;
    private List<String> mLinkedAccountIds;

    private SimpleDateFormat mDateformat;
    private SimpleDateFormat mDisplayDateFormat;
    private CalendarView mSDCalendarView;
    private CalendarView mEDCalendarView;
    private Calendar mSDcalendar;
    private Calendar mEDcalendar;
    private SharedPreferences mSp;
    private boolean mHasBills;
    private BarChart monthSpendChart;
    private LinearLayout mSpendGraphContainer;
    private ArrayList<View> mViews;
    private ViewPager mSpendPager;

    private double mTotalSpendValue;
    private NumberFormat mNf;
    private Typeface mTypeFace;

    private View mAccountTotalView;
    private TextView mAccountTotaltxt;
    private HashMap<String, SpendBarData> mSpendMap;
    private Account mAccount;
    private AccountMiscInfo mAccountMiscInfo;
    private View mAccountInfoView;
    private View mBalContainer;
    private View mOutBalContainer;
    private ImageView mBalIcon;
    private TextView mAccountBalanace;
    private TextView mAccountOutBalance;
    private TextView mBalLastSyncTime;
    private TextView mOutbalLastSyncTime;
    private ImageView mAccountBalLock;
    private ImageView mOutBalLock;

    private ImageView startDatePrev;
    private ImageView startDateNext;
    private ImageView endDatePrev;
    private ImageView endDateNext;

    View.OnClickListener mRefreshBalanceClickListener;
    private View.OnClickListener mWPayClickListener;

    private void setupStartDateIndicator() {
        // Arrows are dimmed to 0.6 alpha, not hidden, when no month lies beyond in that direction.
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

    private boolean hasNext(long date, long max) {
        Calendar maxDate = Calendar.getInstance();
        maxDate.setTimeInMillis(max);
        Calendar currentDate =  Calendar.getInstance();
        currentDate.setTimeInMillis(date);
        currentDate.add(Calendar.MONTH,1);
        // True if one more month stays within max, or if it lands in the current month, even when
        // that passes max.
        return currentDate.compareTo(maxDate) <= 0 ||
                Util.DateTimeUtil.isSameMonthYear(currentDate,  Calendar.getInstance());
    }

    private boolean hasPrev(long date, long min) {
        Calendar minDate = Calendar.getInstance();
        minDate.setTimeInMillis(min);
        Calendar currentDate =  Calendar.getInstance();
        currentDate.setTimeInMillis(date);
        currentDate.add(Calendar.MONTH,-1);
        // True if one month back stays at or after min, or lands in min's month, so a partly
        // covered first month can still be reached.
        return currentDate.compareTo(minDate) >= 0 ||
                Util.DateTimeUtil.isSameMonthYear(currentDate, minDate);
    }

    private String getReportDate(Calendar c){
        return mDateformat.format(c.getTime());
    }
    private String getDisplayDate(Calendar c){
        return mDisplayDateFormat.format(c.getTime());
    }

    /***
     * setup the views for the activity
     */
    private void setupView(ArrayList<ShortSms> smsListArrayList) {
        // Without spend data the graph page is removed, so the pager shows only the other views.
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
        // For type 3 the six bars are anchored on the bill cycle day, not the calendar month. If
        // today is before that day, the latest cycle began last month, so go back 5; otherwise it
        // began this month, so go back 4. Example with cycle day 15: today the 10th gives the 15th
        // five months ago, today the 20th the 15th four months ago.
        if(mAccount.getType() == 3) {
            if(month.get(Calendar.DATE) < mAccount.getBillCycleDay()) {
                month.set(Calendar.DATE, mAccount.getBillCycleDay());
                month.add(Calendar.MONTH,-5);
            } else {
                month.set(Calendar.DATE, mAccount.getBillCycleDay());
                month.add(Calendar.MONTH,-4);
            }
            // Step back one day so each bar's date is the day before a cycle day. With cycle day
            // 15, the first date becomes the 14th.
            month.add(Calendar.DATE,-1);
        } else {
            month.add(Calendar.MONTH,-5);
        }

        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        int monthIndex =0;
        String key;
        SpendBarData spendBarData;
        // Always exactly six bars. The month is advanced after each one, so bar i is i months
        // after the start.
        for(int i=monthIndex;i<6;i++){ //take 6 months
            key = getKeyFromCalendarInstance(month);
            // The label key and the lookup key are built separately, so the map key may differ
            // from the shown label.
            spendBarData = mSpendMap.get(getKeyFromKeyAndCalendarInstance(key, month));
            xVals.add(key);
            float amount;
            // Months with no entry get a zero-amount placeholder, so the tag list and bar indexes
            // stay aligned at six.
            if(spendBarData == null) {
                spendBarDataArrayList.add(new SpendBarData(key, 0., month.getTime().getTime()));
                amount = 0f;
                yVals1.add(new BarEntry(amount, i));
            } else {
                spendBarDataArrayList.add(spendBarData);
                // Negative totals are drawn as zero-height bars, but the unclamped data is kept in
                // the tag list.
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
        // The tag holds one SpendBarData per bar, in bar order, for use on click.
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
        // This must run after setData, since getYMax reads the set data. The 10% headroom leaves
        // room for labels drawn above the bars: a max of 1000 gives an axis top of 1100.
        leftAxis.setAxisMaxValue(monthSpendChart.getYMax() * 1.1f);
        YAxis rightAxis = monthSpendChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawLabels(false);
        rightAxis.setValueFormatter(customFormatter);
        // Clear first so a rebuild replaces the old chart instead of stacking a second one.
        mSpendGraphContainer.removeAllViews();
        mSpendGraphContainer.addView(monthSpendChart);
        monthSpendChart.notifyDataSetChanged();
    }


    private void setupBillMenuItem(final ArrayList<ShortSms> statements) {
        // A null or empty list means no bills. The menu is invalidated so it is rebuilt with the
        // new flag.
        mHasBills = statements != null && statements.size() > 0;
        invalidateOptionsMenu();
    }

    private boolean hasValidBalance() {
        AccountBalance balance = mAccount.getBalanceInfo();
        // A balance of zero with zero outstanding is treated as no balance.
        return balance != null && (balance.getBalance() != 0 || balance.getOutstandingBalance() != 0);
    }

    private boolean hasMiscInfo(){
        return mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null;
    }

    private boolean shouldShowAccountInfoView(){
        boolean hasLinkedAccounts = mLinkedAccounts != null && mLinkedAccounts.size() > 0;
        // Only shown with filter type 0 and known account ids, and only if there is something to
        // show: linked accounts, balance fetch info, a non-zero balance or an account to merge.
        return (mAccount.isBalanceInfoAccount() && mFilterType == 0
                && mAccountIds != null && (hasLinkedAccounts
                || hasMiscInfo()
                || hasValidBalance()
                || hasAccountToMerge()));
    }

    private void setupAccountTotalView() {
        // The total page is added only when there are transactions; an empty list adds nothing.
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
        Calendar tempStart;
        Calendar tempEnd;
        for (ShortSms sms : smsList) {
            // Every item must be a Transaction, or this cast throws.
            Transaction txn = (Transaction) sms;
            tempStart =  Calendar.getInstance();
            tempEnd =  Calendar.getInstance();
            // For a week or day selection without date filters, the total covers the whole month
            // of mStartPoint. Otherwise it uses the start and end calendars.
            if((mWeekSelection || mDaySelection) &&  !mIsDateFiltersOn) {
                tempStart.setTimeInMillis(mStartPoint);
                tempEnd.setTimeInMillis(mStartPoint);
                Util.DateTimeUtil.setTimeToBeginningOfMonth(tempStart);
                Util.DateTimeUtil.setTimeToEndOfMonth(tempEnd);
            } else {
                tempStart.setTimeInMillis(mSDcalendar.getTimeInMillis());
                tempEnd.setTimeInMillis(mEDcalendar.getTimeInMillis());
            }
            // Both bounds are exclusive, so a date equal to either one is left out.
            // mLinkedAccountIds is read when the account is not an expense account, so it must not
            // be null then.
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

    private void setupAccountInfoView() {
        if (!shouldShowAccountInfoView()) {
            // When the info view is not shown, the direct pay menu item is made visible instead.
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
        // Hide every optional part first, then show only what applies below, so a rebuild leaves
        // nothing visible from before.
        mOutBalContainer.setVisibility(View.GONE);
        mBalContainer.setVisibility(View.GONE);
        refreshContainer.setVisibility(View.GONE);
        linkContainer.setVisibility(View.GONE);
        mBalLastSyncTime.setVisibility(View.GONE);
        mOutbalLastSyncTime.setVisibility(View.GONE);

        if (mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null ) {

                refreshContainer.setVisibility(View.VISIBLE);
        }
        mAccountOutBalance.setEnabled(mAccount.isOutbalUptoDate());
        mOutbalLastSyncTime.setEnabled(mAccount.isOutbalUptoDate());
        mAccountBalanace.setEnabled(mAccount.isBalUptoDate());
        mBalLastSyncTime.setEnabled(mAccount.isBalUptoDate());

        boolean update = false;
        // For type 3, the refresh text says the account needs an update only when both balance and
        // outstanding balance are out of date.
        if (mAccount.getType() == 3) {
            update = (!mAccount.isBalUptoDate() && !mAccount.isOutbalUptoDate());
        } else {
            update = !mAccount.isBalUptoDate();
        }
        refreshText.setText(getResources().getString(update ? R.string.status_upate_account : R.string.status_update));
        mOutBalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Balance details need the lock to be verified first
                if(Lock.getLockType(SpendViewActivity.this, mSp) == 1
                        && Lock.getInstance(SpendViewActivity.this).getLockVerified() != 2) {
                    // Setting state 3 before starting the check makes extra taps do nothing while
                    // the check is open. The result comes back under request code 4506.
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

        boolean isLinkedAccountsExist = mLinkedAccounts != null && mLinkedAccounts.size() > 0;
        int totalAccountsInlist;
        // Linked accounts show their count. Otherwise "+" is shown only when there are accounts
        // that could be merged.
        if (isLinkedAccountsExist) {
            totalAccountsInlist = mLinkedAccounts.size();
            linkAccHeading.setText(totalAccountsInlist + "");
        } else {
            totalAccountsInlist = mergedAcounts.size();
            if (totalAccountsInlist > 0) linkAccHeading.setText("+");
        }

        if (totalAccountsInlist > 0) {
            // The link row is hidden for non-expense accounts even when accounts are listed.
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

        if(mAccount.getType() == 3) {
            wPayContainer.setVisibility(View.VISIBLE);
            wPayContainer.setOnClickListener(mWPayClickListener);
        } else {
            wPayContainer.setVisibility(View.GONE);
        }


        // Remove the old copy before adding again so the pager never holds this view twice.
        if (mViews.contains(mAccountInfoView) && mSpendPager.getAdapter() != null) {
            mViews.remove(mAccountInfoView);
            mSpendPager.getAdapter().notifyDataSetChanged();
        }
        addToViewPager(mAccountInfoView, Constants.ViewType.ACCOUNT_INFO);
    }
}
