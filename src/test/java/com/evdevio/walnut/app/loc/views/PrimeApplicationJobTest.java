package com.evdevio.walnut.app.loc.views;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMLineOfCredit;
import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.loc.LocSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21: a Prime offer pushed to the app shows on the home card; from there the user applies
 * (city, PAN checked by the lender, offer confirmed) and reaches the documents step.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimeApplicationJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void anOfferOnTheHomeCardIsTakenUpToTheDocumentsStep() throws Exception {
        host.completedInstall();
        LocSupport.verifyNumber(host, "9000000001", "Asha");
        LocSupport.pushLocUpdate();

        MainActivity main = host.<MainActivity>launch().get();
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.loan_spends).performClick();
        Intent apply = shadowOf(main).getNextStartedActivity();
        assertEquals(LOCRegistrationActivity.class.getName(), apply.getComponent().getClassName());

        LOCRegistrationActivity registration = Robolectric.buildActivity(LOCRegistrationActivity.class, apply).setup().get();
        LocSupport.runStartedServices();
        ViewPager steps = registration.findViewById(R.id.loc_registration_viewpager);
        assertTrue(LocSupport.pageText(steps).contains("Your Walnut Prime offer"));

        registration.findViewById(R.id.action_container).performClick();
        LocSupport.settle(registration);
        LocSupport.withText(steps, "Bengaluru").performClick();
        ((EditText) registration.findViewById(R.id.pancard_et)).setText("ABCDE1234F");
        LocSupport.runStartedServices();
        LocSupport.settle(registration);
        LocSupport.runStartedServices();
        String offer = LocSupport.pageText(steps);
        assertTrue(offer, offer.contains("Asha Rao") && offer.contains("Sample Finance"));

        registration.findViewById(R.id.action_container).performClick();
        LocSupport.settle(registration);
        assertTrue(LocSupport.pageText(steps).contains("Take a selfie"));

        WalnutMLineOfCredit onServer = host.server().getLineOfCredit(AppHost.ACCOUNT);
        assertEquals("ABCDE1234F", onServer.getPan());
        assertEquals("verified", onServer.getPanVerificationStatus());
        assertEquals("Bengaluru", onServer.getCustomerCity());
        assertEquals("continue", onServer.getOfferStatus());
        assertEquals("app_in_process", onServer.getStatus());
    }
}
