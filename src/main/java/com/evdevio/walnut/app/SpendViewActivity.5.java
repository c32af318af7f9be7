package com.evdevio.walnut.app;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.adapters.TxnAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.views.InkPageIndicator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {

    private static final String TAG = SpendViewActivity.class.getSimpleName();

    private NumberFormat mNf;
    private LayoutInflater mInflater;

    private int mFilterType;

    private TextView mAccountTotaltxt;
    private TextView mNoTransactionMsg;

    private RecyclerView tListView;
    private ViewPager mSpendPager;
    private InkPageIndicator inkPageIndicator;

    private BarChart monthSpendChart;
    private LinearLayout mSpendGraphContainer;
    private PieChart mPieChart;

    private HorizontalBarChart mMerchantBarChart;
    private LinearLayout mMerchantView;

    private View mAccountTotalView;
    private View mAccountInfoView;

    private View mGraphShadow;
    private View mToolbarShadow;
    private View mTopView;
    private View mPagerView;
    private View mSliderLeftView;

    private TextView mAccountOutBalance;
    private TextView mAccountBalanace;
    private TextView mBalLastSyncTime;
    private TextView mOutbalLastSyncTime;
    private ArrayList<View> mViews;

    private ArrayList<ShortSms> mTxnList;
    private Account mAccount;

    private int mLastBarSelectedIndex;

    private int txnViewHeight;
    private int txnHeaderHeight;

    private TxnAdapterRecycler mTxnAdapter;
    private DrawerLayout mDrawerLayout;
    private FloatingActionButton mAddTxnFAB;
    private int mParallaxHeight;

    private boolean ignoreScrolling;
    private AccountMiscInfo mAccountMiscInfo;
    private boolean mForceHideBalance;
    private boolean mIsStickyPin;
    private SharedPreferences mSp;

    private void refreshBalanceView() {
        if (!shouldShowAccountInfoView())
            return;

        AccountBalance availableAccountBalance = mAccount.getBalanceInfo();
        if (availableAccountBalance != null && mBalContainer != null) {
            mBalContainer.setVisibility(View.VISIBLE);

            // Type 3 accounts show the balance and the outstanding amount side by side and hide
            // whichever is stale. Other types show a single balance only.
            if (mAccount.getType() == 3) {
                mBalIcon.setImageDrawable(getResources().getDrawable(R.drawable.handwriting));
                int balanceSyncDays = 0;
                int outBalanceSyncDays = 0;
                // A balance of exactly 0 is treated as no balance. If the outstanding amount is
                // also 0 and misc info exists, the "checking" text is shown instead. Otherwise the
                // balance row is hidden.
                if (availableAccountBalance.getBalance() != 0) {
                    if (availableAccountBalance.getBalSyncDate() != null)
                        balanceSyncDays = Util.DateTimeUtil.daysBetween(Calendar.getInstance().getTime(), availableAccountBalance.getBalSyncDate());
                    // The && pairs bind first: the value is masked when the lock type is 1 and the
                    // lock is not yet verified (state 2), or whenever mForceHideBalance is set.
                    // The same test repeats for every figure below.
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

                // Both figures are over 30 days old. Only when exactly one of them is marked up to
                // date is the stale one hidden. If neither is up to date, both stay visible. A
                // missing sync date leaves its count at 0, so it never counts as stale.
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

            // A sync-time label is shown only when its figure is nonzero and has a date.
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

    private void showInfoDialog(String title) {
        // The message depends on whether the misc info has balance info for this account type.
        boolean hasDueAmountSet = mAccountMiscInfo != null && mAccountMiscInfo.getGetBalanceInfo(mAccount.getType()) != null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(title);
        builder.setMessage(hasDueAmountSet ? R.string.balance_info_message : R.string.balance_info_message_unknown);
        builder.show();
    }

    // Position of the first list item whose bottom lies below the graph pager
    public int findFirstCompletelyVisibleItemPosition() {
        int mpos = ((LinearLayoutManager) tListView.getLayoutManager()).findFirstVisibleItemPosition();
        for (int i = 0; i < ((LinearLayoutManager) tListView.getLayoutManager()).getChildCount(); i++) {
            View child = ((LinearLayoutManager) tListView.getLayoutManager()).getChildAt(i);
            // The threshold is the pager height plus the top view's Y, which is zero or negative
            // once it is translated. For example, a pager height of 600 and a Y of -200 give 400.
            // If no child reaches past the threshold, the first visible position is returned
            // unchanged.
            if (child != null && child.getBottom() > mPagerView.getHeight() + mTopView.getY()) {
                // Adds the child's offset among the visible children to the adapter position of
                // the first visible child.
                mpos += i;
                break;
            }
        }
        return mpos;
    }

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
        // Keeps up to two pages on each side of the current page alive, so their charts are not
        // torn down while swiping.
        mSpendPager.setOffscreenPageLimit(2);

        // UNSPECIFIED specs give the natural height of the row and header layouts before they are
        // attached to any parent.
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
                // Each page's tag is a Boolean meaning "chart already animated". The view
                // factories below set it to false, and a page without a Boolean tag would fail
                // this cast. Each chart animates only the first time its page is selected.
                boolean isAnimationComplete = (boolean) v.getTag();
                if (!isAnimationComplete) {
                    v.setTag(true);
                    animateChart(v);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // States 1, 2 and 0 are the ViewPager dragging, settling and idle states. The
                // button fades out only for a real user drag, not a fake drag, and fades back in
                // once the pager settles or goes idle.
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
        // This blank clickable item has the parallax height and occupies adapter position 0, so
        // transaction rows start under the graph pager. As a result, every adapter position is one
        // more than its index in mTxnList.
        View headerView = new View(this);
        headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, mParallaxHeight));
        headerView.setMinimumHeight(mParallaxHeight);
        headerView.setClickable(true);
        mTxnAdapter = new TxnAdapterRecycler(SpendViewActivity.this, mTxnList, headerView, null, new TxnListListener());

        if (mFilterType == 3)
            mTxnAdapter.setTagEnabled(false);

        // For types 0 and 999, the not-an-expense marker is hidden only under filter type 2.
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

        if (mAccount.getType() == 3) {
            mTxnAdapter.setHeaderDayOfMonth(mAccount.getBillCycleDay());
        }

        tListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch re-enables parallax handling. It is also cleared when the list goes
                // idle.
                ignoreScrolling = false;
                return false;
            }
        });

        tListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy != 0 && !ignoreScrolling) {
                    // Child 1 is the second laid-out row. At the top of the list this is the first
                    // transaction under the header. yDiff is its distance from the pager bottom,
                    // so a gap of 50 px gives a shadow value of 0.5.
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
                        // newTop is zero or negative, so -0.02 gives a positive shadow value. For
                        // example, a newTop of -50 gives 1.
                        condition = newTop * -0.02f;
                        AnimateShadowOnScroll(mToolbarShadow, condition);
                        // The upper bound passed is 0.0.
                        mTopView.setTranslationY(getFloat(newTop, -1.0f * Float.MAX_VALUE, 0.0f));
                    }

                    if (!handled && !mIsStickyPin) {
                        // Otherwise the top view moves at half the scroll speed, so dy = 40 shifts
                        // it by 20 px. No movement happens when the pin is sticky.
                        float newTop = mTopView.getY() - dy / 2.0f;
                        condition = mTopView.getY() * (-0.02f);
                        AnimateShadowOnScroll(mToolbarShadow, condition);
                        mTopView.setTranslationY(getFloat(newTop, -1.0f * Float.MAX_VALUE, 0.0f));
                    }

                    // change spend graph month when selected day change
                    int selectedItem = findFirstCompletelyVisibleItemPosition();
                    // Position 0 is the parallax header and has no transaction. Subtracting one
                    // maps the position back into mTxnList, and each entry reached here is cast to
                    // Transaction.
                    if (selectedItem != 0) {
                        Transaction txn = (Transaction) mTxnList.get(selectedItem - 1);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(txn.getTxnDate());
                        String key = getKeyFromCalendarInstance(cal);
                        int selectedIndex = -1;
                        // The chart's tag holds the bar list. A bar is highlighted only if one has
                        // the same key as the transaction's month. If no bar matches, the previous
                        // selection stays.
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


    private FloatingActionButton getAddTxnFab() {
        FloatingActionButton fab =(FloatingActionButton) findViewById(R.id.spend_added_btn);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id of -1 means no concrete account. In that case the button falls back to
                // type 7 and the cash account id, and nothing is started if that id is -1 too.
                int accountType = mAccount.get_id() != -1 ? mAccount.getType() : 7;
                long accountId = mAccount.get_id() != -1 ? mAccount.get_id() : getCashAccountId();
                // Type 7 keeps transaction type 7, and any other type uses 14.
                int introType = accountType != 7 ? 14 : 7;
                if (accountId != -1) {
                    Intent intent = new Intent(SpendViewActivity.this, ManualTxnActivity.class);
                    intent.setAction("AddCashExpense");
                    intent.putExtra("TxnType", introType);
                    intent.putExtra("AccountType", accountType);
                    intent.putExtra("AtmAccountId", accountId);
                    // The request code 4445 has to match the value checked when the result comes
                    // back.
                    startActivityForResult(intent, 4445);
                }
            }
        });
        // Fades the button in over 1000 ms.
        fab.animate().alpha(1.0f).setDuration(1000);
        return fab;
    }

    private ImageView mBalIcon;
    private ImageView mAccountBalLock;
    private ImageView mOutBalLock;
    private View mBalContainer;
    private View mOutBalContainer;

    private LinearLayout getMonthSpendBarGraphView() {
        LinearLayout mMonthSpend = new LinearLayout(this);
        // Chart pages start fully transparent at once (duration 0) and unclickable until their
        // first animation runs.
        mMonthSpend.animate().alpha(0.0f).setDuration(0);
        mMonthSpend.setClickable(false);
        mMonthSpend.setTag(false);
        return mMonthSpend;
    }

    private View getAccountInfoView() {

        View v = mInflater.inflate(R.layout.account_header_view, null, false);
        v.setTag(false);

        return v;
    }

    private View getAccountTotalView() {
        View v = mInflater.inflate(R.layout.account_total_view, null, false);
        mAccountTotaltxt = (TextView)v.findViewById(R.id.spend_listview_total_textview);
        v.setTag(false);
        return v;
    }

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
}
