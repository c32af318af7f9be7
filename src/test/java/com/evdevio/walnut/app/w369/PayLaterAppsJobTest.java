/*
 * Checks PayLaterFragVM against the app's server by opening it twice over the same preferences.
 * Each open records every state the view model emits, paired with the last-success time read from
 * preferences at that moment. On the first open nothing is stored yet (-1), so the bill must show
 * as being fetched with no apps, and apps may appear only together with the newly stored time. On
 * the second open fetching must never show, and the first finished state must carry the old time,
 * so its apps came from storage. The expected apps come from the API, called directly on a
 * blocking coroutine.
 */
package com.evdevio.walnut.app.w369;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369AmazonCardConfigResponse;
import com.evdevio.walnut.app.apimodels.AxioResponse;
import com.evdevio.walnut.app.apimodels.paylater.PayLaterBalancesAndBillResponse;
import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp;
import com.evdevio.walnut.app.network.AxioApiFactory;
import com.evdevio.walnut.app.repository.AmazonRepository;
import com.evdevio.walnut.app.repository.PayLaterRepository;
import com.evdevio.walnut.app.w369.paylater.PayLaterContentState;
import com.evdevio.walnut.app.w369.paylater.PayLaterFragVM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import static com.evdevio.walnut.app.CreditScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pay-later tab's view model: it refreshes the configs, then shows the apps with a bill. The
 * stored apps show at once only when an earlier fetch of them has succeeded; before that, the bill
 * shows as being fetched until the server's apps are in.
 */
@RunWith(RobolectricTestRunner.class)
public class PayLaterAppsJobTest {

    /**
     * The preference key holding the time of the last successful fetch of the apps; the test reads
     * -1 when it is absent.
     */
    private static final String LAST_SUCCESS = "Prefs-User-app-last-success-time";

    @Rule
    public AppHost host = new AppHost();

    /** A state the view model showed, with the last-success time stored when it showed. */
    private static final class Shown {
        final PayLaterContentState content;
        /**
         * Read when the state is observed, so it tells whether the apps shown came before or after
         * the fetch stored its time.
         */
        final long lastSuccess;

        Shown(PayLaterContentState content, long lastSuccess) {
            this.content = content;
            this.lastSuccess = lastSuccess;
        }
    }

    @Test
    public void storedAppsShowAtOnceOnlyAfterAFetchOfThemSucceeded() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        List<Shown> first = open(app, prefs);
        long fetched = prefs.getLong(LAST_SUCCESS, -1);
        // A positive time after the first open marks that the fetch succeeded.
        assertTrue(fetched > 0);
        // From Java, the lambda is the suspend body: cont is its continuation, handed on to the
        // suspend API call, and runBlocking returns the result on this thread.
        AxioResponse<PayLaterBalancesAndBillResponse> balances = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> AxioApiFactory.create(app).getPayLaterBalancesAndBill(cont));
        List<String> withBill = balances.getResponse().getApps().stream()
                .filter(a -> a.getBill() != null).map(PayLaterApp::getAppId).collect(Collectors.toList());
        // The rest of the test assumes exactly one app with a bill in the server's data.
        assertEquals(1, withBill.size());
        // With no stored success (-1), some state must show the bill being fetched, the apps
        // loading and an empty list.
        assertTrue(first.stream().anyMatch(s -> s.content.isWalavaniaFetchingBill() && s.content.isAppsLoading()
                && s.content.getAppsWithBill().isEmpty() && s.lastSuccess == -1));
        // Any state with a non-empty list must carry the new time, so no apps show before the
        // fetch has stored it.
        assertTrue(first.stream().allMatch(s -> s.content.getAppsWithBill().isEmpty() || s.lastSuccess == fetched));
        // The last recorded state is where open stopped waiting, so it must hold the server's apps
        // and be done loading and fetching.
        PayLaterContentState end = first.get(first.size() - 1).content;
        assertEquals(withBill, ids(end.getAppsWithBill()));
        assertFalse(end.isAppsLoading() || end.isWalavaniaFetchingBill());
        ApiW369MWalnut369AmazonCardConfigResponse card = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> AxioApiFactory.create(app).w369AmazonCardConfig(WalnutApp.getAppVersion(app), cont));
        // The preference must hold the card image URL the API returns.
        assertEquals(card.getAmazonHomeCardUrl(), prefs.getString("Prefs-AmazonPayLater-unlock-card-image", null));

        // The pause lets the second open's success time differ from the first one, which the next
        // check needs strictly greater.
        Thread.sleep(5);
        // A new view model over the same preferences, now with a success already stored.
        List<Shown> again = open(app, prefs);
        assertTrue(prefs.getLong(LAST_SUCCESS, -1) > fetched);
        assertTrue(again.stream().noneMatch(s -> s.content.isWalavaniaFetchingBill()));
        // The first state no longer loading apps; get() throws if none exists.
        Shown stored = again.stream().filter(s -> !s.content.isAppsLoading()).findFirst().get();
        // It still carries the first open's time, so it was shown before the new fetch stored its
        // time and its apps must be the stored ones.
        assertEquals(fetched, stored.lastSuccess);
        assertEquals(withBill, ids(stored.content.getAppsWithBill()));
    }

    /** Opens the tab's view model and records what it shows until the server's apps are stored. */
    private List<Shown> open(WalnutApp app, SharedPreferences prefs) throws InterruptedException {
        // The starting value; the wait below requires a change from it, so only a new successful
        // fetch ends the wait.
        long before = prefs.getLong(LAST_SUCCESS, -1);
        PayLaterFragVM vm = new PayLaterFragVM(app, prefs, AmazonRepository.getInstance(app), PayLaterRepository.getInstance(app));
        List<Shown> shown = new ArrayList<>();
        // observeForever needs no lifecycle owner, so every emitted state is recorded along with
        // the preference value read at that moment.
        vm.viewStates().observeForever(s -> shown.add(new Shown(s.getContent(), prefs.getLong(LAST_SUCCESS, -1))));
        // The wait ends only when three things hold together: the time has changed, the latest
        // state is no longer loading, and some non-empty list of apps was shown with a time other
        // than the starting one.
        waitFor(() -> prefs.getLong(LAST_SUCCESS, -1) != before && !shown.get(shown.size() - 1).content.isAppsLoading()
                && shown.stream().filter(s -> !s.content.getAppsWithBill().isEmpty()).anyMatch(s -> s.lastSuccess != before));
        return shown;
    }

    /**
     * Maps apps to their ids in order, so two lists compare with assertEquals.
     */
    private static List<String> ids(List<PayLaterApp> apps) {
        return apps.stream().map(PayLaterApp::getAppId).collect(Collectors.toList());
    }
}
