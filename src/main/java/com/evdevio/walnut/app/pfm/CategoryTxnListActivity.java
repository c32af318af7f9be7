/*
 * Shows the expense transactions of one category, optionally narrowed by a tag or treated as a
 * credit category, over a time window. It adds a bar chart of spends per period that can be
 * toggled, and a budget line. onCreate reads the window and category from the launching Intent or
 * from saved state, builds the chart and the list adapter, then registers a local broadcast
 * receiver. loadTransactions, refreshHeader and updateBudgetStatus are the refresh steps. All
 * three rerun on the update broadcast and on a ReloadData result from child screens. Tapping a bar
 * narrows the window to that bar's range and reruns only the header and the budget. resultCode and
 * resultIntent record whether data changed and are handed back to the caller in finish.
 */
package com.evdevio.walnut.app.pfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.components.CategoryBudget;
import com.evdevio.walnut.app.components.CategoryInfoBase;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.repository.CategoryRepository;
import com.evdevio.walnut.app.repository.CreditCategoryRepository;
import com.evdevio.walnut.app.utility.AppUtils;
import com.evdevio.walnut.app.utility.NumberFormatUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding2.view.RxView;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import databinding.ActivityCategoryTxnListBinding;
import databinding.LayoutCategoryBarSelectionBinding;
import formatter.AmountFormatter;
import logging.AppLogger;

/**
 * Screen for one category's spends; the category arrives under the "Value" extra and the screen
 * closes at once if that is empty.
 */
public class CategoryTxnListActivity extends AppCompatActivity {

    public static final int REQUEST_NONE = 0;

    public WalnutDatabase transactionDb;

    /**
     * Start as RESULT_CANCELED with no intent. They switch to RESULT_OK with a "ReloadData" intent
     * once data is reloaded, and finish passes them to setResult.
     */
    public Intent resultIntent;
    public int resultCode;
    public LocalBroadcastManager broadcastManager;

    public ArrayList<Transaction> transactions;
    /**
     * Window bounds in millis from the launching Intent; a start of 0 and an end of -1 mean the
     * current month's start and end are used instead.
     */
    public long mStartPoint, mEndPoint;
    public String mCategoryName, mSubTitle, tagValue;
    /**
     * Defaults to -1 when the Intent carries no account; it is only used by the uncategorised
     * query in loadTransactions.
     */
    public int mAccountId, mCategoryColor;


    public ActivityCategoryTxnListBinding binding;
    public RecyclerView spendsListView;
    public MerchantTxnAdapter.TxnSelectionListener selectionListener;

    public NumberFormat mCurrencyFormat, mPercentageFormat;
    public MerchantTxnAdapter mTxnAdapter;

    public TextView mCategoryNameView;
    public TextView mSubTitleView;
    public ImageView mCategoryIconview;
    public LinearLayout headerContainer;
    public LinearLayout chartContainer;
    public LinearLayout budgetContainer;
    public TextView budgetMessageView;
    public ImageView editButton;

    /**
     * todayCalendar is captured once in onCreate; mStartCalendar and mEndCalendar hold the active
     * window and are replaced when a bar is selected.
     */
    public Calendar todayCalendar, mStartCalendar, mEndCalendar;
    public SimpleDateFormat dateFormat;
    public final String datePattern = "dd-MM-yyyy";

    public Snackbar mSnackbar;
    public SharedPreferences pref;
    public CompositeDisposable subscriptions;

    /**
     * Last bar selection, used to ignore a repeated tap on the same bar and to restore the
     * highlight when nothing is selected.
     */
    public Highlight highlightedEntry;
    /**
     * Inflated once per instance, guarded by the null check in onCreate; the chart itself is kept
     * in barChart.
     */
    public LayoutCategoryBarSelectionBinding barChartBinding = null;
    public BarChart barChart = null;

    /**
     * Switches the header lookup to CreditCategoryRepository and changes the category filter
     * passed to the transaction query.
     */
    public boolean creditCategory = false;

    /**
     * On "walnut.app.WALNUT_UPDATE" it marks the result as changed and reruns all three refresh
     * steps; other actions are only logged. It is registered at the end of onCreate and
     * unregistered in onDestroy.
     */
    public final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            AppLogger.debug("CategoryTxnListActivity", "mWalnutReceiver : " + intent.getAction());
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                Intent intentData = new Intent();
                resultIntent = intentData;
                resultIntent.setAction("ReloadData");
                resultCode = RESULT_OK;
                loadTransactions();
                refreshHeader();
                updateBudgetStatus();
            }
        }
    };

    /**
     * The three builders use the same extra keys that onCreate and onSaveInstanceState read. None
     * of them sets "IsCreditCategory", so screens launched through them read false there.
     */
    public static Intent newTxnIntent(TxnListActivity activity, int accountId, long start, long end, String title, String value) {
        Intent intent = new Intent(activity, CategoryTxnListActivity.class);
        intent.putExtra("StartPoint", start);
        intent.putExtra("AccountID", accountId);
        intent.putExtra("EndPoint", end);
        intent.putExtra("SubTitle", title);
        intent.putExtra("Value", value);
        return intent;
    }

    /**
     * Sets no "AccountID", so onCreate reads -1 for it, and no "TagValue", so tagValue is null.
     */
    public static Intent newContextIntent(ContextWrapper context, long start, long end, String title, String value) {
        Intent intent = new Intent(context, CategoryTxnListActivity.class);
        intent.putExtra("StartPoint", start);
        intent.putExtra("EndPoint", end);
        intent.putExtra("SubTitle", title);
        intent.putExtra("Value", value);
        return intent;
    }

    /**
     * The only builder that sets "TagValue", which makes loadTransactions use the general query
     * even for the uncategorised category.
     */
    public static Intent newTagIntent(int accountId, long start, long end, TagTxnListActivity activity, String tagValue, String title, String value) {
        Intent intent = new Intent(activity, CategoryTxnListActivity.class);
        intent.putExtra("StartPoint", start);
        intent.putExtra("AccountID", accountId);
        intent.putExtra("EndPoint", end);
        intent.putExtra("SubTitle", title);
        intent.putExtra("Value", value);
        intent.putExtra("TagValue", tagValue);
        return intent;
    }

    /**
     * Wraps mCurrencyFormat and is installed as the value formatter on both Y axes of the chart.
     */
    public AmountFormatter amountFormatter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info("CategoryTxnListActivity", "---------- OnCreate-----------");

        binding = ActivityCategoryTxnListBinding.inflate(LayoutInflater.from(this));
        setContentView(binding.getRoot());

        transactionDb = WalnutDatabase.getInstance(this);
        mCurrencyFormat = NumberFormatUtils.getCurrencyFormat(this);
        mPercentageFormat =  NumberFormatUtils.getPercentFormat();
        pref = this.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), MODE_PRIVATE);

        subscriptions = new CompositeDisposable();
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // A fresh launch reads the Intent, while a recreated screen reads the keys written by
        // onSaveInstanceState. Both paths use the same names and defaults for the window.
        if (savedInstanceState == null) {
            mStartPoint = getIntent().getLongExtra("StartPoint", 0L);
            mEndPoint = getIntent().getLongExtra("EndPoint", -1);
            mCategoryName = getIntent().getStringExtra("Value");
            mSubTitle = getIntent().getStringExtra("SubTitle");
            mAccountId = getIntent().getIntExtra("AccountID", -1);
            tagValue = getIntent().getStringExtra("TagValue");
            creditCategory = getIntent().getBooleanExtra("IsCreditCategory", false);
        } else {
            mStartPoint = savedInstanceState.getLong("StartPoint", 0L);
            mEndPoint = savedInstanceState.getLong("EndPoint", -1);
            mCategoryName = savedInstanceState.getString("Value");
            mSubTitle = savedInstanceState.getString("SubTitle");
            mAccountId = savedInstanceState.getInt("AccountID");
            tagValue = savedInstanceState.getString("TagValue");
            creditCategory = savedInstanceState.getBoolean("IsCreditCategory");
        }

        // With no category there is nothing to query, so the screen closes before any view setup
        // or receiver registration. finish still calls setResult, and at that point the code and
        // intent are still their defaults of 0 and null.
        if (TextUtils.isEmpty(mCategoryName)) {
            finish();
            return;
        }

        // The toolbar and status bar color is the category color blended with the level-0
        // background; credit categories take their color from CreditCategoryRepository.
        if (!creditCategory) {
            mCategoryColor = AppUtils.getBlendedColor(this, ContextCompat.getColor(this, R.color.background_color_level0), CategoryRepository.getCategoryColor(this, mCategoryName));
        } else {
            mCategoryColor = AppUtils.getBlendedColor(this, ContextCompat.getColor(this, R.color.background_color_level0), CreditCategoryRepository.getCategoryInfo(this, mCategoryName).getColor());
        }
        binding.ACTLToolbar.setBackgroundColor(mCategoryColor);
        // setStatusBarColor has no visible effect while FLAG_TRANSLUCENT_STATUS is set, so the
        // flag is cleared first.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(mCategoryColor);

        mCurrencyFormat = NumberFormatUtils.getCurrencyFormat(this);
        amountFormatter = new AmountFormatter(mCurrencyFormat);

        todayCalendar = Calendar.getInstance();
        mStartCalendar = Calendar.getInstance();
        // Each bound falls back to the current calendar month on its own. A launch with start 0
        // and end -1 shows the whole current month, and a launch with a real start but end -1 runs
        // to the end of this month.
        if (mStartPoint != 0L) {
            mStartCalendar.setTimeInMillis(mStartPoint);
        } else {
            AppUtils.CalendarHelper.setStartOfMonth(mStartCalendar);
        }
        mEndCalendar = Calendar.getInstance();
        if (mEndPoint != -1L) {
            mEndCalendar.setTimeInMillis(mEndPoint);
        } else {
            AppUtils.CalendarHelper.setEndOfMonth(mEndCalendar);
        }
        AppLogger.debug("CategoryTxnListActivity", "Setting endTime to " + mEndCalendar.getTime() + " mEndPoint " + mEndPoint);
        dateFormat = new SimpleDateFormat(datePattern);

        mCategoryNameView = binding.ACTLTitle;
        mSubTitleView = binding.ACTLSubTitle;
        mCategoryIconview = binding.ACTLIcon;
        headerContainer = binding.llSelectorContainerParent;
        chartContainer = binding.llSelectorContainer;
        budgetContainer = binding.llCategoryBudgetSelector;
        budgetMessageView = binding.tvBudgetMessage;
        // Budget editing is started without a request code, so its result never reaches
        // onActivityResult.
        binding.ivBudgetEdit.setOnClickListener(view -> {
            Intent intent = CategoryBudgetActivity.newIntent(CategoryTxnListActivity.this, mCategoryName);
            startActivity(intent);
        });
        // Runs before the chart is built; it needs only budgetContainer, budgetMessageView, pref
        // and transactionDb, all of which are assigned above.
        updateBudgetStatus();

        headerContainer.setBackgroundColor(mCategoryColor);
        binding.ACTLGraph.setImageResource(R.drawable.ic_action_home);

        if (barChartBinding == null) {
            barChartBinding = LayoutCategoryBarSelectionBinding.inflate(LayoutInflater.from(this));
            barChartBinding.getRoot().setBackgroundColor(mCategoryColor);

            barChart = barChartBinding.LBSBarChart;

            // Zooming, scaling, double-tap zoom and drag highlighting are turned off, so a bar is
            // selected only by a tap.
            barChart.setDrawValueAboveBar(true);
            barChart.setDrawValuesForWholeStack(false);
            barChart.setDrawBarShadow(false);
            barChart.setDrawGridBackground(false);
            barChart.setRoundedBarEnabled(true);
            barChart.setHighlightEnabled(true);
            barChart.setDescription("");

            barChart.getLegend().a = false;
            barChart.setPinchZoom(false);
            barChart.setScaleEnabled(false);
            barChart.setDoubleTapToZoomEnabled(false);
            barChart.setLimitLineClipEnabled(false);
            barChart.setHighlightPerDragEnabled(false);

            XAxis xAxis = barChart.getXAxis();
            xAxis.v = 2;
            xAxis.j = false;
            xAxis.s = 5;
            xAxis.u = true;
            xAxis.t = 1;
            xAxis.i = Utils.convertDpToPixel(0.0F);
            xAxis.setTextSize(12f);
            xAxis.f = ContextCompat.getColor(this, R.color.white);
            xAxis.h = ContextCompat.getColor(this, R.color.white);
            xAxis.k = false;

            YAxis leftAxis = barChart.getAxisLeft();
            leftAxis.j = false;
            leftAxis.k = false;
            leftAxis.l = false;
            leftAxis.g = ContextCompat.getColor(this, R.color.white);
            leftAxis.b();

            int color = ContextCompat.getColor(this, R.color.white);
            leftAxis.f = color;
            leftAxis.setValueFormatter(amountFormatter);

            YAxis rightAxis = barChart.getAxisRight();
            rightAxis.j = false;
            rightAxis.k = false;
            rightAxis.l = false;
            rightAxis.setValueFormatter(amountFormatter);

            // The chart starts hidden with its close button gone; the ACTLDownload button toggles
            // it.
            barChartBinding.LBSClose.setVisibility(View.GONE);
            barChart.setVisibility(View.GONE);

        }
        // The container is cleared before the chart layout is added, so it never holds more than
        // the one chart view.
        chartContainer.removeAllViews();
        chartContainer.addView(barChartBinding.getRoot());

        // The list and adapter are created further down, but the query result is delivered through
        // the main-thread scheduler. That delivery can only run after onCreate returns, when both
        // already exist.
        loadTransactions();
        // Each toggle clears the stored selection, re-highlights the bar whose millis equals the
        // window end, flips visibility and replays the vertical animation.
        RxView.clicks(binding.ACTLDownload)
                .subscribe(click -> {
                    highlightedEntry = null;
                    highlightBar();
                    if (barChart.getVisibility() == View.VISIBLE) {
                        barChart.setVisibility(View.GONE);
                    } else {
                        barChart.setVisibility(View.VISIBLE);
                    }
                    barChart.invalidate();
                    barChart.animateY(500);
                });
        editButton = binding.ACTLChangeColor;
        // The uncategorised category cannot be edited. For the others, request 4806 is used so a
        // ReloadData result triggers a refresh in onActivityResult.
        if (!TextUtils.equals(mCategoryName, getString(R.string.cat_uncategorised))) {
            editButton.setVisibility(View.VISIBLE);
            RxView.clicks(editButton)
                    .subscribe(click -> {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("Value", mCategoryName);
                        startActivityForResult(intent, 4806);
                    });
        } else {
            editButton.setVisibility(View.GONE);
        }
        RxView.clicks(binding.ACTLBack)
                .subscribe(click -> finish());

        spendsListView = binding.ACTLSpendsList;
        transactions = new ArrayList<>();
        // Selecting a transaction only redraws the list; the adapter keeps this same transactions
        // instance, which loadTransactions refills.
        MerchantTxnAdapter.TxnSelectionListener txnSelectionListener = txn -> mTxnAdapter.notifyDataSetChanged();
        mTxnAdapter = new MerchantTxnAdapter(this, transactions, -1, txnSelectionListener);
        // Row taps are routed to adapterListener, which maps the tapped view back to a position in
        // transactions.
        mTxnAdapter.headerView = null;
        mTxnAdapter.onClickListener = adapterListener;
        spendsListView.setAdapter(mTxnAdapter);
        spendsListView.setLayoutManager(new LinearLayoutManager(this));

        // Fills the title and subtitle and starts loading the bar data for the chart.
        refreshHeader();

        IntentFilter walnutFilter = new IntentFilter();
        walnutFilter.addAction("walnut.app.WALNUT_UPDATE");
        broadcastManager.registerReceiver(mWalnutReceiver, walnutFilter);

        // Set last so the screen reports RESULT_CANCELED unless a reload happens afterwards.
        resultCode = RESULT_CANCELED;
    }

    @Override
    public final void onStart() {
        super.onStart();
        AppLogger.info("CategoryTxnListActivity", "---------- onStart-----------");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        AppLogger.info("CategoryTxnListActivity", "---------- onDestroy-----------");

        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(mWalnutReceiver);
        }
    }

    /**
     * The recorded code and intent go to the caller on every exit, including the back button,
     * which calls finish.
     */
    @Override
    public final void finish() {
        setResult(resultCode, resultIntent);
        super.finish();
    }

    /**
     * Stores the launch window from mStartPoint and mEndPoint, not the calendars that a bar
     * selection replaces. A recreated screen therefore starts again from the launch window.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("StartPoint", mStartPoint);
        outState.putLong("EndPoint", mEndPoint);
        outState.putString("Value", mCategoryName);
        outState.putString("SubTitle", mSubTitle);
        outState.putInt("AccountID", mAccountId);
        outState.putString("TagValue", tagValue);
        outState.putBoolean("IsCreditCategory", creditCategory);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("CategoryTxnListActivity", "onActivityResult resultCode:" + resultCode + " reqstCode:" + requestCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Only the transaction editor (4449) and the category editor (4806) trigger a refresh, and
        // only when they return RESULT_OK with the action "ReloadData". The screen then marks its
        // own result the same way, so the change reaches its caller too.
        if ((requestCode == 4449
                || requestCode == 4806)
                && resultCode == RESULT_OK) {
            if (TextUtils.equals(data.getAction(), "ReloadData")) {
                loadTransactions();
                refreshHeader();
                updateBudgetStatus();
                Intent intent = new Intent("ReloadData");
                this.resultCode = RESULT_OK;
                resultIntent = intent;
            }
        }
    }

    /**
     * The query runs on a background scheduler and the rows are swapped in on the main thread.
     * Example: with the uncategorised name and an empty tag, the account-based uncategorised query
     * runs; a tag or any other name uses the general expense query for the window.
     */
    public final void loadTransactions() {
        Observable.fromCallable(() -> {
            Date startDate = mStartCalendar.getTime();
            Date endDate = mEndCalendar.getTime();
            String categoryFilter = mCategoryName;
            // For credit categories the name filter is dropped and creditCategory is passed to the
            // query instead.
            if (creditCategory) {
                categoryFilter = null;
            }
            if (!TextUtils.equals(mCategoryName, getString(R.string.cat_uncategorised)) || !TextUtils.isEmpty(tagValue)) {
                return transactionDb.transactionTable.getTransactions(null, true, Transaction.getAllExpenseTypes(), startDate, endDate, categoryFilter, tagValue, creditCategory);
            } else {
                return transactionDb.transactionTable.getUncategorisedTransactions(mAccountId);
            }
        }).subscribeOn(zq.a_2.b)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Replaces the contents of the list the adapter already holds, so
                    // notifyDataSetChanged is enough and no new adapter is needed.
                    transactions.clear();
                    transactions.addAll(list);
                    mTxnAdapter.notifyDataSetChanged();
                });
    }

    /**
     * Fills the title from the category repository and the subtitle, which is hidden when null. It
     * then loads the spend bars for the current window and rebuilds the chart data from them.
     */
    public final void refreshHeader() {
        CategoryInfoBase categoryInfoBase = null;
        if (!creditCategory) {
            categoryInfoBase = CategoryRepository.getCategoryInfo(this, mCategoryName);
        } else {
            categoryInfoBase = CreditCategoryRepository.getCategoryInfo(this, mCategoryName);
        }

        mCategoryNameView.setText(categoryInfoBase.getCategoryName());

        mSubTitleView.setText(mSubTitle);
        mSubTitleView.setVisibility(mSubTitle != null ? View.VISIBLE : View.GONE);
        mCategoryIconview.setVisibility(View.GONE);
        AppLogger.debug("CategoryTxnListActivity", "StartCal " + mStartCalendar.getTimeInMillis() + " EndCal " + mEndCalendar.getTimeInMillis());
        // loaded bar data is handed on through this subject to the chart
        PublishSubject<ArrayList<SpendBarData>> spendBarSubject = PublishSubject.create();
        // The spends-per-bar query runs off the main thread, and its result is stored on the chart
        // as a tag. It is also turned into one label and one entry per bar, keyed by barIndex.
        subscriptions.add(Observable.fromCallable(() -> transactionDb.transactionTable.getSpendBarData(
                        mStartCalendar.getTimeInMillis(), mEndCalendar.getTimeInMillis(), mCategoryName, tagValue, creditCategory))
                .subscribeOn(zq.a_2.d)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(spendBars -> {
                    // The raw list is kept as the chart tag so chartListener and highlightBar can
                    // map a bar back to its time range.
                    barChart.setTag(spendBars);
                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    for (SpendBarData spendBarData : spendBars) {
                        labels.add(spendBarData.key);
                        entries.add(new BarEntry((float) spendBarData.amount, spendBarData.barIndex));
                    }
                    ArrayList<BarDataSet> dataSets = new ArrayList<>();
                    dataSets.add(new BarDataSet(entries, ""));
                    barChart.setData(new BarData(labels, dataSets));
                    spendBarSubject.onNext(spendBars);
                }, Throwable::printStackTrace));
        // PublishSubject delivers only to subscribers present when it emits. This subscription is
        // made before the main-thread callback above runs, so it sees the emission and then
        // attaches the listener, highlights and redraws.
        spendBarSubject.subscribe(spendBars -> {
            barChart.setOnChartValueSelectedListener(chartListener);
            highlightBar();
            barChart.invalidate();
        });

    }

    /**
     * A repeated selection of the already highlighted bar is ignored. Otherwise the bar list in
     * the chart tag is searched for the bar matching the tapped entry, and the window becomes that
     * bar's start and end.
     */
    public final OnChartValueSelectedListener chartListener = new OnChartValueSelectedListener() {
        @Override
        public final void onValueSelected(Entry e, Highlight h) {
            if (highlightedEntry != null && highlightedEntry.equalTo(h)) {
                AppLogger.debug("CategoryTxnListActivity", " Already Highlighted");
                return;
            }

            if (barChart.getTag() != null &&
                    barChart.getTag() instanceof ArrayList) {
                ArrayList<SpendBarData> barDataList = (ArrayList<SpendBarData>) barChart.getTag();
                for (SpendBarData spendBarData : barDataList) {
                    if (spendBarData.barIndex == e.d) {
                        highlightedEntry = h;
                        mStartCalendar = Calendar.getInstance();
                        mStartCalendar.setTimeInMillis(spendBarData.startPoint);
                        mEndCalendar = Calendar.getInstance();
                        mEndCalendar.setTimeInMillis(spendBarData.endPoint);
                        // The subtitle becomes the short month name of the bar's start in the
                        // default locale, for example "Mar" for a March bar in English.
                        mSubTitle = mStartCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                        // Reloading the header rebuilds the chart, and highlightBar then marks the
                        // bar whose millis equals the new window end.
                        refreshHeader();
                        updateBudgetStatus();
                    }
                }
            }
        }

        @Override
        public final void onNothingSelected() {
            if (highlightedEntry != null) {
                barChart.highlightTouch(highlightedEntry);
            }
        }

    };

    /**
     * getChildAdapterPosition returns NO_POSITION for a view no longer bound to the list, and such
     * taps are ignored. Otherwise the transaction opens for editing under request 4449.
     */
    public final View.OnClickListener adapterListener = view -> {
        int position = spendsListView.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Transaction txn = transactions.get(position);
        Intent intent = TxnInfoActivity.newEditIntent(CategoryTxnListActivity.this, txn.getGroupId(), txn.getId(), mCategoryColor);
        startActivityForResult(intent, 4449);
    };

    /**
     * Highlights the bar whose millis exactly equals the window end and returns its barIndex, or
     * -1 if none matches. When several match, the last one wins. With no chart data in the tag it
     * returns -1.
     */
    public final int highlightBar() {
        int highLitedIndex = -1;
        if (barChart.getTag() != null &&
                barChart.getTag() instanceof ArrayList) {
            ArrayList<SpendBarData> barDataList = (ArrayList<SpendBarData>) barChart.getTag();
            for (SpendBarData spendBarData : barDataList) {
                AppLogger.debug("CategoryTxnListActivity", "entry millis " + spendBarData.millis + " mEndCal " + mEndCalendar.getTimeInMillis());
                if (spendBarData.millis == mEndCalendar.getTimeInMillis()) {
                    AppLogger.debug("CategoryTxnListActivity", "Highlighing value " + spendBarData.barIndex);
                    barChart.h(spendBarData.barIndex);
                    highLitedIndex = spendBarData.barIndex;
                }
            }
        }
        return highLitedIndex;
    }

    /**
     * Formats with the dd-MM-yyyy pattern: two-digit day and month and a four-digit year,
     * separated by hyphens.
     */
    public final String formatDate(Calendar calendar) {
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Reads the budget list stored as JSON in preferences; a missing or empty value gives an empty
     * list and hides the budget row. The first entry for this category with a non-null amount
     * supplies the budget.
     */
    public final void updateBudgetStatus() {
        Gson gson = new Gson();
        String json = pref.getString("Pref-Category-Budget-List", null);
        ArrayList<CategoryBudget> categoryBudgetList = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<ArrayList<CategoryBudget>>() {
            }.getType();
            categoryBudgetList = gson.fromJson(json, type);
        }

        boolean hasBudget = false;
        int budget = 0;
        for (CategoryBudget categoryBudget : categoryBudgetList) {
            if (categoryBudget.getCategory().equals(mCategoryName) && categoryBudget.getBudgetAmount() != null) {
                hasBudget = true;
                budget = categoryBudget.getBudgetAmount();
                break;
            }
        }

        if (hasBudget) {
            budgetContainer.setVisibility(View.VISIBLE);
        } else {
            budgetContainer.setVisibility(View.GONE);
            return;
        }

        // Total expense for the window in this category; a negative total is treated as no
        // spending.
        double totalSpends = transactionDb.transactionTable.getTotalSpends(null, true, Transaction.getAllExpenseTypes(),
                mStartCalendar.getTime(), mEndCalendar.getTime(), mCategoryName, null, false, false);
        if (totalSpends < 0) {
            totalSpends = 0;
        }
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(todayCalendar.getTime());
        AppUtils.CalendarHelper.setEndOfMonth(todayCal);
        // The message is shown only for a positive budget when the window lies in one month and
        // that month is the current one. Zero spends hide the row.
        if (totalSpends == 0)
            budgetContainer.setVisibility(View.GONE);
        else if (budget > 0
                && AppUtils.CalendarHelper.isSameMonth(mStartCalendar, mEndCalendar)) {
            if (!AppUtils.CalendarHelper.isSameMonth(mEndCalendar, todayCalendar)) {
                budgetContainer.setVisibility(View.GONE);
            } else {
                budgetContainer.setVisibility(View.VISIBLE);
                int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
                int daysLeft = mEndCalendar.get(Calendar.DAY_OF_MONTH) - todayDay;
                double remainingAmount = budget - totalSpends;
                AppLogger.debug("CategoryTxnListActivity", "daysLeft " + daysLeft + " budget" + budget + " totalSpends " + totalSpends + "remainingAmount " + remainingAmount);
                // Example: a budget of 5000 with 1250 spent gives 0.25, shown through the percent
                // format. A spend of 5600 gives -600, shown as over budget by 600. A spend exactly
                // equal to the budget takes the over-budget branch with 0.
                if (remainingAmount > 0) {
                    double amount = totalSpends / budget;
                    budgetMessageView.setText(getString(R.string.you_have_spent_of_your_budget, mPercentageFormat.format(amount), mCurrencyFormat.format(budget)));
                } else {
                    remainingAmount = Math.abs(remainingAmount);
                    budgetMessageView.setText(getString(R.string.you_are_over_budget_by, mCurrencyFormat.format(remainingAmount)));
                }
            }
        }
    }

}
