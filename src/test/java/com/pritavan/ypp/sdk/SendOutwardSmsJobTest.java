/*
 * Runs the YPP SDK's SendOutwardSMSActivity under Robolectric, started with the extras a partner
 * app passes. phoneWithSim grants permissions, fixes the device's Android ID and sets one active
 * subscription, with id 1, on slot 0, so the SDK can send through that subscription's SmsManager.
 * The tests move the main looper's clock by set amounts and poll with a local waitFor. They then
 * read the SMS that was sent, the server's answer once that SMS arrives, the refusal for a wrong
 * key, and the outcome of a cancelled permission request, each through the activity's result code
 * and result intent.
 */
package com.pritavan.ypp.sdk;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.evdevio.walnut.app.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 36: the YPP SDK's SIM binding, entered by the intent a partner app starts it with. */
@RunWith(RobolectricTestRunner.class)
public class SendOutwardSmsJobTest {

    /**
     * The number the binding is for; the server later receives the SMS from it with +91 in front.
     */
    private static final String MOBILE = "9876543210";

    @Rule
    public AppHost host = new AppHost();

    /**
     * Only the encryption key changes between tests; the reference number is built from the key's
     * length, so the 32-character key gives PRN-32 and the 16-character one gives PRN-16.
     */
    private Intent bindingIntent(String encryptionKey) {
        return new Intent(host.app(), SendOutwardSMSActivity.class)
                .putExtra("key", "WALNUTYPP1")
                .putExtra("simslot", "0")
                .putExtra("PartnerReferenceNumber", "PRN-" + encryptionKey.length())
                .putExtra("mobileNumber", MOBILE)
                .putExtra("encryptionkey", encryptionKey)
                .putExtra("servicename", "walnut-sim-binding")
                .putExtra("showProgressDialog", "false");
    }

    /**
     * Must run before the activity is built; the subscription it adds has id 1, the one whose
     * SmsManager the first test watches.
     */
    private void phoneWithSim() throws Exception {
        host.grantAllPermissions();
        host.smsCapablePhone();
        Settings.Secure.putString(host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        shadowOf(host.app().getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setSimSlotIndex(0).setDisplayName("SIM 1").setCarrierName("Airtel")
                        .buildSubscriptionInfo());
    }

    /**
     * Polls every 10 ms for up to 10 seconds of wall time, running the main looper's due tasks on
     * each round; the assertion fails the test on timeout. The condition is checked before any
     * idling, so one that already holds returns at once.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // This runs only the tasks due now; work posted with a delay needs the clock moved, as
            // the tests do with idleMainLooper and a duration.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void theBindingSmsCarriesTheServersReferenceAndBindsOnceItArrives() throws Exception {
        phoneWithSim();
        // The shadow of subscription 1's SmsManager; its last params are cleared so only a send
        // made in this test can end the wait below.
        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        sms.clearLastSentTextMessageParams();
        Activity activity = Robolectric.buildActivity(SendOutwardSMSActivity.class,
                bindingIntent("0123456789abcdef0123456789abcdef")).setup().get();
        // the SDK waits two seconds for a location fix before it asks the server
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor(() -> sms.getLastSentTextMessageParams() != null);

        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("9220000369", sent.getDestinationAddress());
        // The text must be YPP followed by a space and exactly twelve upper-case hex digits; it is
        // also the assertion's message.
        assertTrue(sent.getText(), sent.getText().matches("YPP [0-9A-F]{12}"));

        // the SMS reaches the server's long code; the SDK asks after the server's interval
        host.server().receiveSms("+91" + MOBILE, sent.getText());
        // Five seconds must cover the server's interval; waitFor afterwards only runs tasks that
        // are already due.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // isFinishing becomes true once the activity has called finish, and its result is set by
        // then.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result must carry the exact SMS text back as referenceData.
        assertEquals(sent.getText(), shadowOf(activity).getResultIntent().getStringExtra("referenceData"));
    }

    @Test
    public void aWrongEncryptionKeyEndsWithTheServersRefusal() throws Exception {
        phoneWithSim();
        // The 16-character key must lead to the server's refusal; no SMS is checked in this case.
        Activity activity = Robolectric.buildActivity(SendOutwardSMSActivity.class,
                bindingIntent("fedcba9876543210")).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The status code must be P002; the error message is the assertion's message, so a failure
        // prints it.
        assertEquals(shadowOf(activity).getResultIntent().getStringExtra("error_msg"), "P002", shadowOf(activity).getResultIntent().getStringExtra("status_code"));
    }

    @Test
    public void aPermissionRequestThatIsCancelledEndsTheBindingAsRefused() throws Exception {
        // Built without phoneWithSim, and the activity must have asked for permissions during
        // setup, since the next line reads that request.
        SendOutwardSMSActivity activity = Robolectric.buildActivity(SendOutwardSMSActivity.class,
                bindingIntent("0123456789abcdef0123456789abcdef")).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // a cancelled or interrupted request comes back with empty results
        activity.onRequestPermissionsResult(activity.permissionRequestCode, asked, new int[0]);
        // The checks come straight after the call, with no looper idling, so finishing and the
        // cancelled result must happen synchronously within onRequestPermissionsResult.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
