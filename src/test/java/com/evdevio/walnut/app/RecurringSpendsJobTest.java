/*
 * A single Robolectric test follows recurring spends through ProfileActivity,
 * RecurringSpendsActivity and AddNewReminderActivity. The seeded spends form two monthly pairs,
 * and the profile's scan runs inline. From the profile's recurring-spends entry, one spend is
 * dismissed as not recurring and the other is confirmed as a reminder. Each screen is opened by
 * hand from the intent the previous one started for a result, and the reminder's result is fed
 * back to the list. Rx is made synchronous in setUp and reset in tearDown.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.pfm.RecurringSpendsActivity;
import com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen.AddNewReminderActivity;
import com.evdevio.walnut.app.prioritysms.views.ProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Calendar;

import static com.evdevio.walnut.app.SpendFixtures.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recurring spends: found by the profile hub, reviewed on their screen, confirmed as a reminder. */
@RunWith(RobolectricTestRunner.class)
public class RecurringSpendsJobTest {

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
    public void aMonthlySpendFoundByTheProfileIsConfirmedAsAReminder() throws Exception {
        Account card = SpendFixtures.bankAccount(mDb, "HDFC", "1234");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        SpendFixtures.spend(mDb, card, 649, lastMonth.getTime(), "NETFLIX", null, null);
        // Same amount a month apart, the pattern expected to show as monthly.
        SpendFixtures.spend(mDb, card, 649, Calendar.getInstance().getTime(), "NETFLIX", null, null);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.DATE, -2);
        // Spotify's latest spend is two days old, older than Netflix's from today, which puts it
        // second in the list where the test clicks it by position.
        SpendFixtures.spend(mDb, card, 799, earlier.getTime(), "SPOTIFY", null, null);
        earlier.add(Calendar.MONTH, -1);
        SpendFixtures.spend(mDb, card, 799, earlier.getTime(), "SPOTIFY", null, null);
        // Set as it is after a verified number, the flag the OTP test checks.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putBoolean("Pref-VerifyDialogShown", true).apply();

        // the profile's scan for recurring spends (an AsyncTask) runs where it starts
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the executor overridden, the scan runs inline on the calling thread, and idling
        // then delivers what it posted.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        profile.findViewById(R.id.profile_recurring_spends).performClick();
        // The profile starts the list for a result; Robolectric only records it, so the test opens
        // the recorded intent itself.
        ShadowActivity.IntentForResult review = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(RecurringSpendsActivity.class.getName(), review.intent.getComponent().getClassName());

        RecurringSpendsActivity spends = open(RecurringSpendsActivity.class, review.intent);
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        // A dialog shows when the list opens and is dismissed first.
        String screen = AppHost.screenText(spends);
        assertTrue(screen, screen.contains("Netflix") && screen.contains("Spotify") && screen.contains("Monthly recurring spend"));

        // "Not recurring" on the older one takes it out of the list and the profile's count.
        ((RecyclerView) spends.findViewById(R.id.recycler_view)).getChildAt(1).findViewById(R.id.not_recurring_spend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppHost.screenText(spends).contains("Spotify"));
        // Only Netflix is left unconfirmed.
        assertEquals(1, mDb.getLatestRecurringUnconfirmedTxnsCount(3));

        spends.findViewById(R.id.recurring_spend).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(spends).getNextStartedActivityForResult();
        // The tap starts AddNewReminderActivity for a result, marked with the "recurringTxn"
        // action.
        assertEquals("recurringTxn", edit.intent.getAction());
        AddNewReminderActivity reminder = open(AddNewReminderActivity.class, edit.intent);
        String reminderScreen = AppHost.screenText(reminder);
        // The reminder is prefilled with the spend's name and amount.
        assertTrue(reminderScreen, reminderScreen.contains("Netflix") && reminderScreen.contains("649"));
        reminder.findViewById(R.id.flDoneButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reminder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reminder).getResultCode());

        // The confirmed spend is a reminder now, with its due statement, and leaves the review list.
        Intent result = shadowOf(reminder).getResultIntent();
        // The result names the reminder account made for the confirmed spend.
        Account reminderAccount = mDb.getAccountById(result.getIntExtra("recurringTxnAccountID", -1), false);
        assertEquals(13, reminderAccount.getType());
        assertEquals(0, reminderAccount.getFlags() & 0x40);
        ArrayList<ShortSms> statements = mDb.getStatements(new int[]{reminderAccount.get_id()}, null, null, null, false);
        // The due statement's amount is the recurring spend's 649.
        assertEquals(649.0, ((Statement) statements.get(0)).getAmount(), 0.001);
        // Handing the result back is what drops Netflix from the list and sets the list's own
        // result to RESULT_OK.
        shadowOf(spends).receiveResult(edit.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertFalse(AppHost.screenText(spends).contains("Netflix"));
        assertEquals(Activity.RESULT_OK, shadowOf(spends).getResultCode());
    }
}
