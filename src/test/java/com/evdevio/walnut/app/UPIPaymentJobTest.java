package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.payments.PaymentHistoryActivity;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.upi.PaymentsDriver;
import com.evdevio.walnut.app.upi.UpiFixture;
import com.garvanix.upisdk.PNBPaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: sending money to a UPI ID from the Payments tab, and the payment history. */
@RunWith(RobolectricTestRunner.class)
public class UPIPaymentJobTest {

    @Rule
    public AppHost host = new AppHost();

    private PaymentsDriver mDriver;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        mDriver = new PaymentsDriver();
    }

    /** The user's number is verified and UPI registered with its PIN set (job 18). */
    private void registered() {
        UpiFixture.verifyNumber(host);
        UpiFixture.registeredWithPin(host, mDriver);
    }

    @After
    public void tearDown() {
        mDriver.release();
    }

    @Test
    public void sendingMoneyToAUpiIdPaysAndShowsThePaymentInTheHistory() throws Exception {
        registered();
        // Payments tab, "Send money": a UPI ID the user types is checked with the PSP
        Activity pick = Robolectric.buildActivity(PickUPIInstrumentActivity.class,
                PickUPIInstrumentActivity.launchIntentForSendMoney(host.app())).setup().get();
        mDriver.settle();
        pick.findViewById(R.id.ll_add_upi_address).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.vpa)).setText("ravi.kumar@sample");
        dialog.findViewById(R.id.validate_vpa).performClick();
        mDriver.settle();
        assertEquals("Ravi Kumar", ((TextView) dialog.findViewById(R.id.bank_name)).getText().toString());
        dialog.findViewById(R.id.validate_vpa).performClick();
        mDriver.settle();
        Intent prePayment = shadowOf(pick).getNextStartedActivity();
        assertEquals(UPIPrePaymentActivity.class.getName(), prePayment.getComponent().getClassName());

        // the amount, then pay: the PIN block comes from the UPI library, the PSP takes the payment
        Activity pay = Robolectric.buildActivity(UPIPrePaymentActivity.class, prePayment).setup().get();
        mDriver.settle();
        ((EditText) pay.findViewById(R.id.amount)).setText("250");
        pay.findViewById(R.id.upi_bottom_action_btn).performClick();
        mDriver.settle();
        Intent detailsIntent = shadowOf(pay).getNextStartedActivity();
        assertEquals(UPIPaymentDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        Activity details = Robolectric.buildActivity(UPIPaymentDetailsActivity.class, detailsIntent).setup().get();
        mDriver.settle();
        String shown = AppHost.screenText(details);
        assertTrue(shown, shown.contains("To Ravi Kumar") && shown.contains("Rs250") && shown.contains("Payment successful"));
        // the bank's payer approval reference is kept as the payer's
        PaymentTransaction paid = host.app().getDbHelper().getPaymentTxnsByUUID(detailsIntent.getStringExtra("PaymentTxnUUID"));
        Method bankRef = Class.forName("com.appspot.walnut_backend_2014.server.UpiBankServer").getDeclaredMethod("digits", String.class, int.class);
        bankRef.setAccessible(true);
        assertEquals(bankRef.invoke(null, paid.getUPISeqNo() + "|payer", 6), paid.getUPIPayerARN());

        // the payment history (Payments tab, "All transactions")
        Activity history = Robolectric.buildActivity(PaymentHistoryActivity.class,
                PaymentHistoryActivity.launchIntent(host.app())).setup().get();
        mDriver.settle();
        String listed = AppHost.screenText(history);
        assertTrue(listed, listed.contains("To Ravi Kumar") && listed.contains("Rs250.00"));

        // opened where the payment is not stored, as after a full fetch wiped it: it is fetched and shown
        host.app().getDbHelper().deleteAllPaymentTransactions();
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putLong("paymentTxnTime", 0).apply();
        Activity fetched = Robolectric.buildActivity(UPIPaymentDetailsActivity.class, detailsIntent).setup().get();
        // help tapped while it is still being fetched has nothing to report yet
        fetched.findViewById(R.id.APTDetailsTitleHelp).performClick();
        assertNull(shadowOf(fetched).getNextStartedActivity());
        mDriver.settle();
        assertTrue(AppHost.screenText(fetched).contains("To Ravi Kumar"));
    }

    @Test
    public void theUpiIdAndAmountAreCheckedAndABankDeclineIsShownAndReported() {
        registered();
        Activity pick = Robolectric.buildActivity(PickUPIInstrumentActivity.class,
                PickUPIInstrumentActivity.launchIntentForSendMoney(host.app())).setup().get();
        mDriver.settle();
        pick.findViewById(R.id.ll_add_upi_address).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // a UPI ID typed without its handle gets the app's handle
        ((EditText) dialog.findViewById(R.id.vpa)).setText("ravi");
        dialog.findViewById(R.id.validate_vpa).performClick();
        mDriver.settle();
        dialog.findViewById(R.id.validate_vpa).performClick();
        mDriver.settle();
        Activity pay = Robolectric.buildActivity(UPIPrePaymentActivity.class, shadowOf(pick).getNextStartedActivity()).setup().get();
        mDriver.settle();
        assertTrue(AppHost.screenText(pay).contains("ravi@sample"));

        // more than the UPI limit the backend set is refused before anything is sent
        EditText amount = pay.findViewById(R.id.amount);
        amount.setText("200000");
        pay.findViewById(R.id.upi_bottom_action_btn).performClick();
        mDriver.settle();
        assertEquals("Amount cannot be greater than ₹100000", amount.getError().toString());
        assertNull(shadowOf(pay).getNextStartedActivity());

        // more than the account holds: the bank declines, the user sees why, the error is reported
        mDriver.advance(2);
        amount.setText("30000");
        pay.findViewById(R.id.upi_bottom_action_btn).performClick();
        mDriver.settle();
        Activity details = Robolectric.buildActivity(UPIPaymentDetailsActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
        mDriver.settle();
        String shown = AppHost.screenText(details);
        assertTrue(shown, shown.contains("Payment failed")
                && shown.contains("Your bank account does not have enough balance for this payment. (Z9)"));
        assertTrue(host.app().getDbHelper().getModifiedApiErrors().isEmpty());
        assertTrue(host.server().getReported(AppHost.ACCOUNT).toString().contains("\"err_code\":\"Z9\""));
    }

    @Test
    public void aUpiPayLinkFromAnotherAppOpensThePaymentFilledIn() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?pa=corner.shop@sample&pn=Corner%20Shop&am=120.50&tn=Tea"));
        ResolveInfo handler = host.app().getPackageManager().resolveActivity(link, 0);
        assertEquals(PNBPaymentActivity.class.getName(), handler.activityInfo.name);
        Activity request = Robolectric.buildActivity(PNBPaymentActivity.class, link).setup().get();
        String shown = AppHost.screenText(request);
        assertTrue(shown, shown.contains("Corner Shop") && shown.contains("corner.shop@sample") && shown.contains("120.5"));

        request.findViewById(R.id.APPPayToCollectLL).performClick();
        Intent pay = shadowOf(request).getNextStartedActivityForResult().intent;
        assertEquals(UPIPrePaymentActivity.class.getName(),
                host.app().getPackageManager().resolveActivity(pay, 0).activityInfo.name);
        assertEquals(120.5, pay.getDoubleExtra("Amount", 0), 0.001);
    }

    @Test
    public void payingACollectRequestNoLongerStoredClosesTheScreen() {
        registered();
        Activity pay = Robolectric.buildActivity(UPIPrePaymentActivity.class,
                UPIPrePaymentActivity.launchIntentForCollectPay(host.app(), "gone-request", "Notification")).setup().get();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void aCollectRequestIsStoredOnceThroughARotationAndANewIntentShowsItsOwnPayment() {
        registered();
        ActivityController<UPIPaymentDetailsActivity> shop = Robolectric.buildActivity(UPIPaymentDetailsActivity.class,
                rejectIntent("pa=corner.shop@sample&pn=Corner%20Shop&am=120.50")).setup().recreate();
        assertEquals(1, host.app().getDbHelper().getAllPaymentTxnsSorted(null, null, false).size());

        // a notification for another payment reaches the screen already on top
        UPIPaymentDetailsActivity stall = Robolectric.buildActivity(UPIPaymentDetailsActivity.class,
                rejectIntent("pa=tea.stall@sample&pn=Tea%20Stall&am=40")).setup().get();
        shop.newIntent(UPIPaymentDetailsActivity.launchIntent(host.app(), stall.mPaymentTxnUUID));
        String shown = AppHost.screenText(shop.get());
        assertTrue(shown, shown.contains("Tea Stall"));
    }

    /** A collect request from a UPI pay link, sent on to the payment screen to be rejected. */
    private Intent rejectIntent(String query) {
        Activity request = Robolectric.buildActivity(PNBPaymentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?" + query))).setup().get();
        request.findViewById(R.id.APPRejectCollectLL).performClick();
        return shadowOf(request).getNextStartedActivityForResult().intent.setClass(host.app(), UPIPaymentDetailsActivity.class);
    }

    @Test
    public void aUpiPayLinkKeepsItsPaymentWhenTheScreenIsRecreated() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?pa=corner.shop@sample&pn=Corner%20Shop&am=120.50&tn=Tea"));
        Activity request = Robolectric.buildActivity(PNBPaymentActivity.class, link).setup().recreate().get();
        String shown = AppHost.screenText(request);
        assertTrue(shown, shown.contains("Corner Shop") && shown.contains("corner.shop@sample") && shown.contains("120.5"));
    }
}
