package com.evdevio.walnut.app.pfm;

import android.app.Activity;
import android.content.Intent;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.ComposeScreen;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.pfm.manualtxnscreen.PFMManualTxnActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other version's transaction screens: a spend added by hand, one transaction's details. */
@RunWith(RobolectricTestRunner.class)
public class PfmTxnScreensJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theManualScreenSavesACashSpend() throws Exception {
        host.completedInstall();
        Activity manual = Robolectric.buildActivity(PFMManualTxnActivity.class,
                new Intent(host.app(), PFMManualTxnActivity.class).setAction("AddCashExpense")).setup().get();
        ComposeScreen.textOnceShown(manual, "Spent at");
        ComposeScreen.type(manual, "Amount", "250");
        ComposeScreen.type(manual, "Spent at", "Corner Tea Stall");
        ComposeScreen.tap(manual, "Save");

        assertTrue(manual.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        Transaction txn = host.app().getDbHelper().getTransaction(
                shadowOf(manual).getResultIntent().getLongExtra("TransactionId", -1));
        assertEquals(250.0, txn.getAmount(), 0.001);
        assertEquals("Corner Tea Stall", txn.getPlaceName());
        assertEquals(7, txn.getTxnType());
        assertEquals(7, host.app().getDbHelper().getAccountById(txn.getAccountId()).getType());
    }
}
