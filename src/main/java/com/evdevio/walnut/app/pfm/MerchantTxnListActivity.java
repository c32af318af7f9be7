/*
 * Shows the transactions matching `value` over a time range, together with a bar chart of spend
 * per period; tapping a bar narrows both the list and the chart to that bar's range. onCreate
 * reads the range, value and account from the launch intent or saved state, builds the chart, then
 * calls loadTransactions to fill the list and refreshViews to fetch the bars and highlight the one
 * whose millis equal endCal. startPoint/endPoint feed the list query while startCal/endCal feed
 * the chart query, so any range change must update all four. An update broadcast or a reload
 * result from the details screen reloads both views and sets the result that finish hands back to
 * the caller.
 */
package com.evdevio.walnut.app.pfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import broadcast.BroadcastHub;
import chart.ChartUtils;
import chart.ChartValue;
import chartaxis.ChartXAxis;
import chartaxis.ChartYAxis;
import chartdata.ChartEntry;
import chartlistener.OnBarSelectListener;
import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.utility.AppUtils;
import com.evdevio.walnut.app.utility.AppUtils.CalendarHelper;
import com.evdevio.walnut.app.utility.NumberFormatUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import compat.ContextColors;
import databinding.ActivityMerchantTxnListBinding;
import databinding.SpendChartBinding;
import disposal.DisposableGroup;
import formatting.AmountFormatter;
import logging.AppLogger;
import mainthread.UiSchedulers;
import scheduling.WorkerSchedulers;
import stream.DataStream;
import subject.EventSubject;
import viewevents.ViewClickEvents;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MerchantTxnListActivity extends AppCompatActivity {

    public final String dateFormatPattern = "dd-MM-yyyy";
    public static final int DEFAULT_STATE = 0;
    /**
     * Epoch-millis bounds passed straight to the transaction query; 0 for start and -1 for end
     * mean "not given", in which case only the calendars fall back to CalendarHelper defaults,
     * while these raw values still go to the query.
     */
    public long startPoint, endPoint;
    public String tagValue;
    public WalnutDatabase database;
    public AmountFormatter amountFormatter;
    public int accountId;
    /**
     * Calendar form of the range, used by the chart query and by highlightMatchingBar, which
     * compares bar millis against endCal.
     */
    public Calendar startCal, endCal;
    public SpendChartBinding chartBinding = null;
    public MerchantTxnAdapter txnAdapter;
    public RecyclerView recyclerView;
    public TextView titleView, subTitleView;
    public ImageView iconView;
    public LinearLayout chartContainer;
    /**
     * Stays null until onCreate inflates chartBinding; after each chart load its tag holds the
     * SpendBarData list that the bar listener and highlightMatchingBar read back.
     */
    public BarChart barChart = null;
    public ArrayList<Transaction> transactions;
    public String subTitle;
    public DisposableGroup disposables;
    public BroadcastHub broadcastManager;
    /**
     * resultCode and resultIntent start as RESULT_CANCELED with no intent and switch to RESULT_OK
     * with a ReloadData intent once data has been reloaded; finish passes them to setResult.
     */
    public int resultCode;
    public String value;
    public Intent resultIntent;
    public MerchantTxnAdapter.TxnViewHolder selectedViewHolder;
    /**
     * The last bar the user picked, used to ignore a repeat tap on the same bar and to re-apply
     * the highlight when the chart reports that nothing is selected.
     */
    public ChartValue selectedHighlight;
    public ActivityMerchantTxnListBinding binding;

    /**
     * EndPoint is stored as -1, so onCreate sets endCal to the default end, and with no AccountID
     * extra the account id is read as -1.
     */
    public static Intent createValueIntent(ContextWrapper context, long startpoint, String value) {
        Intent intent = new Intent(context, MerchantTxnListActivity.class);
        intent.putExtra("StartPoint", startpoint);
        intent.putExtra("EndPoint", (long) -1);
        intent.putExtra("Value", value);

        return intent;
    }

    public static Intent createAccountIntent(ContextWrapper context, int accountId,
                                             long startpoint, long endpoint, String subTitle, String value) {
        Intent intent = new Intent(context, MerchantTxnListActivity.class);
        intent.putExtra("StartPoint", startpoint);
        intent.putExtra("AccountID", accountId);
        intent.putExtra("EndPoint", endpoint);
        intent.putExtra("Value", value);
        intent.putExtra("SubTitle", subTitle);

        return intent;
    }

    /**
     * Turns a bar tap into a new range: it looks up the tapped bar's data in the chart tag and
     * reloads the list and chart for that bar's start and end.
     */
    public final OnBarSelectListener barHighlightListener = new OnBarSelectListener() {
        @Override
        public void onValueSelected(ChartEntry entry, ChartValue h) {
            // Re-selecting the bar that is already highlighted returns early, so the same range is
            // not reloaded twice.
            if (selectedHighlight != null && selectedHighlight.matches(h)) {
                // if already heightlight, don't highlight again
                int defaultState = MerchantTxnListActivity.DEFAULT_STATE;
                AppLogger.debug("MerchantTxnListActivity", " Already Highlighted");
                return;
            }

            // The tag is only set once refreshViews has delivered bar data, so a tap before the
            // first load finishes is ignored.
            if (barChart.getTag() != null && (barChart.getTag() instanceof ArrayList<?>)) {
                //noinspection unchecked
                ArrayList<SpendBarData> barDataList = (ArrayList<SpendBarData>) barChart.getTag();

                for (SpendBarData data : barDataList) {
                    // Bars are matched by index: a tap at xIndex 2 picks the SpendBarData whose
                    // barIndex is 2 and takes its startPoint and endPoint.
                    if (data.barIndex == entry.xIndex) {
                        selectedHighlight = h;

                        // startCal, endCal, startPoint and endPoint all move to the bar's range,
                        // so the transaction list is reloaded for that range.
                        startPoint = data.startPoint;
                        endPoint = data.endPoint;
                        startCal = Calendar.getInstance();
                        startCal.setTimeInMillis(data.startPoint);

                        endCal = Calendar.getInstance();
                        endCal.setTimeInMillis(data.endPoint);

                        // The subtitle becomes the short month name of the bar's start in the
                        // default locale, for example "Mar" for a March start in English.
                        subTitle = startCal.getDisplayName(Calendar.MONTH,
                                Calendar.SHORT, Locale.getDefault());

                        // loadTransactions queries with the new startPoint/endPoint, and
                        // refreshViews re-runs the bar query with the narrowed calendars and then
                        // highlights the bar whose millis equal the new endCal.
                        loadTransactions();
                        refreshViews();
                    }
                }
            }
        }

        @Override
        public void onNothingSelected() {
            // When the chart clears its selection, the last picked bar is highlighted again, so
            // one bar stays marked once the user has chosen it.
            if (selectedHighlight != null) {
                barChart.highlightTouch(selectedHighlight);
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info("MerchantTxnListActivity", "---------- OnCreate-----------");

        binding = ActivityMerchantTxnListBinding.inflate(LayoutInflater.from(this));
        setContentView(binding.getRoot());

        database = WalnutDatabase.getInstance(this);

        NumberFormatUtils.getNumberFormat(this);
        PreferenceManager.getDefaultSharedPreferences(this);

        disposables = new DisposableGroup();
        broadcastManager = BroadcastHub.getInstance(getApplicationContext());

        // A fresh launch reads the extras and a recreated activity reads the bundle written by
        // onSaveInstanceState, so a range narrowed by a bar tap survives recreation. Neither
        // factory method sets TagValue, so intents built by them leave it null.
        if (savedInstanceState == null) {
            startPoint = getIntent().getLongExtra("StartPoint", 0);
            endPoint = getIntent().getLongExtra("EndPoint", -1);
            value = getIntent().getStringExtra("Value");
            accountId = getIntent().getIntExtra("AccountID", -1);
            tagValue = getIntent().getStringExtra("TagValue");
            subTitle = getIntent().getStringExtra("SubTitle");
        } else {
            startPoint = savedInstanceState.getLong("StartPoint", 0);
            endPoint = savedInstanceState.getLong("EndPoint", -1);
            value = savedInstanceState.getString("Value");
            accountId = savedInstanceState.getInt("AccountID");
            tagValue = savedInstanceState.getString("TagValue");
            subTitle = savedInstanceState.getString("SubTitle");
        }

        // make sure this is not null
        if (TextUtils.isEmpty(value)) {
            finish();
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextColors.getColor(this, R.color.home_layout_top));

        NumberFormat numberFormat = NumberFormatUtils.getNumberFormat(this);
        amountFormatter = new AmountFormatter(numberFormat);

        Calendar.getInstance();
        startCal = Calendar.getInstance();
        // startPoint 0 is the "not given" marker, so it selects the default start rather than the
        // epoch.
        if (startPoint != 0)
            startCal.setTimeInMillis(startPoint);
        else
            CalendarHelper.setToDefaultStart(startCal);

        endCal = Calendar.getInstance();
        if (endPoint != -1)
            endCal.setTimeInMillis(endPoint);
        else
            CalendarHelper.setToDefaultEnd(endCal);

        AppLogger.debug("MerchantTxnListActivity", "Setting endTime to " + endCal.getTimeInMillis() +
                " mEndPoint " + endPoint);

        String dateFormatPattern = this.dateFormatPattern;
        final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);

        titleView = binding.title;
        subTitleView = binding.subTitle;
        iconView = binding.icon;
        chartContainer = binding.selectorContainer;

        binding.graph.setImageResource(R.drawable.ic_action_home);

        // chartBinding is null on every new instance, so this block configures the chart once per
        // onCreate: no zoom or drag highlighting, labels hidden on both Y axes, and bar taps
        // routed to barHighlightListener.
        if (chartBinding == null) {
            chartBinding = SpendChartBinding.inflate(LayoutInflater.from(this));
            barChart = chartBinding.spendChart;
            barChart.setDrawValueAboveBar(true);
            barChart.setDrawValuesForWholeStack(false);
            barChart.setDrawBarShadow(false);
            barChart.setDrawGridBackground(false);
            barChart.setRoundedBarEnabled(true);
            barChart.setHighlightEnabled(true);

            barChart.setDescription("");
            barChart.getLegend().enabled = false;

            barChart.setPinchZoom(false);
            barChart.setScaleEnabled(false);
            barChart.setDoubleTapToZoomEnabled(false);
            barChart.setLimitLineClipEnabled(false);
            barChart.setHighlightPerDragEnabled(false);
            barChart.setOnChartValueSelectedListener(barHighlightListener);

            ChartXAxis xAxis = barChart.getXAxis();
            xAxis.position = 2;
            xAxis.drawGridLines = false;
            xAxis.spaceBetweenLabels = 5;
            xAxis.avoidFirstLastClipping = true;
            xAxis.labelStep = 1;
            xAxis.yOffset = ChartUtils.convertDpToPixel(0f);
            xAxis.setTextSize(12f);
            xAxis.textColor = ContextColors.getColor(this, R.color.white);
            xAxis.axisLineColor = ContextColors.getColor(this, R.color.white);
            xAxis.drawAxisLine = false;

            ChartYAxis leftAxis = barChart.getAxisLeft();
            leftAxis.drawGridLines = false;
            leftAxis.drawAxisLine = false;
            leftAxis.drawLabels = false;
            leftAxis.gridColor = ContextColors.getColor(this, R.color.white);
            leftAxis.applyDefaults();
            leftAxis.textColor = ContextColors.getColor(this, R.color.white);
            // Both Y axes share amountFormatter, built from the app's NumberFormat above.
            leftAxis.setValueFormatter(amountFormatter);

            ChartYAxis rightAxis = barChart.getAxisRight();
            rightAxis.drawGridLines = false;
            rightAxis.drawAxisLine = false;
            rightAxis.drawLabels = false;
            rightAxis.setValueFormatter(amountFormatter);

            // The chart and its status view stay hidden until refreshViews receives bar data and
            // shows the chart.
            chartBinding.chartStatus.setVisibility(View.GONE);
            barChart.setVisibility(View.GONE);
        }

        // Clearing first keeps exactly one chart view in the container.
        chartContainer.removeAllViews();
        chartContainer.addView(chartBinding.root);

        FrameLayout chartRoot = chartBinding.root;

        loadTransactions();

        ViewClickEvents.clicks(binding.backButton).subscribe(click -> finish());
        recyclerView = binding.spendsList;
        transactions = new ArrayList<>();

        // The adapter is given the transactions list itself; loadTransactions clears and refills
        // that same list and notifies the adapter, so the field must not be replaced with a new
        // list.
        txnAdapter = new MerchantTxnAdapter(this, transactions, -1, new MerchantTxnAdapter.DataErrorListener() {
            @Override
            public void showErrorView(String errorMsg) {
            }

            @Override
            public void hideErrorView() {
            }
        });
        txnAdapter.headerItem = null;
        // Row taps go to itemClickListener, which opens the details screen with request code 4449.
        txnAdapter.txnClickListener = itemClickListener;

        recyclerView.setAdapter(txnAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        refreshViews();

        IntentFilter mWalnutFilter = new IntentFilter();
        mWalnutFilter.addAction("walnut.app.WALNUT_UPDATE");
        // Registered here and unregistered in onDestroy, so update broadcasts refresh the screen
        // for as long as the activity exists.
        broadcastManager.registerReceiver(walnutUpdateReceiver, mWalnutFilter);

        resultCode = RESULT_CANCELED;
    }

    /**
     * Sets the title from value and shows the subtitle only when it is non-null, then fetches bar
     * data for value, accountId and the current calendars on a background scheduler. On the main
     * thread it stores the list as the chart tag, builds one label and one entry per bar in list
     * order in a single unlabelled data set, shows the chart and publishes the list so the
     * matching bar can be highlighted.
     */
    public final void refreshViews() {
        titleView.setText(AppUtils.toDisplayName(value));
        subTitleView.setText(subTitle);

        subTitleView.setVisibility(subTitle != null ? View.VISIBLE : View.GONE);

        iconView.setVisibility(View.GONE);

        AppLogger.debug("MerchantTxnListActivity",
                "StartCal " + startCal.getTimeInMillis() +
                        " EndCal " + endCal.getTimeInMillis());

        final EventSubject<ArrayList<SpendBarData>> barDataPublisher = new EventSubject<>();

        disposables.add(DataStream.fromCallable(() -> database.getMerchantSpendBars(value, accountId, startCal, endCal))
                .subscribeOn(WorkerSchedulers.background)
                .observeOn(UiSchedulers.mainThread())
                .subscribe(barDataList -> {
                    barChart.setTag(barDataList);
                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    for (SpendBarData data : barDataList) {
                        labels.add(data.key);
                        // Each entry's x position comes from barIndex and its height from the
                        // amount, which is narrowed to float.
                        entries.add(new BarEntry((float) data.amount, data.barIndex));
                    }
                    ArrayList<BarDataSet> dataSets = new ArrayList<>();
                    dataSets.add(new BarDataSet(entries, ""));
                    barChart.setData(new BarData(labels, dataSets));
                    barChart.invalidate();
                    chartBinding.chartStatus.setVisibility(View.GONE);
                    barChart.setVisibility(View.VISIBLE);
                    barDataPublisher.onNext(barDataList);
                }, Throwable::printStackTrace));

        // highlight the bar of the current range once the chart has its data
        barDataPublisher.subscribe(barDataList -> highlightMatchingBar());
    }

    /**
     * Fetches transactions for the raw startPoint/endPoint, accountId, tagValue and value on the
     * shared worker scheduler, then replaces the list contents on the main thread. A null result
     * leaves the current list unchanged, and the adapter is notified only if it already exists.
     */
    public final void loadTransactions() {
        DataStream.fromCallable(() -> database.getMerchantTransactions(startPoint, endPoint, accountId, tagValue, value))
                .subscribeOn(WorkerSchedulers.shared)
                .observeOn(UiSchedulers.mainThread())
                .subscribe(newTransactions -> {
                    if (newTransactions != null) {
                        AppLogger.debug("MerchantTxnListActivity",
                                "KPFORLIST returning data " + newTransactions.size());
                        transactions.clear();
                        transactions.addAll(newTransactions);
                        if (txnAdapter != null)
                            txnAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        AppLogger.info("MerchantTxnListActivity", "---------- onDestroy-----------");
        if (broadcastManager != null)
            broadcastManager.unregisterReceiver(walnutUpdateReceiver);
    }

    @Override
    public final void onStart() {
        super.onStart();
        AppLogger.info("MerchantTxnListActivity", "---------- onStart-----------");
    }


    public final BroadcastReceiver walnutUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int defaultState = MerchantTxnListActivity.DEFAULT_STATE;
            AppLogger.debug("MerchantTxnListActivity", "mWalnutReceiver : " + intent.getAction());

            // Any update action marks the result as RESULT_OK with a ReloadData intent, so the
            // caller learns that data changed, and reloads both the list and the chart.
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                resultIntent = new Intent();
                resultIntent.setAction("ReloadData");
                resultCode = RESULT_OK;

                loadTransactions();
                refreshViews();
            }
        }
    };

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + requestCode);

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4449 && resultCode == RESULT_OK
                && TextUtils.equals(data.getAction(), "ReloadData")) {

            loadTransactions();

            refreshViews();

            resultIntent = new Intent("ReloadData");
            this.resultCode = RESULT_OK;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("StartPoint", startPoint);
        outState.putLong("EndPoint", endPoint);
        outState.putString("Value", value);
        outState.putString("TagValue", tagValue);
        outState.putInt("AccountID", accountId);
        outState.putString("SubTitle", subTitle);
    }

    @Override
    public final void finish() {
        setResult(resultCode, resultIntent);
        super.finish();
    }

    /**
     * Walks the bar list stored in the chart tag and, for each bar whose millis equal endCal's
     * millis exactly, passes its barIndex to barChart.h. It returns the last matching index, or -1
     * when the tag is missing or no bar matches; with two matches at indexes 1 and 3 it returns 3.
     */
    public final int highlightMatchingBar() {
        int barCounter = -1;

        if (barChart.getTag() != null && (barChart.getTag() instanceof ArrayList<?>)) {
            //noinspection unchecked
            ArrayList<SpendBarData> barDataList = (ArrayList<SpendBarData>) barChart.getTag();

            for (SpendBarData data : barDataList) {
                AppLogger.debug("MerchantTxnListActivity", "entry millis " + data.millis + " mEndCal " + endCal.getTimeInMillis());
                if (data.millis == endCal.getTimeInMillis()) {
                    AppLogger.debug("MerchantTxnListActivity", "Highlighing value " + data.barIndex);
                    barChart.h(data.barIndex);
                    barCounter = data.barIndex;
                }
            }
        }

        return barCounter;
    }

    /**
     * Opens the details screen for the tapped transaction's id with request code 4449, so that a
     * reload reported by that screen reaches onActivityResult; long taps are not consumed.
     */
    public final MerchantTxnAdapter.TxnClickListener itemClickListener = new MerchantTxnAdapter.TxnClickListener() {
        @Override
        public void onTxnClick(Transaction transaction) {
            if (transaction == null) {
                return; // No valid transaction selected
            }

            startActivityForResult(TxnDetailsActivity.createIntent(MerchantTxnListActivity.this, transaction.getTransactionID()), 4449);
        }

        @Override
        public boolean onTxnLongClick(Transaction transaction) {
            return false;
        }
    };
}
