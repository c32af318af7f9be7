/*
 * Drives the home screen through Robolectric after spendAndBill has written two rows straight into
 * the database: a debit spend of today and a credit card bill due in five days. Each test launches
 * MainActivity and waits for the cards, which fill in after launch. It then either reads the
 * screen as one newline-joined string from AppHost.screenText, or clicks views and drains the main
 * looper so posted work settles. The tests cover the home cards, switching tabs on the bottom bar,
 * the "+" that starts the cash entry, a budget set below the spend, and the status line fed by the
 * scan's progress broadcasts.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.roughike.bottombar.BottomBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the home dashboard and what the tabs of the bottom bar show. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    /**
     * A fresh AppHost per test supplies the app, its database and the launcher used below.
     */
    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theHomeTabShowsSpendsAccountsAndBillsAndTheBarSwitchesTabs() throws Exception {
        spendAndBill();

        MainActivity main = host.<MainActivity>launch().get();
        // The cards fill in after launch, so the test polls until the bill's countdown appears; a
        // due date of today plus five days gives "5d to go".
        SetupDriver.waitFor(() -> AppHost.screenText(main).contains("5d to go"), "the home cards");
        String home = AppHost.screenText(main);
        assertTrue(home, home.contains("Big Bazaar\n"));
        // Each "\n" marks the boundary between neighbouring texts as screenText joins them, so
        // label, number and amount must appear in this order; 1250.0 is shown grouped as
        // "Rs1,250".
        assertTrue(home, home.contains("HDFC Bank debit\n1234\nRs1,250 Spent\n"));
        assertTrue(home, home.contains("HDFC Bank credit card\n9876\n5d to go\nRs5,400.00\n"));

        BottomBar bar = main.findViewById(R.id.bottom_bar);
        bar.getTabWithId(R.id.bb_inbox_layout).performClick();
        // Tab changes are applied through the main looper, so it is drained before the screen is
        // read.
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.screenText(main).contains("unread"));
        assertFalse(AppHost.screenText(main).contains("Big Bazaar"));
        bar.getTabWithId(R.id.bb_payments_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.screenText(main).contains("Send money\nRequest money\n"));

        // The "+" of the home tab adds a cash expense.
        bar.getTabWithId(R.id.bb_home_layout).performClick();
        // The last child of the bar is taken as the "+", so this relies on that button sitting
        // after the tabs.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        // The click only records the start, so the intent is read back from the shadow rather than
        // from a launched activity.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ManualTxnActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("AddCashExpense", add.getAction());
    }

    @Test
    public void spendsOverTheBudgetShowTheirShareAndNothingLeftToSpend() throws Exception {
        spendAndBill();
        MainActivity main = host.<MainActivity>launch().get();
        SetupDriver.waitFor(() -> AppHost.screenText(main).contains("Set budget"), "the spends card");

        main.findViewById(R.id.budget_container_layout).performClick();
        AlertDialog budget = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) budget.findViewById(R.id.edittext)).setText("1,000");
        budget.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        String home = AppHost.screenText(main);
        // 1250 spent against a budget of 1000 is 1250 / 1000 = 125%.
        assertTrue(home, home.contains("125%"));
        // With the spend already 250 above the budget, the amount left shows as Rs0 rather than a
        // negative figure.
        assertEquals("Rs0", ((android.widget.TextView) main.findViewById(R.id.budget_safe_to_spend_value)).getText().toString());
    }

    @Test
    public void theServicesSmsScanProgressShowsInTheStatusLineUntilItFinishes() throws Exception {
        spendAndBill();
        MainActivity main = host.<MainActivity>launch().get();
        SetupDriver.waitFor(() -> AppHost.screenText(main).contains("5d to go"), "the home cards");

        // The service reading the inbox reports "done/total" on the app's broadcast.
        WalnutApp.broadcastProgress(LocalBroadcastManager.getInstance(main), "3/10");
        // The broadcast is delivered on the main looper, so the looper is drained before the
        // status is checked.
        ShadowLooper.idleMainLooper();
        View status = main.findViewById(R.id.status_container);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Analysing 3/10", ((TextView) main.findViewById(R.id.refresh_status_text)).getText().toString());

        // Finishing hides the whole status container, not just its text.
        WalnutApp.broadcastFinish(LocalBroadcastManager.getInstance(main));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, status.getVisibility());
    }

    /** A spend of today on a debit card and a credit card bill due in five days. */
    private void spendAndBill() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        // One timestamp serves both the SMS and the spend, so both land on today.
        long now = System.currentTimeMillis();
        Account debit = db.createAccount("HDFC Bank debit", "1234", 1, true, null);
        Transaction txn = new Transaction("HDFCBK", "Spent Rs 1250 at Big Bazaar", new Date(now));
        // The amount 1250.0 and the place "Big Bazaar" set here are what the home cards above must
        // show.
        txn.setTransaction("1234", 1250.0, new Date(now), "Big Bazaar", 1);
        txn.setAccountId(debit.get_id());
        db.writeTransactionToDb(txn);
        Account card = db.createAccount("HDFC Bank credit card", "9876", 2, true, null);
        Statement bill = new Statement("HDFCBK", "Bill due", new Date(now));
        Calendar due = Calendar.getInstance();
        // Five days ahead of now gives the "5d to go" the tests wait for.
        due.add(Calendar.DATE, 5);
        bill.setStatement("9876", 5400.0, due.getTime(), 1);
        bill.setAccountId(card.get_id());
        db.writeStatementToDb(bill);
    }
}
