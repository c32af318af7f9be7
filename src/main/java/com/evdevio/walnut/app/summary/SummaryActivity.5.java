package com.evdevio.walnut.app.summary;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ScrollView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import events.AnalyticsEvent;
import logging.AppLogger;
import offers.Offer;
import tracking.EventsManager;
import com.evdevio.walnut.app.api.MerchantSearch;
import com.evdevio.walnut.app.api.MerchantSearch.MerchantSearchCallback;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.repository.TransactionRepository2;
import com.evdevio.walnut.app.utility.AppUtils;
import com.google.android.gms.internal.measurement.d9_2;
import com.google.android.gms.maps.MapView;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SummaryActivity extends AppCompatActivity
                    implements MerchantSearchCallback, DialogInterface.OnCancelListener
{
    public static final String TAG = "SummaryActivity";

    private static final int LOCATION_PERM_REQUEST_ID = 10003;
    private static final int NOTIF_SETTINGS_REQUEST_ID= 4507;

    /**
     * Result of one summary load, filled on the background thread by LoadSummaryTask.
     */
    public final class SummaryData
    {
        public final ArrayList<ShortSms> smsList = new ArrayList<>();
        public ArrayList<Offer> offers = new ArrayList<Offer>();

        public final ArrayList<Transaction> debitTransactions = new ArrayList<>();
        public final ArrayList<Transaction> creditTransactions = new ArrayList<>();
        public final ArrayList<Transaction> creditTransactions2 = new ArrayList<>();

        public final ArrayList<Transaction> otherTxns = new ArrayList<>();
        public final HashMap<String, Double> categoryTotals = new HashMap<>();
        public final HashMap<String, Double> accountTotals;
        public double totalSpend;

        public final HashMap<String, Double> lastWeekCategoryTotals = new HashMap<>();
        /**
         * Keyed by lowercase merchant name, with totals over that merchant's whole history.
         */
        public final HashMap<String, CategoryTotal> categoryGroupsA = new HashMap<>();
        /**
         * Keyed by lowercase merchant name, with totals over the last 30 days, and only for
         * merchants with at least 4 visits.
         */
        public final HashMap<String, CategoryTotal> accountStatements = new HashMap<>();

        public SummaryData()
        {
            accountTotals = new HashMap<>();
        }
    }

    /**
     * Per-merchant aggregate. category is null when the merchant's counted history mixes
     * categories.
     */
    public static final class CategoryTotal
    {
        public String merchantName;
        public double amount;
        public int count;
        public String category;
        public Transaction transaction;
        public CategoryTotal(){}
        public CategoryTotal(String merchantName, double amount, int count, String category, Transaction transaction)
        {
            this.merchantName = merchantName;
            this.amount = amount;
            this.count = count;
            this.category = category;
            this.transaction = transaction;
        }
    }

    public int[] chartColors;

    public Statement pendingStatement = null;
    public Calendar startCalendar;
    public Calendar endCalendar;
    public int viewMode = 1;
    public String action;
    public SharedPreferences prefs;
    public j4.a_2 billingHelper;
    public EventsManager analytics;
    public WalnutDatabase database;
    public ArrayList<Transaction> transactions;
    public String analyticsScreenName;
    public LoadSummaryTask loadTask;
    public gq.a_2 disposables;

    public CardView reminderCard, categoryCard;

    public CardView drawdownContainer;

    public com.evdevio.walnut.app.adapters.MerchantTxnAdapter transactionAdapter;

    public MapView mapView;
    public ScrollView scrollView;
    public th.c_2 bannerHelper;

    public CardView merchantTagCard;
    public com.evdevio.walnut.app.adapters.MerchantTxnAdapter merchantAdapter;
    public ImageView arrowIcon;

    public CardView bannerAdView;
    public CardView offersCard;

    public final da.h_2 callback = new da.h_2(8, this);


    /**
     * Runs several repository and database queries off the main thread. It reads viewMode, prefs
     * and database from the activity while running.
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
            TransactionRepository2.Companion repositoryProvider = TransactionRepository2.Companion;
            ArrayList<Transaction> out = repositoryProvider.getInstance(getApplication()).getTransactions(null , //accountIds
                    Transaction.getAllTypesIncludingCredit(),
                    null, //POS
                    null, //PlaceName
                    startDate, endDate, //Date Range
                    false,
                    0, //maxReturn
                    true, true, false);

            ArrayList<Transaction> tempExpenseTxns = new ArrayList<>();
            ArrayList<Transaction> tempCreditTxns = new ArrayList<>();
            for(Transaction txn : out)
            {
                // Credits also pass with account type 7, but expenses need an expense account.
                if( yg.b_2.a(Transaction.getAllExpenseTypes() , txn.getTxnType() ) && txn.isAnExpense() && txn.isExpenseAccount() )
                {
                    tempExpenseTxns.add(txn);
                }
                else if( yg.b_2.a(Transaction.getCreditType() , txn.getTxnType()) && txn.isAnIncome() &&
                        (txn.isExpenseAccount() || txn.getAccountType() == 7) )
                {
                    tempCreditTxns.add(txn);
                }

                // Uncategorised transactions go to otherTxns whichever list they were split into
                // above, unless their type is 3, 15 or 17.
                if( txn.getTxnCategories().equalsIgnoreCase(getString(R.string.cat_uncategorised)) && (txn.getTxnType() != 3 && txn.getTxnType() != 15 && txn.getTxnType() != 17))
                    summaryData.otherTxns.add(txn);

                //Accumulating Expense txns into Categories
                if( ((Transaction.isMerchantCardType(txn.getTxnType()) && Transaction.isMerchantVisitCategory(SummaryActivity.this,txn.getTxnCategories()) )
                                || txn.getTxnType() == 7 ) && !txn.isNotAnExpense() && txn.isExpenseAccount() && txn.getTxnType() != 7)
                {
                    if(txn.hasPos())
                    {
                        String key = txn.getPlaceNameOrPos();
                        if(!TextUtils.isEmpty(key))
                        {
                            key = key.toLowerCase();
                            // Keys are lowercased, so place names differing only in case share one
                            // entry, and each merchant's history is queried only once per load.
                            if (!summaryData.categoryGroupsA.containsKey(key))
                            {
                                //lookup past txns
                                ArrayList<Transaction> hisTxns = repositoryProvider.getInstance(getApplication()).getTransactions(null, Transaction.getAllExpenseTypes(),
                                        TextUtils.isEmpty(txn.getPlaceName()) ?  txn.getPos() : null,
                                        TextUtils.isEmpty(txn.getPlaceName()) ?  null : txn.getPlaceName(),
                                        null , null,
                                        true, 0, false, false, false);
                                if (hisTxns.size() >= 1)
                                {
                                    double sum = 0;
                                    String commonCat = null;
                                    boolean cat = false; int count = 0;
                                    for (Transaction transaction : hisTxns)
                                    {
                                        // Duplicates and non-positive amounts are skipped
                                        // entirely. Not-an-expense rows raise count but add
                                        // nothing to sum: rows of 100, 50 (not an expense) and 30
                                        // give count 3 and sum 130.
                                        if(!transaction.isDuplicate() && transaction.getAmount() > 0)
                                        {
                                            count++;
                                            if (!transaction.isNotAnExpense())
                                                sum += transaction.getAmount();
                                            if (commonCat == null) {
                                                commonCat = transaction.getTxnCategories();
                                                cat = true;
                                            } else {
                                                // Each transaction is compared with the one counted
                                                // just before it, so cat stays true only when every
                                                // counted transaction has the same category string.
                                                if (cat && !TextUtils.equals(commonCat, transaction.getTxnCategories()))
                                                    cat = false;
                                            }
                                            commonCat = transaction.getTxnCategories();
                                        }
                                    }
                                    // The stored category is the current transaction's own
                                    // category, and only when the whole history agrees; otherwise
                                    // it is null. The first transaction seen for a key is kept and
                                    // later ones with the same key are skipped.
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
            AppUtils.CalendarHelper.applyFirstDayOfWeek(prefs, cal1);
            AppUtils.CalendarHelper.setEndOfDay(cal1);
            Calendar cal2 = Calendar.getInstance(Locale.US);
            AppUtils.CalendarHelper.applyFirstDayOfWeek(prefs, cal2);

            // The window runs from the start of the day 30 days back to the end of today, so it
            // spans 31 calendar days. If today is the 31st, it starts on the 1st at 00:00.
            cal2.add(Calendar.DAY_OF_MONTH, -30);
            AppUtils.CalendarHelper.setStartOfDay(cal2);

            ArrayList<Transaction> lastMonthOut = repositoryProvider.getInstance(getApplication()).getTransactions(null, Transaction.getAllExpenseTypes(), null, null,
                    cal2.getTime() , cal1.getTime(), false, 0, false, false, false);
            for (Transaction txn : lastMonthOut)
            {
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
                                ArrayList<Transaction> hisTxns = repositoryProvider.getInstance(getApplication()).getTransactions(null, Transaction.getAllExpenseTypes(),
                                        !TextUtils.isEmpty(txn.getPlaceName()) ?  null : txn.getPos(),
                                        !TextUtils.isEmpty(txn.getPlaceName()) ?  txn.getPlaceName() : null,
                                        cal2.getTime() , cal1.getTime(),
                                        true, 0, false, false, false);
                                // The threshold counts raw history rows, duplicates and zero
                                // amounts included, so a stored count can still be below 4.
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

            // The total covers the same 30-day window, not the range this task was built with.
            summaryData.totalSpend = database.getExpenseTotal( cal2.getTime(), cal1.getTime());

            Collections.sort( out , new SortTxnbyDateComparator() );

            summaryData.debitTransactions.clear();
            summaryData.debitTransactions.addAll( tempExpenseTxns );

            summaryData.creditTransactions.clear();
            summaryData.creditTransactions.addAll( tempCreditTxns );

            if(viewMode == 1)
            {
                Calendar previousEndCalendar = Calendar.getInstance(Locale.US);
                AppUtils.CalendarHelper.applyFirstDayOfWeek(prefs, previousEndCalendar);
                // The previous period runs from the start of the week containing the day before
                // startDate to the end of that day. With Monday week starts and a Monday
                // startDate, this is the whole preceding week.
                previousEndCalendar.setTime(startDate);
                previousEndCalendar.add(Calendar.DAY_OF_MONTH, -1);
                AppUtils.CalendarHelper.setEndOfDay(previousEndCalendar);

                Calendar previousStartCalendar = Calendar.getInstance(Locale.US);
                AppUtils.CalendarHelper.applyFirstDayOfWeek(prefs, previousStartCalendar);
                previousStartCalendar.setTime(previousEndCalendar.getTime());
                AppUtils.CalendarHelper.setStartOfWeek(previousStartCalendar);

                ArrayList<Transaction> previousTxns = repositoryProvider.getInstance(getApplication()).getTransactions(null, Transaction.getAllExpenseTypes(), null, null,
                        previousStartCalendar.getTime(), previousEndCalendar.getTime(), false, 0, true, true, false);
                summaryData.creditTransactions2.clear();
                // This list holds expense-type transactions of the previous period, despite its
                // name.
                summaryData.creditTransactions2.addAll( previousTxns );

                accumulateCategorySpends(SummaryActivity.this, summaryData, true);
                accumulateCategorySpends(SummaryActivity.this, summaryData, false);

                //Add transactions to big category breakup
                for(Transaction transaction : summaryData.debitTransactions)
                {
                    if( Transaction.isSpendType(transaction.getTxnType()) )
                    {
                        if(transaction.getTxnType() != 3 && transaction.getTxnType() != 15
                                && !transaction.isNotAnExpense())
                        {
                            String category = transaction.getTxnCategories();
                            Double value;

                            // Transactions with an empty category, or on a non-expense account,
                            // never reach categoryTotals.
                            if( TextUtils.isEmpty(category) || transaction.isNotAnExpense() || !transaction.isExpenseAccount() )
                                continue;

                            // Totals are keyed by the exact category string, case-sensitively,
                            // unlike the merchant keys. Two transactions of 200 and 150 in one
                            // category give 350.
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

            }

            ArrayList<ShortSms> lst = new ArrayList<>();
            Calendar startCal = Calendar.getInstance(Locale.US);
            AppUtils.CalendarHelper.applyFirstDayOfWeek(prefs, startCal);
            startCal.setTime(startDate);

            Calendar endCal = Calendar.getInstance(Locale.US);
            AppUtils.CalendarHelper.applyFirstDayOfWeek(prefs, endCal);
            endCal.setTime(endDate);

            if(viewMode == 1)
            {
                // Bills are read from one day before the range to one day after it. In week mode
                // both ends are then widened to whole weeks, otherwise to whole days.
                startCal.add(Calendar.DAY_OF_MONTH, -1);
                AppUtils.CalendarHelper.setStartOfWeek( startCal );
                endCal.add(Calendar.DAY_OF_MONTH, 1);
                AppUtils.CalendarHelper.setEndOfWeek( endCal );
            }
            else
            {
                startCal.add(Calendar.DAY_OF_MONTH, -1);
                AppUtils.CalendarHelper.setStartOfDay( startCal );
                endCal.add(Calendar.DAY_OF_MONTH, 1);
                AppUtils.CalendarHelper.setEndOfDay( endCal );
            }

            AppLogger.d(TAG, "Getting bills from "+ startCal.getTime() +" to "+ endCal.getTime());
            ArrayList<ShortSms> shortSms = new ArrayList<>(database.getStatements(null, //ACCOUNT
                    null, //BANK
                    startCal.getTime(), endCal.getTime(), true));
            AppLogger.d(TAG, "Read " + shortSms.size() + " Statements from DB ");

            for (ShortSms sms : shortSms)
            {
                //Keep only unpaid statements
                Statement stmt = (Statement) sms;
                // For these statement types, the loaded object's date is replaced by its due date
                // before the unpaid filter runs.
                if( stmt.getStmtType() == 5 ||
                        stmt.getStmtType() == 6 ||
                        stmt.getStmtType() == 7 || stmt.getStmtType() == 17)
                {
                    stmt.setDate( stmt.getDueDate() );
                }

                // Paid statements are dropped, and only unpaid ones reach smsList.
                if( !stmt.isPaid() )
                    lst.add(sms);
            }

            summaryData.smsList.addAll(lst);

            summaryData.offers = database.getOffers( startCal.getTime(), endCal.getTime() );

            return summaryData;
        }
    }


    @Override
    public final void onMerchantResult(MerchantSearch apiRequest, Transaction checkedIntxn, ArrayList<LocalMerchant> results) {
        AppLogger.d(TAG,"onResults");
        AppLogger.d("checkedIn","txn : " + checkedIntxn);
        // A result is applied only when it is unique. Zero results or several leave the
        // transaction untouched.
        if(results != null && results.size() == 1) {
            AppLogger.i(TAG, "Found unique, applying result");
            LocalMerchant firstResult = results.get(0);
            // A first category equal to the "other" string is ignored, unless the result comes
            // from the app's own source.
            if (firstResult.isSourceIsWalnut() || firstResult.categories == null || firstResult.categories.isEmpty()
                    || !firstResult.categories.get(0).equals(getString(R.string.cat_other))) {
                // With null categories nothing is written, but the card tag and both adapters are
                // still updated below.
                if (firstResult.categories != null) {
                    // The current place name must be saved as the alternate name before it is
                    // overwritten.
                    checkedIntxn.setPlaceAlternateName(checkedIntxn.getPlaceName());
                    checkedIntxn.setPlaceName(firstResult.name);
                    checkedIntxn.setTxnTags(firstResult.getTags());
                    checkedIntxn.setPosMerchantPayment(firstResult.isUPITxn);
                    checkedIntxn.setMerchantId(firstResult.merchantId);
                    checkedIntxn.setPlaceId(firstResult.placeID);
                    if (TextUtils.equals(firstResult.expense, "expense"))
                        checkedIntxn.setIsExpense();
                    Boolean isOnline = firstResult.online; //False means its offline
                    // The merchant's coordinates are copied only for merchants not marked online,
                    // and only when the transaction has its own location.
                    if ((isOnline == null || !isOnline) && checkedIntxn.getLocation() != null) {
                        LocalMerchant.Geometry geo = firstResult.geometry;
                        if (geo != null && geo.location != null) {
                            float[] distance = new float[3];
                            Location.distanceBetween(checkedIntxn.getLocation().getLatitude(), checkedIntxn.getLocation().getLongitude(),
                                    geo.location.lat, geo.location.lng, distance);
                            // distance[0] is the distance in meters, so the merchant must lie
                            // within 2 km of the transaction's location.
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
                    // An existing category chosen earlier is kept. Only uncategorised transactions
                    // take the merchant's first category.
                    if (!categories.isEmpty() && checkedIntxn.isNotCategorised()) {
                        checkedIntxn.setTxnCategories(categories.get(0));
                    }
                    database.updateTransaction(checkedIntxn);
                }
                merchantTagCard.setTag(true);
                merchantAdapter.notifyDataSetChanged();
                transactionAdapter.notifyDataSetChanged();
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
        super.onDestroy();
        // The running load is cancelled so it does not keep working after the activity is gone.
        if(loadTask != null) loadTask.cancel(true);
        // This is done after super.onDestroy().
        billingHelper.d(walnutReceiver);
        if(disposables != null) disposables.dispose();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (itemId == R.id.action_settings) {
            try {
                // A failure to resolve the class is only logged, and the menu item still falls
                // through to super.
                Intent intent = new Intent(SummaryActivity.this, Class.forName(d9_2.z));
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
            // grantResults can be empty when the request is interrupted, and that counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationPermGiven = true;
            }
            if (locationPermGiven) {
                com.appsflyer.internal.b_2.c(prefs, "Pref-LocationPermGiven", "YES");
                analytics.logEvent(new AnalyticsEvent.LocationPermissionEvent("YES"));
                Snackbar.make( scrollView, "Thanks, you\'ll get the map view in the next summary", Snackbar.LENGTH_LONG).show();
                updateMap();
            } else {
                // The stored preference separates a plain denial from a permanent one, while
                // analytics records "NO" for both.
                if (b3.b_2.h(SummaryActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    com.appsflyer.internal.b_2.c(prefs, "Pref-LocationPermGiven", "NO");
                } else {
                    com.appsflyer.internal.b_2.c(prefs, "Pref-LocationPermGiven", "NEVER_SHOW_AGAIN");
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
            th.l_2 mapController = mapView.u;
            mapController.c(null, new bh.g_2(mapController));
        }

    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("summaryType", viewMode);
        outState.putLong("summaryStartTime", 0);
        outState.putString("Action", action);
        if(chartColors != null) outState.putIntArray("durationLocation", chartColors);
        if ( mapView != null ) {
            // The map writes its state into outState before that bundle is copied and nested under
            // its own key.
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
            // A non-null bannerHelper is taken to mean the map was already set up, so setup runs
            // only once.
            if ( bannerHelper != null )
                AppLogger.d(TAG, "Maps already initialised, nothing to do");
            else {
                AppLogger.d(TAG, "---------- Setting up Map -----------");
                synchronized (th.e_2.class) {
                    th.e_2.a(this);
                }
                mapView.getMapAsync(mapReadyCallback);
            }
        }
    }

    // Starts loading the summary unless a load is already running
    public final void loadSummary()
    {
        if (loadTask == null) {
            loadTask = new LoadSummaryTask(startCalendar.getTime(), endCalendar.getTime());
            // The thread pool executor lets this load run alongside other AsyncTasks instead of
            // queueing behind them. doInBackground ignores the empty params.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new int[0][]);
        }
    }

}
