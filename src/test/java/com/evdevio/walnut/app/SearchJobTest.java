package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.evdevio.walnut.app.components.ShortSms;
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
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void searchFindsASpendByPlace() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        host.completedInstall();
        WalnutApp app = host.app();
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MARCH, 15, 19, 22, 0);
        app.sendBroadcast(BankSms.received("AD-HDFCBK",
                "Rs.1,250.50 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on 15-03-2024. Avl bal: Rs.45,230.00",
                when.getTimeInMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));

        MainActivity main = (MainActivity) host.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && !SearchViewActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        System.out.println("NEXT " + next);
        Activity search = Robolectric.buildActivity(SearchViewActivity.class, next).setup().get();
        ((EditText) search.findViewById(R.id.edittext_search)).setText("bazaar");
        StickyListHeadersListView spends = (StickyListHeadersListView) ((android.support.v4.view.ViewPager) search.findViewById(R.id.viewpager)).getChildAt(0);
        StartedServices.waitFor("results", () -> spends.getAdapter().getCount() > 0);
        System.out.println("SCREEN\n" + AppHost.screenText(search));
        spends.getWrappedList().performItemClick(spends.getListChildAt(0), 0, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        System.out.println("OPEN " + open + " " + open.getExtras());
    }
}
