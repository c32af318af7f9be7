/*
 * Shows one merchant's transactions between a start and end time, optionally limited to one
 * account and one tag, below a bar chart of that merchant's monthly totals. onCreate reads the
 * range and filters from the launch intent or saved state. setupView then builds the chart and the
 * list, and refreshView reloads the list on a background thread and, when the range lies within
 * one month, highlights that month's bar. Selecting a bar swaps mStartCal and mEndCal for that
 * month's bounds and reloads the list. Category edits, reloads from the detail screen and update
 * broadcasts store a "ReloadData" result, which finish() hands back to the caller.
 */
package com.evdevio.walnut.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.NewTxnAdapterRecycler;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.CategoryView;
import com.evdevio.walnut.app.views.DividerItemDecoration;
import com.evdevio.walnut.app.views.GraphValueAmountFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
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
import java.util.Locale;

public class MerchantTxnListActivity extends AppCompatActivity {

    private final static String TAG = "MerchantTxnListActivity";

    private DBHelper mDbHelper;
    private LocalBroadcastManager mLocalBroadcastManager;
    private NumberFormat mNf;
    private SharedPreferences mSp;
    private CompositeDisposable mDisposable;

    private ImageView mBackBtn;
    private RecyclerView mSpendsRecycler;
    private ArrayList<ShortSms> mSpends;
    private NewTxnAdapterRecycler mSpendsAdapter;
    private TextView mTitleView, mSubTitleView;
    private ImageView mIconView;

    /**
     * Raw bounds from the intent or saved state; 0 for the start and -1 for the end mean "not
     * given", and setupView then uses the current month's bounds. Bar selection never changes
     * these, so they always hold the launch range.
     */
    private long mEndPoint, mStartPoint;
    private String mMerchant;
    private View mMonthSpendView = null;
    private BarChart mMonthSpendChart = null;
    private String datePattern = "dd-MM-yyyy";
    /**
     * Holder whose category overlay was last opened; it is handed back to CategoryView on the next
     * category click and cleared once a category is picked.
     */
    private NewTxnAdapterRecycler.TxnHolder mSelectedTxnholder;
    /**
     * Working range for the list and chart highlight; setupView builds it from the raw bounds, and
     * mBarClickListener replaces it with a tapped month's bounds.
     */
    private Calendar mStartCal, mEndCal, mNow;
    private SimpleDateFormat mDateformat;
    private ValueFormatter mCustomFormatter;
    private ViewGroup mTopGraphContainer;
    private ImageView mGraphBtn;
    private int mAccountId;
    private String mTag;
    private String mSubTitle;
    /**
     * Keeps the launch subtitle, because mSubTitle is overwritten with a month name when a bar is
     * tapped; only this one is saved in onSaveInstanceState.
     */
    private String mLaunchSubTitle;

    /**
     * Result reported by finish(); it starts as RESULT_CANCELED and becomes RESULT_OK with a
     * "ReloadData" intent once data may have changed.
     */
    private int mResultCode;
    private Intent mResultIntent;

    /**
     * Last bar selection; it is used to ignore a repeat tap on the same bar and to restore the
     * highlight when a tap selects nothing.
     */
    private Highlight mLastHighlight;

    /**
     * Without an "AccountID" extra, onCreate reads -1, so all accounts are listed; without
     * "SubTitle", the subtitle row is hidden.
     */
    public static Intent launchIntent(Context context, long startPoint, long endPoint, String merchant) {
        Intent intent = new Intent(context, MerchantTxnListActivity.class);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("EndPoint", endPoint);
        intent.putExtra("Value", merchant);
        return intent;
    }
    public static Intent launchIntent(Context context, int accountId, long startPoint, long endPoint, String subTitle, String merchant) {
        Intent intent = new Intent(context, MerchantTxnListActivity.class);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("AccountID", accountId);
        intent.putExtra("EndPoint", endPoint);
        intent.putExtra("Value", merchant);
        intent.putExtra("SubTitle", subTitle);
        return intent;
    }
    /**
     * The tag narrows both the list (an exact match against the transaction's comma-separated
     * tags) and the chart totals.
     */
    public static Intent launchIntent(Context context, int accountId, String tagValue, long startPoint, long endPoint, String subTitle, String merchant) {
        Intent intent = new Intent(context, MerchantTxnListActivity.class);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("AccountID", accountId);
        intent.putExtra("EndPoint", endPoint);
        intent.putExtra("Value", merchant);
        intent.putExtra("TagValue", tagValue);
        intent.putExtra("SubTitle", subTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---------- OnCreate-----------");
        setContentView(R.layout.activity_merchant_txns);

        mDbHelper = WalnutApp.getInstance().getDbHelper();
        mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        mDisposable = new CompositeDisposable();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());

        // A fresh launch reads the intent; a recreated activity reads the bundle written by
        // onSaveInstanceState under the same keys.
        if(savedInstanceState == null) {
            mStartPoint = getIntent().getLongExtra("StartPoint", 0);
            mEndPoint = getIntent().getLongExtra("EndPoint", -1);
            mMerchant = getIntent().getStringExtra("Value");
            mAccountId = getIntent().getIntExtra("AccountID", -1);
            mTag = getIntent().getStringExtra("TagValue");
            mSubTitle = getIntent().getStringExtra("SubTitle");
        } else {
            mStartPoint = savedInstanceState.getLong("StartPoint", 0);
            mEndPoint = savedInstanceState.getLong("EndPoint", -1);
            mMerchant = savedInstanceState.getString("Value");
            mAccountId = savedInstanceState.getInt("AccountID");
            mTag = savedInstanceState.getString("TagValue");
            mSubTitle = savedInstanceState.getString("SubTitle");
        }
        // Copied before any bar selection can replace mSubTitle.
        mLaunchSubTitle = mSubTitle;

        // With no merchant there is nothing to query, so the screen closes before any view, query
        // or receiver is set up; mResultCode still holds its default 0, which equals
        // RESULT_CANCELED.
        if(TextUtils.isEmpty(mMerchant)) {
            finish();
            return;
        }

        // Status bar colouring needs API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.blue_new));
        }

        // setup view
        setupView();

        // Must run after setupView, since it reads the views and the calendars that setupView
        // creates.
        refreshView();


        // Obtain the shared Tracker instance.
        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());

        // filter the local broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("walnut.app.WALNUT_UPDATE");
        // Unregistered in onDestroy; each update broadcast reloads the chart and the list.
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, filter);

        // Stays the result unless a category edit, a detail-screen reload or a broadcast changes
        // it.
        mResultCode = RESULT_CANCELED;
    }

    private void setupView() {

        mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mCustomFormatter = new GraphValueAmountFormatter(mNf);

        mNow = Calendar.getInstance();
        mStartCal = Calendar.getInstance();
        // Example: with no start extra, mStartCal becomes the start of the current month, and with
        // no end extra, mEndCal becomes its end, so the list shows this month.
        if(mStartPoint != 0)
            mStartCal.setTimeInMillis(mStartPoint);
        else
            Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
        mEndCal = Calendar.getInstance();
        if(mEndPoint != -1) {
            mEndCal.setTimeInMillis(mEndPoint);
        }
        else {
            Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
        }

        Log.d(TAG,"Setting endTime to "+ mEndCal.getTime()+" mEndPoint "+mEndPoint);

        mDateformat = new SimpleDateFormat(datePattern);

        mTitleView = (TextView)findViewById(R.id.title);
        mSubTitleView = (TextView)findViewById(R.id.sub_title);
        mIconView = (ImageView)findViewById(R.id.icon);
        mTopGraphContainer = (ViewGroup)findViewById(R.id.top_graph_container);
        mGraphBtn = (ImageView)findViewById(R.id.show_graph_btn);
        mGraphBtn.setImageResource(R.drawable.ic_keyboard_arrow_up_white);
        // Inflates and attaches the chart, whose data then loads asynchronously; the chart stays
        // hidden until that data arrives.
        getMonthSpendView();
        setupMonthSpendView();

        mBackBtn = (ImageView)findViewById(R.id.back);
        // Closing goes through finish(), so the stored result is still delivered.
        RxView.clicks(mBackBtn).subscribe(o -> {
            finish();
        });

        setupSpendsView();

    }

    private void setupSpendsView() {

        mSpendsRecycler = (RecyclerView) findViewById(R.id.old_txns);
        mSpends = new ArrayList<>();
        // The adapter holds mSpends itself, so refreshSpendsView updates the list by mutating that
        // same ArrayList. A row click opens the detail screen with request code 4449, which
        // onActivityResult checks.
        mSpendsAdapter = new NewTxnAdapterRecycler(this, mSpends, null, v -> {
            if (v.getTag() != null && v.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
                NewTxnAdapterRecycler.TxnHolder holder = (NewTxnAdapterRecycler.TxnHolder)v.getTag();
                startActivityForResult(ShowTxnActivity.launchIntent(MerchantTxnListActivity.this, holder.transaction.get_id()), 4449);
            }
        });
        mSpendsAdapter.setHeaderViewCreator(null);
        mSpendsAdapter.setCategoryClickListener(mCategoryClickListener);


        DividerItemDecoration itemDecor = new DividerItemDecoration(this, R.drawable.decorator_newtxnlist);
        mSpendsRecycler.addItemDecoration(itemDecor);


        mSpendsRecycler.setAdapter(mSpendsAdapter);
        mSpendsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Fills the header from the current fields and reloads the list; the subtitle row is hidden
     * when mSubTitle is null.
     */
    private void refreshView() {

        mTitleView.setText(Util.toCamelCase(mMerchant));
        mSubTitleView.setText(mSubTitle);
        mSubTitleView.setVisibility(mSubTitle != null ? View.VISIBLE : View.GONE);
        mIconView.setVisibility(View.GONE);

        Log.d(TAG, "StartCal " + mStartCal.getTimeInMillis() + " EndCal " + mEndCal.getTimeInMillis());

        // The highlight waits until the list has loaded. It applies only while the graph container
        // is shown and the range lies within one calendar month.
        refreshSpendsView().subscribe(integer -> {

            if (mTopGraphContainer.getVisibility() == View.VISIBLE) {
                if (Util.DateTimeUtil.isSameMonthYear(mStartCal, mEndCal))
                    highlightMonth();
            }

        });

    }
    /**
     * Queries on a new thread and swaps the results into mSpends on the main thread. The returned
     * subject emits 1 once the adapter has been notified; on error the trace is printed and
     * nothing is emitted.
     */
    private Observable<Integer> refreshSpendsView() {
        PublishSubject<Integer> task = PublishSubject.create();

        mDisposable.add(Observable.fromCallable(() -> {

            Log.d(TAG, "Reading Spends start point "+mStartCal.getTime()+" end point "+mEndCal.getTime()+" merchant "+mMerchant);
            // Null is passed when no account was given, so the query is not narrowed to one
            // account.
            int[] accountIds = null;
            if(mAccountId != -1)
                accountIds =  new int[] {mAccountId};
            ArrayList<Transaction> spendsPointer = mDbHelper.getAllPosTransactions(accountIds, Transaction.getAllTypes(), mStartCal.getTime(), mEndCal.getTime(), false, mMerchant);
            // Exact match on comma-split tags. For example, "food,trip" matches tag "trip", but
            // "food, trip" gives " trip" and does not match. Transactions with no tags are dropped
            // whenever a tag filter is set.
            if(mTag != null) {
                ArrayList<Transaction> filteredSpendsPointer = new ArrayList<>();
                for(Transaction spend : spendsPointer) {
                    String txnTags = spend.getTxnTags();
                    if(!TextUtils.isEmpty(txnTags)) {
                        String tags[] = txnTags.split(",");
                        ArrayList<String> tagList = new ArrayList<>(Arrays.asList(tags));
                        if (tagList.contains(mTag))
                            filteredSpendsPointer.add(spend);
                    }
                }
                // The filtered rows replace the contents of the same list that is then returned.
                spendsPointer.clear();
                spendsPointer.addAll(filteredSpendsPointer);
            }
            // Add a dummy transaction as the first row
            Transaction dummy = new Transaction(null, null, null);
            dummy.setTxnType(99);
            // Because this row always comes first, the list is never empty, and the logged count
            // is one more than the number of matching transactions.
            spendsPointer.add(0, dummy);
            return spendsPointer;

        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(polledSpends -> {
                    Log.d(TAG, "got list of txns " + polledSpends.size());

                    // The list object is kept and refilled in place, because the adapter holds
                    // this exact list.
                    mSpends.clear();
                    mSpends.addAll(polledSpends);
                    mSpendsAdapter.notifyDataSetChanged();

                    task.onNext(1);
                }, e -> {
                    e.printStackTrace();
                }));

        return task;
    }

    /**
     * Matches bars by exact end-of-month millis against mEndCal, so a launch end point that is not
     * a month's last instant highlights nothing. Returns the matched bar index, or -1 when nothing
     * matches or the chart's bar data has not loaded into its tag yet; if several bars match, the
     * last one wins.
     */
    private int highlightMonth() {

        int entryIndex = -1;
        if(mMonthSpendChart.getTag() != null &&
                (mMonthSpendChart.getTag() instanceof ArrayList)) {
            ArrayList<SpendBarData> monthSpendBars = (ArrayList<SpendBarData>) mMonthSpendChart.getTag();
            for(SpendBarData entry : monthSpendBars) {
                Log.d(TAG,"entry millis " + entry.millis + " mEndCal " + mEndCal.getTimeInMillis());
                if(entry.millis == mEndCal.getTimeInMillis()) {
                    // This is the entry to highlight
                    Log.d(TAG,"Highlighing value "+entry.barIndex);
                    mMonthSpendChart.highlightValue(entry.barIndex, 0);
                    entryIndex = entry.barIndex;
                }
            }
        }

        return entryIndex;
    }

    /**
     * Opens the category picker on a row. Picking a category saves it on the transaction, closes
     * the overlay and then refreshes the list. It also stores a "ReloadData" result so the caller
     * reloads too. refreshView is passed as a further callback.
     */
    private View.OnClickListener mCategoryClickListener = v -> {
        if(v.getTag() != null && v.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
            mSelectedTxnholder = CategoryView.forNewTxnAdapterRecycler_TxnHolder(MerchantTxnListActivity.this, (NewTxnAdapterRecycler.TxnHolder) v.getTag(), mSelectedTxnholder, v1 -> {
                mSelectedTxnholder = null;
                // The picked category view's parent carries the row's holder as its tag.
                NewTxnAdapterRecycler.TxnHolder mTxnHolder = (NewTxnAdapterRecycler.TxnHolder)((View)v1.getParent()).getTag();
                CategoryView.updateCategory(this, mTxnHolder.transaction, v1);
                CategoryView.animateCategoryOverlay(mTxnHolder.mCategoryScrollView, mTxnHolder.mParentLL, mTxnHolder.catImg, false, () -> {
                    refreshView();
                });
                Intent refreshIntent = new Intent();
                refreshIntent.setAction("ReloadData");
                setResultInfo(refreshIntent, RESULT_OK);
            }, this::refreshView);
        }
    };

    /**
     * Builds the chart only on the first call; every call clears the container and re-adds the
     * view, so it is never attached twice (adding a view that already has a parent throws).
     */
    private View getMonthSpendView()  {
        if(mMonthSpendView == null) {

            mMonthSpendView = LayoutInflater.from(this).inflate(R.layout.view_monthspend, null);
            mMonthSpendChart = (BarChart) mMonthSpendView.findViewById(R.id.month_spend_chart);
            mMonthSpendChart.setDrawValueAboveBar(true);
            mMonthSpendChart.setDrawValuesForWholeStack(false);

            mMonthSpendChart.setDrawBarShadow(false);
            mMonthSpendChart.setDrawGridBackground(false);
            mMonthSpendChart.setRoundedBarEnabled(true);
            // Zoom, scaling and drag-highlighting are off below, so a bar is selected only by
            // tapping it.
            mMonthSpendChart.setHighlightEnabled(true);
            mMonthSpendChart.setDescription("");
            Legend l = mMonthSpendChart.getLegend();
            l.setEnabled(false);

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
            xAxis.setAxisLineWidth(0);
            xAxis.setTextSize(12f);
            xAxis.setTextColor(ContextCompat.getColor(this, R.color.white_80));
            xAxis.setAxisLineColor(ContextCompat.getColor(this, R.color.white_80));
            xAxis.setDrawAxisLine(false);

            YAxis leftAxis = mMonthSpendChart.getAxisLeft();
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setDrawLabels(false);
            leftAxis.setGridColor(ContextCompat.getColor(this, R.color.white_80));
            leftAxis.enableGridDashedLine(10, 5, 0);
            leftAxis.setTextColor(ContextCompat.getColor(this, R.color.white_80));
            leftAxis.setValueFormatter(mCustomFormatter);

            YAxis rightAxis = mMonthSpendChart.getAxisRight();
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setValueFormatter(mCustomFormatter);


            ImageView dotsLeft = (ImageView) mMonthSpendView.findViewById(R.id.dots_left);
            dotsLeft.setVisibility(View.GONE);

            // Hidden until setupMonthSpendView's subscriber sets data and makes it visible.
            mMonthSpendChart.setVisibility(View.GONE);
        }

        mTopGraphContainer.removeAllViews();
        mTopGraphContainer.addView(mMonthSpendView);
        return mMonthSpendView;
    }

    private OnChartValueSelectedListener mBarClickListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
            if(mLastHighlight != null && mLastHighlight.equalTo(highlight)) {
                Log.d(TAG," Already Highlighted");
                return;
            }
            if(mMonthSpendChart.getTag() != null &&
                    (mMonthSpendChart.getTag() instanceof ArrayList)) {
                ArrayList<SpendBarData> monthSpendBars = (ArrayList<SpendBarData>) mMonthSpendChart.getTag();
                for(SpendBarData bar : monthSpendBars) {
                    if(bar.barIndex == entry.getXIndex()) {
                        mLastHighlight = highlight;
                        mStartCal = Calendar.getInstance();
                        mStartCal.setTimeInMillis(bar.startPoint);

                        mEndCal = Calendar.getInstance();
                        mEndCal.setTimeInMillis(bar.endPoint);

                        mSubTitle = mStartCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());

                        refreshView();
                    }
                }
            }

        }

        @Override
        public void onNothingSelected() {
            // A tap that selects nothing (for example, on empty space) re-applies the last
            // highlight, so a month stays visibly selected.
            if(mLastHighlight != null) {
                mMonthSpendChart.highlightTouch(mLastHighlight);
            }
        }
    };

    /**
     * Builds one bar per month, from the month of the first transaction up to the current month,
     * on an io thread, then binds the bars to the chart on the main thread. There are at least
     * five bars, because the count is raised to 4 and the loop runs down to 0 inclusive.
     */
    private void setupMonthSpendView() {
        Observable.fromCallable(() -> {

            ArrayList<SpendBarData> dataPoints = new ArrayList<>();
            ArrayList<String> dataAxis = new ArrayList<>();
            ArrayList<BarEntry> dataEntries = new ArrayList<>();

            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();

            Util.DateTimeUtil.setTimeToBeginningOfMonth(startCal);
            Util.DateTimeUtil.setTimeToEndOfMonth(endCal);

            int monthsBetween = 0;
            // With a merchant, the history starts at that merchant's first transaction; otherwise
            // it starts at the first transaction overall.
            if(!TextUtils.isEmpty(mMerchant)) {
                monthsBetween = Util.DateTimeUtil.monthsBetween(mDbHelper.getFirstTransactionDateMerchant(mMerchant), endCal);
            }
            else {
                monthsBetween = Util.DateTimeUtil.monthsBetween(mDbHelper.getFirstTransactionDate(-1), endCal);
            }

            // Example: if monthsBetween returns 2, it becomes 4, and the loop builds bars with
            // indices 4 (the current month) down to 0.
            if ( monthsBetween < 4)
                monthsBetween = 4;

            SimpleDateFormat sdf = new SimpleDateFormat("yy");

            int[] accountIds = null;
            if(mAccountId != -1)
                accountIds = new int[]{mAccountId};
            // Walks backwards in time. Each list inserts at position 0, so the final lists run
            // oldest first and a bar's list position equals its barIndex.
            while(monthsBetween >= 0) {

                Log.d(TAG,"StartPoint "+ startCal.getTime()+" endPoint "+endCal.getTime());

                SpendBarData data = new SpendBarData();
                // Totals use the same account, merchant and tag filters as the list.
                data.amount = mDbHelper.getTransactionsTotal(accountIds, null, startCal.getTime(), endCal.getTime(), null, mMerchant, mTag, 0);
                data.key = endCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                // millis and endPoint both hold the month's end; highlightMonth compares millis to
                // mEndCal.
                data.millis = endCal.getTimeInMillis();
                data.endPoint = endCal.getTimeInMillis();
                data.startPoint = startCal.getTimeInMillis();
                data.barIndex = monthsBetween;

                Log.d(TAG, "key " + data.key + " millis " + data.millis + " amount " + data.amount + " index "+data.barIndex);

                String key = data.key;
                // Months outside the current year get an apostrophe and a two-digit year appended
                // to the short month name, so the same month name in different years stays
                // distinct.
                if(!Util.DateTimeUtil.isCurrentYear(endCal.getTimeInMillis())) {
                    key = key + "'" + sdf.format(endCal.getTime());
                }
                dataAxis.add(0, key);

                dataEntries.add(0, new BarEntry((float) data.amount, monthsBetween));

                dataPoints.add(0, data);

                // Re-normalizing after the month step is needed because month lengths differ.
                // Stepping back from the 30th, the last day of a 30-day month, lands on the 30th
                // of a 31-day month, and setTimeToEndOfMonth moves it to the 31st.
                startCal.add(Calendar.MONTH, -1);
                endCal.add(Calendar.MONTH, -1);

                Util.DateTimeUtil.setTimeToBeginningOfMonth(startCal);
                Util.DateTimeUtil.setTimeToEndOfMonth(endCal);

                monthsBetween -= 1;
            }

            // The subscriber below reads these lists by position: axis labels, bar entries, then
            // bar metadata.
            return new ArrayList[]{dataAxis, dataEntries, dataPoints};
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(array -> {

                    ArrayList<String> dataAxis = (ArrayList<String>) array[0];
                    ArrayList<BarEntry> dataEntries = (ArrayList<BarEntry>) array[1];
                    ArrayList<SpendBarData> spendBarData = (ArrayList<SpendBarData>) array[2];

                    BarDataSet dataSet = new BarDataSet(dataEntries, "");
                    dataSet.setDrawValues(true);
                    int barActiveColor = Color.argb(80, 255, 255, 255);
                    dataSet.setHighLightColor(ContextCompat.getColor(this, R.color.white_80));
                    dataSet.setBarShadowColor(ContextCompat.getColor(this,R.color.green_graph_bg));
                    dataSet.setColor(ContextCompat.getColor(this,R.color.green_graph));
                    dataSet.setHighLightAlpha(255);

                    // Add a click listener
                    mMonthSpendChart.setOnChartValueSelectedListener(mBarClickListener);

                    // Set the space between bar
                    dataSet.setBarSpacePercent(55f);

                    ArrayList<BarDataSet> barDataSets = new ArrayList<>();
                    barDataSets.add(dataSet);

                    BarData data = new BarData(dataAxis, barDataSets);
                    data.setValueFormatter(mCustomFormatter);
                    data.setValueTextColor(ContextCompat.getColor(this, R.color.white_80));

                    // Must be set before highlightMonth runs, since both it and mBarClickListener
                    // read the bar metadata from this tag.
                    mMonthSpendChart.setTag(spendBarData);
                    mMonthSpendChart.setData(data);
                    // Shows five bars at a time and scrolls to the end, so the newest months are
                    // in view.
                    mMonthSpendChart.setVisibleXRange(5);

                    data.setValueTextSize(12f);

                    mMonthSpendChart.moveViewToX(mMonthSpendChart.getXValCount());

                    mMonthSpendChart.setVisibility(View.VISIBLE);

                    Log.d("asd","mStartCal "+mStartCal.getTime()+" mEndCal "+mEndCal.getTime());

                    // When the working range lies within one month, that bar is highlighted and
                    // the chart is centred on it.
                    if(Util.DateTimeUtil.isSameMonthYear(mStartCal, mEndCal)) {
                        int entryIndex = highlightMonth();
                        if(entryIndex != -1) {
                            mMonthSpendChart.centerViewTo(entryIndex, 0, YAxis.AxisDependency.RIGHT);
                        }
                    }

                });
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "---------- onStart-----------");
    }

    @Override
    protected void onActivityResult(int reqstCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + reqstCode);
        if(reqstCode == 4449 && resultCode == RESULT_OK && TextUtils.equals(data.getAction(), "ReloadData")) {
            setupMonthSpendView();
            refreshView();
            setResultInfo(new Intent("ReloadData"), RESULT_OK);
        }
    }

    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mWalnutReceiver : "+intent.getAction());
            if("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                mResultIntent = new Intent();
                mResultIntent.setAction("ReloadData");
                mResultCode = RESULT_OK;
                setupMonthSpendView();
                refreshView();
            }
        }
    };

    /**
     * Only stores the values; finish() applies them, so the last call before closing decides the
     * result.
     */
    public void setResultInfo(Intent data, int resultCode) {
        mResultCode = resultCode;
        mResultIntent = data;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("StartPoint", mStartPoint);
        outState.putLong("EndPoint", mEndPoint);
        outState.putString("Value", mMerchant);
        outState.putString("TagValue", mTag);
        outState.putInt("AccountID", mAccountId);
        outState.putString("SubTitle", mLaunchSubTitle);
    }

    @Override
    public void finish() {
        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
        Log.i(TAG, "---------- onDestroy-----------");
    }
}
