/*
 * Shows one reminder account's history as a six-bar chart of statement amounts above a sectioned
 * list of reminders, linked payments and the selected period's transactions. onCreate loads the
 * account, picks a BillPeriod subclass from its type, builds the chart and list, and starts
 * loadTransactions. A tapped bar sets periodStart and lastStartPoint, and refreshChart then calls
 * getMonthOffset, updateChart and updateTransactionList in that order, because the period objects
 * keep window state between those calls. Payments flow through payClickListener, payStatement and
 * the picker results in onActivityResult; each saves to the database and offers undo through
 * showPaidSnackbar. Broadcasts and child results call requestReload, whose intent and result code
 * finish() hands back to the caller.
 */
package com.evdevio.walnut.app.pfm.reminder;

import accounts.EditAccountListener;

import actions.UndoClickListener;

import analytics.AnalyticsTracker;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import billreview.AmountEditorActionListener;
import billreview.AmountSubmitListener;
import billreview.CancelDialogListener;
import billreview.ChartLayoutListener;
import billreview.ExpenseToggleListener;
import billreview.HeaderSizeProvider;
import billreview.LinkConfirmListener;
import billreview.LinkTxnClickListener;
import billreview.LockToggleListener;
import billreview.ReminderToggleListener;
import billreview.TxnListLoader;
import billreview.TxnListTouchListener;
import billreview.TxnSortComparator;

import bindings.ActivityBillViewBinding;
import bindings.LinkAmountBinding;
import bindings.SettingsDialogBinding;

import colors.ColorPickerListener;

import com.evdevio.walnut.app.adapters.BillReviewAdapter;
import com.evdevio.walnut.app.adapters.ItemComparator;
import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.adapters.RecurringTxnAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.pfm.R;
import com.evdevio.walnut.app.pfm.ReviewConsumer;
import com.evdevio.walnut.app.pfm.services.WalnutService;
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsActivity;
import com.evdevio.walnut.app.repository.AccountColorResolver;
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

import dialogs.DialogUtils;

import events.AnalyticsEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import listeners.DeleteReminderListener;
import listeners.HeaderClickListener;
import listeners.PaymentClickListener;
import listeners.ProfileBarClickListener;

import loans.WalnutPrimeLoanApp;

import logging.AppLogger;

import pager.BillCycleClickListener;
import pager.TabPagerAdapter;

import prime.PrimeUtils;

import toolbar.SpendToolbarBinding;

import widgets.WidgetRefresher;

/**
 * Holds the screen state as public fields because the nested period classes and many listener
 * classes constructed with this activity work on it directly. The account, period and binding are
 * only set in onCreate once the account and every required view have been found.
 */
public class BillReviewActivity extends AppCompatActivity {
    public static final int NO_VALUE = 0;
    /**
     * Pages shown by chartPager through TabPagerAdapter. updateChart adds the chart to it at most
     * once, and onDestroy empties it before detaching the pager's views.
     */
    public final ArrayList<View> addedViews = new ArrayList<>();
    /**
     * Code handed to setResult by finish(). It stays 0, which is Activity.RESULT_CANCELED, until
     * requestReload or a child result sets RESULT_OK.
     */
    public int resultCode;
    public ActivityBillViewBinding binding;
    public Account account;
    public SharedPreferences prefs;
    public View shadowView;
    public ViewPager chartPager;
    public AlertDialog linkDialog;
    public AlertDialog settingsDialog;
    public BarChart chart;
    public RecyclerView txnList;
    public int accountId;

    /**
     * Chosen once in onCreate from the account type. Its periodStart decides which bars are drawn
     * and which transactions are listed.
     */
    public BillPeriod period;
    /**
     * themeColor is the account colour blended with the level-0 background and tints the toolbar,
     * status bar, axes and bars. accentColor keeps the unblended account colour for value labels
     * and the colour icon in settings.
     */
    public int themeColor;
    public int accentColor;

    /**
     * Last result of getMonthOffset. Its absolute value is the index of the bar highlighted after
     * every chart update, after an empty selection, and after a tap on a placeholder bar.
     */
    public int highlightValue;
    /**
     * Backing list shared with MerchantTxnAdapter. updateTransactionList clears and refills it in
     * place, so the adapter must keep this same instance.
     */
    public ArrayList<Transaction> transactions;
    public BillReviewAdapter adapter;
    public LinearLayout pagerView;
    public RelativeLayout topView;
    public TextView cycleDateText;
    public WalnutDatabase database;
    public LocalBroadcastManager localBroadcastManager;
    public int[] accountIds;
    public boolean isExpense;
    public SpendToolbarBinding toolbarBinding;
    public View headerView;
    public Intent reloadIntent;
    /**
     * startPoint comes from the intent or saved state and is saved back on rotation.
     * lastStartPoint anchors the bar window and moves to each tapped bar's millis, while
     * startPoint keeps its first value.
     */
    public long startPoint;
    public long lastStartPoint;
    public NumberFormat currencyFormat;
    public String actionToPerform;
    public CompositeDisposable disposables;
    public boolean isScrolling = false;
    public boolean isFinishing = false;
    public int mode = 1;
    public EditText amountInput;
    public TextView linkedToText;
    /**
     * Transaction returned for request 4451. payStatement links it only while isTxnLinked is still
     * true.
     */
    public Transaction linkedTxn;
    /**
     * Set when a transaction is picked for request 4451. Any later edit of the amount field clears
     * it again.
     */
    public boolean isTxnLinked = false;
    /**
     * Set when the amount dialog opens. While it is true, the snackbar undo also resets a type 7
     * or 17 statement's amount to 0.
     */
    public Boolean isLinkingAmount = Boolean.FALSE;
    /**
     * Tells the snackbar undo whether payStatement created the linked transaction. Undo deletes
     * the linked transaction only when this is true.
     */
    public Boolean isTxnCreated = Boolean.TRUE;

    /**
     * Statement waiting for a transaction from request 4604. That result links, pays and then
     * clears it.
     */
    public Statement pendingStatement = null;

    /**
     * Base period model. transactionList and statementList are filled from outside, and the
     * subclasses differ in how they turn periodStart into a filter window, six chart bars and a
     * title. getTransactions sets filterStart and filterEnd, which getPeriodTitle reads, so the
     * title is only valid after getTransactions has run for the same periodStart.
     */
    public abstract class BillPeriod {
        public ArrayList<Transaction> transactionList = new ArrayList<>();
        public ArrayList<Statement> statementList = new ArrayList<>();
        public final Account account;
        public Calendar periodStart;
        public Calendar periodEnd;
        public final SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
        public final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd MMM", Locale.US);
        public final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.US);
        public final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMM yy", Locale.US);
        public Calendar filterStart;
        public Calendar filterEnd;
        public Calendar rangeStart;

        public BillPeriod(Account account) {
            this.account = account;
        }

        /**
         * Keeps statements whose due date falls in the same calendar month and year as month,
         * ignoring day and time, so the 1st and the 31st of a month both match any date in that
         * month. It returns an empty list, never null, when nothing matches.
         */
        public static ArrayList<Statement> statementsForMonth(Calendar month, ArrayList<Statement> statements) {
            Calendar tCal = Calendar.getInstance();
            ArrayList<Statement> stmts = new ArrayList<>();
            for (Statement s : statements) {
                tCal.setTime(s.getDueDate());
                if ((tCal.get(Calendar.MONTH) == month.get(Calendar.MONTH))
                        && (tCal.get(Calendar.YEAR) == month.get(Calendar.YEAR))) {
                    stmts.add(s);
                }
            }

            return stmts;
        }

        /**
         * Uses the short month name of filterStart in the default locale. The four-digit year is
         * appended only when filterStart is not in the current year, so a month this year reads as
         * its name alone.
         */
        public String getPeriodTitle() {
            if (filterStart.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
                return filterStart.getDisplayName(Calendar.MONTH, Calendar.SHORT
                        , Locale.getDefault()) + " " + filterStart.get(Calendar.YEAR);
            } else {
                return filterStart.getDisplayName(Calendar.MONTH, Calendar.SHORT
                        , Locale.getDefault());
            }
        }

        /**
         * Returns how many months before the anchor month the six-bar window starts, so that its
         * absolute value is the selected bar's index. With offset 2: if periodEnd is within 5
         * months of rangeStart, or periodStart within 2, it returns startINT - 5. If periodEnd is
         * within 2 months of periodStart it returns -endINT. Otherwise it returns -2, which leaves
         * two months before the selection and three after it.
         */
        public int getMonthOffset() {
            int offset = (int) Math.floor(2);

            int startINT = AppUtils.CalendarHelper.monthsBetween(periodStart, rangeStart);
            int endINT = AppUtils.CalendarHelper.monthsBetween(periodEnd, periodStart);
            if (AppUtils.CalendarHelper.monthsBetween(periodEnd, rangeStart) <= offset + 3) {
                return startINT - (offset + 3);
            }
            if (startINT <= offset) {
                return startINT - (offset + 3);
            }
            if (endINT <= offset) {
                return -endINT;
            }
            return -offset;
        }

        /**
         * The bar format (isBar true) keeps the day and the month-only format drops it. The year
         * is added only outside the current year. For example, the 5th of March this year gives
         * "05 Mar" as a bar label, while a March in another year gives "Mar" plus the two-digit
         * year when isBar is false.
         */
        public final String formatDate(Date date, boolean isBar) {
            String dateString;
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(date);
            if (AppUtils.CalendarHelper.isSameYear(dateCal, Calendar.getInstance())) {
                dateString = isBar ? dayMonthFormat.format(dateCal.getTime()) : monthFormat.format(dateCal.getTime());
            } else {
                dateString = isBar ? fullDateFormat.format(dateCal.getTime()) : monthYearFormat.format(dateCal.getTime());
            }
            return dateString;
        }

        /**
         * Uses a half-open window: a transaction exactly at start is kept and one exactly at end
         * is dropped. It always returns a new list, which is empty when nothing falls inside.
         */
        public final ArrayList<Transaction> filterTransactions(Calendar start, Calendar end) {
            ArrayList<Transaction> list = new ArrayList<>();
            for (Transaction tx : this.transactionList) {
                if (tx.getTxnDate().getTime() >= start.getTime().getTime()
                        && tx.getTxnDate().getTime() < end.getTime().getTime()) {
                    list.add(tx);
                }
            }
            return list;
        }

        /**
         * Get period transactions;
         *
         * @return period transaction list
         */
        public ArrayList<Transaction> getTransactions() {
            // The window is the calendar month that contains periodStart. filterStart and
            // filterEnd are stored so that getPeriodTitle can name that month.
            long startMillis = periodStart.getTimeInMillis();
            filterStart = Calendar.getInstance();
            filterStart.setTimeInMillis(startMillis);
            AppUtils.CalendarHelper.setStartOfMonth(filterStart);
            filterEnd = Calendar.getInstance();
            filterEnd.setTimeInMillis(filterStart.getTimeInMillis());
            AppUtils.CalendarHelper.setEndOfMonth(filterEnd);

            return filterTransactions(filterStart, filterEnd);
        }

        /**
         * Get statements grouped by month in periodStart;
         *
         * @return bar list
         */
        public ArrayList<SpendBarData> getSpendBars() {
            // Anchors on the first day, start of day, of lastStartPoint's month. It then moves
            // back by getMonthOffset, so the six months passed to buildSpendBars place the
            // selected month at the highlighted index.
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(lastStartPoint);
            start.set(Calendar.DAY_OF_MONTH, 1);
            AppUtils.CalendarHelper.setStartOfDay(start);

            start.add(Calendar.MONTH, getMonthOffset());

            return buildSpendBars(start);
        }

        /**
         * Always builds exactly six bars, one per month counted from start, or returns null when
         * there are no statements. start is advanced in place and is left one month past the
         * window.
         */
        public final ArrayList<SpendBarData> buildSpendBars(Calendar start) {
            if (statementList == null || statementList.isEmpty()) {
                return null;
            }

            ArrayList<SpendBarData> spendBars = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                ArrayList<Statement> statements1 = statementsForMonth(start, statementList);
                if (statements1.size() > 0) {
                    // Several statements in one month become a single summed bar with a month-only
                    // label, dated at the first statement's due date. For example, 500 and 700 due
                    // on the 3rd and the 20th give one bar of 1200. A single statement keeps its
                    // own amount and gets a day-and-month label.
                    if (statements1.size() > 1) {
                        String key = formatDate(statements1.get(0).getDueDate(), false);
                        double sum = 0;
                        for (Statement s : statements1) {
                            sum += s.getAmount();
                        }
                        spendBars.add(new SpendBarData(key, sum, statements1.get(0).getDueDate().getTime()));
                    } else {
                        String key = formatDate(statements1.get(0).getDueDate(), true);
                        spendBars.add(new SpendBarData(key, statements1.get(0).getAmount(),
                                statements1.get(0).getDueDate().getTime()));
                    }
                } else {
                    // An empty month still gets a 0 bar. Its millis is 0 when the month begins
                    // before periodEnd, and onValueSelected ignores taps on such bars. Later empty
                    // months keep their month start, so they can still be selected.
                    long timeInMillis;
                    if (start.getTime().before(periodEnd.getTime()))
                        timeInMillis = 0;
                    else timeInMillis = start.getTime().getTime();
                    String key = formatDate(start.getTime(), true);
                    spendBars.add(new SpendBarData(key, 0.0, timeInMillis));
                }
                start.add(Calendar.MONTH, 1);
            }

            return spendBars;
        }
    }

    /**
     * Keeps the base behaviour unchanged: calendar-month windows around periodStart and six
     * monthly bars.
     */
    public final class DefaultPeriod extends BillPeriod {
        public DefaultPeriod(Account account) {
            super(account);
        }
    }

    /**
     * Steps through statements instead of calendar months. getMonthOffset finds the statement due
     * at periodStart and stores currentIndex and windowOffset; getSpendBars and getTransactions
     * then read those values. This is why refreshChart must compute the offset before the bars and
     * the list.
     */
    public class StatementPeriod extends BillPeriod {
        public int currentIndex = 0;
        public int windowOffset = 0;

        public StatementPeriod(Account account) {
            super(account);
        }

        /**
         * Returns null without statements. With more than five, the window starts at windowOffset
         * - 5. Indexes past the end of the list become "-" bars with 0 millis. The list is
         * reversed so the highest index is drawn first. For example, eight statements with
         * currentIndex 4 give windowOffset 6 and indexes 1 to 6, drawn as 6,5,4,3,2,1, so
         * highlight index 2 lands on statement 4.
         */
        @Override
        public final ArrayList<SpendBarData> getSpendBars() {
            if (statementList == null || statementList.size() <= 0) {
                return null;
            }

            ArrayList<SpendBarData> spendBars = new ArrayList<>();
            int start = 0;
            if (statementList.size() > 5) {
                start = windowOffset - 5;
            }

            for (int i = start; i < start + 6; i++) {
                Statement st = null;
                if (statementList.size() > i) {
                    st = statementList.get(i);
                }

                if (st != null) {
                    spendBars.add(new SpendBarData(dayMonthFormat.format(st.getDueDate()),
                            st.getAmount(), st.getDueDate().getTime()));
                } else {
                    spendBars.add(new SpendBarData("-", 0, 0L));
                }
            }

            Collections.reverse(spendBars);

            return spendBars;
        }

        /**
         * Shows the filter window as "start - end". When both ends fall on the same calendar day,
         * the time is included; otherwise each end is written as day, month and two-digit year.
         */
        @Override
        public String getPeriodTitle() {
            SimpleDateFormat dateFormat;
            boolean isSameDay = filterStart.get(Calendar.DAY_OF_MONTH) == filterEnd.get(Calendar.DAY_OF_MONTH)
                    && filterStart.get(Calendar.MONTH) == filterEnd.get(Calendar.MONTH)
                    && filterStart.get(Calendar.YEAR) == filterEnd.get(Calendar.YEAR);

            if (isSameDay) {
                dateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.US);
            } else {
                boolean isPrevDay = filterStart.get(Calendar.DAY_OF_MONTH) == filterEnd.get(Calendar.DAY_OF_MONTH)
                        && filterStart.get(Calendar.MONTH) == filterEnd.get(Calendar.MONTH)
                        && filterStart.get(Calendar.YEAR) == filterEnd.get(Calendar.YEAR);
                if (isPrevDay) {
                    dateFormat = dayMonthFormat;
                } else {
                    dateFormat = fullDateFormat;
                }
            }

            String startDate = dateFormat.format(filterStart.getTime());
            String endDate = dateFormat.format(filterEnd.getTime());
            return startDate + " - " + endDate;
        }

        /**
         * Locates the statement whose due date equals periodStart to the millisecond. If none
         * matches, currentIndex falls back to 0.
         */
        @Override
        public final int getMonthOffset() {
            int offset = (int) Math.floor(2);

            Calendar tmpCal = periodStart;
            int location = 0;
            ArrayList<Statement> statements = statementList;
            for (int i = 0; i < statements.size(); i++) {
                if (statements.get(i).getDueDate().getTime() == tmpCal.getTime().getTime()) {
                    location = i;
                    break;
                }
            }
            currentIndex = location;
            // Counts the steps from currentIndex to the last index. For example, eight statements
            // with currentIndex 6 give 1.
            int fromScrollEndCount = Math.abs(currentIndex - statementList.size() + 1);

            //Lesser pages
            if (statementList.size() <= 5) {
                // With five or fewer statements, getSpendBars starts at index 0, so currentIndex -
                // 5 is the highlight after reversal. For example, three statements with
                // currentIndex 1 give -4, and bar 4 of the reversed indexes 5 to 0 is index 1.
                windowOffset = Math.abs(currentIndex - 5);
                return currentIndex - 5;
            }

            // Keeps the selection two bars in unless it is within two of either end. currentIndex
            // 1 gives -4. Eight statements with currentIndex 6 give -1, and the window of indexes
            // 2 to 7, drawn reversed, puts index 6 at bar 1.
            int res = -offset;
            if (currentIndex <= offset) {
                res = currentIndex - 5;
            } else if (fromScrollEndCount <= offset) {
                res = -fromScrollEndCount;
            }

            // Records where the window sits so that getSpendBars can start it at windowOffset - 5.
            windowOffset = Math.abs(currentIndex - res);
            return res;
        }

        /**
         * Get period transactions;
         *
         * @return period transaction list
         */
        @Override
        public ArrayList<Transaction> getTransactions() {
            if (statementList == null || statementList.size() <= 0) {
                return null;
            }

            // The window runs from the current statement's due date to the due date of the
            // statement one index lower. At index 0 there is no such statement, so filterEnd stays
            // at the moment of the call.
            Statement sCurrent = statementList.get(currentIndex);
            Statement sPrev = null;
            int prevIndex = currentIndex - 1;
            if (prevIndex >= 0 && prevIndex < statementList.size()) {
                sPrev = statementList.get(currentIndex - 1);
            }
            filterStart = Calendar.getInstance();
            if (sCurrent != null) {
                filterStart.setTime(sCurrent.getDueDate());
            }
            filterEnd = Calendar.getInstance();
            if (sPrev != null) {
                filterEnd.setTime(sPrev.getDueDate());
            }

            return filterTransactions(filterStart, filterEnd);
        }
    }

    /**
     * Splits time at the account's bill cycle day instead of the 1st of the month. The day is read
     * from default shared preferences under "name-pan", defaults to 1, and is written onto the
     * account at construction.
     */
    public final class BillCyclePeriod extends BillPeriod {
        public Calendar cycleEnd;

        public BillCyclePeriod(Account account) {
            super(account);

            SharedPreferences prefs = getSharedPreferences(
                    PreferenceManager.getDefaultSharedPreferencesName(BillReviewActivity.this), Context.MODE_PRIVATE);
            String accountKey = account.getName() + "-" + account.getPan();
            int billCycleDay = prefs.getInt(accountKey, 1);
            account.setBillCycleDay(billCycleDay);
        }

        /**
         * Get statements grouped by month in periodStart;
         *
         * @return bar list
         */
        @Override
        public final ArrayList<SpendBarData> getSpendBars() {
            // Builds the same six-month window as the base class, except that the anchor moves to
            // periodEnd's month and year when periodEnd is after the start of lastStartPoint's
            // month.
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(lastStartPoint);
            start.set(Calendar.DAY_OF_MONTH, 1);
            AppUtils.CalendarHelper.setStartOfDay(start);

            if (periodEnd.after(start)) {
                start.set(Calendar.MONTH, periodEnd.get(Calendar.MONTH));
                start.set(Calendar.YEAR, periodEnd.get(Calendar.YEAR));
            }

            start.add(Calendar.MONTH, getMonthOffset());

            return buildSpendBars(start);
        }

        @Override
        public final String getPeriodTitle() {
            String accountKey = account.getName() + "-" + account.getPan();
            // Re-reads the cycle day from preferences on every call, so a stored change appears in
            // the next title without rebuilding the period.
            account.setBillCycleDay(prefs.getInt(accountKey, 1));
            int billCycleDay = account.getBillCycleDay();

            String sTitle;
            SimpleDateFormat sdf;
            String line = " - ";
            sdf = new SimpleDateFormat("yy", Locale.US);
            // A cycle day of 1 matches calendar months, so the title is just cycleEnd's month
            // name, with the year added outside the current year.
            if (billCycleDay == 1) {
                if (cycleEnd.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
                    sTitle = cycleEnd.getDisplayName(Calendar.MONTH, Calendar.SHORT
                            , Locale.getDefault()) + " " + cycleEnd.get(Calendar.YEAR);
                } else {
                    sTitle = cycleEnd.getDisplayName(Calendar.MONTH, Calendar.SHORT
                            , Locale.getDefault());
                }
            } else {
                // For other cycle days the title runs from the cycle day to the day before it. For
                // example, with cycle day 15, a cycleEnd on the 14th and filterStart in February
                // give "15 Feb - 14 Mar", with two-digit years appended when the start is outside
                // the current year.
                if (cycleEnd.get(Calendar.DAY_OF_MONTH) < billCycleDay) {
                    String e;
                    String s;
                    e = (billCycleDay - 1)
                            + " " + cycleEnd.getDisplayName(Calendar.MONTH, Calendar.SHORT
                            , Locale.getDefault());
                    s = billCycleDay
                            + " " + filterStart.getDisplayName(Calendar.MONTH, Calendar.SHORT
                            , Locale.getDefault());
                    if (filterStart.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
                        sTitle = s + " " + sdf.format(filterStart.getTime())
                                + line
                                + e + " " + sdf.format(cycleEnd.getTime());
                    } else {
                        sTitle = s + line + e;
                    }
                } else {
                    String s;
                    String e;

                    s = billCycleDay
                            + " " + cycleEnd.getDisplayName(Calendar.MONTH, Calendar.SHORT
                            , Locale.getDefault());
                    e = (billCycleDay - 1)
                            + " " + filterEnd.getDisplayName(Calendar.MONTH, Calendar.SHORT
                            , Locale.getDefault());
                    if (filterEnd.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
                        sTitle = s + " " + sdf.format(cycleEnd.getTime()) + line
                                + e + " " + sdf.format(filterEnd.getTime());
                    } else {
                        sTitle = s + line + e;
                    }
                }
            }
            return sTitle;
        }

        /**
         * Get period transactions;
         *
         * @return period transaction list
         */
        @Override
        public final ArrayList<Transaction> getTransactions() {
            // Example with cycle day 15 and periodStart on the 20th of March at 00:00. The day is
            // not before 15, so startCal becomes the 15th of March. One millisecond earlier is the
            // 14th of March, which becomes cycleEnd at start of day. filterStart is moved to the
            // 15th and then back a month, because cycleEnd is earlier. This gives a window from
            // the 15th of February to the end of the 14th of March.
            long startMillis = periodStart.getTimeInMillis();
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(startMillis);
            if (startCal.get(Calendar.DAY_OF_MONTH) < account.getBillCycleDay()) {
                startCal.add(Calendar.MONTH, -1);
            }
            startCal.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
            // Stepping back one millisecond moves onto the day before the cycle day. cycleEnd
            // therefore marks the last day of the cycle that ends there.
            startCal.add(Calendar.MILLISECOND, -1);
            startMillis = startCal.getTimeInMillis();
            cycleEnd = Calendar.getInstance();
            cycleEnd.setTimeInMillis(startMillis);
            AppUtils.CalendarHelper.setStartOfDay(cycleEnd);

            filterStart = Calendar.getInstance();
            filterStart.setTimeInMillis(startMillis);
            filterStart.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
            if (cycleEnd.compareTo(filterStart) < 0) {
                filterStart.add(Calendar.MONTH, -1);
            }
            AppUtils.CalendarHelper.setStartOfDay(filterStart);

            filterEnd = Calendar.getInstance();
            filterEnd.setTime(filterStart.getTime());
            // The end is one month later less one day, at end of day, so each cycle covers the
            // cycle day through the day before the next cycle day.
            filterEnd.add(Calendar.MONTH, 1);
            filterEnd.add(Calendar.DAY_OF_MONTH, -1);
            AppUtils.CalendarHelper.setEndOfDay(filterEnd);

            return filterTransactions(filterStart, filterEnd);
        }
    }

    /**
     * Keeps the statement-based bars and window from StatementPeriod, but returns an empty title
     * and an empty list. updateTransactionList therefore builds only the reminder sections for it.
     */
    public final class UnscheduledPeriod extends StatementPeriod {
        public UnscheduledPeriod(Account account) {
            super(account);
        }

        @Override
        public final String getPeriodTitle() {
            return "";
        }

        @Override
        public final ArrayList<Transaction> getTransactions() {
            return new ArrayList<>();
        }
    }

    public final class PeriodData {
        public ArrayList<Transaction> transactions = new ArrayList<>();
        public ArrayList<Statement> statements = new ArrayList<>();
    }

    /**
     * Registered in onCreate and removed in onDestroy for the four update actions added to its
     * filter.
     */
    public final BroadcastReceiver walnutReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // General data updates and loan updates mark a reload for the caller and re-read the
            // account and list. Payment-transaction updates only redraw the rows that are already
            // loaded.
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                AppLogger.debug("BillReviewActivity", "mWalnutReceiver : walnut.app.WALNUT_UPDATE");
                requestReload();
                AppLogger.info("BillReviewActivity", "**** Reloading data ***");
                reloadAccount();
            } else if ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction())) {
                adapter.notifyDataSetChanged();
            } else if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_APPLICATION") ||
                    TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN")) {
                requestReload();
                AppLogger.info("BillReviewActivity", "**** Reloading data ***");
                reloadAccount();
            }
        }
    };

    /**
     * Handles taps on reminder rows, whose tag must be a RecurringTxnAdapter.ViewHolder; other
     * views are ignored. Unpaid statements start a payment, and paid ones have their payment
     * undone.
     */
    public final View.OnClickListener payClickListener = v -> {
        if (v != null && v.getTag() instanceof RecurringTxnAdapter.ViewHolder) {
            RecurringTxnAdapter.ViewHolder vh = (RecurringTxnAdapter.ViewHolder) v.getTag();
            Statement statement = vh.statement;
            Date date = statement.getDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            Calendar now = Calendar.getInstance();
            AppUtils.CalendarHelper.setStartOfMonth(now);


            // A type 7 or 17 statement with no amount needs one entered first, so it gets the
            // amount dialog. Every other unpaid statement gets a yes/no prompt to link a
            // transaction.
            if (!statement.isPaid()) {
                if ((statement.getStmtType() == 7
                        || statement.getStmtType() == 17)
                        && statement.getAmount() == 0) {

                    isLinkingAmount = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(R.style.AppCompatAlertDialogStyle, this);
                    LinkAmountBinding adb = LinkAmountBinding.inflate(LayoutInflater.from(this));

                    // amountInput and linkedToText are kept in fields because payStatement and the
                    // 4451 result read and fill them after this dialog opens.
                    amountInput = adb.amountInput;
                    amountInput.addTextChangedListener(new AppUtils.DecimalInputWatcher(amountInput, 7, 2));
                    linkedToText = adb.linkedToText;

                    builder.a.r = adb.root;

                    // Type 17 is worded as money received, with a button to link a transaction.
                    // Other types are worded as an amount paid.
                    if (statement.getStmtType() == 17) {
                        adb.amountInputLayout.setHint(getString(R.string.enter_amount_received));
                        adb.submitButton.setText(R.string.link_a_txn);
                    } else {
                        adb.amountInputLayout.setHint(getString(R.string.enter_amount_paid));
                        adb.submitButton.setText(R.string.link);
                    }

                    // linkDialog must be assigned before the button listeners run, because
                    // payStatement and the other dialog listeners dismiss it through this field.
                    linkDialog = builder.show();

                    amountInput.setOnEditorActionListener(new AmountEditorActionListener(this, statement));

                    LinkTxnClickListener linkClickListener = new LinkTxnClickListener(this, statement);
                    adb.linkTxnButton.setOnClickListener(linkClickListener);

                    CancelDialogListener cancelListener = new CancelDialogListener(this);
                    adb.cancelButton.setOnClickListener(cancelListener);

                    AmountSubmitListener submitListener = new AmountSubmitListener(this, statement);
                    adb.submitButton.setOnClickListener(submitListener);
                } else {
                    DialogUtils.showConfirmDialog(this, null, "Do you wish to link a transaction?", "Link", "No",
                            true, true, new LinkConfirmListener(this, statement));
                }
            } else {

                // Tapping an already paid statement undoes the payment: it clears both paid flags,
                // the payment date and both linked transaction ids, and saves each part.
                statement.setPaid(false);
                statement.setMarkedAsPaidManually(false);
                statement.setTxnUUID(null);
                statement.setPaymentDate(null);
                statement.setCreditTxnUUID(null);
                database.updateStatementLinkedTxn(statement);
                database.updateStatementCreditTxn(statement);
                adapter.notifyDataSetChanged();
                database.updateStatementStatus(statement);

                // For type 7 and 17 statements whose account pan reads as 0, the amount is also
                // reset to 0. The next tap then goes to the amount dialog again.
                if (statement.getStmtType() == 7
                        || statement.getStmtType() == 17) {
                    Account linkedAc = database.getAccountById(statement.getAccountId(), false);
                    // The account's pan is read as a number here. Empty or non-numeric counts
                    // as 0, as when the next statement is made from it (Account).
                    boolean isZeroPan;
                    try {
                        isZeroPan = Double.valueOf(TextUtils.isEmpty(linkedAc.getPan()) ? 0
                                : Double.parseDouble(linkedAc.getPan())) == 0;
                    } catch (NumberFormatException e) {
                        isZeroPan = true;
                    }
                    if (isZeroPan) {
                        statement.setAmount(0.0);
                        database.updateStatementAmount(statement);
                    }
                }

                loadTransactions();
                WidgetRefresher.refresh(this);
            }
            // Runs for every tap on a reminder row, paid or unpaid, so the caller is told to
            // reload when this screen finishes.
            requestReload();
        }
    };

    public final ProfileBarClickListener linkClickListener = new ProfileBarClickListener(7, this);

    public final PaymentClickListener paymentClickListener = new PaymentClickListener(5, this);

    public final UndoClickListener undoClickListener = new UndoClickListener(8, this);

    /**
     * Gives the chart header a parallax effect while the list scrolls, and fades the graph shadow
     * and the top shadow with it.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // State 0 is RecyclerView.SCROLL_STATE_IDLE. Clearing isScrolling when scrolling
            // settles lets the next onScrolled move the header again.
            if (newState == 0) {
                isScrolling = false;
            }
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy != 0 && !isScrolling) {
                boolean scrollChart = false;
                RecyclerView.LayoutManager manager = txnList.getLayoutManager();
                final View topChild = manager.getChildAt(1);
                if (topChild != null) {
                    // Alpha grows with the distance between the top of child 1 and the pager
                    // height. For example, a 40 px gap gives 0.4, and gaps of 100 px or more go
                    // past 1.
                    final float percent = Math.abs((float)
                            (topChild.getTop()
                                    - pagerView.getHeight())) * 0.01f;
                    if (headerView.getAlpha() != percent) {
                        headerView.setAlpha(percent);
                    }
                    LinearLayoutManager layoutManager = (LinearLayoutManager) txnList.getLayoutManager();
                    View firstVisibleView = layoutManager.V0(0, layoutManager.x(), true, false);
                    int pos = firstVisibleView == null ? RecyclerView.NO_POSITION : RecyclerView.LayoutManager.K(firstVisibleView);
                    // Only while scrolling up, with at most the second row first in view and child
                    // 1 below the chart's bottom, does the header follow the full dy.
                    if (pos <= 1 && dy < 0) {
                        final float visibleTop = topChild.getTop();
                        final float graphHeight = chart.getHeight();
                        scrollChart = visibleTop >= (topView.getY() + graphHeight);
                    }
                } else {
                    scrollChart = false;
                }

                if (scrollChart) {
                    // The shadow alpha is -0.02 times the translation, so y = -25 gives 0.5. The
                    // translation is clamped to at most 0, so the header never moves below its
                    // resting place.
                    float y = topView.getY() - dy;
                    float shadowVal = -0.02f * y;
                    if (shadowVal != shadowView.getAlpha()) {
                        shadowView.setAlpha(shadowVal);
                    }
                    y = Math.min(0f, Math.max(-Float.MAX_VALUE, y));
                    topView.setTranslationY(y);
                } else {
                    float y = topView.getY();
                    float shadowVal = -0.02f * y;
                    if (shadowVal != shadowView.getAlpha()) {
                        shadowView.setAlpha(shadowVal);
                    }
                    // In every other case the header moves at half the scroll distance. For
                    // example, dy 20 lifts it by 10 px.
                    y = Math.min(0f, Math.max(-Float.MAX_VALUE, y - (dy / 2f)));
                    topView.setTranslationY(y);
                }
            }
        }
    };
    public MerchantTxnAdapter.TxnViewHolder adapterListener = null;
    public final HeaderClickListener headerClickListener = new HeaderClickListener(7, this);

    /**
     * Completes the amount dialog for a statement. It marks types 7 and 17 as paid now, then
     * either links the picked transaction or creates one for the entered amount. It always ends by
     * dismissing linkDialog, showing the undo snackbar and reloading.
     */
    public final void payStatement(Statement statement) {
        if (statement.getStmtType() == 7
                || statement.getStmtType() == 17) {
            statement.setPaid(true);
            statement.setMarkedAsPaidManually(true);
            statement.setPaymentDate(Calendar.getInstance().getTime());
            database.updateStatementPayment(statement);
            AnalyticsTracker.getInstance(this).track(AnalyticsEvent.PaymentEvent.INSTANCE);
            //refresh widgets
            WidgetRefresher.refresh(this);
        }

        // An entered amount overwrites and saves the statement amount. An empty field keeps the
        // stored amount.
        Double payAmount = 0.0;
        if (!TextUtils.isEmpty(amountInput.getText())) {
            payAmount = Double.parseDouble(amountInput.getText().toString());
            statement.setAmount(payAmount);
            database.updateStatementAmount(statement);
        }

        //Link transaction
        if (linkedTxn != null && isTxnLinked) {
            statement.setPaymentDate(linkedTxn.getTxnDate());
            statement.setTxnUUID(linkedTxn.getUUID());
            database.updateStatementLinkedTxn(statement);
            isTxnLinked = false;
            isTxnCreated = false;
        } else {

            // With no link and no amount, only the paid state saved above is kept, and the method
            // returns before any transaction is created.
            if (TextUtils.isEmpty(amountInput.getText())) {
                linkDialog.dismiss();
                showPaidSnackbar(statement);
                loadTransactions();
                return;
            }

            // Otherwise a new transaction for the entered amount is dated now and filed under the
            // default account, or under account id 0 when there is no default account.
            Transaction transaction = new Transaction(null, null, null);

            Account account = database.getDefaultAccount();
            int linkedAccountId = 0;
            if (account != null)
                linkedAccountId = account.get_id();

            Date paymentDate = new Date(System.currentTimeMillis());
            // Type 17 becomes an "Income" entry titled "Received for" the account, flagged not an
            // income and tagged with a fixed category key. Other types become a "Spends" entry
            // titled "Payment for" the account, flagged not an expense and placed in the bills
            // category.
            if (statement.getStmtType() == 17) {
                String txnCategory = "Income";
                String title = "Received for " + statement.getAccountDisplayName();
                transaction.setTransaction(txnCategory, payAmount, paymentDate, title, 17);
                transaction.setIsNotAnIncome();
                transaction.setPlaceName(title);
                transaction.setTxnCategories("walnut_credit");
            } else {
                String txnCategory = "Spends";
                String title = "Payment for " + statement.getAccountDisplayName();
                transaction.setTransaction(txnCategory, payAmount, paymentDate, title, 7);
                transaction.setIsNotAnExpense();
                transaction.setPlaceName(title);
                transaction.setTxnCategories(getResources().getString(R.string.cat_bills));
            }
            transaction.setAccountId(linkedAccountId);
            transaction.set_id(database.transactionStore.insert(transaction));

            statement.setTxnUUID(transaction.getUUID());
            statement.setPaymentDate(transaction.getTxnDate());
            database.updateStatementLinkedTxn(statement);

            // Marks the linked transaction as created here, so the snackbar undo deletes it.
            isTxnCreated = true;
        }

        linkDialog.dismiss();
        showPaidSnackbar(statement);
        loadTransactions();
    }

    /**
     * Re-reads the account by id so the header and list reflect changes made elsewhere. It does
     * nothing when no account was loaded.
     */
    public final void reloadAccount() {
        AppLogger.info("BillReviewActivity", "---------- onNewDataAvailable -----------");
        if (account == null) {
            return;
        }
        account = database.getAccountById(account.get_id(), false);
        updateHeader();
        loadTransactions();
    }

    /**
     * Both text views are null-checked. An empty subtitle hides its view.
     */
    public final void setHeader(int headerColor, String title, String subTitle) {
        TextView titleView = toolbarBinding.title;
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView subTitleView = toolbarBinding.subtitle;
        if (subTitleView != null) {
            subTitleView.setText(subTitle);

            if (TextUtils.isEmpty(subTitle)) {
                subTitleView.setVisibility(View.GONE);
            }
        }
        toolbarBinding.toolbar.setBackgroundColor(headerColor);
    }

    /**
     * Runs TxnListLoader through RxJava and delivers the result to ReviewConsumer on the main
     * thread. The subscription is added to disposables so that onDestroy can cancel a load still
     * in flight.
     */
    public final void loadTransactions() {
        disposables.add(Observable.fromCallable(new TxnListLoader(0, this))
                .subscribeOn(zq.a_2.d)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReviewConsumer(2, this)));
    }

    /**
     * Only records that the caller should reload. finish() later passes this intent and RESULT_OK
     * through setResult.
     */
    public final void requestReload() {
        reloadIntent = new Intent();
        reloadIntent.setAction("ReloadData");
        resultCode = Activity.RESULT_OK;
    }

    /**
     * Builds the subtitle from the display name, recomputes both colours from the account, and
     * applies them to the toolbar and status bar.
     */
    public final void updateHeader() {
        StringBuilder subTitle = new StringBuilder(account.getDisplayName().trim());
        // Appends the display pan unless it is empty or the literal "Unknown".
        if (!TextUtils.isEmpty(account.getDisplayPan()) && !account.getDisplayPan().equals("Unknown"))
            subTitle.append(" - ").append(account.getDisplayPan());

        // accentColor keeps the raw account colour, while themeColor is blended with the level-0
        // background before use.
        accentColor = themeColor = AccountColorResolver.getAccountColor(this, account);
        themeColor = AppUtils.blendColor(this, ContextCompat.getColor(this, R.color.background_color_level0), themeColor);

        // Account type 25 is titled as an income reminder review, and every other type as a bill
        // review.
        if (account.getType() == 25) {
            String titleText = getResources().getString(R.string.income_reminder_review);
            setHeader(themeColor, titleText, subTitle.toString());
        } else {
            // Reminder
            String titleText = getResources().getString(R.string.bill_review);
            setHeader(themeColor, titleText, subTitle.toString());
        }

        //make status bar same color as toolbar
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Clearing FLAG_TRANSLUCENT_STATUS first lets setStatusBarColor take effect, so the status
        // bar matches the toolbar.
        getWindow().setStatusBarColor(themeColor);
    }

    /**
     * The offset must be computed first: statement periods set currentIndex and windowOffset
     * there, and both updateChart and updateTransactionList read them. Without a period, which
     * happens when the account was missing, nothing runs.
     */
    public final void refreshChart() {
        if (period != null) {
            highlightValue = period.getMonthOffset();
            updateChart();
            updateTransactionList();
        }
    }

    /**
     * Inflates and checks the layout, reads the start point and account id, picks the period type,
     * then sets up the chart, pager and list and starts the first load. If the account is missing,
     * a toast is shown and the activity finishes, but the receiver is still registered.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info("BillReviewActivity", "---------- OnCreate-----------");
        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_bill_view, null, false);

        // Look up each required view; the first missing one is reported below
        int viewId = R.id.graphShadow;
        View graphShadow = ViewBindings.findChildViewById(rootView, viewId);
        if (graphShadow != null) {
            LinearLayout rootLayout = (LinearLayout) rootView;
            viewId = R.id.noTransactionMsg;
            TextView noTransactionMsg = (TextView) ViewBindings.findChildViewById(rootView, viewId);
            if (noTransactionMsg != null) {
                viewId = R.id.pager;
                ViewPager pager = (ViewPager) ViewBindings.findChildViewById(rootView, viewId);
                if (pager != null) {
                    viewId = R.id.pagerView;
                    LinearLayout pagerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, viewId);
                    if (pagerLayout != null) {
                        viewId = R.id.shadow;
                        View shadow = ViewBindings.findChildViewById(rootView, viewId);
                        if (shadow != null) {
                            viewId = R.id.spend_toolbar;
                            View toolbarView = ViewBindings.findChildViewById(rootView, viewId);
                            if (toolbarView != null) {
                                SpendToolbarBinding spendToolbar = SpendToolbarBinding.bind(toolbarView);
                                viewId = R.id.topView;
                                RelativeLayout topLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, viewId);
                                if (topLayout != null) {
                                    viewId = R.id.txnListView;
                                    RecyclerView txnListView = (RecyclerView) ViewBindings.findChildViewById(rootView, viewId);
                                    if (txnListView != null) {
                                        binding = new ActivityBillViewBinding(rootLayout, graphShadow, noTransactionMsg,
                                                pager, pagerLayout, shadow, spendToolbar, topLayout, txnListView);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Each lookup stores its id in viewId before searching, so when the chain stops, viewId
        // still names the view that was not found.
        if (binding == null) {
            String resourceName = rootView.getResources().getResourceName(viewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        setContentView(rootView);

        toolbarBinding = binding.spendToolbar;
        toolbarBinding.toolbar.setPadding(0, 0, 0, 0);
        AppUtils.setupToolbar(toolbarBinding.toolbar);
        setSupportActionBar(toolbarBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        disposables = new CompositeDisposable();

        database = WalnutDatabase.getInstance(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        prefs = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), Context.MODE_PRIVATE);

        // Get view properties
        Intent intent = getIntent();
        startPoint = intent.getLongExtra("StartPoint", 0);
        accountId = intent.getIntExtra("AccountID", -1);

        // When the screen is opened from a statement notification, that notification is cancelled,
        // using the statement body as its tag and the statement id, cast to int, as its id. A
        // missing statement cancels with a null tag.
        final long stmtId = intent.getLongExtra("stmtID", -1);
        if (stmtId != -1) {
            final ShortSms statement = WalnutDatabase.getInstance(this).getStatementById(stmtId);
            String smsId = null;
            if (statement != null)
                smsId = statement.getBody();
            final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(smsId, (int) stmtId);
        }
        // On re-creation, saved state takes precedence and overwrites the values just read from
        // the intent. AccountID then defaults to 0 instead of -1.
        if (savedInstanceState == null) {
            // No saved instance state available
            startPoint = intent.getLongExtra("StartPoint", 0);
            accountId = intent.getIntExtra("AccountID", 0);
            actionToPerform = intent.getStringExtra("actionToPerform");
        } else {
            startPoint = savedInstanceState.getLong("StartPoint", 0);
            accountId = savedInstanceState.getInt("AccountID", 0);
            actionToPerform = savedInstanceState.getString("actionToPerform");
        }

        // lastStartPoint keeps its initial 0 when no start point was given.
        if (startPoint != 0)
            lastStartPoint = startPoint;

        AppLogger.info("BillReviewActivity", "Start point: " + new Date(startPoint));
        AppLogger.info("BillReviewActivity", "startPoint:" + startPoint);
        AppLogger.info("BillReviewActivity", "accountId:" + accountId);

        currencyFormat = NumberFormatUtils.getCurrencyFormat(this);
        account = database.getAccountById(accountId, false);
        // With no account the activity finishes. Otherwise account types 11, 12, 13 and 25 get a
        // StatementPeriod, type 3 a BillCyclePeriod, type 18 an UnscheduledPeriod, and every other
        // type a DefaultPeriod.
        if (account == null) {
            Toast.makeText(this, getResources().getString(R.string.no_account_message), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Set up period
            period = account.getType() != 12 && account.getType() != 11
                    && account.getType() != 13 && account.getType() != 25
                    ? account.getType() == 3 ? new BillCyclePeriod(account)
                    : account.getType() == 18 ? new UnscheduledPeriod(account) : new DefaultPeriod(account)
                    : new StatementPeriod(account);
            accountIds = new int[]{account.get_id()};

            updateHeader();

            // Remember view properties
            topView = binding.topView;
            pagerView = binding.pagerView;
            txnList = binding.txnListView;
            chartPager = binding.pager;
            shadowView = binding.shadow;
            headerView = binding.graphShadow;


            /* Bar Chart */
            final int baseColor = themeColor;

            final pf.b_2 formatter = new pf.b_2(currencyFormat);

            // The chart is built in code rather than inflated. It only becomes a pager page in
            // updateChart, once there are bars to draw.
            chart = new BarChart(this);
            chart.setRoundedBarEnabled(true);
            chart.setDrawValueAboveBar(true);
            chart.setDrawBarShadow(true);
            chart.setDrawGridBackground(false);
            chart.setDescription("");

            chart.getLegend().a = false;
            // Pinch, scale, double-tap zoom and drag highlighting are all turned off, so a tap on
            // a bar is the only way to change the selection.
            chart.setPinchZoom(false);
            chart.setScaleEnabled(false);
            chart.setDoubleTapToZoomEnabled(false);
            chart.setHighlightPerDragEnabled(false);
            chart.setOnChartValueSelectedListener(new ChartSelectionListener());

            final XAxis xAxis = chart.getXAxis();
            xAxis.v = 2;
            xAxis.j = false;
            xAxis.s = 5;
            xAxis.u = true;
            xAxis.t = 1;
            xAxis.i = Utils.convertDpToPixel(1.0F);
            xAxis.h = baseColor;
            xAxis.setTextSize(12.0F);
            xAxis.f = baseColor;

            final YAxis leftAxis = chart.getAxisLeft();
            leftAxis.j = false;
            leftAxis.k = false;
            leftAxis.l = false;
            leftAxis.h = baseColor;
            leftAxis.f = baseColor;
            leftAxis.setValueFormatter(formatter);

            final YAxis rightAxis = chart.getAxisRight();
            rightAxis.j = false;
            rightAxis.k = false;
            rightAxis.l = false;
            rightAxis.h = baseColor;
            rightAxis.f = baseColor;
            rightAxis.setValueFormatter(formatter);
            chart.getViewTreeObserver().addOnGlobalLayoutListener(new ChartLayoutListener(this));

            TabPagerAdapter pagerAdapter = new TabPagerAdapter(addedViews);
            chartPager.setAdapter(pagerAdapter);
            pagerView.setBackgroundColor(getResources()
                    .getColor(R.color.screen_background_primary));

            // Padding the empty-list message by the parallax header height keeps it below the
            // chart area.
            final int parallaxHeight = getResources()
                    .getDimensionPixelSize(R.dimen.parallax_top_height);
            TextView msgView = binding.noTransactionMsg;
            msgView.setPadding(0, parallaxHeight, 0, 0);
            msgView.setText(getString(R.string.no_spends));
            txnList.setBackgroundColor(getResources()
                    .getColor(R.color.screen_background_primary));
            View blankView = new View(this);
            blankView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));
            blankView.setMinimumHeight(0);

            transactions = new ArrayList<>();

            // MerchantTxnAdapter renders the shared transactions list inside BillReviewAdapter.
            // Taps on its rows open the transaction details through TransactionClickListener.
            MerchantTxnAdapter txnAdapter = new MerchantTxnAdapter(this, transactions, -1, new TransactionClickListener());
            txnAdapter.headerClickListener = headerClickListener;
            txnAdapter.undoClickListener = undoClickListener;
            txnAdapter.headerSizeProvider = new HeaderSizeProvider(this, parallaxHeight);
            adapter = new BillReviewAdapter(this, txnAdapter);

            //Prime Card
            WalnutPrimeLoanApp readyToApplyLoan = database.getReadyLoanApp();
            // The banner fields are only set when a ready loan application exists. showBanner also
            // needs the banner enabled and allowed for that application, the application not
            // started, submitted and complete all at once, 860 to be at least the required
            // version, and banner days other than -1.
            if (readyToApplyLoan != null) {
                long days = PrimeUtils.getBannerDays(this);
                boolean showBanner = 860L >= PrimeUtils.getRequiredVersion(this)
                        && !(PrimeUtils.isApplicationStarted(this) && PrimeUtils.isApplicationSubmitted(this)
                        && PrimeUtils.isApplicationComplete(this))
                        && PrimeUtils.isBannerEnabled(this)
                        && PrimeUtils.shouldShowBanner(this, readyToApplyLoan)
                        && days != -1;
                String bannerText = readyToApplyLoan.getBannerText(this);
                long bannerDays = PrimeUtils.getBannerDays(this);

                adapter.bannerIcon = com.evdevio.walnut.app.loc.R.drawable.walnutprime_logo_orange;
                adapter.showBanner = showBanner;
                adapter.bannerText = bannerText;
                adapter.bannerDays = bannerDays;
            }

            // Uses a vertical layout. setHasFixedSize tells RecyclerView that adapter changes do
            // not alter its own size.
            LinearLayoutManager layoutManager = new LinearLayoutManager(1);
            layoutManager.setOrientation(1);
            txnList.setLayoutManager(layoutManager);
            txnList.setAdapter(adapter);
            txnList.setHasFixedSize(true);
            txnList.setOnTouchListener(new TxnListTouchListener(this));
            txnList.addOnScrollListener(scrollListener);

            // First load of the list; later loads come from the broadcasts registered below and
            // from returning screens.
            loadTransactions();
        }

        // Registered after the if/else, so it also runs when the account was missing. onDestroy's
        // unregister therefore always has a matching registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction("walnut.app.WALNUT_UPDATE");
        filter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
        filter.addAction("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
        filter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
        localBroadcastManager.registerReceiver(walnutReceiver, filter);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        AppLogger.info("BillReviewActivity", "------- onCreateOptionsMenu------- ");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bill_review, menu);
        return true;
    }

    /**
     * Empties the page list before detaching the pager's views, disposes pending loads so that no
     * result arrives after destruction, and unregisters the receiver.
     */
    @Override
    public final void onDestroy() {
        AppLogger.info("BillReviewActivity", "------- onDestroy------- ");
        super.onDestroy();
        if (chartPager != null) {
            addedViews.clear();
            chartPager.getAdapter().notifyDataSetChanged();
            chartPager.removeAllViews();
        }

        if (disposables != null) {
            disposables.dispose();
        }

        localBroadcastManager.unregisterReceiver(walnutReceiver);
    }

    /**
     * The settings item opens a dialog built fresh on each tap. Home finishes and returns true,
     * and any other item also finishes, then falls through to the super call.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_bill_review_settings) {
            if (!isFinishing()) {
                SettingsDialogBinding settingsBinding = SettingsDialogBinding.inflate(LayoutInflater.from(this));
                AlertDialog.Builder builder = new AlertDialog.Builder(R.style.AppCompatAlertDialogStyle, this);
                builder.a.r = settingsBinding.root;
                settingsDialog = builder.create();

                ImageView img = settingsBinding.expenseIcon;
                TextView title = settingsBinding.expenseTitle;
                TextView txtExpensesDesc = settingsBinding.expenseDesc;

                cycleDateText = settingsBinding.cycleDateDesc;
                settingsBinding.titleText.setText(getString(R.string.reminder_settings));
                settingsBinding.changeColorText.setText(getString(R.string.change_reminder_color));
                settingsBinding.editReminderText.setText(getString(R.string.edit_reminder));
                settingsBinding.deleteReminderText.setText(getString(R.string.delete_reminder));
                settingsBinding.hideReminderText.setText(getString(R.string.hide_reminder));

                TextView reminderStopTxt;
                TextView reminderStopDesc;
                ImageView reminderStopIcon;

                // Icon, label and description of the stop row all follow isReminderStopped(), so
                // each offers the opposite of the current state.
                int reminderStopIconValue = account.isReminderStopped() ? R.drawable.ic_action_reminders_stop_dark
                        : R.drawable.ic_action_reminders_dark;
                reminderStopIcon = settingsBinding.stopReminderIcon;
                reminderStopIcon.setImageResource(reminderStopIconValue);

                reminderStopTxt = settingsBinding.stopReminderText;
                reminderStopTxt.setText(
                        getString(account.isReminderStopped() ? R.string.start_reminder_acc
                                : R.string.stop_reminder_acc));

                reminderStopDesc = settingsBinding.stopReminderDesc;
                reminderStopDesc.setText(
                        getString(account.isReminderStopped() ? R.string.start_reminder_acc_desc
                                : R.string.stop_reminder_acc_desc));

                // The colour icon is tinted with the unblended accentColor. mutate() keeps this
                // tint off other users of the same drawable.
                Drawable drawableChangeColor = getResources().getDrawable(R.drawable.ic_action_change_color_dark);
                int colorValue = accentColor;
                drawableChangeColor = DrawableCompat.wrap(drawableChangeColor);
                DrawableCompat.setTint(drawableChangeColor.mutate(), colorValue);
                settingsBinding.changeColorIcon.setImageDrawable(drawableChangeColor);

                if (account != null) {
                    settingsBinding.changeColorView.setVisibility(View.VISIBLE);
                    // Types 11, 12, 13 and 25 show the edit row. Types 13 and 25 also show the
                    // stop-reminder row and the user-created wording. All other types keep the
                    // default-account edit description.
                    if (account.getType() != 11 && account.getType() != 12
                            && account.getType() != 13 && account.getType() != 25) {
                        settingsBinding.editReminderDesc.setText(getResources().getString(R.string.edit_default_account_desc));
                    } else {
                        settingsBinding.editReminderView.setVisibility(View.VISIBLE);
                        if (account.getType() != 13 && account.getType() != 25) {
                            settingsBinding.editReminderDesc.setText(getResources().getString(R.string.edit_account_desc));
                        } else {
                            settingsBinding.editReminderDesc.setText(getResources().getString(R.string.edit_user_created_bill_desc));
                            settingsBinding.stopReminderView.setVisibility(View.VISIBLE);
                        }
                    }
                    settingsBinding.deleteReminderView.setVisibility(View.VISIBLE);

                    // Type 3 accounts re-read their cycle day from preferences and show it as an
                    // ordinal in the bill cycle row.
                    if (account.getType() == 3) {
                        String accountKey = account.getName() + "-" + account.getPan();
                        int billCycleDay = prefs.getInt(accountKey, 1);
                        account.setBillCycleDay(billCycleDay);
                        cycleDateText.setText(getString(R.string.account_bill_cycle_date_desc,
                                AppUtils.CalendarHelper.getDayOrdinal(account.getBillCycleDay())));
                        settingsBinding.billCycleView.setVisibility(View.VISIBLE);
                    }

                    // Types 3, 26, 11 and 12 show the expense row. When bit 0x10 of the account
                    // flags is set, the account counts as not an expense, and the icon, title and
                    // description follow that bit.
                    if (account.getType() == 3 || account.getType() == 26
                            || account.getType() == 11 || account.getType() == 12) {
                        settingsBinding.expenseView.setVisibility(View.VISIBLE);

                        isExpense = (account.getFlags() & 0x10) == 0;
                        img.setImageResource(isExpense ? R.drawable.ic_expense_account : R.drawable.ic_not_an_expense_account);
                        title.setText(isExpense ? R.string.expense : R.string.not_expense);
                        txtExpensesDesc.setText(isExpense ? R.string.expense_account_desc : R.string.not_an_expense_account_desc);
                    }

                    settingsBinding.hideReminderView.setVisibility(View.VISIBLE);
                    // The lock icon is open while the account is enabled and closed otherwise.
                    int lockOpenImg = account.isEnabled() ? R.drawable.ic_lock_open
                            : R.drawable.ic_lock;
                    ImageView lockImg = settingsBinding.hideReminderIcon;
                    lockImg.setImageResource(lockOpenImg);

                    settingsBinding.billCycleView.setOnClickListener(new BillCycleClickListener(7, this));
                    settingsBinding.expenseView.setOnClickListener(new ExpenseToggleListener(this, title, txtExpensesDesc, img, 0));
                    settingsBinding.deleteReminderView.setOnClickListener(new DeleteReminderListener(4, this));
                    settingsBinding.changeColorView.setOnClickListener(new ColorPickerListener(this, settingsBinding.changeColorIcon, 1));
                    settingsBinding.hideReminderView.setOnClickListener(new LockToggleListener(this, lockImg));
                    settingsBinding.editReminderView.setOnClickListener(new EditAccountListener(this, 2));
                    settingsBinding.stopReminderView.setOnClickListener(new ReminderToggleListener(this, reminderStopIcon, reminderStopTxt, reminderStopDesc));

                    // Shown only after every listener is attached, so no row can be tapped before
                    // it has its handler.
                    settingsDialog.show();

                } else
                    Toast.makeText(this, getString(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
            }

        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        AppLogger.info("BillReviewActivity", "---------- onResume -----------");
        super.onResume();
    }

    /**
     * Saves the same three keys that onCreate reads back when savedInstanceState is not null.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("StartPoint", startPoint);
        outState.putInt("AccountID", accountId);
        outState.putString("actionToPerform", actionToPerform);
    }

    @Override
    public final void onStart() {
        AppLogger.info("BillReviewActivity", "---------- onStart -----------");
        super.onStart();
    }

    @Override
    public final void onStop() {
        AppLogger.info("BillReviewActivity", "------- onStop------- ");
        super.onStop();
    }

    /**
     * Turns chart taps into period changes. Taps that cannot change the period restore the
     * previous highlight, so one bar always stays marked.
     */
    public final class ChartSelectionListener implements OnChartValueSelectedListener {
        @Override
        public final void onNothingSelected() {
            chart.h(Math.abs(highlightValue));
        }

        @Override
        public final void onValueSelected(Entry e, Highlight h) {
            AnalyticsTracker.getInstance(BillReviewActivity.this).track(AnalyticsEvent.ViewEvent.INSTANCE);
            // Each BarEntry carries its bar's millis as its payload, set in updateChart. A value
            // of 0 marks an empty or placeholder bar, so the old highlight is restored and nothing
            // reloads.
            long millis = (Long) e.e;
            if (millis == 0) {
                chart.h(Math.abs(highlightValue));
                return;
            }
            // The tapped bar's time becomes both the new window anchor and the new periodStart.
            // refreshChart then rebuilds the bars and the list from it.
            lastStartPoint = millis;

            BillPeriod period = BillReviewActivity.this.period;
            // recalculate the range with the selected month
            period.periodStart = Calendar.getInstance();
            period.periodStart.setTimeInMillis(millis);

            refreshChart();
        }
    }

    /**
     * Rebuilds the bar data from the period, styles it for the current theme, attaches it to the
     * chart and highlights the bar at highlightValue. It returns early without bars, leaving the
     * chart's previous data in place.
     */
    public final void updateChart() {
        BillPeriod p = period;
        final int baseColor;
        baseColor = themeColor;

        // In the dark theme the axes and labels are drawn in white; in the light theme they use
        // themeColor.
        if (AppUtils.isDarkTheme(BillReviewActivity.this)) {
            int backgroundColor = ContextCompat.getColor(this, R.color.white);
            chart.getXAxis().h = backgroundColor;
            chart.getXAxis().f = backgroundColor;
            chart.getAxisLeft().h = backgroundColor;
            chart.getAxisLeft().f = backgroundColor;
            chart.getAxisRight().h = backgroundColor;
            chart.getAxisRight().f = backgroundColor;
        } else {
            chart.getXAxis().h = baseColor;
            chart.getXAxis().f = baseColor;
            chart.getAxisLeft().h = baseColor;
            chart.getAxisLeft().f = baseColor;
            chart.getAxisRight().h = baseColor;
            chart.getAxisRight().f = baseColor;
        }

        ArrayList<SpendBarData> spendBars = p.getSpendBars();
        if (spendBars == null || spendBars.size() == 0) {
            return;
        }

        final pf.b_2 formatter = new pf.b_2(currencyFormat);

        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        String key = null;

        // When getEndDate() equals 4, bars with real millis get a label made of the month name in
        // the default locale, an apostrophe and the two-digit year. Placeholder bars keep their
        // own key.
        boolean isLoan = account != null && account.getEndDate() == 4;
        for (int i = 0; i < spendBars.size(); i++) {
            final SpendBarData spendBar = spendBars.get(i);
            if (isLoan && spendBar.millis > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(spendBar.millis);
                String currentYear = new SimpleDateFormat("yy").format(cal.getTime());
                key = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT
                        , Locale.getDefault()) + " '" + currentYear;
            } else {
                key = spendBar.key;
            }
            xVals.add(key);
            float amount = (float) spendBar.amount;
            // Negative amounts are drawn as 0. The bar's millis travels with the entry so that
            // onValueSelected can read it back.
            if (spendBar.amount < 0) {
                amount = 0f;
            }
            yVals1.add(new BarEntry(amount, i, spendBar.millis));
        }

        BarDataSet set1 = new BarDataSet(yVals1);
        if (AppUtils.isDarkTheme(BillReviewActivity.this)) {
            set1.s = ContextCompat.getColor(this, R.color.transparent);
            set1.setColor(ContextCompat.getColor(this, R.color.whitelighttransp2));
            set1.p = ContextCompat.getColor(this, R.color.white);
        } else {
            set1.s = baseColor;
            set1.setColor(baseColor);

            // In the light theme the highlight colour is an overlay blend of a shadow colour over
            // baseColor, computed per channel. Below 128 a channel uses 2·s·b/255, otherwise 255 −
            // 2·(255−s)·(255−b)/255. For example, base red 200 with shadow red 0 gives 255 − 110 =
            // 145, while base red 100 gives 0.
            final int shadowColor = getResources().getColor(R.color.blacklighttransp);
            int red, green, blue, alpha;
            // For alpha alone, the branch is chosen by the shadow colour's alpha instead of the
            // base colour's.
            alpha = (int) (Color.alpha(shadowColor) < 128
                    ? 2 * Color.alpha(shadowColor) * Color.alpha(baseColor) / 255.0
                    : 255.0 - 2 * (255 - Color.alpha(shadowColor)) * (255 - Color.alpha(baseColor)) / 255.0);
            red = (int) (Color.red(baseColor) < 128 ? 2 * Color.red(shadowColor) * Color.red(baseColor) / 255.0
                    : 255.0 - 2 * (255 - Color.red(shadowColor)) * (255 - Color.red(baseColor)) / 255.0);
            green = (int) (Color.green(baseColor) < 128
                    ? 2 * Color.green(shadowColor) * Color.green(baseColor) / 255.0
                    : 255.0 - 2 * (255 - Color.green(shadowColor)) * (255 - Color.green(baseColor)) / 255.0);
            blue = (int) (Color.blue(baseColor) < 128
                    ? 2 * Color.blue(shadowColor) * Color.blue(baseColor) / 255.0
                    : 255.0 - 2 * (255 - Color.blue(shadowColor)) * (255 - Color.blue(baseColor)) / 255.0);
            set1.p = Color.argb(alpha, red, green, blue);
        }
        set1.setBarSpacePercent(45);
        set1.t = 255;
        ArrayList<BarDataSet> arrayList = new ArrayList<>();
        arrayList.add(set1);

        jf.f_2<BarDataSet> data = new BarData(this, xVals, arrayList);
        data.f(formatter);
        data.g(accentColor);
        chart.setTag(spendBars);
        chart.setData(data);
        data.h(14.0F);
        chart.setDrawBarShadow(false);
        chart.resetHighlight();
        // The chart becomes a pager page only once. notifyDataSetChanged makes the pager show it
        // the first time it is added.
        if (!addedViews.contains(chart)) {
            addedViews.add(chart);
            chartPager.getAdapter().notifyDataSetChanged();
        }
        chart.h(Math.abs(highlightValue));
    }

    /**
     * Rebuilds both the backing transaction list and the sectioned adapter items for the current
     * period, then resets the header position. It returns after clearing when the period yields no
     * list, which leaves the adapter items unchanged.
     */
    public final void updateTransactionList() {
        BillPeriod p = period;
        ArrayList<Transaction> txnList = p.getTransactions();
        transactions.clear();
        if (txnList == null) {
            return;
        }
        int txnCount = txnList.size();
        int topCount = 0;
        // Top rows appear only when the period has more than five transactions.
        boolean showTop = txnCount > 5;
        //Header.
        Transaction headerTxn = new Transaction(null, null, null);
        // A blank transaction of type 99 always goes first as the header row, even when the period
        // has no transactions.
        headerTxn.setTxnType(99);
        transactions.add(headerTxn);
        if (showTop) {
            topCount = txnList.size() <= 5 ? txnList.size() : 5;
            // Sorting a clone leaves the full list in its original order. The first five sorted
            // rows are placed ahead of it, so those transactions appear twice in the backing list.
            ArrayList<Transaction> topArr = ((ArrayList<Transaction>) txnList.clone());
            Collections.sort(topArr, new TxnSortComparator());
            transactions.addAll(topArr.subList(0, topCount));
        }
        transactions.addAll(txnList);

        ArrayList<BillReviewAdapter.Item> items = new ArrayList<>();

        //Add reminder
        ArrayList<Statement> stmtLst = BillPeriod.statementsForMonth(p.periodStart, p.statementList);
        if (stmtLst.size() > 0) {
            ArrayList<Statement> dueStatements = new ArrayList<>(BillPeriod.statementsForMonth(p.periodStart, p.statementList));
            String title = getString(R.string.reminders);
            //to show income/bills based on income/credit items
            int incomeCount = 0, creditCount = 0;
            // Only type 17 statements give the income-reminder plural, and only other types give
            // the bill plural. A mix, for example two of type 17 and one other, keeps the generic
            // reminders title.
            for (Statement stmt : stmtLst) {
                if (stmt.getStmtType() == 17) {
                    incomeCount++;
                } else {
                    creditCount++;
                }
            }
            if (incomeCount > 0 && creditCount == 0) {
                title = getResources().getQuantityString(R.plurals.income_reminder, incomeCount);
            } else if (creditCount > 0 && incomeCount == 0) {
                title = getResources().getQuantityString(R.plurals.bill, creditCount);
            }

            items.add(new BillReviewAdapter.HeaderItem(1, title, "", ""));
            items.add(new BillReviewAdapter.TxnListItem(dueStatements,
                    payClickListener,
                    linkClickListener
            ));

            ArrayList<Statement> paidStatements = new ArrayList<>();
            paidStatements.addAll(stmtLst);

            ArrayList<Transaction> txnLinkedStatements = new ArrayList<>();
            boolean isAnyTxnLinked = false;
            // Each statement can add up to two linked transactions, the credit one first. The
            // Payments section appears if any statement has either.
            for (Statement stmt : stmtLst) {
                if (stmt.mLinkedCreditTxn != null) {
                    isAnyTxnLinked = true;
                    txnLinkedStatements.add(stmt.mLinkedCreditTxn);
                }
                if (stmt.mLinkedTxn != null) {
                    isAnyTxnLinked = true;
                    txnLinkedStatements.add(stmt.mLinkedTxn);
                }
            }

            if (isAnyTxnLinked) {
                title = "Payments";
                items.add(new BillReviewAdapter.HeaderItem(1, title, "", ""));

                items.add(new BillReviewAdapter.LinkedTxnItem(
                        txnLinkedStatements,
                        paymentClickListener,
                        undoClickListener
                ));
            }

        }

        // Spend headers appear only when the period has transactions. Both carry the period title,
        // so getTransactions must already have set the filter window.
        if (txnCount > 0) {
            String range = p.getPeriodTitle();
            this.txnList.setVisibility(View.VISIBLE);

            if (showTop) {
                String topTitle = getResources().getString(R.string.top_spends);
                items.add(new BillReviewAdapter.HeaderItem(1, topTitle, "", range));
            }

            NumberFormat numberFormat = currencyFormat;
            double total = 0;
            // Sums the amount after refund of expense transactions that are not type 17, then
            // rounds to a whole number before formatting. For example, 120.40 and 79.70 give
            // 200.10, shown as 200.
            if (!txnList.isEmpty()) {
                for (ShortSms sms : txnList) {
                    Transaction tx = (Transaction) sms;
                    boolean isIncomeType = tx.getTxnType() == 17;
                    if (!isIncomeType && tx.isAnExpense()) {
                        total += tx.getAmountAfterRefund();
                    }
                }
            }
            String totalTxt = numberFormat.format(Math.round(total));

            String allTitle = getResources().getString(R.string.all_spends);
            // Its order is topCount + 1: 6 when five top rows are shown, and 1 otherwise.
            items.add(new BillReviewAdapter.HeaderItem(topCount + 1, allTitle, totalTxt, range));
        }

        BillReviewAdapter.Item[] itemArray = items.toArray(new BillReviewAdapter.Item[0]);
        SparseArray<BillReviewAdapter.Item> adapterItems = adapter.items;
        adapterItems.clear();
        // Items are sorted with ItemComparator. Each key is then the item's order plus its sorted
        // index, and the same value is stored as its position; for example, order 6 at index 3 is
        // stored at 9.
        Arrays.sort(itemArray, new ItemComparator());
        // each item is keyed by its order plus its index after sorting
        for (int i = 0; i < itemArray.length; i++) {
            BillReviewAdapter.Item listItem = itemArray[i];
            adapterItems.append(listItem.position = listItem.order + i, listItem);
        }
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        // Resets the parallax translation and fades out both shadows, so a newly chosen period
        // starts with the header fully shown.
        topView.setTranslationY(0f);
        shadowView.animate().alpha(0.0f);
        headerView.animate().alpha(0.0f);
    }

    /**
     * Ignores views without a TxnViewHolder tag. Otherwise it opens the transaction's details
     * under request 4449, whose "ReloadData" result reloads this screen.
     */
    public final class TransactionClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            if (v.getTag() == null || !(v.getTag() instanceof MerchantTxnAdapter.TxnViewHolder)) {
                return;
            }

            MerchantTxnAdapter.TxnViewHolder holder = (MerchantTxnAdapter.TxnViewHolder) v.getTag();
            String mCurrentlyDisplayingTxnUUID = holder.txn.getUUID();
            Intent intent = PFMTransactionDetailsActivity.createIntent(BillReviewActivity.this, mCurrentlyDisplayingTxnUUID);
            startActivityForResult(intent, 4449);
        }
    }

    public final void showPaidSnackbar(Statement statement) {
        String category = statement.getCategory();
        String accountType = "";
        // Types 5 and 6 read as dues settled, and type 17 as a bill received. Other types read as
        // a bill paid, with the pan in brackets unless the type is 7 or the pan is null or
        // "Unknown".
        if (statement.getStmtType() == 5
                || statement.getStmtType() == 6) {
            category = getResources().getString(R.string.dues_settled_toast) + " for " + category;
        } else if (statement.getStmtType() == 17) {
            category = category + " " + getString(R.string.credit_bill_received_toast);
        } else {
            if (statement.getStmtType() != 7
                    && (statement.getPanNo() != null &&
                    !statement.getPanNo().equalsIgnoreCase("Unknown"))) {
                accountType = "(" + statement.getPanNo() + ")";
            }
            category = category + accountType + " " + getString(R.string.bill_paid_toast);
        }
        // Sets RESULT_OK right away. finish() later replaces it with resultCode and reloadIntent.
        setResult(Activity.RESULT_OK);
        Snackbar snackbar = Snackbar.make(txnList, category, Snackbar.LENGTH_LONG);
        snackbar.setAction(snackbar.h.getText(R.string.undo)
                , new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Undo deletes the linked transaction only if this screen created it,
                        // clears the paid flags, and for type 7 or 17 during amount entry also
                        // zeroes the amount. It then saves the statement and requests a refresh.
                        final Statement adapterListener = statement;
                        Transaction txn = database.getTransactionByUUID(adapterListener.getTxnUUID());
                        if (txn != null && isTxnCreated) {
                            database.deleteTransaction(txn.getTxnPhoto(), txn.get_id());
                            isTxnCreated = false;
                        }
                        adapterListener.setPaid(false);
                        adapterListener.setMarkedAsPaidManually(false);
                        if ((statement.getStmtType() == 7
                                || statement.getStmtType() == 17)
                                && isLinkingAmount) {

                            adapterListener.setAmount(0.0);
                            database.updateStatementAmount(adapterListener);
                        }
                        database.saveStatement(adapterListener);
                        database.updateStatementStatus(adapterListener);
                        adapter.notifyDataSetChanged();
                        WalnutService.requestRefresh(BillReviewActivity.this);
                        com.google.android.gms.internal.measurement.d9_2.e(
                                LocalBroadcastManager.getInstance(BillReviewActivity.this));
                    }
                });
        snackbar.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests 4449 and 4532 reload only when the child returns RESULT_OK with the
        // "ReloadData" action.
        if (requestCode == 4449 || requestCode == 4532) {
            if (resultCode != RESULT_OK) return;
            if (TextUtils.equals(data.getAction(), "ReloadData")) {
                this.resultCode = resultCode;
                requestReload();
                reloadAccount();
            }
        } else if (requestCode == 4451) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // For request 4451, the picked transaction fills the amount field and the linked-to
            // line, and sets isTxnLinked so that payStatement links this transaction instead of
            // creating one.
            long mCurrentlyDisplayingTxnId = data.getLongExtra("TransactionId", -1);
            linkedTxn = database.getTransactionById(mCurrentlyDisplayingTxnId);
            if (amountInput != null && linkedTxn != null && linkedToText != null) {
                amountInput.setText(String.valueOf(linkedTxn.getAmount()));
                SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM", Locale.US);
                String currentDateandTime = sdf.format(new Date(linkedTxn.getTxnDate().getTime()));
                linkedToText.setText(getString(R.string.linked_to, linkedTxn.getPlaceName(), currentDateandTime));
                linkedToText.setVisibility(View.VISIBLE);
                isTxnLinked = true;

                // The watcher is added after setText, so filling the field does not clear the
                // link. Any later edit hides the linked-to text and unlinks, so payStatement then
                // creates a new transaction.
                amountInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public final void onTextChanged(CharSequence s, int start, int before, int count) {
                        linkedToText.setVisibility(View.INVISIBLE);
                        isTxnLinked = false;
                    }

                    @Override
                    public final void afterTextChanged(Editable s) {
                    }
                });
            }

            // Records a reload for the caller even when no transaction was found.
            reloadIntent = new Intent();
            reloadIntent.setAction("ReloadData");
            this.resultCode = Activity.RESULT_OK;
        } else if (requestCode == 4604) {
            if (resultCode != RESULT_OK) return;
            long mCurrentlyDisplayingTxnId = data.getLongExtra("TransactionId", -1);
            Transaction txn = database.getTransactionById(mCurrentlyDisplayingTxnId);

            // For request 4604, the picked transaction pays pendingStatement: its date and id are
            // copied, both paid flags are set, and the statement is saved. The pending fields are
            // then cleared so that undo does not delete the picked transaction.
            if (pendingStatement != null) {
                pendingStatement.setPaymentDate(txn.getTxnDate());
                pendingStatement.setTxnUUID(txn.getUUID());
                pendingStatement.setPaid(true);
                pendingStatement.setMarkedAsPaidManually(true);
                database.updateStatementPayment(pendingStatement);
                database.updateStatementLinkedTxn(pendingStatement);
                // Statement types 3 and 18 also mark the linked transaction as not an expense and
                // save it.
                if ((pendingStatement.getStmtType() == 3
                        || pendingStatement.getStmtType() == 18)) {
                    txn.setIsNotAnExpense();
                    database.transactionStore.update(txn);
                }
                adapter.notifyDataSetChanged();
                showPaidSnackbar(pendingStatement);
                pendingStatement = null;
                isLinkingAmount = isTxnCreated = false;
                AnalyticsTracker.getInstance(this).track(AnalyticsEvent.PaymentEvent.INSTANCE);
                //refresh widgets
                WidgetRefresher.refresh(this);
            }
            // An uncategorised transaction is moved to the bills category, whether or not a
            // statement was pending.
            if (android.text.TextUtils.equals(txn.getTxnCategories(), getString(R.string.cat_uncategorised))) {
                txn.setTxnCategories(getString(R.string.cat_bills));
                database.updateTransactionCategory(txn);
            }
            loadTransactions();
        }
    }

    /**
     * Every exit goes through here, so the result set by requestReload or by a child result
     * reaches the caller. Without a reload request the caller gets RESULT_CANCELED and no intent.
     */
    @Override
    public final void finish() {
        setResult(resultCode, reloadIntent);
        super.finish();
    }
}
