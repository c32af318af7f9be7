package com.evdevio.walnut.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.ShareHelper;
import com.evdevio.walnut.app.views.summary.MerchantView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The daily or weekly spend summary that the summary notifications, the profile screen and the
 * main menu open: the total spent in the period, the month so far, the spend per category, and
 * cards for a new merchant, the most visited merchant and the biggest spend of the last 30 days.
 */
public class SummaryActivity extends AppCompatActivity {
    private static final String TAG = SummaryActivity.class.getSimpleName();

    private static final int WEEKLY_SUMMARY = 1;
    private static final int DAILY_SUMMARY = 2;

    private int mViewMode;
    private long mSummaryStartTime;
    private Calendar mStartCal;
    private Calendar mEndCal;

    private DBHelper mDbHelper;
    private SharedPreferences sp;
    private NumberFormat mNf;

    private TextView mPeriodTV, mTotalTV, mMonthTotalTV, mNoSpendsTV;
    private LinearLayout mCategoriesLL, mMerchantsLL;
    private View mCategoriesHeader, mMerchantsHeader;
    private LoadSummaryTask mLoadSummaryTask;

    /**
     * A weekly summary covers the week that contains weekStartTime, with the week start taken
     * from the remote config; 0 or less means the current week.
     */
    public static Intent launchIntentForWeeklySummary(Context context, long weekStartTime) {
        Intent intent = new Intent(context, SummaryActivity.class);
        intent.putExtra("summaryType", WEEKLY_SUMMARY);
        intent.putExtra("summaryStartTime", weekStartTime);
        return intent;
    }

    /**
     * A daily summary runs for one day from startTime; 0 or less means today.
     */
    public static Intent launchIntentForDailySummary(Context context, long startTime) {
        Intent intent = new Intent(context, SummaryActivity.class);
        intent.putExtra("summaryType", DAILY_SUMMARY);
        intent.putExtra("summaryStartTime", startTime);
        return intent;
    }

    /**
     * One merchant card: the merchant's name, its visits and spends over the counted range, and
     * its latest transaction, which carries the category and the rating.
     */
    public static class MerchantInfo {
        private String mMerchant;
        private int mVisitsCount;
        private double mTotalSpends;
        private Transaction mTxn;

        public MerchantInfo(String merchant, int visitsCount, double totalSpends, Transaction txn) {
            mMerchant = merchant;
            mVisitsCount = visitsCount;
            mTotalSpends = totalSpends;
            mTxn = txn;
        }

        public String getMerchant() {
            return mMerchant;
        }

        public int getVisitsCount() {
            return mVisitsCount;
        }

        public double getTotalSpends() {
            return mTotalSpends;
        }

        public Transaction getTxn() {
            return mTxn;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---------- onCreate -----------");
        setContentView(R.layout.activity_summary);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mDbHelper = WalnutApp.getInstance().getDbHelper();
        mNf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        int eventValue;
        if (savedInstanceState == null) {
            mViewMode = getIntent().getIntExtra("summaryType", WEEKLY_SUMMARY);
            mSummaryStartTime = getIntent().getLongExtra("summaryStartTime", 0L);
            eventValue = getIntent().getIntExtra("eventValue", -1);
        } else {
            mViewMode = savedInstanceState.getInt("summaryType", WEEKLY_SUMMARY);
            mSummaryStartTime = savedInstanceState.getLong("summaryStartTime", 0L);
            eventValue = -1;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mViewMode == DAILY_SUMMARY ? R.string.daily_summary_title : R.string.weekly_summary_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mPeriodTV = (TextView) findViewById(R.id.summary_period);
        mTotalTV = (TextView) findViewById(R.id.summary_total);
        mMonthTotalTV = (TextView) findViewById(R.id.summary_month_total);
        mNoSpendsTV = (TextView) findViewById(R.id.summary_no_spends);
        mCategoriesHeader = findViewById(R.id.summary_categories_header);
        mCategoriesLL = (LinearLayout) findViewById(R.id.summary_categories);
        mMerchantsHeader = findViewById(R.id.summary_merchants_header);
        mMerchantsLL = (LinearLayout) findViewById(R.id.summary_merchants);

        setupPeriod();

        // The summary notification is done with once its summary is open: 5015 is the daily one
        // and 5014 the weekly one.
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(mViewMode == DAILY_SUMMARY ? 5015 : 5014);

        loadSummary();

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
        if (eventValue != -1) {
            WalnutApp.getInstance().sendAppStatsHit(TAG, mViewMode == DAILY_SUMMARY ? "Daily" : "Weekly", eventValue);
        }
    }

    /**
     * A daily summary with a start time runs one day less a minute from it, as the notification
     * counts it; without one it is today. A weekly summary is the whole week containing the start.
     */
    private void setupPeriod() {
        mStartCal = Calendar.getInstance(Locale.US);
        mEndCal = Calendar.getInstance(Locale.US);
        if (mViewMode == DAILY_SUMMARY) {
            if (mSummaryStartTime > 0) {
                mStartCal.setTimeInMillis(mSummaryStartTime);
                mEndCal.setTimeInMillis(mSummaryStartTime);
                mEndCal.add(Calendar.DAY_OF_YEAR, 1);
                mEndCal.add(Calendar.MINUTE, -1);
                mEndCal.set(Calendar.SECOND, 59);
                mEndCal.set(Calendar.MILLISECOND, 999);
            } else {
                Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
                Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
            }
            mPeriodTV.setText(new SimpleDateFormat("EEEE, dd MMM", Locale.US).format(mStartCal.getTime()));
        } else {
            if (mSummaryStartTime > 0) {
                mStartCal.setTimeInMillis(mSummaryStartTime);
            }
            Util.DateTimeUtil.setStartOfWeekByRemoteConfig(sp, mStartCal);
            Util.DateTimeUtil.setTimeToBeginningOfWeek(mStartCal);
            Util.DateTimeUtil.setStartOfWeekByRemoteConfig(sp, mEndCal);
            mEndCal.setTimeInMillis(mStartCal.getTimeInMillis());
            Util.DateTimeUtil.setTimeToEndOfWeek(mEndCal);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.US);
            mPeriodTV.setText(sdf.format(mStartCal.getTime()) + " - " + sdf.format(mEndCal.getTime()));
        }
    }

    private void loadSummary() {
        mLoadSummaryTask = new LoadSummaryTask();
        mLoadSummaryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Result of one summary load.
     */
    private static class SummaryData {
        double totalSpend;
        double monthSpend;
        /**
         * Spend per category key, largest first.
         */
        final LinkedHashMap<String, Double> categoryTotals = new LinkedHashMap<>();
        MerchantInfo newMerchant;
        MerchantInfo favoriteMerchant;
        MerchantInfo biggestSpendMerchant;
    }

    /**
     * Reads the period's spends off the main thread. Only spends that count as expenses go into
     * the category and merchant figures.
     */
    private class LoadSummaryTask extends AsyncTask<Void, Void, SummaryData> {

        @Override
        protected SummaryData doInBackground(Void... params) {
            SummaryData data = new SummaryData();
            data.totalSpend = mDbHelper.getTotalSpends(mStartCal.getTime(), mEndCal.getTime());

            Calendar monthStart = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToBeginningOfMonth(monthStart);
            Calendar monthEnd = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToEndOfMonth(monthEnd);
            data.monthSpend = mDbHelper.getTotalSpends(monthStart.getTime(), monthEnd.getTime());

            ArrayList<ShortSms> txns = mDbHelper.getTransactions(null, Transaction.getAllSpendsTypes(), null,
                    mStartCal.getTime(), mEndCal.getTime(), false);
            HashMap<String, Double> categoryTotals = new HashMap<>();
            // The newest transaction of each merchant in the period, keyed by lower-case name.
            LinkedHashMap<String, Transaction> merchants = new LinkedHashMap<>();
            HashMap<String, Integer> periodVisits = new HashMap<>();
            for (ShortSms sms : txns) {
                Transaction txn = (Transaction) sms;
                if (txn.isNotAnExpense() || !txn.isExpenseAccount()) {
                    continue;
                }
                Double total = categoryTotals.get(txn.getTxnCategories());
                categoryTotals.put(txn.getTxnCategories(), (total == null ? 0 : total) + txn.getAmount());

                if (txn.hasPos() && Transaction.isMerchantCardType(txn.getTxnType())) {
                    String key = txn.getPlaceNameOrPos().toLowerCase(Locale.US);
                    if (!merchants.containsKey(key)) {
                        merchants.put(key, txn);
                    }
                    Integer visits = periodVisits.get(key);
                    periodVisits.put(key, (visits == null ? 0 : visits) + 1);
                }
            }

            ArrayList<Map.Entry<String, Double>> categories = new ArrayList<>(categoryTotals.entrySet());
            Collections.sort(categories, new Comparator<Map.Entry<String, Double>>() {
                @Override
                public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
                    return Double.compare(o2.getValue(), o1.getValue());
                }
            });
            for (Map.Entry<String, Double> entry : categories) {
                data.categoryTotals.put(entry.getKey(), entry.getValue());
            }

            Calendar last30Days = Calendar.getInstance();
            last30Days.add(Calendar.DAY_OF_YEAR, -30);
            Calendar now = Calendar.getInstance();
            int favoriteVisits = 1;
            double biggestSpend = 0;
            for (Map.Entry<String, Transaction> entry : merchants.entrySet()) {
                Transaction txn = entry.getValue();
                String merchant = txn.getPlaceNameOrPos();
                int allVisits = mDbHelper.getTransactions(null, Transaction.getAllSpendsTypes(), merchant, null, null, false).size();

                // First seen in this period: every visit so far falls in it.
                if (data.newMerchant == null && allVisits <= periodVisits.get(entry.getKey())) {
                    data.newMerchant = new MerchantInfo(merchant, allVisits, txn.getAmount(), txn);
                }
                if (allVisits > favoriteVisits) {
                    favoriteVisits = allVisits;
                    data.favoriteMerchant = new MerchantInfo(merchant, allVisits, 0, txn);
                }

                ArrayList<ShortSms> recent = mDbHelper.getTransactions(null, Transaction.getAllSpendsTypes(), merchant,
                        last30Days.getTime(), now.getTime(), false);
                double recentSpend = 0;
                for (ShortSms sms : recent) {
                    recentSpend += ((Transaction) sms).getAmount();
                }
                // The biggest spend counts only merchants visited at least 4 times in 30 days.
                if (recent.size() >= 4 && recentSpend > biggestSpend) {
                    biggestSpend = recentSpend;
                    data.biggestSpendMerchant = new MerchantInfo(merchant, recent.size(), recentSpend, txn);
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(SummaryData data) {
            if (isCancelled() || isFinishing()) {
                return;
            }
            showSummary(data);
        }
    }

    private void showSummary(SummaryData data) {
        mTotalTV.setText(mNf.format(Math.max(data.totalSpend, 0)));
        mMonthTotalTV.setText(getString(R.string.summary_month_total, mNf.format(Math.max(data.monthSpend, 0)),
                Util.DateTimeUtil.getMonthName(Calendar.getInstance())));

        mCategoriesLL.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Map.Entry<String, Double> entry : data.categoryTotals.entrySet()) {
            View row = inflater.inflate(R.layout.summary_category_row, mCategoriesLL, false);
            CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(this, entry.getKey());
            ((ImageView) row.findViewById(R.id.summary_category_icon)).setImageDrawable(categoryInfo.getNewDrawableFilled(this));
            ((TextView) row.findViewById(R.id.summary_category_name)).setText(categoryInfo.getCategoryName());
            ((TextView) row.findViewById(R.id.summary_category_amount)).setText(mNf.format(entry.getValue()));
            mCategoriesLL.addView(row);
        }
        mCategoriesHeader.setVisibility(data.categoryTotals.isEmpty() ? View.GONE : View.VISIBLE);
        mNoSpendsTV.setVisibility(data.categoryTotals.isEmpty() ? View.VISIBLE : View.GONE);

        // Each merchant gets one card only, with the first matching role: new, favourite, biggest.
        mMerchantsLL.removeAllViews();
        ArrayList<String> shown = new ArrayList<>();
        addMerchantCard(data.newMerchant, 2, shown);
        addMerchantCard(data.favoriteMerchant, 1, shown);
        addMerchantCard(data.biggestSpendMerchant, 3, shown);
        mMerchantsHeader.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void addMerchantCard(MerchantInfo info, int merchantKey, ArrayList<String> shown) {
        if (info == null || shown.contains(info.getMerchant().toLowerCase(Locale.US))) {
            return;
        }
        shown.add(info.getMerchant().toLowerCase(Locale.US));
        MerchantView merchantView = new MerchantView(this, info, TAG, mMerchantClickListener);
        merchantView.setShareClickListener(mShareClickListener);
        mMerchantsLL.addView(merchantView.getMerchantCard(merchantKey));
    }

    /**
     * The card and its button carry the MerchantInfo as their tag.
     */
    private View.OnClickListener mMerchantClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof MerchantInfo) {
                MerchantInfo info = (MerchantInfo) v.getTag();
                startActivity(MerchantTxnListActivity.launchIntent(SummaryActivity.this, 0, -1, info.getMerchant()));
            }
        }
    };

    /**
     * Shares a picture of the rated merchant's card.
     */
    private View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof MerchantInfo)) {
                return;
            }
            MerchantInfo info = (MerchantInfo) v.getTag();
            View card = (View) v.getParent();
            while (card.getParent() instanceof View && card.getParent() != mMerchantsLL) {
                card = (View) card.getParent();
            }
            if (card.getWidth() <= 0 || card.getHeight() <= 0) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
            card.draw(new Canvas(bitmap));
            String text = getString(R.string.summary_share_merchant, Util.toCamelCase(info.getMerchant()));
            new ShareHelper(SummaryActivity.this, getString(R.string.share_app_title, getString(R.string.app_name)),
                    bitmap, text, text, text, null).share();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("summaryType", mViewMode);
        outState.putLong("summaryStartTime", mSummaryStartTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadSummaryTask != null) {
            mLoadSummaryTask.cancel(true);
        }
    }
}
