/*
 * Shows a one-day or one-week spend summary as a column of cards. onCreate reads the period from
 * the intent or saved state, fixes startCalendar and endCalendar, inflates and checks every card
 * layout, orders the cards with addSectionViews and calls loadSummary. LoadSummaryTask then draws
 * the week chart and header on the main thread, gathers transactions, merchant histories, unpaid
 * statements and offers in the background, and fills the adapter-backed lists when done. loadTask
 * stays non-null while a load runs, so only one load runs at a time. Statement linking, undo and
 * map markers write through the shared database and send a local update broadcast.
 */
package com.evdevio.walnut.app.summary;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import android.support.v4.content.LocalBroadcastManager;
import com.evdevio.walnut.app.BillReviewActivity;
import com.evdevio.walnut.app.CategoryTxnListActivity;
import com.evdevio.walnut.app.MapsActivity;
import com.evdevio.walnut.app.MerchantTxnListActivity;
import com.evdevio.walnut.app.ReminderViewActivity;
import com.evdevio.walnut.app.TxnListActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.DrawdownReminderAdapter;
import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.adapters.RecurringTxnAdapter;
import com.evdevio.walnut.app.adapters.ReminderAdapterRecycler;
import com.evdevio.walnut.app.analytics.AnalyticsEvent;
import com.evdevio.walnut.app.analytics.AnalyticsTracker;
import com.evdevio.walnut.app.analytics.EventsManager;
import com.evdevio.walnut.app.api.MerchantSearch;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.databinding.ActivitySummaryLayoutBinding;
import com.evdevio.walnut.app.databinding.LinkAmountDialogBinding;
import com.evdevio.walnut.app.databinding.SummaryBackupCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryBudgetCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryDrawdownRemindersCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryLastWeekCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryRateAppCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryRemindersCardViewBinding;
import com.evdevio.walnut.app.databinding.SummarySmartNotiCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryTopCategoriesCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryTopCreditsCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryTopTxnsCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryTotalSpendsCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryUncatTxnsCardViewBinding;
import com.evdevio.walnut.app.databinding.SummaryUpdateAppCardBinding;
import com.evdevio.walnut.app.dialogs.SmsDialogs;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;
import com.evdevio.walnut.app.loc.views.LOCTopupEMIActivity;
import com.evdevio.walnut.app.permissions.PermissionUtils;
import com.evdevio.walnut.app.pfm.budget.BudgetCategoryActivity;
import com.evdevio.walnut.app.pfm.manualtxnscreen.PFMManualTxnActivity;
import com.evdevio.walnut.app.repository.TransactionRepository2;
import com.evdevio.walnut.app.sync.BackupWorker;
import com.evdevio.walnut.app.utility.AppLogger;
import com.evdevio.walnut.app.utility.AppUtils;
import com.evdevio.walnut.app.utility.NumberFormatUtils;
import com.evdevio.walnut.app.utility.TextUtils2;
import com.evdevio.walnut.app.views.ArcProgressBar;
import com.evdevio.walnut.app.views.ShareHelper;
import com.evdevio.walnut.app.views.summary.MerchantView;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.linearlistview.LinearListView;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The daily or weekly spend summary that the summary notifications, the profile screen and the
 * main menu open: the period's spends, categories, merchants, bills and budget, one card each.
 */
public class SummaryActivity extends AppCompatActivity implements MerchantSearch.MerchantSearchCallback, DialogInterface.OnCancelListener {

    public static final String TAG = "SummaryActivity";
    private static final String LOG_TAG = "SummaryActivity";

    /**
     * Values of the "summaryType" extra. onCreate defaults to LAST_WEEK_SUMMARY when the extra is
     * absent, and it treats every value other than DAILY_SUMMARY as a weekly summary. The extra
     * therefore chooses between a day and a week, not between this week and last week; the
     * "LastWeekSummary" action makes that second choice.
     */
    public static final int LAST_WEEK_SUMMARY = 1;
    public static final int DAILY_SUMMARY = 2;

    /**
     * Sent as the "eventValue" extra when one summary opens the previous week's summary. onCreate
     * logs AnalyticsEvent.SummaryOpened only for the values 0 and 1, so an open that carries this
     * value is not logged.
     */
    private static final int LAST_WEEK_EVENT = 3;
    /**
     * Shares the value 1 with LAST_WEEK_SUMMARY. The test viewMode == WEEKLY_VIEW in onPreExecute
     * therefore selects the same weekly mode that the other methods select with LAST_WEEK_SUMMARY,
     * and the else branch there is the daily summary.
     */
    private static final int WEEKLY_VIEW = 1;
    /**
     * Request code for the location permission prompt, which both map click listeners in updateMap
     * can start. onRequestPermissionsResult acts only on this code.
     */
    private static final int LOCATION_PERM_REQUEST_ID = 10003;
    /**
     * Request code for both ways into the settings screen. On return, onActivityResult hides the
     * smart notification card and reports RESULT_OK, whatever result code comes back.
     */
    private static final int NOTIF_SETTINGS_REQUEST_ID= 4507;

    public static final int DEFAULT_SCREEN_TYPE;

    static {
        DEFAULT_SCREEN_TYPE = 0;
    }

    /**
     * A daily summary runs for one day less a minute from startTime; 0 or less means today.
     */
    public static Intent launchIntentForDailySummary(Context context, long startTime) {
        Intent intent = new Intent(context, SummaryActivity.class);
        // onCreate reads these two extras back under the same keys. launchIntentForWeeklySummary
        // writes the same keys with LAST_WEEK_SUMMARY, so the activity has a single entry point
        // for both modes.
        intent.putExtra("summaryType", DAILY_SUMMARY);
        intent.putExtra("summaryStartTime", startTime);
        return intent;
    }

    /**
     * One merchant card of views.summary.MerchantView: the merchant's name, its visits and spends
     * over the counted range, and its latest transaction, which carries the category and the
     * rating.
     */
    public static class MerchantInfo {
        /**
         * The fields are set only by the constructor and read only through getters, so a
         * MerchantInfo does not change once built. addMerchantCard builds one from a
         * CategoryTotal. The share and list listeners then read it back from the tag of the tapped
         * view.
         */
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

    /**
     * Aggregate of one merchant's transactions, keyed in SummaryData by the lower-cased place key.
     * amount sums the amounts that are expenses. count counts the non-duplicate transactions with
     * a positive amount. category is set only when every counted transaction has the same
     * category. transaction is the period transaction that started the lookup, and addMerchantCard
     * needs it to be non-null.
     */
    public static final class CategoryTotal {
        public String merchantName;
        public double amount;
        public int count;
        public String category;
        public Transaction transaction;

        public CategoryTotal() {
        }

        public CategoryTotal(String merchantName, double amount, int count,
                             String category, Transaction transaction) {
            this.merchantName = merchantName;
            this.amount = amount;
            this.count = count;
            this.category = category;
            this.transaction = transaction;
        }
    }

    /**
     * Holds the results that one LoadSummaryTask gathers off the main thread and passes to
     * onPostExecute. Each task builds a new instance, so two loads never share one. onPostExecute
     * copies these lists into the activity's adapter-backed lists and does not hand these
     * instances over.
     */
    public final class SummaryData
    {
        /**
         * Unpaid statements from the widened window. For types 5, 6, 7 and 17, each statement's
         * date was first replaced with its due date.
         */
        public final ArrayList<ShortSms> smsList = new ArrayList<>();
        /**
         * Drawdown offers for the same widened window. This is the only field that is replaced as
         * a whole, by the list that database.getOffers returns; updateOffers then copies it.
         */
        public ArrayList<LoanDrawDown> offers = new ArrayList<LoanDrawDown>();

        /**
         * Spend-type transactions that are expenses and belong to expense accounts, in the order
         * the repository returned them. onPostExecute shows the first three and puts all of them
         * on the map.
         */
        public final ArrayList<Transaction> debitTransactions = new ArrayList<>();
        /**
         * Credit-type transactions that are incomes from an expense account or from an account of
         * type 7. The top credits card shows the first three.
         */
        public final ArrayList<Transaction> creditTransactions = new ArrayList<>();
        /**
         * The previous week's expense transactions. They are read only in LAST_WEEK_SUMMARY mode,
         * and accumulateCategorySpends sums them into lastWeekCategoryTotals.
         */
        public final ArrayList<Transaction> creditTransactions2 = new ArrayList<>();

        /**
         * Uncategorized transactions of the period, except types 3, 15 and 17. They fill the
         * uncategorized card and start the merchant searches.
         */
        public final ArrayList<Transaction> otherTxns = new ArrayList<>();
        /**
         * Period spend per category key, summed from debitTransactions. The three largest positive
         * totals fill the category card.
         */
        public final HashMap<String, Double> categoryTotals = new HashMap<>();
        /**
         * Current-period totals for the seven tracked categories. accumulateCategorySpends(…,
         * true) fills it, only in LAST_WEEK_SUMMARY mode, so it stays empty in a daily summary.
         */
        public final HashMap<String, Double> accountTotals;
        /**
         * Expense total over the thirty days ending today, not over the summary period. The weekly
         * trend line uses it to choose a minimum change of 500 or 1000.
         */
        public double totalSpend;

        /**
         * The previous week's totals for the same tracked categories, filled by
         * accumulateCategorySpends(…, false). A category that had no spend then has no key here.
         */
        public final HashMap<String, Double> lastWeekCategoryTotals = new HashMap<>();
        /**
         * Merchants visited during the period, each with totals over its whole history at that
         * place. New-visit cards and milestone cards are chosen from this map.
         */
        public final HashMap<String, CategoryTotal> categoryGroupsA = new HashMap<>();
        /**
         * Merchants that the thirty-day query matched at least four times, with totals over that
         * window. onPostExecute chooses the footer card from here, but only when no milestone card
         * was added.
         */
        public final HashMap<String, CategoryTotal> accountStatements = new HashMap<>();

        public SummaryData()
        {
            accountTotals = new HashMap<>();
        }
    }

    /**
     * A tracked category's change from one week to the next. onPostExecute passes the percent
     * change as amount, last week's total as avg and this week's total as prev. So amount holds
     * the percent, averageValue holds last week's total and previousAmount holds this week's
     * total.
     */
    public final class CategorySummary {
        public CategorySummary(String category, double amount, double avg, double prev) {
            this.category = category;
            this.amount = amount;
            this.previousAmount = prev;
            this.averageValue = avg;
        }

        public final String category;
        public final double amount;
        public final double previousAmount;
        public final double averageValue;
    }

    /**
     * One load of the summary. AsyncTask runs onPreExecute on the main thread, doInBackground on a
     * pool thread and onPostExecute back on the main thread, so only the first and the last may
     * touch views. startDate and endDate are taken from the activity calendars when the task is
     * built. onPreExecute and onPostExecute read startCalendar and endCalendar directly.
     */
    public final class LoadSummaryTask extends AsyncTask< int[], Void, SummaryData >
    {
        public Date startDate = null;
        public Date endDate = null;
        public final SummaryData summaryData;

        public LoadSummaryTask( Date startDate , Date endDate )
        {
            this.startDate = startDate;
            this.endDate = endDate;
            summaryData = new SummaryData();
        }

        @Override
        public final SummaryData doInBackground(int[]... params)
        {
            AppLogger.d(TAG, "Getting txn from " + startDate + " to " + endDate);
            // Every query below calls getInstance(getApplication()) on the repository companion
            // again. This first query reads every transaction type, credits included, between
            // startDate and endDate, with no limit on the count.
            TransactionRepository2.Companion repositoryProvider = TransactionRepository2.Companion;
            ArrayList<Transaction> out = repositoryProvider.getInstance(getApplication()).getTransactions(null , //accountIds
                    Transaction.getAllTypesIncludingCredit(),
                    null, //POS
                    null, //PlaceName
                    startDate, endDate, //Date Range
                    false,
                    0, //maxReturn
                    true, true, false);

            // Each period transaction goes into at most one of the expense and credit lists and
            // may also go into otherTxns. The first merchant visit at each place triggers one
            // lookup of that place's full history.
            ArrayList<Transaction> tempExpenseTxns = new ArrayList<>();
            ArrayList<Transaction> tempCreditTxns = new ArrayList<>();
            for(Transaction txn : out)
            {
                // An expense needs a spend type, isAnExpense and an expense account. A credit
                // needs a credit type, isAnIncome, and either an expense account or account type
                // 7. A transaction that meets neither test stays out of both lists.
                if( Transaction.isSpendType(txn.getTxnType()) && txn.isAnExpense() && txn.isExpenseAccount() )
                {
                    tempExpenseTxns.add(txn);
                }
                else if( Transaction.isCreditType(txn.getTxnType()) && txn.isAnIncome() &&
                        (txn.isExpenseAccount() || txn.getAccountType() == 7) )
                {
                    tempCreditTxns.add(txn);
                }

                // The uncategorized test compares, ignoring case, with the localized
                // category_uncategorized string. The stored category must therefore match that
                // resource text.
                if( txn.getTxnCategories().equalsIgnoreCase(getString(R.string.category_uncategorized)) && (txn.getTxnType() != 3 && txn.getTxnType() != 15 && txn.getTxnType() != 17))
                    summaryData.otherTxns.add(txn);

                //Accumulating Expense txns into Categories
                if( ((Transaction.isMerchantCardType(txn.getTxnType()) && Transaction.isMerchantVisitCategory(SummaryActivity.this,txn.getTxnCategories()) )
                                || txn.getTxnType() == 7 ) && !txn.isNotAnExpense() && txn.isExpenseAccount() && txn.getTxnType() != 7)
                {
                    // The OR with type 7 above is cancelled by the final type != 7 test. Only
                    // merchant-card transactions in a merchant-visit category reach this point,
                    // and only if they are not flagged as non-expense and come from an expense
                    // account. Of those, the ones without a POS are skipped.
                    if(txn.hasPos())
                    {
                        // The key from getPlaceNameOrPos is lower-cased, so names that differ only
                        // in case share one entry. containsKey then makes sure each place gets
                        // only one history lookup per load.
                        String key = txn.getPlaceNameOrPos();
                        if(!TextUtils.isEmpty(key))
                        {
                            key = key.toLowerCase();
                            if (!summaryData.categoryGroupsA.containsKey(key))
                            {
                                //lookup past txns
                                ArrayList<Transaction> hisTxns = repositoryProvider.getInstance(getApplication()).getTransactions(null, Transaction.getAllExpenseTypes(),
                                        TextUtils.isEmpty(txn.getPlaceName()) ?  txn.getPos() : null,
                                        TextUtils.isEmpty(txn.getPlaceName()) ?  null : txn.getPlaceName(),
                                        null , null,
                                        true, 0, false, false, false);
                                // The history query passes the place name, or the POS when the
                                // place name is empty, with no date range, so the totals cover
                                // every past expense there. Example: visits of 200 and 300, plus a
                                // duplicate of the 300, all in Food, give count 2 and sum 500. The
                                // category stored is the current transaction's category.
                                if (hisTxns.size() >= 1)
                                {
                                    double sum = 0;
                                    String commonCat = null;
                                    boolean cat = false; int count = 0;
                                    // cat stays true only while each counted transaction has the
                                    // same category as the one before it, so it ends true only if
                                    // all of them share one category. One mismatch sets it false
                                    // for good, and the stored category becomes null.
                                    for (Transaction transaction : hisTxns)
                                    {
                                        // Duplicates and non-positive amounts are not counted. A
                                        // transaction flagged as not an expense still counts as a
                                        // visit, but adds nothing to sum.
                                        if(!transaction.isDuplicate() && transaction.getAmount() > 0)
                                        {
                                            count++;
                                            if (!transaction.isNotAnExpense())
                                                sum += transaction.getAmount();
                                            if (commonCat == null) {
                                                commonCat = transaction.getTxnCategories();
                                                cat = true;
                                            } else {
                                                if (cat && !TextUtils.equals(commonCat, transaction.getTxnCategories()))
                                                    cat = false;
                                            }
                                            commonCat = transaction.getTxnCategories();
                                        }
                                    }
                                    CategoryTotal value = new CategoryTotal(key, sum, count, cat ? txn.getTxnCategories() : null, txn);
                                    summaryData.categoryGroupsA.put(key, value);
                                }
                            }
                        }
                    }
                }
            }

            // Merchants visited at least 4 times in the last 30 days
            Calendar cal1 = Calendar.getInstance(Locale.US);
            // cal1 is today at the end of the day and cal2 is thirty days earlier at the start of
            // the day. The window is tied to today, not to the summary period. Each calendar gets
            // setStartOfWeekByRemoteConfig before any other change, like every calendar in this
            // task.
            Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, cal1);
            Util.DateTimeUtil.setTimeToEndofDay(cal1);
            Calendar cal2 = Calendar.getInstance(Locale.US);
            Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, cal2);

            cal2.add(Calendar.DAY_OF_MONTH, -30);
            Util.DateTimeUtil.setTimeToBeginningOfDay(cal2);

            // Reads every expense type in the thirty-day window. Each place found there is then
            // checked once against its own history inside the same window.
            ArrayList<Transaction> lastMonthOut = repositoryProvider.getInstance(getApplication()).getTransactions(null, Transaction.getAllExpenseTypes(), null, null,
                    cal2.getTime() , cal1.getTime(), false, 0, false, false, false);
            for (Transaction txn : lastMonthOut)
            {
                // Here the two type tests are split: && binds tighter than ||, so a type 7
                // transaction passes the outer test and is then rejected by the inner type != 7
                // test.
                if( Transaction.isMerchantCardType(txn.getTxnType()) && Transaction.isMerchantVisitCategory(SummaryActivity.this,txn.getTxnCategories())
                        || txn.getTxnType() == 7 )
                {
                    if (!txn.isNotAnExpense() && txn.isExpenseAccount() && txn.getTxnType() != 7 && txn.hasPos())
                    {
                        String key = txn.getPlaceNameOrPos();
                        if(!TextUtils.isEmpty(key))
                        {
                            key = key.toLowerCase();
                            if (!summaryData.accountStatements.containsKey(key))
                            {
                                // Chooses the same filter as the first loop, written with the
                                // condition reversed: the place name when it is present, the POS
                                // otherwise.
                                ArrayList<Transaction> hisTxns = repositoryProvider.getInstance(getApplication()).getTransactions(null, Transaction.getAllExpenseTypes(),
                                        !TextUtils.isEmpty(txn.getPlaceName()) ?  null : txn.getPos(),
                                        !TextUtils.isEmpty(txn.getPlaceName()) ?  txn.getPlaceName() : null,
                                        cal2.getTime() , cal1.getTime(),
                                        true, 0, false, false, false);
                                // hisTxns.size() also counts duplicates and zero amounts, so an
                                // entry can be stored with a count below 4. onPostExecute checks
                                // count >= 4 again before using an entry.
                                if (hisTxns.size() >= 4)
                                {
                                    double sum = 0;
                                    String commonCat = null;
                                    boolean cat = false; int count = 0;
                                    for (Transaction transaction : hisTxns)
                                    {
                                        if(!transaction.isDuplicate() && transaction.getAmount() > 0)
                                        {
                                            count++;
                                            if (!transaction.isNotAnExpense())
                                                sum += transaction.getAmount();
                                            if (commonCat == null) {
                                                commonCat = transaction.getTxnCategories();
                                                cat = true;
                                            } else {
                                                if (cat && !TextUtils.equals(commonCat, transaction.getTxnCategories()))
                                                    cat = false;
                                            }
                                            commonCat = transaction.getTxnCategories();
                                        }
                                    }
                                    CategoryTotal value = new CategoryTotal(key, sum, count, cat ? txn.getTxnCategories() : null, txn);
                                    summaryData.accountStatements.put(key, value);
                                }
                            }
                        }
                    }
                }
            }

            // totalSpend covers the thirty-day window from cal2 to cal1, not the summary period.
            summaryData.totalSpend = database.getExpenseTotal( cal2.getTime(), cal1.getTime());

            // Only out is reordered here. tempExpenseTxns and tempCreditTxns were filled before
            // the sort, so debitTransactions and creditTransactions keep the repository's order.
            Collections.sort( out , new TxnDateComparator() );

            summaryData.debitTransactions.clear();
            summaryData.debitTransactions.addAll( tempExpenseTxns );

            summaryData.creditTransactions.clear();
            summaryData.creditTransactions.addAll( tempCreditTxns );

            // Weekly mode only. The previous week runs from the start of the week that contains
            // the day before startDate to the end of that day. Example: for a week that starts on
            // Monday and a startDate of Monday the 8th, it covers Monday the 1st through Sunday
            // the 7th.
            if(viewMode == LAST_WEEK_SUMMARY)
            {
                Calendar previousEndCalendar = Calendar.getInstance(Locale.US);
                Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, previousEndCalendar);
                previousEndCalendar.setTime(startDate);
                previousEndCalendar.add(Calendar.DAY_OF_MONTH, -1);
                Util.DateTimeUtil.setTimeToEndofDay(previousEndCalendar);

                Calendar previousStartCalendar = Calendar.getInstance(Locale.US);
                Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, previousStartCalendar);
                previousStartCalendar.setTime(previousEndCalendar.getTime());
                Util.DateTimeUtil.setTimeToBeginningOfWeek(previousStartCalendar);

                ArrayList<Transaction> previousTxns = repositoryProvider.getInstance(getApplication()).getTransactions(null, Transaction.getAllExpenseTypes(), null, null,
                        previousStartCalendar.getTime(), previousEndCalendar.getTime(), false, 0, true, true, false);
                summaryData.creditTransactions2.clear();
                summaryData.creditTransactions2.addAll( previousTxns );

                // Both calls come after creditTransactions2 has been refilled. With true,
                // debitTransactions is summed into accountTotals. With false, the previous week is
                // summed into lastWeekCategoryTotals.
                accumulateCategorySpends(SummaryActivity.this, summaryData, true);
                accumulateCategorySpends(SummaryActivity.this, summaryData, false);
            }

                //Add transactions to big category breakup
                for(Transaction transaction : summaryData.debitTransactions)
                {
                    // Types 3 and 15 and non-expense transactions are left out. So are
                    // transactions with an empty category or from a non-expense account. Each
                    // remaining amount is added under its exact category key. Example: Food 120
                    // followed by Food 80 gives Food = 200.
                    if( Transaction.isSpendType(transaction.getTxnType()) )
                    {
                        if(transaction.getTxnType() != 3 && transaction.getTxnType() != 15
                                && !transaction.isNotAnExpense())
                        {
                            String category = transaction.getTxnCategories();
                            Double value;

                            if( TextUtils.isEmpty(category) || transaction.isNotAnExpense() || !transaction.isExpenseAccount() )
                                continue;

                            if( summaryData.categoryTotals.containsKey(category) )
                            {
                                value = summaryData.categoryTotals.get(category);
                                value += transaction.getAmount();
                                summaryData.categoryTotals.put(category, value);
                            }
                            else
                            {
                                summaryData.categoryTotals.put(category, transaction.getAmount());
                            }
                        }
                    }
                }

            // The statement window is the period widened by one day on each side, then stretched
            // to whole weeks in weekly mode or whole days in daily mode. Bills due just outside
            // the period are therefore listed too.
            ArrayList<ShortSms> lst = new ArrayList<>();
            Calendar startCal = Calendar.getInstance(Locale.US);
            Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, startCal);
            startCal.setTime(startDate);

            Calendar endCal = Calendar.getInstance(Locale.US);
            Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, endCal);
            endCal.setTime(endDate);

            if(viewMode == LAST_WEEK_SUMMARY)
            {
                startCal.add(Calendar.DAY_OF_MONTH, -1);
                Util.DateTimeUtil.setTimeToBeginningOfWeek( startCal );
                endCal.add(Calendar.DAY_OF_MONTH, 1);
                Util.DateTimeUtil.setTimeToEndOfWeek( endCal );
            }
            else
            {
                startCal.add(Calendar.DAY_OF_MONTH, -1);
                Util.DateTimeUtil.setTimeToBeginningOfDay( startCal );
                endCal.add(Calendar.DAY_OF_MONTH, 1);
                Util.DateTimeUtil.setTimeToEndofDay( endCal );
            }

            AppLogger.d(TAG, "Getting bills from "+ startCal.getTime() +" to "+ endCal.getTime());
            // The loop below casts every returned ShortSms to Statement, so getStatements must
            // return only statements here.
            ArrayList<ShortSms> shortSms = new ArrayList<>(database.getStatements(null, //ACCOUNT
                    null, //BANK
                    startCal.getTime(), endCal.getTime(), true));
            AppLogger.d(TAG, "Read " + shortSms.size() + " Statements from DB ");

            for (ShortSms sms : shortSms)
            {
                //Keep only unpaid statements
                Statement stmt = (Statement) sms;
                // For types 5, 6, 7 and 17 the date is overwritten with the due date before the
                // statement is listed. Paid statements are dropped whatever their type.
                if( stmt.getStmtType() == 5 ||
                        stmt.getStmtType() == 6 ||
                        stmt.getStmtType() == 7 || stmt.getStmtType() == 17)
                {
                    stmt.setDate( stmt.getDueDate() );
                }

                if( !stmt.isPaid() )
                    lst.add(sms);
            }

            summaryData.smsList.addAll(lst);

            // Offers use the same widened window as the statements.
            summaryData.offers = database.getOffers( startCal.getTime(), endCal.getTime() );

            return summaryData;
        }

        /**
         * Runs on the main thread before doInBackground. It reads the database directly to draw
         * the spend chart, the header total and the header theme, then refreshes the budget card.
         * Both branches build one bar per day over a week: weekly mode charts the summary week,
         * and daily mode charts the week that contains endCalendar.
         */
        @Override
        public final void onPreExecute() {
            super.onPreExecute();

            // WEEKLY_VIEW equals LAST_WEEK_SUMMARY, so this branch handles the weekly summary and
            // the else branch handles the daily one.
            if (viewMode == WEEKLY_VIEW) {
                ArrayList<SpendBarData> spenddata = new ArrayList<>();
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<BarEntry> c = new ArrayList<>();

                Calendar dayStart = Calendar.getInstance();
                Calendar dayEnd = Calendar.getInstance();

                dayEnd.setTime(endCalendar.getTime());
                Util.DateTimeUtil.setTimeToEndofDay(dayEnd);

                dayStart.setTime(startCalendar.getTime());

                Calendar monthStart = Calendar.getInstance();
                Util.DateTimeUtil.setTimeToBeginningOfMonth(monthStart);

                Calendar monthEnd = Calendar.getInstance();
                Util.DateTimeUtil.setTimeToEndOfMonth(monthEnd);
                AppLogger.log(LOG_TAG, "monthStart "+  monthStart.getTime() + "monthEnd"+monthEnd.getTime());
                emptyStateText.setVisibility(View.GONE);

                // currentTotal is the expense total for the whole charted week, from startCalendar
                // to the end of endCalendar's day.
                double currentTotal = database.getExpenseTotal(null, Transaction.getAllExpenseTypes(), dayStart.getTime(), dayEnd.getTime());

                // The comparison week is the week that contains the day before startCalendar,
                // worked out the same way as in doInBackground.
                Calendar lastWeekEnd = Calendar.getInstance(Locale.US);
                Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, lastWeekEnd);
                lastWeekEnd.setTime(startCalendar.getTime());
                lastWeekEnd.add(Calendar.DAY_OF_YEAR, -1);
                Util.DateTimeUtil.setTimeToEndofDay(lastWeekEnd);

                Calendar lastWeekStart = Calendar.getInstance(Locale.US);
                Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, lastWeekStart);
                lastWeekStart.setTime(lastWeekEnd.getTime());
                Util.DateTimeUtil.setTimeToBeginningOfWeek(lastWeekStart);

                Calendar todayCalendar = Calendar.getInstance(Locale.US);
                Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, todayCalendar);

                //compare lastweek total and current total
                AppLogger.log(LOG_TAG, "setupWeeklySpendChart last week " + lastWeekStart.getTime() + " " + lastWeekEnd.getTime());

                AppLogger.log(LOG_TAG, "dayStart begins" + dayStart.getTime() + " weekEnd:" + dayEnd.getTime());
                // getDailySpends returns amounts by day from dayStart, and bar i reads
                // amountsSpent[i]. A null or short array gives 0 for the days it does not cover.
                double[] amountsSpent = database.getDailySpends(dayStart, dayEnd);
                int i = 0;
                ArrayList<Integer> colors = new ArrayList<>();
                // The loop runs while dayStart is before dayEnd or fewer than seven bars exist, so
                // the chart always has at least seven bars. Each pass resets dayStart to midnight,
                // adds one bar, one label and one colour, then moves on one day.
                while (dayStart.before(dayEnd) ||  i < 7) {
                    Util.DateTimeUtil.setTimeToBeginningOfDay(dayStart);
                    Calendar weekStart = Calendar.getInstance();
                    weekStart.setTime(dayStart.getTime());
                    Util.DateTimeUtil.setTimeToEndofDay(weekStart);

                    SpendBarData spendBarData = new SpendBarData();
                    spendBarData.amount = (amountsSpent != null && i < amountsSpent.length)? amountsSpent[i] : 0f;

                    // The label is the short US weekday name, such as "Mon". millis keeps the
                    // bar's midnight so that a tap can open that day's list.
                    spendBarData.key = dayStart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
                    spendBarData.millis = dayStart.getTimeInMillis();

                    labels.add(spendBarData.key);

                    // A negative daily amount is drawn as a bar of height 0; its label is still
                    // added.
                    float value = spendBarData.amount < 0 ? 0f : (float) spendBarData.amount;
                    BarEntry chartEntry = new BarEntry(value, i++);

                    // A day whose midnight falls after the current moment gets the disabled
                    // colour, so future days in the week appear greyed. Today's bar stays enabled.
                    if (dayStart.after(todayCalendar)){
                        colors.add(getResources().getColor(R.color.summary_bar_disable_color));
                    } else{
                        colors.add(getResources().getColor(R.color.summary_bar_enable_color));
                    }

                    c.add(chartEntry);
                    spenddata.add(spendBarData);

                    dayStart.add(Calendar.DATE, 1);
                }
                AmountFormatter formatter = new AmountFormatter(currencyFormat);
                BarDataSet d = new BarDataSet(c, "");
                d.setBarShadowColor(getResources().getColor(R.color.summary_weekly_bg_light_color));
                d.setHighLightColor(getResources().getColor(R.color.summary_weekly_bg_light_color));
                // Bars take up 45% of each slot. The colours list has exactly one entry per bar,
                // matched by index.
                d.setBarSpacePercent(55.0F);
                d.setColors(colors);
                ArrayList<BarDataSet> sets = new ArrayList<>();
                sets.add(d);

                BarData data = new BarData(labels, sets);
                data.setValueFormatter(formatter);

                // The SpendBarData list is stored as the chart's tag. BarChartSelectionListener
                // reads it back and indexes it by the tapped bar.
                barChart.setTag(spenddata);
                barChart.setData(data);

                data.setValueTextSize(14f);
                barChart.setDrawBarShadow(false);

                barChart.resetHighlight();
                // The visible range is set to every x value, so the whole week shows without
                // scrolling.
                barChart.setVisibleXRange(barChart.getXValCount());

                transactionTotalTV.setText(amountFormat.format(currentTotal));

                summaryDurationTV.setText(summaryTitle);
                double lastWeekTotal = database.getExpenseTotal(null, Transaction.getAllExpenseTypes(), lastWeekStart.getTime(), lastWeekEnd.getTime());
                AppLogger.log(LOG_TAG, "setupWeeklySpendChart lastWeekTotal:" + lastWeekTotal + " currentTotal:" + currentTotal);

                totalSpendsCard.setVisibility(View.VISIBLE);

                spendsGraphContainer.setVisibility(View.VISIBLE);

                // The one BarChart built in onCreate is moved into the container on each load.
                // removeAllViews runs first so the chart is never added twice.
                spendsGraphContainer.removeAllViews();
                spendsGraphContainer.addView(barChart);
                // A positive total switches the header to the spending artwork and the blue
                // toolbar, hides the chart and registers WeeklyChartLayoutListener for the next
                // layout pass. A zero total uses the other artwork and the orange toolbar, and the
                // chart stays visible.
                if (currentTotal > 0) {

                    avatarIV.setImageResource(R.drawable.summaryillustration_grocery);

                    topView.setBackgroundResource(R.drawable.building_background);
                    toolbar.setBackgroundColor(ContextCompat.getColor(SummaryActivity.this, R.color.blue));

                    barChart.setVisibility(View.GONE);
                    barChart.getViewTreeObserver().addOnGlobalLayoutListener(new WeeklyChartLayoutListener(SummaryActivity.this));
                } else{

                    avatarIV.setImageResource(R.drawable.summaryillustration_monk);
                    topView.setBackgroundResource(R.drawable.sky_background);
                    toolbar.setBackgroundColor(ContextCompat.getColor(SummaryActivity.this, R.color.orangeLight));
                }
                // perc is the change from last week as a fraction. Example: 1500 this week against
                // 1000 gives 0.5, shown as 50% with the up arrow. A change that rounds to 0% hides
                // the arrow and the text. A change of 1000% or more shows the fixed "> 1000% "
                // text.
                if (lastWeekTotal > 0) {
                    double perc = ((currentTotal- lastWeekTotal)/ lastWeekTotal);
                    if (Math.round(perc * 100) == 0) {
                        arrowIV.setVisibility(View.GONE);
                        totalDiffTV.setVisibility(View.GONE);
                    } else {
                        if (perc*100 < 1000) {
                            totalDiffTV.setText(NumberFormat.getPercentInstance().format(Math.abs(perc)));
                        } else  if (perc > 0) {
                            totalDiffTV.setText("> 1000% ");
                        } else{
                            totalDiffTV.setText("< 1000% ");
                        }

                        if (perc >= 0) {
                            arrowIV.setImageResource(R.drawable.arrow_up_float);
                        } else {
                            arrowIV.setImageResource(R.drawable.ic_arrow_downward_white);
                        }
                        arrowIV.setVisibility(View.VISIBLE);
                        totalDiffTV.setVisibility(View.VISIBLE);
                    }

                } else {
                    arrowIV.setVisibility(View.GONE);
                    totalDiffTV.setVisibility(View.GONE);
                }

            } else {
                Calendar monthStart = Calendar.getInstance();
                Util.DateTimeUtil.setTimeToBeginningOfMonth(monthStart);

                Calendar monthEnd = Calendar.getInstance();
                Util.DateTimeUtil.setTimeToEndOfMonth(monthEnd);
                emptyStateText.setVisibility(View.GONE);

                // The header total covers only startCalendar to endCalendar, the summary day. The
                // chart below still spans a week.
                double categoryCount = database.getExpenseTotal(null, Transaction.getAllExpenseTypes(), startCalendar.getTime(), endCalendar.getTime());

                transactionTotalTV.setText(amountFormat.format(categoryCount));

                if (categoryCount > 0) {
                    totalSpendsCard.setVisibility(View.VISIBLE);
                    avatarIV.setImageResource(R.drawable.summaryillustration_grocery);
                    topView.setBackgroundResource(R.drawable.building_background);
                    toolbar.setBackgroundColor(ContextCompat.getColor(SummaryActivity.this, R.color.blue));
                } else {
                    avatarIV.setImageResource(R.drawable.summaryillustration_monk);
                    topView.setBackgroundResource(R.drawable.sky_background);
                    toolbar.setBackgroundColor(ContextCompat.getColor(SummaryActivity.this, R.color.orangeLight));
                }

                ArrayList<SpendBarData> barchartdata = new ArrayList<>();
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<BarEntry> c = new ArrayList<>();

                // The daily chart runs from the start of the week that contains endCalendar to the
                // end of endCalendar's day. The loop's i < 7 test then pads it to seven bars, and
                // the padded days are greyed when they lie in the future.
                Calendar weeklyEndCalendar = Calendar.getInstance(Locale.US);
                Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, weeklyEndCalendar);
                weeklyEndCalendar.setTime(endCalendar.getTime());
                Util.DateTimeUtil.setTimeToEndofDay(weeklyEndCalendar);

                Calendar weeklyStartCalendar = Calendar.getInstance(Locale.US);
                Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, weeklyStartCalendar);
                weeklyStartCalendar.setTime(endCalendar.getTime());
                Util.DateTimeUtil.setTimeToBeginningOfWeek(weeklyStartCalendar);

                Calendar todayCalendar = Calendar.getInstance(Locale.US);
                Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, todayCalendar);

                AppLogger.log(LOG_TAG, "dayStart begins" + weeklyStartCalendar.getTime() + " weekEnd:" + weeklyEndCalendar.getTime());
                double[] amountsSpent = database.getDailySpends(weeklyStartCalendar, weeklyEndCalendar);
                int i = 0;
                float total = 0;
                ArrayList<Integer> colors = new ArrayList<>();
                while(weeklyStartCalendar.before(weeklyEndCalendar) ||  i < 7) {
                    Util.DateTimeUtil.setTimeToBeginningOfDay(weeklyStartCalendar);
                    Calendar weekStart = Calendar.getInstance();
                    weekStart.setTime(weeklyStartCalendar.getTime());
                    Util.DateTimeUtil.setTimeToEndofDay(weekStart);

                    SpendBarData spendBarData = new SpendBarData();
                    spendBarData.amount = (amountsSpent != null && i < amountsSpent.length)? amountsSpent[i] : 0f;

                    spendBarData.key = weeklyStartCalendar.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.SHORT, Locale.US);
                    spendBarData.millis = weeklyStartCalendar.getTimeInMillis();

                    labels.add(spendBarData.key);

                    float value = spendBarData.amount < 0 ? 0f : (float) spendBarData.amount;
                    // total sums the drawn bar values, with negatives already raised to 0. Only a
                    // positive total hides the chart and registers WeeklyChartLayoutListener.
                    total +=value;
                    BarEntry chartEntry = new BarEntry(value, i++);

                    if (weeklyStartCalendar.after(todayCalendar)){
                        colors.add(getResources().getColor(R.color.summary_bar_disable_color));
                    } else{
                        colors.add(getResources().getColor(R.color.summary_bar_enable_color));
                    }

                    c.add(chartEntry);
                    barchartdata.add(spendBarData);

                    weeklyStartCalendar.add(Calendar.DATE, 1);
                }
                AmountFormatter formatter = new AmountFormatter(currencyFormat);
                BarDataSet d = new BarDataSet(c, "");
                d.setBarShadowColor(getResources().getColor(R.color.summary_daily_bg_light_color));
                d.setHighLightColor(getResources().getColor(R.color.summary_daily_bg_light_color));
                d.setBarSpacePercent(55.0F);
                d.setColors(colors);
                ArrayList<BarDataSet> sets = new ArrayList<>();
                sets.add(d);

                BarData data = new BarData(labels, sets);
                data.setValueFormatter(formatter);

                barChart.setTag(barchartdata);
                barChart.setData(data);

                data.setValueTextSize(14f);
                barChart.setDrawBarShadow(false);

                barChart.resetHighlight();
                barChart.setVisibleXRange(barChart.getXValCount());
                spendsGraphContainer.setVisibility(View.VISIBLE);
                spendsGraphContainer.removeAllViews();
                spendsGraphContainer.addView(barChart);
                if (total > 0) {
                    barChart.setVisibility(View.GONE);
                    barChart.getViewTreeObserver().addOnGlobalLayoutListener(new WeeklyChartLayoutListener(SummaryActivity.this));
                }
                String budgetPreviewText = "";
                // A preview appears only for a daily summary opened with an explicit start time.
                // It reads like "since 9:30 PM yesterday", or "since 9 PM yesterday" when the
                // minute is zero. It is shown unless Pref-SummaryStatRemoteConfig is 5.
                if (summaryStartTime > 0) {
                    budgetPreviewText = "since " + (startCalendar.get(Calendar.MINUTE) > 0 ? new SimpleDateFormat("h:mm a") : new SimpleDateFormat("h a")).format(startCalendar.getTime()) + " yesterday";

                }
                summaryDurationTV.setText(summaryTitle);
                if (!TextUtils.isEmpty(budgetPreviewText) && prefs.getLong("Pref-SummaryStatRemoteConfig", -1) != 5) {
                    headerDurationTV.setText(budgetPreviewText);
                    headerDurationTV.setVisibility(View.VISIBLE);
                }

            }
            // Runs in both modes, so the budget card is recalculated on every load, before the
            // background work starts.
            refreshBudgetProgress();
        }

        /**
         * Runs on the main thread with the task's SummaryData and updates every card. A cancelled
         * task or a finishing activity returns before loadTask is cleared. Otherwise loadTask is
         * cleared first, so a later loadSummary call can start a new load.
         */
        @Override
        public final void onPostExecute(SummaryData data) {
            if (isCancelled() || isFinishing())
                return;

            loadTask = null;

            // smsList is the reminders adapter's own list, so it is cleared and refilled in place
            // rather than replaced. When no statements come back, the card is only hidden.
            if (!data.smsList.isEmpty()) {
                smsList.clear();
                smsList.addAll(data.smsList);
                remindersAdapter.notifyDataSetChanged();
                remindersCard.setVisibility(View.VISIBLE);
            } else {
                remindersCard.setVisibility(View.GONE);
            }

            // updateOffers refills the drawdown list. animateProgressOnLayout is called here and
            // again near the end; each call registers a layout listener only while loadedFlag is
            // still false.
            updateOffers(data);
            animateProgressOnLayout();

            // topTxns takes the first three debits for the card. allTopTxns keeps all of them as
            // map markers. The map is redrawn now only if it is already ready; otherwise
            // onMapReady draws it from allTopTxns later.
            if (!data.debitTransactions.isEmpty()) {
                ArrayList<Transaction> transactions = data.debitTransactions;
                ArrayList<Transaction> topTransactions = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    if (i < transactions.size()) {
                        topTransactions.add(transactions.get(i));
                    }
                }
                topTxns.clear();
                topTxns.addAll(topTransactions);
                allTopTxns.clear();
                allTopTxns.addAll(data.debitTransactions);
                topTxnsCard.setVisibility(View.VISIBLE);
                topTxnsAdapter.notifyDataSetChanged();
                if (googleMap != null) {
                    updateMap();
                }
            } else {
                topTxnsCard.setVisibility(View.GONE);
            }

            // Top credits follow the same first-three rule, with no map.
            if (!data.creditTransactions.isEmpty()) {
                ArrayList<Transaction> topTransactions = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    if (i < data.creditTransactions.size()) {
                        topTransactions.add(data.creditTransactions.get(i));
                    }
                }
                topCredits.clear();
                topCredits.addAll(topTransactions);
                topCreditsCard.setVisibility(View.VISIBLE);
                topCreditsAdapter.notifyDataSetChanged();
            } else {
                topCreditsCard.setVisibility(View.GONE);
            }

            // Merchant cards are rebuilt from scratch on each load: at most one new-visit card,
            // one milestone card, and one footer card that is added only when there is no
            // milestone card.
            topMerchantView.removeAllViews();
            List<CategoryTotal> singleTransactions = new ArrayList<>();
            List<CategoryTotal> moreThanOne = new ArrayList<>();
            List<CategoryTotal> otherStatements = new ArrayList<>();
            CategoryTotal food = null, foodSingles = null;
            CategoryTotal shopping = null, shoppingSingles = null;
            CategoryTotal entertainment = null, entertainSingles = null;
            HashMap<String, CategoryTotal> groupMap = data.categoryGroupsA;
            if (!groupMap.isEmpty()) {
                Iterator<String> merchantItr = groupMap.keySet().iterator();
                while (merchantItr.hasNext()) {
                    String categoryTotalKey = merchantItr.next();
                    CategoryTotal total = groupMap.get(categoryTotalKey);
                    // A merchant with exactly one counted visit is a new visit. The map is
                    // iterated in hash order, so a later Food, Shopping or Entertainment entry
                    // replaces an earlier one of the same category. All other single visits
                    // collect in singleTransactions.
                    if (total.count == 1) {
                        if (TextUtils.equals(total.category, getString(R.string.category_food))) {
                            food = total;
                        } else if (TextUtils.equals(total.category, getString(R.string.category_shopping))) {
                            shopping = total;
                        } else if (TextUtils.equals(total.category, getString(R.string.category_entertainment))) {
                            entertainment = total;
                        } else {
                            singleTransactions.add(total);
                        }
                    } else {
                        boolean bCatFound = false;
                        // A merchant with several visits qualifies only when its count is exactly
                        // 5, 10, 20, 50 or 100. Counts such as 6 or 12 add no card.
                        if ((total.count == 5) || (total.count == 10) || (total.count == 20) || (total.count == 50) || (total.count == 100)) {
                            bCatFound = true;
                        }
                        if (bCatFound) { // several transactions in a category
                            if (TextUtils.equals(total.category, getString(R.string.category_food))) {
                                foodSingles = total;
                            } else if (TextUtils.equals(total.category, getString(R.string.category_shopping))) {
                                shoppingSingles = total;
                            } else if (TextUtils.equals(total.category, getString(R.string.category_entertainment))) {
                                entertainSingles = total;
                            } else {
                                moreThanOne.add(total);
                            }
                        }
                    }
                }
                topMerchantView.setVisibility(View.VISIBLE);
            }

            // The new-visit card prefers Food, then Shopping, then Entertainment, then the first
            // other single visit, and is drawn as card type 2.
            if (food != null) {
                addMerchantCard(food, 2);
            } else if (shopping != null) {
                addMerchantCard(shopping, 2);
            } else if (entertainment != null) {
                addMerchantCard(entertainment, 2);
            } else if (!singleTransactions.isEmpty()) {
                addMerchantCard(singleTransactions.get(0), 2);
            }

            boolean bViewBound = false;
            // moreThanOne is sorted with CategoryTotalComparator, so its first entry is the one
            // used when no tracked category matched. The milestone card is drawn as card type 1.
            Collections.sort(moreThanOne, new CategoryTotalComparator());
            if (foodSingles != null) {
                addMerchantCard(foodSingles, 1);
                bViewBound = true;
            } else if (shoppingSingles != null) {
                addMerchantCard(shoppingSingles, 1);
                bViewBound = true;
            } else if (entertainSingles != null) {
                addMerchantCard(entertainSingles, 1);
                bViewBound = true;
            } else if (!moreThanOne.isEmpty()) {
                addMerchantCard(moreThanOne.get(0), 1);
                bViewBound = true;
            }

            CategoryTotal footerStatement = null;
            HashMap<String, CategoryTotal> stmts = data.accountStatements;
            // food, shopping and entertainment are reset, so the footer choice below depends only
            // on accountStatements.
            food = null;
            shopping = null;
            entertainment = null;

            // The footer search runs only when no milestone card was added. It stops at the first
            // entry in hash order with a count of 4 or more, so at most one candidate is set and
            // otherStatements holds at most one entry to pick from.
            if (!bViewBound) {
                if (!stmts.isEmpty()) {
                    Iterator<String> statementItr = stmts.keySet().iterator();
                    CategoryTotal stmt;
                    while (statementItr.hasNext()) {
                        stmt = stmts.get(statementItr.next());
                        // only the first statement with at least four transactions is considered
                        if (stmt.count >= 4) {
                            if (TextUtils.equals(stmt.category, getString(R.string.category_food))) {
                                food = stmt;
                            } else if (TextUtils.equals(stmt.category, getString(R.string.category_shopping))) {
                                shopping = stmt;
                            } else if (TextUtils.equals(stmt.category, getString(R.string.category_entertainment))) {
                                entertainment = stmt;
                            } else {
                                otherStatements.add(stmt);
                            }
                            break;
                        }
                    }
                }
            }
            if (food != null) {
                footerStatement = food;
            } else if (shopping != null) {
                footerStatement = shopping;
            } else if (entertainment != null) {
                footerStatement = entertainment;
            } else if (!otherStatements.isEmpty()) {
                footerStatement = otherStatements.get(new Random().nextInt(otherStatements.size()));
            }
            if (footerStatement != null) {
                // The footer merchant is drawn as card type 3.
                addMerchantCard(footerStatement, 3);
            }

            // onResults sets the uncategorized card's tag to TRUE after a merchant search changes
            // a transaction. If the card already has entries at the next load, the tag is only
            // cleared, and the list is neither refilled nor searched again.
            Boolean hidePendingTxnsTag = ((Boolean) uncatTxnsCard.getTag());
            if (hidePendingTxnsTag != null && hidePendingTxnsTag && !uncatTxns.isEmpty()) {
                uncatTxnsCard.setTag(Boolean.FALSE);
            } else if (!data.otherTxns.isEmpty()) {
                uncatTxnsCard.setVisibility(View.VISIBLE);

                uncatTxns.clear();
                uncatTxns.addAll(data.otherTxns);
                // Each uncategorized transaction of the listed types whose POS is not all digits
                // starts a MerchantSearch with deleteMerchant set. Type 7 is in the list but the
                // final test excludes it. Results come back through onResults or onError on this
                // activity.
                for (ShortSms sms : uncatTxns) {
                    Transaction txn = (Transaction) sms;
                    if ((txn.getTxnType() == 1 ||
                            txn.getTxnType() == 2 ||
                            txn.getTxnType() == 7 ||
                            txn.getTxnType() == 4 ||
                            txn.getTxnType() == 5 ||
                            txn.getTxnType() == 9 ||
                            txn.getTxnType() == 6 ||
                            txn.getTxnType() == 10 ||
                            txn.getTxnType() == 13 ||
                            txn.getTxnType() == 14 ||
                            txn.getTxnType() == 16 ||
                            txn.getTxnType() == 18) &&
                            txn.getTxnType() != 7) {
                        // Each search is created and started while holding MerchantSearch.lock.
                        synchronized (MerchantSearch.lock) {
                            if (txn.hasPos() && !TextUtils.isDigitsOnly(txn.getPos())) {
                                // The API key comes from the key_google_places string resource and
                                // is set on each search before it starts.
                                String apiKey = getResources().getString(R.string.key_google_places);
                                MerchantSearch merchantSearch = new MerchantSearch(txn, SummaryActivity.this);
                                merchantSearch.apiKey = apiKey;
                                merchantSearch.deleteMerchant = true;
                                merchantSearch.search(SummaryActivity.this);
                            }
                        }
                    }
                }

                uncatTxnsCard.setVisibility(View.VISIBLE);
                uncatTxnsAdapter.notifyDataSetChanged();
            } else {
                uncatTxnsCard.setVisibility(View.GONE);
            }

            HashMap<String, Double> categoryTotals = data.categoryTotals;
            // An empty categoryTotals hides the category card entirely.
            if (categoryTotals.isEmpty()) {
                categoryChartCard.setVisibility(View.GONE);
            } else {
                // The entries are copied into a list, sorted with CategoryAmountComparator and
                // filtered to positive totals. At most the first three are drawn.
                List<Map.Entry<String, Double>> list = new LinkedList<>(categoryTotals.entrySet());
                Collections.sort(list, new CategoryAmountComparator());

                List<Map.Entry<String, Double>> filteredList = new ArrayList<>();
                for (Map.Entry<String, Double> entry : list) {
                    if (entry.getValue().floatValue() > 0) {
                        filteredList.add(entry);
                    }
                }

                if (filteredList.size() >= 1) {
                    // hide views first
                    category1IV.setVisibility(View.GONE);
                    category2IV.setVisibility(View.GONE);
                    category3IV.setVisibility(View.GONE);
                    category4IV.setVisibility(View.GONE);
                    // Running pop animations and old tags are cleared, so animateBadgeIcons pops
                    // only the icons that get a category in this load.
                    category1IV.clearAnimation();
                    category2IV.clearAnimation();
                    category3IV.clearAnimation();
                    category4IV.clearAnimation();
                    category1IV.setTag(null);
                    category2IV.setTag(null);
                    category3IV.setTag(null);
                    category4IV.setTag(null);

                    // Legends are hidden and untagged the same way. Each slot that is drawn makes
                    // its legend visible and tags it with the category key for
                    // categoryTagClickListener.
                    categoryLegend1Layout.setVisibility(View.GONE);
                    categoryLegend2Layout.setVisibility(View.GONE);
                    categoryLegend3Layout.setVisibility(View.GONE);
                    categoryLegend1Layout.setTag(null);
                    categoryLegend2Layout.setTag(null);
                    categoryLegend3Layout.setTag(null);

                    // i counts the drawn slots from 0. The check at the top of the loop stops once
                    // slot 2 is done, so at most three categories are drawn.
                    int i = -1;
                    for (Map.Entry<String, Double> me : filteredList) {
                        if (i == 2) {
                            break;
                        }
                        i++;

                        int colorValue = CategoryInfo.getCategoryColor(SummaryActivity.this, me.getKey());
                        String categoryName = Transaction.getCategoryName(SummaryActivity.this, me.getKey());

                        CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(SummaryActivity.this, me.getKey());
                        // A copy of the category info is made with type 2 for a custom category
                        // and type 1 otherwise, and the tinted icon is drawn from that copy.
                        int categoryType = categoryInfo.isCustomCategory() ? 2 : 1;
                        CategoryInfo categoryInfoBase = new CategoryInfo(categoryInfo.getCategory(), categoryInfo.getCategoryName(), categoryInfo.getColor(), categoryType);
                        // The legend shows this value, the category's total amount, formatted as
                        // currency.
                        float percentageFloat = me.getValue().floatValue();
                        View.OnClickListener categoryClickListener = SummaryActivity.this.categoryTagClickListener;
                        Drawable catLayerDrawable = null;
                        // The largest category gets the size-30 icon. With one or two categories
                        // it goes into category4IV instead of category1IV. Sizes 20 and 14 go to
                        // the second and third. Icons are set INVISIBLE, so they keep their place
                        // until animateBadgeIcons pops them.
                        if (i == 0) {
                            if (filteredList.size() <= 2) {
                                category4IV.setTag(me.getKey());
                                category4IV.setOnClickListener(categoryClickListener);
                                catLayerDrawable = categoryInfoBase.getTintedDrawableWithSize(SummaryActivity.this, 30);
                                category4IV.setBackgroundDrawable(catLayerDrawable);
                                category4IV.setVisibility(View.INVISIBLE);
                            } else {
                                category1IV.setTag(me.getKey());
                                category1IV.setOnClickListener(categoryClickListener);
                                catLayerDrawable = categoryInfoBase.getTintedDrawableWithSize(SummaryActivity.this, 30);
                                category1IV.setBackgroundDrawable(catLayerDrawable);
                                category1IV.setVisibility(View.INVISIBLE);
                            }
                            categoryLegend1AmountTV.setText(currencyFormat.format(percentageFloat));
                            categoryLegend1CategoryTV.setText(categoryName);
                            categoryLegend1CategoryTV.setTextColor(colorValue);
                            categoryLegend1Layout.setVisibility(View.VISIBLE);
                            categoryLegend1Layout.setTag(me.getKey());
                            categoryLegend1Layout.setOnClickListener(categoryClickListener);
                        } else if (i == 1) {
                            category2IV.setTag(me.getKey());
                            category2IV.setOnClickListener(categoryClickListener);
                            catLayerDrawable = categoryInfoBase.getTintedDrawableWithSize(SummaryActivity.this, 20);
                            category2IV.setBackgroundDrawable(catLayerDrawable);
                            categoryLegend2AmountTV.setText(currencyFormat.format(percentageFloat));
                            categoryLegend2CategoryTV.setText(categoryName);
                            categoryLegend2CategoryTV.setTextColor(colorValue);
                            categoryLegend2Layout.setVisibility(View.VISIBLE);
                            categoryLegend2Layout.setTag(me.getKey());
                            categoryLegend2Layout.setOnClickListener(categoryClickListener);
                            category2IV.setVisibility(View.INVISIBLE);
                        } else {
                            category3IV.setTag(me.getKey());
                            category3IV.setOnClickListener(categoryClickListener);
                            catLayerDrawable = categoryInfoBase.getTintedDrawableWithSize(SummaryActivity.this, 14);
                            category3IV.setBackgroundDrawable(catLayerDrawable);
                            categoryLegend3AmountTV.setText(currencyFormat.format(percentageFloat));
                            categoryLegend3CategoryTV.setText(categoryName);
                            categoryLegend3CategoryTV.setTextColor(colorValue);
                            categoryLegend3Layout.setVisibility(View.VISIBLE);
                            categoryLegend3Layout.setTag(me.getKey());
                            categoryLegend3Layout.setOnClickListener(categoryClickListener);
                            category3IV.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Weekly only: chooses at most one tracked category for the trend line. Each
                    // category with a positive current total gets percent = (current − last) /
                    // last × 100, or 100 when last week has no entry or a negative one. Only
                    // percents between 5 and 700 in size are kept. Example: 3000 now against 2000
                    // gives 50.
                    if (viewMode == LAST_WEEK_SUMMARY) {
                        ArrayList<CategorySummary> summaries = new ArrayList<>();
                        HashMap<String, Double> categories2 = data.accountTotals;
                        if (!categories2.isEmpty()) {
                            Iterator<String> itr = categories2.keySet().iterator();
                            while (itr.hasNext()) {
                                String category = itr.next();
                                Double amount = categories2.get(category);
                                Double average = data.lastWeekCategoryTotals.get(category);
                                double percent;
                                if ((average != null) && !(average < 0)) {
                                    percent = (amount - average) / average * 100;
                                } else {
                                    average = 0d;
                                    percent = 100d;
                                }
                                if (amount > 0) {
                                    if ((Math.abs(percent) >= 5) && (Math.abs(percent) <= 700)) {
                                        CategorySummary summary = new CategorySummary(category, percent, average, amount);
                                        summaries.add(summary);
                                    }

                                }
                            }
                        }
                        // A candidate also needs an absolute change of at least 1000, or at least
                        // 500 when the thirty-day totalSpend is under 30000. Among those, the
                        // largest percent in size wins. Example: 3000 against 2000 differs by 1000
                        // and qualifies under either limit.
                        double diffOfAmount = 1000;
                        if (data.totalSpend < 30000) {
                            diffOfAmount = 500;
                        }

                        if (!summaries.isEmpty()) {
                            CategorySummary summary = null;
                            for (CategorySummary s : summaries) {
                                if (Math.abs(s.averageValue - s.previousAmount) >= diffOfAmount) {
                                    if ((summary == null) || (Math.abs(s.amount) > Math.abs(summary.amount))) {
                                        summary = s;
                                    }
                                }
                            }
                            if (summary != null) {
                                topCategoryTrendStatusLayout.setVisibility(View.VISIBLE);
                                topCategoryTrendStatusLayout.setTag(summary);
                                CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(SummaryActivity.this, summary.category);
                                int categoryType = categoryInfo.isCustomCategory() ? 2 : 1;
                                CategoryInfo categoryInfoBase = new CategoryInfo(categoryInfo.getCategory(), categoryInfo.getCategoryName(), categoryInfo.getColor(), categoryType);

                                ImageView iconView = topCategoryTrendIV;
                                Drawable categoryDrawable;
                                // A built-in category gets its filled icon tinted with the
                                // category colour. A custom category gets a generated filled
                                // drawable of size 12.
                                if (!categoryInfoBase.isCustomCategory()) {
                                    Drawable tintedDrawable = categoryInfoBase.getDrawableFilled(SummaryActivity.this);
                                    int colorAccent = categoryInfoBase.getColor();
                                    categoryDrawable = DrawableCompat.wrap(tintedDrawable);
                                    DrawableCompat.setTint(categoryDrawable.mutate(), colorAccent);
                                } else {
                                    categoryDrawable = CategoryInfo.getCustomCategoryFilledDrawableWithSize(SummaryActivity.this, categoryInfoBase.getColor(), categoryInfoBase.getCategory(), 12f);
                                }
                                iconView.setImageDrawable(categoryDrawable);

                                // When last week had no entry, averageValue is 0 and the text
                                // reads "spends up this week" with no percent. Otherwise the
                                // rounded percent is shown, going up or down.
                                if (summary.amount > 0) {
                                    if (summary.averageValue == 0) {
                                        topCategoryStatusTV.setText(categoryInfo.getCategoryName() + " spends up this week.");
                                    } else {
                                        topCategoryStatusTV.setText(categoryInfo.getCategoryName() + " spends up " +
                                                Math.round(Math.abs(summary.amount)) + "% this week.");
                                    }
                                } else {
                                    topCategoryStatusTV.setText(categoryInfo.getCategoryName() + " spends down " +
                                            Math.round(Math.abs(summary.amount)) + "% this week.");
                                }

                            } else {
                                topCategoryTrendStatusLayout.setVisibility(View.GONE);
                            }
                        } else {
                            topCategoryTrendStatusLayout.setVisibility(View.GONE);
                        }

                    }

                    // A null tag marks the badge animation as not yet played. The scroll listener,
                    // and CategoryChartLayoutListener on the next layout pass, can then start it.
                    categoryChartCard.setVisibility(View.VISIBLE);
                    categoryChartCard.setTag(null);

                    ViewTreeObserver vto = categoryChartCard.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new CategoryChartLayoutListener(SummaryActivity.this));
                } else {
                    // No categories found
                    categoryChartCard.setVisibility(View.GONE);
                }
            }

            // The last-week card always shows the previous week's total. startCal becomes the end
            // of the week that contains the day before startCalendar, and endCal becomes the start
            // of that week. getTotalSpend receives endCal as the start and startCal as the end.
            Calendar startCal = Calendar.getInstance(Locale.US);
            Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, startCal);
            startCal.setTime(startCalendar.getTime());
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            Util.DateTimeUtil.setTimeToEndOfWeek(startCal);

            Calendar endCal = Calendar.getInstance(Locale.US);
            Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, endCal);
            endCal.setTime(startCal.getTime());
            Util.DateTimeUtil.setTimeToBeginningOfWeek(endCal);

            double total = database.getTotalSpend(null, Transaction.getAllExpenseTypes(), endCal.getTime(), startCal.getTime());
            lastWeekMessageTV.setText(getString(R.string.spent_total, currencyFormat.format(total)));
            lastWeekCard.setVisibility(View.VISIBLE);

            // The rate card needs more than five recorded launches, no opt-out flag and the weekly
            // mode; otherwise it is hidden.
            boolean toShowAlert = prefs.getBoolean("Pref-DontShowRateDialog", false);
            int count = prefs.getInt("Pref-AppLaunchCount", 0);
            if (count > 5 && !toShowAlert && viewMode == LAST_WEEK_SUMMARY) {
                rateAppCard.setVisibility(View.VISIBLE);
            } else {
                rateAppCard.setVisibility(View.GONE);
            }

            // The update card appears when the stored latest version is above 860 and a store
            // details intent for this package resolves. If the intent does not resolve, the card's
            // visibility is left as it was.
            int latestAppVersion = prefs.getInt("Pref-LatestAppVersion", -1);
            if (latestAppVersion > 860) {
                String packageName = getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    updateAppCard.setVisibility(View.VISIBLE);
                }
            } else {
                updateAppCard.setVisibility(View.GONE);
            }

            // The smart notification card is hidden after every load.
            smartNotiCard.setVisibility(View.GONE);

            // Backup defaults to on, so the card shows only when the preference was explicitly
            // stored as false. Tapping the card turns backup on.
            boolean walnutBackup = prefs.getBoolean("Pref-Backup-Restore", true);
            AppLogger.info("SummaryActivity", " walnutBackup : " + walnutBackup);
            if (!walnutBackup) {
                backupCard.setVisibility(View.VISIBLE);
                backupCard.setOnClickListener(enableBackupClickListener);
            } else {
                backupCard.setVisibility(View.GONE);
            }

            SummaryActivity.this.animateProgressOnLayout();

            // GetAdsCallable runs on the io scheduler and its result or error reaches the
            // consumers on the main thread. The subscription joins disposables, which onDestroy
            // disposes.
            CompositeDisposable compositeDisposable = disposables;
            GetAdsCallable adsCallable = new GetAdsCallable(SummaryActivity.this);
            AdsErrorConsumer errorConsumer = new AdsErrorConsumer();
            AdsResultConsumer resultConsumer = new AdsResultConsumer();
            compositeDisposable.add(Single.fromCallable(adsCallable).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(resultConsumer, errorConsumer));
        }
    }

    /**
     * Opens the transaction list for the tapped day, from that bar's midnight to the end of the
     * same day. It reads the SpendBarData list from the chart's tag and uses the entry's x index
     * as the position in that list.
     */
    public final class BarChartSelectionListener implements OnChartValueSelectedListener {
        @Override
        public final void onValueSelected(Entry entry, int dataSetIndex, Highlight value) {
            ArrayList<SpendBarData> summaryList = (ArrayList) barChart.getTag();
            if (barChart != null) {
                barChart.resetHighlight();
            }
            SpendBarData barData = summaryList.get(entry.getXIndex());
            if (barData != null) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(barData.millis);
                Util.DateTimeUtil.setTimeToEndofDay(c);
                String formattedDate = Util.DateTimeUtil.getFullDisplayDate(barData.millis, Calendar.SHORT, false);
                // Request 4448 is one of the codes that onActivityResult answers on RESULT_OK with
                // RESULT_OK of its own and a reload.
                startActivityForResult(TxnListActivity.launchIntent(SummaryActivity.this, -1,
                        barData.millis,
                        c.getTimeInMillis(),
                        "All Transactions",
                        formattedDate,
                        1), 4448);
            }
        }

        @Override
        public final void onNothingSelected() {
        }
    }

    public TextView cashText;
    public TextView billsText;
    /**
     * The transaction picked for linking through request 4451. markStatementPaid links it only
     * while isEditingTxn is still true.
     */
    public Transaction selectedTransaction;
    public TextView savingsText;
    public TextView statsTitleText;
    /**
     * The link-amount dialog that statementLinkListener shows. markStatementPaid dismisses it, so
     * that dialog must have been shown before markStatementPaid runs.
     */
    public AlertDialog dialog;
    public LinearLayout incomeLayout;
    public TextView linkAmountText;
    public LinearLayout spendLayout;
    public LinearLayout cashLayout;
    public CardView spendGraphCard;
    public LinearLayout billsLayout;
    public LinearLayout spendGraphLegend;
    public ImageView savingsIcon;
    public BarChart spendChart;
    public TextView savingsLabelText;
    public TextView totalSpendText;
    public TextView spendPeriodText;
    public CardView cashFlowCard;
    public TextView avgSpendText;
    public TextView spendChangeText;
    public CardView incomeCard;
    public TextView spendComparisonText;
    public ImageView budgetIcon;
    public CardView billsCard;
    public CardView budgetCard;
    public TextView budgetTitleText;
    /**
     * Collects the Rx subscriptions for ads and drawdown reloads. onDestroy disposes it, which
     * drops any result still pending.
     */
    public CompositeDisposable disposables;
    public TextView budgetSpentText;
    /**
     * The database singleton obtained in onCreate. It is used on the main thread and also from the
     * load task's background thread.
     */
    public WalnutDatabase database;
    public TextView budgetLeftText;
    public TextView offersTitleText;
    public NumberFormat currencyFormat;
    public TextView budgetDaysLeftText;
    public View topView;
    public NumberFormat amountFormat;
    public LinearLayout budgetContainer;
    public Toolbar toolbar;
    public NumberFormat decimalFormat;
    public ArcProgressBar budgetProgress;
    public SharedPreferences prefs;
    public AmountFormatter amountFormatter;
    public EventsManager analytics;
    /**
     * The period bounds fixed in onCreate. Loads, labels and every list screen opened from a card
     * use them.
     */
    public Calendar startCalendar;
    public Calendar endCalendar;
    public LocalBroadcastManager broadcastManager;
    public LinearLayout categoryList;
    public Boolean refreshPending;
    public ScrollView scrollView;
    public CardView merchantsCard;
    public MerchantTxnAdapter uncatTxnsAdapter;
    public long selectedTime;
    public ArrayList<Transaction> merchantTxns;
    public String periodLabel;
    public ArrayList<Transaction> mapTxns;
    public int[] chartColors;
    public MapView mapView;
    public LinearLayout topCategoriesLayout;
    public RelativeLayout mapLayout;
    public AlertDialog alertDialog;
    public ImageView shareButton;
    public CardView largestTxnsCard;
    public String analyticsScreenName;
    public MerchantTxnAdapter largestTxnAdapter;
    public String sourceScreen;
    public ArrayList<Transaction> largestTxns;
    public CardView remindersCard;
    public CardView recentTxnsCard;
    public RecyclerView reminderList;
    public MerchantTxnAdapter recentTxnAdapter;
    public RecurringTxnAdapter reminderAdapter;
    public ArrayList<Transaction> recentTxns;
    public LinearLayout noRemindersLayout;
    public ArrayList<ShortSms> smsList;
    public CardView cashCard;
    /**
     * Set by onMapReadyCallback and null until then. onStart checks it to decide whether map setup
     * still has to run, and updateMap returns early while it is null.
     */
    public GoogleMap googleMap;
    /**
     * Non-null while an SMS dialog is open. statementClickListener ignores transaction taps until
     * the dialog's dismiss listener clears it.
     */
    public Dialog smsDialog;
    public ImageView incomeIcon;
    public ImageView spendIcon;
    public CardView drawdownSection;
    public ImageView cashIcon;
    public ImageView billsIcon;
    public ArrayList<LoanDrawDown> drawdownItems;
    public DrawdownReminderAdapter emiAdapter;
    public TextView incomeText;
    /**
     * The amount field of the link-amount dialog. markStatementPaid reads it without a null check,
     * so statementLinkListener must have set it first.
     */
    public EditText amountInput;
    public TextView spendText;
    /**
     * The summary mode. It defaults to LAST_WEEK_SUMMARY and is replaced in onCreate from the
     * intent or the saved state.
     */
    public int viewMode = LAST_WEEK_SUMMARY;
    public Boolean firstLoad = Boolean.TRUE;
    /**
     * Set to TRUE when the zero-amount dialog opens. While it is TRUE, the snackbar's undo writes
     * the amount back to zero for types 7 and 17.
     */
    public Boolean canZeroAmount = Boolean.FALSE;
    /**
     * Set once the budget arc's first animation has run. Until then refreshBudgetProgress draws 0
     * and keeps the month's spend in pendingCount.
     */
    public boolean loadedFlag = false;
    public boolean mapLoaded = false;
    public int scrollY = 0;

    public final View.OnClickListener merchantShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag must be a MerchantInfo with a non-null transaction and merchant name. All
            // three are dereferenced without checks.
            MerchantInfo categoryTotal = (MerchantInfo) view.getTag();
            String shareTitle = "";
            String shareMessage = "";
            String merchantName = categoryTotal.getMerchant();
            Transaction transaction = categoryTotal.getTxn();
            int visitCount = categoryTotal.getVisitsCount();

            // The title depends on the visit count. For one visit it uses the loved or happy
            // string, and stays empty when the rating is sad or missing. Two to five, six to ten,
            // and more than ten visits each use their own string with the count and the
            // upper-cased name.
            if (visitCount == 1) {
                if (transaction.isRateLoved()) {
                    shareTitle = getResources().getString(R.string.summary_merchant_share_first_visit_loved, merchantName.toUpperCase());
                }
                else if (transaction.isRateHappy()) {
                    shareTitle = getResources().getString(R.string.summary_merchant_share_first_visit_happy, merchantName.toUpperCase());
                }
                else if (transaction.isRateSad()) {

                }
            }
            else if (visitCount <= 5) {
                shareTitle = getResources().getString(R.string.summary_merchant_share_top_5_visits, String.valueOf(visitCount), merchantName.toUpperCase());
            }
            else if (visitCount <= 10) {
                shareTitle = getResources().getString(R.string.summary_merchant_share_top_10_visits, String.valueOf(visitCount), merchantName.toUpperCase());
            }
            else {
                shareTitle = getResources().getString(R.string.summary_merchant_share_more_frequent_visits, String.valueOf(visitCount), merchantName.toUpperCase());
            }

            // The message defaults to the count, such as "7 visits". A single rated visit replaces
            // it with a short rating phrase.
            shareMessage = visitCount + " visits";
            if (visitCount == 1) {
                if (transaction.isRateLoved()) {
                    shareMessage = "Loved it!";
                }
                else if (transaction.isRateHappy()) {
                    shareMessage = "Decent!";
                }
                else if (transaction.isRateSad()) {
                    shareMessage = "Sad!";
                }
            }

            // The share image comes from a separate layout in the resourcefactory module. It is
            // inflated without a parent, filled, and then drawn to a bitmap.
            View shareView = LayoutInflater.from(SummaryActivity.this).inflate(com.evdevio.walnut.app.resourcefactory.R.layout.nth_visit_share_image_new_layout, null, false);

            int category = -1;
            String transactionCategories = transaction.getTxnCategories();
            if (TextUtils.equals(transactionCategories, getResources().getString(R.string.category_shopping)))
                category = R.drawable.ic_shopping;
            else if (TextUtils.equals(transactionCategories, getResources().getString(R.string.category_food))) {
                // serviceType is null, so neither comparison matches and a Food transaction always
                // gets the restaurant icon.
                String serviceType = null;
                if (TextUtils.equals(serviceType, "Cafe")) {
                    category = R.drawable.ic_cafe;
                } else if (TextUtils.equals(serviceType, "Restaurant")) {
                    category = R.drawable.ic_restaurant;
                } else {
                    category = R.drawable.ic_restaurant;
                }
            } else if (TextUtils.equals(transactionCategories, getResources().getString(R.string.category_travel)))
                category = R.drawable.ic_travel;
            else if (TextUtils.equals(transactionCategories, getResources().getString(R.string.category_entertainment)))
                category = R.drawable.ic_popcorn;

            getString(R.string.checking_title);
            String titleText = transaction.getPlaceNameOrPos();
            // The background is the transaction category's colour, and the title is the
            // transaction's place name or POS.
            int backgroundColor = CategoryInfo.getCategoryColor(SummaryActivity.this, transaction.getTxnCategories());

            // Binds the share layout's views, failing the same way a generated view binding does
            int viewId = com.evdevio.walnut.app.resourcefactory.R.id.shareIcon;
            ImageView shareIcon = (ImageView) ViewBindings.findChildViewById(shareView, viewId);
            if (shareIcon != null) {
                viewId = com.evdevio.walnut.app.resourcefactory.R.id.shareMessage;
                TextView shareMessageView = (TextView) ViewBindings.findChildViewById(shareView, viewId);
                if (shareMessageView != null) {
                    viewId = com.evdevio.walnut.app.resourcefactory.R.id.shareTitle;
                    TextView shareTitleView = (TextView) ViewBindings.findChildViewById(shareView, viewId);
                    if (shareTitleView != null) {
                        FrameLayout shareRoot = (FrameLayout) shareView;
                        shareRoot.setBackgroundColor(backgroundColor);
                        shareTitleView.setText(titleText);
                        if (TextUtils.isEmpty(shareMessage)) {
                            shareMessageView.setVisibility(View.INVISIBLE);
                        }
                        else {
                            shareMessageView.setText(shareMessage);
                        }
                        shareIcon.setImageResource(category);

                        // The filled layout is drawn to a bitmap, which goes to ShareHelper with
                        // the title in each text slot. share() then sends it.
                        Bitmap image = WalnutResourceFactory.loadBitmapFromView(SummaryActivity.this, shareRoot);
                        ShareHelper shareHelper = new ShareHelper(SummaryActivity.this, shareTitle, image, shareTitle, shareTitle, shareTitle, null);
                        shareHelper.share();
                        return;
                    }
                }
            }
            String resourceName = shareView.getResources().getResourceName(viewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
    };

    public final View.OnClickListener merchantTxnListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                MerchantInfo categoryTotal = (MerchantInfo) v.getTag();

                // This local startCalendar hides the field. It is built from endCalendar's day, so
                // the merchant list starts at the beginning of the summary's last day, with -1 as
                // the other time argument.
                java.util.Calendar startCalendar = java.util.Calendar.getInstance();
                startCalendar.setTimeInMillis(SummaryActivity.this.endCalendar.getTimeInMillis());
                Util.DateTimeUtil.setTimeToBeginningOfDay(startCalendar);
                startActivityForResult(MerchantTxnListActivity.launchIntent(SummaryActivity.this, startCalendar.getTimeInMillis(), -1, categoryTotal.getMerchant()), 4448);
            }
        }
    };

    public final View.OnClickListener statementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on the type of the tag. A reminder's StmtHolder opens BillReviewActivity,
            // and a transaction row's TxnViewHolder opens its SMS text.
            Object tag = view.getTag();
            if (tag != null && view.getTag() instanceof ReminderAdapterRecycler.StmtHolder) {
                ReminderAdapterRecycler.StmtHolder statementHolder = (ReminderAdapterRecycler.StmtHolder) view.getTag();
                Statement statement = statementHolder.stmt;

                // For the listed statement types whose account is found, opens BillReviewActivity
                // at the due date for that account. Request 4455 reloads the summary on RESULT_OK.
                // Other types and unknown accounts do nothing.
                if (statement.getStmtType() == 3 ||
                        statement.getStmtType() == 5 ||
                        statement.getStmtType() == 6 ||
                        statement.getStmtType() == 4 ||
                        statement.getStmtType() == 7 ||
                        statement.getStmtType() == 17 ||
                        statement.getStmtType() == 1 ||
                        statement.getStmtType() == 9 ||
                        statement.getStmtType() == 10 ||
                        statement.getStmtType() == 11 ||
                        statement.getStmtType() == 13 ||
                        statement.getStmtType() == 12 ||
                        statement.getStmtType() == 14 ||
                        statement.getStmtType() == 18) {

                    Account account = database.getAccount(statement.getAccountId());

                    if (account != null) {
                        Intent intent = new Intent(SummaryActivity.this, BillReviewActivity.class);
                        intent.putExtra("StartPoint", statement.getDueDate().getTime());
                        intent.putExtra("AccountID", account.get_id());
                        startActivityForResult(intent, 4455);
                    }
                }
            } else if (view.getTag() != null && view.getTag() instanceof MerchantTxnAdapter.TxnViewHolder) {
                MerchantTxnAdapter.TxnViewHolder smsHolder = (MerchantTxnAdapter.TxnViewHolder) view.getTag();

                // smsDialog also acts as a guard: a second tap while a dialog is open does
                // nothing, as does a row without a transaction.
                if (smsDialog != null || smsHolder.txn == null) {
                    return;
                }

                // Joins the SMS chain, newest first, into one message body
                StringBuilder smsBody = new StringBuilder();
                ShortSms shortSms = database.getShortSms(smsHolder.txn.getSmsId());
                // Follows getSmsPreviousUUID until no earlier SMS is found. Each non-empty body is
                // added as "[number] body", with a blank line between entries.
                while (shortSms != null) {
                    if (!TextUtils.isEmpty(shortSms.getBody())) {
                        if (!TextUtils.isEmpty(smsBody)) {
                            smsBody.append("\n\n");
                        }
                        smsBody.append("[").append(shortSms.getNumber()).append("] ").append(shortSms.getBody());
                    }

                    shortSms = database.getPreviousSms(shortSms.getSmsPreviousUUID());
                }

                // The dismiss listener drops the dialog reference, which lets the guard above
                // allow the next tap.
                smsDialog = SmsDialogs.create(SummaryActivity.this, smsHolder.txn, null, smsBody.toString());
                smsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        smsDialog = null;
                    }
                });
            }
        }
    };

    public final View.OnClickListener reminderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the full reminders screen. Request 4476 reloads the summary on RESULT_OK.
            startActivityForResult(new Intent(SummaryActivity.this, ReminderViewActivity.class), 4476);
        }
    };

    public final LinearListView.OnItemClickListener drawdownItemListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView parent, View v, int position, long id) {
            // A row without a drawdown is ignored rather than opening the top-up screen with no ID.
            LoanDrawDown drawDown = emiAdapter.getItem(position);
            if (drawDown == null) {
                return;
            }

            // Uses the UUID of the drawdown's first EMI, so each listed drawdown needs at least
            // one EMI.
            final String emiId = drawDown.getLoanEmiList().get(0).getUUID();
            startActivity(LOCTopupEMIActivity.launchIntent(SummaryActivity.this, emiId));
        }
    };

    public final View.OnClickListener statementLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Handles the link action on a reminder. An unpaid statement starts linking a payment,
            // and a paid statement has its payment reverted.
            if (v != null && v.getTag() != null) {
                ReminderAdapterRecycler.StmtHolder statementHolder = (ReminderAdapterRecycler.StmtHolder) v.getTag();
                Statement statement = statementHolder.stmt;

                Date statDate = statement.getDate();
                Calendar.getInstance().setTime(statDate);
                Util.DateTimeUtil.setTimeToBeginningOfDay(Calendar.getInstance());

                SummaryActivity activity = SummaryActivity.this;
                if (!statement.isPaid()) {
                    // Every unpaid statement gets the confirmation dialog except types 7 and 17
                    // with a zero amount, which first need an amount typed in. Example: a type 7
                    // statement of 0.0 opens the amount dialog, while a type 7 statement of 500
                    // gets the confirmation.
                    if ((statement.getStmtType() != 7 &&
                            statement.getStmtType() != 17) ||
                            (statement.getAmount() != 0.0)) {
                        TextUtils2.showDialog(activity, null, getString(R.string.do_you_wish_link_transaction), getString(R.string.link),
                                getString(R.string.no), true, true, new DialogCallback(activity, statement));
                    } else {
                        // Zero-amount statement: ask for the amount before linking
                        canZeroAmount = Boolean.TRUE;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle_AndroidX);
                        LinkAmountDialogBinding dialogBinding = LinkAmountDialogBinding.inflate(LayoutInflater.from(activity));
                        EditText amountEdit = dialogBinding.amountInput;
                        // The input and its error text are kept in fields because
                        // markStatementPaid and the 4451 result handler read and fill them later.
                        SummaryActivity.this.amountInput = amountEdit;
                        amountEdit.addTextChangedListener(new AppUtils.AmountTextWatcher(amountEdit, 7, 2));

                        SummaryActivity.this.linkAmountText = dialogBinding.amountErrorText;
                        builder.setView(dialogBinding.getRoot());
                        Button linkButton = dialogBinding.linkButton;
                        // Type 17 asks for the amount received and labels the button for linking a
                        // transaction. Every other type asks for the amount paid.
                        if (statement.getStmtType() == 17) {
                            dialogBinding.amountInputLayout.setHint(getString(R.string.enter_amount_received));
                            linkButton.setText(R.string.link_a_txn);
                        } else {
                            dialogBinding.amountInputLayout.setHint(getString(R.string.enter_amount_paid));
                            linkButton.setText(R.string.link);
                        }

                        // The dialog is shown before any listener is attached. The editor action,
                        // cancel, close and link buttons each get a helper that holds the
                        // activity, and the statement where the helper needs it.
                        dialog = builder.show();
                        amountInput.setOnEditorActionListener(new EditorActionListener(activity, statement));
                        ScreenLifecycleListener dialogCancel = new ScreenLifecycleListener(activity, statement);
                        dialogBinding.cancelButton.setOnClickListener(dialogCancel);

                        dialogBinding.closeButton.setOnClickListener(new ScreenEventListener(activity));

                        linkButton.setOnClickListener(new PayClickListener(activity, statement));
                    }
                } else {
                    // Tapping an already paid statement un-links it. The paid and manual flags,
                    // the transaction UUID and the payment date are all cleared before the
                    // statement is written back.
                    statement.setPaid(false);
                    statement.setMarkedAsPaidManually(false);
                    statement.setTxnUUID(null);
                    statement.setPaymentDate(null);
                    // The statement is written with updateStatement, its links are cleared and the
                    // list is redrawn. It is then written again with saveStatement, and an update
                    // is broadcast through the local broadcast manager.
                    database.updateStatement(statement);

                    database.clearStatementLinks(statement);
                    reminderList.getAdapter().notifyDataSetChanged();

                    database.saveStatement(statement);

                    WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(activity));
                }
            }
        }
    };

    public Statement selectedStatement = null;

    /**
     * Registered on remindersAdapter in onCreate. Every notifyDataSetChanged on that adapter
     * decides the card's visibility again from smsList.
     */
    public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            AppLogger.d("SummaryActivity", "--------> Data set changed ");
            if (smsList.isEmpty()) {
                remindersCard.setVisibility(View.GONE);
                noRemindersLayout.setVisibility(View.VISIBLE);
                return;
            }

            remindersCard.setVisibility(View.VISIBLE);
            noRemindersLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Registered on emiAdapter in onCreate. It shows the drawdown card only while drawdownItems
     * has entries.
     */
    public final DataSetObserver drawdownObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            AppLogger.d("SummaryActivity", "--------> drawdown Data set changed ");
            if (drawdownItems.isEmpty()) {
                drawdownSection.setVisibility(View.GONE);
                return;
            }

            drawdownSection.setVisibility(View.VISIBLE);
        }
    };

    public final View.OnClickListener addCashListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens manual entry with the AddCashExpense action and this screen's analytics name
            // as the origin. Request 4445 reloads the summary on RESULT_OK.
            Intent intent = new Intent(SummaryActivity.this, PFMManualTxnActivity.class);
            intent.setAction("AddCashExpense");
            intent.putExtra("Origin", analyticsScreenName);
            startActivityForResult(intent, 4445);
        }
    };

    public final View.OnClickListener budgetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Application application = getApplication();
            // Request 4806 recalculates the budget card on return, whatever the result code.
            startActivityForResult(new Intent(application, BudgetCategoryActivity.class), 4806);
        }
    };

    public final View.OnClickListener uncategorisedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Labels the list with the week range or the day and filters it to the uncategorized
            // category over the summary period. Request 4448 reloads on RESULT_OK.
            String dateRangeLabel = viewMode == LAST_WEEK_SUMMARY ? getWeekRangeLabel() : getDayLabel();

            startActivityForResult(CategoryTxnListActivity.launchIntent(SummaryActivity.this,
                    startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), dateRangeLabel,
                    getResources().getString(R.string.category_uncategorized)), 4448);
        }
    };

    public MerchantTxnAdapter.TxnViewHolder drawdownAdapterListener = null;

    public final View.OnClickListener txnListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens every transaction over the summary period, the same list that
            // allTxnClickListener opens.
            String dateRangeLabel = SummaryActivity.getDateRangeLabel(SummaryActivity.this);

            startActivityForResult(TxnListActivity.launchIntent(SummaryActivity.this, -1, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), "All Transactions", dateRangeLabel, 1),
                    4448);
        }
    };

    public final OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap map) {
            // Stores the map for updateMap and onStart. It turns off the map toolbar, every
            // gesture and the location button, so the map in the card stays fixed, and then draws
            // the markers.
            googleMap = map;
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setMapToolbarEnabled(false);
            UiSettings uiSettings2 = googleMap.getUiSettings();
            uiSettings2.setAllGesturesEnabled(false);
            UiSettings uiSettings3 = googleMap.getUiSettings();
            uiSettings3.setMyLocationButtonEnabled(false);
            updateMap();
        }
    };

    public final BroadcastReceiver walnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.d("SummaryActivity", "mWalnutReceiver : " + intent.getAction());
            // A general update reloads the summary, and loadSummary ignores it while a load is
            // still running. A drawdown update reloads only the drawdown list in the background.
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                loadSummary();
            } else if ("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN".equals(intent.getAction())) {
                // Reloads the drawdown list in the background and delivers it on the main thread
                disposables.add(Observable.fromCallable(new LoanDrawdownSupplier(SummaryActivity.this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SummaryConsumer(SummaryActivity.this), new ErrorHandler()));
            }
        }
    };

    public ImageView category1IV, category3IV, category2IV, category4IV;

    public LinearLayout contentLayout, categoryContainer;
    public CardView categoryChartCard, backupCard;
    public ArrayList<Transaction> uncatTxns;

    /**
     * Decides whether the snackbar's undo deletes the linked transaction's photo.
     * markStatementPaid sets it true after creating a transaction and false after linking an
     * existing one.
     */
    public Boolean canDeletePhoto = Boolean.TRUE;
    /**
     * The start time from the intent or the saved state. A value of 0 or less makes the period the
     * current day, or the current week.
     */
    public long summaryStartTime;
    public Boolean isDailySummary;
    /**
     * True while the amount field still holds the value copied from the transaction picked under
     * 4451. Any later edit clears it.
     */
    public boolean isEditingTxn = false;
    /**
     * The intent action. "LastWeekSummary" changes both the card order and the period label.
     */
    public String action;
    /**
     * Non-null while a load runs. loadSummary starts a new task only when it is null, and
     * onPostExecute clears it.
     */
    public LoadSummaryTask loadTask;
    /**
     * The date text built in onCreate and written into the total card on every load.
     */
    public String summaryTitle;

    public final View.OnClickListener allTxnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens every transaction over the summary period, labelled with the week range or the
            // day. Request 4448 reloads on RESULT_OK.
            String timeRange = getDateRangeLabel(SummaryActivity.this);
            Intent intent = TxnListActivity.launchIntent(SummaryActivity.this, -1,
                    startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                    "All Transactions", timeRange, 1);

            startActivityForResult(intent, 4448);
        }
    };

    public final View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String appPackageName = SummaryActivity.this.getPackageName();
            // Opens this package's store page in a new task. The update card also uses this
            // listener.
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
                // The settings screen is found by class name at run time, and a missing class is
                // only logged. Its return is handled as NOTIF_SETTINGS_REQUEST_ID.
                Intent unreadMessageIntent = new Intent(activity, Class.forName("com.evdevio.walnut.app.settings.AppSubSettingsActivity"));
                unreadMessageIntent.setAction("HideDuplicateSMSNotification");
                unreadMessageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivityForResult(unreadMessageIntent, NOTIF_SETTINGS_REQUEST_ID);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    public final View.OnClickListener enableBackupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SummaryActivity activity = SummaryActivity.this;
            // Turns backup on only if it was off: it sets both preferences, schedules the periodic
            // backup and starts one at once. The card is hidden and RESULT_OK set whenever the
            // card exists, and the snackbar always shows.
            if (!activity.prefs.getBoolean("Pref-Backup-Restore", true)) {
                activity.prefs.edit().putBoolean("Pref-Backup-Restore", true).apply();
                activity.prefs.edit().putBoolean("Pref-Allow-Delete-Backup", true).apply();
                BackupWorker.BackupScheduler.setBackupDataPeriodically(activity);
                BackupWorker.BackupScheduler.backupDataImmediately(activity);
            }

            if (activity.backupCard != null) {
                activity.backupCard.setVisibility(View.GONE);
                activity.setResult(RESULT_OK);
            }

            String message = "We've enabled backup. You can change it under settings.";
            Snackbar.make(activity.scrollView, message, Snackbar.LENGTH_LONG).show();
        }
    };

    public final View.OnClickListener categoryTxnClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the CategorySummary chosen for the trend line. Tapping opens that
            // category's transactions for the summary period.
            CategorySummary summary = (CategorySummary) view.getTag();
            if (summary != null) {

                String timeRange = getDateRangeLabel(SummaryActivity.this);
                Intent intent = CategoryTxnListActivity.launchIntent(SummaryActivity.this,
                        startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                        timeRange, summary.category);

                startActivityForResult(intent, 4448);
            }
        }
    };

    public final View.OnClickListener categoryTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // onPostExecute tags icons and legends with the category key. A tag that is empty or
            // was cleared does nothing.
            String categoryId = (String) view.getTag();
            if (!TextUtils.isEmpty(categoryId)) {

                String timeRange = getDateRangeLabel(SummaryActivity.this);
                Intent intent = CategoryTxnListActivity.launchIntent(SummaryActivity.this,
                        startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                        timeRange, categoryId);

                startActivityForResult(intent, 4448);
            }
        }
    };

    public final View.OnClickListener lastWeekClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finds the start of the previous week from the day before startCalendar and opens a
            // new weekly summary for it, with the LastWeekSummary action and LAST_WEEK_EVENT.
            // Request 4509 reloads this summary on RESULT_OK.
            Calendar lastWeekStart = Calendar.getInstance(Locale.US);
            Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, lastWeekStart);
            lastWeekStart.setTimeInMillis(startCalendar.getTimeInMillis());
            lastWeekStart.add(Calendar.DAY_OF_YEAR, -1);
            Util.DateTimeUtil.setTimeToBeginningOfWeek(lastWeekStart);

            Intent intent = launchIntentForWeeklySummary(SummaryActivity.this, lastWeekStart.getTimeInMillis());
            intent.setAction("LastWeekSummary");
            intent.putExtra("eventValue", LAST_WEEK_EVENT);

            startActivityForResult(intent, 4509);
        }
    };

    public final View.OnClickListener creditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the same all-transactions list for the period. Request 4602 reloads on
            // RESULT_OK.
            Intent intent = TxnListActivity.launchIntent(SummaryActivity.this, -1,
                    startCalendar.getTimeInMillis(),
                    endCalendar.getTimeInMillis(),
                    "All Transactions", getDateRangeLabel(SummaryActivity.this), 1
            );
            startActivityForResult(intent, 4602);
        }
    };

    /**
     * Returns the week range in weekly mode and the start day otherwise. The list-opening
     * listeners use it.
     */
    public static String getDateRangeLabel(SummaryActivity activity) {
        return activity.viewMode == LAST_WEEK_SUMMARY ? activity.getWeekRangeLabel() : activity.getDayLabel();
    }

    /**
     * Sums the spends of the tracked categories into the current or the previous period's totals.
     */
    public static void accumulateCategorySpends(SummaryActivity activity, SummaryData data, boolean isForCurrentMonth) {
        // The flag chooses between debitTransactions for the current period and
        // creditTransactions2 for the previous week. Each list goes into its own map.
        ArrayList<Transaction> txns = isForCurrentMonth ? data.debitTransactions : data.creditTransactions2;
        for (Transaction txn : txns) {
            // Types 3 and 15 and non-expense transactions are skipped, as in the category breakup.
            if (Transaction.isSpendType(txn.getTxnType()) && txn.getTxnType() != 3 && txn.getTxnType() != 15 && !txn.isNotAnExpense()) {
                String category = txn.getTxnCategories();
                // Only Food, Groceries, Travel, Fuel, Entertainment, Shopping and Medical are
                // summed, so no other category can appear in the trend line.
                if (!TextUtils.isEmpty(category) && (TextUtils.equals(category,
                        activity.getResources().getString(R.string.category_food))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.category_groceries))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.category_travel))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.category_fuel))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.category_entertainment))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.category_shopping))
                        || TextUtils.equals(category, activity.getResources().getString(R.string.category_medical)))) {

                    // Amounts are added per category key. Example: Travel 400 and Travel 600 give
                    // Travel = 1000 in accountTotals for the current period.
                    if (!txn.isNotAnExpense() && txn.isExpenseAccount()) {
                        if (isForCurrentMonth) {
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

    /**
     * Returns the percentage of the view's area that is visible on screen, or -1 if it is not shown.
     */
    public static int getVisiblePercent(View v) {
        // Divides the area of the on-screen rectangle by the view's full size. Example: a 1000×200
        // view with 1000×100 on screen gives 50, and a view fully on screen gives 100. A view that
        // is not shown, or has no visible rectangle, gives -1.
        if (v.isShown()) {
            Rect r = new Rect();
            if (v.getGlobalVisibleRect(r)) {
                int height = r.height(), width = r.width();
                double viewArea = height * width;
                int height1 = v.getHeight(), width1 = v.getWidth();
                double viewVisibleArea = height1 * width1;
                int visiblePercent = (int) (100 * viewArea / viewVisibleArea);
                return visiblePercent;
            }
        }
        return -1;
    }

    /**
     * The weekly counterpart of launchIntentForDailySummary. onCreate moves a positive start time
     * to the beginning of its week, so any instant inside the week works.
     */
    public static Intent launchIntentForWeeklySummary(Context context, long summaryStartTime) {
        Intent intent = new Intent(context, SummaryActivity.class);
        intent.putExtra("summaryType", LAST_WEEK_SUMMARY);
        intent.putExtra("summaryStartTime", summaryStartTime);
        return intent;
    }

    public static void animatePop(ImageView imageView) {
        // Clears any running animation, makes the view visible and scales it from 0 to 0.9 around
        // its centre over 400 ms with an overshoot. Fill-after keeps the icon at 0.9 afterwards.
        imageView.clearAnimation();
        imageView.setVisibility(View.VISIBLE);
        ScaleAnimation popAnim = new ScaleAnimation(0f, 0.9f, 0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        popAnim.setDuration(400);
        popAnim.setFillAfter(true);
        popAnim.setInterpolator(new OvershootInterpolator());
        imageView.startAnimation(popAnim);
    }

    /**
     * Search failures are only logged, and the transaction stays uncategorized.
     */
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
        // The merchant card is views.summary.MerchantView's: its title, visits, rating and share
        // button follow the card type. merchant.transaction must be non-null, because its category
        // picks the icon.
        MerchantInfo info = new MerchantInfo(merchant.merchantName, merchant.count, merchant.amount,
                merchant.transaction);
        MerchantView card = new MerchantView(this, info, analyticsScreenName, txnListListener);
        card.setShareClickListener(merchantShareListener);
        ViewGroup container = this.topMerchantView;
        // Cards are appended in call order, so onPostExecute's order (new visit, milestone,
        // footer) is the order on screen.
        container.addView(card.getMerchantCard(cardType));
    }

    public final void animateBadgeIcons() {
        // The TRUE tag on categoryChartCard records that the badge animation has been started.
        categoryChartCard.setTag(Boolean.TRUE);
        // Only icons with a tag animate. The arrow and category4IV pop at once, category3IV
        // after 100 ms and category2IV after 200 ms.
        if (category1IV.getTag() != null) {
            animatePop(category1IV);
        }
        if (category3IV.getTag() != null) {
            category3IV.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animatePop(category3IV);
                }
            }, 100L);
        }
        if (category2IV.getTag() != null) {
            category2IV.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animatePop(category2IV);
                }
            }, 200L);
        }
        if (category4IV.getTag() != null) {
            animatePop(category4IV);
        }
    }

    public final String getDayLabel() {
        // Formats startCalendar's date. The calendar copy exists only to carry the configured week
        // start.
        Calendar calendar = Calendar.getInstance(Locale.US);
        Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, calendar);
        calendar.setTimeInMillis(startCalendar.getTimeInMillis());
        return Util.DateTimeUtil.getFullDisplayDate(calendar.getTimeInMillis(), Calendar.SHORT, false);
    }

    public final String getWeekRangeLabel() {
        Calendar weekStart = Calendar.getInstance(Locale.US);
        Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, weekStart);
        weekStart.setTimeInMillis(startCalendar.getTimeInMillis());
        Util.DateTimeUtil.setTimeToBeginningOfWeek(weekStart);
        Calendar weekEnd = Calendar.getInstance(Locale.US);
        Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, weekEnd);
        weekEnd.setTime(weekStart.getTime());
        Util.DateTimeUtil.setTimeToEndOfWeek(weekEnd);

        String startTimePeriod;
        // The last argument of getFullDisplayDate is true only when the week spans two calendar
        // years, such as a week from late December into January.
        if (Util.DateTimeUtil.isSameYear(weekStart, weekEnd)) {
            startTimePeriod = Util.DateTimeUtil.getFullDisplayDate(weekStart.getTimeInMillis(), Calendar.SHORT, false);
            startTimePeriod += " - " + Util.DateTimeUtil.getFullDisplayDate(weekEnd.getTimeInMillis(), Calendar.SHORT, false);
        } else {
            startTimePeriod = Util.DateTimeUtil.getFullDisplayDate(weekStart.getTimeInMillis(), Calendar.SHORT, true);
            startTimePeriod += " - " + Util.DateTimeUtil.getFullDisplayDate(weekEnd.getTimeInMillis(), Calendar.SHORT, true);
        }
        return startTimePeriod;
    }

    public final void addSectionViews() {
        // Each card root is added once and may have only one parent, so this runs once, after
        // every binding exists. Daily mode leaves out top credits. LastWeekSummary leaves out the
        // budget, uncategorized, drawdown, update-app and credits cards and moves the merchants
        // near the top. Cards left out still get updated by loads but are never attached.
        if (viewMode == DAILY_SUMMARY) {
            cardsContainer.addView(totalSpendsBinding.getRoot());
            cardsContainer.addView(topTxnsBinding.getRoot());
            cardsContainer.addView(topCategoriesBinding.getRoot());
            cardsContainer.addView(budgetBinding.getRoot());
            cardsContainer.addView(uncatTxnsBinding.getRoot());
            cardsContainer.addView(smartNotiBinding.getRoot());
            cardsContainer.addView(drawdownBinding.getRoot());
            cardsContainer.addView(topMerchantView);
            cardsContainer.addView(updateAppBinding.getRoot());
            cardsContainer.addView(lastWeekBinding.getRoot());
            cardsContainer.addView(remindersBinding.getRoot());
            cardsContainer.addView(backupBinding.getRoot());
            cardsContainer.addView(rateAppBinding.getRoot());
        } else if (TextUtils.equals(action, "LastWeekSummary")) {
            cardsContainer.addView(totalSpendsBinding.getRoot());
            cardsContainer.addView(smartNotiBinding.getRoot());
            cardsContainer.addView(topMerchantView);
            cardsContainer.addView(topTxnsBinding.getRoot());
            cardsContainer.addView(topCategoriesBinding.getRoot());
            cardsContainer.addView(lastWeekBinding.getRoot());
            cardsContainer.addView(remindersBinding.getRoot());
            cardsContainer.addView(backupBinding.getRoot());
            cardsContainer.addView(rateAppBinding.getRoot());
        } else {
            cardsContainer.addView(totalSpendsBinding.getRoot());
            cardsContainer.addView(topTxnsBinding.getRoot());
            cardsContainer.addView(topCategoriesBinding.getRoot());
            cardsContainer.addView(budgetBinding.getRoot());
            cardsContainer.addView(uncatTxnsBinding.getRoot());
            cardsContainer.addView(smartNotiBinding.getRoot());
            cardsContainer.addView(drawdownBinding.getRoot());
            cardsContainer.addView(topMerchantView);
            cardsContainer.addView(updateAppBinding.getRoot());
            cardsContainer.addView(topCreditsBinding.getRoot());
            cardsContainer.addView(lastWeekBinding.getRoot());
            cardsContainer.addView(remindersBinding.getRoot());
            cardsContainer.addView(backupBinding.getRoot());
            cardsContainer.addView(rateAppBinding.getRoot());
        }
    }

    public final void markStatementPaid(Statement stmt) {
        // Types 7 and 17 are marked paid at once: the statement is removed from the reminders,
        // saved and broadcast before any amount is handled.
        if (stmt.getStmtType() == 7 || stmt.getStmtType() == 17) {
            stmt.setPaid(true);
            stmt.setMarkedAsPaidManually(true);
            stmt.setPaymentDate(Calendar.getInstance().getTime());
            smsList.remove(stmt);
            reminderList.getAdapter().notifyDataSetChanged();
            database.updateStatementStatus(stmt);
            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(this));
        }
        // A typed amount replaces the statement's amount in the database. An empty field keeps the
        // stored amount.
        double amount = 0.0;

        if (!TextUtils.isEmpty(amountInput.getText())) {
            amount = Double.parseDouble(amountInput.getText().toString());
            stmt.setAmount(amount);
            database.updateStatementAmount(stmt);
        }
        // When a transaction was picked under 4451 and its amount was not edited, that transaction
        // is linked and no new one is made. canDeletePhoto then turns false, so undo keeps its
        // photo.
        if (selectedTransaction != null && isEditingTxn) {
            stmt.setPaymentDate(selectedTransaction.getTxnDate());
            stmt.setTxnUUID(selectedTransaction.getUUID());
            database.updateStatementPayment(stmt);
            isEditingTxn = false;
            canDeletePhoto = Boolean.FALSE;
        } else {
            // With no picked transaction and no amount there is nothing to record, so the dialog
            // closes and the snackbar shows.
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
            // Type 17 records an income "Received for <account>" of type 17 in walnut_credit,
            // flagged as not an income. Every other type records a spend "Payment for <account>"
            // of type 7 in bills, flagged as not an expense. Both go to the default account at the
            // current time.
            if (stmt.getStmtType() == 17) {
                String label = "Received for " + displayName;
                transaction.setTransaction("Income", amount, date, label, 17);
                transaction.setIsNotAnIncome();
                transaction.setPlaceName(label);
                transaction.setTxnCategories("walnut_credit");
            } else {
                String label = "Payment for " + displayName;
                transaction.setTransaction("Spends", amount, date, label, 7);
                transaction.setIsNotAnExpense();
                transaction.setPlaceName(label);
                transaction.setTxnCategories(getResources().getString(R.string.category_bills));
            }
            transaction.setAccountId(accountId);
            // The id returned by insert is stored on the transaction, and the transaction's UUID
            // and date are then written to the statement as its payment.
            transaction.set_id(database.transactionTable.insert(transaction));
            stmt.setTxnUUID(transaction.getUUID());
            stmt.setPaymentDate(transaction.getTxnDate());
            database.updateStatementPayment(stmt);

            // The reload picks up the new transaction, and setting canDeletePhoto to TRUE lets
            // undo remove its photo.
            loadSummary();
            canDeletePhoto = Boolean.TRUE;
        }
        dialog.dismiss();
        showPaymentSnackbar(stmt);
    }

    public ArrayList<Transaction> transactions;

    public ArcProgressBar arcProgressBar;
    public TextView budgetSpentAmountTV, budgetSafeSpendAmountTV;
    public TextView budgetSafeSpendPerDayTV;
    public TextView budgetStatusTV;
    public LinearLayout setBudgetLayout;
    /**
     * The month's spend held back for the first arc animation. animateProgressOnLayout animates to
     * it once.
     */
    public int pendingCount = 0;

    public ImageView avatarIV;
    public CardView showMapCard, smartNotiCard;
    /**
     * The statement waiting for a transaction from request 4604. It is cleared once that result
     * links it.
     */
    public Statement pendingStatement = null;

    public MerchantTxnAdapter topTxnsAdapter;

    public final void updateOffers(SummaryData summaryData) {
        // drawdownItems is emiAdapter's own list, so it is cleared and refilled in place.
        // Notifying the adapter also runs drawdownObserver, which sets the card's visibility
        // again.
        drawdownItems.clear();
        if (!summaryData.offers.isEmpty()) {
            drawdownItems.addAll(summaryData.offers);
            drawdownSection.setVisibility(View.VISIBLE);
        } else {
            drawdownSection.setVisibility(View.GONE);
        }
        emiAdapter.notifyDataSetChanged();
    }

    public final void updateMap() {
        // Returns until onMapReady stores the map. Both onMapReady and onPostExecute call this, so
        // the markers appear whichever one finishes last.
        if (googleMap == null) return;
        // Without location permission, the map shows one default marker at a fixed point at zoom
        // 5. Tapping the map or the show-map card asks for fine location, and also background
        // location on Android 10 (Q) and later.
        if (!PermissionUtils.hasLocationPermission(this)) {
            mapLayout.setVisibility(View.VISIBLE);
            googleMap.setOnMarkerClickListener(new AcceptAllFilter());

            // 1. Initial Permission Request Logic
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ActivityCompat.requestPermissions(SummaryActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                LOCATION_PERM_REQUEST_ID);
                    } else {
                        ActivityCompat.requestPermissions(SummaryActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                LOCATION_PERM_REQUEST_ID);
                    }
                }
            });

            // 2. Show the permission card and a default marker
            showMapCard.setVisibility(View.VISIBLE);
            LatLng initialPoint = new LatLng(20.5937, 78.9629);
            // Default marker icon from the bitmap descriptor factory
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.defaultMarker();
            MarkerOptions options = new MarkerOptions();
            options.position(initialPoint);
            options.icon(markerIcon);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(initialPoint);
            // The bounds contain only that one point, so their centre is the point itself.
            LatLngBounds bounds = builder.build();

            googleMap.addMarker(options);

            // 3. Click Listener with Permission Logic
            showMapCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ActivityCompat.requestPermissions(SummaryActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                LOCATION_PERM_REQUEST_ID);
                    } else {
                        ActivityCompat.requestPermissions(SummaryActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                LOCATION_PERM_REQUEST_ID);
                    }
                }
            });

            // Move camera to initial location
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 5.0F));

        } else {
            AppLogger.info("SummaryActivity", "---------- Got GoogleMap -----------");

            // 1. Map Interaction Logic
            mapLayout.setVisibility(View.VISIBLE);
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Intent intent = new Intent(SummaryActivity.this, MapsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    Intent intent = new Intent(SummaryActivity.this, MapsActivity.class);
                    startActivity(intent);
                }
            });

            showMapCard.setVisibility(View.GONE);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean isMarkerVisible = false;
            int totMarkers = 0;

            // Each top debit's place location is preferred over its SMS location. Points with a
            // zero latitude or longitude are skipped. A marker is added only when the
            // transaction's account exists, but every valid point still widens the bounds.
            for (ShortSms sms : allTopTxns) {
                Transaction txn = (Transaction) sms;
                Location location = txn.getPlaceLocation() != null ? txn.getPlaceLocation() : sms.getLocation();

                if (location != null) {
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    LatLng point = new LatLng(lat, lon);

                    if (point.latitude != 0.0 && point.longitude != 0.0) {
                        if (database.getAccountById(txn.getAccountId()) == null) {
                            AppLogger.error("SummaryActivity", "Account not found! ID: " + txn.getAccountId());
                        } else {
                            // The camera jumps to each marker in turn; the move to the bounds
                            // below replaces that view.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14.0f));
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(point);
                            googleMap.addMarker(markerOptions);
                            totMarkers++;
                        }
                        builder.include(point);
                        isMarkerVisible = true;
                    }
                }
            }

            // 2. Adjust Camera Based on Markers
            if (isMarkerVisible) {
                // The camera first centres on the bounds at zoom 10. Once the map has loaded, it
                // zooms to 12 if the corners are less than 5 km apart, or fits the bounds with 10
                // px padding otherwise. Example: points 3 km apart end at zoom 12 on their
                // midpoint. With no usable point, the map layout is hidden.
                LatLngBounds bounds = builder.build();
                float[] results = new float[3];
                Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, results);
                AppLogger.info("SummaryActivity", "Bounds are " + results[0] / 1000.0F + "KM apart totMarkers : " + totMarkers);

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 10.0F));
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        float[] results = new float[3];
                        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, results);
                        AppLogger.info("SummaryActivity", "Bounds are " + results[0] / 1000.0F + "KM apart");
                        if (results[0] < 5000.0F) {
                            AppLogger.info("SummaryActivity", "Bounds less than 5KM apart");
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 12.0F));
                        } else {
                            GoogleMap map = googleMap;
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                            map.animateCamera(cameraUpdate);
                        }
                    }
                });
            } else {
                mapLayout.setVisibility(View.GONE);
            }
        }
    }

    public final void showPaymentSnackbar(final Statement statement) {
        // Types 5 and 6 say dues settled for the category, and 17 says received. Every other type
        // says bill paid, with the PAN in brackets unless it is null, "Unknown", or the type is 7.
        String message;
        if (statement.getStmtType() == 5 || statement.getStmtType() == 6) {
            message = getResources().getString(R.string.dues_settled_toast) + " for " + statement.getCategory();
        } else if (statement.getStmtType() == 17) {
            message = statement.getCategory() + " " + getString(R.string.credit_bill_received_toast);
        } else {
            String titleWithPan = "";
            if (statement.getStmtType() != 7) {
                if (statement.getPanNo() != null
                        && !statement.getPanNo().equalsIgnoreCase("Unknown")) {
                    titleWithPan = "(" + statement.getPanNo() + ")";

                }
            }
            titleWithPan = statement.getCategory() + titleWithPan;
            message = titleWithPan + " " + getString(R.string.bill_paid_toast);
        }
        // RESULT_OK tells the screen that opened this one that data changed.
        setResult(RESULT_OK);
        Snackbar snackbar = Snackbar.make(scrollView, message, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo reverses the link. It deletes the linked transaction's photo only
                        // while canDeletePhoto is true, clears the paid flags, zeroes the amount
                        // for types 7 and 17 after the amount dialog, saves and reloads.
                        String txnUUID = statement.getTxnUUID();
                        Transaction transaction = database.getTransactionByUuid(txnUUID);
                        if (transaction != null
                                && canDeletePhoto) {
                            long txnID = transaction.get_id();
                            database.deletePhoto(transaction.getTxnPhoto(), txnID);
                            canDeletePhoto = false;
                        }

                        statement.setPaid(false);
                        statement.setMarkedAsPaidManually(false);
                        if ((statement.getStmtType() == 7 || statement.getStmtType() == 17) && canZeroAmount) {
                            statement.setAmount(0D);
                            database.zeroStatementAmount(statement);
                        }
                        //Update statement status to database
                        database.updateStatement(statement);
                        loadSummary();
                        database.saveStatement(statement);
                        //And add back to sms Arraylist, ordered by due date
                        if (!smsList.contains(statement)) {
                            // The statement goes back in before the first entry that is due later.
                            // Example: due dates 5, 10 and 15 and a statement due 12 give index 2.
                            // If an entry with the same due date comes first, or no entry is due
                            // later, the statement is added at the end.
                            boolean inserted = false;
                            for (int i = 0; i < smsList.size(); i++) {
                                Statement listItem = (Statement) smsList.get(i);
                                if (listItem.getDueDate().before(statement.getDueDate())) {
                                    continue;
                                } else if (listItem.getDueDate().equals(statement.getDueDate())) {
                                    break;
                                } else {
                                    smsList.add(i, statement);
                                    inserted = true;
                                    break;
                                }
                            }
                            if (!inserted) {
                                smsList.add(statement);
                            }
                        }
                        reminderList.getAdapter().notifyDataSetChanged();
                        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SummaryActivity.this));
                    }
                });
        snackbar.show();
    }

    public final void refreshBudgetProgress() {
        // Budget card for the calendar month. It shows the spend from the first to the last day of
        // the month and the spend per elapsed day. When Pref-Credit-Limit is positive it adds a
        // safe daily amount. Example: budget 30000 and spend 12000 on day 10 of 30 give 1200 per
        // day, and 18000 over 21 days is about 857 safe, shown in red.
        Calendar monthStart, monthEnd;
        int daysElapsed, daysLeft;
        double perDaySafeAvg = 0f, perDaySpentAvg, monthlySpend;
        int textColor;

        monthStart = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToBeginningOfMonth(monthStart);

        monthEnd = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToEndOfMonth(monthEnd);

        AppLogger.info("SummaryActivity", "monthStart " + monthStart.getTime() + "monthEnd" + monthEnd.getTime());

        monthlySpend = database.getSpendBetween(monthStart.getTime(), monthEnd.getTime());
        if (monthlySpend < 0) monthlySpend = 0;

        daysElapsed = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // daysElapsed counts today, so it is at least 1 and the division is always defined.
        perDaySpentAvg = monthlySpend / (daysElapsed);

        int budget = prefs.getInt("Pref-Credit-Limit", 0);
        AppLogger.info("SummaryActivity", "budget " + budget + "monthlySpend" + monthlySpend);

        if (budget > 0) {
            double remainingAmount = budget - monthlySpend;
            int daysOver = monthEnd.get(Calendar.DAY_OF_MONTH);
            daysLeft = daysOver - daysElapsed;
            AppLogger.info("SummaryActivity", daysLeft + "daysLeft " + daysElapsed + "daysOver" + budget + "budget " + monthlySpend + "monthlySpend " + remainingAmount + "remainingAmount");
            if (remainingAmount > 0) {
                // daysLeft counts the days after today, and the increment adds today. On the last
                // day it is 0, and the whole remainder becomes today's safe amount.
                if (daysLeft > 0)//Making the remaining day count inclusive of today
                    daysLeft++;
                if (daysLeft <= 0) {
                    //Since no need to divide the amount with 0;
                    daysLeft = 1;
                    perDaySafeAvg = remainingAmount;
                } else
                    perDaySafeAvg = remainingAmount / daysLeft;
                AppLogger.info("SummaryActivity", " perDaySafeAvg : " + perDaySafeAvg + " perDaySpentAvg : " + perDaySpentAvg);
                budgetStatusTV.setVisibility(View.VISIBLE);
                budgetSafeSpendPerDayTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                arcProgressBar.setFinishedStrokeColor(getResources().getColor(R.color.colorPrimary));

                if (perDaySafeAvg == perDaySpentAvg) { // Display on track text
                    budgetStatusTV.setText(getResources().getString(R.string.summary_daily_budget_onSpend_status));
                } else if (perDaySafeAvg < perDaySpentAvg) {
                    budgetStatusTV.setText(getString(R.string.you_have_spent_of_your_budget, NumberFormat.getPercentInstance().format(monthlySpend / budget), currencyFormat.format(budget)));
                    budgetSafeSpendPerDayTV.setTextColor(getResources().getColor(R.color.walnut_red));
                } else {
                    budgetStatusTV.setText(getString(R.string.you_have_spent_of_your_budget, NumberFormat.getPercentInstance().format(monthlySpend / budget), currencyFormat.format(budget)));
                }
            } else if (remainingAmount < 0) {
                //Spent amount is more than budget
                perDaySafeAvg = 0;
                budgetStatusTV.setText(getString(R.string.you_are_over_budget_by, currencyFormat.format(Math.abs(remainingAmount))));
                budgetStatusTV.setVisibility(View.VISIBLE);
                budgetSafeSpendPerDayTV.setTextColor(getResources().getColor(R.color.walnut_red));
                arcProgressBar.setFinishedStrokeColor(getResources().getColor(R.color.walnut_red));
            } else {
                //Entire budget spent
                perDaySafeAvg = 0;
                budgetStatusTV.setText(getString(R.string.you_have_spent_of_your_budget, NumberFormat.getPercentInstance().format(monthlySpend / budget), currencyFormat.format(budget)));
                budgetStatusTV.setVisibility(View.VISIBLE);
                budgetSafeSpendPerDayTV.setTextColor(getResources().getColor(R.color.walnut_red));
                arcProgressBar.setFinishedStrokeColor(getResources().getColor(R.color.walnut_red));
            }
            textColor = getResources().getColor(R.color.secondary_text);
            arcProgressBar.setTextColor(textColor);
            arcProgressBar.setMax(budget);
            // arcProgress is the target the scroll listener animates to once the arc is fully on
            // screen. On the first load the bar starts at 0 and pendingCount holds the target;
            // later loads set the progress directly.
            arcProgress = (int) monthlySpend;

            if (!loadedFlag) {
                arcProgressBar.setProgress(0);
                pendingCount = (int) monthlySpend;
            }
            else
                arcProgressBar.setProgress((int) monthlySpend);

            budgetSafeSpendPerDayTV.setText(amountFormatter.format((float) perDaySafeAvg));
            budgetSafeSpendPerDayTV.setVisibility(View.VISIBLE);
            budgetSpentAmountTV.setVisibility(View.VISIBLE);
            setBudgetLayout.setVisibility(View.GONE);

        } else {
            //Enable UI to set the credit budget for users
            textColor = getResources().getColor(R.color.Gray_500);
            // With no budget set, the arc is grey at 0 out of 100, and the not-set status and the
            // set-budget prompt replace the spend figures.
            arcProgressBar.setTextColor(textColor);
            arcProgressBar.setFinishedStrokeColor(textColor);
            arcProgressBar.setProgress(0);
            arcProgress = 0;
            arcProgressBar.setMax(100);
            budgetStatusTV.setText(getResources().getString(R.string.summary_daily_budget_not_set_status));
            budgetStatusTV.setVisibility(View.VISIBLE);
            budgetSafeSpendPerDayTV.setVisibility(View.GONE);
            budgetSpentAmountTV.setVisibility(View.GONE);
            setBudgetLayout.setVisibility(View.VISIBLE);

        }
        // The centre text adds the currency symbol from 1000 upward and uses a smaller size above
        // 99999.
        if (monthlySpend < 1000) {
            arcProgressBar.setProgressText(amountFormatter.format((float) monthlySpend));
        } else {
            arcProgressBar.setProgressText(getResources().getString(R.string.currency) + " " + amountFormatter.format((float) monthlySpend));
        }
        if (monthlySpend > 99999) {
            arcProgressBar.setTextSize(14.0F);
        } else {
            arcProgressBar.setTextSize(16.0F);
        }

        budgetSafeSpendAmountTV.setText(amountFormatter.format((float) perDaySpentAvg));
    }

    public final void animateProgressOnLayout() {
        // Makes the budget card visible. Before the first animation, it waits for one layout pass
        // and animates to pendingCount if at least 5% of the arc is on screen. The listener
        // removes itself first, so an arc laid out off screen is animated later by the scroll
        // listener.
        budgetCard.setVisibility(View.VISIBLE);
        if (!loadedFlag) {
            budgetCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    budgetCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Animate only once, when enough of the progress bar is shown
                    if (!loadedFlag && SummaryActivity.getVisiblePercent(arcProgressBar) >= 5) {
                        loadedFlag = true;
                        arcProgressBar.animateProgress(pendingCount);
                    }
                }
            });
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These codes come from screens that can change transactions, statements or the summary
        // period. On RESULT_OK the caller is told and the summary reloads; other results change
        // nothing.
        switch (requestCode) {
            case 4445:
            case 4448:
            case 4449:
            case 4455:
            case 4476:
            case 4478:
            case 4509:
            case 4601:
            case 4602:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    loadSummary();
                }
                break;
            case 4604:
                if (resultCode == RESULT_OK) {
                    // 4604 returns the transaction chosen to settle pendingStatement. The
                    // statement takes its date and UUID and is stored as paid and marked manually.
                    // data and the looked-up transaction are used without null checks.
                    long txnID = data.getLongExtra("TransactionId", -1);
                    Transaction initTxn = database.getTransactionById(txnID);
                    if (pendingStatement != null) {
                        pendingStatement.setPaymentDate(initTxn.getTxnDate());
                        pendingStatement.setTxnUUID(initTxn.getUUID());
                        pendingStatement.setPaid(true);
                        pendingStatement.setMarkedAsPaidManually(true);
                        database.markStatementPaid(pendingStatement);
                        database.markStatementPaidManually(pendingStatement);
                        //Payments for these statement types are not counted as expenses
                        if (pendingStatement.getStmtType() == 3
                                || pendingStatement.getStmtType() == 18) {
                            initTxn.setIsNotAnExpense();
                            database.transactionDao.update(initTxn);
                        }
                        //remove the statement from upcoming list
                        smsList.remove(pendingStatement);
                        reminderList.getAdapter().notifyDataSetChanged();
                        showPaymentSnackbar(pendingStatement);
                        // Reset the pending Statement and state.
                        pendingStatement = null;
                        canDeletePhoto = false;
                        canZeroAmount = false;
                        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(this));
                    }
                    // Runs even when no statement is pending: a returned transaction that is still
                    // uncategorized moves to the bills category.
                    String uncategorized = getString(R.string.category_uncategorized);
                    if (TextUtils.equals(initTxn.getTxnCategories(), uncategorized)) {
                        initTxn.setTxnCategories(getString(R.string.category_bills));
                        database.updateTransactionCategory(initTxn);
                    }
                }
                break;
            // Returning from the budget screen recalculates the card and reports RESULT_OK,
            // whatever the result code.
            case 4806:
                refreshBudgetProgress();
                animateProgressOnLayout();
                setResult(RESULT_OK);
                prefs.getInt("Pref-Credit-Limit", 0);
                analytics.track(AnalyticsEvent.Summary.LOADED);
                break;
            case NOTIF_SETTINGS_REQUEST_ID:
                smartNotiCard.setVisibility(View.GONE);
                setResult(RESULT_OK);
                break;
            case 4451:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // 4451 returns a transaction to link. Its amount fills the dialog, and the
                // linked-to text shows its place and date in the "dd''MMM" pattern, such as
                // 05'Mar. isEditingTxn stays true until the amount is edited.
                long txnId = data.getLongExtra("TransactionId", -1L);
                selectedTransaction = database.getTransactionById(txnId);
                if (amountInput != null
                        && selectedTransaction != null
                        && linkAmountText != null) {
                    setResult(RESULT_OK);
                    amountInput.setText(String.valueOf(selectedTransaction.getAmount()));
                    String dateString = new SimpleDateFormat("dd''MMM", Locale.US).format(selectedTransaction.getTxnDate().getTime());
                    linkAmountText.setText(getString(R.string.linked_to, selectedTransaction.getPlaceName(), dateString.toString()));
                    linkAmountText.setVisibility(View.VISIBLE);
                    isEditingTxn = true;
                    // The watcher is added after setText, so filling the field does not clear the
                    // link. Any later typing hides the label and drops the link.
                    amountInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            linkAmountText.setVisibility(View.INVISIBLE);
                            isEditingTxn = false;
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // When this activity is the only one in its task, for example when opened straight from a
        // notification, the app's launch activity starts first so that back lands inside the app.
        if (isTaskRoot()) {
            // Create a Launch intent for the start activity explicitly
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            startActivity(launchIntent);
        }
        finish();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {

    }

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
    public SummaryBudgetCardViewBinding budgetBinding;
    public SummaryBackupCardViewBinding backupBinding;
    public SummaryLastWeekCardViewBinding lastWeekBinding;
    public CardView lastWeekCard;
    public TextView lastWeekMessageTV;
    public NumberFormat numberFormat;
    public ActivitySummaryLayoutBinding binding;
    public LinearLayout topMerchantView;
    public Boolean isWeeklySummary;
    public SummaryTopTxnsCardViewBinding topTxnsBinding;
    public CardView topTxnsCard;
    /**
     * Every period debit, used as a map marker. topTxns holds only the first three and backs
     * topTxnsAdapter.
     */
    public ArrayList<Transaction> allTopTxns;
    public ArrayList<Transaction> topTxns;
    /**
     * Restored from the saved state. When it is present, onCreate does not register
     * DurationLayoutListener.
     */
    public int[] durationLocation;
    public LinearLayout cardsContainer;
    public AlertDialog introDialog;
    public SummaryTopCreditsCardViewBinding topCreditsBinding;
    public CardView topCreditsCard;
    public MerchantTxnAdapter topCreditsAdapter;
    public ArrayList<Transaction> topCredits;
    public SummaryRemindersCardViewBinding remindersBinding;
    public SummaryUncatTxnsCardViewBinding uncatTxnsBinding;
    public CardView uncatTxnsCard;
    public RecurringTxnAdapter remindersAdapter;
    public SummaryTopCategoriesCardViewBinding topCategoriesBinding;
    public SummaryDrawdownRemindersCardViewBinding drawdownBinding;
    public TextView categoryLegend1AmountTV;
    public TextView categoryLegend2AmountTV;
    /**
     * Set once the scroll listener has animated the arc, so that listener animates it at most once
     * per activity.
     */
    public boolean arcAnimated = false;
    public int arcProgress = 0;
    public final View.OnClickListener remindersSeeAllClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            startActivityForResult(new Intent(SummaryActivity.this, ReminderViewActivity.class), 4476);
        }
    };
    public Statement statement = null;
    /**
     * These listener helpers hold this activity and are created with it, before onCreate runs, so
     * they must not use views in their constructors.
     */
    public final UncatCategoryListener uncatCategoryListener = new UncatCategoryListener(this);
    public final TxnActionListener txnActionListener = new TxnActionListener(this);
    public final TxnClickListener txnClickListener = new TxnClickListener(this);
    public final ShareClickListener shareClickListener = new ShareClickListener(this);
    public final DismissRateClickListener rateNowClickListener = new DismissRateClickListener(this);
    public final AllCategoriesClickListener allCategoriesClickListener = new AllCategoriesClickListener(this);
    public final CreditTxnClickListener creditTxnClickListener = new CreditTxnClickListener(this);

    /**
     * Builds the screen in a fixed order: the root binding, the shared services, the period from
     * the intent or saved state, the header text, then each card. Each required view is looked up,
     * and the first missing one ends in a NullPointerException naming it. It then adds the cards,
     * starts the first load, may show the intro, logs the open and registers the receiver.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each nested check looks up one view by id. id always holds the last id tried, so the
        // throw at the end can name the missing view.
        View inflated = LayoutInflater.from(this).inflate(R.layout.activity_summary_layout, null, false);
        int id = R.id.ASLAvatarIV;
        ImageView avatarImage = (ImageView) ViewBindings.findChildViewById(inflated, id);
        if (avatarImage != null) {
            id = R.id.ASLScrollView;
            ScrollView summaryScroll = (ScrollView) ViewBindings.findChildViewById(inflated, id);
            if (summaryScroll != null) {
                id = R.id.ASLSpendsHeaderLL;
                LinearLayout spendsHeaderLayout = (LinearLayout) ViewBindings.findChildViewById(inflated, id);
                if (spendsHeaderLayout != null) {
                    id = R.id.ASLSpendsHeaderTV;
                    TextView spendsHeaderText = (TextView) ViewBindings.findChildViewById(inflated, id);
                    if (spendsHeaderText != null) {
                        id = R.id.ASLSummaryCardsContainerLL;
                        LinearLayout cardsContainerLayout = (LinearLayout) ViewBindings.findChildViewById(inflated, id);
                        if (cardsContainerLayout != null) {
                            id = R.id.ASLSummaryHeaderDurationTV;
                            TextView headerDurationText = (TextView) ViewBindings.findChildViewById(inflated, id);
                            if (headerDurationText != null) {
                                id = R.id.ASLThisMonthTV;
                                TextView thisMonthText = (TextView) ViewBindings.findChildViewById(inflated, id);
                                if (thisMonthText != null) {
                                    id = R.id.ASLToolbar;
                                    Toolbar toolbarView = (Toolbar) ViewBindings.findChildViewById(inflated, id);
                                    if (toolbarView != null) {
                                        id = R.id.ASLToolbarSubTitle;
                                        if (ViewBindings.findChildViewById(inflated, id) != null) {
                                            id = R.id.ASLToolbarTitle;
                                            if (ViewBindings.findChildViewById(inflated, id) != null) {
                                                id = R.id.ASLTopView;
                                                View headerTopView = ViewBindings.findChildViewById(inflated, id);
                                                if (headerTopView != null) {
                                                    id = R.id.ASLTransactionTotalTV;
                                                    TextView transactionTotalText = (TextView) ViewBindings.findChildViewById(inflated, id);
                                                    if (transactionTotalText != null) {
                                                        id = R.id.ASLtopHeader;
                                                        if (ViewBindings.findChildViewById(inflated, id) != null) {
                                                            id = R.id.HTLRupee;
                                                            if (ViewBindings.findChildViewById(inflated, id) != null) {
                                                                LinearLayout rootLayout = (LinearLayout) inflated;
                                                                binding = new ActivitySummaryLayoutBinding(rootLayout, avatarImage,
                                                                        summaryScroll, spendsHeaderLayout, spendsHeaderText,
                                                                        cardsContainerLayout, headerDurationText, thisMonthText,
                                                                        toolbarView, headerTopView, transactionTotalText);
                                                                setContentView(rootLayout);
                                                                // Services and formats are ready before anything
                                                                // that loads. loadSummary at the end needs the
                                                                // database, the preferences and the number formats.
                                                                toolbar = binding.ASLToolbar;
                                                                analytics = AnalyticsTracker.getEventsManager(this);
                                                                disposables = new CompositeDisposable();
                                                                database = WalnutDatabase.getInstance(this);
                                                                numberFormat = NumberFormat.getInstance();
                                                                currencyFormat = NumberFormatUtils.getCurrencyFormat(this);
                                                                amountFormat = NumberFormatUtils.getAmountFormat(this);
                                                                amountFormatter = new AmountFormatter(currencyFormat);
                                                                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                                                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
                                                                broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                                                                disposables = new CompositeDisposable();
                                                                topView = binding.ASLTopView;
                                                                headerDurationTV = binding.ASLSummaryHeaderDurationTV;
                                                                setSupportActionBar(toolbar);
                                                                // The up arrow is tinted grey. The home item calls
                                                                // onBackPressed.
                                                                if (getSupportActionBar() != null) {
                                                                    Drawable upArrow = ContextCompat.getDrawable(this,
                                                                            R.drawable.ic_arrow_back_white);
                                                                    if (upArrow != null) {
                                                                        upArrow.setTint(ContextCompat.getColor(this,
                                                                                R.color.walnutGrey));
                                                                        getSupportActionBar().setHomeAsUpIndicator(upArrow);
                                                                    }
                                                                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                                                }
                                                                int eventValue;
                                                                // A fresh start reads the extras, and a restore
                                                                // reads what onSaveInstanceState stored. eventValue
                                                                // is not stored there, so a restore reads 0 and logs
                                                                // SummaryOpened with 0.
                                                                if (savedInstanceState == null) {
                                                                    AppLogger.log("SummaryActivity",
                                                                            " ------ onCreate ---------");
                                                                    viewMode = getIntent().getIntExtra("summaryType", LAST_WEEK_SUMMARY);
                                                                    summaryStartTime = getIntent()
                                                                            .getLongExtra("summaryStartTime", 0L);
                                                                    action = getIntent().getAction();
                                                                    eventValue = getIntent().getIntExtra("eventValue", -1);
                                                                } else {
                                                                    AppLogger.log("SummaryActivity",
                                                                            " ------ onCreate --------- with savedInstance");
                                                                    viewMode = savedInstanceState.getInt("summaryType", LAST_WEEK_SUMMARY);
                                                                    summaryStartTime = savedInstanceState.getLong("summaryStartTime", 0L);
                                                                    durationLocation = savedInstanceState.getIntArray("durationLocation");
                                                                    action = savedInstanceState.getString("Action", null);
                                                                    eventValue = savedInstanceState.getInt("eventValue");
                                                                }
                                                                Locale locale = Locale.US;
                                                                startCalendar = Calendar.getInstance(locale);
                                                                Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, startCalendar);
                                                                // Summary type 2 is the daily summary, anything else the weekly one
                                                                if (viewMode == DAILY_SUMMARY) {
                                                                    // A daily summary starts at the given instant, or at
                                                                    // today's midnight when none is given. A weekly
                                                                    // summary moves the given instant, or now, to the
                                                                    // start of its week. Each mode then cancels its own
                                                                    // notification id.
                                                                    if (summaryStartTime > 0L) {
                                                                        startCalendar.setTimeInMillis(summaryStartTime);
                                                                    } else {
                                                                        Util.DateTimeUtil.setTimeToBeginningOfDay(startCalendar);
                                                                    }
                                                                    ((NotificationManager) getSystemService("notification"))
                                                                            .cancel(5015);
                                                                } else {
                                                                    if (summaryStartTime > 0L) {
                                                                        startCalendar.setTimeInMillis(summaryStartTime);
                                                                    }
                                                                    Util.DateTimeUtil.setTimeToBeginningOfWeek(startCalendar);
                                                                    ((NotificationManager) getSystemService("notification"))
                                                                            .cancel(5014);
                                                                }
                                                                endCalendar = Calendar.getInstance(locale);
                                                                Util.DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, endCalendar);
                                                                // A daily period with a start time ends one day less
                                                                // one minute later, at :59.999, such as from 21:30
                                                                // to 21:29:59.999 the next day. Otherwise the period
                                                                // ends at the end of the day or of the week.
                                                                if (viewMode == DAILY_SUMMARY) {
                                                                    endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                                                                    if (summaryStartTime > 0L) {
                                                                        endCalendar.add(Calendar.DAY_OF_YEAR, 1);
                                                                        endCalendar.add(Calendar.MINUTE, -1);
                                                                        endCalendar.set(Calendar.SECOND, 59);
                                                                        endCalendar.set(Calendar.MILLISECOND, 999);
                                                                    } else {
                                                                        Util.DateTimeUtil.setTimeToEndofDay(endCalendar);
                                                                    }
                                                                } else {
                                                                    endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                                                                    Util.DateTimeUtil.setTimeToEndOfWeek(endCalendar);
                                                                }
                                                                // isWeeklySummary starts as TRUE, and only the daily
                                                                // branch below sets it to FALSE.
                                                                isWeeklySummary = Boolean.TRUE;
                                                                TextView periodText = binding.ASLSpendsHeaderTV;
                                                                boolean showIntro;
                                                                // The daily title is endCalendar's day number
                                                                // followed by the full month name. The period label
                                                                // reads today unless Pref-SummaryStatRemoteConfig is
                                                                // 5, which hides it.
                                                                if (viewMode == DAILY_SUMMARY) {
                                                                    if (prefs.getLong("Pref-SummaryStatRemoteConfig", -1L)
                                                                            != 5L) {
                                                                        periodText.setText(getString(R.string.today));
                                                                    } else {
                                                                        periodText.setVisibility(View.GONE);
                                                                    }
                                                                    analyticsScreenName = "DailySummaryActivity";
                                                                    isWeeklySummary = Boolean.FALSE;
                                                                    StringBuilder titleBuilder = new StringBuilder()
                                                                            .append(Util.DateTimeUtil.getDayNumberWithSuffix(
                                                                                    endCalendar.get(Calendar.DAY_OF_MONTH)))
                                                                            .append(" ");
                                                                    summaryTitle = titleBuilder.append(endCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale)).toString();
                                                                    showIntro = prefs.getBoolean("Pref-ShowDailySummaryIntroDialog",
                                                                            true);
                                                                } else {
                                                                    if (TextUtils.equals(action, "LastWeekSummary")) {
                                                                        periodText.setText(getString(R.string.last_week));
                                                                    } else {
                                                                        periodText.setText(getString(R.string.this_week));
                                                                    }
                                                                    analyticsScreenName = "WeeklySummaryActivity";
                                                                    // A week inside one month puts both day numbers
                                                                    // before a single full month name. A week that
                                                                    // crosses two months uses short month names, one
                                                                    // after each day.
                                                                    if (Util.DateTimeUtil.isSameMonthYear(startCalendar, endCalendar)) {
                                                                        StringBuilder titleBuilder = new StringBuilder()
                                                                                .append(Util.DateTimeUtil.getDayNumberWithSuffix(
                                                                                        startCalendar.get(Calendar.DAY_OF_MONTH)))
                                                                                .append(" - ")
                                                                                .append(Util.DateTimeUtil.getDayNumberWithSuffix(
                                                                                        endCalendar.get(Calendar.DAY_OF_MONTH)))
                                                                                .append(" ");
                                                                        summaryTitle = titleBuilder.append(startCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale)).toString();
                                                                    } else {
                                                                        StringBuilder titleBuilder = new StringBuilder()
                                                                                .append(Util.DateTimeUtil.getDayNumberWithSuffix(
                                                                                        startCalendar.get(Calendar.DAY_OF_MONTH)))
                                                                                .append(" ")
                                                                                .append(startCalendar.getDisplayName(Calendar.MONTH,
                                                                                        Calendar.SHORT, locale))
                                                                                .append(" - ")
                                                                                .append(Util.DateTimeUtil.getDayNumberWithSuffix(
                                                                                        endCalendar.get(Calendar.DAY_OF_MONTH)))
                                                                                .append(" ");
                                                                        summaryTitle = titleBuilder.append(endCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale)).toString();
                                                                    }
                                                                    showIntro = prefs.getBoolean("Pref-ShowWeeklySummaryIntroDialog",
                                                                            true);
                                                                }
                                                                scrollView = binding.ASLScrollView;
                                                                // On each scroll, the budget arc animates to
                                                                // arcProgress the first time it is fully visible.
                                                                // The category badges pop once the card is visible,
                                                                // not yet animated and at least 40% on screen.
                                                                scrollView.getViewTreeObserver()
                                                                        .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                                                                    @Override
                                                                    public final void onScrollChanged() {
                                                                        ArcProgressBar bar = arcProgressBar;
                                                                        if (bar != null && !arcAnimated
                                                                                && getVisiblePercent(bar) == 100) {
                                                                            arcAnimated = true;
                                                                            arcProgressBar.animateProgress(arcProgress);
                                                                        }
                                                                        if (categoryChartCard.getTag() == null
                                                                                && categoryChartCard.getVisibility() == View.VISIBLE
                                                                                && getVisiblePercent(categoryChartCard) >= 40) {
                                                                            animateBadgeIcons();
                                                                        }
                                                                    }
                                                                });
                                                                cardsContainer = binding.ASLSummaryCardsContainerLL;
                                                                binding.ASLSpendsHeaderLL.setOnClickListener(allTxnClickListener);
                                                                avatarIV = binding.ASLAvatarIV;
                                                                transactionTotalTV = binding.ASLTransactionTotalTV;
                                                                thisMonthTV = binding.ASLThisMonthTV;
                                                                StringBuilder logBuilder = new StringBuilder("mStart ");
                                                                logBuilder.append(startCalendar.getTime()).append(" mEnd ");
                                                                AppLogger.log("SummaryActivity",
                                                                        logBuilder.append(endCalendar.getTime()).toString());
                                                                View totalSpendsView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_total_spends_card_view,
                                                                        null, false);
                                                                id = R.id.ASLAddCashExpense;
                                                                LinearLayout addCashLayout = (LinearLayout) ViewBindings.findChildViewById(totalSpendsView, id);
                                                                if (addCashLayout != null) {
                                                                id = R.id.ASLArrowIV;
                                                                ImageView arrowImage = (ImageView) ViewBindings.findChildViewById(totalSpendsView, id);
                                                                if (arrowImage != null) {
                                                                id = R.id.ASLNoSpendsIV;
                                                                if (ViewBindings.findChildViewById(totalSpendsView, id) != null) {
                                                                id = R.id.ASLNoSpendsTV;
                                                                if (ViewBindings.findChildViewById(totalSpendsView, id) != null) {
                                                                id = R.id.ASLSpendsGraphContainerLL;
                                                                LinearLayout graphContainerLayout = (LinearLayout) ViewBindings.findChildViewById(totalSpendsView, id);
                                                                if (graphContainerLayout != null) {
                                                                id = R.id.ASLSummaryDurationTV;
                                                                TextView durationText = (TextView) ViewBindings.findChildViewById(totalSpendsView, id);
                                                                if (durationText != null) {
                                                                id = R.id.ASLTotalDiffTV;
                                                                TextView totalDiffText = (TextView) ViewBindings.findChildViewById(totalSpendsView, id);
                                                                if (totalDiffText != null) {
                                                                id = R.id.ASLTotalSpendContainerRL;
                                                                if (ViewBindings.findChildViewById(totalSpendsView, id) != null) {
                                                                id = R.id.ASLTotalSpendsCV;
                                                                CardView totalSpendsCardView = (CardView) ViewBindings.findChildViewById(totalSpendsView, id);
                                                                if (totalSpendsCardView != null) {
                                                                totalSpendsBinding = new SummaryTotalSpendsCardViewBinding((LinearLayout) totalSpendsView,
                                                                        addCashLayout, arrowImage, graphContainerLayout, durationText,
                                                                        totalDiffText, totalSpendsCardView);
                                                                totalSpendsCard = totalSpendsCardView;
                                                                // emptyStateText is looked up directly rather than
                                                                // through the binding. Each load hides it.
                                                                emptyStateText = (TextView) totalSpendsView.findViewById(R.id.ASLNoSpendsTV);
                                                                summaryDurationTV = durationText;
                                                                // DurationLayoutListener is registered only when no
                                                                // durationLocation was restored.
                                                                if (durationLocation == null) {
                                                                    durationText.getViewTreeObserver()
                                                                            .addOnGlobalLayoutListener(new DurationLayoutListener(this));
                                                                }
                                                                spendsGraphContainer = totalSpendsBinding.ASLSpendsGraphContainerLL;
                                                                int textColor = getResources().getColor(R.color.secondary_text);
                                                                AmountFormatter valueFormatter = new AmountFormatter(currencyFormat);
                                                                // One BarChart is built here and reused for every
                                                                // load. BarChartSelectionListener handles taps.
                                                                // Pinch zoom, scaling, double-tap zoom and drag
                                                                // highlighting are turned off.
                                                                BarChart chart = new BarChart(this);
                                                                chart.setRoundedBarEnabled(true);
                                                                chart.setDrawValueAboveBar(true);
                                                                chart.setDrawBarShadow(true);
                                                                chart.setDrawGridBackground(false);
                                                                chart.setDescription("");
                                                                chart.getLegend().setEnabled(false);
                                                                chart.setPinchZoom(false);
                                                                chart.setScaleEnabled(false);
                                                                chart.setDoubleTapToZoomEnabled(false);
                                                                chart.setHighlightPerDragEnabled(false);
                                                                chart.setHighlightEnabled(false);
                                                                chart.setOnChartValueSelectedListener(new BarChartSelectionListener());
                                                                XAxis xAxis = chart.getXAxis();
                                                                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                                                                xAxis.setDrawGridLines(false);
                                                                xAxis.setDrawAxisLine(false);
                                                                xAxis.setSpaceBetweenLabels(5);
                                                                xAxis.setLabelsToSkip(0);
                                                                xAxis.setAxisLineWidth(Utils.convertDpToPixel(1.0F));
                                                                xAxis.setAxisLineColor(textColor);
                                                                xAxis.setTextSize(12.0F);
                                                                xAxis.setTextColor(textColor);
                                                                // Both y axes are hidden but keep the amount
                                                                // formatter.
                                                                YAxis leftAxis = chart.getAxisLeft();
                                                                leftAxis.setDrawGridLines(false);
                                                                leftAxis.setDrawAxisLine(false);
                                                                leftAxis.setDrawLabels(false);
                                                                leftAxis.setAxisLineColor(textColor);
                                                                leftAxis.setTextColor(textColor);
                                                                leftAxis.setValueFormatter(valueFormatter);
                                                                YAxis rightAxis = chart.getAxisRight();
                                                                rightAxis.setDrawGridLines(false);
                                                                rightAxis.setDrawAxisLine(false);
                                                                rightAxis.setDrawLabels(false);
                                                                rightAxis.setAxisLineColor(textColor);
                                                                rightAxis.setTextColor(textColor);
                                                                rightAxis.setValueFormatter(valueFormatter);
                                                                barChart = chart;
                                                                totalDiffTV = totalSpendsBinding.ASLTotalDiffTV;
                                                                arrowIV = totalSpendsBinding.ASLArrowIV;
                                                                totalSpendsBinding.ASLAddCashExpense.setOnClickListener(addCashListener);
                                                                View remindersView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_reminders_card_view,
                                                                        null, false);
                                                                id = R.id.ASLBillsList;
                                                                RecyclerView billsList = (RecyclerView) ViewBindings.findChildViewById(remindersView, id);
                                                                if (billsList != null) {
                                                                id = R.id.ASLNoBillES;
                                                                LinearLayout noBillLayout = (LinearLayout) ViewBindings.findChildViewById(remindersView, id);
                                                                if (noBillLayout != null) {
                                                                id = R.id.ASLNoBillESTextLL;
                                                                if (ViewBindings.findChildViewById(remindersView, id) != null) {
                                                                id = R.id.ASLNoBillWES;
                                                                if (ViewBindings.findChildViewById(remindersView, id) != null) {
                                                                id = R.id.ASLReminderCV;
                                                                CardView reminderCardView = (CardView) ViewBindings.findChildViewById(remindersView, id);
                                                                if (reminderCardView != null) {
                                                                id = R.id.ASLReminderSeeAll;
                                                                TextView reminderSeeAllText = (TextView) ViewBindings.findChildViewById(remindersView, id);
                                                                if (reminderSeeAllText != null) {
                                                                remindersBinding = new SummaryRemindersCardViewBinding((LinearLayout) remindersView,
                                                                        billsList, noBillLayout, reminderCardView, reminderSeeAllText);
                                                                remindersCard = reminderCardView;
                                                                reminderList = billsList;
                                                                // Reminders scroll sideways with a spacer drawable
                                                                // between items. A missing spacer drawable stops
                                                                // creation with an exception.
                                                                billsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                                                                DividerItemDecoration spaceDecoration = new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL);
                                                                Drawable spaceDrawable = ContextCompat.getDrawable(this, R.drawable.space);
                                                                if (spaceDrawable == null) {
                                                                    throw new IllegalArgumentException("Drawable cannot be null.");
                                                                }
                                                                spaceDecoration.setDrawable(spaceDrawable);
                                                                reminderList.addItemDecoration(spaceDecoration);
                                                                noRemindersLayout = remindersBinding.ASLNoBillES;
                                                                // The adapter is given this same list instance. Code
                                                                // that loads reminders has to mutate
                                                                // smsList, not replace it, or the adapter
                                                                // keeps showing the old list.
                                                                smsList = new ArrayList<>();
                                                                // The reminders adapter takes reminderClickListener
                                                                // and statementClickListener, and
                                                                // statementLinkListener as its item listener.
                                                                // adapterObserver is registered after setAdapter so
                                                                // that it follows every change.
                                                                remindersAdapter = new RecurringTxnAdapter(this, smsList,
                                                                        reminderClickListener, null, statementClickListener);
                                                                remindersAdapter.setItemListener(statementLinkListener);
                                                                reminderList.setAdapter(remindersAdapter);
                                                                remindersAdapter.registerAdapterDataObserver(adapterObserver);
                                                                remindersBinding.ASLReminderSeeAll.setOnClickListener(remindersSeeAllClickListener);
                                                                View drawdownView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_drawdown_reminders_card_view,
                                                                        null, false);
                                                                id = R.id.ASLDrawdownBillsList;
                                                                LinearListView drawdownList = (LinearListView) ViewBindings.findChildViewById(drawdownView, id);
                                                                if (drawdownList != null) {
                                                                id = R.id.ASLDrawdownReminderCV;
                                                                CardView drawdownCardView = (CardView) ViewBindings.findChildViewById(drawdownView, id);
                                                                if (drawdownCardView != null) {
                                                                id = R.id.ASLLoanLogoIV;
                                                                ImageView loanLogoImage = (ImageView) ViewBindings.findChildViewById(drawdownView, id);
                                                                if (loanLogoImage != null) {
                                                                drawdownBinding = new SummaryDrawdownRemindersCardViewBinding((LinearLayout) drawdownView,
                                                                        drawdownList, drawdownCardView, loanLogoImage);
                                                                drawdownSection = drawdownCardView;
                                                                // Like the reminders list, the EMI adapter holds
                                                                // this exact list instance, so refreshes must mutate
                                                                // drawdownItems in place.
                                                                drawdownItems = new ArrayList<>();
                                                                emiAdapter = new DrawdownReminderAdapter(this, R.layout.loc_list_ongoing_emi_view,
                                                                        drawdownItems);
                                                                // drawdownObserver is notified whenever the EMI
                                                                // adapter's data set changes.
                                                                emiAdapter.registerDataSetObserver(drawdownObserver);
                                                                drawdownList.setAdapter(emiAdapter);
                                                                drawdownList.setOnItemClickListener(drawdownItemListener);
                                                                drawdownBinding.ASLLoanLogoIV.setImageResource(com.evdevio.walnut.app.loc.R.drawable.walnutprime_logo_white);
                                                                View budgetView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_budget_card_view,
                                                                        null, false);
                                                                id = R.id.ASLArcProgressBar;
                                                                ArcProgressBar progressBar = (ArcProgressBar) ViewBindings.findChildViewById(budgetView, id);
                                                                if (progressBar != null) {
                                                                id = R.id.ASLBudgetCV;
                                                                CardView budgetCardView = (CardView) ViewBindings.findChildViewById(budgetView, id);
                                                                if (budgetCardView != null) {
                                                                id = R.id.ASLBudgetContainerLL;
                                                                LinearLayout budgetContainerLayout = (LinearLayout) ViewBindings.findChildViewById(budgetView, id);
                                                                if (budgetContainerLayout != null) {
                                                                id = R.id.ASLBudgetDailySafeSpendAmountTV;
                                                                TextView safeSpendAmountText = (TextView) ViewBindings.findChildViewById(budgetView, id);
                                                                if (safeSpendAmountText != null) {
                                                                id = R.id.ASLBudgetDailySafeSpendPerDayTV;
                                                                TextView safeSpendPerDayText = (TextView) ViewBindings.findChildViewById(budgetView, id);
                                                                if (safeSpendPerDayText != null) {
                                                                id = R.id.ASLBudgetDailySafeSpendTitleTV;
                                                                if (ViewBindings.findChildViewById(budgetView, id) != null) {
                                                                id = R.id.ASLBudgetDailySpentAmountTV;
                                                                TextView spentAmountText = (TextView) ViewBindings.findChildViewById(budgetView, id);
                                                                if (spentAmountText != null) {
                                                                id = R.id.ASLBudgetDailySpentPerDayTV;
                                                                if (ViewBindings.findChildViewById(budgetView, id) != null) {
                                                                id = R.id.ASLBudgetDailySpentTitleTV;
                                                                if (ViewBindings.findChildViewById(budgetView, id) != null) {
                                                                id = R.id.ASLBudgetDailyStatusTV;
                                                                TextView budgetStatusText = (TextView) ViewBindings.findChildViewById(budgetView, id);
                                                                if (budgetStatusText != null) {
                                                                id = R.id.ASLBudgetTitle;
                                                                if (ViewBindings.findChildViewById(budgetView, id) != null) {
                                                                id = R.id.ASLSetBudgetLL;
                                                                LinearLayout setBudgetView = (LinearLayout) ViewBindings.findChildViewById(budgetView, id);
                                                                if (setBudgetView != null) {
                                                                budgetBinding = new SummaryBudgetCardViewBinding((LinearLayout) budgetView, progressBar,
                                                                        budgetCardView, budgetContainerLayout, safeSpendAmountText,
                                                                        safeSpendPerDayText, spentAmountText, budgetStatusText, setBudgetView);
                                                                budgetCard = budgetCardView;
                                                                // The arc starts with text size 14.
                                                                // refreshBudgetProgress later sets 14 or 16
                                                                // depending on the amount.
                                                                arcProgressBar = progressBar;
                                                                progressBar.setTextSize(14.0F);
                                                                budgetSpentAmountTV = budgetBinding.ASLBudgetDailySpentAmountTV;
                                                                budgetSafeSpendAmountTV = budgetBinding.ASLBudgetDailySafeSpendAmountTV;
                                                                budgetSafeSpendPerDayTV = budgetBinding.ASLBudgetDailySafeSpendPerDayTV;
                                                                budgetStatusTV = budgetBinding.ASLBudgetDailyStatusTV;
                                                                setBudgetLayout = budgetBinding.ASLSetBudgetLL;
                                                                budgetContainerLayout.setOnClickListener(budgetClickListener);
                                                                // The merchant container is inflated without a
                                                                // parent. addSectionViews attaches it, and
                                                                // addMerchantCard fills it on each load.
                                                                topMerchantView = (LinearLayout) LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_top_merchant_view, null);
                                                                View topTxnsView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_top_txns_card_view,
                                                                        null, false);
                                                                id = R.id.ASLMapLayout;
                                                                RelativeLayout mapLayoutView = (RelativeLayout) ViewBindings.findChildViewById(topTxnsView, id);
                                                                if (mapLayoutView != null) {
                                                                id = R.id.ASLMapView;
                                                                MapView topTxnsMap = (MapView) ViewBindings.findChildViewById(topTxnsView, id);
                                                                if (topTxnsMap != null) {
                                                                id = R.id.ASLNoTxnTV;
                                                                if (ViewBindings.findChildViewById(topTxnsView, id) != null) {
                                                                id = R.id.ASLTopTxnCV;
                                                                CardView topTxnCardView = (CardView) ViewBindings.findChildViewById(topTxnsView, id);
                                                                if (topTxnCardView != null) {
                                                                id = R.id.ASLTopTxnList;
                                                                RecyclerView topTxnList = (RecyclerView) ViewBindings.findChildViewById(topTxnsView, id);
                                                                if (topTxnList != null) {
                                                                id = R.id.ASLTxnSeeAll;
                                                                TextView txnSeeAllText = (TextView) ViewBindings.findChildViewById(topTxnsView, id);
                                                                if (txnSeeAllText != null) {
                                                                id = R.id.CTMShowMap;
                                                                CardView showMapCardView = (CardView) ViewBindings.findChildViewById(topTxnsView, id);
                                                                if (showMapCardView != null) {
                                                                topTxnsBinding = new SummaryTopTxnsCardViewBinding((LinearLayout) topTxnsView,
                                                                        mapLayoutView, topTxnsMap, topTxnCardView, topTxnList,
                                                                        txnSeeAllText, showMapCardView);
                                                                topTxnsCard = topTxnCardView;
                                                                topTxnList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                                                                topTxns = new ArrayList<>();
                                                                allTopTxns = new ArrayList<>();
                                                                // The top debits and uncategorized lists share
                                                                // txnClickListener and txnActionListener. The
                                                                // credits list uses creditTxnClickListener.
                                                                MerchantTxnAdapter transactionAdapter = new MerchantTxnAdapter(this,
                                                                        topTxns, -1, txnClickListener);
                                                                topTxnsAdapter = transactionAdapter;
                                                                transactionAdapter.txnActionListener = txnActionListener;
                                                                topTxnList.setAdapter(transactionAdapter);
                                                                topTxnsBinding.ASLTxnSeeAll.setOnClickListener(txnListClickListener);
                                                                mapView = topTxnsBinding.ASLMapView;
                                                                mapLayout = topTxnsBinding.ASLMapLayout;
                                                                // The map is slightly transparent in dark theme.
                                                                if (AppUtils.isDarkTheme(this)) {
                                                                    mapLayout.setAlpha(0.85F);
                                                                } else {
                                                                    mapLayout.setAlpha(1.0F);
                                                                }
                                                                showMapCard = topTxnsBinding.CTMShowMap;
                                                                // The map view receives the bundle saved under
                                                                // mapViewSaveState, or null on a fresh start. Every
                                                                // MapView lifecycle call is forwarded from this
                                                                // activity's lifecycle methods.
                                                                Bundle mapState = savedInstanceState != null
                                                                        ? savedInstanceState.getBundle("mapViewSaveState")
                                                                        : null;
                                                                mapView.onCreate(mapState);
                                                                View topCreditsView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_top_credits_card_view,
                                                                        null, false);
                                                                id = R.id.ASLCreditsSeeAll;
                                                                TextView creditsSeeAllText = (TextView) ViewBindings.findChildViewById(topCreditsView, id);
                                                                if (creditsSeeAllText != null) {
                                                                id = R.id.ASLNoCreditsTV;
                                                                if (ViewBindings.findChildViewById(topCreditsView, id) != null) {
                                                                id = R.id.ASLTopCreditsCV;
                                                                CardView topCreditsCardView = (CardView) ViewBindings.findChildViewById(topCreditsView, id);
                                                                if (topCreditsCardView != null) {
                                                                id = R.id.ASLTopCreditsList;
                                                                RecyclerView creditsList = (RecyclerView) ViewBindings.findChildViewById(topCreditsView, id);
                                                                if (creditsList != null) {
                                                                topCreditsBinding = new SummaryTopCreditsCardViewBinding((LinearLayout) topCreditsView,
                                                                        creditsSeeAllText, topCreditsCardView, creditsList);
                                                                topCreditsCard = topCreditsCardView;
                                                                creditsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                                                                topCredits = new ArrayList<>();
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
                                                                CardView uncatCardView = (CardView) ViewBindings.findChildViewById(uncatTxnsView, id);
                                                                if (uncatCardView != null) {
                                                                id = R.id.ASLUncatTxnSeeAll;
                                                                TextView uncatSeeAllText = (TextView) ViewBindings.findChildViewById(uncatTxnsView, id);
                                                                if (uncatSeeAllText != null) {
                                                                id = R.id.ASLUncategorisedTxnList;
                                                                RecyclerView uncatList = (RecyclerView) ViewBindings.findChildViewById(uncatTxnsView, id);
                                                                if (uncatList != null) {
                                                                uncatTxnsBinding = new SummaryUncatTxnsCardViewBinding((LinearLayout) uncatTxnsView,
                                                                        uncatCardView, uncatSeeAllText, uncatList);
                                                                uncatTxnsCard = uncatCardView;
                                                                uncatList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                                                                uncatTxns = new ArrayList<>();
                                                                MerchantTxnAdapter merchantAdapter = new MerchantTxnAdapter(this,
                                                                        uncatTxns, -1, txnClickListener);
                                                                uncatTxnsAdapter = merchantAdapter;
                                                                merchantAdapter.txnActionListener = txnActionListener;
                                                                uncatList.setAdapter(merchantAdapter);
                                                                // The uncategorized adapter also gets
                                                                // uncatCategoryListener, which handles category
                                                                // picks.
                                                                uncatTxnsAdapter.categoryListener = uncatCategoryListener;
                                                                uncatTxnsBinding.ASLUncatTxnSeeAll.setOnClickListener(uncategorisedClickListener);
                                                                View topCategoriesView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_top_categories_card_view,
                                                                        null, false);
                                                                id = R.id.ASLAllCategory;
                                                                TextView allCategoryText = (TextView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (allCategoryText != null) {
                                                                id = R.id.ASLCategory1IV;
                                                                ImageView categoryIcon1 = (ImageView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (categoryIcon1 != null) {
                                                                id = R.id.ASLCategory2IV;
                                                                ImageView categoryIcon2 = (ImageView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (categoryIcon2 != null) {
                                                                id = R.id.ASLCategory3IV;
                                                                ImageView categoryIcon3 = (ImageView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (categoryIcon3 != null) {
                                                                id = R.id.ASLCategory4IV;
                                                                ImageView categoryIcon4 = (ImageView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (categoryIcon4 != null) {
                                                                id = R.id.ASLCategoryChartCV;
                                                                CardView categoryChartCardView = (CardView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (categoryChartCardView != null) {
                                                                id = R.id.ASLCategoryLegend1AmountTV;
                                                                TextView legend1AmountText = (TextView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (legend1AmountText != null) {
                                                                id = R.id.ASLCategoryLegend1CategoryTV;
                                                                TextView legend1CategoryText = (TextView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (legend1CategoryText != null) {
                                                                id = R.id.ASLCategoryLegend1LL;
                                                                LinearLayout legend1Layout = (LinearLayout) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (legend1Layout != null) {
                                                                id = R.id.ASLCategoryLegend2AmountTV;
                                                                TextView legend2AmountText = (TextView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (legend2AmountText != null) {
                                                                id = R.id.ASLCategoryLegend2CategoryTV;
                                                                TextView legend2CategoryText = (TextView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (legend2CategoryText != null) {
                                                                id = R.id.ASLCategoryLegend2LL;
                                                                LinearLayout legend2Layout = (LinearLayout) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (legend2Layout != null) {
                                                                id = R.id.ASLCategoryLegend3AmountTV;
                                                                TextView legend3AmountText = (TextView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (legend3AmountText != null) {
                                                                id = R.id.ASLCategoryLegend3CategoryTV;
                                                                TextView legend3CategoryText = (TextView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (legend3CategoryText != null) {
                                                                id = R.id.ASLCategoryLegend3LL;
                                                                LinearLayout legend3Layout = (LinearLayout) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (legend3Layout != null) {
                                                                id = R.id.ASLTopCategoryStatusTV;
                                                                TextView categoryStatusText = (TextView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (categoryStatusText != null) {
                                                                id = R.id.ASLTopCategoryTrendIV;
                                                                ImageView categoryTrendImage = (ImageView) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (categoryTrendImage != null) {
                                                                id = R.id.ASLTopCategoryTrendStatusLL;
                                                                LinearLayout categoryTrendStatusLayout = (LinearLayout) ViewBindings.findChildViewById(topCategoriesView, id);
                                                                if (categoryTrendStatusLayout != null) {
                                                                topCategoriesBinding = new SummaryTopCategoriesCardViewBinding((LinearLayout) topCategoriesView,
                                                                        allCategoryText, categoryIcon1, categoryIcon2, categoryIcon3,
                                                                        categoryIcon4, categoryChartCardView, legend1AmountText,
                                                                        legend1CategoryText, legend1Layout, legend2AmountText,
                                                                        legend2CategoryText, legend2Layout, legend3AmountText,
                                                                        legend3CategoryText, legend3Layout, categoryStatusText,
                                                                        categoryTrendImage, categoryTrendStatusLayout);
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
                                                                // The trend line opens the trend category's
                                                                // transactions, and the all-categories text goes to
                                                                // allCategoriesClickListener.
                                                                categoryTrendStatusLayout.setOnClickListener(categoryTxnClickListener2);
                                                                allCategoryText.setOnClickListener(allCategoriesClickListener);
                                                                View rateAppView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_rate_app_card_view,
                                                                        null, false);
                                                                id = R.id.ASLRateAppCV;
                                                                CardView rateAppCardView = (CardView) ViewBindings.findChildViewById(rateAppView, id);
                                                                if (rateAppCardView != null) {
                                                                id = R.id.ASLRateAppLL;
                                                                if (ViewBindings.findChildViewById(rateAppView, id) != null) {
                                                                id = R.id.ASLRateNowBtn;
                                                                TextView rateNowButton = (TextView) ViewBindings.findChildViewById(rateAppView, id);
                                                                if (rateNowButton != null) {
                                                                id = R.id.ASLRateShareBtn;
                                                                TextView rateShareButton = (TextView) ViewBindings.findChildViewById(rateAppView, id);
                                                                if (rateShareButton != null) {
                                                                rateAppBinding = new SummaryRateAppCardViewBinding((LinearLayout) rateAppView,
                                                                        rateAppCardView, rateNowButton, rateShareButton);
                                                                rateAppCard = rateAppCardView;
                                                                // On the rate card, the rate-now button uses
                                                                // DismissRateClickListener and the second button
                                                                // shares.
                                                                rateNowButton.setOnClickListener(rateNowClickListener);
                                                                rateShareButton.setOnClickListener(shareClickListener);
                                                                View updateAppView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_update_app_card,
                                                                        null, false);
                                                                id = R.id.ASLUpdateAppCV;
                                                                CardView updateAppCardView = (CardView) ViewBindings.findChildViewById(updateAppView, id);
                                                                if (updateAppCardView != null) {
                                                                id = R.id.ASLUpdateAppLL;
                                                                LinearLayout updateAppLayout = (LinearLayout) ViewBindings.findChildViewById(updateAppView, id);
                                                                if (updateAppLayout != null) {
                                                                updateAppBinding = new SummaryUpdateAppCardBinding((LinearLayout) updateAppView,
                                                                        updateAppCardView, updateAppLayout);
                                                                updateAppCard = updateAppCardView;
                                                                // The update card reuses rateClickListener, which
                                                                // opens this package's store page.
                                                                updateAppLayout.setOnClickListener(rateClickListener);
                                                                View smartNotiView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_smart_noti_card_view,
                                                                        null, false);
                                                                id = R.id.ASLSmartNotificationCV;
                                                                CardView smartNotiCardView = (CardView) ViewBindings.findChildViewById(smartNotiView, id);
                                                                if (smartNotiCardView != null) {
                                                                id = R.id.ASLSmartNotificationLL;
                                                                LinearLayout smartNotiLayout = (LinearLayout) ViewBindings.findChildViewById(smartNotiView, id);
                                                                if (smartNotiLayout != null) {
                                                                smartNotiBinding = new SummarySmartNotiCardViewBinding((LinearLayout) smartNotiView,
                                                                        smartNotiCardView, smartNotiLayout);
                                                                smartNotiCard = smartNotiCardView;
                                                                smartNotiLayout.setOnClickListener(duplicateSmsClickListener);
                                                                View backupView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_backup_card_view,
                                                                        null, false);
                                                                id = R.id.ASLBackUpCV;
                                                                CardView backupCardView = (CardView) ViewBindings.findChildViewById(backupView, id);
                                                                // The backup card has a single required view, so its
                                                                // check throws straight away rather than at the end
                                                                // of a nested chain.
                                                                if (backupCardView == null) {
                                                                String resourceName = backupView.getResources()
                                                                        .getResourceName(id);
                                                                throw new NullPointerException("Missing required view with ID: "
                                                                        .concat(resourceName));
                                                                }
                                                                backupBinding = new SummaryBackupCardViewBinding((LinearLayout) backupView, backupCardView);
                                                                backupCard = backupCardView;
                                                                View lastWeekView = LayoutInflater.from(this)
                                                                        .inflate(R.layout.summary_last_week_card_view,
                                                                        null, false);
                                                                id = R.id.SLWCVLastWeekCV;
                                                                CardView lastWeekCardView = (CardView) ViewBindings.findChildViewById(lastWeekView, id);
                                                                if (lastWeekCardView != null) {
                                                                id = R.id.SLWCVMessage;
                                                                TextView lastWeekMessageText = (TextView) ViewBindings.findChildViewById(lastWeekView, id);
                                                                if (lastWeekMessageText != null) {
                                                                id = R.id.SLWCVParentLL;
                                                                LinearLayout lastWeekParentLayout = (LinearLayout) ViewBindings.findChildViewById(lastWeekView, id);
                                                                if (lastWeekParentLayout != null) {
                                                                lastWeekBinding = new SummaryLastWeekCardViewBinding((LinearLayout) lastWeekView,
                                                                        lastWeekCardView, lastWeekMessageText, lastWeekParentLayout);
                                                                lastWeekCard = lastWeekCardView;
                                                                lastWeekMessageTV = lastWeekMessageText;
                                                                lastWeekParentLayout.setOnClickListener(lastWeekClickListener);
                                                                // addSectionViews needs viewMode and action from
                                                                // above. loadSummary then needs the calendars, the
                                                                // adapters and every card field assigned above.
                                                                addSectionViews();
                                                                loadSummary();
                                                                // Scheduled only when the daily or weekly intro
                                                                // preference read above is true. The dialog is
                                                                // posted 800 ms later and skipped if the activity is
                                                                // finishing by then.
                                                                if (showIntro) {
                                                                toolbar.postDelayed(new Runnable() {
                                                                @Override
                                                                public final void run() {
                                                                if (!isFinishing()) {
                                                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SummaryActivity.this);
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(SummaryActivity.this,
                                                                        R.style.AppCompatAlertDialogStyle_AndroidX);
                                                                View dialogView = LayoutInflater.from(SummaryActivity.this)
                                                                        .inflate(R.layout.summary_intro_dialog,
                                                                        null, false);
                                                                int dialogId = R.id.SIDBottomBtn;
                                                                View bottomButton = (LinearLayout) ViewBindings.findChildViewById(dialogView, dialogId);
                                                                if (bottomButton != null) {
                                                                dialogId = R.id.SIDCircleBgIV;
                                                                ImageView circleBackground = (ImageView) ViewBindings.findChildViewById(dialogView, dialogId);
                                                                if (circleBackground != null) {
                                                                dialogId = R.id.SIDGotitTV;
                                                                View gotItButton = (TextView) ViewBindings.findChildViewById(dialogView, dialogId);
                                                                if (gotItButton != null) {
                                                                dialogId = R.id.SIDLaterTV;
                                                                if (ViewBindings.findChildViewById(dialogView, dialogId) != null) {
                                                                dialogId = R.id.SIDMessageTV;
                                                                TextView messageText = (TextView) ViewBindings.findChildViewById(dialogView, dialogId);
                                                                if (messageText != null) {
                                                                dialogId = R.id.SIDSummaryIV;
                                                                if (ViewBindings.findChildViewById(dialogView, dialogId) != null) {
                                                                dialogId = R.id.SIDSummaryIntroIV;
                                                                if (ViewBindings.findChildViewById(dialogView, dialogId) != null) {
                                                                dialogId = R.id.SIDTitleTV;
                                                                TextView titleText = (TextView) ViewBindings.findChildViewById(dialogView, dialogId);
                                                                if (titleText != null) {
                                                                dialogId = R.id.SIDTopFL;
                                                                if (ViewBindings.findChildViewById(dialogView, dialogId) != null) {
                                                                dialogId = R.id.SIDYesTV;
                                                                if (ViewBindings.findChildViewById(dialogView, dialogId) != null) {
                                                                RelativeLayout dialogLayout = (RelativeLayout) dialogView;
                                                                // The bottom button row is hidden. The circle is
                                                                // tinted green for the weekly texts and deep orange
                                                                // for the daily texts.
                                                                bottomButton.setVisibility(View.GONE);
                                                                Drawable circleDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(
                                                                        SummaryActivity.this, R.drawable.circle));
                                                                if (viewMode == LAST_WEEK_SUMMARY) {
                                                                DrawableCompat.setTint(circleDrawable.mutate(),
                                                                        getResources().getColor(R.color.walnut_green));
                                                                titleText.setText(getResources()
                                                                        .getString(R.string.weekly_summary_intro_dialog_title));
                                                                messageText.setText(getResources()
                                                                        .getString(R.string.weekly_summary_intro_dialog_message));
                                                                } else {
                                                                DrawableCompat.setTint(circleDrawable.mutate(),
                                                                        getResources().getColor(R.color.deep_orange_600));
                                                                titleText.setText(getResources()
                                                                        .getString(R.string.daily_summary_intro_dialog_title));
                                                                messageText.setText(getResources()
                                                                        .getString(R.string.daily_summary_intro_dialog_message));
                                                                }
                                                                circleBackground.setImageDrawable(circleDrawable);
                                                                builder.setView(dialogLayout);
                                                                gotItButton.setOnClickListener(new IntroGotItClickListener(SummaryActivity.this));
                                                                // Only the got-it button gets a listener here.
                                                                // However the dialog closes, IntroDismissListener
                                                                // runs with the preferences.
                                                                introDialog = builder.show();
                                                                introDialog.setOnDismissListener(new IntroDismissListener(SummaryActivity.this,
                                                                        sharedPreferences));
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
                                                                // Only event values 0 and 1 log SummaryOpened. A
                                                                // missing extra gives -1 and LAST_WEEK_EVENT gives
                                                                // 3, and neither is logged.
                                                                if (eventValue == 0 || eventValue == 1) {
                                                                analytics.logEvent(new AnalyticsEvent.SummaryOpened(analyticsScreenName, eventValue));
                                                                }
                                                                IntentFilter intentFilter = new IntentFilter();
                                                                intentFilter.addAction("walnut.app.WALNUT_UPDATE");
                                                                intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
                                                                // The receiver is registered last, so no broadcast
                                                                // reaches the activity before its views exist.
                                                                // onDestroy unregisters it.
                                                                broadcastManager.registerReceiver(walnutReceiver, intentFilter);
                                                                return;
                                                                }
                                                                }
                                                                }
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
        // Reached only when a view of the root layout is missing.
        String missingId = inflated.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }


    @Override
    public final void onResults(MerchantSearch apiRequest, Transaction checkedIntxn, ArrayList<LocalMerchant> results) {
        AppLogger.d(TAG,"onResults");
        AppLogger.d("checkedIn","txn : " + checkedIntxn);
        // A result is applied only when exactly one merchant came back. That merchant must also be
        // from the app's own source according to isSourceIsWalnut, have no categories, or have a
        // first category other than Other. A lone result whose first category is Other is dropped.
        if(results != null && results.size() == 1) {
            AppLogger.i(TAG, "Found unique, applying result");
            LocalMerchant firstResult = results.get(0);
            if (firstResult.isSourceIsWalnut() || firstResult.categories == null || firstResult.categories.isEmpty()
                    || !firstResult.categories.get(0).equals(getString(R.string.category_other))) {
                // With categories present, the merchant name replaces the place name, which is
                // kept as the alternate name. Tags, the UPI flag, the merchant id, the place id
                // and the expense flag are copied over.
                if (firstResult.categories != null) {
                    checkedIntxn.setPlaceAlternateName(checkedIntxn.getPlaceName());
                    checkedIntxn.setPlaceName(firstResult.name);
                    checkedIntxn.setTxnTags(firstResult.getTags());
                    checkedIntxn.setMerchantPayment(firstResult.isUPITxn);
                    if (firstResult.merchantId != null)
                        checkedIntxn.setMerchantId(firstResult.merchantId.intValue());
                    checkedIntxn.setPlaceId(firstResult.placeID);
                    if (TextUtils.equals(firstResult.expense, "expense"))
                        checkedIntxn.setIsExpense();
                    Boolean isOnline = firstResult.online; //False means its offline
                    // For a result not marked online, its coordinates become the place location
                    // only when they lie within 2000 m of the transaction's own location. Example:
                    // 1.5 km away is accepted and 2.5 km is not.
                    if ((isOnline == null || !isOnline) && checkedIntxn.getLocation() != null) {
                        LocalMerchant.Geometry geo = firstResult.geometry;
                        if (geo != null && geo.location != null) {
                            float[] distance = new float[3];
                            Location.distanceBetween(checkedIntxn.getLocation().getLatitude(), checkedIntxn.getLocation().getLongitude(),
                                    geo.location.lat, geo.location.lng, distance);
                            if (distance[0] <= 2000)        //if 2Km as radius
                            {
                                Location location = new Location("walnutSms");
                                location.setLatitude(geo.location.lat);
                                location.setLongitude(geo.location.lng);
                                checkedIntxn.setPlaceLocation(location);
                            }
                        }
                    }
                    List<String> categories = firstResult.categories;
                    // The first category is applied only while the transaction is still
                    // uncategorised, and the updated transaction is then saved.
                    if (!categories.isEmpty() && checkedIntxn.isNotCategorised()) {
                        checkedIntxn.setTxnCategories(categories.get(0));
                    }
                    database.updateTransaction(checkedIntxn);
                }
                // The TRUE tag makes the next onPostExecute skip refilling the uncategorized card.
                // Both adapters redraw now to show the edited transaction.
                uncatTxnsCard.setTag(true);
                uncatTxnsAdapter.notifyDataSetChanged();
                topTxnsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        AppLogger.i(TAG,"------- onCreateOptionMenu------- ");
        getMenuInflater().inflate(R.menu.summary_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy()
    {
        AppLogger.i(TAG,"------- onDestroy------- ");
        // The map view is destroyed before super. A running load is then cancelled, and AsyncTask
        // calls onCancelled rather than onPostExecute. Finally the receiver is unregistered and
        // the Rx subscriptions are disposed.
        if(mapView != null) mapView.onDestroy();
        super.onDestroy();
        if(loadTask != null) loadTask.cancel(true);
        broadcastManager.unregisterReceiver(walnutReceiver);
        if(disposables != null) disposables.dispose();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // Home behaves like back, including starting the launch activity when this is the task
        // root.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Settings are opened by class name with the ShowNotificationSettings action. Their return
        // hides the smart notification card.
        if (itemId == R.id.action_settings) {
            try {
                Intent intent = new Intent(SummaryActivity.this, Class.forName("com.evdevio.walnut.app.settings.AppSubSettingsActivity"));
                intent.setAction("ShowNotificationSettings");
                startActivityForResult(intent, NOTIF_SETTINGS_REQUEST_ID);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause()
    {
        AppLogger.i(TAG,"------- onPause------- ");
        // MapView needs each lifecycle call forwarded. onPause, onStop and onDestroy forward
        // before calling super; onResume, onStart and onLowMemory forward after it.
        if(mapView != null)
            mapView.onPause();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult( int requestCode , String[] permissions, int[] grantResults )
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERM_REQUEST_ID) {
            boolean locationPermGiven = false;
            // Only the first result is checked, which is fine location in both requests. A grant
            // stores YES and redraws the map. A refusal stores NO while the system would still
            // show a rationale, and NEVER_SHOW_AGAIN once it would not.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationPermGiven = true;
            }
            if (locationPermGiven) {
                prefs.edit().putString("Pref-LocationPermGiven", "YES").apply();
                analytics.logEvent(new AnalyticsEvent.LocationPermissionEvent("YES"));
                Snackbar.make( scrollView, "Thanks, you\'ll get the map view in the next summary", Snackbar.LENGTH_LONG).show();
                updateMap();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(SummaryActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    prefs.edit().putString("Pref-LocationPermGiven", "NO").apply();
                } else {
                    prefs.edit().putString("Pref-LocationPermGiven", "NEVER_SHOW_AGAIN").apply();
                }
                analytics.logEvent(new AnalyticsEvent.LocationPermissionEvent("NO"));
            }
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        if(mapView != null) {
            // Resumes the map view through its delegate
            mapView.onResume();
        }

    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("summaryType", viewMode);
        outState.putLong("summaryStartTime", summaryStartTime);
        outState.putString("Action", action);
        if(durationLocation != null) outState.putIntArray("durationLocation", durationLocation);
        // The map view writes its state into outState, then a copy of the whole bundle is stored
        // under mapViewSaveState. onCreate passes that bundle back to mapView.onCreate.
        if ( mapView != null ) {
            mapView.onSaveInstanceState(outState);
            Bundle mapViewBundle = new Bundle(outState);
            outState.putBundle("mapViewSaveState", mapViewBundle);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        AppLogger.i(TAG,"---------- OnStart -----------");

        if ( mapView != null ) {
            mapView.onStart();
            // A non-null googleMap is taken to mean the map was already set up, so setup runs
            // only once.
            if ( googleMap != null )
                AppLogger.d(TAG, "Maps already initialised, nothing to do");
            else {
                AppLogger.d(TAG, "---------- Setting up Map -----------");
                // The map is requested asynchronously, so the markers appear only after
                // onMapReadyCallback has run.
                MapsInitializer.initialize(this);
                mapView.getMapAsync(onMapReadyCallback);
            }
        }
    }

    @Override
    public final void onStop()
    {
        if (mapView != null)
            mapView.onStop();
        super.onStop();
    }

    @Override
    public final void onLowMemory()
    {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    // Starts loading the summary unless a load is already running
    public final void loadSummary()
    {
        if (loadTask == null) {
            // The task copies the current calendar times. executeOnExecutor with the thread pool
            // lets it run alongside other AsyncTasks instead of waiting behind them.
            loadTask = new LoadSummaryTask(startCalendar.getTime(), endCalendar.getTime());
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new int[0][]);
        }
    }

    public ImageView categoryIcon;
    public ArrayList<Transaction> debitTransactions;
    public MerchantTxnAdapter creditAdapter;
    public ArrayList<Transaction> creditTransactions;
    public GoogleMap map;

    public TextView emptyStateText;


}
