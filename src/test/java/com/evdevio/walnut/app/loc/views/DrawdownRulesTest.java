/*
 * Checks the amount rules and the retry of an unconfirmed transfer in LOCDrawDownActivity.
 * openAmountStep sets up an approved line and opens the top-up for the stored application. It then
 * picks the trip purpose, names the top-up and moves the pager to the amount page. Both tests work
 * on mTopUp and mSteps, which it assigns.
 */
package com.evdevio.walnut.app.loc.views;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.loc.LocSupport;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 22's rules: the amount a top-up may take, and a transfer the backend did not confirm. */
@RunWith(RobolectricTestRunner.class)
public class DrawdownRulesTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Set by openAmountStep, and null until it runs.
     */
    private LOCDrawDownActivity mTopUp;
    private ViewPager mSteps;

    @Test
    public void anAmountOutsideTheLimitsIsRefused() throws Exception {
        openAmountStep();
        EditText amount = mTopUp.findViewById(R.id.loc_amount_et);
        amount.setText("500");
        mTopUp.findViewById(R.id.loc_check_emi_tv).performClick();
        // 500 is below the minimum, so the EMI check puts an error on the field.
        assertEquals("Amount can't be lesser than 1000", amount.getError().toString());

        amount.setText("5000");
        // 60000 is refused as it is set, and the field keeps 5000. The limit applies while text is
        // entered, without the check button.
        amount.setText("60000");
        assertEquals("5000", amount.getText().toString());
    }

    @Test
    public void aTransferTheBackendDidNotConfirmIsSentAgain() throws Exception {
        openAmountStep();
        ((EditText) mTopUp.findViewById(R.id.loc_amount_et)).setText("12000");
        mTopUp.findViewById(R.id.loc_check_emi_tv).performClick();
        LocSupport.runStartedServices();
        ((View) LocSupport.withText(mSteps, " 3 months").getParent()).performClick();
        mTopUp.findViewById(R.id.action_container).performClick();
        LocSupport.settle(mTopUp);

        // With the server down, the transfer fails on the confirm page, shows its message and
        // stores no drawdown.
        host.setServerUp(false);
        mTopUp.findViewById(R.id.action_container).performClick();
        LocSupport.runStartedServices();
        String failed = LocSupport.pageText(mSteps);
        assertTrue(failed, failed.contains("Transfer could not be confirmed. Try fresh withdrawal after sometime."));
        assertTrue(WalnutApp.getInstance().getDbHelper().getAllDrawDowns().isEmpty());

        host.setServerUp(true);
        // The line is approved again before the retry, and tapping the same button sends the
        // transfer anew.
        host.server().approveLineOfCredit(AppHost.ACCOUNT);
        mTopUp.findViewById(R.id.action_container).performClick();
        LocSupport.runStartedServices();
        LocSupport.settle(mTopUp);
        // The pager ends on page index 3, and the one stored drawdown is the successful 12000 one.
        assertEquals(3, mSteps.getCurrentItem());
        LoanDrawDown sent = WalnutApp.getInstance().getDbHelper().getAllDrawDowns().get(0);
        assertEquals(LoanDrawDown.STATUS_SUCCESS, sent.getStatus());
        assertEquals(12000L, sent.getAmount());
    }

    private void openAmountStep() throws Exception {
        LocSupport.approvedLine(host);
        LoanApplication line = WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();
        mTopUp = Robolectric.buildActivity(LOCDrawDownActivity.class,
                LOCDrawDownActivity.launchIntent(host.app(), line.getUUID())).setup().get();
        mSteps = mTopUp.findViewById(R.id.view_pager);
        mTopUp.findViewById(R.id.goOnTripLayout).performClick();
        ((EditText) mTopUp.findViewById(R.id.topUpNameET)).setText("Goa");
        mTopUp.findViewById(R.id.action_container).performClick();
        LocSupport.settle(mTopUp);
    }
}
