/*
 * Robolectric tests that an export asked for from the chart's spends list, or from a tag's spends,
 * reaches the backend outbox as a single mail to the account. setUp completes the install and
 * stores one bank account with one spend dated now. Each test taps through the export dialog, then
 * syncAndReadMail runs the requested sync by hand and returns the mail text. tearDown resets the
 * RxJava plugins so hooks set for these tests don't carry over into others.
 */
package com.evdevio.walnut.app;

import android.accounts.Account;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.appspot.walnut_backend_2014.server.BackendStore;
import com.evdevio.walnut.app.backup.SyncAdapter;
import com.evdevio.walnut.app.db.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.evdevio.walnut.app.SpendFixtures.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: an export asked for on a spends list is handed to the sync, which backs the spends up
 * and then asks the backend to mail the report.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportReportJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        SpendFixtures.synchronousRx();
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        com.evdevio.walnut.app.components.Account account = SpendFixtures.bankAccount(db, "HDFC Bank", "1234");
        // Dated now, so it falls inside the current month that both exports cover.
        SpendFixtures.spend(db, account, 450.0, new Date(), "Big Bazaar", host.app().getString(R.string.category_shopping), "home");
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void anExportFromTheSpendsChartIsMailedAfterTheBackup() throws Exception {
        ChartActivity chart = open(ChartActivity.class, ChartActivity.launchIntent(host.app()));
        chart.findViewById(R.id.reviews_btn).performClick();
        // The chart's button only starts the list screen; that started intent is then opened as a
        // real activity.
        ChartListActivity list = open(ChartListActivity.class, shadowOf(chart).getNextStartedActivity());

        list.findViewById(R.id.backup_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.action_btn).performClick();

        // The mail is sent only after the sync runs, so the dialog's click alone produces no
        // outbox entry.
        String mail = syncAndReadMail();
        Calendar start = Calendar.getInstance();
        // The export starts on the first of the current month; only the date is formatted, so any
        // day in, say, March gives 01-03-yyyy.
        start.set(Calendar.DAY_OF_MONTH, 1);
        assertTrue(mail, mail.contains("start_date: " + new SimpleDateFormat("dd-MM-yyyy").format(start.getTime())));
        assertTrue(mail, mail.contains("\"W_walnutTransactions_pos\":\"Big Bazaar\""));
    }

    @Test
    public void anExportOfATagsSpendsAsksForThatTag() throws Exception {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        // Opens the tag screen over this month, from the first day until now, for the home tag.
        TagTxnListActivity tag = open(TagTxnListActivity.class, TagTxnListActivity.launchIntent(host.app(), "home",
                start.getTimeInMillis(), System.currentTimeMillis(), "", "#home"));

        tag.findViewById(R.id.mail_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_button_okay).performClick();

        String mail = syncAndReadMail();
        assertTrue(mail, mail.contains("tag: home"));
    }

    /** Runs the sync the request asked for, as the sync framework would, and waits for the mail. */
    private String syncAndReadMail() throws Exception {
        // Lets the dialog's posted work run so the sync request is recorded before it is checked.
        ShadowLooper.idleMainLooper();
        String authority = host.app().getPackageName() + ".provider";
        Account sync = new Account("Sync", host.app().getString(R.string.account_type));
        // Robolectric's resolver only records sync requests; nothing runs until onPerformSync is
        // called below.
        assertTrue(ShadowContentResolver.getStatus(sync, authority).syncRequests > 0);
        // Runs the adapter on the test thread with an empty bundle, as the sync framework would
        // for the recorded request.
        new SyncAdapter(host.app(), true).onPerformSync(sync, new Bundle(), authority, null, new SyncResult());
        List<BackendStore.Message> outbox = host.server().getOutbox();
        // The mail can land from another thread after the backup, so the outbox is polled up to
        // 100 times, 50 ms apart (about 5 s), before its size is checked.
        for (int i = 0; i < 100 && outbox.isEmpty(); i++) {
            Thread.sleep(50);
            outbox = host.server().getOutbox();
        }
        ShadowLooper.idleMainLooper();
        // Each export must produce exactly one mail, addressed to the host's account.
        assertEquals(1, outbox.size());
        assertEquals(AppHost.ACCOUNT, outbox.get(0).address);
        return outbox.get(0).text;
    }
}
