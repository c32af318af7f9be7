/*
 * Drives the profile screen as a user would: after a completed install, MainActivity is launched,
 * a number is verified and the profile menu item is clicked. Robolectric only records a started
 * intent, so each test builds ProfileActivity from that intent itself, then clicks its shortcuts
 * and reads the next started intent to see where each leads. The first test checks the signed-in
 * details and the summary, refresh and back paths, then hands the result to MainActivity. The
 * second seeds loan preferences so that the Prime shortcut opens the no-offer screen.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.OtpActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.SplitSupport;
import com.evdevio.walnut.app.loc.views.LOCOfferRevokedActivity;
import com.evdevio.walnut.app.summary.SummaryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 34: the profile hub opened from the home screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theProfileShowsWhoIsSignedInAndItsShortcutsLeadOn() throws Exception {
        host.completedInstall();
        MainActivity main = host.<MainActivity>launch().get();
        SplitSupport.verifyNumber(host, "9000000001", "Asha");
        shadowOf(main).clickMenuItem(R.id.action_profile);
        // This pops the queued start-for-result, so it must be read before anything else starts an
        // activity; its request code and intent are kept for the hand-back at the end.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4555, open.requestCode);
        // setup() runs create, start and resume, so the views clicked below exist.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open.intent).setup().get();
        String screen = AppHost.screenText(profile);
        // The rendered text is the assertion message, so a failure shows what the screen held; the
        // number is expected with its +91 prefix.
        assertTrue(screen, screen.contains(AppHost.ACCOUNT) && screen.contains("Asha") && screen.contains("+919000000001"));

        // The weekly summary of the week so far; coming back with changes asks home to reload.
        profile.findViewById(R.id.profile_weekly_summary).performClick();
        ShadowActivity.IntentForResult summary = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(SummaryActivity.class.getName(), summary.intent.getComponent().getClassName());
        long weekStart = summary.intent.getLongExtra("summaryStartTime", -1);
        // The start must lie within the past seven days (604,800,000 ms) and not in the future.
        assertTrue(weekStart <= System.currentTimeMillis() && weekStart > System.currentTimeMillis() - 7 * 24 * 3600 * 1000L);
        shadowOf(profile).receiveResult(summary.intent, Activity.RESULT_OK, null);

        // Refreshing a verified number asks first, then verifies again.
        profile.findViewById(R.id.profile_refresh_user).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This intent is read only after the dialog's positive button is clicked, which ties the
        // OTP screen to that confirmation.
        ShadowActivity.IntentForResult verify = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(OtpActivity.class.getName(), verify.intent.getComponent().getClassName());

        profile.findViewById(R.id.profile_back).performClick();
        assertEquals("ReloadData", shadowOf(profile).getResultIntent().getAction());
        // receiveResult matches open.intent to the request code recorded for it, so MainActivity's
        // onActivityResult gets 4555 along with the profile's result code and its ReloadData
        // intent.
        shadowOf(main).receiveResult(open.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
    }

    /** A user told to wait for an offer who taps Prime before the wait is over sees the countdown again. */
    @Test
    public void primeShowsTheNoOfferCountdownWhileTheWaitRuns() throws Exception {
        host.completedInstall();
        MainActivity main = host.<MainActivity>launch().get();
        // The three keys are written before the profile opens so they are in place when Prime is
        // tapped: interest shown, PAN shared, and a no-offer date five days (432,000,000 ms)
        // ahead.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putBoolean("Pref-LoanInterestShown", true)
                .putBoolean("Pref-LoanPANShared", true)
                .putLong("Pref-ShowNoOfferCardTillDate", System.currentTimeMillis() + 5 * 24 * 3600 * 1000L)
                .apply();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        profile.findViewById(R.id.profile_walnut_prime).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(LOCOfferRevokedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("NoOfferAction", next.getStringExtra("action"));
    }
}
