package com.evdevio.walnut.app;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Calendar;
import java.util.Date;

import static com.evdevio.walnut.app.SpendFixtures.open;
import static com.evdevio.walnut.app.SpendFixtures.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: spend analytics from the home chart down to one category's and one merchant's spends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AnalyticsJobTest {

    @Rule
    public AppHost host = new AppHost();

    private DBHelper mDb;
    private String mFood, mShopping;

    @Before
    public void setUp() throws Exception {
        SpendFixtures.synchronousRx();
        host.completedInstall();
        mDb = host.app().getDbHelper();
        mFood = host.app().getString(R.string.category_food);
        mShopping = host.app().getString(R.string.category_shopping);
        Account account = SpendFixtures.bankAccount(mDb, "HDFC Bank", "1234");
        SpendFixtures.spend(mDb, account, 450.0, new Date(), "Big Bazaar", mShopping, "home");
        SpendFixtures.spend(mDb, account, 120.0, new Date(), "Cafe Coffee Day", mFood, null);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void theHomeChartOpensTheMonthsCategoryAndMerchantSpends() throws Exception {
        MainActivity main = host.<MainActivity>launch().get();
        main.findViewById(R.id.bar_chart).performClick();
        ChartActivity chart = open(ChartActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("570", ((TextView) chart.findViewById(R.id.amount)).getText().toString());
        chart.findViewById(R.id.reviews_btn).performClick();
        ChartListActivity list = open(ChartListActivity.class, shadowOf(chart).getNextStartedActivity());

        tapRow(list, WalnutApp.getCategoryName(host.app(), mFood));
        CategoryTxnListActivity category = open(CategoryTxnListActivity.class, shadowOf(list).getNextStartedActivity());
        String categoryScreen = AppHost.screenText(category);
        assertTrue(categoryScreen, categoryScreen.contains("Cafe Coffee Day"));
        assertTrue(categoryScreen, !categoryScreen.contains("Big Bazaar"));

        tapRow(list, "Merchants");
        tapRow(list, list.getWindow().getDecorView().findViewWithTag("Merchants"), "Big Bazaar");
        MerchantTxnListActivity merchant = open(MerchantTxnListActivity.class, shadowOf(list).getNextStartedActivity());
        String merchantScreen = AppHost.screenText(merchant);
        assertTrue(merchantScreen, merchantScreen.contains("Rs450"));
        assertTrue(merchantScreen, !merchantScreen.contains("Cafe Coffee Day"));
    }

    @Test
    public void aCategoryPickedInTheChartFilterNarrowsTheChartAndItsList() {
        ChartActivity chart = open(ChartActivity.class, ChartActivity.launchIntent(host.app()));
        chart.findViewById(R.id.filter_btn).performClick();
        ShadowLooper.idleMainLooper();
        tapRow(chart, chart.findViewById(R.id.category_container), WalnutApp.getCategoryName(host.app(), mFood));
        chart.findViewById(R.id.apply).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("120", ((TextView) chart.findViewById(R.id.amount)).getText().toString());

        chart.findViewById(R.id.reviews_btn).performClick();
        ChartListActivity list = open(ChartListActivity.class, shadowOf(chart).getNextStartedActivity());
        String screen = AppHost.screenText(list);
        assertTrue(screen, screen.contains("Cafe Coffee Day"));
        assertTrue(screen, !screen.contains("Big Bazaar"));
    }

    @Test
    public void aBudgetSetOnTheSpendsListIsKeptAndMeasuredAgainstTheMonth() {
        ChartActivity chart = open(ChartActivity.class, ChartActivity.launchIntent(host.app()));
        chart.findViewById(R.id.reviews_btn).performClick();
        ChartListActivity list = open(ChartListActivity.class, shadowOf(chart).getNextStartedActivity());

        list.findViewById(R.id.set_budget).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value_text)).setText("10000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(10000, android.preference.PreferenceManager.getDefaultSharedPreferences(host.app()).getInt("Pref-Credit-Limit", 0));
        String screen = AppHost.screenText(list);
        assertTrue(screen, screen.contains("You have spent 6% of your Rs10,000 budget"));
    }

    @Test
    public void totalsCountThePeriodsExpensesByCategoryMerchantAndTag() {
        Calendar start = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToBeginningOfMonth(start);
        Calendar end = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToEndOfMonth(end);
        Calendar lastMonth = (Calendar) start.clone();
        lastMonth.add(Calendar.DATE, -1);
        Account account = mDb.getAccountById(1);
        SpendFixtures.spend(mDb, account, 300.0, lastMonth.getTime(), "Cafe Coffee Day", mFood, "home");
        Transaction deleted = SpendFixtures.spend(mDb, account, 999.0, new Date(), "Big Bazaar", mShopping, "home");
        mDb.deleteTransaction(deleted.get_id());
        Account wallet = mDb.createAccount("Paytm wallet", "9999", 9, false, null);
        SpendFixtures.spend(mDb, wallet, 5000.0, new Date(), "Big Bazaar", mShopping, "home");

        assertEquals(570.0, mDb.getTransactionsTotal(null, null, start.getTime(), end.getTime()), 0.001);
        assertEquals(120.0, mDb.getTransactionsTotal(null, null, start.getTime(), end.getTime(), mFood, null, null, 0), 0.001);
        assertEquals(450.0, mDb.getTransactionsTotal(null, null, start.getTime(), end.getTime(), null, "big bazaar", null, 0), 0.001);
        assertEquals(450.0, mDb.getTransactionsTotal(null, null, start.getTime(), end.getTime(), null, null, "home", 0), 0.001);

        mDb.addTag("home");
        TagsListActivity tags = open(TagsListActivity.class, TagsListActivity.launchIntent(host.app(), start.getTimeInMillis(), end.getTimeInMillis()));
        // the wallet is no expense account: its spend counts in the tag's transactions, not its total
        assertTrue(AppHost.screenText(tags), AppHost.screenText(tags).contains("home\nTransactions : 2\nRs450"));
    }

    @Test
    public void aPastThirtyDayMonthsDailySpendIsItsTotalOverThirtyDays() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putInt("Pref-Credit-Limit", 10000).commit();
        Calendar start = Calendar.getInstance();
        start.set(2025, Calendar.NOVEMBER, 15);
        SpendFixtures.spend(mDb, mDb.getAccountById(1), 3000.0, start.getTime(), "Big Bazaar", mShopping, null);
        Util.DateTimeUtil.setTimeToBeginningOfMonth(start);
        Calendar end = (Calendar) start.clone();
        Util.DateTimeUtil.setTimeToEndOfMonth(end);

        ChartListActivity list = open(ChartListActivity.class, ChartListActivity.launchIntent(host.app(), -1,
                start.getTimeInMillis(), end.getTimeInMillis(), null, null, null, null, null));
        assertEquals("Rs100", ((TextView) list.findViewById(R.id.spent_daily_amount)).getText().toString());
    }

    @Test
    public void openingARowsCategoryPickerKeepsAllItsCategories() {
        Calendar start = Calendar.getInstance();
        start.set(2025, Calendar.NOVEMBER, 15);
        Transaction both = SpendFixtures.spend(mDb, mDb.getAccountById(1), 300.0, start.getTime(), "Dmart", mFood + "," + mShopping, null);
        String categories = mDb.getTransaction(both.get_id()).getTxnCategories();
        Util.DateTimeUtil.setTimeToBeginningOfMonth(start);
        Calendar end = (Calendar) start.clone();
        Util.DateTimeUtil.setTimeToEndOfMonth(end);

        ChartListActivity list = open(ChartListActivity.class, ChartListActivity.launchIntent(host.app(), -1,
                start.getTimeInMillis(), end.getTimeInMillis(), null, null, null, null, null));
        list.findViewById(R.id.row_txn_recycle_cat_img).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(categories, mDb.getTransaction(both.get_id()).getTxnCategories());
    }

    @Test
    public void theTagsListOpenedWithoutARangeCountsFromTheFirstSpend() {
        mDb.addTag("home");
        TagsListActivity tags = open(TagsListActivity.class, TagsListActivity.launchIntent(host.app(), 0, -1));
        assertTrue(AppHost.screenText(tags), AppHost.screenText(tags).contains("home\nTransaction : 1\nRs450"));

        // the tag's spends keep that range when a filter is applied and reset
        tapRow(tags, "home");
        TagTxnListActivity tag = open(TagTxnListActivity.class, shadowOf(tags).getNextStartedActivity());
        tag.findViewById(R.id.apply).performClick();
        tag.findViewById(R.id.reset).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.screenText(tag), AppHost.screenText(tag).contains("Big Bazaar"));
    }

    @Test
    public void sevenDigitsPastedIntoAnEmptyBudgetAreRefused() {
        ChartActivity chart = open(ChartActivity.class, ChartActivity.launchIntent(host.app()));
        chart.findViewById(R.id.reviews_btn).performClick();
        ChartListActivity list = open(ChartListActivity.class, shadowOf(chart).getNextStartedActivity());

        list.findViewById(R.id.set_budget).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText value = dialog.findViewById(R.id.value_text);
        value.setText("1234567");
        assertEquals("", value.getText().toString());
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }
}
