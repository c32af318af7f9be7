package com.evdevio.walnut.app.summary;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.e1_2;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsTracker;

import binding.ActivitySummaryLayoutBinding;
import binding.ShortSmsAdapter;
import binding.SummaryBudgetCardViewBinding;
import binding.SummaryDrawdownRemindersCardViewBinding;
import binding.SummaryLastWeekCardViewBinding;
import binding.SummaryRateAppCardViewBinding;
import binding.SummaryRemindersCardViewBinding;
import binding.SummarySmartNotiCardViewBinding;
import binding.SummaryStats;
import binding.SummaryTopCreditsCardViewBinding;
import binding.SummaryTopTxnsCardViewBinding;
import binding.SummaryTotalSpendsCardViewBinding;
import binding.SummaryUncatTxnsCardViewBinding;
import binding.SummaryUpdateAppCardBinding;

import categorize.UncatCategoryListener;

import chartaxis.HorizontalAxis;
import chartaxis.VerticalAxis;
import chartdata.ChartEntry;
import chartlistener.OnBarSelectListener;
import chartutil.ChartUtils;
import chartutil.ChartValue;

import clicks.AllCategoriesClickListener;
import clicks.ShareClickListener;

import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.adapters.RecurringTxnAdapter;
import com.evdevio.walnut.app.api.MerchantSearch;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.customviews.ArcProgressBar;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.pfm.TxnListActivity;
import com.evdevio.walnut.app.pfm.reminder.reminderviewscreen.ReminderViewActivity;
import com.evdevio.walnut.app.utility.AppUtils;
import com.evdevio.walnut.app.utility.AppUtils.CalendarHelper;
import com.evdevio.walnut.app.utility.NumberFormatUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.maps.MapView;
import com.linearlistview.LinearListView;

import contentcompat.ContextColors;

import dateformat.DateFormatter;

import drawabletint.TintHelper;

import emiactions.EmiActionListener;
import emilist.OngoingEmiAdapter;
import emimodel.OngoingEmi;

import events.EventsManager;
import eventtypes.AnalyticsEvent;

import formatters.AmountFormatter;
import formatters.AxisAmountFormatter;

import listeners.CreditTxnClickListener;
import listeners.EmiClickListener;

import logging.AppLogger;

import summaryui.DurationLayoutListener;
import summaryui.IntroDismissListener;
import summaryui.IntroGotItClickListener;

import txnactions.TxnActionListener;
import txnactions.TxnClickListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Screen that shows either a daily or a weekly spend summary as a column of cards (spend chart,
 * budget, reminders, drawdown EMIs, top debits, top credits, uncategorised transactions, top
 * categories, and promo cards), all built and wired in onCreate.
 */
public class SummaryActivity extends AppCompatActivity implements MerchantSearch.MerchantSearchCallback,
        DialogInterface.OnCancelListener {
    public static final int SUMMARY_CODE;
    public TextView categoryLegend3AmountTV;
    public TextView categoryLegend1CategoryTV;
    public TextView categoryLegend2CategoryTV;
    public TextView categoryLegend3CategoryTV;
    public LinearLayout topCategoryTrendStatusLayout;
    public LinearLayout categoryLegend1Layout;
    public SummaryTotalSpendsCardViewBinding totalSpendsBinding;
    public LinearLayout categoryLegend2Layout;
    public CardView totalSpendsCard;
    public LinearLayout categoryLegend3Layout;
    public LinearLayout spendsGraphContainer;
    public ImageView topCategoryTrendIV;
    public BarChart barChart;
    public TextView topCategoryStatusTV;
    public TextView transactionTotalTV;
    public SummaryRateAppCardViewBinding rateAppBinding;
    public TextView totalDiffTV;
    public CardView rateAppCard;
    public TextView summaryDurationTV;
    public SummaryUpdateAppCardBinding updateAppBinding;
    public TextView headerDurationTV;
    public CardView updateAppCard;
    public TextView thisMonthTV;
    public SummarySmartNotiCardViewBinding smartNotiBinding;
    public ImageView arrowIV;
    public CardView smartNotiCard;
    public SummaryBudgetCardViewBinding budgetBinding;
    public CardView backupCard;
    public CardView budgetCard;
    public ShortSmsAdapter backupBinding;
    public TextView budgetSpentAmountTV;
    public SummaryLastWeekCardViewBinding lastWeekBinding;
    public gq.a_2 disposables;
    public TextView budgetSafeSpendAmountTV;
    public CardView lastWeekCard;
    public WalnutDatabase database;
    public TextView budgetSafeSpendPerDayTV;
    public TextView lastWeekMessageTV;
    public NumberFormat currencyFormat;
    public TextView budgetStatusTV;
    public View topView;
    public NumberFormat amountFormat;
    public LinearLayout setBudgetLayout;
    public Toolbar toolbar;
    public NumberFormat numberFormat;
    public ArcProgressBar arcProgressBar;
    public ActivitySummaryLayoutBinding binding;
    public SharedPreferences prefs;
    public AmountFormatter amountFormatter;
    public EventsManager eventsManager;
    public Calendar startCalendar;
    public Calendar endCalendar;
    public j4.a_2 broadcastManager;
    public LinearLayout topMerchantView;
    public Boolean isWeeklySummary;
    public SummaryTopTxnsCardViewBinding topTxnsBinding;
    public CardView topTxnsCard;
    public ScrollView scrollView;
    public CardView showMapCard;
    public MerchantTxnAdapter topTxnsAdapter;
    public long summaryStartTime;
    /**
     * Kept separate from topTxns, which is the list bound to the top-transactions adapter.
     */
    public ArrayList<Transaction> allTopTxns;
    public String summaryTitle;
    public ArrayList<Transaction> topTxns;
    /**
     * Restored from saved state. While it is null, the duration view measures its position with a
     * layout listener.
     */
    public int[] durationLocation;
    public MapView mapView;
    public LinearLayout cardsContainer;
    public RelativeLayout mapLayout;
    public AlertDialog introDialog;
    public SummaryTopCreditsCardViewBinding topCreditsBinding;
    public ImageView avatarIV;
    public CardView topCreditsCard;
    public String analyticsScreenName;
    public MerchantTxnAdapter topCreditsAdapter;
    public String action;
    public ArrayList<Transaction> topCredits;
    public SummaryRemindersCardViewBinding remindersBinding;
    public SummaryUncatTxnsCardViewBinding uncatTxnsBinding;
    public CardView remindersCard;
    public CardView uncatTxnsCard;
    public RecyclerView remindersList;
    public MerchantTxnAdapter uncatTxnsAdapter;
    public RecurringTxnAdapter remindersAdapter;
    public ArrayList<Transaction> uncatTxns;
    public LinearLayout noRemindersLayout;
    public SummaryStats topCategoriesBinding;
    public ArrayList<ShortSms> reminderSmsList;
    public CardView categoryChartCard;
    public ImageView category1IV;
    public SummaryDrawdownRemindersCardViewBinding drawdownBinding;
    public ImageView category2IV;
    public CardView drawdownCard;
    public ImageView category3IV;
    public OngoingEmiAdapter emiAdapter;
    public ImageView category4IV;
    public ArrayList<OngoingEmi> emiItems;
    public TextView categoryLegend1AmountTV;
    public TextView categoryLegend2AmountTV;
    /**
     * 1 is the default mode, used when neither the intent nor the saved state supplies
     * "summaryType". Only 2 selects the daily summary.
     */
    public int viewMode = 1;
    /**
     * Set once the budget arc has been animated. It is never reset here, so the animation runs at
     * most once per instance.
     */
    public boolean arcAnimated = false;
    /**
     * Target value for the one-time arc animation. It must be set before the arc becomes fully
     * visible, or the animation will run to 0.
     */
    public int arcProgress = 0;
    /**
     * The action and click listeners below are created with the field, so they exist before
     * onCreate wires them into adapters and views.
     */
    public final EmiActionListener emiActionListener = new EmiActionListener(6, this);
    public final EmiClickListener emiClickListener = new EmiClickListener(9, this);
    public final View.OnClickListener remindersSeeAllClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The reminders screen is opened for a result, which comes back with request code
            // 4476.
            startActivityForResult(new Intent(SummaryActivity.this, ReminderViewActivity.class), 4476);
        }
    };
    public Statement statement = null;
    public final UncatCategoryListener uncatCategoryListener = new UncatCategoryListener(11, this);
    public final TxnActionListener txnActionListener = new TxnActionListener(6, this);
    public final TxnClickListener txnClickListener = new TxnClickListener(8, this);
    public final ShareClickListener shareClickListener = new ShareClickListener(11, this);
    public final RateNowClickListener rateNowClickListener = new RateNowClickListener(this);
    public final AllCategoriesClickListener allCategoriesClickListener = new AllCategoriesClickListener(8, this);
    public final CreditTxnClickListener creditTxnClickListener = new CreditTxnClickListener(11, this);

    /**
     * Builds the whole screen. It validates and binds the root layout and every card, works out
     * the daily or weekly date window from the intent or saved state, sets the title and header,
     * wires the lists and listeners, then loads data and registers for update broadcasts. Any
     * required view missing from any layout throws a NullPointerException naming its resource id.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View inflated = LayoutInflater.from(this).inflate(R.layout.activity_summary_layout, null, false);
        // Each lookup below first stores its id in this shared variable and then fetches the view.
        // If any lookup fails, control falls through to the throw at the end, which reads id to
        // name the missing view. Any new required view must follow the same assign-then-check
        // pattern, or the error will name the wrong view.
        int id = R.id.ASLAvatarIV;
        ImageView avatarImage = (ImageView) km.b_2.e(inflated, id);
        if (avatarImage != null) {
            id = R.id.ASLScrollView;
            ScrollView summaryScroll = (ScrollView) km.b_2.e(inflated, id);
            if (summaryScroll != null) {
                id = R.id.ASLSpendsHeaderLL;
                LinearLayout spendsHeaderLayout = (LinearLayout) km.b_2.e(inflated, id);
                if (spendsHeaderLayout != null) {
                    id = R.id.ASLSpendsHeaderTV;
                    TextView spendsHeaderText = (TextView) km.b_2.e(inflated, id);
                    if (spendsHeaderText != null) {
                        id = R.id.ASLSummaryCardsContainerLL;
                        LinearLayout cardsContainerLayout = (LinearLayout) km.b_2.e(inflated, id);
                        if (cardsContainerLayout != null) {
                            id = R.id.ASLSummaryHeaderDurationTV;
                            TextView headerDurationText = (TextView) km.b_2.e(inflated, id);
                            if (headerDurationText != null) {
                                id = R.id.ASLThisMonthTV;
                                TextView thisMonthText = (TextView) km.b_2.e(inflated, id);
                                if (thisMonthText != null) {
                                    id = R.id.ASLToolbar;
                                    Toolbar toolbarView = (Toolbar) km.b_2.e(inflated, id);
                                    if (toolbarView != null) {
                                        id = R.id.ASLToolbarSubTitle;
                                        // The subtitle, title, top header and rupee views are
                                        // never kept. They are looked up only so that a layout
                                        // missing them fails here with a named error.
                                        if (km.b_2.e(inflated, id) != null) {
                                            id = R.id.ASLToolbarTitle;
                                            if (km.b_2.e(inflated, id) != null) {
                                                id = R.id.ASLTopView;
                                                View headerTopView = km.b_2.e(inflated, id);
                                                if (headerTopView != null) {
                                                    id = R.id.ASLTransactionTotalTV;
                                                    TextView transactionTotalText = (TextView) km.b_2.e(inflated, id);
                                                    if (transactionTotalText != null) {
                                                        id = R.id.ASLtopHeader;
                                                        if (km.b_2.e(inflated, id) != null) {
                                                            id = R.id.HTLRupee;
                                                            if (km.b_2.e(inflated, id) != null) {
                                                                LinearLayout rootLayout = (LinearLayout) inflated;
                                                                binding = new ActivitySummaryLayoutBinding(rootLayout, avatarImage,
                                                                        summaryScroll, spendsHeaderLayout, spendsHeaderText,
                                                                        cardsContainerLayout, headerDurationText, thisMonthText,
                                                                        toolbarView, headerTopView, transactionTotalText);
                                                                setContentView(rootLayout);
                                                                toolbar = binding.ASLToolbar;
                                                                eventsManager = AnalyticsTracker.getEventsManager(this);
                                                                disposables = new gq.a_2();
                                                                database = WalnutDatabase.getInstance(this);
                                                                numberFormat = NumberFormatUtils.getDefaultFormat();
                                                                currencyFormat = NumberFormatUtils.getCurrencyFormat(this);
                                                                amountFormat = NumberFormatUtils.getAmountFormat(this);
                                                                amountFormatter = new AmountFormatter(currencyFormat);
                                                                prefs = getSharedPreferences(PreferenceManager.b(this), 0);
                                                                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
                                                                broadcastManager = j4.a_2.a(getApplicationContext());
                                                                disposables = new gq.a_2();
                                                                topView = binding.ASLTopView;
                                                                headerDurationTV = binding.ASLSummaryHeaderDurationTV;
                                                                setSupportActionBar(toolbar);
                                                                if (X() != null) {
                                                                    Drawable upArrow = ContextColors.Drawables.getDrawable(this,
                                                                            R.drawable.ic_arrow_back);
                                                                    if (upArrow != null) {
                                                                        upArrow.setTint(ContextColors.getColor(this,
                                                                                R.color.grey_icon_reverse));
                                                                        X().o(upArrow);
                                                                    }
                                                                    X().n(true);
                                                                }
                                                                int eventValue;
                                                                if (savedInstanceState == null) {
                                                                    AppLogger.log("SummaryActivity",
                                                                            " ------ onCreate ---------");
                                                                    // Extras are read only on a fresh launch. After
                                                                    // recreation the saved bundle alone decides the
                                                                    // mode, start time and action, and the intent is
                                                                    // ignored.
                                                                    viewMode = getIntent().getIntExtra("summaryType", 1);
                                                                    summaryStartTime = getIntent()
                                                                            .getLongExtra("summaryStartTime", 0L);
                                                                    action = getIntent().getAction();
                                                                    eventValue = getIntent().getIntExtra("eventValue", -1);
                                                                } else {
                                                                    AppLogger.log("SummaryActivity",
                                                                            " ------ onCreate --------- with savedInstance");
                                                                    viewMode = savedInstanceState.getInt("summaryType", 1);
                                                                    summaryStartTime = savedInstanceState.getLong("summaryStartTime", 0L);
                                                                    durationLocation = savedInstanceState.getIntArray("durationLocation");
                                                                    // The restored action is read from the "Action" key,
                                                                    // not from the intent. Recreation therefore depends
                                                                    // on that key having been saved to keep the
                                                                    // last-week label.
                                                                    action = savedInstanceState.getString("Action", null);
                                                                    // On restore this reads 0 when the key is absent,
                                                                    // not the -1 that the intent path defaults to. A
                                                                    // value of 0 passes the logging check near the end
                                                                    // of onCreate, so a recreated screen can log the
                                                                    // open event again.
                                                                    eventValue = savedInstanceState.getInt("eventValue");
                                                                }
                                                                // Both calendars and the short month name in the
                                                                // cross-month title use Locale.US, so month names
                                                                // come out in English whatever the device locale is.
                                                                Locale locale = Locale.US;
                                                                startCalendar = Calendar.getInstance(locale);
                                                                // The first-day-of-week preference is applied to
                                                                // each calendar before any week arithmetic, so the
                                                                // start and end calendars agree on where a week
                                                                // begins.
                                                                CalendarHelper.setFirstDayOfWeek(prefs, startCalendar);
                                                                // Summary type 2 is the daily summary, anything else the weekly one
                                                                if (viewMode == 2) {
                                                                    // A non-positive start time means "today": the
                                                                    // calendar keeps the current time and is snapped to
                                                                    // the start of the day.
                                                                    if (summaryStartTime > 0L) {
                                                                        startCalendar.setTimeInMillis(summaryStartTime);
                                                                    } else {
                                                                        // The current day is used only in this branch. The
                                                                        // end calendar below takes the matching setEndOfDay
                                                                        // path because summaryStartTime is still 0 or less.
                                                                        CalendarHelper.setStartOfDay(startCalendar);
                                                                    }
                                                                    ((NotificationManager) getSystemService("notification"))
                                                                            .cancel(5015);
                                                                } else {
                                                                    // The weekly path always snaps to the start of the
                                                                    // week, whether it uses the given start time or the
                                                                    // current time. A start time in mid-week still shows
                                                                    // that whole week.
                                                                    if (summaryStartTime > 0L) {
                                                                        startCalendar.setTimeInMillis(summaryStartTime);
                                                                    }
                                                                    CalendarHelper.setStartOfWeek(startCalendar);
                                                                    ((NotificationManager) getSystemService("notification"))
                                                                            .cancel(5014);
                                                                }
                                                                endCalendar = Calendar.getInstance(locale);
                                                                // This must match the setting applied to
                                                                // startCalendar. If the two calendars used different
                                                                // first days, the end-of-week computed from the
                                                                // copied start could land in a different week.
                                                                CalendarHelper.setFirstDayOfWeek(prefs, endCalendar);
                                                                if (viewMode == 2) {
                                                                    // The end is derived from the already-final start.
                                                                    // Start must be fully set, including the
                                                                    // start-of-day or start-of-week adjustment, before
                                                                    // this copy is made.
                                                                    endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                                                                    // An explicit start time is not snapped to midnight,
                                                                    // so the window runs from that exact instant to one
                                                                    // minute short of a day later, with seconds and
                                                                    // millis filled in. Example: a start of 10:30:00.000
                                                                    // on the 5th gives an end of 10:29:59.999 on the
                                                                    // 6th. A start of 00:00:00.000 on the 5th gives an
                                                                    // end of 23:59:59.999 on the 5th.
                                                                    if (summaryStartTime > 0L) {
                                                                        endCalendar.add(Calendar.DAY_OF_YEAR, 1);
                                                                        endCalendar.add(Calendar.MINUTE, -1);
                                                                        endCalendar.set(Calendar.SECOND, 59);
                                                                        endCalendar.set(Calendar.MILLISECOND, 999);
                                                                    } else {
                                                                        CalendarHelper.setEndOfDay(endCalendar);
                                                                    }
                                                                } else {
                                                                    // The weekly end is taken from the snapped week
                                                                    // start. Because the end-of-week step runs on the
                                                                    // same calendar, both ends fall in the same week.
                                                                    endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                                                                    CalendarHelper.setEndOfWeek(endCalendar);
                                                                }
                                                                // Defaults to weekly. Only the viewMode 2 branch
                                                                // below switches it to false.
                                                                isWeeklySummary = Boolean.TRUE;
                                                                TextView periodText = binding.ASLSpendsHeaderTV;
                                                                boolean showIntro;
                                                                if (viewMode == 2) {
                                                                    // A missing key reads as -1, which shows the "today"
                                                                    // label. Only a stored value of exactly 5 hides the
                                                                    // header text.
                                                                    if (prefs.getLong("Pref-SummaryStatRemoteConfig", -1L)
                                                                            != 5L) {
                                                                        periodText.setText(getString(R.string.today));
                                                                    } else {
                                                                        periodText.setVisibility(View.GONE);
                                                                    }
                                                                    analyticsScreenName = "DailySummaryActivity";
                                                                    isWeeklySummary = Boolean.FALSE;
                                                                    StringBuilder titleBuilder = new StringBuilder()
                                                                            .append(CalendarHelper.getDayOrdinal(
                                                                                    endCalendar.get(Calendar.DAY_OF_MONTH)))
                                                                            .append(" ");
                                                                    summaryTitle = DateFormatter.appendDisplayName(endCalendar, 2, 2,
                                                                            locale, titleBuilder);
                                                                    // Defaults to true, so the intro dialog shows until
                                                                    // something stores false for this key.
                                                                    showIntro = prefs.getBoolean("Pref-ShowDailySummaryIntroDialog",
                                                                            true);
                                                                } else {
                                                                    if (TextUtils.equals(action, "LastWeekSummary")) {
                                                                        periodText.setText(getString(R.string.last_week));
                                                                    } else {
                                                                        periodText.setText(getString(R.string.this_week));
                                                                    }
                                                                    analyticsScreenName = "WeeklySummaryActivity";
                                                                    // When the week stays inside one month, the title
                                                                    // lists the two day ordinals and the month name is
                                                                    // added once by appendDisplayName.
                                                                    if (CalendarHelper.isSameMonth(startCalendar, endCalendar)) {
                                                                        StringBuilder titleBuilder = new StringBuilder()
                                                                                .append(CalendarHelper.getDayOrdinal(
                                                                                        startCalendar.get(Calendar.DAY_OF_MONTH)))
                                                                                .append(" - ")
                                                                                .append(CalendarHelper.getDayOrdinal(
                                                                                        endCalendar.get(Calendar.DAY_OF_MONTH)))
                                                                                .append(" ");
                                                                        summaryTitle = DateFormatter.appendDisplayName(startCalendar, 2, 2,
                                                                                locale, titleBuilder);
                                                                    } else {
                                                                        // When the week crosses a month boundary, the start
                                                                        // month's short name is written after the first day.
                                                                        // Without it the two day numbers would read as if
                                                                        // they fell in one month.
                                                                        StringBuilder titleBuilder = new StringBuilder()
                                                                                .append(CalendarHelper.getDayOrdinal(
                                                                                        startCalendar.get(Calendar.DAY_OF_MONTH)))
                                                                                .append(" ")
                                                                                .append(startCalendar.getDisplayName(Calendar.MONTH,
                                                                                        Calendar.SHORT, locale))
                                                                                .append(" - ")
                                                                                .append(CalendarHelper.getDayOrdinal(
                                                                                        endCalendar.get(Calendar.DAY_OF_MONTH)))
                                                                                .append(" ");
                                                                        summaryTitle = DateFormatter.appendDisplayName(endCalendar, 2, 1,
                                                                                locale, titleBuilder);
                                                                    }
                                                                    // This uses a separate key from the daily intro, so
                                                                    // seeing one intro does not suppress the other.
                                                                    showIntro = prefs.getBoolean("Pref-ShowWeeklySummaryIntroDialog",
                                                                            true);
                                                                }
                                                                scrollView = binding.ASLScrollView;
                                                                // Scroll callbacks come only after onCreate has
                                                                // returned and the layout has been drawn. By then
                                                                // categoryChartCard and arcProgressBar, which are
                                                                // assigned later in this method, are set.
                                                                scrollView.getViewTreeObserver()
                                                                        .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                                                                    @Override
                                                                    public final void onScrollChanged() {
                                                                        ArcProgressBar bar = arcProgressBar;
                                                                        // The arc is animated at most once per activity
                                                                        // instance, and only after the whole bar is on
                                                                        // screen. arcAnimated is set before the animation
                                                                        // starts so that further scroll events cannot start
                                                                        // it again.
                                                                        if (bar != null && !arcAnimated
                                                                                && getVisiblePercent(bar) == 100) {
                                                                            arcAnimated = true;
                                                                            arcProgressBar.animateProgress(arcProgress);
                                                                        }
                                                                        // The icon animation fires on every scroll event
                                                                        // while the card's tag is still null and the card is
                                                                        // at least 40% visible. The card's tag is the only
                                                                        // guard here against running it again.
                                                                        if (categoryChartCard.getTag() == null
                                                                                && categoryChartCard.getVisibility() == View.VISIBLE
                                                                                && getVisiblePercent(categoryChartCard) >= 40) {
                                                                            animateSummaryIcons();
                                                                        }
                                                                    }
                                                                });
                                                                cardsContainer = binding.ASLSummaryCardsContainerLL;
                                                                // allTxnClickListener is referenced here and is not
                                                                // one of the listeners assigned in the field
                                                                // declarations.
                                                                binding.ASLSpendsHeaderLL.setOnClickListener(allTxnClickListener);
                                                                avatarIV = binding.ASLAvatarIV;
                                                                transactionTotalTV = binding.ASLTransactionTotalTV;
                                                                thisMonthTV = binding.ASLThisMonthTV;
                                                                StringBuilder logBuilder = new StringBuilder("mStart ");
                                                                e1_2.d(startCalendar, logBuilder, " mEnd ");
                                                                AppLogger.log("SummaryActivity",
                                                                        logBuilder.append(endCalendar.getTime()).toString());
                                                                // Each card layout is inflated without a parent and
                                                                // without attaching. The cards are only bound here,
                                                                // and addSectionViews is called after every one of
                                                                // them exists.
                                                                View totalSpendsView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_total_spends_card_view,
                                                                        null, false);
                                                                // Same pattern as the root layout: id tracks the
                                                                // last lookup attempted, and a null result drops
                                                                // through to the throw for this card, which names
                                                                // the missing id.
                                                                id = R.id.ASLAddCashExpense;
                                                                LinearLayout addCashLayout = (LinearLayout) km.b_2.e(totalSpendsView, id);
                                                                if (addCashLayout != null) {
                                                                id = R.id.ASLArrowIV;
                                                                ImageView arrowImage = (ImageView) km.b_2.e(totalSpendsView, id);
                                                                if (arrowImage != null) {
                                                                id = R.id.ASLNoSpendsIV;
                                                                if (km.b_2.e(totalSpendsView, id) != null) {
                                                                id = R.id.ASLNoSpendsTV;
                                                                if (km.b_2.e(totalSpendsView, id) != null) {
                                                                id = R.id.ASLSpendsGraphContainerLL;
                                                                LinearLayout graphContainerLayout = (LinearLayout) km.b_2.e(totalSpendsView, id);
                                                                if (graphContainerLayout != null) {
                                                                id = R.id.ASLSummaryDurationTV;
                                                                TextView durationText = (TextView) km.b_2.e(totalSpendsView, id);
                                                                if (durationText != null) {
                                                                id = R.id.ASLTotalDiffTV;
                                                                TextView totalDiffText = (TextView) km.b_2.e(totalSpendsView, id);
                                                                if (totalDiffText != null) {
                                                                id = R.id.ASLTotalSpendContainerRL;
                                                                if (km.b_2.e(totalSpendsView, id) != null) {
                                                                id = R.id.ASLTotalSpendsCV;
                                                                CardView totalSpendsCardView = (CardView) km.b_2.e(totalSpendsView, id);
                                                                if (totalSpendsCardView != null) {
                                                                totalSpendsBinding = new SummaryTotalSpendsCardViewBinding((LinearLayout) totalSpendsView,
                                                                        addCashLayout, arrowImage, graphContainerLayout, durationText,
                                                                        totalDiffText, totalSpendsCardView);
                                                                totalSpendsCard = totalSpendsCardView;
                                                                summaryDurationTV = durationText;
                                                                // The duration view's position is measured by a
                                                                // layout listener only when no saved location was
                                                                // restored. After recreation the saved array is used
                                                                // and no listener is added.
                                                                if (durationLocation == null) {
                                                                    durationText.getViewTreeObserver()
                                                                            .addOnGlobalLayoutListener(new DurationLayoutListener(this));
                                                                }
                                                                spendsGraphContainer = totalSpendsBinding.ASLSpendsGraphContainerLL;
                                                                int textColor = getResources().getColor(R.color.secondary_text_color);
                                                                AxisAmountFormatter valueFormatter = new AxisAmountFormatter(currencyFormat);
                                                                // The chart is created in code, not from XML. The
                                                                // container it belongs to is kept in
                                                                // spendsGraphContainer.
                                                                BarChart chart = new BarChart(this);
                                                                chart.setRoundedBarEnabled(true);
                                                                chart.setDrawValueAboveBar(true);
                                                                chart.setDrawBarShadow(true);
                                                                chart.setDrawGridBackground(false);
                                                                chart.setDescription("");
                                                                chart.getLegend().enabled = false;
                                                                // Pinch, scale, double-tap zoom and drag
                                                                // highlighting are all off, and general highlighting
                                                                // is disabled, so a tap reaching the selection
                                                                // listener is the only chart interaction.
                                                                chart.setPinchZoom(false);
                                                                chart.setScaleEnabled(false);
                                                                chart.setDoubleTapToZoomEnabled(false);
                                                                chart.setHighlightPerDragEnabled(false);
                                                                chart.setHighlightEnabled(false);
                                                                chart.setOnChartValueSelectedListener(new BarChartSelectionListener());
                                                                HorizontalAxis xAxis = chart.getXAxis();
                                                                xAxis.position = 2;
                                                                xAxis.drawGridLines = false;
                                                                xAxis.drawAxisLine = false;
                                                                xAxis.labelSpacing = 5;
                                                                xAxis.avoidEdgeClipping = true;
                                                                xAxis.labelStep = 1;
                                                                xAxis.axisLineWidth = ChartUtils.dpToPx(1.0F);
                                                                xAxis.axisLineColor = textColor;
                                                                xAxis.setTextSize(12.0F);
                                                                xAxis.textColor = textColor;
                                                                VerticalAxis leftAxis = chart.getAxisLeft();
                                                                // Both vertical axes hide their lines, grid and
                                                                // labels. The formatter is still attached to each,
                                                                // so any value they format uses the same currency
                                                                // formatting.
                                                                leftAxis.drawGridLines = false;
                                                                leftAxis.drawAxisLine = false;
                                                                leftAxis.drawLabels = false;
                                                                leftAxis.axisLineColor = textColor;
                                                                leftAxis.textColor = textColor;
                                                                leftAxis.setValueFormatter(valueFormatter);
                                                                VerticalAxis rightAxis = chart.getAxisRight();
                                                                rightAxis.drawGridLines = false;
                                                                rightAxis.drawAxisLine = false;
                                                                rightAxis.drawLabels = false;
                                                                rightAxis.axisLineColor = textColor;
                                                                rightAxis.textColor = textColor;
                                                                rightAxis.setValueFormatter(valueFormatter);
                                                                // BarChartSelectionListener reads this field, not
                                                                // the local variable, so the field must point at
                                                                // this same chart.
                                                                barChart = chart;
                                                                totalDiffTV = totalSpendsBinding.ASLTotalDiffTV;
                                                                arrowIV = totalSpendsBinding.ASLArrowIV;
                                                                // addCashListener, like several listeners below, is
                                                                // referenced here and is not among the field
                                                                // initialisers.
                                                                totalSpendsBinding.ASLAddCashExpense.setOnClickListener(addCashListener);
                                                                View remindersView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_reminders_card_view,
                                                                        null, false);
                                                                id = R.id.ASLBillsList;
                                                                RecyclerView billsList = (RecyclerView) km.b_2.e(remindersView, id);
                                                                if (billsList != null) {
                                                                id = R.id.ASLNoBillES;
                                                                LinearLayout noBillLayout = (LinearLayout) km.b_2.e(remindersView, id);
                                                                if (noBillLayout != null) {
                                                                id = R.id.ASLNoBillESTextLL;
                                                                if (km.b_2.e(remindersView, id) != null) {
                                                                id = R.id.ASLNoBillWES;
                                                                if (km.b_2.e(remindersView, id) != null) {
                                                                id = R.id.ASLReminderCV;
                                                                CardView reminderCardView = (CardView) km.b_2.e(remindersView, id);
                                                                if (reminderCardView != null) {
                                                                id = R.id.ASLReminderSeeAll;
                                                                TextView reminderSeeAllText = (TextView) km.b_2.e(remindersView, id);
                                                                if (reminderSeeAllText != null) {
                                                                remindersBinding = new SummaryRemindersCardViewBinding((LinearLayout) remindersView,
                                                                        billsList, noBillLayout, reminderCardView, reminderSeeAllText);
                                                                remindersCard = reminderCardView;
                                                                remindersList = billsList;
                                                                billsList.setLayoutManager(new LinearLayoutManager(0));
                                                                DividerItemDecoration spaceDecoration = new DividerItemDecoration(this);
                                                                Drawable spaceDrawable = ContextColors.Drawables.getDrawable(this, R.drawable.space);
                                                                // A missing spacer drawable aborts onCreate with an
                                                                // exception. The reminders list never runs without
                                                                // its item spacing.
                                                                if (spaceDrawable == null) {
                                                                    throw new IllegalArgumentException("Drawable cannot be null.");
                                                                }
                                                                spaceDecoration.a = spaceDrawable;
                                                                remindersList.g(spaceDecoration);
                                                                noRemindersLayout = remindersBinding.ASLNoBillES;
                                                                // The adapter is given this same list instance. Code
                                                                // that loads reminders has to mutate
                                                                // reminderSmsList, not replace it, or the adapter
                                                                // keeps showing the old list.
                                                                reminderSmsList = new ArrayList<>();
                                                                remindersAdapter = new RecurringTxnAdapter(this, reminderSmsList,
                                                                        reminderClickListener, null, reminderOptionsListener);
                                                                remindersAdapter.setItemListener(viewMoreClickListener);
                                                                remindersList.setAdapter(remindersAdapter);
                                                                remindersBinding.ASLReminderSeeAll.setOnClickListener(remindersSeeAllClickListener);
                                                                View drawdownView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_drawdown_reminders_card_view,
                                                                        null, false);
                                                                id = R.id.ASLDrawdownBillsList;
                                                                LinearListView drawdownList = (LinearListView) km.b_2.e(drawdownView, id);
                                                                if (drawdownList != null) {
                                                                id = R.id.ASLDrawdownReminderCV;
                                                                CardView drawdownCardView = (CardView) km.b_2.e(drawdownView, id);
                                                                if (drawdownCardView != null) {
                                                                id = R.id.ASLLoanLogoIV;
                                                                ImageView loanLogoImage = (ImageView) km.b_2.e(drawdownView, id);
                                                                if (loanLogoImage != null) {
                                                                drawdownBinding = new SummaryDrawdownRemindersCardViewBinding((LinearLayout) drawdownView,
                                                                        drawdownList, drawdownCardView, loanLogoImage);
                                                                drawdownCard = drawdownCardView;
                                                                // Like the reminders list, the EMI adapter holds
                                                                // this exact list instance, so refreshes must mutate
                                                                // emiItems in place.
                                                                emiItems = new ArrayList<>();
                                                                emiAdapter = new OngoingEmiAdapter(this, R.layout.loc_list_ongoing_emi_view,
                                                                        emiItems, emiClickListener, emiActionListener);
                                                                // adapterObserver is notified whenever the EMI
                                                                // adapter's data set changes.
                                                                emiAdapter.registerDataSetObserver(adapterObserver);
                                                                drawdownList.setAdapter(emiAdapter);
                                                                drawdownList.setOnItemClickListener(drawdownItemListener);
                                                                drawdownBinding.ASLLoanLogoIV.setImageResource(com.evdevio.walnut.app.loc.R.drawable.walnutprime_logo_white);
                                                                View budgetView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_budget_card_view,
                                                                        null, false);
                                                                id = R.id.ASLArcProgressBar;
                                                                ArcProgressBar progressBar = (ArcProgressBar) km.b_2.e(budgetView, id);
                                                                if (progressBar != null) {
                                                                id = R.id.ASLBudgetCV;
                                                                CardView budgetCardView = (CardView) km.b_2.e(budgetView, id);
                                                                if (budgetCardView != null) {
                                                                id = R.id.ASLBudgetContainerLL;
                                                                LinearLayout budgetContainerLayout = (LinearLayout) km.b_2.e(budgetView, id);
                                                                if (budgetContainerLayout != null) {
                                                                id = R.id.ASLBudgetDailySafeSpendAmountTV;
                                                                TextView safeSpendAmountText = (TextView) km.b_2.e(budgetView, id);
                                                                if (safeSpendAmountText != null) {
                                                                id = R.id.ASLBudgetDailySafeSpendPerDayTV;
                                                                TextView safeSpendPerDayText = (TextView) km.b_2.e(budgetView, id);
                                                                if (safeSpendPerDayText != null) {
                                                                id = R.id.ASLBudgetDailySafeSpendTitleTV;
                                                                if (km.b_2.e(budgetView, id) != null) {
                                                                id = R.id.ASLBudgetDailySpentAmountTV;
                                                                TextView spentAmountText = (TextView) km.b_2.e(budgetView, id);
                                                                if (spentAmountText != null) {
                                                                id = R.id.ASLBudgetDailySpentPerDayTV;
                                                                if (km.b_2.e(budgetView, id) != null) {
                                                                id = R.id.ASLBudgetDailySpentTitleTV;
                                                                if (km.b_2.e(budgetView, id) != null) {
                                                                id = R.id.ASLBudgetDailyStatusTV;
                                                                TextView budgetStatusText = (TextView) km.b_2.e(budgetView, id);
                                                                if (budgetStatusText != null) {
                                                                id = R.id.ASLBudgetTitle;
                                                                if (km.b_2.e(budgetView, id) != null) {
                                                                id = R.id.ASLSetBudgetLL;
                                                                LinearLayout setBudgetView = (LinearLayout) km.b_2.e(budgetView, id);
                                                                if (setBudgetView != null) {
                                                                budgetBinding = new SummaryBudgetCardViewBinding((LinearLayout) budgetView, progressBar,
                                                                        budgetCardView, budgetContainerLayout, safeSpendAmountText,
                                                                        safeSpendPerDayText, spentAmountText, budgetStatusText, setBudgetView);
                                                                budgetCard = budgetCardView;
                                                                // The scroll listener checks this field for null
                                                                // before animating. Until this assignment the arc
                                                                // animation cannot fire.
                                                                arcProgressBar = progressBar;
                                                                progressBar.setTextSize(14.0F);
                                                                budgetSpentAmountTV = budgetBinding.ASLBudgetDailySpentAmountTV;
                                                                budgetSafeSpendAmountTV = budgetBinding.ASLBudgetDailySafeSpendAmountTV;
                                                                budgetSafeSpendPerDayTV = budgetBinding.ASLBudgetDailySafeSpendPerDayTV;
                                                                budgetStatusTV = budgetBinding.ASLBudgetDailyStatusTV;
                                                                setBudgetLayout = budgetBinding.ASLSetBudgetLL;
                                                                budgetContainerLayout.setOnClickListener(budgetClickListener);
                                                                // Inflated with a null parent. The view is kept as a
                                                                // field for later use and is not attached here.
                                                                topMerchantView = (LinearLayout) LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_top_merchant_view, null);
                                                                View topTxnsView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_top_txns_card_view,
                                                                        null, false);
                                                                id = R.id.ASLMapLayout;
                                                                RelativeLayout mapLayoutView = (RelativeLayout) km.b_2.e(topTxnsView, id);
                                                                if (mapLayoutView != null) {
                                                                id = R.id.ASLMapView;
                                                                MapView topTxnsMap = (MapView) km.b_2.e(topTxnsView, id);
                                                                if (topTxnsMap != null) {
                                                                id = R.id.ASLNoTxnTV;
                                                                if (km.b_2.e(topTxnsView, id) != null) {
                                                                id = R.id.ASLTopTxnCV;
                                                                CardView topTxnCardView = (CardView) km.b_2.e(topTxnsView, id);
                                                                if (topTxnCardView != null) {
                                                                id = R.id.ASLTopTxnList;
                                                                RecyclerView topTxnList = (RecyclerView) km.b_2.e(topTxnsView, id);
                                                                if (topTxnList != null) {
                                                                id = R.id.ASLTxnSeeAll;
                                                                TextView txnSeeAllText = (TextView) km.b_2.e(topTxnsView, id);
                                                                if (txnSeeAllText != null) {
                                                                id = R.id.CTMShowMap;
                                                                CardView showMapCardView = (CardView) km.b_2.e(topTxnsView, id);
                                                                if (showMapCardView != null) {
                                                                topTxnsBinding = new SummaryTopTxnsCardViewBinding((LinearLayout) topTxnsView,
                                                                        mapLayoutView, topTxnsMap, topTxnCardView, topTxnList,
                                                                        txnSeeAllText, showMapCardView);
                                                                topTxnsCard = topTxnCardView;
                                                                topTxnList.setLayoutManager(new LinearLayoutManager(1));
                                                                // topTxns is the list the adapter shows. allTopTxns
                                                                // is a separate list that this adapter never sees.
                                                                topTxns = new ArrayList<>();
                                                                allTopTxns = new ArrayList<>();
                                                                MerchantTxnAdapter transactionAdapter = new MerchantTxnAdapter(this,
                                                                        topTxns, -1, txnClickListener);
                                                                topTxnsAdapter = transactionAdapter;
                                                                // The same txnActionListener instance is shared by
                                                                // the top-transactions, top-credits and
                                                                // uncategorised adapters.
                                                                transactionAdapter.txnActionListener = txnActionListener;
                                                                topTxnList.setAdapter(transactionAdapter);
                                                                topTxnsBinding.ASLTxnSeeAll.setOnClickListener(topTxnsSeeAllClickListener);
                                                                mapView = topTxnsBinding.ASLMapView;
                                                                mapLayout = topTxnsBinding.ASLMapLayout;
                                                                // In night mode the map container is drawn at 85%
                                                                // opacity. Otherwise it is fully opaque.
                                                                if (AppUtils.isNightMode(this)) {
                                                                    mapLayout.setAlpha(0.85F);
                                                                } else {
                                                                    mapLayout.setAlpha(1.0F);
                                                                }
                                                                showMapCard = topTxnsBinding.CTMShowMap;
                                                                // On a fresh launch the map gets null. After
                                                                // recreation it gets the bundle saved under
                                                                // "mapViewSaveState".
                                                                Bundle mapState = savedInstanceState != null
                                                                        ? savedInstanceState.getBundle("mapViewSaveState")
                                                                        : null;
                                                                mapView.b(mapState);
                                                                View topCreditsView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_top_credits_card_view,
                                                                        null, false);
                                                                id = R.id.ASLCreditsSeeAll;
                                                                TextView creditsSeeAllText = (TextView) km.b_2.e(topCreditsView, id);
                                                                if (creditsSeeAllText != null) {
                                                                id = R.id.ASLNoCreditsTV;
                                                                if (km.b_2.e(topCreditsView, id) != null) {
                                                                id = R.id.ASLTopCreditsCV;
                                                                CardView topCreditsCardView = (CardView) km.b_2.e(topCreditsView, id);
                                                                if (topCreditsCardView != null) {
                                                                id = R.id.ASLTopCreditsList;
                                                                RecyclerView creditsList = (RecyclerView) km.b_2.e(topCreditsView, id);
                                                                if (creditsList != null) {
                                                                topCreditsBinding = new SummaryTopCreditsCardViewBinding((LinearLayout) topCreditsView,
                                                                        creditsSeeAllText, topCreditsCardView, creditsList);
                                                                topCreditsCard = topCreditsCardView;
                                                                creditsList.setLayoutManager(new LinearLayoutManager(1));
                                                                topCredits = new ArrayList<>();
                                                                // Credits use their own click listener. The
                                                                // uncategorised list below reuses the debit
                                                                // txnClickListener.
                                                                MerchantTxnAdapter creditAdapter = new MerchantTxnAdapter(this,
                                                                        topCredits, -1, creditTxnClickListener);
                                                                topCreditsAdapter = creditAdapter;
                                                                creditAdapter.txnActionListener = txnActionListener;
                                                                creditsList.setAdapter(creditAdapter);
                                                                topCreditsBinding.ASLCreditsSeeAll.setOnClickListener(creditClickListener);
                                                                View uncatTxnsView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_uncat_txns_card_view,
                                                                        null, false);
                                                                id = R.id.ASLUnCategorisedTxnCV;
                                                                CardView uncatCardView = (CardView) km.b_2.e(uncatTxnsView, id);
                                                                if (uncatCardView != null) {
                                                                id = R.id.ASLUncatTxnSeeAll;
                                                                TextView uncatSeeAllText = (TextView) km.b_2.e(uncatTxnsView, id);
                                                                if (uncatSeeAllText != null) {
                                                                id = R.id.ASLUncategorisedTxnList;
                                                                RecyclerView uncatList = (RecyclerView) km.b_2.e(uncatTxnsView, id);
                                                                if (uncatList != null) {
                                                                uncatTxnsBinding = new SummaryUncatTxnsCardViewBinding((LinearLayout) uncatTxnsView,
                                                                        uncatCardView, uncatSeeAllText, uncatList);
                                                                uncatTxnsCard = uncatCardView;
                                                                uncatList.setLayoutManager(new LinearLayoutManager(1));
                                                                uncatTxns = new ArrayList<>();
                                                                MerchantTxnAdapter merchantAdapter = new MerchantTxnAdapter(this,
                                                                        uncatTxns, -1, txnClickListener);
                                                                uncatTxnsAdapter = merchantAdapter;
                                                                merchantAdapter.txnActionListener = txnActionListener;
                                                                uncatList.setAdapter(merchantAdapter);
                                                                // Only the uncategorised adapter gets a category
                                                                // listener. The top-debit and top-credit adapters do
                                                                // not have one set here.
                                                                uncatTxnsAdapter.categoryListener = uncatCategoryListener;
                                                                uncatTxnsBinding.ASLUncatTxnSeeAll.setOnClickListener(uncatSeeAllClickListener);
                                                                View topCategoriesView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_top_categories_card_view,
                                                                        null, false);
                                                                id = R.id.ASLAllCategory;
                                                                TextView allCategoryText = (TextView) km.b_2.e(topCategoriesView, id);
                                                                if (allCategoryText != null) {
                                                                id = R.id.ASLCategory1IV;
                                                                ImageView categoryIcon1 = (ImageView) km.b_2.e(topCategoriesView, id);
                                                                if (categoryIcon1 != null) {
                                                                id = R.id.ASLCategory2IV;
                                                                ImageView categoryIcon2 = (ImageView) km.b_2.e(topCategoriesView, id);
                                                                if (categoryIcon2 != null) {
                                                                id = R.id.ASLCategory3IV;
                                                                ImageView categoryIcon3 = (ImageView) km.b_2.e(topCategoriesView, id);
                                                                if (categoryIcon3 != null) {
                                                                id = R.id.ASLCategory4IV;
                                                                ImageView categoryIcon4 = (ImageView) km.b_2.e(topCategoriesView, id);
                                                                if (categoryIcon4 != null) {
                                                                id = R.id.ASLCategoryChartCV;
                                                                CardView categoryChartCardView = (CardView) km.b_2.e(topCategoriesView, id);
                                                                if (categoryChartCardView != null) {
                                                                id = R.id.ASLCategoryLegend1AmountTV;
                                                                TextView legend1AmountText = (TextView) km.b_2.e(topCategoriesView, id);
                                                                if (legend1AmountText != null) {
                                                                id = R.id.ASLCategoryLegend1CategoryTV;
                                                                TextView legend1CategoryText = (TextView) km.b_2.e(topCategoriesView, id);
                                                                if (legend1CategoryText != null) {
                                                                id = R.id.ASLCategoryLegend1LL;
                                                                LinearLayout legend1Layout = (LinearLayout) km.b_2.e(topCategoriesView, id);
                                                                if (legend1Layout != null) {
                                                                id = R.id.ASLCategoryLegend2AmountTV;
                                                                TextView legend2AmountText = (TextView) km.b_2.e(topCategoriesView, id);
                                                                if (legend2AmountText != null) {
                                                                id = R.id.ASLCategoryLegend2CategoryTV;
                                                                TextView legend2CategoryText = (TextView) km.b_2.e(topCategoriesView, id);
                                                                if (legend2CategoryText != null) {
                                                                id = R.id.ASLCategoryLegend2LL;
                                                                LinearLayout legend2Layout = (LinearLayout) km.b_2.e(topCategoriesView, id);
                                                                if (legend2Layout != null) {
                                                                id = R.id.ASLCategoryLegend3AmountTV;
                                                                TextView legend3AmountText = (TextView) km.b_2.e(topCategoriesView, id);
                                                                if (legend3AmountText != null) {
                                                                id = R.id.ASLCategoryLegend3CategoryTV;
                                                                TextView legend3CategoryText = (TextView) km.b_2.e(topCategoriesView, id);
                                                                if (legend3CategoryText != null) {
                                                                id = R.id.ASLCategoryLegend3LL;
                                                                LinearLayout legend3Layout = (LinearLayout) km.b_2.e(topCategoriesView, id);
                                                                if (legend3Layout != null) {
                                                                id = R.id.ASLTopCategoryStatusTV;
                                                                TextView categoryStatusText = (TextView) km.b_2.e(topCategoriesView, id);
                                                                if (categoryStatusText != null) {
                                                                id = R.id.ASLTopCategoryTrendIV;
                                                                ImageView categoryTrendImage = (ImageView) km.b_2.e(topCategoriesView, id);
                                                                if (categoryTrendImage != null) {
                                                                id = R.id.ASLTopCategoryTrendStatusLL;
                                                                LinearLayout categoryTrendStatusLayout = (LinearLayout) km.b_2.e(topCategoriesView, id);
                                                                if (categoryTrendStatusLayout != null) {
                                                                topCategoriesBinding = new SummaryStats((LinearLayout) topCategoriesView,
                                                                        allCategoryText, categoryIcon1, categoryIcon2, categoryIcon3,
                                                                        categoryIcon4, categoryChartCardView, legend1AmountText,
                                                                        legend1CategoryText, legend1Layout, legend2AmountText,
                                                                        legend2CategoryText, legend2Layout, legend3AmountText,
                                                                        legend3CategoryText, legend3Layout, categoryStatusText,
                                                                        categoryTrendImage, categoryTrendStatusLayout);
                                                                // categoryChartCard is the field read by the scroll
                                                                // listener's visibility and tag checks.
                                                                categoryChartCard = categoryChartCardView;
                                                                category1IV = categoryIcon1;
                                                                category2IV = categoryIcon2;
                                                                category3IV = categoryIcon3;
                                                                category4IV = categoryIcon4;
                                                                categoryLegend1Layout = legend1Layout;
                                                                categoryLegend2Layout = legend2Layout;
                                                                categoryLegend3Layout = legend3Layout;
                                                                categoryLegend1AmountTV = legend1AmountText;
                                                                categoryLegend2AmountTV = legend2AmountText;
                                                                categoryLegend3AmountTV = legend3AmountText;
                                                                categoryLegend1CategoryTV = legend1CategoryText;
                                                                categoryLegend2CategoryTV = legend2CategoryText;
                                                                categoryLegend3CategoryTV = legend3CategoryText;
                                                                topCategoryTrendStatusLayout = categoryTrendStatusLayout;
                                                                topCategoryTrendIV = categoryTrendImage;
                                                                topCategoryStatusTV = categoryStatusText;
                                                                categoryTrendStatusLayout.setOnClickListener(categoryTrendClickListener);
                                                                allCategoryText.setOnClickListener(allCategoriesClickListener);
                                                                View rateAppView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_rate_app_card_view,
                                                                        null, false);
                                                                id = R.id.ASLRateAppCV;
                                                                CardView rateAppCardView = (CardView) km.b_2.e(rateAppView, id);
                                                                if (rateAppCardView != null) {
                                                                id = R.id.ASLRateAppLL;
                                                                if (km.b_2.e(rateAppView, id) != null) {
                                                                id = R.id.ASLRateNowBtn;
                                                                TextView rateNowButton = (TextView) km.b_2.e(rateAppView, id);
                                                                if (rateNowButton != null) {
                                                                id = R.id.ASLRateShareBtn;
                                                                TextView rateShareButton = (TextView) km.b_2.e(rateAppView, id);
                                                                if (rateShareButton != null) {
                                                                rateAppBinding = new SummaryRateAppCardViewBinding((LinearLayout) rateAppView,
                                                                        rateAppCardView, rateNowButton, rateShareButton);
                                                                rateAppCard = rateAppCardView;
                                                                rateNowButton.setOnClickListener(rateNowClickListener);
                                                                rateShareButton.setOnClickListener(shareClickListener);
                                                                View updateAppView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_update_app_card,
                                                                        null, false);
                                                                id = R.id.ASLUpdateAppCV;
                                                                CardView updateAppCardView = (CardView) km.b_2.e(updateAppView, id);
                                                                if (updateAppCardView != null) {
                                                                id = R.id.ASLUpdateAppLL;
                                                                LinearLayout updateAppLayout = (LinearLayout) km.b_2.e(updateAppView, id);
                                                                if (updateAppLayout != null) {
                                                                updateAppBinding = new SummaryUpdateAppCardBinding((LinearLayout) updateAppView,
                                                                        updateAppCardView, updateAppLayout);
                                                                updateAppCard = updateAppCardView;
                                                                updateAppLayout.setOnClickListener(updateAppClickListener);
                                                                View smartNotiView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_smart_noti_card_view,
                                                                        null, false);
                                                                id = R.id.ASLSmartNotificationCV;
                                                                CardView smartNotiCardView = (CardView) km.b_2.e(smartNotiView, id);
                                                                if (smartNotiCardView != null) {
                                                                id = R.id.ASLSmartNotificationLL;
                                                                LinearLayout smartNotiLayout = (LinearLayout) km.b_2.e(smartNotiView, id);
                                                                if (smartNotiLayout != null) {
                                                                smartNotiBinding = new SummarySmartNotiCardViewBinding((LinearLayout) smartNotiView,
                                                                        smartNotiCardView, smartNotiLayout);
                                                                smartNotiCard = smartNotiCardView;
                                                                smartNotiLayout.setOnClickListener(smartNotificationClickListener);
                                                                View backupView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_backup_card_view,
                                                                        null, false);
                                                                id = R.id.ASLBackUpCV;
                                                                CardView backupCardView = (CardView) km.b_2.e(backupView, id);
                                                                // This card has a single required view, so its
                                                                // missing-view check throws here directly instead of
                                                                // through the nested ladder.
                                                                if (backupCardView == null) {
                                                                String resourceName = backupView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                backupBinding = new ShortSmsAdapter((LinearLayout) backupView, backupCardView);
                                                                backupCard = backupCardView;
                                                                View lastWeekView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_last_week_card_view,
                                                                        null, false);
                                                                id = R.id.SLWCVLastWeekCV;
                                                                CardView lastWeekCardView = (CardView) km.b_2.e(lastWeekView, id);
                                                                if (lastWeekCardView != null) {
                                                                id = R.id.SLWCVMessage;
                                                                TextView lastWeekMessageText = (TextView) km.b_2.e(lastWeekView, id);
                                                                if (lastWeekMessageText != null) {
                                                                id = R.id.SLWCVParentLL;
                                                                LinearLayout lastWeekParentLayout = (LinearLayout) km.b_2.e(lastWeekView, id);
                                                                if (lastWeekParentLayout != null) {
                                                                lastWeekBinding = new SummaryLastWeekCardViewBinding((LinearLayout) lastWeekView,
                                                                        lastWeekCardView, lastWeekMessageText, lastWeekParentLayout);
                                                                lastWeekCard = lastWeekCardView;
                                                                lastWeekMessageTV = lastWeekMessageText;
                                                                lastWeekParentLayout.setOnClickListener(lastWeekClickListener);
                                                                // These run only after every card field has been
                                                                // assigned. Moving them earlier would leave some
                                                                // card fields still null.
                                                                addSectionViews();
                                                                // Loading starts after the start/end calendars and
                                                                // all adapters with their backing lists are in
                                                                // place.
                                                                loadSummaries();
                                                                if (showIntro) {
                                                                // The intro dialog is built 800 ms after onCreate
                                                                // and is skipped if the activity is finishing by
                                                                // then.
                                                                toolbar.postDelayed(new Runnable() {
                                                                @Override
                                                                public final void run() {
                                                                if (!isFinishing()) {
                                                                // The preferences file is opened again inside the
                                                                // Runnable and handed to the dismiss listener,
                                                                // rather than reusing the prefs field.
                                                                SharedPreferences sharedPreferences = getSharedPreferences(
                                                                        PreferenceManager.b(SummaryActivity.this), 0);
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(R.style.AppCompatAlertDialogStyle,
                                                                        SummaryActivity.this);
                                                                View dialogView = LayoutInflater.from(SummaryActivity.this)
                                                                        .inflate(R.layout.summary_intro_dialog,
                                                                        null, false);
                                                                // Dialog views use the same lookup ladder, with
                                                                // their own dialogId variable. A missing view throws
                                                                // from inside this delayed Runnable, so the crash
                                                                // comes about 800 ms later on the UI thread, not
                                                                // during onCreate.
                                                                int dialogId = R.id.SIDBottomBtn;
                                                                View bottomButton = (LinearLayout) km.b_2.e(dialogView, dialogId);
                                                                if (bottomButton != null) {
                                                                dialogId = R.id.SIDCircleBgIV;
                                                                ImageView circleBackground = (ImageView) km.b_2.e(dialogView, dialogId);
                                                                if (circleBackground != null) {
                                                                dialogId = R.id.SIDGotitTV;
                                                                View gotItButton = (TextView) km.b_2.e(dialogView, dialogId);
                                                                if (gotItButton != null) {
                                                                dialogId = R.id.SIDLaterTV;
                                                                if (km.b_2.e(dialogView, dialogId) != null) {
                                                                dialogId = R.id.SIDMessageTV;
                                                                TextView messageText = (TextView) km.b_2.e(dialogView, dialogId);
                                                                if (messageText != null) {
                                                                dialogId = R.id.SIDSummaryIV;
                                                                if (km.b_2.e(dialogView, dialogId) != null) {
                                                                dialogId = R.id.SIDSummaryIntroIV;
                                                                if (km.b_2.e(dialogView, dialogId) != null) {
                                                                dialogId = R.id.SIDTitleTV;
                                                                TextView titleText = (TextView) km.b_2.e(dialogView, dialogId);
                                                                if (titleText != null) {
                                                                dialogId = R.id.SIDTopFL;
                                                                if (km.b_2.e(dialogView, dialogId) != null) {
                                                                dialogId = R.id.SIDYesTV;
                                                                if (km.b_2.e(dialogView, dialogId) != null) {
                                                                RelativeLayout dialogLayout = (RelativeLayout) dialogView;
                                                                // The bottom button row is always hidden. Only the
                                                                // got-it button is wired.
                                                                bottomButton.setVisibility(View.GONE);
                                                                Drawable circleDrawable = TintHelper.wrap(ContextColors.Drawables.getDrawable(
                                                                        SummaryActivity.this, R.drawable.ic_circle));
                                                                // Only viewMode 1 gets the weekly title, message and
                                                                // green circle. Every other value, including 2, gets
                                                                // the daily text and amber circle.
                                                                if (viewMode == 1) {
                                                                // The drawable is mutated before tinting, so the
                                                                // tint is not shared with other users of ic_circle.
                                                                TintHelper.Tinter.setTint(circleDrawable.mutate(),
                                                                        getResources().getColor(R.color.l_green));
                                                                titleText.setText(getResources()
                                                                        .getString(R.string.weekly_summary_intro_dialog_title));
                                                                messageText.setText(getResources()
                                                                        .getString(R.string.weekly_summary_intro_dialog_message));
                                                                } else {
                                                                TintHelper.Tinter.setTint(circleDrawable.mutate(),
                                                                        getResources().getColor(R.color.a_amber));
                                                                titleText.setText(getResources()
                                                                        .getString(R.string.daily_summary_intro_dialog_title));
                                                                messageText.setText(getResources()
                                                                        .getString(R.string.daily_summary_intro_dialog_message));
                                                                }
                                                                circleBackground.setImageDrawable(circleDrawable);
                                                                builder.a.r = dialogLayout;
                                                                gotItButton.setOnClickListener(new IntroGotItClickListener(SummaryActivity.this));
                                                                // introDialog is assigned only once this Runnable
                                                                // runs, so it stays null for at least the first 800
                                                                // ms and stays null when showIntro is false.
                                                                introDialog = builder.h();
                                                                introDialog.setOnDismissListener(new IntroDismissListener(SummaryActivity.this,
                                                                        sharedPreferences));
                                                                // Returns before the missing-view throw below, which
                                                                // is reached only when a dialog lookup failed.
                                                                return;
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                String resourceName = dialogView.getResources()
                                                                        .getResourceName(dialogId);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                }, 800L);
                                                                }
                                                                // Only event values 0 and 1 are logged. A fresh
                                                                // launch without the extra reads -1 and logs
                                                                // nothing.
                                                                if (eventValue == 0 || eventValue == 1) {
                                                                eventsManager.logEvent(new AnalyticsEvent.SummaryOpened(analyticsScreenName, eventValue));
                                                                }
                                                                // Both update actions go to the same walnutReceiver.
                                                                IntentFilter intentFilter = new IntentFilter();
                                                                intentFilter.addAction("walnut.app.WALNUT_UPDATE");
                                                                intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
                                                                // The receiver is registered last, after every card
                                                                // and list exists.
                                                                broadcastManager.b(walnutReceiver, intentFilter);
                                                                return;
                                                                }
                                                                }
                                                                }
                                                                // Each of the throws below belongs to one card
                                                                // layout. It names the id of the last lookup tried
                                                                // in that card, because id was overwritten just
                                                                // before that lookup.
                                                                String resourceName = lastWeekView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                String resourceName = smartNotiView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                String resourceName = updateAppView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                }
                                                                }
                                                                String resourceName = rateAppView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                String resourceName = topCategoriesView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                }
                                                                String resourceName = uncatTxnsView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                }
                                                                }
                                                                String resourceName = topCreditsView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                String resourceName = topTxnsView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                String resourceName = budgetView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                }
                                                                String resourceName = drawdownView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                String resourceName = remindersView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                }
                                                                String resourceName = totalSpendsView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the required root-layout lookups returned null. At that point
        // id still holds the last id that was tried, so the message names the exact view that is
        // missing from activity_summary_layout.
        String missingId = inflated.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Opens the transaction list for the day of the tapped bar. The chart's tag must hold an
     * ArrayList<SpendBarData> indexed like the chart's x values.
     */
    public final class BarChartSelectionListener implements OnBarSelectListener {
        /**
         * The target is a single day: from the bar's timestamp to the end of that same day.
         */
        @Override
        public final void onValueSelected(ChartEntry entry, ChartValue value) {
            // The tag is cast without a check. A tag that is not an ArrayList<SpendBarData> throws
            // here, and a null tag fails at the get below.
            ArrayList<SpendBarData> summaryList = (ArrayList) barChart.getTag();
            if (barChart != null) {
                // The highlight is cleared straight away, so a tapped bar does not stay selected
                // when the user returns.
                barChart.clearHighlight();
            }
            // entry.xIndex must be within summaryList's bounds. A null element at that index is
            // skipped and nothing opens.
            SpendBarData barData = summaryList.get(entry.xIndex);
            if (barData != null) {
                Calendar c = Calendar.getInstance();
                // Example: a bar stamped 00:00 on the 5th gives the range 00:00 to the end-of-day
                // value on the 5th. The start passed on is the bar's own timestamp, not one that
                // has been re-snapped to midnight.
                c.setTimeInMillis(barData.millis);
                CalendarHelper.setEndOfDay(c);
                // The subtitle is built from the bar's start timestamp, not from the end-of-day
                // value.
                String formattedDate = CalendarHelper.getDisplayDate(barData.millis, false);
                // The result comes back under request code 4448.
                startActivityForResult(TxnListActivity.createIntent(SummaryActivity.this,
                        barData.millis,
                        c.getTimeInMillis(),
                        "All Transactions",
                        formattedDate,
                        1), 4448);
            }
        }

        /**
         * Clearing a selection needs no action, because highlights are already cleared when a bar
         * is tapped.
         */
        @Override
        public final void onNothingSelected() {
        }
    }
}
