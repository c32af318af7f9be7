/*
 * Shows one spending category's transactions for a date range, above a bar chart of that
 * category's monthly totals, and lets the user open, recategorise, recolour or export them.
 * onCreate reads the range, category, account and tag from the launch intent or from saved state.
 * setupView then builds the chart and the list, and refreshView fills the list from DBHelper on a
 * background thread. Tapping a bar replaces mStartCal and mEndCal with that month and refreshes
 * the list. Edits made here, in the transaction screen, or announced by the local update broadcast
 * rebuild both views and set a ReloadData result that finish hands back to the caller.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.NewTxnAdapterRecycler;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.EmailExpensesApi;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Report;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.CategoryView;
import com.evdevio.walnut.app.views.DividerItemDecoration;
import com.evdevio.walnut.app.views.GraphValueAmountFormatter;
import com.github.mikephil.charting.charts.BarChart;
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
import java.util.HashMap;
import java.util.Locale;

public class CategoryTxnListActivity extends AppCompatActivity {
    private static final String TAG = CategoryTxnListActivity.class.getSimpleName();

    private DBHelper mDbHelper;
    private SimpleDateFormat mDateformat;

    /**
     * Launch range bounds in epoch millis. The value 0 for the start and -1 for the end mean
     * unset, and setupView then falls back to the start and end of the current month. Tapping a
     * bar never changes these, so saved state restores the launch range.
     */
    private long mStartPoint;
    private long mEndPoint;
    /**
     * Category name used to filter transactions and to pick the screen colour. When it is empty,
     * onCreate finishes before anything else is set up.
     */
    String mCategory;
    private String datePattern = "dd-MM-yyyy";
    private NumberFormat mNf;
    private ImageView mBackBtn;
    private TextView mTitleView;
    private TextView mSubTitleView;
    private ImageView mIconView;

    View mMonthSpendView = null;
    private BarChart mMonthSpendChart = null;
    private ValueFormatter mCustomFormatter;
    /**
     * Last bar the user selected. A repeated selection of the same bar is ignored, and this
     * highlight is reapplied when the chart reports that nothing is selected.
     */
    private Highlight mLastHighlight;
    private CompositeDisposable mDisposable;

    private RecyclerView mSpendsRecycler;
    /**
     * Same list object the adapter displays. Index 0 is always the placeholder header row, so a
     * size of 1 or less means there are no transactions to show or export.
     */
    private ArrayList<ShortSms> mSpends;
    private NewTxnAdapterRecycler mSpendsAdapter;
    private Snackbar mSnackbar;

    private String mSubTitle;
    /**
     * Subtitle as launched. onSaveInstanceState stores this instead of mSubTitle, which becomes a
     * month name when a bar is tapped.
     */
    private String mLaunchSubTitle;
    /**
     * Current list range. setupView derives it from the launch points and the bar listener
     * replaces it. refreshSpendsView, highlightMonth, the report request and the backup date
     * preferences all read it.
     */
    private Calendar mEndCal;
    private Calendar mStartCal;
    private Calendar mNow;

    private SharedPreferences mSp;

    private LocalBroadcastManager mLocalBroadcastManager;
    private ImageView mExportReportBtn;
    private ImageView mGraphBtn;
    /**
     * The value -1 means no account filter. Any other value restricts both the list query and the
     * monthly chart totals to that single account id.
     */
    private int mAccountId;
    int mColor;
    /**
     * Result delivered by finish. It starts as RESULT_CANCELED and becomes RESULT_OK with a
     * ReloadData intent after any change made on or reported to this screen.
     */
    private int mResultCode;
    private Intent mResultIntent;
    /**
     * Optional tag filter. When it is non-null, only transactions whose comma-separated tag list
     * contains it as a whole entry are listed, and the chart totals receive it too.
     */
    private String mTag;
    ViewGroup mTopGraphContainer;
    private ImageView mChangeColorBtn;

    /**
     * Row whose inline category picker is open. It is handed back to CategoryView on the next
     * category tap and cleared when done is pressed.
     */
    private NewTxnAdapterRecycler.TxnHolder mSelectedTxnholder;

    /**
     * Sets no AccountID or TagValue extras, so onCreate falls back to -1 (no account filter) and a
     * null tag.
     */
    public static Intent launchIntent(Context context, long startPoint, long endPoint, String subTitle, String value) {
        Intent intent = new Intent(context, CategoryTxnListActivity.class);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("EndPoint", endPoint);
        intent.putExtra("SubTitle", subTitle);
        intent.putExtra("Value", value);
        return intent;
    }

    /**
     * Adds an account filter to the basic extras; passing -1 gives the same result as the shorter
     * overload.
     */
    public static Intent launchIntent(Context context, int accountID, long startPoint, long endPoint, String subTitle, String value) {
        Intent intent = new Intent(context, CategoryTxnListActivity.class);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("AccountID", accountID);
        intent.putExtra("EndPoint", endPoint);
        intent.putExtra("SubTitle", subTitle);
        intent.putExtra("Value", value);
        return intent;
    }

    /**
     * Adds a tag filter as well. A null tag behaves exactly like the overloads without one.
     */
    public static Intent launchIntent(Context context, int accountID, String tag, long startPoint, long endPoint, String subTitle, String value) {
        Intent intent = new Intent(context, CategoryTxnListActivity.class);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("AccountID", accountID);
        intent.putExtra("EndPoint", endPoint);
        intent.putExtra("SubTitle", subTitle);
        intent.putExtra("Value", value);
        intent.putExtra("TagValue", tag);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---------- OnCreate-----------");
        setContentView(R.layout.activity_category_list);
        mDbHelper = WalnutApp.getInstance().getDbHelper();
        mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        mDisposable = new CompositeDisposable();
        mLocalBroadcastManager =
                LocalBroadcastManager.getInstance(getApplicationContext());

        // A fresh launch reads the intent. A recreation reads the bundle written by
        // onSaveInstanceState, which uses the same keys.
        if (savedInstanceState == null) {
            mStartPoint = getIntent().getLongExtra("StartPoint", 0);
            mEndPoint = getIntent().getLongExtra("EndPoint", -1);
            mCategory = getIntent().getStringExtra("Value");
            mSubTitle = getIntent().getStringExtra("SubTitle");
            mAccountId = getIntent().getIntExtra("AccountID", -1);
            mTag = getIntent().getStringExtra("TagValue");
        } else {
            mStartPoint = savedInstanceState.getLong("StartPoint",0);
            mEndPoint = savedInstanceState.getLong("EndPoint",-1);
            mCategory = savedInstanceState.getString("Value");
            mSubTitle = savedInstanceState.getString("SubTitle");
            mAccountId = savedInstanceState.getInt("AccountID");
            mTag = savedInstanceState.getString("TagValue");
        }
        // Kept separately so that recreation restores the launch subtitle, not a month name picked
        // later from the chart.
        mLaunchSubTitle = mSubTitle;

        // Without a category nothing can be filtered, so the screen closes before any views or the
        // receiver are set up.
        if(TextUtils.isEmpty(mCategory)) {
            finish();
            return;
        }

        // The category colour tints the title bar, the graph container and, from Lollipop on, the
        // status bar.
        mColor = WalnutResourceFactory.getCategoryColor(this, mCategory);
        findViewById(R.id.layout_title).setBackgroundColor(mColor);

        // setStatusBarColor exists only from API 21. The translucent status flag is cleared first
        // because the colour does not show while that flag is set.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(mColor);
        }

        // setupView must run first, because refreshView reads the calendars and text views that
        // setupView creates.
        setupView();
        refreshView();
        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
        // Any local WALNUT_UPDATE broadcast, including the one this screen sends after a colour
        // change, reaches mWalnutReceiver and rebuilds the chart and the list.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");
        mLocalBroadcastManager.registerReceiver((mWalnutReceiver), intentFilter);
        // Default result. It holds unless an edit calls setResultInfo or the receiver fires before
        // the screen closes.
        mResultCode = RESULT_CANCELED;
    }

    private void setupView() {
        mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mCustomFormatter = new GraphValueAmountFormatter(mNf);
        // An unset start (0) snaps to the beginning of the current month and an unset end (-1)
        // snaps to its end, so a launch without points shows this month.
        mNow = Calendar.getInstance();
        mStartCal = Calendar.getInstance();
        if(mStartPoint != 0)
            mStartCal.setTimeInMillis(mStartPoint);
        else {
            Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);
        }

        mEndCal = Calendar.getInstance();
        if(mEndPoint != -1)
            mEndCal.setTimeInMillis(mEndPoint);
        else {
            Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
        }

        Log.d(TAG, "Setting endTime to " + mEndCal.getTime() + " mEndPoint " + mEndPoint);

        // Used by getReportDate for the dd-MM-yyyy strings sent with report requests and stored
        // for backup.
        mDateformat = new SimpleDateFormat(datePattern);
        mTitleView = (TextView) findViewById(R.id.title);
        mSubTitleView = (TextView) findViewById(R.id.sub_title);

        mIconView = (ImageView) findViewById(R.id.icon);
        mTopGraphContainer = (ViewGroup)findViewById(R.id.top_graph_container);
        mTopGraphContainer.setBackgroundColor(mColor);

        mGraphBtn = (ImageView) findViewById(R.id.graph_button);
        mGraphBtn.setImageResource(R.drawable.walnut_arrow_up_big);
        // Inflates and configures the chart on first use and attaches it to mTopGraphContainer. It
        // must run before setupMonthSpendView, which fills mMonthSpendChart with data.
        getMonthSpendView(); //for initializing and getting the view
        setupMonthSpendView();

        mExportReportBtn = (ImageView) findViewById(R.id.report_button);
        // Export is refused while the list holds only the header row. Otherwise enableBackup
        // either shows the backup dialog or requests the report directly.
        RxView.clicks(mExportReportBtn)
                .subscribe(o -> {
                    // the first entry is always the placeholder header
                    if (mSpends.size() <= 1) {
                        Toast.makeText(this, getString(R.string.nothing_to_export), Toast.LENGTH_LONG).show();
                        return;
                    }
                    enableBackup();
                });

        mChangeColorBtn = (ImageView)findViewById(R.id.color_change_button);
        // The others category gets no colour picker, so its colour is never changed from this
        // screen.
        if(!TextUtils.equals(mCategory, getString(R.string.category_others))) {
            mChangeColorBtn.setVisibility(View.VISIBLE);
            RxView.clicks(mChangeColorBtn)
                    .subscribe(o -> {
                        WalnutResourceFactory.showCategoryColorPickerDialog(this, mCategory,
                                new WalnutResourceFactory.OnCategoryColorChangeListener() {
                                    @Override
                                    public void OnCategoryColorChange(int color) {
                                        // The new colour is written into the loaded category map.
                                        // It is applied to the chart view, title bar, status bar
                                        // and graph container, saved back to preferences and
                                        // broadcast, and the caller is told to reload.
                                        HashMap<String, CategoryInfo> customCategoriesMap =
                                                WalnutApp.getInstance().loadAllCategories();
                                        customCategoriesMap.get(mCategory).setColor(color);
                                        mColor = color;
                                        mMonthSpendView.setBackgroundColor(mColor);
                                        findViewById(R.id.layout_title).setBackgroundColor(mColor);
                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                            getWindow().setStatusBarColor(mColor);
                                        }
                                        mTopGraphContainer.setBackgroundColor(mColor);
                                        WalnutApp.getInstance().saveCustomCategoriesFromPref(customCategoriesMap);
                                        // This broadcast also reaches this screen's own
                                        // mWalnutReceiver, which then rebuilds the chart and the
                                        // list.
                                        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(CategoryTxnListActivity.this));
                                        Intent intent = new Intent();
                                        intent.setAction("ReloadData");
                                        setResultInfo(intent, Activity.RESULT_OK);
                                    }
                                });
                    });
        } else {
            mChangeColorBtn.setVisibility(View.GONE);
        }

        mBackBtn = (ImageView) findViewById(R.id.back_button);
        RxView.clicks(mBackBtn)
                .subscribe(o -> finish());
        setupSpendsView();
    }

    private void setupSpendsView() {
        mSpendsRecycler = (RecyclerView) findViewById(R.id.recycler_view);

        // The adapter keeps this same list, so refreshSpendsView updates it in place and notifies
        // the adapter instead of replacing it.
        mSpends = new ArrayList<>();
        mSpendsAdapter = new NewTxnAdapterRecycler(this, mSpends, null, (View v) -> {
            // Row clicks open the transaction detail screen. Request code 4449 is the only code
            // onActivityResult acts on, so a reload happens when that screen returns ReloadData.
            if (v.getTag() != null && v.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
                NewTxnAdapterRecycler.TxnHolder ntxnholder = (NewTxnAdapterRecycler.TxnHolder) v.getTag();
                Intent intent = ShowTxnActivity.launchIntent(this, ntxnholder.transaction.get_id());
                startActivityForResult(intent, 4449);
            }
        });
        mSpendsAdapter.setHeaderViewCreator(null);
        mSpendsAdapter.setCategoryClickListener(mCategoryClickListener);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, R.drawable.divider);

        mSpendsRecycler.addItemDecoration(dividerItemDecoration);
        mSpendsRecycler.setAdapter(mSpendsAdapter);
        mSpendsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Turns a tapped bar into a new list range. The bar's SpendBarData, found by x index in the
     * list stored as the chart tag, supplies the start and end millis, and the subtitle becomes
     * the month's short name.
     */
    private OnChartValueSelectedListener mBarClickListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
            // Reselecting the same bar would re-run the query for an unchanged range, so it
            // returns early.
            if(mLastHighlight != null && mLastHighlight.equalTo(highlight)) {
                Log.d(TAG, " Already Highlighted");
                return;
            }
            // The tag is set only once setupMonthSpendView's background work has delivered its
            // data, so taps before then change nothing.
            if(mMonthSpendChart.getTag() != null && mMonthSpendChart.getTag() instanceof ArrayList) {
                ArrayList<SpendBarData> bars = (ArrayList<SpendBarData>) mMonthSpendChart.getTag();
                for(SpendBarData bar : bars) {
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
            // Tapping an empty area clears the chart highlight. Reapplying the last one keeps the
            // selected month visibly marked.
            if(mLastHighlight  != null){
                mMonthSpendChart.highlightTouch(mLastHighlight);
            }

        }
    };

    /**
     * Updates the title and subtitle, then reloads the list. Once the list arrives, the bar for
     * the listed month is highlighted, but only while the graph is visible and the range lies
     * within one calendar month.
     */
    private void refreshView() {
        CategoryInfo categoryInfo =
                WalnutResourceFactory.getCategoryInfo(this, mCategory);
        mTitleView.setText(categoryInfo.getCategoryName());
        mSubTitleView.setText(mSubTitle);
        // A null subtitle hides the subtitle view instead of leaving an empty line.
        mSubTitleView.setVisibility(mSubTitle != null ? View.VISIBLE : View.GONE);
        mIconView.setVisibility(View.GONE);

        Log.d(TAG, "StartCal " + mStartCal.getTimeInMillis() + " EndCal " + mEndCal.getTimeInMillis());
        refreshSpendsView()
                .subscribe(resultValue -> {
                    // A multi-month range matches no single bar, so the highlight step is skipped.
                    if(mTopGraphContainer.getVisibility() == View.VISIBLE
                            && Util.DateTimeUtil.isSameMonthYear(mStartCal,mEndCal)) {
                        highlightMonth();
                    }
                });
    }

    /**
     * Queries transactions between mStartCal and mEndCal on a new thread and filters them in
     * memory. The result is posted to the main thread, where mSpends is replaced, and the returned
     * subject then emits 1 so refreshView can react.
     */
    private Observable<Integer> refreshSpendsView() {
        PublishSubject<Integer> poster = PublishSubject.create();
        mDisposable.add(Observable.fromCallable(() -> {
            Log.d(TAG, "Reading Spends start point " + mStartCal.getTime() + " end point " + mEndCal.getTime() +" category "+mCategory);
            // A null account array is passed when no account filter was given; otherwise the array
            // holds only mAccountId.
            int[] acids = null;
            if (mAccountId != -1) {
                acids = new int[]{mAccountId};
            }
            ArrayList<ShortSms> tmp = mDbHelper.getTransactions(acids, null, null, mStartCal.getTime(), mEndCal.getTime(), false);

            ArrayList<ShortSms> tmpList = new ArrayList<>();
            for (ShortSms sms : tmp) {
                Transaction txn = (Transaction) sms;
                // A transaction is kept when its stored category equals this category's stored
                // form. For the others category, transactions of type 3 or 15 are also left out.
                if(TextUtils.equals(txn.getTxnCategories(), Transaction.getCategoryByName(this, mCategory)) &&
                        (!(TextUtils.equals(mCategory, getString(R.string.category_others))) ||
                                (txn.getTxnType() != 3 && txn.getTxnType() != 15)))
                {
                    if(mTag == null) {
                        tmpList.add(txn);
                    } else {
                        // With a tag filter, untagged transactions are dropped and the tag must
                        // equal a whole entry after splitting on commas, so the tag food does not
                        // match an entry fastfood.
                        if(!TextUtils.isEmpty(txn.getTxnTags())) {
                            ArrayList<String> txnTags = new ArrayList<>(Arrays.asList(txn.getTxnTags().split(",")));
                            if (txnTags.contains(mTag)) {
                                tmpList.add(txn);
                            }
                        }
                    }
                }
            }
            //add one empty header entry at the top
            Transaction txn = new Transaction(null, null, null);
            // The placeholder row is marked with type 99 and put at index 0, which is why the
            // export checks treat a size of 1 as empty.
            txn.setTxnType(99);
            tmpList.add(0, txn);
            return tmpList;
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Log.d(TAG, "got list of txns " + result.size());
                    // Runs on the main thread, so the list change and the adapter notification
                    // happen together, where RecyclerView expects them.
                    mSpends.clear();
                    mSpends.addAll(result);
                    mSpendsAdapter.notifyDataSetChanged();
                    poster.onNext(1);
                }, throwable -> {
                    // Errors are only printed. The list keeps its previous contents and the
                    // subject never emits, so no highlight follows.
                    throwable.printStackTrace();
                }));

        return poster;
    }

    /**
     * Highlights the bar whose end-of-month millis equal mEndCal exactly and returns its index. It
     * returns -1 when no bar matches or the chart has no data yet, so a range ending before the
     * last instant of its month matches nothing.
     */
    private int highlightMonth() {
        int highlightIndex = -1;
        if(mMonthSpendChart.getTag() != null && mMonthSpendChart.getTag() instanceof ArrayList) {
            ArrayList<SpendBarData> bars = (ArrayList<SpendBarData>)mMonthSpendChart.getTag();
            for(SpendBarData bar : bars) {
                Log.d(TAG, "entry millis " + bar.millis + " mEndCal "+ mEndCal.getTimeInMillis());
                if(bar.millis == mEndCal.getTimeInMillis()) {
                    Log.d(TAG,"Highlighing value "+ bar.barIndex);
                    mMonthSpendChart.highlightValue(bar.barIndex, 0);
                    highlightIndex = bar.barIndex;
                }
            }
        }
        return highlightIndex;
    }

    private View getMonthSpendView() {
        // The chart view is created only on the first call and reused afterwards. Either way it is
        // reattached as the only child of mTopGraphContainer.
        if (mMonthSpendView == null)  {
            mMonthSpendView = LayoutInflater.from(this).inflate(R.layout.graph_layout, null);
            mMonthSpendView.setBackgroundColor(mColor);
            mMonthSpendChart = (BarChart) mMonthSpendView.findViewById(R.id.bar_chart);
            mMonthSpendChart.setDrawValueAboveBar(true);
            mMonthSpendChart.setDrawValuesForWholeStack(false);
            mMonthSpendChart.setDrawBarShadow(false);
            mMonthSpendChart.setDrawGridBackground(false);
            mMonthSpendChart.setRoundedBarEnabled(true);
            mMonthSpendChart.setHighlightEnabled(true);
            mMonthSpendChart.setDescription("");
            mMonthSpendChart.getLegend().setEnabled(false);
            // Pinch, scale, double-tap zoom and drag highlighting are off, so a tap selects a bar
            // without rescaling the chart.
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
            xAxis.setAxisLineWidth(0f);
            xAxis.setTextSize(12f);
            xAxis.setTextColor(ContextCompat.getColor(this, R.color.material_white));
            xAxis.setAxisLineColor(ContextCompat.getColor(this, R.color.material_white));
            xAxis.setDrawAxisLine(false);

            YAxis leftAxis = mMonthSpendChart.getAxisLeft();
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);
            // Axis labels are hidden on both sides; amounts appear only as bar values formatted
            // through mCustomFormatter.
            leftAxis.setDrawLabels(false);
            leftAxis.setGridColor(ContextCompat.getColor(this, R.color.material_white));
            leftAxis.enableGridDashedLine(10f, 5f, 0f);
            leftAxis.setTextColor(ContextCompat.getColor(this, R.color.material_white));
            leftAxis.setValueFormatter(mCustomFormatter);

            YAxis rightAxis = mMonthSpendChart.getAxisRight();
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setValueFormatter(mCustomFormatter);

            ImageView mSpendViewDivider = (ImageView) mMonthSpendView.findViewById(R.id.spends_per_view_divider);
            mSpendViewDivider.setVisibility(View.GONE);
            // Hidden until setupMonthSpendView has data to show.
            mMonthSpendChart.setVisibility(View.GONE);
        }

        mTopGraphContainer.removeAllViews();
        mTopGraphContainer.addView(mMonthSpendView);
        return mMonthSpendView;
    }

    /**
     * Builds one bar per month, from the current month back to the month of this category's first
     * transaction, and sums the amounts on an io thread. Labels, entries and SpendBarData are each
     * inserted at index 0 while walking backwards, so all three lists end up oldest first and
     * aligned by position.
     */
    private void setupMonthSpendView() {
        Observable<ArrayList[]> monthSpendObs = Observable.fromCallable(() -> {
            ArrayList<SpendBarData> spendBars = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<BarEntry> entries = new ArrayList<>();

            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToBeginningOfMonth(startCal);
            Util.DateTimeUtil.setTimeToEndOfMonth(endCal);
            int numMonths = 0;
            // onCreate has already finished the screen when the category is empty, so in practice
            // the category's own first transaction date is used.
            if(!TextUtils.isEmpty(mCategory)) {
                numMonths = Util.DateTimeUtil.monthsBetween(mDbHelper.getFirstTransactionDateCategory(mCategory), endCal);
            } else {
                numMonths = Util.DateTimeUtil.monthsBetween(mDbHelper.getFirstTransactionDate(-1), endCal);
            }

            // Raising the count to 4 gives at least five bars. For example, a count of 2 becomes 4
            // and the loop runs for 4, 3, 2, 1 and 0, with the current month at index 4.
            if (numMonths < 4) {
                numMonths = 4;
            }

            SimpleDateFormat simpleDateformat = new SimpleDateFormat("yy");
            // Same account rule as the list query: null when no account filter was given.
            int[] acids = null;
            if (mAccountId != -1) {
                acids = new int[]{mAccountId};
            }

            while (numMonths >= 0) {
                Log.d(TAG, "StartPoint " + startCal.getTime() + " endPoint " + endCal.getTime());
                SpendBarData barData = new SpendBarData();
                // Totals use the same category, account and tag filters as the list, so a bar
                // matches the list shown when it is tapped.
                double tmp = mDbHelper.getTransactionsTotal(acids,
                        true, null, startCal.getTime(), endCal.getTime(), mCategory , null, mTag, 0);
                barData.amount = tmp;
                barData.key = endCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                barData.millis = endCal.getTimeInMillis();
                barData.endPoint = endCal.getTimeInMillis();
                barData.startPoint = startCal.getTimeInMillis();
                // barIndex equals the x index given to the BarEntry. The bar listener and
                // highlightMonth rely on this to map a chart entry back to its date range.
                barData.barIndex = numMonths;
                Log.d(TAG, "key " + barData.key + " millis " + barData.millis + " amount " + barData.amount + " index " + barData.barIndex);
                // Months outside the current year get an apostrophe and a two-digit year after the
                // short month name, so bars from different years stay distinguishable.
                labels.add(0, barData.key+(Util.DateTimeUtil.isCurrentYear(endCal.getTimeInMillis())?"":"\'"+simpleDateformat.format(endCal.getTime())));
                entries.add(0, new BarEntry((float) barData.amount, numMonths));
                spendBars.add(0, barData);

                // Moving back one month from a late day can land on an earlier day in a shorter
                // month, so both calendars are re-snapped to the first and last instants of the
                // new month.
                startCal.add(Calendar.MONTH, -1);
                endCal.add(Calendar.MONTH, -1);
                Util.DateTimeUtil.setTimeToBeginningOfMonth(startCal);
                Util.DateTimeUtil.setTimeToEndOfMonth(endCal);
                numMonths--;
            }

            // Returned as a raw array so the three lists travel together to the main thread in one
            // emission.
            ArrayList[] arrayArray = {labels, entries, spendBars};
            return arrayArray;
        });

        monthSpendObs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(arrayArray -> {
                    ArrayList<String> labels = arrayArray[0];
                    ArrayList<BarEntry> entries = arrayArray[1];
                    ArrayList<SpendBarData> spendBars = arrayArray[2];
                    BarDataSet dataSet = new BarDataSet(entries, "");
                    dataSet.setDrawValues(true);
                    int transparentWhite = Color.argb(80, 255, 255, 255);
                    dataSet.setHighLightColor(ContextCompat.getColor(this, R.color.material_white));
                    dataSet.setBarShadowColor(ContextCompat.getColor(this, R.color.highlight_bar_color));
                    dataSet.setColor(ContextCompat.getColor(this, R.color.default_bar_color));
                    dataSet.setHighLightAlpha(255);
                    // The listener is attached only once data exists, at the same time as the
                    // chart tag it reads.
                    mMonthSpendChart.setOnChartValueSelectedListener(mBarClickListener);

                    dataSet.setBarSpacePercent(55f);

                    ArrayList<BarDataSet> dataSets = new ArrayList<>();
                    dataSets.add(dataSet);

                    BarData data = new BarData(labels, dataSets);
                    data.setValueFormatter(mCustomFormatter);
                    data.setValueTextColor(ContextCompat.getColor(this, R.color.material_white));

                    // The SpendBarData list is kept as the chart tag, which the bar listener and
                    // highlightMonth read back.
                    mMonthSpendChart.setTag(spendBars);
                    mMonthSpendChart.setData(data);

                    // At most five bars are visible at once, and the view scrolls to the right end
                    // so the current month shows first.
                    mMonthSpendChart.setVisibleXRange(5f);
                    data.setValueTextSize(12f);
                    mMonthSpendChart.moveViewToX(mMonthSpendChart.getXValCount());
                    mMonthSpendChart.setVisibility(View.VISIBLE);
                    Log.d("asd", "mStartCal "+mStartCal.getTime()+" mEndCal "+mEndCal.getTime());
                    // When the list range lies in one calendar month, its bar is highlighted and
                    // centred, which scrolls it into view on longer histories.
                    if(Util.DateTimeUtil.isSameMonthYear(mStartCal,mEndCal)) {
                        int i = highlightMonth();
                        if(i != -1)
                            mMonthSpendChart.centerViewTo(i, 0f, YAxis.AxisDependency.RIGHT);
                    }
                });
    }

    /**
     * Opens the inline category picker for a row. When done is pressed,
     * CategoryView.updateCategory is applied to the row's transaction, the overlay is animated
     * closed with onAnimate as its callback, which rebuilds the chart and the list, and the caller
     * is told to reload.
     */
    private View.OnClickListener mCategoryClickListener = v -> {
        if (v.getTag() != null && v.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
            mSelectedTxnholder = CategoryView.forNewTxnAdapterRecycler_TxnHolder(
                    this, (NewTxnAdapterRecycler.TxnHolder)v.getTag(), mSelectedTxnholder,
                    (View doneButton) -> {
                        mSelectedTxnholder = null;
                        View parent = (View) doneButton.getParent();
                        NewTxnAdapterRecycler.TxnHolder txnholder = (NewTxnAdapterRecycler.TxnHolder) parent.getTag();
                        CategoryView.updateCategory(this, txnholder.transaction, doneButton);
                        CategoryView.animateCategoryOverlay(txnholder.mCategoryScrollView,
                                txnholder.mParentLL, txnholder.catImg,
                                false, this::onAnimate);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("ReloadData");
                        setResultInfo(resultIntent, Activity.RESULT_OK);
                    }, this::onAnimate);
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.i(TAG, "---------- onStart-----------");
    }

    @Override
    protected void onActivityResult(int reqstCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult resultCode:" + resultCode+" reqstCode:"+reqstCode);
        // Only results from the transaction detail screen started with 4449 count. Among those,
        // only a RESULT_OK with the ReloadData action triggers a rebuild.
        if(reqstCode != 4449)
            return;
        if (resultCode != Activity.RESULT_OK)
            return;
        String action = data.getAction();

        if(TextUtils.equals(action, "ReloadData")) {
            setupMonthSpendView();
            refreshView();
            // The reload is also passed up to this screen's own caller, because totals it shows
            // may have changed.
            Intent intent = new Intent("ReloadData");
            setResultInfo(intent, Activity.RESULT_OK);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Saves the launch range rather than the bar-selected calendars, so after recreation the
        // list shows the launch range again.
        savedState.putLong("StartPoint",mStartPoint);
        savedState.putLong("EndPoint",mEndPoint);
        savedState.putString("Value",mCategory);
        savedState.putString("SubTitle",mLaunchSubTitle);
        savedState.putInt("AccountID",mAccountId);
        savedState.putString("TagValue", mTag);
    }

    /**
     * Stores the result instead of calling setResult at once. finish applies it, so the last call
     * before closing wins.
     */
    public void setResultInfo(Intent data,int code)
    {
        mResultCode = code;
        mResultIntent = data;
    }

    @Override
    public void finish() {
        // setResult must come before super.finish for the caller to receive the stored code and
        // intent.
        setResult(mResultCode,mResultIntent);
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate, so broadcasts no longer rebuild a destroyed
        // screen.
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        Log.i(TAG, "---------- onDestroy-----------");
    }

    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mWalnutReceiver : "+intent.getAction());

            // Marks the result as ReloadData and rebuilds both the chart and the list, since the
            // update may have changed any transaction or colour.
            if("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                mResultIntent = new Intent();
                mResultIntent.setAction("ReloadData");
                mResultCode = RESULT_OK;
                setupMonthSpendView();
                refreshView();
            }
        }
    };

    //BACKUP PROCESS
    private void enableBackup() {
        // Sums the pending transaction, statement, SMS and event backup counts. With nothing
        // pending and no photos waiting, the report is requested straight away; otherwise a dialog
        // offers to turn on backup.
        long totalTxnBackupCount = WalnutApp.getInstance().getDbHelper().getTransactionBackupCount(false);
        long totalBalBackupCount = WalnutApp.getInstance().getDbHelper().getStatementBackupCount(false);
        long totalSmsBackupCount = WalnutApp.getInstance().getDbHelper().getSmsBackupCount(false);
        long totalEvtBackupCount = WalnutApp.getInstance().getDbHelper().getEventBackupCount(false);
        long totalPendingCount = totalTxnBackupCount + totalBalBackupCount + totalSmsBackupCount + totalEvtBackupCount;
        int totalPhotoBackupCount = WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();

        Log.i(TAG, "pending " + totalPendingCount + " photoCnt " + totalPhotoBackupCount);

        View layout = LayoutInflater.from(this).inflate(R.layout.backup_dialog, null);
        final Button cancelButton = (Button) layout.findViewById(R.id.close_btn);
        final TextView backupTitle = (TextView) layout.findViewById(R.id.backup_title);
        final Button actionButton = (Button) layout.findViewById(R.id.action_btn);
        final ProgressBar backupProgressbar = (ProgressBar) layout.findViewById(R.id.backup_progress_bar);
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.photo_backup_chcekbox);
        final LinearLayout enablePhotoBackupLL = (LinearLayout) layout.findViewById(R.id.enable_photo_backup_ll);
        final LinearLayout actionLL = (LinearLayout) layout.findViewById(R.id.action_ll);

        // A missing preference counts as the first time. The title and button text differ between
        // the first-time and the disabled-backup states.
        boolean backupEnabledFirstTime = mSp.getBoolean(getResources().getString(R.string.backup_enable_first_time), true);
        if (backupEnabledFirstTime) {
            backupTitle.setText("Backup Pending");
            actionButton.setText("NEXT");
        } else {
            backupTitle.setText(getString(R.string.auto_backup_is_disabled));
            actionButton.setText("ENABLE");
        }

        backupTitle.setTextColor(getResources().getColor(R.color.red));
        actionLL.setVisibility(View.VISIBLE);
        // The photo checkbox row appears only when at least one transaction photo is waiting for
        // backup.
        if (totalPhotoBackupCount > 0) {
            enablePhotoBackupLL.setVisibility(View.VISIBLE);
        }

        // The checkbox starts from the backup_photos preference, and each change is written to the
        // pending_photo_backup_option key.
        String photoOption = mSp.getString(getString(R.string.backup_photos),getString(R.string.photos_option_no));
        if(photoOption.equalsIgnoreCase(getString(R.string.photos_option_yes))) checkBox.setChecked(true);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mSp.edit().putBoolean(getString(R.string.pending_photo_backup_option), isChecked).apply();
            }
        });

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.WalnutDialogTheme);

        builder.setView(layout);
        final AlertDialog mBackupDialog = builder.create();
        // Touching outside does not dismiss the dialog; only the close and action buttons do.
        mBackupDialog.setCanceledOnTouchOutside(false);

        if (totalPendingCount <= 0 && totalPhotoBackupCount <= 0) {
            emailReportAPI();
        } else {
            if (mBackupDialog != null) {
                mBackupDialog.show();
            }
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBackupDialog != null) {
                    mBackupDialog.dismiss();
                }
            }
        });

        // Enabling backup stores the report date range and any tag in preferences, turns on master
        // sync when it is off, and then sets up and requests a sync.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBackupDialog.dismiss();
                backupTitle.setText(getString(R.string.scanning_for_uploads));
                backupTitle.setTextColor(getResources().getColor(R.color.colorBlue));
                backupProgressbar.setVisibility(View.VISIBLE);
                actionLL.setVisibility(View.GONE);
                if(enablePhotoBackupLL.getVisibility() == View.VISIBLE) {
                    enablePhotoBackupLL.setVisibility(View.GONE);
                }
                mSp.edit().putBoolean(getString(R.string.backup_enabled), true).apply();
                mSp.edit().putBoolean(getResources().getString(R.string.backup_enable_first_time), true).apply();
                // Dates use the dd-MM-yyyy pattern and reflect the range currently listed,
                // including one picked from the chart.
                mSp.edit().putString(getString(R.string.backup_start_date), getReportDate(mStartCal)).apply();
                mSp.edit().putString(getString(R.string.backup_end_date), getReportDate(mEndCal)).apply();
                if(!TextUtils.isEmpty(mTag)) mSp.edit().putString(getString(R.string.backup_tag), mTag).apply();

                if (!ContentResolver.getMasterSyncAutomatically())
                    ContentResolver.setMasterSyncAutomatically(true);

                WalnutApp.setupSync(CategoryTxnListActivity.this);
                WalnutApp.requestSync(CategoryTxnListActivity.this);
            }
        });
    }

    /**
     * Requests a report for the listed range from EmailExpensesApi. Progress state 1 shows an
     * indefinite wait message. Status 0 replaces it with a confirmation naming the stored account
     * email, and status 1 shows the error string from the result bundle.
     */
    public void emailReportAPI() {
        // the first entry is always the placeholder header
        if(mSpends.size() <= 1) {
            Toast.makeText(this, "There are no transactions present", Toast.LENGTH_LONG).show();
            return;
        }
        Report report = new Report();
        report.setStartDate(getReportDate(mStartCal));
        report.setEndDate(getReportDate(mEndCal));
        EmailExpensesApi.generateReport(this, report, new EmailExpensesApi.OnCompleteListener() {
            @Override
            public void OnComplete(int status, Bundle data) {
                // Results that arrive after the screen starts finishing are dropped, so no
                // Snackbar is attached to a closing view.
                if(isFinishing()) {
                    return;
                }
                if (status == 0) {
                    WalnutApp.getInstance().sendAppStatsHit("ExportReport", "", 1);
                    String emailId = mSp.getString("Pref-AccountName", null);
                    String msg = getString(R.string.export_report_expenses_detail_email_on_its_way) + " " + emailId + " shortly. Please check your spam folder";
                    // Reuses a visible Snackbar, normally the wait message, by changing its text
                    // and duration instead of stacking a second one.
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.setText(msg);
                        mSnackbar.setDuration(2000);
                        mSnackbar.show();
                    } else {
                        mSnackbar = Snackbar.make(mSpendsRecycler, msg, 2000);
                        mSnackbar.show();
                    }
                }else if(status == 1) {
                    if(data != null) {
                        String reason = data.getString("ErrorString");
                        if (mSnackbar != null && mSnackbar.isShown()) {
                            mSnackbar.setText(reason);
                            mSnackbar.setDuration(Snackbar.LENGTH_LONG);
                            mSnackbar.show();
                        } else {
                            mSnackbar = Snackbar.make(mSpendsRecycler, reason, Snackbar.LENGTH_LONG);
                            mSnackbar.show();
                        }
                    }
                }

            }

            @Override
            public void OnProgress(int state) {
                if(state == 1) {
                    String msg = getString(R.string.please_wait_message);
                    mSnackbar = Snackbar.make(mSpendsRecycler, msg, Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.show();
                }
            }
        });
    }

    /**
     * Formats the calendar's time with the dd-MM-yyyy pattern; a calendar on the fifth day of the
     * second month gives 05-02 followed by the four-digit year.
     */
    private String getReportDate(Calendar cal) {
        return mDateformat.format(cal.getTime());
    }

    /**
     * Rebuilds the chart totals and the list after a category change, since the changed
     * transaction may leave this category or move between months' totals.
     */
    private void onAnimate() {
        setupMonthSpendView();
        refreshView();
    }
}
