package com.evdevio.walnut.app.summary;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import bindings.BackupCardBinding;
import bindings.BudgetCardBinding;
import bindings.BudgetSectionBinding;
import bindings.CardSummaryBinding;
import bindings.CreditSpendBinding;
import bindings.EmiCardBinding;
import bindings.LoanCardBinding;
import bindings.MerchantCardBinding;
import bindings.ReminderCardBinding;
import bindings.SummaryFooterBinding;
import bindings.SummaryGraphBinding;
import bindings.SummaryHeaderBinding;
import bindings.SummaryPresenter;
import bindings.SummaryStats;

import callbacks.AlertClickListener;
import callbacks.ContinueClickListener;

import com.evdevio.walnut.app.api.MerchantSearch;
import com.evdevio.walnut.app.components.CategoryInfoBase;
import com.evdevio.walnut.app.components.DebitCategoryInfo;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.pfm.CategoryTxnListActivity;
import com.evdevio.walnut.app.pfm.TxnListActivity;
import com.evdevio.walnut.app.pfm.credittxnlistscreen.CreditTxnListActivity;
import com.evdevio.walnut.app.pfm.services.WalnutService;
import com.evdevio.walnut.app.repository.CategoryRepository;
import com.evdevio.walnut.app.sync.BackupWorker;
import com.evdevio.walnut.app.utility.AppUtils;
import com.google.android.gms.internal.measurement.d9_2;
import com.google.android.gms.maps.MapView;
import com.google.android.material.snackbar.Snackbar;

import handlers.CategoryClickHelper;

import icons.CategoryIconFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import listeners.CategoryTxnClickListener;
import listeners.ProfileBarClickListener;

import logging.AppLogger;

import offers.Offer;

public class SummaryActivity extends AppCompatActivity implements MerchantSearch.MerchantSearchCallback, DialogInterface.OnCancelListener {

    private static final String LOG_TAG = "SummaryActivity";

    public static final int LAST_WEEK_SUMMARY = 1;
    public static final int DAILY_SUMMARY = 2;

    private static final int LAST_WEEK_EVENT = 3;

    public static final int DEFAULT_SCREEN_TYPE;

    public ScrollView scrollView;

    public CardSummaryBinding cardModel;
    public BudgetSectionBinding budgetSection;
    public LoanCardBinding loanModel;
    public EmiCardBinding emiBinding;
    public ReminderCardBinding reminderModel;

    public ImageView arrowIcon, categoryIcon3, categoryIcon2, categoryIcon4;

    public RecyclerView reminderList;
    public WalnutDatabase database;
    public EditText amountInput;

    public Calendar startCalendar;

    public androidx.appcompat.app.d_2 dialog;

    public SharedPreferences prefs;
    public LinearLayout contentLayout, categoryContainer;
    public CardView categoryChartCard, drawdownContainer, backupCard, reminderCard, badgeCard;
    public ArrayList<Transaction> selectedTransactions;
    public Transaction selectedTransaction;

    public SummaryHeaderBinding headerSection;
    public SummaryPresenter cardPreviewModel;
    public SummaryGraphBinding graphHelper;
    public SummaryStats alertSection;
    public SummaryFooterBinding footerSection;
    public BudgetCardBinding budgetBinding;

    public CreditSpendBinding creditSection;

    public j4.a_2 billingHelper;
    public MapView mapView;
    public int[] chartColors;
    public Boolean canDeletePhoto = Boolean.TRUE;
    public long summaryStartTime;
    public Calendar endCalendar;
    public Boolean isDailySummary;
    public boolean isEditingTxn = false;
    public BackupCardBinding backUpBinding;
    public int viewMode = LAST_WEEK_SUMMARY;
    public String action;
    public LoadSummaryTask loadTask;
    public ArrayList<ShortSms> smsList;
    public String summaryTitle;

    public final CategoryClickHelper categoryOnClickHelper = new CategoryClickHelper(6, this);

    public final ContinueClickListener categoryClickListener = new ContinueClickListener(9, this);

    public final View.OnClickListener allTxnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String timeRange = getDateRangeLabel(SummaryActivity.this);
            Intent intent = TxnListActivity.getLaunchIntent(SummaryActivity.this,
                    startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                    "All Transactions", timeRange, 1);

            // The all-transactions list uses the same request code, 4448, as the category lists.
            startActivityForResult(intent, 4448);
        }
    };

    public final ProfileBarClickListener budgetClickListener2 = new ProfileBarClickListener(11, this);

    public final DismissRateClickListener mapListener = new DismissRateClickListener(this);

    public final View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String appPackageName = SummaryActivity.this.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SummaryActivity.this.startActivity(intent);
        }
    };

    public final View.OnClickListener duplicateSmsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SummaryActivity activity = SummaryActivity.this;
            try {
                // The target activity is resolved by name at runtime. If it cannot be found, only
                // the stack trace is printed and nothing opens.
                Intent unreadMessageIntent = new Intent(activity, Class.forName(d9_2.z));
                unreadMessageIntent.setAction("HideDuplicateSMSNotification");
                // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target instead of
                // stacking a new one.
                unreadMessageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivityForResult(unreadMessageIntent, 4507);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    public final View.OnClickListener enableBackupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SummaryActivity activity = SummaryActivity.this;
            // A missing preference counts as enabled, so backup is switched on and scheduled only
            // when it was explicitly turned off.
            if (!activity.prefs.getBoolean("Pref-Backup-Restore", true)) {
                com.appsflyer.internal.c_2.a(activity.prefs, "Pref-Backup-Restore", true);
                activity.prefs.edit().putBoolean("Pref-Allow-Delete-Backup", true).apply();
                // A periodic backup is scheduled, and one backup is also run immediately so data
                // is saved without waiting for the first period.
                BackupWorker.BackupScheduler.setBackupDataPeriodically(activity);
                BackupWorker.BackupScheduler.backupDataImmediately(activity);
            }

            // The card is hidden and RESULT_OK is set only if the card exists. The snackbar
            // appears in every case.
            if (activity.backupCard != null) {
                activity.backupCard.setVisibility(View.GONE);
                activity.setResult(RESULT_OK);
            }

            String message = "We've enabled backup. You can change it under settings.";
            Snackbar.make(activity.scrollView, message, Snackbar.LENGTH_LONG).show();
        }
    };


    public final CategoryTxnClickListener categoryTxnClickListener = new CategoryTxnClickListener(8, this);

    public final View.OnClickListener categoryTxnClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag must be a CategorySummary or the cast throws. Views without a tag are
            // ignored.
            CategorySummary summary = (CategorySummary) view.getTag();
            if (summary != null) {

                String timeRange = getDateRangeLabel(SummaryActivity.this);
                Intent intent = CategoryTxnListActivity.getLaunchIntent(SummaryActivity.this,
                        startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                        timeRange, summary.category);

                startActivityForResult(intent, 4448);
            }
        }
    };

    public final View.OnClickListener categoryTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String categoryId = (String) view.getTag();
            // A null or empty category tag opens nothing.
            if (!TextUtils.isEmpty(categoryId)) {

                String timeRange = getDateRangeLabel(SummaryActivity.this);
                Intent intent = CategoryTxnListActivity.getLaunchIntent(SummaryActivity.this,
                        startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                        timeRange, categoryId);

                startActivityForResult(intent, 4448);
            }
        }
    };

    public final View.OnClickListener lastWeekClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Calendar lastWeekStart = Calendar.getInstance(Locale.US);
            AppUtils.CalendarHelper.applyWeekStartPref(prefs, lastWeekStart);
            // The week-start preference is applied before the time is set so that moveToWeekStart
            // uses the user's first day of the week. Stepping back one day from the current start
            // lands inside the previous week. With Monday weeks, Monday 8th minus one day is
            // Sunday 7th, which moves to Monday 1st.
            lastWeekStart.setTimeInMillis(startCalendar.getTimeInMillis());
            lastWeekStart.add(Calendar.DAY_OF_YEAR, -1);
            AppUtils.CalendarHelper.moveToWeekStart(lastWeekStart);

            Intent intent = createSummaryIntent(SummaryActivity.this, lastWeekStart.getTimeInMillis());
            // addSectionViews checks this action string to pick the shorter last-week layout, so
            // both must stay identical.
            intent.setAction("LastWeekSummary");
            // LAST_WEEK_EVENT travels with the intent as the eventValue extra.
            intent.putExtra("eventValue", LAST_WEEK_EVENT);

            startActivityForResult(intent, 4509);
        }
    };

    public final AlertClickListener alertClickListener = new AlertClickListener(11, this);

    public final View.OnClickListener creditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = CreditTxnListActivity.IntentFactory.createIntent(
                    SummaryActivity.this,
                    startCalendar.getTimeInMillis(),
                    endCalendar.getTimeInMillis()
            );
            startActivityForResult(intent, 4602);
        }
    };

    static {
        DEFAULT_SCREEN_TYPE = 0;
    }

    /**
     * This holds one aggregate: amount is the summed value and count the number of visits.
     * addMerchantCard reads transaction for the category icon.
     */
    public static final class CategoryTotal {
        public String merchantName;
        public double amount;
        public int count;
        public String category;
        public Transaction transaction;

        public CategoryTotal() {
        }

        public CategoryTotal(String merchantName, double amount, int count, String category, Transaction transaction) {
            this.merchantName = merchantName;
            this.amount = amount;
            this.count = count;
            this.category = category;
            this.transaction = transaction;
        }
    }

    public static String getDateRangeLabel(SummaryActivity activity) {
        // Only LAST_WEEK_SUMMARY gets a week range. Every other viewMode, DAILY_SUMMARY included,
        // gets the single-day label.
        return activity.viewMode == LAST_WEEK_SUMMARY ? activity.getWeekRangeLabel() : activity.getDayLabel();
    }


    public final class SummaryData {
        public final ArrayList<Transaction> debitTransactions;
        public final ArrayList<Transaction> creditTransactions;
        public final ArrayList<Transaction> creditTransactions2;
        public final ArrayList<Transaction> otherTxns;
        public final HashMap<String, Double> categoryTotals;
        public final HashMap<String, Double> accountTotals;
        public final HashMap<String, Double> lastWeekCategoryTotals;
        public final HashMap<String, CategoryTotal> categoryGroupsA;
        public final HashMap<String, CategoryTotal> accountStatements;

        public final ArrayList<ShortSms> smsList = new ArrayList<>();
        public ArrayList<Offer> offers = new ArrayList<>();
        public double totalSpend;

        public SummaryData() {
            new ArrayList<>();
            debitTransactions = new ArrayList<>();
            creditTransactions = new ArrayList<>();
            creditTransactions2 = new ArrayList<>();
            otherTxns = new ArrayList<>();

            categoryTotals = new HashMap<>();
            accountTotals = new HashMap<>();
            lastWeekCategoryTotals = new HashMap<>();

            categoryGroupsA = new HashMap<>();
            accountStatements = new HashMap<>();
        }
    }

    /**
     * Sums the spends of the tracked categories into the current or the previous period's totals.
     */
    public static void accumulateCategorySpends(SummaryActivity activity, SummaryData data, boolean isForCurrentMonth) {
        // The current period reads debitTransactions into accountTotals. The previous period reads
        // creditTransactions2 into lastWeekCategoryTotals. Only spend types other than 3 and 15,
        // not flagged as non-expenses and on an expense account, count.
        ArrayList<Transaction> txns = isForCurrentMonth ? data.debitTransactions : data.creditTransactions2;
        for (Transaction txn : txns) {
            if (Transaction.isSpendType(txn.getTxnType()) && txn.getTxnType() != 3 && txn.getTxnType() != 15 && !txn.isNotAnExpense()) {
                String category = txn.getTxnCategories();
                // Only these seven categories are summed, and empty or other categories are
                // skipped. Names are compared against the string resources, so stored categories
                // must equal those texts exactly.
                if (!TextUtils.isEmpty(category) && (TextUtils.equals(category,
                        activity.getResources().getString(R.string.cat_food))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.cat_groceries))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.cat_travel))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.cat_fuel))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.cat_entertainment))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.cat_shopping))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.cat_health)))) {

                    if (!txn.isNotAnExpense() && txn.isExpenseAccount()) {
                        if (isForCurrentMonth) {
                            // Amounts accumulate per category, so two Food spends of 120 and 80
                            // give Food = 200.
                            if (data.accountTotals.containsKey(category)) {
                                double amt = data.accountTotals.get(category);
                                data.accountTotals.put(category, txn.getAmount() + amt);
                            } else {
                                data.accountTotals.put(category, txn.getAmount());
                            }
                        } else {
                            if (data.lastWeekCategoryTotals.containsKey(category)) {
                                double amt = data.lastWeekCategoryTotals.get(category);
                                data.lastWeekCategoryTotals.put(category, txn.getAmount() + amt);
                            } else {
                                data.lastWeekCategoryTotals.put(category, txn.getAmount());
                            }
                        }
                    }
                }
            }
        }
    }


    public final class CategorySummary {
        public final String category;
        public final double minValue;
        public final double averageValue;
        public final double previousAmount;

        /**
         * The constructor takes previousAmount before averageValue, which is the opposite of the
         * field order. Callers must pass the arguments in the parameter order.
         */
        public CategorySummary(String category, double minValue, double previousAmount, double averageValue) {
            this.category = category;
            this.minValue = minValue;
            this.averageValue = averageValue;
            this.previousAmount = previousAmount;
        }
    }


    /**
     * Returns the percentage of the view's area that is visible on screen, or -1 if it is not shown.
     */
    public static int getVisiblePercent(View v) {
        // isShown is false when this view or any ancestor is not visible, or the view is detached;
        // the caller then gets -1 rather than 0.
        if (v.isShown()) {
            Rect r = new Rect();
            if (v.getGlobalVisibleRect(r)) {
                int height = r.height(), width = r.width();
                double viewArea = height * width;
                int height1 = v.getHeight(), width1 = v.getWidth();
                double viewVisibleArea = height1 * width1;
                // The visible rectangle's area is divided by the full view area, so a 200×100 view
                // with a 200×50 strip on screen gives 100 × 10000 / 20000 = 50. Both areas are
                // whole-pixel int products before widening to double.
                int visiblePercent = (int) (100 * viewArea / viewVisibleArea);
                return visiblePercent;
            }
        }
        return -1;
    }

    public static Intent createSummaryIntent(ContextWrapper contextWrapper,
                                             long summaryStartTime) {
        Intent intent = new Intent(contextWrapper, SummaryActivity.class);
        // The summary type is always LAST_WEEK_SUMMARY here. Callers set any action, such as
        // LastWeekSummary, on the returned intent themselves.
        intent.putExtra("summaryType", LAST_WEEK_SUMMARY);
        intent.putExtra("summaryStartTime", summaryStartTime);
        return intent;
    }

    public static void animatePop(ImageView imageView) {
        // Clearing first makes a repeated call restart the pop rather than continue an earlier
        // one.
        imageView.clearAnimation();
        // The icon is made visible before animating, since it may be hidden until its pop.
        imageView.setVisibility(View.VISIBLE);
        // The icon scales from 0 to 0.9 around its own centre. The overshoot interpolator briefly
        // passes 0.9 before settling.
        ScaleAnimation popAnim = new ScaleAnimation(0f, 0.9f, 0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        popAnim.setDuration(400);
        // Fill-after holds the icon at 0.9 once the animation ends. Without it the icon would jump
        // back to full size.
        popAnim.setFillAfter(true);
        popAnim.setInterpolator(new OvershootInterpolator());
        imageView.startAnimation(popAnim);
    }

    @Override
    public final void onError(MerchantSearch merchantSearch, Transaction transaction, String message) {
        AppLogger.log(LOG_TAG, "onError");
    }

    /**
     * Adds a merchant card to the category container. cardType 2 is a new visit,
     * 1 a favorite with all visits, 3 a favorite with the last 30 days' visits and amount.
     */
    public final void addMerchantCard(CategoryTotal merchant, int cardType) {
        View.OnClickListener txnListListener = this.merchantTxnListListener;
        MerchantCard card = new MerchantCard(this, merchant, txnListListener);
        card.merchantClickListener = merchantClickListener;
        ViewGroup container = this.categoryContainer;
        MerchantCardBinding binding = card.binding;
        TextView titleText = binding.titleText;
        card.merchantLayout = binding.merchantLayout;
        card.visitsText = binding.visitsText;
        card.categoryIcon = binding.categoryIcon;
        card.detailView = binding.detailView;
        // 40 dp is converted to pixels so the icon keeps the same physical size on every screen
        // density.
        card.iconSize = (int) AppUtils.dpToPx(40, this);
        card.dismissButton = card.binding.dismissButton;
        card.dismissButton.setOnClickListener(card.dismissClickListener);
        card.footerView = card.binding.footerView;
        card.mapButton = card.binding.mapButton;
        card.mapButton.setTag(merchant);
        card.mapButton.setOnClickListener(card.mapClickListener);
        card.shareButton = card.binding.shareButton;
        card.shareButton.setTag(merchant);
        card.shareButton.setOnClickListener(card.shareClickListener);
        card.txnButton = card.binding.txnButton;
        card.txnButton.setTag(merchant);
        card.txnButton.setOnClickListener(card.txnClickListener);
        RelativeLayout cardLayout = card.binding.cardLayout;
        card.merchantLayout.setTag(merchant);
        card.merchantLayout.setOnClickListener(card.merchantClickListener);
        View moreButton = binding.moreButton;
        moreButton.setTag(merchant);
        moreButton.setOnClickListener(txnListListener);
        card.badgeView = card.binding.badgeView;

        int count = merchant.count;
        String merchantName = AppUtils.toTitleCase(merchant.merchantName);
        binding.merchantNameText.setText(merchantName);
        String visits = getResources().getQuantityString(R.plurals.visits, count, count);
        TextView countText = binding.countText;
        countText.setText(visits);
        countText.setVisibility(View.GONE);
        // A new-visit card hides the actions. The more button is INVISIBLE rather than GONE, so it
        // still keeps its space in the layout.
        if (cardType == 2) {
            titleText.setText(getString(R.string.new_visit));
            card.showActions(false);
            countText.setVisibility(View.GONE);
            moreButton.setVisibility(View.INVISIBLE);
        } else {
            int visitCount = merchant.count;
            if (cardType == 1) {
                titleText.setText(getString(R.string.favorite));
                card.visitsText.setText(getString(R.string.visits_so_for, visitCount));
            } else if (cardType == 3) {
                titleText.setText(getString(R.string.favorite));
                countText.setText(card.amountFormat.format(merchant.amount));
                card.visitsText.setText(getString(R.string.visits_last_30_days, visitCount));
            }
        }

        // merchant.transaction must be non-null here, because its category picks the icon.
        CategoryInfoBase categoryInfo = CategoryRepository.getCategoryInfo(this, merchant.transaction.getTxnCategories());
        // Custom categories use icon type 2 and built-in ones use type 1.
        int categoryType = categoryInfo.isCustomCategory() ? 2 : 1;
        Drawable icon = CategoryIconFactory.getIcon(this,
                new DebitCategoryInfo(categoryInfo.getCategory(), categoryInfo.getCategoryName(), categoryInfo.getColor(), categoryType));
        card.categoryIcon.setImageDrawable(icon);
        // Cards are appended, so the order of calls is the order shown in the container.
        container.addView(card.binding.root);
    }

    public final void animateBadgeIcons() {
        // The TRUE tag on badgeCard records that the badge animation has been started.
        badgeCard.setTag(Boolean.TRUE);
        // Only icons with a tag animate. The arrow and categoryIcon4 pop at once, categoryIcon3
        // after 100 ms and categoryIcon2 after 200 ms.
        if (arrowIcon.getTag() != null) {
            animatePop(arrowIcon);
        }
        if (categoryIcon3.getTag() != null) {
            categoryIcon3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animatePop(categoryIcon3);
                }
            }, 100L);
        }
        if (categoryIcon2.getTag() != null) {
            categoryIcon2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animatePop(categoryIcon2);
                }
            }, 200L);
        }
        if (categoryIcon4.getTag() != null) {
            animatePop(categoryIcon4);
        }
    }

    public final String getDayLabel() {
        Calendar calendar = Calendar.getInstance(Locale.US);
        AppUtils.CalendarHelper.initCalendar(calendar);
        calendar.setTimeInMillis(startCalendar.getTimeInMillis());
        return AppUtils.CalendarHelper.formatDate(calendar.getTimeInMillis(), false);
    }

    public final String getWeekRangeLabel() {
        Calendar weekStart = Calendar.getInstance(Locale.US);
        // Both calendars get the week-start preference so start and end follow the same week
        // definition.
        AppUtils.CalendarHelper.applyWeekStartPref(prefs, weekStart);
        weekStart.setTimeInMillis(startCalendar.getTimeInMillis());
        AppUtils.CalendarHelper.moveToWeekStart(weekStart);
        Calendar weekEnd = Calendar.getInstance(Locale.US);
        AppUtils.CalendarHelper.applyWeekStartPref(prefs, weekEnd);
        weekEnd.setTime(weekStart.getTime());
        AppUtils.CalendarHelper.moveToWeekEnd(weekEnd);

        String startTimePeriod;
        // The year is printed on both ends only when the week spans two years, such as a week from
        // the 29th of December to the 4th of January.
        if (AppUtils.CalendarHelper.isSameYear(weekStart, weekEnd)) {
            startTimePeriod = AppUtils.CalendarHelper.formatDate(weekStart.getTimeInMillis(), false);
            startTimePeriod += " - " + AppUtils.CalendarHelper.formatDate(weekEnd.getTimeInMillis(), false);
        } else {
            startTimePeriod = AppUtils.CalendarHelper.formatDate(weekStart.getTimeInMillis(), true);
            startTimePeriod += " - " + AppUtils.CalendarHelper.formatDate(weekEnd.getTimeInMillis(), true);
        }
        return startTimePeriod;
    }

    public final void addSectionViews() {
        // DAILY_SUMMARY is checked first, so a daily screen keeps its layout whatever the action
        // is. The order of addView calls is the top-to-bottom order on screen.
        if (viewMode == DAILY_SUMMARY) {
            // Each root can have only one parent. Calling this method a second time without
            // removing the views makes addView throw IllegalStateException.
            contentLayout.addView(headerSection.root);
            contentLayout.addView(cardPreviewModel.root);
            contentLayout.addView(graphHelper.root);
            contentLayout.addView(budgetBinding.root);
            contentLayout.addView(cardModel.root);
            contentLayout.addView(alertSection.root);
            contentLayout.addView(loanModel.root);
            contentLayout.addView(categoryContainer);
            contentLayout.addView(emiBinding.root);
            contentLayout.addView(budgetSection.root);
            contentLayout.addView(reminderModel.root);
            contentLayout.addView(backUpBinding.root);
            contentLayout.addView(footerSection.root);
        } else if (TextUtils.equals(action, "LastWeekSummary")) {
            contentLayout.addView(headerSection.root);
            contentLayout.addView(alertSection.root);
            contentLayout.addView(categoryContainer);
            contentLayout.addView(cardPreviewModel.root);
            contentLayout.addView(graphHelper.root);
            contentLayout.addView(budgetSection.root);
            contentLayout.addView(reminderModel.root);
            contentLayout.addView(backUpBinding.root);
            contentLayout.addView(footerSection.root);
        } else {
            contentLayout.addView(headerSection.root);
            contentLayout.addView(cardPreviewModel.root);
            contentLayout.addView(graphHelper.root);
            contentLayout.addView(budgetBinding.root);
            contentLayout.addView(cardModel.root);
            contentLayout.addView(alertSection.root);
            contentLayout.addView(loanModel.root);
            contentLayout.addView(categoryContainer);
            contentLayout.addView(emiBinding.root);
            contentLayout.addView(creditSection.root);
            contentLayout.addView(budgetSection.root);
            contentLayout.addView(reminderModel.root);
            contentLayout.addView(backUpBinding.root);
            contentLayout.addView(footerSection.root);
        }
    }

    public final void markStatementPaid(Statement stmt) {
        // Only statement types 7 and 17 are marked paid and dropped from the reminder list. The
        // amount and payment steps below run for every type.
        if (stmt.getStmtType() == 7 || stmt.getStmtType() == 17) {
            stmt.setPaid(true);
            stmt.setMarkedAsPaidManually(true);
            stmt.setPaymentDate(Calendar.getInstance().getTime());
            // The statement is removed from the in-memory reminder list so it leaves the screen
            // without a reload.
            smsList.remove(stmt);
            reminderList.getAdapter().h();
            database.updateStatementStatus(stmt);
            WalnutService.requestSync(this);
        }
        double amount = 0.0;

        if (!TextUtils.isEmpty(amountInput.getText())) {
            amount = Double.parseDouble(amountInput.getText().toString());
            stmt.setAmount(amount);
            database.updateStatementAmount(stmt);
        }
        // Editing with a chosen transaction links the statement to that existing transaction. No
        // new transaction is created and the summary is not reloaded.
        if (selectedTransaction != null && isEditingTxn) {
            stmt.setPaymentDate(selectedTransaction.getTxnDate());
            stmt.setTxnUUID(selectedTransaction.getUUID());
            database.updateStatementPayment(stmt);
            isEditingTxn = false;
            canDeletePhoto = Boolean.FALSE;
        } else {
            // Without an amount there is nothing to record as a payment, so the dialog closes here
            // and no transaction is inserted.
            if (TextUtils.isEmpty(amountInput.getText())) {
                dialog.dismiss();
                showPaymentSnackbar(stmt);
                return;
            }
            // Record the manual payment as a new transaction linked to the statement
            Transaction transaction = new Transaction(null, null, null);
            int accountId = database.getDefaultAccount().get_id();

            Date date = new Date(System.currentTimeMillis());
            String displayName = stmt.getAccountDisplayName();
            if (stmt.getStmtType() == 17) {
                String label = "Received for " + displayName;
                transaction.setTransaction("Income", amount, date, label, 17);
                // Type 17 payments are saved as income flagged as not an income, and other
                // payments as spends flagged as not an expense. accumulateCategorySpends skips
                // flagged spends, so these records do not inflate category totals.
                transaction.setIsNotAnIncome();
                transaction.setPlaceName(label);
                transaction.setTxnCategories("walnut_credit");
            } else {
                String label = "Payment for " + displayName;
                transaction.setTransaction("Spends", amount, date, label, 7);
                transaction.setIsNotAnExpense();
                transaction.setPlaceName(label);
                transaction.setTxnCategories(getResources().getString(R.string.cat_bills));
            }
            transaction.setAccountId(accountId);
            // The id returned by the insert is stored on the transaction before its UUID and date
            // are copied onto the statement.
            transaction.set_id(database.transactionTable.insert(transaction));
            stmt.setTxnUUID(transaction.getUUID());
            stmt.setPaymentDate(transaction.getTxnDate());
            database.updateStatementPayment(stmt);

            // Reloading makes the new payment transaction appear in the summary sections.
            loadSummaries();
            canDeletePhoto = Boolean.TRUE;
        }
        dialog.dismiss();
        showPaymentSnackbar(stmt);
    }
}
