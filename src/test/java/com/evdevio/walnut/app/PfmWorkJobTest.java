/*
 * Tests of PFM background work run for real. One enqueues a MerchantCheckInWorker through
 * WorkManager with a merchant as JSON input. The other runs CategorizationService on its
 * categorize intent through StartedServices. Each test checks the result where it lands: the fake
 * server's kept checkin_merchant calls, or the spend's stored category. awaitFinished polls
 * WorkManager until the unique work ends.
 */
package com.evdevio.walnut.app;

import android.content.Intent;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evdevio.walnut.app.apimodels.ApiPfmMMerchant;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.pfm.services.CategorizationService;
import com.evdevio.walnut.app.pfm.services.MerchantCheckInWorker;
import com.evdevio.walnut.app.services.StartedServices;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The PFM's background work: the merchant check-in worker sends a place to the backend, and the
 * categorization service categorizes spends by the backend's merchant search.
 */
@RunWith(RobolectricTestRunner.class)
public class PfmWorkJobTest {

    @Rule
    public AppHost host = new AppHost();

    private DBHelper mDb;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        mDb = host.app().getDbHelper();
    }

    @Test
    public void aMerchantCheckedInByItsWorkerReachesTheServer() throws Exception {
        ApiPfmMMerchant merchant = new ApiPfmMMerchant();
        merchant.setName("Corner Tea Stall");
        merchant.setPosname("corner tea stall");
        // The worker gets the merchant as the "Merchant" input string, serialized here with Gson.
        merchant.setCategories(Collections.singletonList("walnut_food"));
        // as the transaction details screen queues a check-in
        WorkManager.getInstance(host.app()).enqueueUniqueWork("CheckInMerchant", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(MerchantCheckInWorker.class)
                        .setInputData(new Data.Builder().putString("Merchant", new Gson().toJson(merchant)).build())
                        .build());
        // Blocks until the work ends; any end state but SUCCEEDED fails here.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished("CheckInMerchant").getState());
        List<JsonElement> kept = host.server().getAxioKept(AppHost.ACCOUNT, "checkin_merchant");
        assertEquals(1, kept.size());
        // posname reaches the server as given, in lower case.
        assertEquals("corner tea stall", kept.get(0).getAsJsonObject().get("posname").getAsString());
    }

    @Test
    public void theCategorizationServiceCategorizesASpendByTheServersMerchants() throws Exception {
        Account card = SpendFixtures.bankAccount(mDb, "HDFC", "1234");
        Transaction coffee = SpendFixtures.spend(mDb, card, 180, new Date(), "SAMPLE CAFE", null, null);
        // Starts uncategorised, so the category checked afterwards can only come from the service.
        assertTrue(mDb.getTransaction(coffee.get_id()).isNotCategorised());

        // as the PFM home starts it on launch
        Intent categorize = new Intent(host.app(), CategorizationService.class).setAction("com.walnut.app.service.CATEGORIZE");
        StartedServices.run(CategorizationService.class, categorize);
        assertEquals("walnut_food", mDb.getTransaction(coffee.get_id()).getTxnCategories());
    }

    /** WorkManager runs the work on its own threads and the main looper: both go on until it ends. */
    private WorkInfo awaitFinished(String uniqueName) throws Exception {
        // A 20-second deadline. Each pass idles the main looper, where WorkManager posts, then
        // reads the unique work's infos. It returns the first info once that is finished or the
        // deadline has passed, leaving the caller's state check to report a timeout; otherwise it
        // sleeps 20 ms and polls again.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            List<WorkInfo> infos = WorkManager.getInstance(host.app()).getWorkInfosForUniqueWork(uniqueName).get();
            if (!infos.isEmpty() && infos.get(0).getState().isFinished() || System.currentTimeMillis() > end) {
                return infos.get(0);
            }
            Thread.sleep(20);
        }
    }
}
