/*
 * Checks the PAN step reached from the "LocIntro" intent. MainActivity opens the Prime intro,
 * whose action starts the PAN info screen for a result. That screen shows an error and a disabled
 * action for a malformed PAN, a welcome message and an OK result for a well-formed one, and a
 * retry when the server is down. Two info screens are built from the same request intent, so the
 * second starts fresh while the shared preferences written by the first remain.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.loc.LocSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21's PAN rule for a user with no offer yet: from the LocIntro action, interest is shown, and
 * the PAN given is checked by the backend before it is shared; a check that gets no answer
 * offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimePanCheckTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aPanIsSharedOnlyOnceTheBackendFindsItWellFormed() throws Exception {
        host.completedInstall();
        // Makes background tasks run on the calling thread, so each step's work is done before the
        // next assertion.
        LocSupport.runTasksInline();
        // The app has started before (its rules were read then), so this start handles the intent.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putInt("Pref-Reparse-mode", 0).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("LocIntro")).setup().get();
        // Idles the main looper so work posted during startup runs before the started intents are
        // read.
        ShadowLooper.idleMainLooper();
        // nextStarted skips any other activities that startup queued ahead of the intro.
        Intent intro = nextStarted(main, LOCPrimeIntroActivity.class);
        LOCPrimeIntroActivity interest = Robolectric.buildActivity(LOCPrimeIntroActivity.class, intro).setup().get();
        interest.findViewById(R.id.action_container).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult ask = shadowOf(interest).getNextStartedActivityForResult();
        // Pins the request code under which the info screen's result is delivered back to the
        // intro.
        assertEquals(4518, ask.requestCode);

        LOCPrimeIntroInfoActivity pan = Robolectric.buildActivity(LOCPrimeIntroInfoActivity.class, ask.intent).setup().get();
        EditText number = pan.findViewById(R.id.prime_info_pan_et);
        TextView message = pan.findViewById(R.id.prime_info_message);
        // This input differs from the accepted "ABCDE1234F" by having four letters before five
        // digits, so the screen must reject it.
        number.setText("ABCD12345F");
        ShadowLooper.idleMainLooper();
        assertEquals("Invalid PAN number", message.getText().toString());
        // While the message shows an error, the action stays disabled, so a malformed PAN cannot
        // be shared.
        assertFalse(pan.findViewById(R.id.prime_info_action_container).isEnabled());

        number.setText("ABCDE1234F");
        ShadowLooper.idleMainLooper();
        assertEquals("Welcome", message.getText().toString());
        pan.findViewById(R.id.prime_info_action_container).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pan).getResultCode());
        // The shared flag is written only after a successful check followed by the click.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pan).getBoolean("Pref-LoanPANShared", false));

        LOCPrimeIntroInfoActivity offline = Robolectric.buildActivity(LOCPrimeIntroInfoActivity.class, ask.intent).setup().get();
        // The server is switched off after the screen is built but before typing, so only the PAN
        // check fails.
        host.setServerUp(false);
        ((EditText) offline.findViewById(R.id.prime_info_pan_et)).setText("ABCDE1234F");
        ShadowLooper.idleMainLooper();
        assertEquals("Verification failed. Try again later", ((TextView) offline.findViewById(R.id.prime_info_message)).getText().toString());
        // On a failed check the action's label changes to RETRY.
        assertEquals("RETRY", ((TextView) offline.findViewById(R.id.prime_info_action)).getText().toString());
    }

    /**
     * Pops started intents in order until one targets the given class, discarding those before it;
     * an empty queue ends in an AssertionError naming the screen, so the test fails with a clear
     * message.
     */
    private static Intent nextStarted(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }
}
