/*
 * Tests paying a friend by card with an offer. setUp adds a debit card on the backend, verifies
 * the number, runs the user update and a card sync, and settles, so each test starts with the card
 * ending 4242 known to the app. The background helper runs blocking API calls on a worker thread
 * while the driver waits on the test thread. One test follows saved cards, the Offers list, the
 * contact pick, the discount and the payment through to the details screen. The other checks the
 * offer's minimum amount and coupon lookup, and tearDown releases the driver.
 */
package com.evdevio.walnut.app.payments;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstrument;
import com.evdevio.walnut.app.AllPaynimoInstrumentsActivity;
import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.PickContactActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.UPIPaymentDetailsActivity;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.upi.PaymentsDriver;
import com.evdevio.walnut.app.upi.UpiFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: paying a friend by card with an offer from the Offers screen. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentJobTest {

    @Rule
    public AppHost host = new AppHost();

    private PaymentsDriver mDriver;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        // The driver is created before any background call, because background waits through it.
        mDriver = new PaymentsDriver();
        // a debit card the user saved with the card gateway: the backend keeps it
        background(() -> host.app().getPaymentWalnutApiService().payment().instrument().add(new WalnutMPaymentInstrument()
                .setInstrumentUuid("card-1").setPaynimoAliasId("alias-card-1").setCardTokenNumber("token-card-1")
                .setType("card").setSubtype("debit").setBank("Sample Bank").setLast4Digits("4242")
                .setNetwork("VISA").setSendDefault(true)).execute());
        // the number is verified: the full syncs it starts bring the card
        UpiFixture.verifyNumber(host);
        // Settles so the syncs started by verification finish before the user update runs.
        mDriver.settle();
        // the app opens (MainActivity.updateWalnutUserInBackground): payment settings, then cards
        background(() -> host.app().updateWalnutUserNotifications(host.app(), null,
                PreferenceManager.getDefaultSharedPreferences(host.app()).getString("Pref-Device-Uuid", null)));
        // The card sync is started directly and then settled, so the saved card is in the app
        // before either test begins.
        PaymentService.startServiceToSyncCards(host.app(), false);
        mDriver.settle();
    }

    private void background(Callable<?> call) {
        // The flag is an AtomicBoolean so a write on the worker thread is seen by the waiting
        // thread.
        AtomicBoolean done = new AtomicBoolean();
        new Thread(() -> {
            try {
                call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                // Set in finally so the wait ends whether or not the call throws.
                done.set(true);
            }
        }).start();
        mDriver.waitFor(done::get);
    }

    @After
    public void tearDown() {
        mDriver.release();
    }

    @Test
    public void payingAFriendWithAnOfferChargesTheCardTheDiscountedAmount() {
        // Settings, "Saved cards": the card the backend keeps
        Activity saved = Robolectric.buildActivity(AllPaynimoInstrumentsActivity.class,
                AllPaynimoInstrumentsActivity.launchIntent(host.app(), null)).setup().get();
        // Waits until the last four digits show, which means the backend's card has reached the
        // list.
        mDriver.waitFor(() -> AppHost.screenText(saved).contains("4242"));

        // the Offers screen lists the backend's offers; "pay" on one asks whom to pay
        Activity offers = Robolectric.buildActivity(OffersActivity.class).setup().get();
        ListView list = offers.findViewById(R.id.discount_coupon_list);
        // Offers load asynchronously, so the test waits until the adapter has at least one row.
        mDriver.waitFor(() -> list.getAdapter().getCount() > 0);
        assertTrue(AppHost.screenText(offers).contains("Rs 50 off a payment to a friend"));
        // getView builds the first row's view outside the list so its pay button can be clicked
        // directly.
        list.getAdapter().getView(0, null, list).findViewById(R.id.pay_btn).performClick();
        Intent pick = shadowOf(offers).getNextStartedActivityForResult().intent;
        assertEquals(PickContactActivity.class.getName(), pick.getComponent().getClassName());
        // The contact picker is answered with the friend's ContactInfo under "Contact", as the
        // picker would return it.
        shadowOf(offers).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Contact", ravi()));

        // the amount, then the friends' offer: Rs 500 less Rs 50
        Activity prePayment = Robolectric.buildActivity(PrePaymentActivity.class, shadowOf(offers).getNextStartedActivity()).setup().get();
        ViewGroup discounts = prePayment.findViewById(R.id.discounts_list_view);
        mDriver.waitFor(() -> discounts.getChildCount() > 0);
        ((EditText) prePayment.findViewById(R.id.amount)).setText("500");
        prePayment.findViewById(R.id.amount_edit_done).performClick();
        discounts.getChildAt(0).performClick();
        // 500 less the 50 offer gives Rs450; the total is shown without a space after "Rs".
        assertEquals("Rs450", ((TextView) prePayment.findViewById(R.id.payment_total)).getText().toString());
        // The toolbar action starts the payment screen for a result.
        prePayment.findViewById(R.id.toolbar_right_layout).performClick();

        // the card payment: the saved card is charged, the payment is kept as processing
        Activity payment = Robolectric.buildActivity(PaymentActivity.class,
                shadowOf(prePayment).getNextStartedActivityForResult().intent).setup().get();
        String card = AppHost.screenText(payment);
        assertTrue(card, card.contains("Paying Rs450 to Ravi") && card.contains("4242"));
        payment.findViewById(R.id.pay_button).performClick();
        Intent detailsIntent = shadowOf(payment).getNextStartedActivity();
        // The details intent carries the transaction UUID, which is used to read the stored
        // payment from the database.
        PaymentTransaction paid = host.app().getDbHelper().getPaymentTxnsByUUID(detailsIntent.getStringExtra("PaymentTxnUUID"));
        // Right after the click the payment is stored as processing, with the discounted 450 as
        // its pull amount.
        assertEquals(PaymentTransaction.TXN_PROCESSING, paid.getTxnStatus());
        assertEquals(450.0, paid.getPullAmount(), 0.001);
        Activity details = Robolectric.buildActivity(UPIPaymentDetailsActivity.class, detailsIntent).setup().get();
        mDriver.settle();
        String shown = AppHost.screenText(details);
        // The details screen puts each label and its amount on separate lines, hence the newlines
        // in the expected text.
        assertTrue(shown, shown.contains("To Ravi") && shown.contains("You paid\nRs450") && shown.contains("Discount\nRs50"));
    }

    @Test
    public void offersAreCheckedAgainstTheAmountAndCouponsComeFromTheBackend() {
        Activity prePayment = Robolectric.buildActivity(PrePaymentActivity.class,
                PrePaymentActivity.launchIntentForP2PPayment(host.app(), 0.0, new Contact("+919812345678", "Ravi"), null, "OffersActivity")).setup().get();
        ViewGroup discounts = prePayment.findViewById(R.id.discounts_list_view);
        mDriver.waitFor(() -> discounts.getChildCount() > 0);
        EditText amount = prePayment.findViewById(R.id.amount);
        View total = prePayment.findViewById(R.id.payment_amount_container);

        // Rs 80 is below the Rs 100 the friends' offer asks for
        amount.setText("80");
        prePayment.findViewById(R.id.amount_edit_done).performClick();
        discounts.getChildAt(0).performClick();
        // 80 is below the offer's 100 minimum, so the error is set on the amount field and the
        // total stays hidden.
        assertEquals("This offer is for payments above Rs 100.00", amount.getError().toString());
        assertEquals(View.GONE, total.getVisibility());

        // a coupon the backend does not know is refused; a known one is applied at once
        amount.setText("500");
        prePayment.findViewById(R.id.amount_edit_done).performClick();
        prePayment.findViewById(R.id.add_coupon_layout).performClick();
        EditText coupon = prePayment.findViewById(R.id.coupon_text);
        coupon.setText("NOPE");
        // The toast count is taken before the click, so the wait ends on the new toast and not on
        // an older one.
        int toasts = ShadowToast.shownToastCount();
        prePayment.findViewById(R.id.apply_coupon_button).performClick();
        mDriver.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("The coupon NOPE is not valid", ShadowToast.getTextOfLatestToast());
        coupon.setText("WELCOME25");
        prePayment.findViewById(R.id.apply_coupon_button).performClick();
        TextView payable = prePayment.findViewById(R.id.payment_total);
        // WELCOME25 on 500 gives Rs475, i.e. Rs25 off; the total only becomes visible once the
        // coupon is applied.
        mDriver.waitFor(() -> total.getVisibility() == View.VISIBLE);
        assertEquals("Rs475", payable.getText().toString());
    }

    /**
     * Builds the picked contact with the same number and name that the second test passes to
     * Contact.
     */
    private static ContactInfo ravi() {
        ContactInfo ravi = new ContactInfo();
        ravi.phoneNo = "+919812345678";
        ravi.displayName = "Ravi";
        return ravi;
    }
}
