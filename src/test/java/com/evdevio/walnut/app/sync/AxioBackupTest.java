/*
 * Exercises the Axio API client that AxioApiFactory builds for a completed install, run against
 * the test backend. Java calls its suspend functions through kotlinx runBlocking, passing the
 * lambda's continuation as the suspend call's last argument. A second test goes through the
 * personal-loan repository, which fetches the loan and stores it in WalnutRoomDatabase, and then
 * reads it back directly. setUp must run completedInstall before the factory, so the client is
 * built for the installed account. Each test then blocks on the coroutine results and asserts on
 * the backend's fixed data.
 */
package com.evdevio.walnut.app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.api.AxioApiInterface;
import com.evdevio.walnut.app.apimodels.ApiHomeScreenCardsResponse;
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369ConfigResponse;
import com.evdevio.walnut.app.apimodels.AxioResponse;
import com.evdevio.walnut.app.apimodels.personalLoan.PlConfigResponse;
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetailsAndTheirTranches;
import com.evdevio.walnut.app.network.AxioApiFactory;
import com.evdevio.walnut.app.repository.PersonalLoanRepository;
import com.evdevio.walnut.app.room.WalnutRoomDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.FlowKt;

/**
 * The Axio client as the app builds it (AxioApiFactory, R.string.axio_api_server_url, the
 * signed-in account) against the backend replacement: the home-screen cards, W369 and personal-loan configs come from
 * the replacement's data.
 */
@RunWith(RobolectricTestRunner.class)
public class AxioBackupTest {

    @Rule
    public AppHost host = new AppHost();

    private AxioApiInterface mApi;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        // A new client is built for each test, after the install has completed.
        mApi = AxioApiFactory.create(host.app());
    }

    @Test
    public void homeCardsW369AndLoanConfigComeFromTheServersData() throws Exception {
        // runBlocking with the empty context runs each call on the test thread in its own event
        // loop and returns the call's value, so the three requests run one after another.
        ApiHomeScreenCardsResponse cards = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> mApi.getHomescreenCards(cont));
        ApiW369MWalnut369ConfigResponse w369 = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> mApi.getW369Config("417", cont));
        AxioResponse<PlConfigResponse> pl = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> mApi.getPlConfig(cont));

        // Order matters: the personal-loan card must come first in the three-card list.
        assertEquals(3, cards.getHomescreencardList().size());
        assertEquals("card-personal-loan", cards.getHomescreencardList().get(0).getCardUUID());
        // The getter returns a boxed Long, so the expected value is boxed as well and compared
        // with equals.
        assertEquals(Long.valueOf(90), w369.getPayLaterDayZeroSMSDataDuration());
        assertTrue(pl.isSuccessful());
        assertTrue(pl.getResponse().getPlEnableFlag());
        assertEquals("http://localhost:8642/pl/faq", pl.getResponse().getHelpAndFAQURL());
    }

    /**
     * The personal loan the loan screens read: fetched once into WalnutRoomDatabase (the first
     * commit's _Impl, the hand-written DAO) and read back from there; the repository reads run
     * off the main thread, as the screens run them.
     */
    @Test
    public void thePersonalLoanIsStoredInRoomAndReadBack() throws Exception {
        PersonalLoanRepository loans = PersonalLoanRepository.getInstance(host.app());
        // flowOn moves the repository's upstream work onto the IO dispatcher, while first collects
        // on the blocked test thread, takes the first emitted value and cancels the flow.
        PlAppDetailsAndTheirTranches loan = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                FlowKt.first(FlowKt.flowOn(loans.getPlAppDetailsAndTranches(true), Dispatchers.getIO()), cont));

        assertEquals("PL-1001", loan.getAppDetails().getAppId());
        // Reading the DAO directly on the IO dispatcher shows that the repository stored the row,
        // and not only emitted it.
        assertEquals("PL-1001", BuildersKt.runBlocking(Dispatchers.getIO(), (scope, cont) ->
                WalnutRoomDatabase.Companion.getInstance(host.app()).getCoreDao().getAppDetails().getAppId()));
    }
}
