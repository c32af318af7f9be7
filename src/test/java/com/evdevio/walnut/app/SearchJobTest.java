/*
 * Feeds two SMS through the SMS broadcast and WalnutService, one a card spend and one a promotion
 * that shares a word with it, then searches from the home toolbar. The search screen's pager holds
 * the spend list first and the SMS list second. Each list must show exactly one match, and tapping
 * the spend opens its transaction.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.evdevio.walnut.app.services.BankSms;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the toolbar's search finds a spend by its place and an SMS by its words. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void searchFindsSpendsAndSmsAndOpensTheSpend() throws Exception {
        host.completedInstall();
        // Parsing this card SMS stores a spend whose place is in upper case. The second message
        // has no amount spent and matches only as an SMS.
        receive("AD-HDFCBK", "Rs.1,250.50 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on 15-03-2024. "
                + "Avl bal: Rs.45,230.00", 15);
        receive("AD-BIGBZR", "Big Bazaar weekend sale: flat 30% off on all groceries", 16);

        MainActivity main = (MainActivity) host.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The menu click may start other activities first, so intents are skipped until the search
        // screen's intent is found.
        while (!SearchViewActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        Activity search = Robolectric.buildActivity(SearchViewActivity.class, next).setup().get();
        ((EditText) search.findViewById(R.id.edittext_search)).setText("bazaar");
        ViewPager pages = search.findViewById(R.id.viewpager);
        StickyListHeadersListView spends = (StickyListHeadersListView) pages.getChildAt(0);
        StickyListHeadersListView sms = (StickyListHeadersListView) pages.getChildAt(1);
        // Results fill in later, so the test polls until each list has exactly one row.
        StartedServices.waitFor("search results", () -> spends.getAdapter().getCount() == 1 && sms.getAdapter().getCount() == 1);
        String text = AppHost.screenText(spends);
        // The place is shown in title case followed by a newline, while the stored point of sale
        // keeps the SMS's upper case.
        assertTrue(text, text.contains("Big Bazaar\n") && text.contains("Rs1,250.50"));
        assertTrue(AppHost.screenText(sms).contains("flat 30% off"));

        // Item clicks go to the ListView that the sticky-header view wraps.
        spends.getWrappedList().performItemClick(spends.getListChildAt(0), 0, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(ShowTxnActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("BIG BAZAAR", host.app().getDbHelper().getTransaction(open.getLongExtra("StaTxnId", -1)).getPos());
    }

    private void receive(String sender, String body, int day) throws Exception {
        Calendar when = Calendar.getInstance();
        // Sets a fixed month, the given day and 19:22:00; MILLISECOND keeps the current value,
        // since this set does not clear it.
        when.set(2024, Calendar.MARCH, day, 19, 22, 0);
        host.app().sendBroadcast(BankSms.received(sender, body, when.getTimeInMillis()));
        // Running the started service directly processes the message before the next step.
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));
    }
}
