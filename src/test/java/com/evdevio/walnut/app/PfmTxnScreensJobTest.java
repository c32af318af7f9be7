package com.evdevio.walnut.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsActivity;
import com.evdevio.walnut.app.pfm.manualtxnscreen.PFMManualTxnActivity;

import one.upswing.sdk.ui.UpswingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other version's transaction screens: a spend added by hand, one transaction's details. */
@RunWith(RobolectricTestRunner.class)
public class PfmTxnScreensJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theManualScreenSavesACashSpendInThePickedCategory() throws Exception {
        host.completedInstall();
        Activity manual = Robolectric.buildActivity(PFMManualTxnActivity.class,
                new Intent(host.app(), PFMManualTxnActivity.class).setAction("AddCashExpense")).setup().get();
        ComposeScreen.textOnceShown(manual, "Spent at");
        ComposeScreen.type(manual, "Amount", "250");
        ComposeScreen.type(manual, "Spent at", "Corner Tea Stall");
        ComposeScreen.tap(manual, "Pick a category");
        pick("Health");
        ComposeScreen.textOnceShown(manual, "Health");
        ComposeScreen.tap(manual, "Save");

        assertTrue(manual.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        Transaction txn = host.app().getDbHelper().getTransaction(
                shadowOf(manual).getResultIntent().getLongExtra("TransactionId", -1));
        assertEquals(250.0, txn.getAmount(), 0.001);
        assertEquals("Corner Tea Stall", txn.getPlaceName());
        assertEquals(7, txn.getTxnType());
        assertEquals("walnut_medical", txn.getTxnCategories());
        assertEquals(7, host.app().getDbHelper().getAccountById(txn.getAccountId()).getType());
    }

    @Test
    public void aManualSpendOpenedAgainKeepsItsTagsAndItsPhotoUntilSaved() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        File bill = new File(host.app().getFilesDir(), "bill.jpg");
        assertTrue(bill.createNewFile());
        Transaction spend = new Transaction(null, null, null);
        spend.setTransaction("Spends", 250.0, new Date(), "Corner Tea Stall", 7);
        spend.setPlaceName("Corner Tea Stall");
        spend.setAccountId(WalnutDatabase.getInstance(host.app()).getDefaultAccount().get_id());
        spend.setTxnTags("Work,Trip");
        spend.setTxnPhoto(bill.getPath());
        long id = db.writeTransactionToDb(spend);

        // the photo deleted on the screen, which is then left unsaved: the spend keeps it
        Activity manual = deleteThePhotoOf(id);
        manual.onBackPressed();
        assertTrue(manual.isFinishing());
        assertTrue(bill.exists());
        assertEquals(bill.getPath(), db.getTransaction(id).getTxnPhoto());

        // saved without it, the spend keeps its tags and the photo goes
        manual = deleteThePhotoOf(id);
        ComposeScreen.tap(manual, "Save");
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        assertEquals(250.0, db.getTransaction(id).getAmount(), 0.001);
        assertEquals("Work,Trip", db.getTransaction(id).getTxnTags());
        assertNull(db.getTransaction(id).getTxnPhoto());
        assertFalse(bill.exists());
    }

    /** Opens the manual transaction [id] and deletes its photo there. */
    private Activity deleteThePhotoOf(long id) {
        Activity manual = Robolectric.buildActivity(PFMManualTxnActivity.class,
                new Intent(host.app(), PFMManualTxnActivity.class).putExtra("TransactionId", id)).setup().get();
        ComposeScreen.textOnceShown(manual, "Save");
        ComposeScreen.tapDescribed(manual, "More option");
        ComposeScreen.tap(manual, "Photo of the bill added");
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ComposeScreen.textOnceShown(manual, "Add a photo of the bill");
        return manual;
    }

    @Test
    public void theDetailsScreenShowsTheSpendAndItsVisits() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Transaction txn = twoVisits(db);

        Activity details = Robolectric.buildActivity(PFMTransactionDetailsActivity.class,
                PFMTransactionDetailsActivity.createIntent(host.app(), txn.getUUID())).setup().get();
        String screen = ComposeScreen.textOnceShown(details, "visits");
        // the amount, the account, whether it counts, the visits to the place and the category (the main program's key)
        assertTrue(screen, screen.startsWith("Rs1,250\nCorner Cafe"));
        assertTrue(screen, screen.contains("\nHDFC DEBIT 1234\nExpense\nCounted in your spends\n2 visits\nFood & Drinks\n"));
    }

    @Test
    public void theDetailsScreenFollowsTheProgramsUpdateBroadcast() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Transaction txn = twoVisits(db);
        Activity details = Robolectric.buildActivity(PFMTransactionDetailsActivity.class,
                PFMTransactionDetailsActivity.createIntent(host.app(), txn.getUUID())).setup().get();
        ComposeScreen.textOnceShown(details, "Corner Cafe");

        // the SMS service renames the place and tells the screens, as it does after a scan
        txn.setPlaceName("Harbour Cafe");
        db.updateTransactionMerchant(txn);
        WalnutApp.broadcastUpdate(android.support.v4.content.LocalBroadcastManager.getInstance(host.app()));
        ComposeScreen.textOnceShown(details, "Harbour Cafe");
    }

    @Test
    public void aSpendMarkedNotCountedAndTaggedIsStoredSoOnLeaving() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Transaction txn = twoVisits(db);

        Activity details = Robolectric.buildActivity(PFMTransactionDetailsActivity.class,
                PFMTransactionDetailsActivity.createIntent(host.app(), txn.getUUID())).setup().get();
        ComposeScreen.textOnceShown(details, "Counted in your spends");
        ComposeScreen.tap(details, "Counted in your spends");
        assertTrue(ComposeScreen.textOnceShown(details, "Not counted in your spends"), !db.getTransaction(txn.get_id()).isNotAnExpense());
        ComposeScreen.tap(details, "Add tag");
        ComposeScreen.textOnceShown(details, "#Work");
        ComposeScreen.tap(details, "#Work");
        ComposeScreen.textOnceShown(details, "#Work ×");

        details.onBackPressed();
        SplitSupport.waitFor(details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals("ReloadData", shadowOf(details).getResultIntent().getAction());
        assertTrue(db.getTransaction(txn.get_id()).isNotAnExpense());
        assertEquals("Work", db.getTransaction(txn.get_id()).getTxnTags());
    }

    @Test
    public void aPlaceRenamedInTheEditDialogIsStoredThoughTheScreenTurnsMeanwhile() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Transaction txn = twoVisits(db);
        ActivityController<PFMTransactionDetailsActivity> details = Robolectric.buildActivity(PFMTransactionDetailsActivity.class,
                PFMTransactionDetailsActivity.createIntent(host.app(), txn.getUUID())).setup();
        ComposeScreen.textOnceShown(details.get(), "Corner Cafe");
        // the place opens the edit dialog, and the screen turns while it is open
        ComposeScreen.tap(details.get(), "Corner Cafe");
        details.recreate();
        SplitSupport.waitFor(() -> true);

        Dialog edit = ((DialogFragment) details.get().getSupportFragmentManager().findFragmentByTag("EditTransactionBSD")).requireDialog();
        // the place is the field above the amount
        ViewGroup fields = (ViewGroup) SplitSupport.viewWithText(edit.getWindow().getDecorView(), "1250.00").getParent();
        ((EditText) fields.getChildAt(0)).setText("Harbour Cafe");
        ((AlertDialog) edit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SplitSupport.waitFor(() -> "Harbour Cafe".equals(db.getTransaction(txn.get_id()).getPlaceName()));
    }

    @Test
    public void aRefundLinkedToASpendLeavesWhatItDidNotRefund() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Transaction spend = twoVisits(db);
        Transaction refund = new Transaction("VM-BANK", "Rs 250 refunded by CORNER CAFE", new Date());
        refund.setTransaction("1234", 250.0, new Date(), "CORNER CAFE", 17);
        refund.setAccountId(spend.getAccountId());
        long refundId = db.writeTransactionToDb(refund);

        Activity details = Robolectric.buildActivity(PFMTransactionDetailsActivity.class,
                PFMTransactionDetailsActivity.createIntent(host.app(), spend.getUUID())).setup().get();
        ComposeScreen.textOnceShown(details, "Link refund");
        ComposeScreen.tap(details, "Link refund");
        Intent pick = shadowOf(details).getNextStartedActivity();
        assertEquals("SelectTxnForRefund", pick.getAction());
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("TransactionId", refundId));

        String screen = ComposeScreen.textOnceShown(details, "refund linked");
        assertTrue(screen, screen.startsWith("Rs1,000\n"));
        assertTrue(screen, screen.contains("1 refund linked\nRs1,250 spent, Rs250 refunded\n"));
        assertEquals(1000.0, db.getTransaction(spend.get_id()).getAmountAfterRefund(), 0.001);
        assertEquals(spend.getUUID(), db.getTransaction(refundId).getRefundLinkedTxnDetails().get(0).txnUUID);
    }

    @Test
    public void moneyInCountsAsIncomeAndGoesOnceTheDeleteIsConfirmed() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Transaction credit = new Transaction("VM-BANK", "Rs 900 credited to your account", new Date());
        credit.setTransaction("1234", 900.0, new Date(), "SALARY", 17);
        credit.setAccountId(SpendFixtures.bankAccount(db, "HDFC", "1234").get_id());
        long id = db.writeTransactionToDb(credit);

        Activity details = Robolectric.buildActivity(PFMTransactionDetailsActivity.class,
                PFMTransactionDetailsActivity.createIntent(host.app(), db.getTransaction(id).getUUID())).setup().get();
        String screen = ComposeScreen.textOnceShown(details, "Rs900");
        assertTrue(screen, screen.contains("\nIncome\nCounted in your income\nCredit\n"));

        ComposeScreen.tap(details, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SplitSupport.waitFor(details::isFinishing);
        assertEquals("ReloadData", shadowOf(details).getResultIntent().getAction());
        assertTrue(db.getTransaction(id).isDeleted());
    }

    @Test
    public void anotherCategoryForASpendAtAKnownPlaceIsStoredAndCheckedInWithTheServer() throws Exception {
        host.completedInstall();
        // a phone online (a validated network), which the check-in waits for
        ConnectivityManager connectivity = host.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        DBHelper db = host.app().getDbHelper();
        Transaction spend = new Transaction("VM-BANK", "Rs 600 spent at APOLLO PHARMACY", new Date());
        spend.setTransaction("1234", 600.0, new Date(), "APOLLO PHARMACY", 1);
        spend.setTxnCategories("walnut_food");
        spend.setPlaceId("place-apollo-1");
        spend.setAccountId(SpendFixtures.bankAccount(db, "HDFC", "1234").get_id());
        long id = db.writeTransactionToDb(spend);

        Activity details = Robolectric.buildActivity(PFMTransactionDetailsActivity.class,
                PFMTransactionDetailsActivity.createIntent(host.app(), db.getTransaction(id).getUUID())).setup().get();
        ComposeScreen.textOnceShown(details, "Food & Drinks");
        ComposeScreen.tap(details, "Food & Drinks");
        // the picker names the main program's categories: its walnut_medical is Health here
        pick("Health");
        ComposeScreen.textOnceShown(details, "Health");
        details.onBackPressed();
        SplitSupport.waitFor(details::isFinishing);
        assertEquals("walnut_medical", db.getTransaction(id).getTxnCategories());

        // the place's new category goes to the server once WorkManager runs the check-in
        SplitSupport.waitFor(() -> !host.server().getAxioKept(AppHost.ACCOUNT, "checkin_merchant").isEmpty());
        String checkIn = host.server().getAxioKept(AppHost.ACCOUNT, "checkin_merchant").get(0).toString();
        assertTrue(checkIn, checkIn.contains("\"placeid\":\"place-apollo-1\"") && checkIn.contains("\"categories\":[\"walnut_medical\"]"));
    }

    @Test
    public void theCamerasPermissionResultOpensNoDepositJourneyButTheDayZeroRequestsDoes() throws Exception {
        host.completedInstall();
        Transaction txn = twoVisits(host.app().getDbHelper());
        Activity details = Robolectric.buildActivity(PFMTransactionDetailsActivity.class,
                PFMTransactionDetailsActivity.createIntent(host.app(), txn.getUUID())).setup().get();
        ComposeScreen.textOnceShown(details, "visits");

        int granted = PackageManager.PERMISSION_GRANTED;
        details.onRequestPermissionsResult(4512, new String[]{Manifest.permission.CAMERA}, new int[]{granted});
        details.onRequestPermissionsResult(4817, new String[]{Manifest.permission.READ_SMS}, new int[]{granted});
        SplitSupport.waitFor(() -> shadowOf(details).peekNextStartedActivityForResult() != null);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(UpswingActivity.class.getName(), shadowOf(details).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(shadowOf(details).getNextStartedActivityForResult());
    }

    /** Picks [name] in the category chooser that shows. */
    private static void pick(String name) {
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (name.equals(choices.getAdapter().getItem(i))) choices.performItemClick(choices, i, i);
        }
    }

    /** Two spends at one place, three days apart; the later one is returned. */
    private static Transaction twoVisits(DBHelper db) {
        Account account = SpendFixtures.bankAccount(db, "HDFC", "1234");
        long day = 24L * 60 * 60 * 1000;
        SpendFixtures.spend(db, account, 180, new Date(System.currentTimeMillis() - 3 * day), "CORNER CAFE", "walnut_food", null);
        return db.getTransaction(SpendFixtures.spend(db, account, 1250, new Date(), "CORNER CAFE", "walnut_food", null).get_id());
    }

    @Test
    public void aSpendWithNoCategoryOpens() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Transaction spend = SpendFixtures.spend(db, SpendFixtures.bankAccount(db, "HDFC", "1234"), 420, new Date(), "CITY MART", null, null);

        Activity details = Robolectric.buildActivity(PFMTransactionDetailsActivity.class,
                PFMTransactionDetailsActivity.createIntent(host.app(), db.getTransaction(spend.get_id()).getUUID())).setup().get();
        String screen = ComposeScreen.textOnceShown(details, "Rs420");
        assertTrue(screen, screen.startsWith("Rs420\nCity Mart"));
    }

    @Test
    public void aRecurringSpendTheUserSaysNoToIsAskedAboutNoMore() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Transaction spend = SpendFixtures.spend(db, SpendFixtures.bankAccount(db, "HDFC", "1234"), 649, new Date(), "NETFLIX", "walnut_entertainment", null);
        String recurring = Util.createRecurringUserCreatedAccount("NETFLIX", 649, 31, host.app(), new Date());
        db.updateTransactionsForRecursion(new ArrayList<>(Collections.singletonList(spend)), recurring);

        Activity details = Robolectric.buildActivity(PFMTransactionDetailsActivity.class,
                PFMTransactionDetailsActivity.createIntent(host.app(), db.getTransaction(spend.get_id()).getUUID())).setup().get();
        ComposeScreen.textOnceShown(details, "Is this a monthly spend?");
        ComposeScreen.tap(details, "No");
        assertEquals(0, db.getRecursionFlag(recurring));
    }
}
