/*
 * Walks a whole top-up through LOCDrawDownActivity's pager as a user would, then checks the
 * database, the fake server and the home screen. Each page change is followed by LocSupport.settle
 * so that pageText reads the page in view. runStartedServices follows every step that starts
 * services, so the EMI options and the transfer finish before the next tap.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMLineOfCredit;
import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.loc.LocSupport;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22: with Prime approved, a top-up taken from the home card (purpose, amount, tenure,
 * confirm) is disbursed, its EMIs are kept, and the home card shows it with the limit left.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawdownJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aTopUpFromTheHomeCardIsDisbursedWithItsEmis() throws Exception {
        // The same sequence as LocSupport.approvedLine, written out step by step.
        host.completedInstall();
        LocSupport.verifyNumber(host, "9000000001", "Asha");
        host.server().approveLineOfCredit(AppHost.ACCOUNT);
        LocSupport.pushLocUpdate();

        MainActivity main = host.<MainActivity>launch().get();
        // Discards the activity MainActivity starts on launch, so the next started activity is the
        // one the tap opens.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.loan_spends).performClick();
        Intent topUp = shadowOf(main).getNextStartedActivity();
        assertEquals(LOCDrawDownActivity.class.getName(), topUp.getComponent().getClassName());

        LOCDrawDownActivity drawDown = Robolectric.buildActivity(LOCDrawDownActivity.class, topUp).setup().get();
        ViewPager steps = drawDown.findViewById(R.id.view_pager);
        drawDown.findViewById(R.id.goShoppingLayout).performClick();
        ((EditText) drawDown.findViewById(R.id.topUpNameET)).setText("Laptop");
        drawDown.findViewById(R.id.action_container).performClick();
        LocSupport.settle(drawDown);

        ((EditText) drawDown.findViewById(R.id.loc_amount_et)).setText("12000");
        drawDown.findViewById(R.id.loc_check_emi_tv).performClick();
        LocSupport.runStartedServices();
        ((View) LocSupport.withText(steps, " 6 months").getParent()).performClick();
        drawDown.findViewById(R.id.action_container).performClick();
        LocSupport.settle(drawDown);
        String confirm = LocSupport.pageText(steps);
        // The page text is the assert message, so a failure shows what the page held.
        assertTrue(confirm, confirm.contains("Rs12,000") && confirm.contains("Sample Bank ****1234"));

        drawDown.findViewById(R.id.action_container).performClick();
        // The first run performs the transfer. After settling on the next page, the second run
        // handles services that page started.
        LocSupport.runStartedServices();
        LocSupport.settle(drawDown);
        LocSupport.runStartedServices();
        String emis = LocSupport.pageText(steps);
        assertTrue(emis, emis.contains("Transfer successful") && emis.contains("Amount : Rs2,107"));

        List<LoanDrawDown> saved = WalnutApp.getInstance().getDbHelper().getAllDrawDowns();
        assertEquals(1, saved.size());
        assertEquals(LoanDrawDown.STATUS_SUCCESS, saved.get(0).getStatus());
        // A 6-month tenure gives 6 stored EMIs, each Rs2,107 as the page shows.
        assertEquals(6, saved.get(0).getLoanEmiList().size());
        WalnutMLineOfCredit onServer = host.server().getLineOfCredit(AppHost.ACCOUNT);
        // The 12000 top-up leaves 38000 of the line available on the server.
        assertEquals(38000L, (long) onServer.getAvailableAmount());

        // The last tap closes the top-up. The home card then shows the remaining limit, the
        // top-up's name and its EMI.
        drawDown.findViewById(R.id.action_container).performClick();
        assertTrue(drawDown.isFinishing());
        String home = AppHost.screenText(main);
        assertTrue(home, home.contains("Rs38,000") && home.contains("Laptop") && home.contains("Rs2,107"));
    }
}
