/*
 * Feeds bank messages through the whole incoming path. receive broadcasts a PDU built by BankSms
 * and then runs the WalnutService start that the receiver queued with NEW_DATA. The tests then
 * read the stored transactions, accounts and statements and the posted notifications. The first
 * test also waits for the server to count a hit on rule pattern 101. The second checks that a
 * repeated message is stored once and that a bill message becomes a statement on a credit account.
 */
package com.evdevio.walnut.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the system delivers a bank SMS; the app stores what it tells and notifies the user. */
@RunWith(RobolectricTestRunner.class)
public class BankSmsJobTest {

    private static final String SPEND = "Rs.1,250.50 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on "
            + "15-03-2024. Avl bal: Rs.45,230.00";

    @Rule
    public AppHost host = new AppHost();

    private WalnutApp mApp;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        mApp = host.app();
    }

    @Test
    public void aCardSpendSmsBecomesATransactionOnItsAccountWithANotification() throws Exception {
        receive("AD-HDFCBK", SPEND, 2024, Calendar.MARCH, 15);

        ArrayList<ShortSms> txns = mApp.getDbHelper().getTransactions(null, null, null, null, null, true);
        assertEquals(1, txns.size());
        Transaction txn = (Transaction) txns.get(0);
        assertEquals(1250.5, txn.getAmount(), 0.001);
        assertEquals("BIG BAZAAR", txn.getPos());
        Account account = mApp.getDbHelper().getAccountById(txn.getAccountId());
        assertEquals("HDFC Bank debit", account.getName());
        assertEquals("1234", account.getPan());
        assertEquals(45230.0, account.getBalanceInfo().getBalance(), 0.001);
        // The title drops the dot after Rs and puts the merchant in title case, so Rs.1,250.50 at
        // BIG BAZAAR becomes Rs1,250.50 at Big Bazaar.
        assertEquals("New Spend : Rs1,250.50 at Big Bazaar", titleOf(notificationFor("New Spend")));
        // This is checked with waitFor rather than a plain assert, until the server from
        // host.server() counts exactly one hit on pattern 101.
        StartedServices.waitFor("the rule hit on the backend", () -> host.server().getRuleHits(101) == 1);
    }

    @Test
    public void aRepeatedSmsIsStoredOnceAndABillSmsBecomesAStatement() throws Exception {
        receive("AD-HDFCBK", SPEND, 2024, Calendar.MARCH, 15);
        // The sender, body and time to the second are the same; the milliseconds differ between
        // the two calls but are lost in the whole-second PDU stamp, so both PDUs are identical.
        receive("AD-HDFCBK", SPEND, 2024, Calendar.MARCH, 15);
        assertEquals(1, mApp.getDbHelper().getTransactions(null, null, null, null, null, true).size());

        receive("AD-HDFCBK", "HDFC Bank Credit Card xx5678 statement: Total due Rs 12,340.00, Min due Rs 617.00, "
                + "due by 05-04-2024.", 2024, Calendar.MARCH, 18);
        ArrayList<ShortSms> bills = mApp.getDbHelper().getStatements(null, null, null, null, false);
        assertEquals(1, bills.size());
        Statement bill = (Statement) bills.get(0);
        assertEquals(12340, bill.getAmount(), 0.001);
        assertEquals("HDFC Bank credit", mApp.getDbHelper().getAccountById(bill.getAccountId()).getName());
        // The bill's notification is matched by its total as it appears somewhere in the
        // notification extras.
        assertTrue(notificationFor("12,340") != null);
    }

    private void receive(String sender, String body, int year, int month, int day) throws Exception {
        Calendar when = Calendar.getInstance();
        // The time is set in the default time zone, while BankSms encodes it in UTC;
        // Calendar.getInstance keeps the current milliseconds, which the PDU drops.
        when.set(year, month, day, 19, 22, 0);
        mApp.sendBroadcast(BankSms.received(sender, body, when.getTimeInMillis()));
        // The broadcast leaves a WalnutService start with NEW_DATA queued, and running that start
        // is what the stored results below depend on.
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));
    }

    private Notification notificationFor(String text) {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // This matches against the string form of the whole extras Bundle, so the text may
            // appear in any extra, title or body; the first match is returned.
            if (n.extras.toString().contains(text)) {
                return n;
            }
        }
        throw new AssertionError("no notification with " + text);
    }

    private static String titleOf(Notification n) {
        return String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).trim();
    }
}
