/*
 * Drives the fixed-deposit screens under Robolectric on a completed install. Each test opens a
 * landing activity by its intent, waits for its text, and clicks the landing's action. It then
 * reads what was started or shown from Robolectric's shadows. The first two tests follow the click
 * to the partner SDK's activity, started for a result with a deep-link route in its extras; the
 * first then builds that activity on Wi-Fi to see the route. The third test denies SMS access and
 * takes the server down, so the click shows the day-zero permission sheet, whose button requests
 * the two SMS permissions.
 */
package com.evdevio.walnut.app.upswingfdui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.fragment.app.FragmentActivity;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.personalloan.dayzeropermission.DayZeroPermissionFragment;
import com.evdevio.walnut.app.upswingfdui.featurelanding.FdFeatureLandingActivity;
import com.evdevio.walnut.app.upswingfdui.featurelanding.FdFeatureLandingState;
import com.evdevio.walnut.app.upswingfdui.intermediatelanding.UpswingFdIntermediateLandingActivity;
import com.evdevio.walnut.app.ComposeScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;

import one.upswing.sdk.ui.UpswingActivity;

import static com.evdevio.walnut.app.CreditScreens.shown;
import static com.evdevio.walnut.app.CreditScreens.waitFor;
import static com.evdevio.walnut.app.CreditScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: fixed deposits, from the landing screen (opened by its intent) to where the partner SDK takes over. */
@RunWith(RobolectricTestRunner.class)
public class UpswingFdJobTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test gets its own
     * host; the tests reach the application, its server switch and its permissions through it.
     */
    @Rule
    public AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every screen opens on a completed install; whatever a test
        // changes later, such as denied permissions or a server taken down, is set on top of this.
        host.completedInstall();
    }

    @Test
    public void theLandingShowsTheOfferAndOpensThePartnerAtTheDepositBeingBooked() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before any text is read or any button is clicked.
        Activity landing = Robolectric.buildActivity(FdFeatureLandingActivity.class,
                new Intent(host.app(), FdFeatureLandingActivity.class)).setup().get();
        String shown = waitForText(landing, "Withdraw any time");
        // The screen text returned by the wait is also the assertion's message, so a failure
        // prints what was actually on screen.
        assertTrue(shown, shown.contains("Earn up to 8% a year") && shown.contains("Fixed deposits"));
        // the user's deposits and the journey's status, loaded by the FD journey behind the screen
        waitFor(() -> ((FdFeatureLandingState) ((FdFeatureLandingActivity) landing).getViewModel().getState()).getUpswingState() != null
                && ((FdFeatureLandingState) ((FdFeatureLandingActivity) landing).getViewModel().getState()).getUpswingState().getSdkStatus() != null);

        // The shadow is taken once and reused: peekNextStartedActivityForResult leaves the
        // recorded start in place for the wait, and getNextStartedActivityForResult then takes it
        // off the queue.
        ShadowActivity shadow = shadowOf(landing);
        // performClick goes through the view's click listener, as a tap would.
        landing.findViewById(R.id.tvActivateButton).performClick();
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent partner = shadow.getNextStartedActivityForResult().intent;
        assertEquals(UpswingActivity.class.getName(), partner.getComponent().getClassName());
        // The partner must be told to start from a deep link, and the route must name the
        // dashboard's PENDING tab with source DEEPLINK, exactly as written.
        assertTrue(partner.getBooleanExtra("start_upswing_act_via_deep_link", false));
        assertEquals("app/home#dashboard?activeTab=PENDING&source=DEEPLINK", partner.getStringExtra("deep_link_web_route"));

        // the partner SDK's screen, on a phone with Wi-Fi, opens the page it was asked for
        ConnectivityManager connectivity = host.app().getSystemService(ConnectivityManager.class);
        // The Wi-Fi capabilities are set on the active network before the SDK activity is built
        // below, so the network is already in place when that activity starts.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The very intent the landing started is reused, so the SDK activity receives the extras
        // the landing put in.
        Activity sdk = Robolectric.buildActivity(UpswingActivity.class, partner).setup().get();
        // The route from the landing's extra must appear verbatim in the SDK screen's text, after
        // the fixed label.
        assertTrue(shown(sdk), shown(sdk).contains("Upswing: webview app/home#dashboard?activeTab=PENDING&source=DEEPLINK"));
    }

    @Test
    public void theLandingWithDepositsShowsThemAndFinishesTheOneBeingBooked() throws Exception {
        // The intermediate landing's text and taps go through ComposeScreen rather than view ids.
        Activity landing = Robolectric.buildActivity(UpswingFdIntermediateLandingActivity.class,
                new Intent(host.app(), UpswingFdIntermediateLandingActivity.class)).setup().get();

        String shown = ComposeScreen.textOnceShown(landing, "Finish your deposit");
        // The amounts must match the screen's formatting exactly: rupee sign, grouping comma and
        // two decimals.
        assertTrue(shown, shown.contains("₹25,000.00") && shown.contains("₹812.50") && shown.contains("View dashboard"));

        // The tap finds its target by the same label the wait above was for.
        ComposeScreen.tap(landing, "Finish your deposit");
        waitFor(() -> shadowOf(landing).peekNextStartedActivityForResult() != null);
        Intent partner = shadowOf(landing).getNextStartedActivityForResult().intent;
        assertEquals(UpswingActivity.class.getName(), partner.getComponent().getClassName());
        // Both landings must send the partner to the same pending-dashboard route.
        assertEquals("app/home#dashboard?activeTab=PENDING&source=DEEPLINK", partner.getStringExtra("deep_link_web_route"));
    }

    @Test
    public void withoutSmsAccessAndNoApprovedLoanTheDayZeroSheetAsksForIt() throws Exception {
        // Denied before the activity is built, so the landing starts without SMS access.
        shadowOf(host.app()).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        FragmentActivity landing = Robolectric.buildActivity(FdFeatureLandingActivity.class,
                new Intent(host.app(), FdFeatureLandingActivity.class)).setup().get();
        // Waiting for the offer first lets the landing load while the server is still up; only the
        // work the click starts meets the server being down.
        waitForText(landing, "Withdraw any time");
        // the loan application can't be had, so there is no approved loan to go home with
        host.setServerUp(false);

        landing.findViewById(R.id.tvActivateButton).performClick();
        // The sheet is looked up by its tag in the activity's support fragment manager; the wait
        // covers the time until it is added.
        waitFor(() -> landing.getSupportFragmentManager().findFragmentByTag("DayZeroPermFrag") != null);
        DayZeroPermissionFragment sheet = (DayZeroPermissionFragment) landing.getSupportFragmentManager().findFragmentByTag("DayZeroPermFrag");
        // getView() is non-null only once the fragment has created its view, which finding the
        // continue button below depends on.
        assertNotNull(sheet.getView());
        sheet.getView().findViewById(R.id.btnDayZeroContinue).performClick();
        // The returned text is not used; the call only stands between the click and reading the
        // permission request.
        shown(landing);

        // The shadow records the activity's last requestPermissions call; the request code must be
        // 4817 exactly, and the two permissions must come in this order.
        ShadowActivity.PermissionsRequest request = shadowOf(landing).getLastRequestedPermission();
        assertEquals(4817, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS), Arrays.asList(request.requestedPermissions));
    }
}
