/*
 * Checks that a session start in MainActivityVM stores the analytics user id the server hands out.
 * The view model is built with the app's real preferences, events manager and repositories, one
 * effect is processed, and the test polls until "GA4UserID" appears. It then asks the server for
 * the id itself and compares the two, and also checks that the loan-details resync flag was set.
 */
package com.evdevio.walnut.app.mainactivity;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.analytics.AnalyticsTracker;
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369GetUserIDRequest;
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369GetUserIDResponse;
import com.evdevio.walnut.app.network.AxioApiFactory;
import com.evdevio.walnut.app.repository.PayLaterRepository;
import com.evdevio.walnut.app.repository.PersonalLoanRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import static org.junit.Assert.assertEquals;

/** The main screen's view model at a session's start: the analytics user id comes from the server once. */
@RunWith(RobolectricTestRunner.class)
public class MainSessionJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aSessionStartKeepsTheServersUserId() throws Exception {
        host.completedInstall();
        Application app = host.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Setup is marked complete before the view model is built, so it starts from a finished
        // setup.
        prefs.edit().putBoolean("Pref-W369SetupComplete", true).commit();

        MainActivityVM vm = new MainActivityVM(app, prefs, AnalyticsTracker.getEventsManager(app),
                PayLaterRepository.getInstance(app), PersonalLoanRepository.getInstance(app));
        // Processing one effect is what starts the session work here.
        vm.process(PfmEffect.MerchantClicked.INSTANCE);
        // Polls for up to ten seconds, idling the main looper every 20 ms, because the id is
        // written by work on other threads; the loop stops as soon as the id is stored, and if it
        // never appears the assertion below compares against null.
        long end = System.currentTimeMillis() + 10000;
        while (prefs.getString("GA4UserID", null) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // runBlocking lets Java call the suspend API by passing the continuation; the server must
        // return the same id again for the stored value to match.
        ApiW369MWalnut369GetUserIDResponse server = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                AxioApiFactory.create(app).w369GetUserId(new ApiW369MWalnut369GetUserIDRequest(), cont));
        String serversId = server.getUserId();
        assertEquals(serversId, prefs.getString("GA4UserID", null));
        assertEquals(true, prefs.getBoolean("Pref-Prime-Loan-Details-Resynced-808", false));
    }
}
