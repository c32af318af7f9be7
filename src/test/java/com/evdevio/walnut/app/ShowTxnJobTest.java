/*
 * Checks the path from a bank SMS to an edited transaction. A received SMS broadcast is run
 * through WalnutService, and the spend notification's content intent opens ShowTxnActivity. The
 * category, tag and note set on that screen must then be stored in the database after back is
 * pressed. Service work runs inline through StartedServices, and the screen runs under
 * Robolectric.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.services.BankSms;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: a spend's notification opens the transaction, where the user sets category, tag and note. */
@RunWith(RobolectricTestRunner.class)
public class ShowTxnJobTest {

    /**
     * JUnit requires a rule to be a public field; AppHost supplies the app that every step uses.
     */
    @Rule
    public AppHost host = new AppHost();

    @Test
    public void tappingTheSpendNotificationOpensItForEditing() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        Calendar when = Calendar.getInstance();
        // set leaves the current time's milliseconds in place, so the receive time is fixed only
        // to the second.
        when.set(2024, Calendar.MARCH, 15, 19, 22, 0);
        app.sendBroadcast(BankSms.received("AD-HDFCBK",
                "Rs.1,250.50 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on 15-03-2024. Avl bal: Rs.45,230.00",
                when.getTimeInMillis()));
        // The broadcast only queues a service start; this test depends on running the queued
        // intent with the new-data action here.
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));

        // The last intent saved in the PendingIntent is taken as the screen the tap opens, and its
        // extras are reused at the end.
        Intent[] tap = shadowOf(spendNotification(app).contentIntent).getSavedIntents();
        Activity screen = Robolectric.buildActivity(ShowTxnActivity.class, tap[tap.length - 1]).setup().get();
        ShadowLooper.idleMainLooper();
        String text = AppHost.screenText(screen);
        // The amount shows with no space after Rs, the place name shows in title case, and the
        // account shows as bank, card type and last four digits in capitals.
        assertTrue(text, text.contains("Big Bazaar") && text.contains("Rs1,250.50") && text.contains("HDFC BANK DEBIT 1234"));

        View root = screen.getWindow().getDecorView();
        // Category choices are found by view tag, and the same key is what the transaction stores
        // as its category.
        root.findViewWithTag("walnut_food").performClick();
        // the chosen category shows, and its icon opens the list of categories again
        assertTrue(AppHost.screenText(screen), AppHost.screenText(screen).contains("Food & Drinks"));
        View chosen = screen.findViewById(R.id.st_selected_iv);
        assertTrue(chosen.isShown());
        chosen.performClick();
        assertTrue(screen.findViewById(R.id.st_category_view_container).isShown());
        ViewGroup tags = screen.findViewById(R.id.st_tag_options);
        // Tags are matched by their shown text, which has a leading #, while the stored tag has
        // none.
        for (int i = 0; i < tags.getChildCount(); i++) {
            if ("#Trip".equals(((TextView) tags.getChildAt(i)).getText().toString())) {
                tags.getChildAt(i).performClick();
            }
        }
        // The note field is opened by tapping its container before text is typed in.
        screen.findViewById(R.id.st_note_container).performClick();
        ((EditText) screen.findViewById(R.id.st_note_et)).setText("groceries for the week");
        // Back press is what saves the edits; the assertions expect RESULT_OK and a ReloadData
        // result action.
        screen.onBackPressed();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("ReloadData", shadowOf(screen).getResultIntent().getAction());
        // The transaction is looked up by the StaTxnId extra of the same intent that opened the
        // screen.
        Transaction txn = app.getDbHelper().getTransaction(tap[tap.length - 1].getLongExtra("StaTxnId", -1));
        assertEquals("walnut_food", txn.getTxnCategories());
        assertEquals("Trip", txn.getTxnTags());
        assertEquals("groceries for the week", txn.getTxnNote());
    }

    private static Notification spendNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // The notification is found by title prefix; String.valueOf turns a missing title into
            // "null", so it is skipped rather than throwing.
            if (String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).startsWith("New Spend")) {
                return n;
            }
        }
        throw new AssertionError("no spend notification");
    }
}
