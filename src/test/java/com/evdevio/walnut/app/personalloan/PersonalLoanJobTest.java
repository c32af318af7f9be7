/*
 * Checks the personal loan screens, each built from its own intent, against the loan the host's
 * server holds for application "PL-1001": the loan details for tranche "T-1" with its breakup and
 * past-loans link, the repayment schedule, and the passbook with one transaction's details. The
 * CreditScreens helpers poll the screen text until the expected content appears. Amounts are
 * formatted with NumberFormatUtils, so the expectations follow the app's own currency format.
 */
package com.evdevio.walnut.app.personalloan;

import android.app.Activity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.personalloan.loandetailscreen.PlLoanDetailsActivity;
import com.evdevio.walnut.app.personalloan.passbook.ui.PlPassBookActivity;
import com.evdevio.walnut.app.personalloan.pastloanscreen.PlPastLoansActivity;
import com.evdevio.walnut.app.personalloan.repaymentschedulescreen.PlRepaymentScheduleActivity;
import com.evdevio.walnut.app.personalloan.transactiondetails.PlTransactionDetailsActivity;
import com.evdevio.walnut.app.utility.NumberFormatUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.evdevio.walnut.app.CreditScreens.shown;
import static com.evdevio.walnut.app.CreditScreens.waitFor;
import static com.evdevio.walnut.app.CreditScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: the personal loan's screens, each opened by its intent, showing the loan the server holds. */
@RunWith(RobolectricTestRunner.class)
public class PersonalLoanJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
    }

    @Test
    public void theLoanDetailsShowTheRunningTrancheAndLeadToThePastLoans() throws Exception {
        Activity details = Robolectric.buildActivity(PlLoanDetailsActivity.class,
                PlLoanDetailsActivity.IntentFactory.createIntent(host.app(), "PL-1001", "T-1")).setup().get();

        // waitForText returns the screen text once it contains the given text, so the policy
        // number marks the details as loaded.
        String shown = waitForText(details, "POL-778");
        assertTrue(shown, shown.contains("LAN: LAN1001") && shown.contains("16.0% p.a.") && shown.contains("12 months"));
        // The EMI row uses the format with a space, unlike the other rows, so the expectation must
        // use the same formatter.
        assertTrue(shown, shown.contains(NumberFormatUtils.currencyWithSpaceFormat(host.app()).format(4537.0)));
        assertTrue(shown, shown.contains("Key fact statement") && shown.contains("Valid till 01 Jan 2025"));
        // The fee appears only after the breakup is opened.
        assertFalse(shown, shown.contains("Processing fee"));
        // the disbursed amount's breakup opens under its row
        details.findViewById(R.id.llViewBreakup).performClick();
        shown = waitForText(details, "Processing fee");
        // The processing fee is shown as a deduction, formatted from -1180.
        assertTrue(shown, shown.contains(NumberFormatUtils.currencyFormat(host.app()).format(-1180.0)));

        details.findViewById(R.id.rlPastLoans).performClick();
        shown(details);
        Intent pastLoansIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(PlPastLoansActivity.class.getName(), pastLoansIntent.getComponent().getClassName());

        // only the closed tranche is a past loan; it opens as a closed loan
        Activity pastLoans = Robolectric.buildActivity(PlPastLoansActivity.class, pastLoansIntent).setup().get();
        String past = waitForText(pastLoans, "Repaid");
        // Only the closed 20000 tranche counts as a past loan; the running 50000 one must not be
        // listed.
        assertTrue(past, past.contains(NumberFormatUtils.currencyFormat(host.app()).format(20000)));
        assertFalse(past, past.contains(NumberFormatUtils.currencyFormat(host.app()).format(50000)));
        RecyclerView list = pastLoans.findViewById(R.id.rvPastLoans);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent closed = shadowOf(pastLoans).getNextStartedActivity();
        // Opening the past loan passes its own tranche id with isForPastLoan set, so it opens as a
        // closed loan.
        assertEquals("T-0", closed.getStringExtra("PL_TRANCHE_ID"));
        assertTrue(closed.getBooleanExtra("isForPastLoan", false));
    }

    @Test
    public void theRepaymentScheduleListsTheTranchesEmis() throws Exception {
        Intent intent = new Intent(host.app(), PlRepaymentScheduleActivity.class)
                .putExtra("PL_APP_ID", "PL-1001").putExtra("PL_TRANCHE_ID", "T-1");
        Activity activity = Robolectric.buildActivity(PlRepaymentScheduleActivity.class, intent).setup().get();

        String shown = waitForText(activity, "due");
        assertTrue(shown, shown.contains("01 Feb 2024") && shown.contains("01 Mar 2024") && shown.contains("01 Jan 2100"));
        String emi = NumberFormatUtils.currencyFormat(host.app()).format(4537);
        // Paid and due EMIs show the same 4537 amount, told apart by the " · paid" or " · due"
        // suffix.
        assertTrue(shown, shown.contains(emi + " · paid") && shown.contains(emi + " · due"));
    }

    @Test
    public void thePassbookListsTheLoansPaymentsAndOpensOne() throws Exception {
        Activity passbook = Robolectric.buildActivity(PlPassBookActivity.class,
                new Intent(host.app(), PlPassBookActivity.class)).setup().get();

        // Waits for both the account number and a disbursal row, since the screen may be read
        // before all of its content has loaded.
        waitFor(() -> shown(passbook).contains("LAN1001") && shown(passbook).contains("Disbursal"));
        String shown = shown(passbook);
        assertTrue(shown, shown.contains("Loan account no.") && shown.contains("EMI · 01 Mar 2024")
                && shown.contains(NumberFormatUtils.currencyFormat(host.app()).format(48820)));

        RecyclerView list = passbook.findViewById(R.id.rvPassbookList);
        // The first row opens the transaction details screen.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shown(passbook);
        Intent details = shadowOf(passbook).getNextStartedActivity();
        assertEquals(PlTransactionDetailsActivity.class.getName(), details.getComponent().getClassName());

        Activity entry = Robolectric.buildActivity(PlTransactionDetailsActivity.class, details).setup().get();
        String entryShown = waitForText(entry, "UTR778812");
        // The entry must show its UTR, amount, status and the "Paid by" label, while the payer's
        // bank name stays hidden.
        assertTrue(entryShown, entryShown.contains("4,537") && entryShown.contains("success") && entryShown.contains("Paid by"));
        assertFalse(entryShown, entryShown.contains("Sample Bank"));
    }
}
