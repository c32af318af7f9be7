package com.evdevio.walnut.app;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.evdevio.walnut.app.adapters.TxnAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.views.GraphValueFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks
{
    private static final String TAG = SpendViewActivity.class.getSimpleName();

    private Typeface mTypeFace;

    private int mParallaxHeight;
    private int mColor;
    private ArrayList<View> mViews;

    private TxnAdapterRecycler mTxnAdapter;

    private TextView mNoTransactionMsg;
    private LinearLayout mSpendGraphContainer, mMerchantView;
    private ViewPager mSpendPager;
    private BarChart monthSpendChart;
    private HorizontalBarChart mMerchantBarChart;
    private PieChart mPieChart;

    private ArrayList<ShortSms> mTxnList;
    private RecyclerView tListView;
    private MenuItem mStickyPinMi;
    private FloatingActionButton mAddTxnFAB;
    private int mLastBarSelectedIndex;
    private View mTopView, mToolbarShadow, mGraphShadow;

    private HashMap<String, SpendBarData> mSpendMap;

    private long mStartPoint;
    private boolean mIsJumpRequired;
    private int mScrollToPosition = 0;
    private String mAction;
    private NumberFormat mNf;
    private Account mAccount;

    /**
     * Sets up the merchant chart as a fixed display: zoom, drag highlight and both Y axes are off,
     * and only the X-axis labels (the merchant names) are drawn.
     */
    private void setDefaultHorizontalBarChartParam(HorizontalBarChart horizontalBarChart)
    {
        horizontalBarChart.setDrawBarShadow(false);
        horizontalBarChart.setScaleEnabled(false);
        horizontalBarChart.setPinchZoom(false);
        horizontalBarChart.setDoubleTapToZoomEnabled(false);
        horizontalBarChart.setHighlightPerDragEnabled(false);
        horizontalBarChart.setDrawGridBackground(false);
        // Values are drawn inside the white bars. The merchant chart colours them with mColor so
        // they stay readable.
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

    private PieChart getCategoryPieChartView()
    {
        // The chart starts fully transparent. animateChart fades it in once it becomes the first
        // pager page.
        PieChart mPieChart = new PieChart(this);
        mPieChart.animate().alpha(0f).setDuration(0);

        mPieChart.setClickable(false);
        // addToViewPager reads this tag as a Boolean "already animated" flag. Every view passed
        // there needs a Boolean tag, or the unboxing cast fails.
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

    private void setupAddTxnFab()
    {
        // Account types 0 and 7 get the plain add icon. All other types get a white button with
        // the wallet icon tinted in mColor.
        if (mAccount.getType() == 0 || mAccount.getType() == 7)
            mAddTxnFAB.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_txn_white_24dp));
        else
        {
            mAddTxnFAB.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            Drawable unwrappedDrawable = getResources().getDrawable(R.drawable.ic_account_balance_wallet_white_24dp);
            Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
            // mutate() keeps the tint off other users of the same drawable resource, since
            // drawables loaded from one resource share state.
            DrawableCompat.setTint(wrappedDrawable.mutate(), mColor);
            mAddTxnFAB.setImageDrawable(wrappedDrawable);
        }
        mAddTxnFAB.setVisibility(allowToAddTxn() ? View.VISIBLE : View.GONE);
    }

    private void setupTransactionListView(ArrayList<ShortSms> newTxnList)
    {
        Log.d(TAG, "Setting up txn list view");
        mTxnList.clear();
        mTxnList.addAll(newTxnList);
        mTxnAdapter.notifyDataSetChanged();
        // With no transactions and no account info view, every pager page is dropped, not just the
        // list.
        if ((newTxnList == null || newTxnList.size() <= 0) && !shouldShowAccountInfoView())
        {
            mNoTransactionMsg.setVisibility(View.VISIBLE);
            mViews.clear();
            mSpendPager.getAdapter().notifyDataSetChanged();
        }
        else mNoTransactionMsg.setVisibility(View.GONE);

        // A start point of 0 means no jump was requested.
        if (mStartPoint != 0)
            scrollListToStartpoint();
    }

    private void setupCategoryGraph(HashMap<String, Double> posSpendMap)
    {
        // Any error views left from a previous call are cleared before the chart is rebuilt.
        mPieChart.removeAllViews();
        if (posSpendMap != null && posSpendMap.size() != 0)
        {
            ArrayList<Entry> sliceEntries = new ArrayList<>();
            ArrayList<String> sliceValue = new ArrayList<>();
            ArrayList<String> legendLabels = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();

            // Pie Entries
            List<Map.Entry<String, Double>> list = Util.HashMapUtil.sortByValues(posSpendMap, false);
            // Only the first 10 entries of the sorted list are charted.
            int topCount = list.size() > 10 ? 10 : list.size();

            list = list.subList(0, topCount);

            // The total covers the same kept entries, so each legend percentage is a slice's share
            // of it. For example, 300 and 100 give a total of 400, shown as 75 and 25 percent.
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
                // Non-positive spends get no slice. The x index comes from sliceEntries.size(), so
                // indices stay contiguous when entries are skipped.
                if (spendVal <= 0.0f)
                    continue;
                sliceValue.add(mNf.format(Math.round(spendVal)));
                String categoryName = WalnutApp.getCategoryName(this, entry.getKey());
                // Names longer than 15 characters are cut to their first 14.
                if (categoryName.length() > 15)
                    categoryName = categoryName.substring(0, 14);
                legendLabels.add(categoryName + " " + perFormatter.getFormattedValue(100.0f * (spendVal / mSpendTotal)));
                sliceEntries.add(new Entry((float)Math.round(spendVal), sliceEntries.size(), entry.getKey()));

                // color
                int catColor = WalnutResourceFactory.getCategoryColor(this, entry.getKey());
                // colors feeds both the legend and the data set. It must stay in the same order as
                // sliceEntries and legendLabels.
                colors.add(CategoryInfo.getCategoryPieColor(this, catColor));
            }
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
            // Slice values are drawn in a transparent colour, so only the legend text shows
            // amounts.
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

    private void setupMerchantBarChartView(HashMap<String, Double> posMerchantSpendMap, HashMap<String, Integer> posMerchantSpendCountMap)
    {
        if (posMerchantSpendMap != null && posMerchantSpendMap.size() != 0)
        {
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<BarEntry> yVals = new ArrayList<>();
            List<Map.Entry<String, Double>> list = Util.HashMapUtil.sortByValues(posMerchantSpendMap, false);
            // Only the first 5 merchants are kept. Reversing them puts the first sorted entry at
            // the highest x index.
            int topCount = list.size() > 5 ? 5 : list.size();
            list = list.subList(0, topCount);
            Collections.reverse(list);
            for (Map.Entry<String, Double> entry : list)
            {
                float spendVal = (float)entry.getValue().doubleValue();
                if (spendVal <= 0.0f)
                    continue;
                yVals.add(new BarEntry(spendVal, yVals.size(), entry.getKey()));
                // A merchant missing from the count map is labelled "(null)".
                Integer count = posMerchantSpendCountMap.get(entry.getKey());
                String merchantLabel = entry.getKey();
                if (merchantLabel.length() > 18)
                    merchantLabel = getString(R.string.merchant_bar_label, merchantLabel.substring(0, 18));
                merchantLabel = merchantLabel + " (" + count + ")  ";
                xVals.add(Util.toCamelCase(merchantLabel));
            }
            // If every kept merchant had a non-positive spend, the chart is removed just as for an
            // empty map.
            if (yVals.size() == 0)
            {
                mMerchantBarChart.clear();
                removeFromViewPager(mMerchantView);
            }
            else
            {
                // Extra bottom space grows with each missing bar out of five, so fewer bars don't
                // stretch over the whole chart. For example, 3 bars give 25 × 2 = 50.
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
        addIntoPager(view, viewType);

        // Only the first pager page animates, and only once per view.
        boolean animated = (Boolean) view.getTag();
        // Animate if first graph is being displayed
        if (mViews.indexOf(view) == 0 && !animated)
        {
            // While the account info view should be shown, only that view may trigger the first
            // animation. The tag stays false here, so the chart can still animate later.
            if (shouldShowAccountInfoView() && viewType != Constants.ViewType.ACCOUNT_INFO)
                return;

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
                                // The listener removes itself on the first layout pass, so
                                // animateChart runs exactly once per registration.
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            else
                            {
                                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            animateChart(view);
                        }
                    });
            // The flag is set at registration, before layout fires, so repeated calls don't add
            // more listeners.
            view.setTag(true);
        }
    }

    private void removeFromViewPager(View view)
    {
        // Removing a view that isn't in the list changes nothing, but the adapter is still
        // notified.
        mViews.remove(view);
        mSpendPager.getAdapter().notifyDataSetChanged();
    }

    private void animateChart(View view)
    {
        Constants.ViewType viewType = getViewType(view);
        if (viewType == Constants.ViewType.MONTH_GRAPH)
            monthSpendChart.animateY(Constants.BAR_GRAPH_ANIM_DURATION, Constants.EasingOptionBar);
        else if (viewType == Constants.ViewType.CATEGORY_CHART)
            mPieChart.animateY(Constants.PIE_CHART_ANIM_DURATION, Constants.EasingOptionPie);
        else if (viewType == Constants.ViewType.MERCHANT_GRAPH)
            mMerchantBarChart.animateY(Constants.HORIZONTAL_BAR_CHART_ANIM_DURATION, Constants.EasingOptionBar);
        // This runs for every view type, NONE included: the view is faded in over 100 ms and made
        // clickable.
        view.animate().alpha(1.0f).setDuration(100);
        view.setVisibility(View.VISIBLE);
        view.setClickable(true);
    }

    private Constants.ViewType getViewType(View view)
    {
        Constants.ViewType viewType = Constants.ViewType.NONE;
        // Views are matched against the three chart fields. Any other view maps to NONE.
        if (view.equals(mSpendGraphContainer))  viewType = Constants.ViewType.MONTH_GRAPH;
        else if (view.equals(mPieChart))        viewType = Constants.ViewType.CATEGORY_CHART;
        else if (view.equals(mMerchantView))    viewType = Constants.ViewType.MERCHANT_GRAPH;
        return viewType;
    }

    private String getKeyFromKeyAndCalendarInstance(String key, Calendar month)
    {
        return  key + "-" + month.get(Calendar.YEAR) ;
    }

    public String getKeyFromCalendarInstance(Calendar calendar)
    {
        // The work is done on a copy, so the caller's calendar is left unchanged.
        Calendar cal = Calendar.getInstance();
        cal.setTime(calendar.getTime());
        String key;
        // Type 3 accounts are keyed by bill cycle, not calendar month. With bill-cycle day 10, the
        // 5th of March gives 10Feb-9Mar and the 15th of March gives 10Mar-9Apr (English month
        // names). Names follow the default locale, so keys only match ones built in the same
        // locale.
        if (mAccount.getType() == 3)
        {
            String monthNameSt, monthNameEnd;
            int dayOfMonthStart, dayOfMonthEnd;
            // Before the bill-cycle day, the date belongs to the cycle that began last month.
            // Calendar is lenient by default, so a bill-cycle day past the month's length rolls
            // into the next month.
            if (cal.get(Calendar.DAY_OF_MONTH) < mAccount.getBillCycleDay())
            {
                // End Date
                cal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());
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
     * Clamps value to [min, max]: getFloat(1.5f, 0f, 1f) is 1. If min exceeds max, max is
     * returned.
     */
    public static float getFloat(final float value, final float min, final float max)
    {
        return Math.min(max, Math.max(min, value));
    }

    private void scrollListToStartpoint()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mStartPoint);

        // For non-type-3 accounts the target moves to the end of the day (week or day selection)
        // or the end of the month. The scan below then stops at the first transaction dated before
        // that moment.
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
            // If no transaction is earlier, the index ends at the list size.
            for (mScrollToPosition = 0; mScrollToPosition < mTxnList.size(); mScrollToPosition++)
            {
                Transaction txn = (Transaction) mTxnList.get(mScrollToPosition);
                if (txn.getTxnDate().before(cal.getTime()))
                    break;
            }

            // The position is shifted by one. A result of 1 means the first transaction matched,
            // which hides the graph shadow.
            mScrollToPosition += 1;
            float yOffset = mParallaxHeight + mTopView.getTranslationY();
            // When the top view is translated past the parallax height, the offset is clamped to
            // 0.
            if (yOffset < 0)
                yOffset = 0;
            ((LinearLayoutManager) tListView.getLayoutManager()).scrollToPositionWithOffset(mScrollToPosition, (int)yOffset);
            AnimateShadowOnScroll(mGraphShadow, (mScrollToPosition == 1) ? 0f : 1f);

            // Moving back one day makes a start point on the bill-cycle day map to the cycle that
            // ends the day before.
            if (mAccount.getType() == 3)
                cal.add(Calendar.DATE, -1);
            mScrollToPosition = 0;
            String key = getKeyFromCalendarInstance(cal);
            int index = -1;
            // The month chart's tag holds its SpendBarData list. A key with no matching bar leaves
            // the previous selection in place.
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

            // The jump runs once. Later calls only re-highlight the last selected bar.
            mIsJumpRequired = false;
        }
        monthSpendChart.highlightValue(mLastBarSelectedIndex, 0);
    }

    private void setupStickyPin(boolean isSticky)
    {
        if (isFinishing()) return;
        // The menu item is null until the options menu has been created.
        if (mStickyPinMi != null)
        {
            mStickyPinMi.setIcon(isSticky ? R.drawable.ic_lock_white_24dp : R.drawable.ic_lock_outline_white_24dp);
            mStickyPinMi.setTitle(getResources().getString(isSticky ? R.string.stickyMenuContentDescTBU : R.string.stickyMenuContentDesc));
        }
        if (isSticky)
        {
            // Pinning resets the collapsed header and hides the toolbar shadow.
            mTopView.setTranslationY(0f);
            mToolbarShadow.animate().alpha(0f);
        }
    }

}
