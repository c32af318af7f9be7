/*
 * Checks the backup path end to end. A fixture spend is written to the database, the scheduler
 * queues unique work named Backup, and awaitFinished polls WorkManager while idling the main
 * looper until that work ends. The test then checks that nothing is left pending backup, and reads
 * transaction backups from the server through the app's API client, looking for the spend's UUID
 * and its place name in the stored attributes.
 */
package com.evdevio.walnut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evdevio.walnut.app.apimodels.ApiPfmMBackupObject;
import com.evdevio.walnut.app.apimodels.ApiPfmMDataCursor;
import com.evdevio.walnut.app.apimodels.ApiPfmMGetBackup;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.network.AxioApiFactory;
import com.evdevio.walnut.app.sync.BackupWorker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The backup job: the scheduler the summary's "enable backup" calls queues BackupWorker, WorkManager
 * (as its manifest initializer starts it) runs it, and what it sent through the Axio client (as the
 * app builds it) comes back from the backend replacement as a restore reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AxioBackupJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aSpendBackedUpByTheWorkerComesBackFromTheServer() throws Exception {
        host.completedInstall();
        DBHelper db = DBHelper.getInstance(host.app());
        Account account = SpendFixtures.bankAccount(db, "HDFC", "4321");
        Transaction spend = SpendFixtures.spend(db, account, 640.0, new Date(), "Blue Tokai", "food", null);

        // The call only queues the work; it runs on WorkManager threads, so the test has to poll
        // for it.
        BackupWorker.BackupScheduler.backupDataImmediately(host.app());
        WorkInfo work = awaitFinished("Backup");

        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        // Asks for up to 100 transactions still waiting for backup; an empty list means the worker
        // marked the spend as sent.
        assertTrue("the spend is marked backed up", db.getTransactionBackupData(100).isEmpty());
        // runBlocking calls the suspend API from Java by passing in the continuation; the
        // Transaction type with cursor 0 asks for the first page of transactions.
        ApiPfmMGetBackup restore = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                AxioApiFactory.create(host.app()).getBackupV2(new ApiPfmMDataCursor()
                        .setOtypes(Collections.singletonList("Transaction")).setCursor("0"), cont));
        ApiPfmMBackupObject backedUp = null;
        for (ApiPfmMBackupObject o : restore.getData()) {
            if (spend.getUUID().equals(o.getUuid())) {
                backedUp = o;
            }
        }
        assertTrue("the server holds the spend", backedUp != null);
        assertTrue(backedUp.getAttrs(), backedUp.getAttrs().contains("Blue Tokai"));
    }

    /** WorkManager runs the work on its own threads and the main looper: both go on until it ends. */
    private WorkInfo awaitFinished(String uniqueName) throws Exception {
        // After 20 seconds the latest info is returned as it stands, so the caller's state check
        // shows where the work stopped.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            List<WorkInfo> infos = WorkManager.getInstance(host.app()).getWorkInfosForUniqueWork(uniqueName).get();
            // && binds tighter than ||, so the loop returns when the work has finished or the
            // deadline has passed.
            if (!infos.isEmpty() && infos.get(0).getState().isFinished() || System.currentTimeMillis() > end) {
                return infos.get(0);
            }
            // The short sleep gives the worker threads time to progress between checks.
            Thread.sleep(20);
        }
    }
}
