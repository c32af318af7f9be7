/*
 * Shows the transactions that carry one tag value over a date range, on three pager pages (spends,
 * categories, merchants) under one shared header that slides up as the lists scroll. onCreate
 * reads the tag, account and range from the intent or the saved state. It then builds the pages
 * and their adapters, starts a background load of the period tabs and calls reloadData, which
 * queries off the main thread and hands results to consumer objects. startCalendar and endCalendar
 * hold the range that is shared by everything: tab picks, bar picks, the date pickers and the
 * period links all rewrite them and then call reloadData. finish returns resultCode and
 * resultIntent so the calling screen can tell whether it should reload.
 */
package com.evdevio.walnut.app.pfm;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evdevio.walnut.app.adapters.CategoriesAdapter;
import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.api.ReportApi;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryData;
import com.evdevio.walnut.app.components.DebitCategoryInfo;
import com.evdevio.walnut.app.components.MerchantData;
import com.evdevio.walnut.app.components.Report;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.TabData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.customviews.ScrollRecyclerView;
import com.evdevio.walnut.app.customviews.WalnutEmptyState;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsActivity;
import com.evdevio.walnut.app.repository.CategoryColors;
import com.evdevio.walnut.app.repository.TransactionRepository;
import com.evdevio.walnut.app.sync.BackupWorker;
import com.evdevio.walnut.app.utility.AppUtils;
import com.evdevio.walnut.app.utility.NumberFormatUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import actions.BalanceClickListener;
import analytics.AnalyticsEvent;
import broadcasts.BroadcastHub;
import callbacks.CategoryClickCallback;
import callbacks.FilterResetClickListener;
import callbacks.TransactionClickCallback;
import callbacks.TransactionUpdateCallback;
import chartdata.ChartDataBase;
import chartdata.ChartEntry;
import chartdata.SliceChartData;
import chartdata.SliceDataSet;
import chartlisteners.OnBarSelectListener;
import chartparts.ChartLegend;
import chartparts.EasingOption;
import chartutils.ChartMetrics;
import chartutils.HighlightInfo;
import chartutils.PercentValueFormatter;
import clickconsumers.MonthDropDownClickConsumer;
import clickhandlers.EndDateClickListener;
import clickhandlers.FilterCloseClickListener;
import clickhandlers.MerchantClickCallback;
import clickhandlers.StartDateClickListener;
import colors.ColorResolver;
import consumers.ErrorLogger;
import databinding.ActivityTagTxnListBinding;
import databinding.BalanceHeaderBinding;
import databinding.CategoriesViewBinding;
import databinding.DialogBinding;
import databinding.HeaderBinding;
import databinding.MonthNavFooterBinding;
import databinding.NavDrawerBinding;
import databinding.PieChartBinding;
import databinding.SpendChartBinding;
import decorations.DividerDecoration;
import disposables.DisposableBag;
import errorconsumers.ErrorIgnorer;
import formatting.AmountFormatter;
import handlers.BackClickConsumer;
import handlers.FilterApplyClickListener;
import handlers.RangeTwoClickListener;
import handlers.TransactionActionHandler;
import listadapters.MerchantsAdapter;
import listadapters.TabPagerAdapter;
import logging.AppLogger;
import mainthread.UiScheduler;
import notifications.NotificationsChecker;
import radiohandlers.RangeThreeClickListener;
import reactive.Stream;
import schedulers.WorkSchedulers;
import security.AmountLock;
import security.BalanceLock;
import security.PinLock;
import subjects.ValueSubject;
import tasks.RefreshTransactionsTask;
import tracking.EventTracker;
import uiutils.NotificationAccess;
import uiutils.TextLinkUtils;
import viewclicks.ClickStreams;
import viewlookup.ViewFinder;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Shows the transactions carrying a given tag value, split into Spends, Categories and Merchants pages.
 */
public class TagTxnListActivity extends AppCompatActivity {

    /**
     * Marker type only; onBackPressed casts the stored instance to DrawerBackPressHandler to reach
     * the activity and its drawer, so any other implementation assigned to backPressHandler would
     * fail that cast.
     */
    public interface BackPressHandler {}

    public static final int DEFAULT_INDEX = 0;

    /**
     * The bounds of the range currently shown. Queries, labels, export parameters and the
     * period-link footer all read these two calendars. Some paths mutate them in place and others
     * replace them with new instances, so code that keeps a reference must not assume it stays
     * current.
     */
    public Calendar startCalendar;
    public Calendar endCalendar;
    public Calendar todayCalendar;
    public RelativeLayout startDateLayout;
    public RelativeLayout endDateLayout;
    public ActivityTagTxnListBinding activityBinding;
    public RadioButton rangeOneRadio;
    public RadioButton rangeTwoRadio;
    public RadioButton rangeThreeRadio;
    public RadioButton emailToggle;
    public TextView titleView;
    public TextView subTitleView;
    public ImageView headerImageView;
    public ArrayList<View> pagerViews;
    public TextView emailPromptView;
    public TabLayout monthSelectorTabs;
    public TextView notificationStatusView;
    public ViewPager monthPager;
    public TextView startDateView;
    public TabPagerAdapter monthPagerAdapter;
    public TextView endDateView;
    public ImageView downloadButton;
    public Calendar tempStartCalendar;
    public ImageView monthDropDownIcon;
    public Calendar tempEndCalendar;
    public TabLayout tabLayout;
    public LinearLayout monthSelectorLayout2;
    public ArrayList<TabData> tabDataList;
    /**
     * The bar last picked in the spend chart. barSelectListener re-applies it when a touch selects
     * nothing, and it skips the reload when the same bar is touched again.
     */
    public HighlightInfo highlightedValue;
    public LinearLayout monthDropDownLayout;
    /**
     * Account filter for every query. It is -1 when the intent carries no AccountID;
     * countTagTransactions then passes null account ids, and the same -1 reaches
     * database.getAccount and getTransactionsTotal.
     */
    public int accountId;
    public ImageView toolbarIconView;
    /**
     * The tag being shown. countTagTransactions counts a transaction only when one element of its
     * comma-split tag string equals this value exactly.
     */
    public String tagValue;
    public MerchantTxnAdapter.TxnViewHolder selectedViewHolder;
    public HeaderBinding headerBinding;
    public String intentAction;
    public ScrollRecyclerView transactionList;
    public BroadcastHub localBroadcastManager;
    public ArrayList<Transaction> transactions;
    public WalnutDatabase database;
    public MerchantTxnAdapter transactionAdapter;
    public NumberFormat amountFormat;
    public float headerHeight;
    public NavDrawerBinding navDrawerBinding;
    public DrawerLayout drawerLayout;
    public View spacerView;
    public PieChart pieChart;
    public MonthNavFooterBinding dateNavBinding;
    public Snackbar snackbar;
    public Account account;
    public CategoriesViewBinding categoriesBinding;
    public WalnutEmptyState emptyCategoriesView;
    public ScrollRecyclerView categoryList;
    public SimpleDateFormat dayFormat;
    public ArrayList<CategoryData> categories;
    public SimpleDateFormat longDayFormat;
    public CategoriesAdapter categoriesAdapter;
    public int pickedYear;
    public AmountFormatter amountFormatter;
    public int pickedDay;
    public NumberFormat numberFormat;
    public int pickedMonth;
    /**
     * Handed to setResult in finish. onCreate starts it at 0 (RESULT_CANCELED), and it becomes
     * RESULT_OK together with a ReloadData intent whenever data here may have changed, so the
     * caller knows to refresh.
     */
    public int resultCode;
    public View categorySpacerView;
    public Intent resultIntent;
    public BackPressHandler backPressHandler;
    public CategoriesViewBinding merchantsBinding;
    public SharedPreferences sharedPreferences;
    public WalnutEmptyState emptyMerchantsView;
    public LinearLayout monthSelectorLayout;
    public ScrollRecyclerView merchantList;
    public LinearLayout headerLayout;
    public ArrayList<MerchantData> merchants;
    public MerchantsAdapter merchantAdapter;
    public DisposableBag compositeDisposable;
    public String title;
    public View merchantSpacerView;
    public String subTitle;
    /**
     * Range as given by the caller. A start of 0 means begin at the database's first transaction,
     * and an end of -1 means use the helper's default end. These values, not the later calendars,
     * are what onSaveInstanceState writes.
     */
    public long startPoint;
    public long endPoint;
    public boolean hasLoaded = false;
    public final ArrayList<View> extraViews = new ArrayList<>();
    public final String dayFormatPattern = "dd-MM-yyyy";
    public final String longDayFormatPattern = "dd MMMM yyyy";
    /**
     * The transaction tapped while amounts were locked. onPinVerified opens it after a successful
     * unlock, and a cancelled unlock (request 4600) clears it.
     */
    public Transaction pendingTransaction = null;
    /**
     * The pager page to open first, read from the intent only. A restored instance keeps the field
     * default of 0, and spendGraphOpen likewise returns to false.
     */
    public int defaultTabPosition = 0;
    public boolean spendGraphOpen = false;
    public int viewMode = 0;

    /**
     * Reacts to picks in the period tab strip. Each tab's custom view carries a holder whose
     * TabData supplies the period bounds and title.
     */
    public final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public final void a(TabLayout.Tab tab) {
        }

        @Override
        public final void onTabSelected(TabLayout.Tab tab) {
            View customView = tab.e;
            // A tab without a custom view or without a holder tag is ignored, and the current
            // range stays as it was.
            if (customView != null && customView.getTag() != null) {
                TabData tabData = ((TabData.TabViewHolder) tab.e.getTag()).tabData;
                // The shared calendars are mutated in place rather than replaced, then reloadData
                // runs with isTabClick set to true.
                startCalendar.setTimeInMillis(tabData.startTime);
                endCalendar.setTimeInMillis(tabData.endTime);
                title = tabData.title;
                reloadData(true);
            }
        }

        @Override
        public final void c(TabLayout.Tab tab) {
        }
    };

    /**
     * Supplies the blank first row of the spends list and keeps the inflated view.
     * updateVisibleHeader dereferences it, so the adapter must call getHeader before asking for an
     * update.
     */
    public final MerchantTxnAdapter.TransactionHeaderCallback transactionHeaderCallbacks = new MerchantTxnAdapter.TransactionHeaderCallback() {

        public View mHeaderView;

        @Override
        public final void updateVisibleHeader() {
            mHeaderView.invalidate();
            mHeaderView.requestLayout();
        }

        @Override
        public final View getHeader(ViewGroup parent) {
            return mHeaderView = LayoutInflater.from(TagTxnListActivity.this).inflate(R.layout.empty_header_140, parent, false);
        }
    };

    /**
     * Sizes a blank footer so the spends page is always tall enough to scroll the shared header
     * fully out of view, even when there are only a few rows.
     */
    public final MerchantTxnAdapter.TransactionFooterCallback transactionFooterCallbacks = new MerchantTxnAdapter.TransactionFooterCallback() {

        @Override
        public final void updateFooter() {
            // Only children attached to the list right now are measured, and only those tagged
            // with transaction, date-header or summary holders. The height therefore reflects what
            // is laid out at this moment, not the whole data set.
            int transactionItemsHeight = 0;
            boolean headerAvailable = false;
            for (int i = 0; i < transactionList.getChildCount(); i++) {
                if (transactionList.getChildAt(i).getTag() instanceof MerchantTxnAdapter.TxnViewHolder
                        || transactionList.getChildAt(i).getTag() instanceof MerchantTxnAdapter.DateHeaderViewHolder
                        || transactionList.getChildAt(i).getTag() instanceof MerchantTxnAdapter.SummaryViewHolder) {
                    if (transactionList.getChildAt(i).getTag() instanceof MerchantTxnAdapter.DateHeaderViewHolder) {
                        // Whether any date header is attached decides the extra 70 dp reduction
                        // applied below.
                        headerAvailable = true;
                    }
                    transactionItemsHeight += transactionList.getChildAt(i).getHeight();
                }
            }
            // The spacer fills the pager below the rows so the list can always scroll the header away
            if (monthSelectorLayout2.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams params = spacerView.getLayoutParams();
                // Worked case: pager 1000 px, rows 600 px, tab strip 100 px and a visible selector
                // 80 px give 80 + 300 = 380 px. With no date header attached, 70 dp converted to
                // px is then subtracted. When the rows exceed the space, the sum goes below zero.
                int remaining = monthPager.getHeight() - transactionItemsHeight - monthSelectorTabs.getHeight();
                params.height = Math.round(monthSelectorLayout2.getHeight() + remaining)
                        + (headerAvailable ? 0 : -(int) AppUtils.dpToPx(70, TagTxnListActivity.this));
            } else {
                spacerView.getLayoutParams().height = Math.round(monthPager.getHeight() - transactionItemsHeight
                        - monthSelectorTabs.getHeight())
                        + (headerAvailable ? 0 : -(int) AppUtils.dpToPx(70, TagTxnListActivity.this));
            }
            // Only the params object was changed, so a layout pass has to be requested for the new
            // height to take effect.
            spacerView.requestLayout();
        }

        @Override
        public final View makeFooterView(ViewGroup parent) {
            // Each call makes a new zero-height spacer and replaces spacerView, so updateFooter
            // always resizes the most recently created one.
            spacerView = new View(TagTxnListActivity.this);
            int height = (int) AppUtils.dpToPx(0, TagTxnListActivity.this);
            spacerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return spacerView;
        }
    };

    /**
     * Footer that links to the periods before and after the current one in tabDataList. It keeps
     * its own view references, which makeFooterView fills in.
     */
    public final MerchantTxnAdapter.TransactionFooterCallback transactionDateNavCallbacks = new MerchantTxnAdapter.TransactionFooterCallback() {
        public TextView prevMonthText;
        public TextView nextMonthText;
        public LinearLayout navPrev;
        public LinearLayout navNext;

        @Override
        public final void updateFooter() {
            // Find the TabData corresponding to the startCalendar
            TabData currentTabData = null;
            if (tabDataList != null) {
                for (TabData tabData : tabDataList) {
                    // The match uses the exact millisecond start. A range whose start equals no
                    // tab's start hides the whole footer, and so does an empty tabDataList.
                    if (tabData.startTime == startCalendar.getTimeInMillis()) {
                        currentTabData = tabData;
                        break;
                    }
                }
            }

            if (currentTabData != null) {
                dateNavBinding.root.setVisibility(View.VISIBLE);

                // With three tabs and the current one at index 0, the previous link is hidden and
                // the next link shows index 1. At index 2 only the previous link, showing index 1,
                // remains.
                int indexOfCurrentTabData = tabDataList.indexOf(currentTabData);

                // We have valid Prev
                if (indexOfCurrentTabData > 0) {
                    navPrev.setVisibility(View.VISIBLE);
                    prevMonthText.setText(tabDataList.get(indexOfCurrentTabData - 1).title);
                    // The neighbour's start time is kept as a Long tag on the text view next to
                    // its title.
                    prevMonthText.setTag(Long.valueOf(tabDataList.get(indexOfCurrentTabData - 1).startTime));
                } else {
                    navPrev.setVisibility(View.GONE);
                }

                // We have valid Next
                if (indexOfCurrentTabData < tabDataList.size() - 1) {
                    navNext.setVisibility(View.VISIBLE);
                    nextMonthText.setText(tabDataList.get(indexOfCurrentTabData + 1).title);
                    nextMonthText.setTag(Long.valueOf(tabDataList.get(indexOfCurrentTabData + 1).startTime));
                } else {
                    navNext.setVisibility(View.GONE);
                }

                // When neither link is visible, the bordered background is removed so an empty
                // bordered strip is not drawn.
                if (navPrev.getVisibility() == View.GONE && navNext.getVisibility() == View.GONE) {
                    dateNavBinding.root.setBackgroundResource(0);
                } else {
                    dateNavBinding.root.setBackgroundResource(R.drawable.top_bottom_bordered_white_bg);
                }
            } else {
                dateNavBinding.root.setVisibility(View.GONE);
            }
        }

        @Override
        public final View makeFooterView(ViewGroup parent) {
            // The footer is inflated once and reused. Later calls return the same root, and the
            // click subscriptions are made only on the first call, so taps are never handled
            // twice.
            if (dateNavBinding == null) {
                dateNavBinding = MonthNavFooterBinding.inflate(LayoutInflater.from(TagTxnListActivity.this), parent);

                navPrev = dateNavBinding.prevLayout;
                navNext = dateNavBinding.nextLayout;
                prevMonthText = dateNavBinding.prevMonthText;
                nextMonthText = dateNavBinding.nextMonthText;

                // Both consumers receive this callback object, whose text views carry the
                // neighbouring start times set in updateFooter.
                ClickStreams.clicks(navPrev).subscribe(new PrevMonthClickConsumer(this));
                ClickStreams.clicks(navNext).subscribe(new NextMonthClickConsumer(1, this));
            }
            return dateNavBinding.root;
        }
    };

    /**
     * Blank first row for the categories list, kept so updateVisibleHeader can re-measure it.
     * getHeader must run before any update.
     */
    public final CategoriesAdapter.CategoriesHeaderCallback categoryHeaderCallbacks = new CategoriesAdapter.CategoriesHeaderCallback() {
        public View categoryHeaderView;

        @Override
        public final void updateVisibleHeader() {
            categoryHeaderView.invalidate();
            categoryHeaderView.requestLayout();
        }

        @Override
        public final View getHeader(RecyclerView parent) {
            return categoryHeaderView = LayoutInflater.from(TagTxnListActivity.this).inflate(R.layout.empty_header_140, parent, false);
        }
    };

    /**
     * Same spacer sizing as the spends footer, but it checks that the spacer and its params exist,
     * counts only category and sub-category rows, and applies no 70 dp correction.
     */
    public final CategoriesAdapter.CategoriesFooterCallback categoryFooterCallbacks = new CategoriesAdapter.CategoriesFooterCallback() {

        @Override
        public final void updateFooter() {
            if (categorySpacerView != null && categorySpacerView.getLayoutParams() != null) {
                int categoryItemsHeight = 0;
                for (int i = 0; i < categoryList.getChildCount(); i++) {
                    if (categoryList.getChildAt(i).getTag() instanceof CategoriesAdapter.CategoryItemViewHolder
                            || categoryList.getChildAt(i).getTag() instanceof CategoriesAdapter.SubCategoryItemViewHolder) {
                        categoryItemsHeight = categoryList.getChildAt(i).getHeight() + categoryItemsHeight;
                    }
                }
                // Worked case: pager 1000, category rows 500, tabs 100 and a visible selector 80
                // give a spacer of 80 + 400 = 480 px. With the selector gone the spacer is 400 px.
                if (monthSelectorLayout2.getVisibility() == View.VISIBLE) {
                    ViewGroup.LayoutParams params = categorySpacerView.getLayoutParams();
                    int remaining = monthPager.getHeight() - categoryItemsHeight - monthSelectorTabs.getHeight();
                    params.height = Math.round(monthSelectorLayout2.getHeight() + remaining);
                } else {
                    categorySpacerView.getLayoutParams().height = Math.round(monthPager.getHeight() - categoryItemsHeight
                            - monthSelectorTabs.getHeight());
                }
                categorySpacerView.requestLayout();
            }
        }

        @Override
        public final View makeFooterView(RecyclerView parent) {
            categorySpacerView = new View(TagTxnListActivity.this);
            categorySpacerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) AppUtils.dpToPx(0, TagTxnListActivity.this)));
            // The spacer is painted with the screen background colour; the spends and merchants
            // spacers keep the default.
            categorySpacerView.setBackgroundColor(getResources().getColor(R.color.screen_background_primary));
            return categorySpacerView;
        }
    };

    /**
     * Blank first row for the merchants list. getHeader must run before updateVisibleHeader, which
     * uses the stored view.
     */
    public final MerchantsAdapter.MerchantHeaderCallback merchantHeaderCallbacks = new MerchantsAdapter.MerchantHeaderCallback() {
        public View merchantHeaderView;

        @Override
        public final void updateVisibleHeader() {
            merchantHeaderView.invalidate();
            merchantHeaderView.requestLayout();
        }

        @Override
        public final View getHeader(RecyclerView parent) {
            return merchantHeaderView = LayoutInflater.from(TagTxnListActivity.this).inflate(R.layout.empty_header_140, parent, false);
        }
    };

    /**
     * Pads the merchants page so the shared header can scroll away. Only rows tagged with merchant
     * item holders count toward the measured height.
     */
    public final MerchantsAdapter.MerchantFooterCallback merchantFooterCallbacks = new MerchantsAdapter.MerchantFooterCallback() {

        @Override
        public final void updateFooter() {
            int merchantItemsHeight = 0;
            for (int i = 0; i < merchantList.getChildCount(); i++) {
                if (merchantList.getChildAt(i).getTag() instanceof MerchantsAdapter.MerchantItemViewHolder) {
                    merchantItemsHeight = merchantList.getChildAt(i).getHeight() + merchantItemsHeight;
                }
            }
            if (monthSelectorLayout2.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams params = merchantSpacerView.getLayoutParams();
                int remaining = monthPager.getHeight() - merchantItemsHeight - monthSelectorTabs.getHeight();
                params.height = Math.round(monthSelectorLayout2.getHeight() + remaining);
            } else {
                merchantSpacerView.getLayoutParams().height = Math.round(monthPager.getHeight() - merchantItemsHeight
                        - monthSelectorTabs.getHeight());
            }
            merchantSpacerView.requestLayout();
        }

        @Override
        public final View makeFooterView() {
            // A new zero-height spacer replaces merchantSpacerView on each call, and updateFooter
            // resizes that latest one.
            merchantSpacerView = new View(TagTxnListActivity.this);
            merchantSpacerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) AppUtils.dpToPx(0, TagTxnListActivity.this)));
            return merchantSpacerView;
        }
    };

    /**
     * One listener is shared by all three lists. It moves the floating header as any list scrolls
     * and realigns the other lists when scrolling stops.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void a(int newState, RecyclerView recyclerView) {
            // Keeps the shared header offset of all three lists in sync once scrolling stops
            if (newState == 0) {
                // The header's hidden distance is the target scroll offset for the other lists.
                // Example: header at -90 px and categoryList scrolled 30 px, so categoryList is
                // scrolled by another 60 px.
                float headerShift = -headerLayout.getTranslationY();
                RecyclerView spendsList = transactionList;
                if (recyclerView == spendsList) {
                    // A page the pager has not attached is skipped. Around each correction the
                    // listener is removed, so this listener does not react to that programmatic
                    // scroll.
                    if (categoryList.isAttachedToWindow()) {
                        categoryList.removeOnScrollListener(this);
                        categoryList.scrollBy(0, (int) (headerShift - categoryList.getVerticalScroll()));
                        categoryList.addOnScrollListener(this);
                    }
                    if (merchantList.isAttachedToWindow()) {
                        merchantList.removeOnScrollListener(this);
                        merchantList.scrollBy(0, (int) (headerShift - merchantList.getVerticalScroll()));
                        merchantList.addOnScrollListener(this);
                    }
                } else if (recyclerView == categoryList) {
                    if (spendsList.isAttachedToWindow()) {
                        transactionList.removeOnScrollListener(this);
                        transactionList.scrollBy(0, (int) (headerShift - transactionList.getVerticalScroll()));
                        transactionList.addOnScrollListener(this);
                    }
                    if (merchantList.isAttachedToWindow()) {
                        merchantList.removeOnScrollListener(this);
                        merchantList.scrollBy(0, (int) (headerShift - merchantList.getVerticalScroll()));
                        merchantList.addOnScrollListener(this);
                    }
                } else if (recyclerView == merchantList) {
                    if (spendsList.isAttachedToWindow()) {
                        transactionList.removeOnScrollListener(this);
                        transactionList.scrollBy(0, (int) (headerShift - transactionList.getVerticalScroll()));
                        transactionList.addOnScrollListener(this);
                    }
                    if (categoryList.isAttachedToWindow()) {
                        categoryList.removeOnScrollListener(this);
                        categoryList.scrollBy(0, (int) (headerShift - categoryList.getVerticalScroll()));
                        categoryList.addOnScrollListener(this);
                    }
                }
            }
        }

        @Override
        public final void b(RecyclerView recyclerView, int dx, int dy) {
            // The header moves by dy and is clamped between fully shown (0) and fully hidden
            // (-headerHeight). Example: headerHeight 420 px, header at -400 and dy 50 give 450, so
            // it stops at -420. A dy of -500 from -400 gives -100, so it goes to 0.
            float currentHeaderTop = -headerLayout.getTranslationY();
            float nextHeaderTop = currentHeaderTop + dy;

            if (nextHeaderTop >= headerHeight) {
                headerLayout.setTranslationY(-headerHeight);
            } else if (nextHeaderTop <= 0.0F) {
                headerLayout.setTranslationY(0.0F);
            } else {
                headerLayout.setTranslationY(-nextHeaderTop);
            }
        }
    };

    /**
     * The header placed above the pages, which onCreate adds to monthSelectorLayout. onPinVerified
     * later forces it to refresh.
     */
    public final BalanceHeaderCallbacks balanceHeaderCallbacks = new BalanceHeaderCallbacks();

    /**
     * Builds the categories pie chart from the categories list whenever the adapter asks, and
     * creates the chart view it draws into.
     */
    public final CategoriesAdapter.CategoriesChartCallback categoryChartCallbacks = new CategoriesAdapter.CategoriesChartCallback() {

        public PieChartBinding chartBinding;
        public boolean mSetUpRunning = true;

        @Override
        public final void setupChart() {
            // The flag is cleared while the chart is being built, so a nested call returns at
            // once. Every later adapter refresh rebuilds the chart from the current categories.
            if (!mSetUpRunning) {
                return;
            }
            mSetUpRunning = false;
            // Four parallel lists are built: x labels, legend texts, entries and colours. The
            // entry index equals the position in these lists.
            ArrayList<ChartEntry> yVals = new ArrayList<>();
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<String> strLegEntries = new ArrayList<>();
            ArrayList<Integer> colList = new ArrayList<>();
            boolean temp = false;
            double totalTranx = 0.0;
            // The first pass totals the spends of type 0 categories only. If there is none, the
            // chart is hidden at the end of this method.
            for (CategoryData categoryData : categories) {
                if (categoryData.type == 0) {
                    totalTranx += categoryData.spendsTotal;
                    temp = true;
                }
            }
            if (temp) {
                PercentValueFormatter percentFormatter = new PercentValueFormatter();
                for (CategoryData categoryData : categories) {
                    // Type 1 categories and categories whose total is zero or less get no slice,
                    // no legend line and no colour.
                    if (categoryData.type == 1) {
                        continue;
                    }
                    double spendsTotal = categoryData.spendsTotal;
                    if (spendsTotal <= 0.0) {
                        continue;
                    }
                    xVals.add(amountFormat.format(Math.round(spendsTotal)));
                    String xValsTemp = DebitCategoryInfo.Companion.getCategoryNameFromCategory(TagTxnListActivity.this,
                            categoryData.categoryName);
                    // Names longer than 15 characters are cut to their first 14, so a 16-character
                    // name loses two characters while a 15-character name stays whole.
                    if (xValsTemp.length() > 15) {
                        xValsTemp = xValsTemp.substring(0, 14);
                    }
                    strLegEntries.add(xValsTemp + " "
                            + percentFormatter.format((float) (categoryData.spendsTotal / totalTranx * 100.0)));
                    // The category name is kept as the entry's data. CategorySliceListener reads
                    // it back to open that category.
                    yVals.add(new ChartEntry(Math.round(categoryData.spendsTotal), yVals.size(), categoryData.categoryName));
                    colList.add(Integer.valueOf(CategoryColors.getCategoryColor(TagTxnListActivity.this, categoryData.categoryName)));
                }

                // Slices below 5% are drawn at 5% so they stay visible; the real share is kept separately
                Float total = (float) totalTranx;
                for (ChartEntry ele : yVals) {
                    // Example: total 1000 and an entry of 20 give 2. The real 2% is stored as
                    // percentage, and the drawn value becomes 5.
                    Float res = ele.value / total * 100.0F;
                    ele.percentage = res;
                    ele.value = res < 5.0F ? 5.0F : res;
                }

                ChartLegend chartLegend = pieChart.getLegend();
                chartLegend.position = 2;
                // The sizes follow the count of all categories, skipped ones included. Text is 11
                // for up to 10 categories, 10 for 11 or 12, and 8 above 12, and the colour swatch
                // shrinks from 10 to 8 dp above 12.
                chartLegend.setTextSize(categories.size() > 12 ? 8.0F : categories.size() > 10 ? 10.0F : 11.0F);
                chartLegend.textColor = ColorResolver.getColor(TagTxnListActivity.this, R.color.secondary_text_color);
                chartLegend.form = 2;
                chartLegend.formSize = ChartMetrics.dpToPx(categories.size() <= 12 ? 10.0F : 8.0F);
                chartLegend.setCustomEntries(TagTxnListActivity.this, colList, strLegEntries);
                chartLegend.xOffset = ChartMetrics.dpToPx(getResources().getDimensionPixelSize(R.dimen.legend_right_offset));

                SliceDataSet dataSet = new SliceDataSet(yVals);
                dataSet.sliceSpace = 0.0F;
                // Selected slices shift out by 5 dp. The value labels use the same percent
                // formatter as the legend.
                dataSet.selectionShift = ChartMetrics.dpToPx(5.0F);
                dataSet.drawValues = true;
                dataSet.highlightEnabled = true;
                dataSet.colors = colList;
                dataSet.setValueFormatter(percentFormatter);

                ChartDataBase<SliceDataSet> data = new SliceChartData(TagTxnListActivity.this, xVals, dataSet);
                data.notifyDataChanged();
                pieChart.setData(data);
                // Any earlier highlight is cleared before redrawing, so a slice from the old data
                // does not stay selected.
                pieChart.highlightValues(null);
                pieChart.invalidate();
                pieChart.notifyDataSetChanged();

                View animatedChart = pieChart;
                int noOfAnimation;
                if (animatedChart.equals(animatedChart)) {
                    noOfAnimation = 3;
                } else {
                    noOfAnimation = 1;
                }

                if (noOfAnimation == 2) {
                    barChart.animateY(500, EasingOption.LINEAR);
                } else if (noOfAnimation == 3) {
                    pieChart.animateY(800, EasingOption.EASE_IN_OUT);
                }
                // getChartView starts the chart transparent and not clickable. Here it fades in
                // over 100 ms and accepts touches once it has data.
                animatedChart.animate().alpha(1.0F).setDuration(100L);
                animatedChart.setVisibility(View.VISIBLE);
                animatedChart.setClickable(true);
                // The category spacer is recomputed after the chart becomes visible.
                categoryFooterCallbacks.updateFooter();
                mSetUpRunning = true;
                return;
            }
            // When no type 0 category exists, the chart is hidden and the flag is reset so the
            // next refresh can rebuild it.
            pieChart.setVisibility(View.GONE);
            mSetUpRunning = true;
        }

        @Override
        public final LinearLayout getChartView(RecyclerView parent) {
            // Each call inflates a new chart and replaces pieChart, which setupChart and the
            // legend code then use.
            chartBinding = PieChartBinding.inflate(LayoutInflater.from(TagTxnListActivity.this), parent);
            pieChart = chartBinding.pieChart;
            pieChart.setMinimumHeight(Math.round(AppUtils.dpToPx(200, TagTxnListActivity.this)));
            pieChart.animate().alpha(0.0F).setDuration(0L);
            pieChart.setClickable(false);
            pieChart.setTag(Boolean.FALSE);
            pieChart.setDescription(null);
            pieChart.setDrawHoleEnabled(true);
            pieChart.setHoleColorTransparent(true);
            pieChart.setDrawSliceText(false);
            // A hole of 60% with a 64% transparent ring and no slice text: values appear only
            // through the legend and the value labels.
            pieChart.setHoleRadius(60.0F);
            pieChart.setTransparentCircleRadius(64.0F);
            pieChart.setRotationAngle(0.0F);
            pieChart.setRotationEnabled(true);
            pieChart.setDrawTextOutsideEnabled(false);
            pieChart.setDrawBorderEnabled(false);
            pieChart.setOnChartValueSelectedListener(new CategorySliceListener());
            return chartBinding.root;
        }
    };

    public SpendChartBinding spendChartBinding = null;
    public BarChart barChart = null;
    public boolean spendGraphShown = false;

    /**
     * Accepts a start only when it is strictly before endCalendar; otherwise a toast is shown and
     * the range stays. The comparison uses the picked day at the current time of day.
     * setStartOfDay then moves it to the start of that day. The month name is always in US
     * English.
     */
    public final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;

            Calendar start = Calendar.getInstance();
            start.set(pickedYear, pickedMonth, pickedDay);
            if (start.compareTo(endCalendar) < 0) {
                startCalendar.setTimeInMillis(start.getTimeInMillis());
                AppUtils.CalendarHelper.setStartOfDay(startCalendar);
                startDateView.setText(pickedDay + " " + start.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + pickedYear);
            } else {
                Toast.makeText(TagTxnListActivity.this, "Start date must be less than end date", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Accepts an end only when it is strictly after startCalendar, compared at the current time of
     * day. It is then moved to the end of the picked day. Neither listener reloads; they only
     * update the calendars and the drawer labels.
     */
    public final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;

            Calendar end = Calendar.getInstance();
            end.set(pickedYear, pickedMonth, pickedDay);
            if (end.compareTo(startCalendar) > 0) {
                endCalendar.setTimeInMillis(end.getTimeInMillis());
                AppUtils.CalendarHelper.setEndOfDay(endCalendar);
                endDateView.setText(pickedDay + " " + end.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + pickedYear);
            } else {
                Toast.makeText(TagTxnListActivity.this, "End date must be greater than start date", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Links spend bars to the range. The bar chart's tag holds the SpendBarData list, and a bar is
     * matched to the touched entry through barIndex and xIndex.
     */
    public final OnBarSelectListener barSelectListener = new OnBarSelectListener() {
        @Override
        public final void onNothingSelected() {
            HighlightInfo current = highlightedValue;
            if (current != null) {
                // Touching empty space would otherwise clear the selection, so the last picked bar
                // is highlighted again.
                barChart.highlightTouch(current);
            }
        }

        @Override
        public final void onValueSelected(ChartEntry entry, HighlightInfo h_) {
            HighlightInfo current = highlightedValue;
            if (current != null && current.equalTo(h_)) {
                AppLogger.debug("TagTxnListActivity", " Already Highlighted");
                return;
            }
            if (barChart.getTag() != null && barChart.getTag() instanceof ArrayList) {
                for (SpendBarData spendBar : (ArrayList<SpendBarData>) barChart.getTag()) {
                    if (spendBar.barIndex == entry.xIndex) {
                        highlightedValue = h_;
                        // New calendar instances replace the shared ones, so references kept
                        // elsewhere keep the old range. The title comes from getPeriodLabel so
                        // bill-cycle accounts show a span.
                        startCalendar = Calendar.getInstance();
                        startCalendar.setTimeInMillis(spendBar.startPoint);
                        endCalendar = Calendar.getInstance();
                        endCalendar.setTimeInMillis(spendBar.endPoint);
                        title = TagTxnListActivity.getPeriodLabel(startCalendar, account);
                        reloadData(false);
                    }
                }
            }
        }
    };

    /**
     * Registered in onCreate for three actions, but only the update action reloads. That path also
     * marks the result as OK with ReloadData so the caller refreshes after finish.
     */
    public final BroadcastReceiver walnutReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            AppLogger.debug("TagTxnListActivity", "mWalnutReceiver : " + intent.getAction());
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                resultIntent = new Intent();
                resultIntent.setAction("ReloadData");
                resultCode = RESULT_OK;
                reloadData(false);
            }
        }
    };

    public final TransactionActionHandler transactionActionHandler = new TransactionActionHandler(3, this);

    /**
     * Builds the label for the period containing cal, working on a copy so cal is left untouched.
     * For type 3 accounts the period is anchored on the bill cycle day. Example with cycle day 15:
     * 10 Mar gives 15Feb-14Mar and 20 Mar gives 15Mar-14Apr, with no space between day and month.
     * Other or null accounts get the short month name in the default locale.
     */
    public static String getPeriodLabel(Calendar cal, Account account) {
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(cal.getTime());
        String label;
        if (account != null && account.getType() == 3) {
            String endMonth;
            int endDay;
            String startMonth;
            int startDay;
            // Credit card periods run from the bill cycle day to the day before the next one
            if (cal2.get(Calendar.DAY_OF_MONTH) < account.getBillCycleDay()) {
                cal2.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
                cal2.add(Calendar.DAY_OF_MONTH, -1);
                endMonth = cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                endDay = cal2.get(Calendar.DAY_OF_MONTH);
                cal2.add(Calendar.MONTH, -1);
                cal2.add(Calendar.DAY_OF_MONTH, 1);
                startMonth = cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                startDay = cal2.get(Calendar.DAY_OF_MONTH);
            } else {
                cal2.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
                startMonth = cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                startDay = cal2.get(Calendar.DAY_OF_MONTH);
                cal2.add(Calendar.MONTH, 1);
                cal2.add(Calendar.DAY_OF_MONTH, -1);
                endMonth = cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                endDay = cal2.get(Calendar.DAY_OF_MONTH);
            }
            label = startDay + startMonth + "-" + endDay + endMonth;
        } else {
            label = cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        }
        return label;
    }

    /**
     * No AccountID extra is written, so onCreate falls back to -1 for all accounts unless an
     * incoming VIEW link names one.
     */
    public static Intent createIntent(long startPoint, long endPoint, Context context, String tagValue, String subTitle, String title) {
        Intent intent = new Intent(context, TagTxnListActivity.class);
        intent.putExtra("TagValue", tagValue);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("EndPoint", endPoint);
        intent.putExtra("Title", title);
        intent.putExtra("SubTitle", subTitle);
        return intent;
    }

    /**
     * Same extras as createIntent plus viewMode 2, which onCreate stores and onSaveInstanceState
     * keeps.
     */
    public static Intent createIntentForWrapper(long startPoint, long endPoint, ContextWrapper context, String tagValue, String subTitle, String title) {
        Intent intent = new Intent(context, TagTxnListActivity.class);
        intent.putExtra("TagValue", tagValue);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("EndPoint", endPoint);
        intent.putExtra("Title", title);
        intent.putExtra("SubTitle", subTitle);
        intent.putExtra("viewMode", 2);
        return intent;
    }

    /**
     * Adds up unsynced transactions, accounts, statements, events and photos. With nothing pending
     * and backup enabled, it skips the dialog and requests the report directly. Otherwise it shows
     * a dialog whose proceed button turns backup on, stores the report parameters in preferences
     * and starts a backup.
     */
    public final void showExportDialog() {
        WalnutDatabase db = WalnutDatabase.getInstance(this);
        long pendingTxnCount = db.getUnsyncedTransactionCount();
        pendingTxnCount = db.getUnsyncedAccountCount() + pendingTxnCount;
        pendingTxnCount = db.getUnsyncedStatementCount() + pendingTxnCount;
        pendingTxnCount = db.getUnsyncedEventCount() + pendingTxnCount;
        int photoCount = db.getUnsyncedPhotos().size();

        AppLogger.info("TagTxnListActivity", "pending " + pendingTxnCount + " photoCnt " + photoCount);

        DialogBinding dialogBinding = DialogBinding.inflate(LayoutInflater.from(this));
        LayoutInflater.from(this).inflate(R.layout.dialog_backup_enable, null);

        ProgressBar backupProgressView = dialogBinding.progressBar;
        LinearLayout progressAmount = dialogBinding.photosLayout;
        // A missing preference counts as enabled. The flag chooses the dialog labels and whether
        // the direct report path is allowed.
        boolean mBackupRestoreEnable = sharedPreferences.getBoolean("Pref-Backup-Restore", true);
        TextView headerText = dialogBinding.titleText;
        Button proceedNextButton = dialogBinding.proceedButton;
        if (mBackupRestoreEnable) {
            headerText.setText("Export Report");
            proceedNextButton.setText("NEXT");
        } else {
            headerText.setText(getString(R.string.enable_backup_title));
            proceedNextButton.setText("ENABLE");
        }
        headerText.setTextColor(getResources().getColor(R.color.primary_text_color));
        LinearLayout progressBackupSwitch = dialogBinding.backupSwitchLayout;
        progressBackupSwitch.setVisibility(View.VISIBLE);
        // The photos row appears only when at least one unsynced photo exists.
        if (photoCount > 0) {
            progressAmount.setVisibility(View.VISIBLE);
        }
        // The switch starts on only when the stored photo setting equals the "always" value,
        // ignoring case. Toggling it writes under its own key.
        boolean backupPhotos = sharedPreferences.getString("Pref-Backup-Photos", getString(R.string.pref_backup_photos_default))
                .equalsIgnoreCase(getString(R.string.pref_backup_photos_always));
        CompoundButton backupPhotosSwitch = dialogBinding.backupPhotosSwitch;
        if (backupPhotos) {
            backupPhotosSwitch.setChecked(true);
        }
        backupPhotosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                com.appsflyer.internal.c_2.a(sharedPreferences, "Backup Photos Now", b);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(R.style.AppCompatAlertDialogStyle, this);
        builder.a.r = dialogBinding.root;
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        // All three conditions must hold to bypass the dialog. A tag with no transactions in the
        // range then gives a toast instead of a request.
        if (pendingTxnCount <= 0L && photoCount <= 0 && mBackupRestoreEnable) {
            if (countTagTransactions() == 0) {
                Toast.makeText(this, "There are no transactions present", Toast.LENGTH_LONG).show();
            } else {
                Report r = new Report();
                // The account is attached only when it exists and its type is not 0, with an empty
                // transaction id list. Otherwise the report covers the tag and dates alone.
                if ((account != null) && (account.getType() != 0)) {
                    r.setTxnUUIDsList("");
                    r.setAccountUUID(account.getUuid());
                    AppLogger.info("TagTxnListActivity", "PARENT ACCOUNT UUID " + account.getUuid());
                    AppLogger.info("TagTxnListActivity", "PARENT ACCOUNT Muuid " + account.getMUUID());
                }
                r.setStartDate(formatDate(startCalendar));
                r.setEndDate(formatDate(endCalendar));
                if (tagValue != null) {
                    r.setTag(tagValue);
                }
                // The format follows the drawer's radio buttons: csv when the csv option is
                // checked, and pdf in every other case.
                r.setType(navDrawerBinding.csvRadio.isChecked() ? "csv" : "pdf");
                ReportApi.requestReport(this, r, new ReportRequestCallback(this));
            }
        } else {
            alertDialog.show();
        }

        DismissClickListener dismissClickListener = new DismissClickListener(alertDialog);
        dialogBinding.cancelButton.setOnClickListener(dismissClickListener);

        proceedNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                alertDialog.dismiss();
                headerText.setText(getString(R.string.backing_up));
                headerText.setTextColor(getResources().getColor(R.color.appprimary));
                backupProgressView.setVisibility(View.VISIBLE);
                progressBackupSwitch.setVisibility(View.GONE);
                if (progressAmount.getVisibility() == View.VISIBLE) {
                    progressAmount.setVisibility(View.GONE);
                }

                com.appsflyer.internal.c_2.a(sharedPreferences, "Export", true);
                com.appsflyer.internal.c_2.a(sharedPreferences, "Pref-Backup-Restore", true);
                com.appsflyer.internal.c_2.a(sharedPreferences, "Pref-Allow-Delete-Backup", true);

                // The export parameters are saved to preferences under resource-string keys, using
                // the same account rule as the direct request. The merge id is cleared, and the
                // tag is written even when it is null.
                if ((account != null) && (account.getType() != 0)) {
                    sharedPreferences.edit().putString(getString(R.string.pref_export_report_accountuuid), account.getUuid()).apply();
                    sharedPreferences.edit().putString(getString(R.string.pref_export_report_mergeuuid), "").apply();
                }
                sharedPreferences.edit().putString(getString(R.string.pref_export_report_startdate), formatDate(startCalendar)).apply();
                sharedPreferences.edit().putString(getString(R.string.pref_export_report_enddate), formatDate(endCalendar)).apply();
                sharedPreferences.edit().putString(getString(R.string.pref_export_report_tag), tagValue).apply();

                // The backup starts after all preference writes have been queued with apply.
                BackupWorker.Companion.backupNow(TagTxnListActivity.this);
            }
        });
    }

    /**
     * Fetches every transaction type in the current range for the account, or for all accounts
     * when accountId is -1. It keeps those whose tags contain tagValue as a whole element.
     * Example: tags "food,trip" match "trip", but "trips" or "food, trip" (leading space) do not.
     */
    public final int countTagTransactions() {
        int[] accountIds = accountId != -1 ? new int[]{accountId} : null;

        ArrayList<Transaction> accountTxnsList = TransactionRepository.Companion.getInstance(getApplication())
                .getTransactions(accountIds,
                Transaction.getAllTypesIncludingCredit(),   // types
                null,
                null,
                startCalendar.getTime(),
                endCalendar.getTime(),
                false,
                0,
                false,
                false,
                false);
        ArrayList<Transaction> filteredTagTransactions = new ArrayList<Transaction>();
        for (Transaction t0 : accountTxnsList) {
            if (TextUtils.isEmpty(t0.getTxnTags())
                    || !new ArrayList<String>(Arrays.asList(t0.getTxnTags().split(","))).contains(tagValue)) {
                continue;
            }
            filteredTagTransactions.add(t0);
        }
        return filteredTagTransactions.size();
    }

    /**
     * The day-month-year pattern with two-digit day and month. The same strings go into the report
     * request and the export preferences.
     */
    public final String formatDate(Calendar cal) {
        return dayFormat.format(cal.getTime());
    }

    /**
     * Refreshes the title, subtitle and cleared icon at once, then loads the tag's transactions on
     * the IO scheduler. The result is delivered on the main thread to TagTransactionsConsumer,
     * which also receives reportSubject. The summary chain attached to that subject turns its
     * values into the summary update.
     */
    public final void reloadData(boolean isTabClick) {
        titleView.setText(title);
        subTitleView.setText(subTitle);
        subTitleView.setVisibility(subTitle != null ? View.VISIBLE : View.GONE);
        headerImageView.setImageResource(0);
        headerImageView.setVisibility(View.GONE);

        AppLogger.debug("TagTxnListActivity", "StartCal " + startCalendar.getTimeInMillis() + " EndCal " + endCalendar.getTimeInMillis());

        ValueSubject reportSubject = new ValueSubject<>();
        // The subscription is kept in compositeDisposable, and load errors go to ErrorIgnorer
        // instead of the consumer.
        compositeDisposable.add(Stream.fromCallable(new TagTransactionsLoader(this))
                .subscribeOn(WorkSchedulers.IO)
                .observeOn(UiScheduler.mainThread())
                .subscribe(new TagTransactionsConsumer(this, isTabClick, reportSubject), new ErrorIgnorer(1)));
        reportSubject.map(new ReportSummaryMapper(this)).subscribe(new ReportSummaryConsumer(this));
    }

    @Override
    public final void finish() {
        // The stored result is applied on every finish, including back presses, so the caller sees
        // any reload request made while this screen was open.
        setResult(resultCode, resultIntent);
        super.finish();
    }

    /**
     * Acts only when the amount lock is enabled, amounts are hidden and the lock is engaged. It
     * stores the transaction and launches an unlock screen with request 4600; in every other state
     * this method does nothing.
     */
    public final void onTransactionSelected(Transaction txn) {
        AmountLock amountLock = AmountLock.INSTANCE;
        if (AmountLock.isEnabled(this) && amountLock.isAmountHidden() && amountLock.isLocked()) {
            amountLock.setLockState(3);
            pendingTransaction = txn;
            Intent intent;
            // Devices with biometric prompt support get the lock's unlock intent with success,
            // failure and cancel callbacks. Others get the plain PIN screen, and a null intent
            // starts nothing.
            if (AppUtils.supportsBiometricPrompt()) {
                intent = amountLock.createUnlockIntent(this, getString(R.string.enter_pin_to_show_income),
                        new PinSuccessCallback(this), new PinFailureCallback(this), new PinCancelCallback());
            } else {
                intent = PinLock.createPinIntent(this, getString(R.string.enter_pin_to_show_income));
            }
            if (intent != null) {
                startActivityForResult(intent, 4600);
            }
        }
    }

    /**
     * Called after unlocking. It marks the balance header for a refresh and redraws it, then
     * schedules a transaction refresh 500 ms later on the list's queue.
     */
    public final void onPinVerified() {
        BalanceHeaderCallbacks headerCallbacks = this.balanceHeaderCallbacks;
        headerCallbacks.refreshPending = true;
        headerCallbacks.updateVisibleHeader();
        transactionList.postDelayed(new RefreshTransactionsTask(1, this), 500L);
        if (pendingTransaction != null) {
            PinLock pinLock = AmountLock.INSTANCE;
            // The pending transaction opens only if the lock is now off or unlocked. It is cleared
            // after launch, and its details screen reports back under 4449.
            if (!AmountLock.isEnabled(this) || pinLock.isUnlocked()) {
                startActivityForResult(PFMTransactionDetailsActivity.IntentFactory.createIntent(this, pendingTransaction.getUUID()), 4449);
                pendingTransaction = null;
            }
        }
    }

    @Override
    public final void onActivityResult(int reqstCode, int resultCode, Intent data) {
        super.onActivityResult(reqstCode, resultCode, data);
        AppLogger.debug("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + reqstCode);

        // The parameter resultCode shadows the field, so the field is always written as
        // this.resultCode.
        switch (reqstCode) {
            // 4506: cancel sets balance lock state 1; success sets state 2 and asks the caller to
            // reload.
            case 4506: {
                if (resultCode == RESULT_CANCELED) {
                    BalanceLock.INSTANCE.setLockState(1);
                } else if (resultCode == RESULT_OK) {
                    BalanceLock.INSTANCE.setLockState(2);
                    Intent intent = new Intent();
                    intent.setAction("ReloadData");
                    this.resultCode = RESULT_OK;
                    resultIntent = intent;
                }
            }
            break;
            // 4600 is the unlock started by onTransactionSelected. Cancel drops the pending
            // transaction, and success continues in onPinVerified.
            case 4600: {
                if (resultCode == RESULT_CANCELED) {
                    AmountLock.INSTANCE.setLockState(1);
                    pendingTransaction = null;
                } else if (resultCode == RESULT_OK) {
                    onPinVerified();
                }
            }
            break;
            // On return from 4815, the email section of the drawer is hidden once an account name
            // has been stored, matching the check in onCreate.
            case 4815: {
                String accountName = sharedPreferences.getString("Pref-AccountName", null);
                if (accountName != null && !accountName.isEmpty()) {
                    navDrawerBinding.emailTitle.setVisibility(View.GONE);
                    navDrawerBinding.emailLayout.setVisibility(View.GONE);
                    navDrawerBinding.emailSubLayout.setVisibility(View.GONE);
                    navDrawerBinding.emailDivider.setVisibility(View.GONE);
                }
            }
            break;
            // Detail and category screens report changes with an OK result and a ReloadData
            // action. This screen then reloads itself and passes the request on to its own caller.
            case 4449:
            case 4528:
            case 4529: {
                if (resultCode == RESULT_OK && TextUtils.equals(data.getAction(), "ReloadData")) {
                    reloadData(false);
                    Intent intent = new Intent("ReloadData");
                    this.resultCode = RESULT_OK;
                    resultIntent = intent;
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // When the drawer is open the back press only closes it. Otherwise the activity finishes
        // unless it is already finishing.
        BackPressHandler handler = backPressHandler;
        if (handler != null) {
            TagTxnListActivity activity = ((DrawerBackPressHandler) handler).activity;
            int retVal;
            if (activity.drawerLayout.m()) {
                activity.drawerLayout.c();
                retVal = 1;
            } else {
                retVal = -1;
            }
            if (retVal == 1) {
                AppLogger.info("TagTxnListActivity", "Back handled by Fragment!!");
                return;
            }
        }
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info("TagTxnListActivity", "---------- OnCreate-----------");
        View view = LayoutInflater.from(this).inflate(R.layout.activity_tag_txn_list, null, false);

        // Looks up every required view; the first missing one ends in the exception below
        int id = R.id.ATLActivityHeaderContainerLL;
        // The labelled block lets any failed lookup jump straight to the null check below. id
        // still holds the id that was missing, which goes into the exception message.
        bindViews:
        {
            LinearLayout containerLayout = (LinearLayout) ViewFinder.findChildViewById(view, id);
            if (containerLayout == null) {
                break bindViews;
            }
            id = R.id.ATLActivityHeaderLL;
            LinearLayout headerRowLayout = (LinearLayout) ViewFinder.findChildViewById(view, id);
            if (headerRowLayout == null) {
                break bindViews;
            }
            id = R.id.ATLBack;
            AppCompatImageButton backButton = (AppCompatImageButton) ViewFinder.findChildViewById(view, id);
            if (backButton == null) {
                break bindViews;
            }
            id = R.id.ATLBudget;
            // Some views are looked up only to confirm they exist, and none of them is passed into
            // the binding.
            if ((ImageView) ViewFinder.findChildViewById(view, id) == null) {
                break bindViews;
            }
            id = R.id.ATLCalendar;
            ImageView calendarView = (ImageView) ViewFinder.findChildViewById(view, id);
            if (calendarView == null) {
                break bindViews;
            }
            id = R.id.ATLDownload;
            ImageView downloadView = (ImageView) ViewFinder.findChildViewById(view, id);
            if (downloadView == null) {
                break bindViews;
            }
            id = R.id.ATLDropDown;
            if ((ImageView) ViewFinder.findChildViewById(view, id) == null) {
                break bindViews;
            }
            id = R.id.ATLFilter;
            ImageView filterView = (ImageView) ViewFinder.findChildViewById(view, id);
            if (filterView == null) {
                break bindViews;
            }
            id = R.id.ATLIcon;
            ImageView iconView = (ImageView) ViewFinder.findChildViewById(view, id);
            if (iconView == null) {
                break bindViews;
            }
            id = R.id.ATLMonthDropDown;
            LinearLayout dropDownLayout = (LinearLayout) ViewFinder.findChildViewById(view, id);
            if (dropDownLayout == null) {
                break bindViews;
            }
            id = R.id.ATLMonthDropDownIcon;
            ImageView dropDownIconView = (ImageView) ViewFinder.findChildViewById(view, id);
            if (dropDownIconView == null) {
                break bindViews;
            }
            id = R.id.ATLMonthSelectorTabs;
            TabLayout monthTabs = (TabLayout) ViewFinder.findChildViewById(view, id);
            if (monthTabs == null) {
                break bindViews;
            }
            id = R.id.ATLMonthSelectorTabsLL;
            LinearLayout monthTabsLayout = (LinearLayout) ViewFinder.findChildViewById(view, id);
            if (monthTabsLayout == null) {
                break bindViews;
            }
            id = R.id.ATLPager;
            ViewPager pager = (ViewPager) ViewFinder.findChildViewById(view, id);
            if (pager == null) {
                break bindViews;
            }
            id = R.id.ATLSettings;
            ImageView settingsView = (ImageView) ViewFinder.findChildViewById(view, id);
            if (settingsView == null) {
                break bindViews;
            }
            id = R.id.ATLSubTitle;
            TextView subTitleText = (TextView) ViewFinder.findChildViewById(view, id);
            if (subTitleText == null) {
                break bindViews;
            }
            id = R.id.ATLTabs;
            TabLayout tabs = (TabLayout) ViewFinder.findChildViewById(view, id);
            if (tabs == null) {
                break bindViews;
            }
            id = R.id.ATLTitle;
            TextView titleText = (TextView) ViewFinder.findChildViewById(view, id);
            if (titleText == null) {
                break bindViews;
            }
            id = R.id.drawer_layout;
            DrawerLayout drawer = (DrawerLayout) ViewFinder.findChildViewById(view, id);
            if (drawer == null) {
                break bindViews;
            }
            id = R.id.left_filter_layout;
            View filterLayout = ViewFinder.findChildViewById(view, id);
            if (filterLayout == null) {
                break bindViews;
            }
            // The drawer's filter content is an included layout, bound from its root so its child
            // views can be used directly.
            NavDrawerBinding filterBinding = NavDrawerBinding.bind(filterLayout);
            id = R.id.scrollLayoutLL;
            if ((LinearLayout) ViewFinder.findChildViewById(view, id) == null) {
                break bindViews;
            }
            id = R.id.sliderLeftView;
            if ((NavigationView) ViewFinder.findChildViewById(view, id) == null) {
                break bindViews;
            }
            FrameLayout root = (FrameLayout) view;
            activityBinding = new ActivityTagTxnListBinding(root, calendarView, downloadView, filterView,
                    iconView, dropDownIconView, settingsView, containerLayout, headerRowLayout,
                    dropDownLayout, monthTabsLayout, subTitleText, titleText, backButton,
                    drawer, pager, filterBinding, monthTabs, tabs);
            // The content view is set only after every required view was found. Any missing one
            // leaves activityBinding null.
            setContentView(root);
        }
        if (activityBinding == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }

        database = WalnutDatabase.getInstance(this);
        amountFormat = NumberFormatUtils.getCurrencyFormat(this);
        // Opens the app's default preferences file in private mode (0), the same store the export
        // and email checks read.
        sharedPreferences = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), 0);
        compositeDisposable = new DisposableBag();
        localBroadcastManager = BroadcastHub.getInstance(getApplicationContext());

        // A fresh start reads the intent; a restore reads the saved bundle. Only the intent path
        // sets defaultTabPosition and spendGraphOpen, and only it defaults AccountID to -1.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            tagValue = intent.getStringExtra("TagValue");
            accountId = intent.getIntExtra("AccountID", -1);
            startPoint = intent.getLongExtra("StartPoint", 0L);
            endPoint = intent.getLongExtra("EndPoint", -1L);
            title = intent.getStringExtra("Title");
            subTitle = intent.getStringExtra("SubTitle");
            defaultTabPosition = intent.getIntExtra("DefaultTabPosition", 0);
            spendGraphOpen = intent.getBooleanExtra("SpendGraphOpen", false);
            viewMode = intent.getIntExtra("viewMode", 0);
        } else {
            Bundle bundle = savedInstanceState;
            accountId = bundle.getInt("AccountID");
            startPoint = bundle.getLong("StartPoint", 0L);
            endPoint = bundle.getLong("EndPoint", -1L);
            title = bundle.getString("Title");
            subTitle = bundle.getString("SubTitle");
            tagValue = bundle.getString("TagValue");
            viewMode = bundle.getInt("viewMode");
        }

        todayCalendar = Calendar.getInstance();
        startCalendar = Calendar.getInstance();
        // A start of 0 begins at the first transaction found in the database. An end of -1 uses
        // the helper's default end rather than the current moment.
        if (startPoint == 0L) {
            Calendar first = database.getFirstTransactionCalendar();
            startCalendar.setTimeInMillis(first.getTimeInMillis());
        } else {
            startCalendar.setTimeInMillis(startPoint);
        }
        endCalendar = Calendar.getInstance();
        if (endPoint != -1L) {
            endCalendar.setTimeInMillis(endPoint);
        } else {
            AppUtils.CalendarHelper.setDefaultEnd(endCalendar);
        }

        StringBuilder builder = new StringBuilder("Setting endTime to ");
        androidx.appcompat.widget.e1_2.d(endCalendar, builder, " mEndPoint ");
        AppLogger.debug("TagTxnListActivity", builder.append(endPoint).toString());
        dayFormat = new SimpleDateFormat(dayFormatPattern);
        longDayFormat = new SimpleDateFormat(longDayFormatPattern);
        intentAction = getIntent().getAction();
        String dataSt = getIntent().getDataString();
        // For a VIEW link with data, the last path segment picks the account. It is read as an
        // account uuid when any segment equals accountUUID, for example /accountUUID/abc looks up
        // abc. Otherwise it is an account name.
        if (TextUtils.equals(intentAction, "android.intent.action.VIEW") && (dataSt != null)) {
            List<String> pathSegments = Uri.parse(dataSt).getPathSegments();
            if (pathSegments.size() != 0) {
                if (pathSegments.contains("accountUUID")) {
                    String uuIdString = pathSegments.get(pathSegments.size() - 1);
                    Account act = database.getAccountByUuid(uuIdString, true);
                    if (act != null) {
                        accountId = act.get_id();
                    }
                } else {
                    String accountName = pathSegments.get(pathSegments.size() - 1);
                    // Names are trimmed and compared without case, only for account types 2, 1, 3,
                    // 17 and 26. When several accounts match, the last one wins. An empty path
                    // only shows a toast.
                    for (Account act : database.getAccounts()) {
                        int type = act.getType();
                        if ((type == 2 || type == 1 || type == 3 || type == 17 || type == 26)
                                && accountName.equalsIgnoreCase(act.getName().trim())) {
                            accountId = act.get_id();
                        }
                    }
                }
            } else {
                Toast.makeText(this, "Account not found", Toast.LENGTH_SHORT).show();
            }
        }
        // Later code checks account for null before reading its type or uuid.
        account = database.getAccount(accountId);
        AppLogger.info("TagTxnListActivity", "mAccountId:" + accountId);
        AppLogger.info("TagTxnListActivity", "mStartPoint:" + startPoint);
        AppLogger.info("TagTxnListActivity", "mEndPoint:" + endPoint);

        // Navigation Drawer
        drawerLayout = activityBinding.drawerLayout;
        // The filter drawer cannot be opened by swiping; back presses close it through
        // DrawerBackPressHandler.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navDrawerBinding = activityBinding.leftFilterLayout;

        pagerViews = new ArrayList<View>();
        monthSelectorTabs = activityBinding.tabs;
        monthPager = activityBinding.pager;
        // The adapter holds pagerViews itself, so the three page roots added below become the
        // pages in order: spends, categories, merchants.
        monthPagerAdapter = new TabPagerAdapter(pagerViews);
        monthPager.setAdapter(monthPagerAdapter);
        monthSelectorTabs.setupWithViewPager(monthPager);
        monthPager.addOnPageChangeListener(new TabPageChangeListener());

        headerLayout = activityBinding.headerContainer;
        monthSelectorLayout = activityBinding.headerLayout;

        // View for 1st Tab: Spends
        headerHeight = AppUtils.dpToPx(140, this);
        headerBinding = HeaderBinding.inflate(LayoutInflater.from(this));
        transactionList = headerBinding.transactionList;

        transactions = new ArrayList<Transaction>();
        // One adapter drives the spends list, with separate callbacks for the header, footer
        // spacer and period-link footer. All three must be set before any rows bind.
        transactionAdapter = new MerchantTxnAdapter(this, transactions, -1, new TransactionClickCallback(4, this));
        transactionAdapter.transactionActionListener = transactionActionHandler;
        transactionAdapter.headerCallback = transactionHeaderCallbacks;
        transactionAdapter.footerCallback = transactionFooterCallbacks;
        transactionAdapter.dateNavCallback = transactionDateNavCallbacks;
        transactionList.setAdapter(transactionAdapter);
        transactionAdapter.transactionUpdateListener = new TransactionUpdateCallback(3, this);

        // Setting Balance Header
        monthSelectorLayout.removeAllViews();
        monthSelectorLayout.addView(balanceHeaderCallbacks.getHeader(monthSelectorLayout));

        transactionList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        transactionList.setLayoutManager(new LinearLayoutManager(1));
        // All three lists share scrollListener, which keeps their offsets and the header in step.
        transactionList.addOnScrollListener(scrollListener);

        headerBinding.root.setTag("Spends");
        pagerViews.add(headerBinding.root);

        // View for 2nd Tab: Categories
        numberFormat = NumberFormatUtils.getCurrencyFormat(this);
        amountFormatter = new AmountFormatter(numberFormat);

        categoriesBinding = CategoriesViewBinding.inflate(LayoutInflater.from(this));
        emptyCategoriesView = categoriesBinding.emptyState;
        emptyCategoriesView.setImage(R.drawable.ic_action_category);
        emptyCategoriesView.setMessage("No Categories!");
        categoryList = categoriesBinding.recyclerView;
        categories = new ArrayList<CategoryData>();

        categoriesAdapter = new CategoriesAdapter(this, categories, new CategoryClickCallback(4, this));
        int dividerRes = R.drawable.list_cat_merch_item_divider;
        DividerDecoration itemDecoration = new DividerDecoration(dividerRes, this, 0);
        categoriesAdapter.headerCallback = categoryHeaderCallbacks;
        categoriesAdapter.footerCallback = categoryFooterCallbacks;
        categoryList.addItemDecoration(itemDecoration);
        categoryList.setAdapter(categoriesAdapter);
        categoryList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        categoryList.setLayoutManager(new LinearLayoutManager(1));
        categoryList.addOnScrollListener(scrollListener);

        // Setting up chart header
        categoriesAdapter.chartCallback = categoryChartCallbacks;

        categoriesBinding.root.setTag("Categories");
        pagerViews.add(categoriesBinding.root);

        // View for 3rd Tab: Merchants
        merchantsBinding = CategoriesViewBinding.inflate(LayoutInflater.from(this));
        merchantList = merchantsBinding.recyclerView;
        emptyMerchantsView = merchantsBinding.emptyState;
        emptyMerchantsView.setImage(R.drawable.ic_action_store_dark);
        emptyMerchantsView.setMessage("No Merchants!");
        merchants = new ArrayList<MerchantData>();

        merchantAdapter = new MerchantsAdapter(this, merchants, new MerchantClickCallback(5, this));
        DividerDecoration dividerItemDecoration2 = new DividerDecoration(dividerRes, this);
        merchantList.addItemDecoration(dividerItemDecoration2);
        merchantAdapter.headerCallback = merchantHeaderCallbacks;
        merchantAdapter.footerCallback = merchantFooterCallbacks;
        merchantList.setAdapter(merchantAdapter);
        merchantList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        merchantList.setLayoutManager(new LinearLayoutManager(1));
        merchantList.addOnScrollListener(scrollListener);
        merchantsBinding.root.setTag("Merchants");
        pagerViews.add(merchantsBinding.root);

        // The pager is told of the pages only after all three are added. The custom-tab loop below
        // relies on the tab strip, linked by setupWithViewPager, having created its tabs.
        monthPagerAdapter.notifyDataSetChanged();

        for (int i = 0; i < monthSelectorTabs.getTabCount(); i++) {
            TabLayout.Tab tab = monthSelectorTabs.i(i);
            if (tab != null) {
                tab.b(R.layout.view_custom_tab);
                tab.d(monthPagerAdapter.e(i));
            }
        }

        monthPager.setCurrentItem(defaultTabPosition);

        titleView = activityBinding.title;
        subTitleView = activityBinding.subTitle;
        headerImageView = activityBinding.icon;
        monthDropDownIcon = activityBinding.settingsButton;
        downloadButton = activityBinding.downloadButton;

        // The icon is shown only for an existing account whose type is not 0.
        if ((account != null) && (account.getType() != 0)) {
            monthDropDownIcon.setVisibility(View.VISIBLE);
        } else {
            monthDropDownIcon.setVisibility(View.GONE);
        }

        monthDropDownLayout = activityBinding.monthDropDown;
        toolbarIconView = activityBinding.monthDropDownIcon;
        monthSelectorLayout2 = activityBinding.monthSelectorTabsLayout;
        tabLayout = activityBinding.monthSelectorTabs;
        int secondaryColor = ColorResolver.getColor(this, R.color.secondary_text_color);
        int primaryColor = ColorResolver.getColor(this, R.color.primary_text_color);

        tabLayout.setTabTextColors(TabLayout.g(secondaryColor, primaryColor));

        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        // Stays empty until the period tab load fills it. While it is empty the period-link footer
        // finds no current tab and stays hidden.
        tabDataList = new ArrayList<>();

        AmountFormatter tabAmountFormatter = new AmountFormatter(numberFormat);
        // Period tabs are built on the computation scheduler and delivered on the main thread to
        // MonthTabsConsumer. Errors are logged through ErrorLogger.
        Stream.create(new MonthTabsSource(this, tabAmountFormatter))
                .observeOn(UiScheduler.mainThread())
                .subscribeOn(WorkSchedulers.COMPUTATION)
                .subscribe(new MonthTabsConsumer(this), new ErrorLogger(1));

        ClickStreams.clicks(monthDropDownLayout).subscribe(new MonthDropDownClickConsumer(2, this));
        ClickStreams.clicks(downloadButton).subscribe(new DownloadClickConsumer(1, this));
        ClickStreams.clicks(activityBinding.calendarButton).subscribe(new CalendarClickConsumer(0, this));
        ClickStreams.clicks(activityBinding.backButton).subscribe(new BackClickConsumer(1, this));

        backPressHandler = new DrawerBackPressHandler(this);

        // Both formats are created again with the same patterns.
        dayFormat = new SimpleDateFormat(dayFormatPattern);
        longDayFormat = new SimpleDateFormat(longDayFormatPattern);

        NavDrawerBinding filterBinding = navDrawerBinding;
        startDateView = filterBinding.startDateText;
        endDateView = filterBinding.endDateText;
        startDateLayout = filterBinding.startDateLayout;
        endDateLayout = filterBinding.endDateLayout;

        rangeOneRadio = filterBinding.rangeOneRadio;
        rangeTwoRadio = filterBinding.rangeTwoRadio;
        rangeThreeRadio = filterBinding.rangeThreeRadio;
        emailToggle = filterBinding.emailRadio;
        emailPromptView = filterBinding.emailSubText;
        notificationStatusView = filterBinding.notificationText;
        // The drawer opens with the default range and default format options selected.
        filterBinding.defaultRangeRadio.setChecked(true);
        navDrawerBinding.defaultFormatRadio.setChecked(true);

        // With an account name stored, the email section is hidden. Otherwise its prompt becomes a
        // tappable link handled by AddEmailLinkCallback, and the email option stays disabled.
        String accName = sharedPreferences.getString("Pref-AccountName", null);
        if (accName != null && !accName.isEmpty()) {
            navDrawerBinding.emailTitle.setVisibility(View.GONE);
            navDrawerBinding.emailLayout.setVisibility(View.GONE);
            navDrawerBinding.emailSubLayout.setVisibility(View.GONE);
            navDrawerBinding.emailDivider.setVisibility(View.GONE);
        } else {
            emailPromptView.setText(TextLinkUtils.makeClickable(
                    getApplicationContext().getString(R.string.add_email_sub_text),
                    this,
                    R.color.axio_green,
                    new AddEmailLinkCallback(this)));
            emailPromptView.setMovementMethod(LinkMovementMethod.getInstance());
            emailToggle.setEnabled(false);
        }

        // The reassuring text appears only when notifications are enabled and access is granted.
        // Otherwise a warning in the overdue colour asks for access.
        if (new NotificationsChecker(this).areNotificationsEnabled() && NotificationAccess.isGranted(this)) {
            notificationStatusView.setText(getString(R.string.you_will_receive_the_downloadable_report_via_in_app_notification));
        } else {
            notificationStatusView.setTextColor(ColorResolver.getColor(this, R.color.overdue_color));
            notificationStatusView.setText(getString(R.string.please_allow_notifications_access_to_the_app_from_settings_so_you_will_be_able_to_get_downloadable_report_via_in_app_notification_));
        }

        ClickStreams.clicks(navDrawerBinding.exportButton).subscribe(new ExportReportClickConsumer(2, this));
        StartDateClickListener startDatePicker = new StartDateClickListener(1, this);
        EndDateClickListener endDatePicker = new EndDateClickListener(4, this);
        FilterCloseClickListener closeListener = new FilterCloseClickListener(4, this);
        filterBinding.closeButton.setOnClickListener(closeListener);
        FilterApplyClickListener applyListener = new FilterApplyClickListener(2, this);
        filterBinding.applyButton.setOnClickListener(applyListener);
        FilterResetClickListener resetListener = new FilterResetClickListener(3, this);
        filterBinding.resetButton.setOnClickListener(resetListener);
        startDateLayout.setOnClickListener(startDatePicker);
        endDateLayout.setOnClickListener(endDatePicker);
        // Each range radio receives both date pickers, so choosing a range can reuse them.
        rangeOneRadio.setOnClickListener(new RangeOneClickListener(this, startDatePicker, endDatePicker));
        rangeTwoRadio.setOnClickListener(new RangeTwoClickListener(1, this, startDatePicker, endDatePicker));
        rangeThreeRadio.setOnClickListener(new RangeThreeClickListener(2, this, startDatePicker, endDatePicker));

        // The first load runs before the receiver is registered, so an update broadcast sent
        // during setup is not delivered here.
        reloadData(false);
        IntentFilter filter = new IntentFilter();
        filter.addAction("walnut.app.WALNUT_UPDATE");
        filter.addAction("walnut.app.WALNUT_SECURITY_CHANGED");
        filter.addAction("walnut.app.WALNUT_HIDE_BALANCE");
        localBroadcastManager.registerReceiver(walnutReceiver, filter);

        // Until something sets RESULT_OK, finish returns RESULT_CANCELED (0) with a null intent.
        resultCode = 0;
    }

    @Override
    public final void onDestroy() {
        AppLogger.info("TagTxnListActivity", "------- onDestroy------- ");
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, and clears extraViews.
        localBroadcastManager.unregisterReceiver(walnutReceiver);
        extraViews.clear();
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppLogger.info("TagTxnListActivity", "---------- OnResume -----------");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The intent-supplied startPoint and endPoint are saved rather than the current calendars.
        // A recreated screen therefore reopens at the range it was first opened with.
        super.onSaveInstanceState(outState);
        outState.putString("TagValue", tagValue);
        outState.putInt("AccountID", accountId);
        outState.putLong("StartPoint", startPoint);
        outState.putLong("EndPoint", endPoint);
        outState.putString("TagValue", tagValue);
        outState.putString("Title", title);
        outState.putString("SubTitle", subTitle);
        outState.putInt("viewMode", viewMode);
    }

    @Override
    public final void onStart() {
        AppLogger.info("TagTxnListActivity", "---------- onStart -----------");
        super.onStart();
    }

    @Override
    public final void onStop() {
        AppLogger.info("TagTxnListActivity", "------- onStop------- ");
        super.onStop();
    }

    /**
     * Header above the spends list showing the tag's spend total and, unless hidden, its balance.
     */
    public final class BalanceHeaderCallbacks implements MerchantTxnAdapter.TransactionHeaderCallback {
        public TextView spendsText;
        public TextView balanceText;
        public RelativeLayout balanceLayout;
        public BalanceHeaderBinding binding = null;
        /**
         * updateVisibleHeader queries only while this is true and clears it afterwards. A refresh
         * therefore needs it set first, as onPinVerified does.
         */
        public boolean refreshPending = true;

        @Override
        public final void updateVisibleHeader() {
            if (!refreshPending) {
                return;
            }
            // Nothing is drawn until getHeader has inflated the binding, and refreshPending stays
            // set so the first real call still queries.
            if (binding == null) {
                return;
            }
            refreshPending = false;
            // Sums every expense type for the tag over the current range. A negative total is
            // shown as 0.
            double total = database.getTagExpenseTotal(Transaction.getAllExpenseTypes(), startCalendar.getTime(),
                    endCalendar.getTime(), tagValue);
            double spends = total < 0.0 ? 0.0 : total;
            spendsText.setText(amountFormat.format((float) spends));
            // The balance line is updated only while its layout is visible. With the amount lock
            // on and amounts hidden, it shows the hidden-balance text instead of querying.
            if (balanceLayout.getVisibility() == View.VISIBLE) {
                PinLock pinLock = AmountLock.INSTANCE;
                if (AmountLock.isEnabled(TagTxnListActivity.this) && pinLock.isAmountHidden()) {
                    balanceText.setText(getString(R.string.hidden_balance));
                } else {
                    ArrayList<String> tags = new ArrayList<>();
                    tags.add(tagValue);
                    // The balance is the total for this tag alone in the range, for accountId,
                    // which is -1 when no account was given.
                    double balance = database.getTransactionsTotal(accountId, startCalendar.getTimeInMillis(),
                            endCalendar.getTimeInMillis(), null, tags, false, false, true);
                    balanceText.setText(amountFormat.format(balance));
                }
            }
        }

        @Override
        public final View getHeader(ViewGroup parent) {
            // Inflates the shared header, wires the balance tap and hides the icon, menu,
            // separator and footer parts, which this screen does not use.
            binding = BalanceHeaderBinding.inflate(LayoutInflater.from(TagTxnListActivity.this), parent);
            spendsText = binding.spendsText;
            balanceLayout = binding.balanceLayout;
            balanceText = binding.balanceText;
            balanceLayout.setOnClickListener(new BalanceClickListener(3, this));
            binding.accountIconView.setVisibility(View.GONE);
            binding.menuView.setVisibility(View.GONE);
            binding.separatorView.setVisibility(View.GONE);
            binding.footerView.setVisibility(View.GONE);
            return binding.root;
        }
    }

    /**
     * Opens the category detail screen for a tapped pie slice, limited to the same account, range,
     * tag and title, under request 4528. onActivityResult reloads when that screen returns
     * ReloadData.
     */
    public final class CategorySliceListener implements OnBarSelectListener {

        @Override
        public final void onNothingSelected() {
        }

        @Override
        public final void onValueSelected(ChartEntry entry, HighlightInfo h_) {
            TagTxnListActivity activity = TagTxnListActivity.this;
            EventTracker.getInstance(activity).logEvent(AnalyticsEvent.CategoryChartClicked.INSTANCE);
            // The slice's data is the category name stored by setupChart when it created the
            // entry.
            String categoryName = entry.data.toString();
            activity.startActivityForResult(CategoryTxnListActivity.createIntent(activity.accountId,
                    activity.startCalendar.getTimeInMillis(), activity.endCalendar.getTimeInMillis(), activity,
                    activity.tagValue, activity.title, categoryName), 4528);
        }
    }
}
