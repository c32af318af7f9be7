/*
 * Robolectric tests of number verification on OtpActivity, reached from MainActivity after a
 * completed install. In the success test, the fake server's OTP SMS lands both in the device inbox
 * and as a broadcast, and WalnutService is run by hand on the NEW_DATA intent that follows; the
 * owner's details are then expected in default preferences. The failure test sends an unknown
 * referral code, then a wrong OTP, reads each refusal from otp_detect_text and leaves by skip.
 * requestOtp submits the form and waits for an answer.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.services.BankSms;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 2: verifying the phone number with the OTP the backend sends by SMS. */
@RunWith(RobolectricTestRunner.class)
public class OtpJobTest {

    /**
     * Typed without a country code; the server's sent SMS are looked up by "+91" plus this number.
     */
    private static final String NUMBER = "9876543210";

    @Rule
    public AppHost host = new AppHost();

    private final SetupDriver mDriver = new SetupDriver(host, text -> { });

    @Test
    public void theOtpSmsFromTheBackendIsReadAndVerifiesTheNumber() throws Exception {
        host.completedInstall();
        // Installed before the SMS arrives so phone.receive has a device inbox to put the message
        // in.
        DeviceSmsProvider phone = DeviceSmsProvider.install();
        ActivityController<MainActivity> main = host.launch();

        mDriver.inFront(main, OtpActivity.class, otp -> {
            requestOtp(otp, "");
            // The SMS reaches the phone: the inbox holds it and the system broadcasts it.
            String sms = host.server().getSmsSentTo("+91" + NUMBER).get(0);
            long now = System.currentTimeMillis();
            phone.receive("VM-WALNUT", sms, now);
            host.app().sendBroadcast(BankSms.received("VM-WALNUT", sms, now));
            // Robolectric only records service starts, so the test fetches the intent the
            // broadcast led to and runs WalnutService on it itself.
            Intent newData = StartedServices.nextWithAction("walnut.service.NEW_DATA");
            Robolectric.buildService(WalnutService.class, newData).create().startCommand(0, 1);
            // The OTP screen finishing marks that verification completed.
            SetupDriver.waitFor(otp::isFinishing, "the number to be verified");
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host.app());
        assertTrue(sp.getBoolean("Pref-OwnerVerified", false));
        assertEquals("+91" + NUMBER, sp.getString("Pref-Owner-Set-By-OTP", null));
        assertEquals("Asha", sp.getString("Pref-Owner-Name", null));
        assertTrue(sp.getString("Pref-ReferralCode", "").startsWith("W"));
        assertTrue(sp.getBoolean("Pref-VerifyDialogShown", false));
    }

    @Test
    public void aWrongReferralCodeOrOtpIsShownAndLeavesTheNumberUnverified() throws Exception {
        host.completedInstall();
        // The backend has turned on the referral discounts, so the referral code can be entered.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putBoolean("Pref-PaymentDiscountReferralEnabled", true).commit();
        ActivityController<MainActivity> main = host.launch();

        mDriver.inFront(main, OtpActivity.class, otp -> {
            requestOtp(otp, "WNOSUCH");
            // The unknown code is refused before any OTP is sent, so requestOtp's wait ended
            // through the number field being enabled again.
            assertEquals("Invalid referral code", message(otp));
            assertTrue(host.server().getSmsSentTo("+91" + NUMBER).isEmpty());

            requestOtp(otp, "");
            // The OTP is the SMS's first six characters; the next line types whichever of "000000"
            // and "111111" differs, e.g. sent "000000" gives "111111", so it never matches.
            String sent = host.server().getSmsSentTo("+91" + NUMBER).get(0).substring(0, 6);
            ((EditText) otp.findViewById(R.id.otp)).setText(sent.equals("000000") ? "111111" : "000000");
            otp.findViewById(R.id.button).performClick();
            SetupDriver.waitFor(() -> message(otp).equals("Error validating User"), "the OTP to be refused");
            // Skipping leaves unverified, so the flag checked after stays false.
            otp.findViewById(R.id.layout_skip).performClick();
        });

        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app()).getBoolean("Pref-OwnerVerified", false));
    }

    /** The name, the number and a referral code typed in, then the button; waits for the answer. */
    private void requestOtp(OtpActivity otp, String referralCode) {
        ((EditText) otp.findViewById(R.id.name)).setText("Asha");
        ((EditText) otp.findViewById(R.id.number)).setText(NUMBER);
        ((EditText) otp.findViewById(R.id.code)).setText(referralCode);
        otp.findViewById(R.id.button).performClick();
        // Returns on either answer: the number field enabled again after a refusal, or an SMS sent
        // to the number after success.
        SetupDriver.waitFor(() -> otp.findViewById(R.id.number).isEnabled()
                || !host.server().getSmsSentTo("+91" + NUMBER).isEmpty(), "the OTP request");
    }

    private static String message(OtpActivity otp) {
        return ((TextView) otp.findViewById(R.id.otp_detect_text)).getText().toString();
    }
}
