/*
 * Drives one Robolectric test through the whole Prime line-of-credit registration, from the home
 * card's click to the last pager page, then reads the line of credit back from the host's server
 * to check that every step reached the backend. The AppHost rule owns the app and its server. The
 * test swaps the IO scheduler for trampoline and turns on real spinner selection, and the @After
 * method undoes both. The private next and camera helpers each follow an action with LocSupport
 * calls, and each page's assertions rely on the previous step having run through them in that
 * order.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMLineOfCredit;
import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.StorageManager;
import com.evdevio.walnut.app.loc.LocSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21: a Prime offer pushed to the app shows on the home card; from there the user applies
 * (city and PAN checked by the lender, offer confirmed), gives the KYC documents (selfie and
 * Aadhaar, uploaded), confirms the details read from the Aadhaar QR code, a bank account and a
 * KYC visit, and the registration is complete on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimeApplicationJobTest {

    /**
     * QR text returned as the scan result: its uid is what the server must hold as the Aadhaar
     * number, and its street, locality and year of birth are checked on the details page.
     */
    private static final String AADHAAR_QR = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<PrintLetterBarcodeData uid=\"234567890124\" name=\"Asha Rao\" gender=\"F\" yob=\"1990\""
            + " dob=\"05/03/1990\" house=\"12\" street=\"MG Road\" lm=\"Near Park\" loc=\"Ashok Nagar\""
            + " vtc=\"Bengaluru\" dist=\"Bengaluru Urban\" state=\"Karnataka\" pc=\"560001\"/>";

    @Rule
    public AppHost host = new AppHost();

    @After
    public void realSchedulers() {
        // Resets every RxJava hook, including the IO scheduler handler set in the test, so
        // trampoline scheduling does not carry over into later tests run in the same JVM.
        RxJavaPlugins.reset();
        // Cleared in @After rather than at the end of the test because @After also runs when an
        // assertion fails.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void anOfferOnTheHomeCardIsTakenUpToACompleteRegistration() throws Exception {
        // Set before any activity is built, so spinner selections on these screens go through the
        // real selection path.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Trampoline runs IO work on the calling thread at once, so each click's backend call has
        // finished before the next line runs and no waiting loop is needed.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Install, number verification and the pushed update must all happen before launch, so the
        // home screen has an offer to show.
        host.completedInstall();
        LocSupport.verifyNumber(host, "9000000001", "Asha");
        LocSupport.pushLocUpdate();

        MainActivity main = host.<MainActivity>launch().get();
        // Discards the first started activity, so the intent checked below is the one the card
        // click starts.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.loan_spends).performClick();
        Intent apply = shadowOf(main).getNextStartedActivity();
        assertEquals(LOCRegistrationActivity.class.getName(), apply.getComponent().getClassName());

        // Built from the exact intent the click started, so any extras the home card set reach the
        // registration screen.
        LOCRegistrationActivity registration = Robolectric.buildActivity(LOCRegistrationActivity.class, apply).setup().get();
        LocSupport.runStartedServices();
        ViewPager steps = registration.findViewById(R.id.loc_registration_viewpager);
        assertTrue(LocSupport.pageText(steps).contains("Your Walnut Prime offer"));
        next(registration);

        LocSupport.withText(steps, "Bengaluru").performClick();
        ((EditText) registration.findViewById(R.id.pancard_et)).setText("ABCDE1234F");
        // Services are run both before and after settle, so work started while the page settles
        // also finishes before the offer page is read.
        LocSupport.runStartedServices();
        LocSupport.settle(registration);
        LocSupport.runStartedServices();
        String offer = LocSupport.pageText(steps);
        assertTrue(offer, offer.contains("Asha Rao") && offer.contains("Sample Finance"));
        next(registration);

        assertTrue(LocSupport.pageText(steps).contains("Take a selfie"));
        // One 40 by 40 bitmap is saved both as the selfie and as the Aadhaar front; only the saved
        // file paths go into the result intents.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        registration.findViewById(R.id.take_selfie).performClick();
        // Answers the selfie request with the saved file's path under "ExtraUserPhoto", as the
        // document screen would return it.
        camera(registration, new Intent().putExtra("ExtraUserPhoto", StorageManager.saveSelfie(registration, picture).getPath()));
        registration.findViewById(R.id.aadhaar_container).performClick();
        // The Aadhaar result carries the QR text, its format and the saved front image path
        // together in one intent.
        camera(registration, new Intent().putExtra("SCAN_RESULT", AADHAAR_QR).putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
                .putExtra("ExtraAadharFront", StorageManager.saveAadharFront(registration, picture).getPath())
                .putExtra("ExtraAadharFull", 2));
        next(registration);

        String details = LocSupport.pageText(steps);
        assertTrue(details, details.contains("MG Road, Ashok Nagar") && details.contains("1990"));
        ((CheckBox) registration.findViewById(R.id.loc_reg_personal_same_op_address_checkbox)).setChecked(true);
        LocSupport.runStartedServices();
        next(registration);

        ((EditText) registration.findViewById(R.id.account_detail_2_edit_text)).setText("5550001234");
        ((EditText) registration.findViewById(R.id.account_detail_2_edit_text_confirm)).setText("5550001234");
        ((EditText) registration.findViewById(R.id.bank_ifsc_code)).setText("SMPL0000001");
        // The IFSC lookup is run before NEXT, so its result is in place when the bank step is
        // submitted.
        registration.findViewById(R.id.ifsc_search).performClick();
        LocSupport.runStartedServices();
        next(registration);
        // Run again after next, so services started while the page settled also finish before the
        // visit page is used.
        LocSupport.runStartedServices();

        ((ViewGroup) registration.findViewById(R.id.dateContainer)).getChildAt(0).performClick();
        ((ViewGroup) registration.findViewById(R.id.slotContainer)).getChildAt(0).performClick();
        next(registration);
        LocSupport.runStartedServices();
        // Index 7 is the visit-scheduled page; a lower index means some step did not advance.
        assertEquals(7, steps.getCurrentItem());
        assertTrue(LocSupport.pageText(steps).contains("Visit scheduled on"));

        // Each field read back here was set by its own step, so a single failing assertion points
        // to the step that did not reach the server.
        WalnutMLineOfCredit onServer = host.server().getLineOfCredit(AppHost.ACCOUNT);
        assertEquals("verified", onServer.getPanVerificationStatus());
        assertEquals("Bengaluru", onServer.getCustomerCity());
        assertEquals("continue", onServer.getOfferStatus());
        assertTrue(onServer.getCustomerPhotoUrl(), onServer.getCustomerPhotoUrl().startsWith("gs://loc-documents/"));
        assertEquals("uploaded", onServer.getAadharFrontStatus());
        assertEquals("234567890124", onServer.getAadharNumber());
        assertEquals("valid", onServer.getBankDetailsStatus());
        assertEquals("10:00 - 12:00", onServer.getKycAppointmentTime());
        assertEquals("confirmed", onServer.getKycAppointmentStatus());
        assertEquals("app_registration_complete", onServer.getStatus());
    }

    /** The step's action (NEXT, CONFIRM ...) and what it starts, till the next step shows. */
    private static void next(LOCRegistrationActivity registration) throws Exception {
        // action_container is the shared NEXT or CONFIRM button on every page; services run before
        // settle so that the following page is showing when the caller reads it.
        registration.findViewById(R.id.action_container).performClick();
        LocSupport.runStartedServices();
        LocSupport.settle(registration);
    }

    /** The document screen the step opened for its result, answered as its camera would. */
    private static void camera(LOCRegistrationActivity registration, Intent taken) throws Exception {
        // The step must have started the document picker for a result; the picker is never built,
        // and its result is delivered straight back with RESULT_OK and the prepared intent.
        ShadowActivity.IntentForResult pick = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(LOCPickDocumentActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(registration).receiveResult(pick.intent, Activity.RESULT_OK, taken);
        LocSupport.runStartedServices();
    }
}
