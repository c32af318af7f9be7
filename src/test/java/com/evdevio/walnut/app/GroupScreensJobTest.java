package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetDialog;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplit;

import com.evdevio.walnut.app.api.AxioApiInterface;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroup;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroups;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMSplit;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMSplitUser;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMTransaction;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.groups.GroupsService;
import com.evdevio.walnut.app.groups.alltransactions.GroupsAllTransactionsActivity;
import com.evdevio.walnut.app.groups.groupdetails.GroupDetailsActivity;
import com.evdevio.walnut.app.groups.groupedit.GroupEditActivity;
import com.evdevio.walnut.app.groups.groupsettlement.GroupSettlementActivity;
import com.evdevio.walnut.app.groups.txnsplit.TxnSplitDetailsActivity;
import com.evdevio.walnut.app.groups.txnsplit.TxnSplitEditActivity;
import com.evdevio.walnut.app.network.AxioApiFactory;
import com.evdevio.walnut.app.repository.GroupRepository;
import com.evdevio.walnut.app.services.StartedServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The other version's group screens and group sync, over the Axio API of the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void groupDetailsListTheOwnerFirstAndTheMembersFromTheDatabase() throws Exception {
        Group group = flat();
        GroupDetailsActivity details = open(GroupDetailsActivity.class, new Intent().putExtra("GroupId", group.get_id()));
        String screen = ComposeScreen.textOnceShown(details, "Flat");
        assertTrue(screen, screen.startsWith("Flat\nMembers\nYou (owner)\n" + Otp.getSelf().number
                + "\nMeera\n+919000000003\nRavi\n+919000000002\nSettlements\nTransactions\nInvite members\nDelete group\n"));
    }

    @Test
    public void theOwnerDeletesTheGroupOnTheServerAndThePhone() throws Exception {
        Group group = onAxio(flat());
        GroupDetailsActivity details = open(GroupDetailsActivity.class, new Intent().putExtra("GroupId", group.get_id()));
        ComposeScreen.textOnceShown(details, "Delete group");
        ComposeScreen.tap(details, "Delete group");
        // the confirmation comes up as a sheet from the bottom
        DialogFragment confirmation = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("ConfirmationBSD");
        assertTrue(confirmation.requireDialog() instanceof BottomSheetDialog);
        SplitSupport.viewWithText(confirmation.requireView(), "Delete").performClick();
        SplitSupport.waitFor(details::isFinishing);

        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(details).getResultCode());
        assertNull(DBHelper.getInstance(host.app()).getGroupById(group.get_id()));
        ApiSplitgroupsMGroup onServer = axioGroup(group.getUUID());
        assertTrue(onServer.getDeleted());
    }

    @Test
    public void syncingGroupsStoresTheServersSpendsAndBalances() throws Exception {
        Group group = onAxio(flat());
        spendOnAxio(group, 300, "Barbeque Nation");
        syncGroups();

        Group synced = DBHelper.getInstance(host.app()).getGroupByUUID(group.getUUID());
        assertEquals(300, synced.getTotalSpends(), 0.001);
        assertEquals(100, synced.getYourShare(), 0.001);
        assertEquals(-200, synced.getYouOwe(), 0.001);
        assertEquals(2, synced.getMemberBalances().size());
        List<SplitTransaction> splits = DBHelper.getInstance(host.app()).getSplitTransactionsByGroupUUID(group.getUUID());
        assertEquals(1, splits.size());
        assertEquals("Barbeque Nation", splits.get(0).getPos());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(host.app()).getInt("Pref-GroupsFetchStatus", -1));
    }

    @Test
    public void allTransactionsShowTheGroupsSpendsByMonthWithTheirTotal() throws Exception {
        Group group = onAxio(flat());
        spendOnAxio(group, 300, "Barbeque Nation");
        spendOnAxio(group, 90, "Chai Point");
        syncGroups();

        GroupsAllTransactionsActivity all = open(GroupsAllTransactionsActivity.class, new Intent().putExtra("GroupId", group.get_id()));
        String screen = ComposeScreen.textOnceShown(all, "Barbeque Nation");
        assertTrue(screen, screen.contains("Total spends\nRs390.00\n"));
        assertTrue(screen, screen.contains("Barbeque Nation\nYou paid\nRs300.00\n"));
        assertTrue(screen, screen.contains("Chai Point\nYou paid\nRs90.00\n"));
    }

    @Test
    public void settlementShowsWhoOwesTheUserAndRemindsThem() throws Exception {
        Group group = onAxio(flat());
        spendOnAxio(group, 300, "Barbeque Nation");
        syncGroups();

        GroupSettlementActivity settlement = open(GroupSettlementActivity.class, new Intent().putExtra("GroupId", group.get_id()));
        String screen = ComposeScreen.textOnceShown(settlement, "You will receive");
        assertTrue(screen, screen.contains("Total spending\nRs300\nYour share\nRs100\n"));
        assertTrue(screen, screen.contains("You will receive Rs200\nRavi\nRs100\nMeera\nRs100\n"));

        ComposeScreen.tapCheckbox(settlement, "Ravi");
        ComposeScreen.tap(settlement, "Remind selected");
        SplitSupport.waitFor(() -> host.server().getOutbox().stream()
                .anyMatch(m -> m.address.equals("+919000000002") && m.text.equals("Reminder to settle up")));
        assertTrue(host.server().getOutbox().stream().noneMatch(m -> m.address.equals("+919000000003")));
    }

    @Test
    public void splitDetailsShowTheSpendWhoPaidAndEachShare() throws Exception {
        Group group = onAxio(flat());
        String uuid = spendOnAxio(group, 300, "Barbeque Nation");
        syncGroups();

        TxnSplitDetailsActivity details = open(TxnSplitDetailsActivity.class,
                new Intent().putExtra("GroupID", group.get_id()).putExtra("SplitTxnUUID", uuid));
        String screen = ComposeScreen.textOnceShown(details, "Barbeque Nation");
        assertTrue(screen, screen.contains("Rs300\nYou\n"));
        assertTrue(screen, screen.contains("Ravi\nRs100\n"));
        assertTrue(screen, screen.contains("Meera\nRs100\n"));
    }

    @Test
    public void renamingTheGroupInTheEditorSavesItOnTheServerAndThePhone() throws Exception {
        Group group = onAxio(flat());
        GroupEditActivity editor = Robolectric.buildActivity(GroupEditActivity.class, new Intent(host.app(), GroupEditActivity.class)
                .setAction("EditGroup").putExtra("GroupId", group.get_id()).putExtra("Origin", "GroupDetailsActivity")).setup().get();
        SplitSupport.waitFor(() -> {
            SplitSupport.layout(editor.getWindow().getDecorView());
            return AppHost.screenText(editor).contains("Ravi");
        });
        assertTrue(AppHost.screenText(editor), AppHost.screenText(editor).contains("You\n"));
        EditText name = editor.findViewById(R.id.etGroupName);
        assertEquals("Flat", name.getText().toString());

        name.setText("Flat 2B");
        editor.findViewById(R.id.flDone).performClick();
        SplitSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(editor).getResultCode());
        assertEquals("Flat 2B", DBHelper.getInstance(host.app()).getGroupById(group.get_id()).getName());
        assertEquals("Flat 2B", axioGroup(group.getUUID()).getName());
    }

    @Test
    public void anEqualSplitOfASpendLeavesTheOddPaisaWithTheFirstMemberAndIsStored() throws Exception {
        Group group = flat();
        long spend = SplitSupport.cashSpend(100, "Pizza Hut");
        TxnSplitEditActivity editor = open(TxnSplitEditActivity.class,
                new Intent().putExtra("GroupID", group.get_id()).putExtra("TxnId", spend));
        String screen = ComposeScreen.textOnceShown(editor, "Pizza Hut");
        assertTrue(screen, screen.contains("Rs33.33/person (3 people)\n"));
        assertTrue(screen, screen.matches("(?s).*\nRs33\\.34\n.*\nRs33\\.33\n.*\nRs33\\.33\n.*"));

        ComposeScreen.tap(editor, "Done");
        SplitSupport.waitFor(editor::isFinishing);
        Intent result = org.robolectric.Shadows.shadowOf(editor).getResultIntent();
        SplitTransaction split = WalnutDatabase.getInstance(host.app()).getSplitTransaction(result.getStringExtra("SplitTxnUUID"));
        assertEquals(100, split.getAmount(), 0.001);
        double[] shares = split.getSplits().stream().mapToDouble(WalnutMSplit::getAmount).sorted().toArray();
        assertEquals("[33.33, 33.33, 33.34]", Arrays.toString(shares));
    }

    /** A group of the user (Asha) with Ravi and Meera, made through the endpoints as the app makes it. */
    private Group flat() throws Exception {
        host.completedInstall();
        SplitSupport.verifyNumber(host, "9000000001", "Asha");
        return SplitSupport.group("Flat", "Ravi", "+919000000002", "Meera", "+919000000003");
    }

    /** The group saved on the Axio API too, as the group editor saves it. */
    private Group onAxio(Group group) throws Exception {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> new GroupRepository(host.app()).syncGroup(group, cont));
        return group;
    }

    /** A spend the user paid, shared equally by the group's three members, as a member's app posts it. */
    private String spendOnAxio(Group group, double amount, String place) throws Exception {
        AxioApiInterface api = AxioApiFactory.create(host.app());
        String uuid = UUID.randomUUID().toString();
        double share = amount / 3;
        ApiSplitgroupsMTransaction txn = new ApiSplitgroupsMTransaction().setObjUuid(uuid).setObjType("split_transaction")
                .setGroupUuid(group.getUUID()).setOwner(user(Otp.getSelf().number, "Asha")).setAmount(amount).setPosname(place)
                .setTxnDate(System.currentTimeMillis()).setCreationDate(System.currentTimeMillis() / 1000)
                .setSplits(Arrays.asList(split(Otp.getSelf().number, share), split("+919000000002", share), split("+919000000003", share)));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> api.addTransaction(txn, cont));
        return uuid;
    }

    private ApiSplitgroupsMGroup axioGroup(String uuid) throws Exception {
        AxioApiInterface api = AxioApiFactory.create(host.app());
        ApiSplitgroupsMGroups groups = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> api.getGroups(0L, cont));
        return groups.getGroups().stream().filter(g -> g.getUuid().equals(uuid)).findFirst().get();
    }

    /** The groups sync, started as the app starts it, run as Android runs it until it stops itself. */
    private void syncGroups() throws InterruptedException {
        GroupsService.startSync(false, host.app());
        Intent start = StartedServices.nextWithAction("walnut.payment.service.SYNC_GROUPS");
        while (!GroupsService.class.getName().equals(start.getComponent().getClassName())) {
            start = StartedServices.nextWithAction("walnut.payment.service.SYNC_GROUPS");
        }
        StartedServices.run(GroupsService.class, start);
    }

    private static ApiSplitgroupsMSplitUser user(String number, String name) {
        return new ApiSplitgroupsMSplitUser().setMobileNumber(number).setName(name);
    }

    private static ApiSplitgroupsMSplit split(String number, double amount) {
        return new ApiSplitgroupsMSplit().setMobileNumber(number).setAmount(amount);
    }

    private <T extends Activity> T open(Class<T> type, Intent extras) {
        return Robolectric.buildActivity(type, new Intent(host.app(), type).putExtras(extras)).setup().get();
    }
}
