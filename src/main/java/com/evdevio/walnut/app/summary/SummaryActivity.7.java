package com.evdevio.walnut.app.summary;

import layoutlisteners.DailyChartLayoutListener;
import layoutlisteners.WeeklyChartLayoutListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import summarycards.SummaryCardHelper;
import summarycards.SummaryStats;

import logging.AppLogger;
import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.api.MerchantSearch;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.pfm.TxnListActivity;
import com.evdevio.walnut.app.pfm.reminder.reminderviewscreen.ReminderViewActivity;
import com.evdevio.walnut.app.utility.AppUtils.CalendarHelper;
import com.evdevio.walnut.app.utility.NumberFormatUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.maps.MapView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows total spend from startCalendar to endCalendar, with a bar chart of daily amounts in either
 * weekly or daily mode.
 */
public class SummaryActivity extends AppCompatActivity implements
    MerchantSearch.MerchantSearchCallback, DialogInterface.OnCancelListener {

  private static final String LOG_TAG = "SummaryActivity";

  private static final int WEEKLY_VIEW = 1;

  public CardView card1, card2;
  public androidx.appcompat.app.d_2 dialog;

  public WalnutDatabase database;

  public Toolbar toolbar;
  public MapView mapView;
  public CardView budgetCard;

  public LinearLayout chartContainer;
  public BarChart barChart;

  public TextView categoryCountText, categoryNameText;
  public TextView merchantNameText, merchantCountText;
  public LinearLayout merchantDetailsLayout;
  public LinearLayout contentLayout;
  public TextView emptyStateText;
  public ImageView addCashExpenseArrow;
  public SharedPreferences prefs;

  public NumberFormat currencyFormat;
  public NumberFormat amountFormat;

  public MerchantTxnAdapter merchantTxnAdapter;
  public SummaryCardHelper summaryCardHelper;

  public ImageView headerImageView;


  public long summaryStartTime;
  public String summaryTitle;
  public View backgroundView;
  public Calendar startCalendar;
  public Calendar endCalendar;
  public int viewMode = WEEKLY_VIEW;
  public int pendingCount = 0;
  public SummaryStats alertSection;

  // Opens the reminders screen.
  public final View.OnClickListener reminderClickListener = new View.OnClickListener() {
    @Override
    public final void onClick(final View v) {
      ComponentActivity activity = SummaryActivity.this;
      // Started for a result, so the outcome returns under this request code.
      activity.startActivityForResult(new Intent(activity, ReminderViewActivity.class), 4476);
    }
  };

  public static final class CategoryTotal {

    public String merchantName;
    public double amount;
    public int count;
    public String category;
    public Transaction transaction;

    public CategoryTotal() {}

    public CategoryTotal(String merchantName, double amount, int count, String category, Transaction transaction) {
      this.merchantName = merchantName;
      this.amount = amount;
      this.count = count;
      this.category = category;
      this.transaction = transaction;
    }
  }

  public final class CategorySummary {
    public final String category;
    public final double minValue;
    public final double averageValue;
    public final double previousAmount;

    /**
     * The arguments come in the order min, previous, average, which is not the order the fields
     * are declared in.
     */
    public CategorySummary(String category, double min, double previousValue, double averageValue) {
      this.category = category;
      this.minValue = min;
      this.averageValue = averageValue;
      this.previousAmount = previousValue;
    }
  }

  /**
   * All chart, header and database work happens in onPreExecute, on the main thread.
   * doInBackground returns null, so onPostExecute receives no SummaryData.
   */
  public final class LoadSummaryTask extends AsyncTask<Void, Void, SummaryData> {

    public Date endDate = null;
    public final SummaryData summaryData = new SummaryData();

    @Override
    public final void onPreExecute() {
      super.onPreExecute();

      // Any viewMode other than WEEKLY_VIEW takes the daily branch below.
      if (viewMode == WEEKLY_VIEW) {
        ArrayList<SpendBarData> spenddata = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList c = new ArrayList<>();

        Calendar dayStart = Calendar.getInstance();
        Calendar dayEnd = Calendar.getInstance();

        dayEnd.setTime(endCalendar.getTime());
        CalendarHelper.truncateToDay(dayEnd);

        dayStart.setTime(startCalendar.getTime());

        Calendar monthStart = Calendar.getInstance();
        CalendarHelper.startOfMonth(monthStart);

        Calendar monthEnd = Calendar.getInstance();
        CalendarHelper.endOfMonth(monthEnd);
        AppLogger.log(LOG_TAG, "monthStart "+  monthStart.getTime() + "monthEnd"+monthEnd.getTime());
        emptyStateText.setVisibility(View.GONE);

        double currentTotal = database.getExpenseTotal(null, Transaction.getAllExpenseTypes(), dayStart.getTime(), dayEnd.getTime());

        // Last week ends at the end of the day before startCalendar. Its start is the beginning of
        // that day's week. The first day of the week comes from prefs, and it is applied before
        // startOfWeek so the boundary follows the user's setting.
        Calendar lastWeekEnd = Calendar.getInstance(Locale.US);
        CalendarHelper.applyFirstDayOfWeek(prefs, lastWeekEnd);
        lastWeekEnd.setTime(startCalendar.getTime());
        lastWeekEnd.add(Calendar.DAY_OF_YEAR, -1);
        CalendarHelper.endOfDay(lastWeekEnd);

        Calendar lastWeekStart = Calendar.getInstance(Locale.US);
        CalendarHelper.applyFirstDayOfWeek(prefs, lastWeekStart);
        lastWeekStart.setTime(lastWeekEnd.getTime());
        CalendarHelper.startOfWeek(lastWeekStart);

        Calendar todayCalendar = Calendar.getInstance(Locale.US);
        CalendarHelper.applyFirstDayOfWeek(prefs, todayCalendar);

        //compare lastweek total and current total
        AppLogger.log(LOG_TAG, "setupWeeklySpendChart last week " + lastWeekStart.getTime() + " " + lastWeekEnd.getTime());

        AppLogger.log(LOG_TAG, "dayStart begins" + dayStart.getTime() + " weekEnd:" + dayEnd.getTime());
        double[] amountsSpent = database.getDailySpends(dayStart, dayEnd);
        int i = 0;
        ArrayList<Integer> colors = new ArrayList<>();
        // Runs at least seven times, and longer while dayStart is before dayEnd, so the chart
        // always has at least seven bars. Days with no entry in amountsSpent (null array, or index
        // past its end) are drawn as zero.
        while (dayStart.before(dayEnd) ||  i < 7) {
          CalendarHelper.clearTime(dayStart);
          Calendar weekStart = Calendar.getInstance();
          weekStart.setTime(dayStart.getTime());
          CalendarHelper.truncateToDay(weekStart);

          SpendBarData spendBarData = new SpendBarData();
          spendBarData.amount = (amountsSpent != null && i < amountsSpent.length)? amountsSpent[i] : 0f;

          spendBarData.key = dayStart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
          spendBarData.millis = dayStart.getTimeInMillis();

          labels.add(spendBarData.key);

          // Negative amounts are drawn as empty bars.
          float value = spendBarData.amount < 0 ? 0f : (float) spendBarData.amount;
          jf.h_2 chartEntry = new jf.c_2(i++, value);

          // Days after the current moment get the disabled colour. colors is kept in step with
          // labels for the x axis.
          if (dayStart.after(todayCalendar)){
            colors.add(getResources().getColor(R.color.summary_bar_disable_color));
            chartEntry.b = getResources().getColor(R.color.summary_bar_disable_color);
          } else{
            colors.add(getResources().getColor(R.color.summary_bar_enable_color));
            chartEntry.b = getResources().getColor(R.color.summary_bar_enable_color);
          }

          c.add(chartEntry);
          spenddata.add(spendBarData);

          dayStart.add(Calendar.DATE, 1);
        }
        pf.a_2 formatter = new pf.a_2(currencyFormat);
        jf.b_2 d = new jf.b_2(c);
        d.s = getResources().getColor(R.color.summary_weekly_bg_light_color);
        d.e(getResources().getColor(R.color.summary_weekly_bg_light_color));
        d.k(55.0F);
        ArrayList<jf.b_2> sets = new ArrayList<>();
        sets.add(d);
        barChart.getXAxis().p = colors;

        jf.f_2<jf.b_2> data = new jf.a_2(SummaryActivity.this, labels, sets);
        data.f(formatter);

        // The tag list is indexed by the same counter i used as each entry's x value.
        // BarChartSelectionListener looks up the tapped day by that index, so both lists must be
        // built in the same order.
        barChart.setTag(spenddata);
        barChart.setData(data);

        data.h(14f);
        barChart.setDrawBarShadow(false);

        barChart.u();
        barChart.s(barChart.getXValCount());

        categoryCountText.setText(amountFormat.format(currentTotal));

        merchantNameText.setText(summaryTitle);
        double lastWeekTotal = database.getExpenseTotal(null, Transaction.getAllExpenseTypes(), lastWeekStart.getTime(), lastWeekEnd.getTime());
        AppLogger.log(LOG_TAG, "setupWeeklySpendChart lastWeekTotal:" + lastWeekTotal + " currentTotal:" + currentTotal);

        budgetCard.setVisibility(View.VISIBLE);

        chartContainer.setVisibility(View.VISIBLE);

        // The container is cleared first so the same chart view is not added to it twice.
        chartContainer.removeAllViews();
        chartContainer.addView(barChart);
        // Only when there is spend is the chart set GONE and WeeklyChartLayoutListener registered
        // on its view tree. Otherwise the chart stays visible.
        if (currentTotal > 0) {

          headerImageView.setImageResource(R.drawable.summaryillustration_grocery);

          backgroundView.setBackgroundResource(R.drawable.building_background);
          toolbar.setBackgroundColor(c3.a_2.b(SummaryActivity.this, R.color.light_blue));

          barChart.setVisibility(View.GONE);
          barChart.getViewTreeObserver().addOnGlobalLayoutListener(new WeeklyChartLayoutListener(SummaryActivity.this));
        } else{

          headerImageView.setImageResource(R.drawable.summaryillustration_monk);
          backgroundView.setBackgroundResource(R.drawable.sky_background);
          toolbar.setBackgroundColor(c3.a_2.b(SummaryActivity.this, R.color.light_orange));
        }
        // With no spend last week there is nothing to divide by, so the comparison is hidden.
        if (lastWeekTotal > 0) {
          // Relative change against last week. For example, last week 200 and this week 250 gives
          // 0.25, shown as 25% with the up arrow. Anything that rounds to 0% hides both the arrow
          // and the text.
          double perc = ((currentTotal- lastWeekTotal)/ lastWeekTotal);
          if (Math.round(perc * 100) == 0) {
            addCashExpenseArrow.setVisibility(View.GONE);
            categoryNameText.setVisibility(View.GONE);
          } else {
            // At 1000% or more, a fixed label is shown instead of the formatted percentage.
            if (perc*100 < 1000) {
              categoryNameText.setText(NumberFormatUtils.getPercentFormat().format(Math.abs(perc)));
            } else  if (perc > 0) {
              categoryNameText.setText("> 1000% ");
            } else{
              categoryNameText.setText("< 1000% ");
            }

            // A change of zero or more shows the up arrow.
            if (perc >= 0) {
              addCashExpenseArrow.setImageResource(R.drawable.ic_arrow_up);
            } else {
              addCashExpenseArrow.setImageResource(R.drawable.ic_arrow_down);
            }
            addCashExpenseArrow.setVisibility(View.VISIBLE);
            categoryNameText.setVisibility(View.VISIBLE);
          }

        } else {
          addCashExpenseArrow.setVisibility(View.GONE);
          categoryNameText.setVisibility(View.GONE);
        }

      } else {
        Calendar monthStart = Calendar.getInstance();
        CalendarHelper.startOfMonth(monthStart);

        Calendar monthEnd = Calendar.getInstance();
        CalendarHelper.endOfMonth(monthEnd);
        emptyStateText.setVisibility(View.GONE);

        double categoryCount = database.getExpenseTotal(null, Transaction.getAllExpenseTypes(), startCalendar.getTime(), endCalendar.getTime());

        categoryCountText.setText(amountFormat.format(categoryCount));

        if (categoryCount > 0) {
          budgetCard.setVisibility(View.VISIBLE);
          headerImageView.setImageResource(R.drawable.summaryillustration_grocery);
          backgroundView.setBackgroundResource(R.drawable.building_background);
          toolbar.setBackgroundColor(c3.a_2.b(SummaryActivity.this, R.color.light_blue));
        } else {
          headerImageView.setImageResource(R.drawable.summaryillustration_monk);
          backgroundView.setBackgroundResource(R.drawable.sky_background);
          toolbar.setBackgroundColor(c3.a_2.b(SummaryActivity.this, R.color.light_orange));
        }

        ArrayList<SpendBarData> barchartdata = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList c = new ArrayList<>();

        Calendar weeklyEndCalendar = Calendar.getInstance(Locale.US);
        CalendarHelper.applyFirstDayOfWeek(prefs, weeklyEndCalendar);
        weeklyEndCalendar.setTime(endCalendar.getTime());
        CalendarHelper.endOfDay(weeklyEndCalendar);

        Calendar weeklyStartCalendar = Calendar.getInstance(Locale.US);
        CalendarHelper.applyFirstDayOfWeek(prefs, weeklyStartCalendar);
        // The daily chart covers the week containing endCalendar, from the start of that week to
        // the end of endCalendar's day.
        weeklyStartCalendar.setTime(endCalendar.getTime());
        CalendarHelper.startOfWeek(weeklyStartCalendar);

        Calendar todayCalendar = Calendar.getInstance(Locale.US);
        CalendarHelper.applyFirstDayOfWeek(prefs, todayCalendar);

        AppLogger.log(LOG_TAG, "dayStart begins" + weeklyStartCalendar.getTime() + " weekEnd:" + weeklyEndCalendar.getTime());
        double[] amountsSpent = database.getDailySpends(weeklyStartCalendar, weeklyEndCalendar);
        int i = 0;
        float total = 0;
        ArrayList<Integer> colors = new ArrayList<>();
        // As in the weekly chart, at least seven bars are built and missing amounts count as zero.
        while(weeklyStartCalendar.before(weeklyEndCalendar) ||  i < 7) {
          CalendarHelper.clearTime(weeklyStartCalendar);
          Calendar weekStart = Calendar.getInstance();
          weekStart.setTime(weeklyStartCalendar.getTime());
          CalendarHelper.truncateToDay(weekStart);

          SpendBarData spendBarData = new SpendBarData();
          spendBarData.amount = (amountsSpent != null && i < amountsSpent.length)? amountsSpent[i] : 0f;

          spendBarData.key = weeklyStartCalendar.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.SHORT, Locale.US);
          spendBarData.millis = weeklyStartCalendar.getTimeInMillis();

          labels.add(spendBarData.key);


          float value = spendBarData.amount < 0 ? 0f : (float) spendBarData.amount;
          // Sums the clamped bar values, so negative amounts never add to the total.
          total +=value;
          jf.h_2 chartEntry = new jf.c_2(i++, value);

          if (weeklyStartCalendar.after(todayCalendar)){
            colors.add(getResources().getColor(R.color.summary_bar_disable_color));
            chartEntry.b = getResources().getColor(R.color.summary_bar_disable_color);
          } else{
            colors.add(getResources().getColor(R.color.summary_bar_enable_color));
            chartEntry.b = getResources().getColor(R.color.summary_bar_enable_color);
          }

          c.add(chartEntry);
          barchartdata.add(spendBarData);

          weeklyStartCalendar.add(Calendar.DATE, 1);
        }
        pf.a_2 formatter = new pf.a_2(currencyFormat);
        jf.b_2 d = new jf.b_2(c);
        d.s = getResources().getColor(R.color.summary_daily_bg_light_color);
        d.e(getResources().getColor(R.color.summary_daily_bg_light_color));
        d.k(55.0F);
        ArrayList<jf.b_2> sets = new ArrayList<>();
        sets.add(d);
        barChart.getXAxis().p = colors;

        jf.f_2<jf.b_2> data = new jf.a_2(SummaryActivity.this, labels, sets);
        data.f(formatter);


        barChart.setTag(barchartdata);
        barChart.setData(data);

        data.h(14f);
        barChart.setDrawBarShadow(false);

        barChart.u();
        barChart.s(barChart.getXValCount());
        chartContainer.setVisibility(View.VISIBLE);
        chartContainer.removeAllViews();
        chartContainer.addView(barChart);
        // The chart is hidden and DailyChartLayoutListener registered only when the week has some
        // spend.
        if (total > 0) {
          barChart.setVisibility(View.GONE);
          barChart.getViewTreeObserver().addOnGlobalLayoutListener(new DailyChartLayoutListener(SummaryActivity.this));
        }
        String budgetPreviewText = "";
        // A start time of 9:30 gives "since 9:30 AM yesterday". 9:00 drops the minutes and gives
        // "since 9 AM yesterday". The format uses the default locale.
        if (summaryStartTime > 0) {
          budgetPreviewText = "since " + (startCalendar.get(Calendar.MINUTE) > 0 ? new SimpleDateFormat("h:mm a") : new SimpleDateFormat("h a")).format(startCalendar.getTime()) + " yesterday";

        }
        merchantNameText.setText(summaryTitle);
        // The line is shown only when a start time exists and the stored preference is not 5. A
        // missing preference reads as -1, so the line is shown. If it is skipped, the text view
        // keeps its current visibility.
        if (!TextUtils.isEmpty(budgetPreviewText) && prefs.getLong("Pref-SummaryStatRemoteConfig", -1) != 5) {
          merchantCountText.setText(budgetPreviewText);
          merchantCountText.setVisibility(View.VISIBLE);
        }

      }
      // Runs after either branch has filled in the header and chart.
      refreshBudgetProgress();
    }

    @Override
    protected SummaryData doInBackground(Void... voids) {
      return null;
    }

  }


  public final class BarChartSelectionListener implements mf.d_2 {
    @Override
    public final void b(jf.h_2 e, of.c_2 h) {
      ArrayList<SpendBarData> spbh = (ArrayList<SpendBarData>) barChart.getTag();
      if (barChart != null) barChart.u();
      // e.d is the x index given to the entry when the chart was built; it points to the
      // SpendBarData at that position in the tag list.
      SpendBarData spbd = spbh.get(e.d);
      if (spbd != null) {
        Calendar endcalendar = Calendar.getInstance();
        endcalendar.setTimeInMillis(spbd.millis);
        CalendarHelper.truncateToDay(endcalendar);
        String categoryName = CalendarHelper.formatDate(spbd.millis, false);
        Intent i = TxnListActivity.createIntent(SummaryActivity.this, spbd.millis, endcalendar.getTimeInMillis(), "All Transactions", categoryName, 1);
        // Opens all transactions for the tapped bar's day, started for a result under this request
        // code.
        startActivityForResult(i, 4448);
      }
    }

    @Override
    public final void a() {

    }


  }

}
