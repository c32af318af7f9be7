/*
 * Shared steps for the UPI tests. insertSim gives the app an SMS-capable phone with one active
 * subscription. register walks UPIRegistrationActivity through the intro, the bank choice and SIM
 * binding. setPin fills the PIN screen, and registeredWithPin chains both and closes the
 * registration screen. SIM binding is completed by hand: the text the app sent through SmsManager
 * is handed to the backend as if it came from NUMBER, and the app then gets the sent-SMS
 * broadcast. verifyNumber separately runs the app's OTP request and validation against the
 * backend, reading the code from the message the backend recorded.
 */
package com.evdevio.walnut.app.upi;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.adapters.UPIAccountProviderAdapter;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * A phone with one SIM whose number (+919876543210) has an account at the backend's "Sample
 * Bank", and the user's way through UPI registration (job 18) that the payment jobs start from.
 */
public final class UpiFixture {

    public static final String NUMBER = "+919876543210";
    /**
     * The UPI ID the tests expect the backend to assign after registration.
     */
    public static final String VPA = "9876543210@sample";

    private UpiFixture() {
    }

    /**
     * Verifies the user's number (the SIM's) at the backend through the app's own OTP calls, as
     * OtpActivity does after setup: payments between people need a verified number.
     */
    public static void verifyNumber(AppHost host) {
        // -1 marks that no callback has come yet, and waitFor ends once a callback has stored any
        // non-negative result.
        AtomicInteger requested = new AtomicInteger(-1);
        // substring(3) drops the first three characters of the thirteen-character number, leaving
        // the ten digits the OTP calls take.
        Otp.requestOTP("Asha", null, NUMBER.substring(3), false, (result, bundle) -> requested.set(result), null);
        waitFor(() -> requested.get() >= 0);
        List<String> sms = host.server().getSmsSentTo(NUMBER);
        // Only the last message sent to the number is read, and its first run of six digits is
        // taken as the code. With no message, get throws; with no match, group throws.
        Matcher code = Pattern.compile("\\d{6}").matcher(sms.get(sms.size() - 1));
        code.find();
        AtomicInteger validated = new AtomicInteger(-1);
        // The device UUID stored in preferences is sent with the validation, or null if none was
        // stored.
        String deviceUuid = PreferenceManager.getDefaultSharedPreferences(host.app()).getString("Pref-Device-Uuid", null);
        Otp.validateOTP(host.app(), deviceUuid, code.group(), "Asha", NUMBER.substring(3),
                (result, bundle) -> validated.set(result), null);
        waitFor(() -> validated.get() >= 0);
        // Only result 0 counts as verified; any other result fails here.
        if (validated.get() != 0) {
            throw new AssertionError("number not verified");
        }
    }

    /**
     * Idles only the main looper. Unlike PaymentsDriver, it starts no services and moves no Rx
     * clock.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void insertSim(AppHost host) {
        // The phone is made SMS-capable first, then given one active subscription with id 1 in
        // slot 0.
        host.smsCapablePhone();
        shadowOf(host.app().getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setSimSlotIndex(0).setDisplayName("SIM 1").setCarrierName("Airtel")
                        .buildSubscriptionInfo());
    }

    /**
     * Registers as the Payments tab's "Send money" does: intro, the bank picked from the list, the
     * SIM-binding SMS (which reaches the backend's number), and the PSP's account linking. Returns
     * the registration screen on its last page.
     */
    public static Activity register(AppHost host, PaymentsDriver driver) {
        // The SIM is set up before the registration activity is created.
        insertSim(host);
        Activity activity = Robolectric.buildActivity(UPIRegistrationActivity.class,
                UPIRegistrationActivity.launchIntent(host.app(), 1)).setup().get();
        driver.settle();
        View action = activity.findViewById(R.id.main_toolbar_actionContainer);
        // The first click leaves the intro page and loads the bank list.
        action.performClick();
        driver.settle();
        clickBank(activity, "Sample Bank");
        // With a bank chosen, the same action moves on to the SIM-binding page.
        action.performClick();
        driver.settle();
        // the default SmsManager lives as long as the test JVM: what an earlier test sent goes
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // This click makes the app send the binding SMS, which the shadow SmsManager records.
        action.performClick();
        driver.settle();
        // This is null if the app sent nothing, and getText on the next line would then throw.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The backend gets the app's text as if it came from NUMBER, which completes the binding
        // on the server side.
        host.server().receiveSms(NUMBER, sms.getText());
        // Stands in for the system's report on the sent SMS, with an initial result code of
        // RESULT_OK.
        host.app().sendOrderedBroadcast(new Intent("UpiSMSSent"), null, null, null, Activity.RESULT_OK, null, null);
        driver.settle();
        // Moving the Rx clock 5 seconds fires timed steps scheduled on the computation scheduler,
        // so the flow reaches its last page.
        driver.advance(5);
        return activity;
    }

    /** Sets the UPI PIN from the last registration page; returns the PIN screen when done. */
    public static Activity setPin(PaymentsDriver driver, Activity registration) {
        registration.findViewById(R.id.set_pin_tv).performClick();
        // The PIN screen is built from the intent the registration screen started, so it carries
        // the same extras.
        Activity pin = Robolectric.buildActivity(SetUPIPinActivity.class,
                shadowOf(registration).getNextStartedActivity()).setup().get();
        driver.settle();
        ((EditText) pin.findViewById(R.id.card_last_6_digits)).setText("123456");
        ((EditText) pin.findViewById(R.id.card_expiry)).setText(
                String.format(Locale.US, "12/%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100));
        // The expiry typed above is December of the year two ahead, written as a two-digit year
        // wrapped by % 100; a current year ending in 98 gives 12/00.
        pin.findViewById(R.id.btn_container).performClick();
        driver.settle();
        return pin;
    }

    /** An install registered for UPI with the PIN set, as the payment jobs need it. */
    public static void registeredWithPin(AppHost host, PaymentsDriver driver) {
        Activity registration = register(host, driver);
        setPin(driver, registration);
        // The registration screen is closed once the PIN is set, and the settle runs what closing
        // it posts.
        registration.finish();
        driver.settle();
    }

    private static void clickBank(Activity activity, String name) {
        clickBank((RecyclerView) activity.findViewById(R.id.upiBankListView), name);
    }

    /** Taps the row of the named bank in a list of UPI banks. */
    static void clickBank(RecyclerView list, String name) {
        // Visits positions one by one, because a row has a view holder only while it is scrolled
        // into view and laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Nothing draws in the test, so an exact 1000 by 2000 pixel measure and layout bind
            // the rows near position i.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Holders of other row types are skipped; only bank rows whose account provider name
            // matches exactly are clicked.
            if (holder instanceof UPIAccountProviderAdapter.BankHolder
                    && name.equals(((UPIAccountProviderAdapter.BankHolder) holder).bank.getAccountProvider())) {
                holder.itemView.performClick();
                return;
            }
        }
        // Every position was checked and none matched the name.
        throw new AssertionError("no bank row " + name);
    }
}
