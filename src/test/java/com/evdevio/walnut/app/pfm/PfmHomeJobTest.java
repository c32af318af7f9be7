/*
 * Checks that the PFM home view model reflects a real install end to end. An account written to
 * the database must become the only card in the state's card section. A busy broadcast must become
 * the state's progress line. The view model is built with the repositories it needs, then its
 * current state is polled through await, which drives the main looper until a predicate holds or
 * ten seconds pass.
 */
package com.evdevio.walnut.app.pfm;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout.PfmFragVM;
import com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout.PfmHomeState;
import com.evdevio.walnut.app.repository.CardRepository;
import com.evdevio.walnut.app.repository.GroupRepository;
import com.evdevio.walnut.app.repository.HomeCardRepository;
import com.evdevio.walnut.app.repository.OffersRepository;
import com.evdevio.walnut.app.repository.PromptRepository;
import com.evdevio.walnut.app.repository.StatementRepository;
import com.evdevio.walnut.app.repository.UpswingRepository;
import com.evdevio.walnut.app.upswingfdui.UpswingClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The PFM home's view model, built with its sections as its screen's factory would. */
@RunWith(RobolectricTestRunner.class)
public class PfmHomeJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theCardsSectionListsTheStoredAccountsAndTheServiceProgressShows() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Account account = db.createAccount("ICICI debit", "7788", 1, true, null);
        Application app = host.app();

        // Every repository is built on the same Application, so the view model reads the same
        // database that createAccount has just written to.
        PfmFragVM vm = new PfmFragVM(app, new GroupRepository(app), new HomeCardRepository(app), new OffersRepository(app),
                new StatementRepository(app), new CardRepository(app), new PromptRepository(app),
                new UpswingClient(app, UpswingRepository.getInstance(app)));
        // The card section stays null until the view model's loading has run on the main looper,
        // so the test waits for it instead of reading the state at once.
        PfmHomeState state = await(vm, s -> s.getCardState() != null);
        assertEquals(1, state.getCardState().getCards().size());
        assertEquals(account.getPan(), state.getCardState().getCards().get(0).getPan());

        // The categorization's progress, as the app's service broadcasts it, becomes the home's progress line.
        WalnutApp.broadcastBusy(LocalBroadcastManager.getInstance(app), 3f, 12f, 12L);
        // The broadcast also arrives through the main looper; the expected text and maximum both
        // read 12, matching the 12 passed to broadcastBusy.
        state = await(vm, s -> s.getProgressData() != null);
        assertEquals("Categorising your 12 spends", state.getProgressData().getText());
        assertEquals(12, state.getProgressData().getMax());

    }

    /**
     * Polls every 20 ms, idling the main looper each round so posted work and broadcasts run,
     * until done holds or the ten-second deadline passes. The final assertTrue turns a timeout
     * into a failure instead of returning a state that doesn't match.
     */
    private static PfmHomeState await(PfmFragVM vm, Predicate<PfmHomeState> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.test(vm.currentState()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("the state came", done.test(vm.currentState()));
        return vm.currentState();
    }
}
