/*
 * Exercises the accounts screens end to end under Robolectric on a tall screen (h1200dp). Each
 * test seeds the app database through SpendFixtures or DBHelper after AppHost.completedInstall. It
 * then opens activities from the intents the previous screen started, and reads results from
 * screen text, intent extras or the database. setUp installs SpendFixtures.synchronousRx, and
 * tearDown resets RxJavaPlugins so those hooks don't carry into later tests.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evdevio.walnut.app.accounts.AccountLinkUnlinkPopup;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ShortSms;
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

/** Job 6: the accounts and each account's transactions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AccountsJobTest {

    @Rule
    public AppHost host = new AppHost();

    private DBHelper mDb;

    @Before
    public void setUp() throws Exception {
        SpendFixtures.synchronousRx();
        host.completedInstall();
        mDb = host.app().getDbHelper();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void theHomeAccountsCardOpensAnAccountsTransactions() throws Exception {
        Account account = SpendFixtures.bankAccount(mDb, "HDFC Bank", "1234");
        SpendFixtures.spend(mDb, account, 450.0, new Date(), "Big Bazaar", host.app().getString(R.string.category_shopping), null);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        SpendFixtures.spend(mDb, account, 120.0, lastYear.getTime(), "Croma", host.app().getString(R.string.category_shopping), null);

        MainActivity main = host.<MainActivity>launch().get();
        main.findViewById(R.id.allAccounts).performClick();
        AllAccountsActivity all = open(AllAccountsActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(AppHost.screenText(all), AppHost.screenText(all).contains("Rs450 Spent"));

        tapRow(all, "HDFC Bank debit");
        TxnListActivity txns = open(TxnListActivity.class, shadowOf(all).getNextStartedActivity());
        String screen = AppHost.screenText(txns);
        assertTrue(screen, screen.contains("HDFC Bank debit (1234)"));
        assertTrue(screen, screen.contains("Big Bazaar"));
        // the month strip is scrolled to this month's tab, the last of thirteen
        TabLayout months = txns.findViewById(R.id.month_selector_tab_layout);
        View thisMonth = ((ViewGroup) months.getChildAt(0)).getChildAt(months.getSelectedTabPosition());
        assertEquals(12, months.getSelectedTabPosition());
        // The selected tab's right edge, less the strip's scroll offset, must fit within the
        // strip's width, so the tab is on screen.
        assertTrue(thisMonth.getRight() - months.getScrollX() <= months.getWidth());
    }

    @Test
    public void aCreditCardCountsOnlyItsCurrentBillCycle() {
        Account card = mDb.createAccount("HDFC Bank credit", "9876", 3, true, null);
        Calendar today = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToBeginningOfDay(today);
        // the cycle starts today: yesterday's spend belongs to the last bill
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putInt("HDFC Bank credit-9876", today.get(Calendar.DAY_OF_MONTH)).commit();
        SpendFixtures.spend(mDb, card, 1200.0, new Date(), "Amazon", host.app().getString(R.string.category_shopping), null);
        // This spend is one hour (3600000 ms) before the start of today, so it falls in the
        // previous cycle and the card shows Rs1,200, not 2,000.
        SpendFixtures.spend(mDb, card, 800.0, new Date(today.getTimeInMillis() - 3600000L), "Flipkart", host.app().getString(R.string.category_shopping), null);

        AllCreditCardAccountsActivity cards = open(AllCreditCardAccountsActivity.class, AllCreditCardAccountsActivity.launchIntent(host.app()));
        assertTrue(AppHost.screenText(cards), AppHost.screenText(cards).contains("Rs1,200 Spent"));

        tapRow(cards, "HDFC Bank credit");
        Intent txns = shadowOf(cards).getNextStartedActivity();
        // The cycle ends one month after its start, less a day, at the end of that day: a cycle
        // starting on the 10th ends on the next month's 9th. The intent must carry both bounds in
        // milliseconds.
        Calendar end = (Calendar) today.clone();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.DATE, -1);
        Util.DateTimeUtil.setTimeToEndofDay(end);
        assertEquals(today.getTimeInMillis(), txns.getLongExtra("StartPoint", 0));
        assertEquals(end.getTimeInMillis(), txns.getLongExtra("EndPoint", 0));
    }

    @Test
    public void linkingAnAccountJoinsItsSpendsIntoTheOtherAndUnlinkingSplitsThem() {
        Account bank = SpendFixtures.bankAccount(mDb, "HDFC Bank", "1234");
        Account other = SpendFixtures.bankAccount(mDb, "HDFC Bank", "5678");
        SpendFixtures.spend(mDb, bank, 450.0, new Date(), "Big Bazaar", host.app().getString(R.string.category_shopping), null);
        SpendFixtures.spend(mDb, other, 200.0, new Date(), "Cafe Coffee Day", host.app().getString(R.string.category_food), null);
        AllAccountsActivity all = open(AllAccountsActivity.class, AllAccountsActivity.launchIntent(host.app(), null));

        toggleLinkOf(all, bank);
        // After linking, the account's linked list holds the other account, and the reopened list
        // shows the joined total, 450 + 200 = 650.
        assertEquals(other.get_id(), mDb.getLinkedAccounts(bank.get_id()).get(0).get_id());
        all = open(AllAccountsActivity.class, AllAccountsActivity.launchIntent(host.app(), null));
        assertTrue(AppHost.screenText(all), AppHost.screenText(all).contains("Rs650 Spent"));

        // The same toggle unticks the row, which empties the link list and brings the total back
        // to the account's own 450.
        toggleLinkOf(all, bank);
        assertTrue(mDb.getLinkedAccounts(bank.get_id()).isEmpty());
        all = open(AllAccountsActivity.class, AllAccountsActivity.launchIntent(host.app(), null));
        assertTrue(AppHost.screenText(all), AppHost.screenText(all).contains("Rs450 Spent"));
    }

    /** Opens the link popup for the account, ticks (or unticks) the one other account, and saves. */
    private void toggleLinkOf(AllAccountsActivity activity, Account account) {
        new AccountLinkUnlinkPopup(activity, null).show(mDb.getAccountById(account.get_id()), false);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = popup.findViewById(R.id.list);
        // Robolectric builds a ListView's rows only when asked; without populateItems,
        // getChildAt(0) would return null.
        shadowOf(rows).populateItems();
        rows.getChildAt(0).performClick();
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any main-thread work queued by the save before the caller reads the database.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aShopsAccountKeepsTheCategoryPickedForIt() {
        // The category picked for the shop is kept in the account's PAN field, which the last
        // assertion reads back.
        Account shop = mDb.createAccount("Sharma Kirana", "other", 12, true, null);
        KiranaAccountActivity edit = open(KiranaAccountActivity.class,
                new Intent(host.app(), KiranaAccountActivity.class).putExtra("AccountId", (long) shop.get_id()));

        // The row is found by the name the app shows for the category, as given by
        // WalnutApp.getCategoryName.
        String groceries = WalnutApp.getCategoryName(host.app(), host.app().getString(R.string.category_groceries));
        tapRow(edit, edit.findViewById(R.id.category_container), groceries);
        edit.findViewById(R.id.done_btn).performClick();

        assertEquals(groceries, mDb.getAccountById(shop.get_id()).getPan());
    }

    @Test
    public void aBusinessMessageTappedInItsSendersListIsReportedToTheBackend() throws Exception {
        Account sender = mDb.createAccount("AX-AMAZON", "Messages", 9);
        ShortSms sms = new ShortSms("AX-AMAZON", "Your order has shipped", new Date());
        // writeSmsToDb returns the row id that the polling loop below reads again.
        long smsId = mDb.writeSmsToDb(host.app(), sender, sms, false);

        BizMessageActivity biz = open(BizMessageActivity.class, new Intent(host.app(), BizMessageActivity.class));
        tapRow(biz, "AX-AMAZON");
        MessageViewActivity messages = open(MessageViewActivity.class, shadowOf(biz).getNextStartedActivity());
        tapRow(messages, "Your order has shipped");
        // Bit 1 of the SMS flag marks the report. The loop reads it again every 50 ms, idling the
        // main looper each time, for at most 100 rounds (about 5 s) before the final assertion
        // decides.
        for (int i = 0; i < 100 && (mDb.getSmsById(smsId).getSmsFlag() & 1) == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, mDb.getSmsById(smsId).getSmsFlag() & 1);
    }
}
