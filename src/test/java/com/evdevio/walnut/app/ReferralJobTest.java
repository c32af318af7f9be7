/*
 * Drives the referral and share screens under Robolectric and checks the share intent each one
 * sends to a messaging app. installMessenger registers a fake activity that accepts picture sends,
 * so both tests find it in the app grid. One test verifies a number to get a referral code and
 * shares it from ReferralActivity. The other reopens the home screen through the notification
 * share intent and shares from its dialog. Both check the started intent's target package, its
 * text and the attached picture.
 */
package com.evdevio.walnut.app;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.evdevio.walnut.app.components.WalnutAlarmManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 31: referral and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ReferralJobTest {

    @Rule
    public AppHost host = new AppHost();

    /** A messaging app on the phone that takes a shared picture with text. */
    private void installMessenger() {
        // The package name is the text each test later looks for in a grid row; the activity
        // exists only in the shadow package manager.
        ComponentName messenger = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(host.app().getPackageManager()).addActivityIfNotPresent(messenger);
        // Matches ACTION_SEND with the default category and any image type, which a share of a
        // picture with text resolves against; without it the grid would not list this app.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(host.app().getPackageManager()).addIntentFilterForActivity(messenger, send);
    }

    @Test
    public void aVerifiedUserSharesTheirReferralCodeWithTheBanner() throws Exception {
        host.completedInstall();
        installMessenger();
        SplitSupport.verifyNumber(host, "9000000001", "Asha");
        // Verifying the number is what stores the referral code in the default preferences; the
        // next assertion fails on null or empty before any screen is built.
        String code = PreferenceManager.getDefaultSharedPreferences(host.app()).getString("Pref-ReferralCode", null);
        assertTrue(code != null && !code.isEmpty());

        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class,
                new Intent(host.app(), ReferralActivity.class)).setup().get();
        String screen = AppHost.screenText(referral);
        assertTrue(screen, screen.contains(code));
        GridView apps = referral.findViewById(R.id.grid);
        // A GridView creates its item views only during layout, so rowWithText would find nothing
        // before this call.
        SplitSupport.layout(apps);
        View whatsApp = SplitSupport.rowWithText(apps, "com.whatsapp");
        apps.performItemClick(whatsApp, apps.indexOfChild(whatsApp), 0);

        Intent shared = shadowOf(referral).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getComponent().getPackageName());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        Uri banner = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The banner is sent as a content URI whose authority is the app package plus
        // .fileprovider, e.g. com.evdevio.walnut.app.fileprovider.
        assertEquals(host.app().getPackageName() + ".fileprovider", banner.getAuthority());
    }

    @Test
    public void theShareActionOffersTheAppsShareMessageToTheChosenApp() throws Exception {
        host.completedInstall();
        installMessenger();
        // An earlier visit to the app; later the "Share" action of a summary notification opens
        // the home screen with it.
        host.launch().pause().stop().destroy();
        // This is the intent that a summary notification's Share action carries; opening
        // MainActivity with it brings up the share dialog.
        Intent share = WalnutAlarmManager.getShareIntent(host.app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        // The dialog is shown from posted work, so the main looper runs before the test looks for
        // it.
        ShadowLooper.idleMainLooper();

        Dialog dialog = null;
        // Several dialogs may be showing; the last one that holds share_msg is the one kept.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.share_msg) != null) {
                dialog = shown;
            }
        }
        String message = ((EditText) dialog.findViewById(R.id.share_msg)).getText().toString();
        assertEquals(host.app().getString(R.string.share_walnut, host.app().getString(R.string.app_name)), message);
        GridView apps = dialog.findViewById(R.id.grid);
        SplitSupport.layout(apps);
        View whatsApp = SplitSupport.rowWithText(apps, "com.whatsapp");
        apps.performItemClick(whatsApp, apps.indexOfChild(whatsApp), 0);

        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getComponent().getPackageName());
        // The text sent is exactly the editable message, so any edit made in the dialog reaches
        // the chosen app.
        assertEquals(message, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }
}
