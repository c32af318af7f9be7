package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroupInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroups;
import com.appspot.walnut_backend_2014.server.BackendStore;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutGcmListenerService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.roughike.bottombar.BottomBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: groups and split expenses. */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aGroupMadeFromThePaymentsTabIsOnTheServerAndInTheList() throws Exception {
        host.completedInstall();
        SplitSupport.contacts("Ravi", "+919000000002", "Meera", "9000000003");
        MainActivity main = host.<MainActivity>launch().get();
        SplitSupport.verifyNumber(host, "9000000001", "Asha");
        BottomBar bar = main.findViewById(R.id.bottom_bar);
        bar.getTabWithId(R.id.bb_payments_layout).performClick();
        SplitSupport.viewWithText(bar, "+").performClick();

        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectGroupMembersActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectGroupMembersActivity members = Robolectric.buildActivity(SelectGroupMembersActivity.class, pick.intent).setup().get();
        RecyclerView list = members.findViewById(R.id.all_contacts_rv);
        SplitSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        SplitSupport.layout(list);
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        members.findViewById(R.id.next_fab).performClick();

        ShadowActivity.IntentForResult create = shadowOf(members).getNextStartedActivityForResult();
        CreateGroupActivity createGroup = Robolectric.buildActivity(CreateGroupActivity.class, create.intent).setup().get();
        ((EditText) createGroup.findViewById(R.id.group_name)).setText("Goa trip");
        createGroup.findViewById(R.id.group_done_icon).performClick();
        SplitSupport.waitFor(createGroup::isFinishing);

        Intent created = shadowOf(createGroup).getResultIntent();
        long groupId = created.getLongExtra("GroupId", -1);
        Group group = DBHelper.getInstance(main).getGroupById(groupId);
        assertNotNull(group);
        assertEquals("Goa trip", group.getName());
        assertEquals(3, group.getMembers().size());

        // The members' screen hands the new group up, and the home screen opens it.
        shadowOf(members).receiveResult(create.intent, Activity.RESULT_OK, created);
        shadowOf(main).receiveResult(pick.intent, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(groupId, opened.getLongExtra("GroupID", -1));
        GroupViewActivity groupView = Robolectric.buildActivity(GroupViewActivity.class, opened).setup().get();
        SplitSupport.waitFor(() -> AppHost.screenText(groupView).contains("Goa trip"));
        SplitSupport.waitFor(() -> AppHost.screenText(main).contains("Goa trip"));

        WalnutMGroups onServer = host.app().getWalnutApiService().groups().get(SplitSupport.deviceUuid(host), 0L).execute();
        assertEquals(1, onServer.getGroups().size());
        assertEquals(group.getUUID(), onServer.getGroups().get(0).getUuid());
        assertEquals("+919000000003", onServer.getGroups().get(0).getMembers().get(2).getMobileNumber());
    }

    @Test
    public void aNewGroupOfAnExistingGroupsMembersOffersThatGroup() throws Exception {
        host.completedInstall();
        SplitSupport.verifyNumber(host, "9000000001", "Asha");
        SplitSupport.group("Flat", "Ravi", "+919000000002", "Meera", "+919000000003");
        ArrayList<ContactInfo> members = new ArrayList<>();
        members.add(ContactInfo.getInstance(host.app(), "+919000000002", "Ravi"));
        members.add(ContactInfo.getInstance(host.app(), "+919000000003", "Meera"));
        Intent create = new Intent(host.app(), CreateGroupActivity.class).setAction("CreateGroup").putExtra("Contact", members);
        CreateGroupActivity createGroup = Robolectric.buildActivity(CreateGroupActivity.class, create).setup().get();
        ((EditText) createGroup.findViewById(R.id.group_name)).setText("Flat again");
        createGroup.findViewById(R.id.group_done_icon).performClick();
        assertNotNull(SplitSupport.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Flat"));
    }

    @Test
    public void anEqualSplitLeavesTheOddPaisaWithTheUserAndComesBackAsWhatOthersOwe() throws Exception {
        host.completedInstall();
        SplitSupport.verifyNumber(host, "9000000001", "Asha");
        Group group = SplitSupport.group("Flat", "Ravi", "+919000000002", "Meera", "+919000000003");
        long spend = SplitSupport.cashSpend(100, "Pizza Hut");

        GroupViewActivity groupView = Robolectric.buildActivity(GroupViewActivity.class,
                GroupViewActivity.launchIntent(host.app(), group.get_id(), -1, "Payments Layout")).setup().get();
        groupView.findViewById(R.id.send_comment_btn).performClick();
        ShadowActivity.IntentForResult select = shadowOf(groupView).getNextStartedActivityForResult();
        assertEquals(SelectTxnActivity.class.getName(), select.intent.getComponent().getClassName());
        shadowOf(groupView).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra("TransactionId", spend));

        ShadowActivity.IntentForResult split = shadowOf(groupView).getNextStartedActivityForResult();
        TransactionSplitActivity splitScreen = Robolectric.buildActivity(TransactionSplitActivity.class, split.intent).setup().get();
        SplitSupport.layout(splitScreen.getWindow().getDecorView());
        String shares = AppHost.screenText(splitScreen);
        assertTrue(shares, shares.matches("(?s).*Your share\n.*\n33\\.34\n.*33\\.33\n.*33\\.33\n.*"));
        splitScreen.findViewById(R.id.split_done_button).performClick();
        shadowOf(groupView).receiveResult(split.intent, shadowOf(splitScreen).getResultCode(), shadowOf(splitScreen).getResultIntent());

        SplitSupport.waitFor(() -> AppHost.screenText(groupView).contains("You Get\nRs66.66"));
        WalnutMGroupInfo onServer = host.app().getWalnutApiService().group()
                .get(SplitSupport.deviceUuid(host), group.getUUID(), 0L).execute();
        assertEquals(100.0, onServer.getGroupTotal(), 0.001);
        assertEquals(-66.66, onServer.getCallerBalances().getYouOwe(), 0.001);
    }

    @Test
    public void aGroupTheUserWasTakenOutOfShowsTheServersReason() throws Exception {
        host.completedInstall();
        SplitSupport.verifyNumber(host, "9000000001", "Asha");
        SplitSupport.Friend ravi = new SplitSupport.Friend(host, "ravi@example.com", "9000000002", "Ravi");
        Group group = SplitSupport.group("Flat", "Ravi", ravi.number);
        ravi.api.group().update(new WalnutMGroup().setUuid(group.getUUID())
                .setMembers(Collections.singletonList(ravi.user()))).execute();

        GroupViewActivity groupView = Robolectric.buildActivity(GroupViewActivity.class,
                GroupViewActivity.launchIntent(host.app(), group.get_id(), -1, "Payments Layout")).setup().get();
        SplitSupport.waitFor(() -> AppHost.screenText(groupView).contains("Not a member of this group"));
    }

    @Test
    public void aFriendsSpendReachesTheUserAsAGroupNotificationThatOpensTheGroup() throws Exception {
        host.completedInstall();
        SplitSupport.verifyNumber(host, "9000000001", "Asha");
        SplitSupport.Friend ravi = new SplitSupport.Friend(host, "ravi@example.com", "9000000002", "Ravi");
        Group group = SplitSupport.group("Flat", "Ravi", ravi.number);
        SplitSupport.spend(ravi.api, group.getUUID(), ravi.user(), 300, "Barbeque Nation", Otp.getSelf().toWalnutSplitUser());

        // The push the backend sends to Asha's phone for Ravi's spend.
        BackendStore.Message push = host.server().getOutbox().get(host.server().getOutbox().size() - 1);
        assertEquals(Otp.getSelf().number, push.address);
        @SuppressWarnings("unchecked")
        Map<String, String> data = new Gson().fromJson(push.text, Map.class);
        Robolectric.setupService(WalnutGcmListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("walnut").setData(data).build());
        StartedServices.run(PaymentService.class, StartedServices.nextWithAction("walnut.payment.service.SYNC_GROUPS"));

        NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(5009);
        assertTrue(shadowOf(notification).getContentText().toString().contains("Ravi added Barbeque Nation"));
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        assertEquals(GroupViewActivity.class.getName(), open.getComponent().getClassName());
        GroupViewActivity groupView = Robolectric.buildActivity(GroupViewActivity.class, open).setup().get();
        SplitSupport.waitFor(() -> AppHost.screenText(groupView).contains("You Owe\nRs150.00"));
        assertTrue(AppHost.screenText(groupView).contains("Barbeque Nation"));
    }
}
