/*
 * Tests settling split balances with a friend against a backend store, reached through the app's
 * API and a second API that acts for the friend. setUp installs the app, verifies the user's
 * number, creates the friend and the named groups, and keeps the friend in a field the tests
 * share, so it must run first in each test. Each test records a shared expense and fetches the
 * group, then drives FriendsSettlementActivity or a push notification. Afterwards it reads the
 * group back with onServer and the pushes sent with pushTo. Running PaymentService's group sync
 * brings the server's results back to the screen.
 */
package com.evdevio.walnut.app;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.appspot.walnut_backend_2014.server.BackendStore;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroupInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitSettleReminder;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitUser;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Otp;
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

import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: settle reminders and settling up with a friend. */
@RunWith(RobolectricTestRunner.class)
public class SettleJobTest {

    @Rule
    public AppHost host = new AppHost();

    private SplitSupport.Friend ravi;

    /**
     * Creates one group with the friend for each name and returns the last one, or null when
     * called with no names.
     */
    private Group setUp(String... groups) throws Exception {
        host.completedInstall();
        SplitSupport.verifyNumber(host, "9000000001", "Asha");
        ravi = new SplitSupport.Friend(host, "ravi@example.com", "9000000002", "Ravi");
        Group group = null;
        for (String name : groups) {
            group = SplitSupport.group(name, "Ravi", ravi.number);
        }
        return group;
    }

    private WalnutMSplitUser asha() {
        // The verified user, in the split user form that the API takes.
        return Otp.getSelf().toWalnutSplitUser();
    }

    @Test
    public void aFriendWhoOwesIsRemindedAndTheirCashSettlesTheGroupOnTheServer() throws Exception {
        Group group = setUp("Dinner club");
        // The user pays 300, split with the friend, so the friend owes half: 150.
        SplitSupport.spend(host.app().getWalnutApiService(), group.getUUID(), asha(), 300, "Barbeque Nation", ravi.user());
        SplitSupport.fetch(group);

        MainActivity main = host.<MainActivity>launch().get();
        BottomBar bar = main.findViewById(R.id.bottom_bar);
        bar.getTabWithId(R.id.bb_payments_layout).performClick();
        // The balance appears once loaded, so the test polls for the 150 due to the user.
        SplitSupport.waitFor(() -> AppHost.screenText(main).contains("You get\nRs150"));
        main.findViewById(R.id.rl_you_get).performClick();
        ShadowActivity.IntentForResult youGet = shadowOf(main).getNextStartedActivityForResult();
        FriendsSettlementActivity settle = Robolectric.buildActivity(FriendsSettlementActivity.class, youGet.intent).setup().get();
        ListView friends = settle.findViewById(R.id.friend_settlement_list);
        SplitSupport.layout(friends);
        assertTrue(AppHost.screenText(settle).contains("Ravi"));

        // A reminder goes to Ravi's phone as a push.
        friends.getChildAt(0).findViewById(R.id.contact_reminder).performClick();
        Dialog remind = ShadowDialog.getLatestDialog();
        ((EditText) remind.findViewById(R.id.message_body_edittext)).setText("Dinner money please");
        // Pressing cancel_button here sends the reminder; the push then lands in the server's
        // outbox.
        remind.findViewById(R.id.cancel_button).performClick();
        // The push body carries the settle_reminder marker and the typed message.
        SplitSupport.waitFor(() -> pushTo(ravi.number).text.contains("settle_reminder"));
        assertTrue(pushTo(ravi.number).text, pushTo(ravi.number).text.contains("Dinner money please"));

        // Ravi hands over the cash; Asha settles it.
        friends.getChildAt(0).findViewById(R.id.contact_settle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.settle_container).performClick();
        // Settling in cash clears the group's outstanding balances on the server and records 150
        // received.
        SplitSupport.waitFor(() -> onServer(group).getMagicBalances().isEmpty());
        assertEquals(150.0, onServer(group).getCallerBalances().getYouReceived(), 0.001);

        // The app syncs the groups it settled in, and the list shows the friend settled.
        StartedServices.run(PaymentService.class, StartedServices.nextWithAction("walnut.payment.service.SYNC_GROUPS"));
        // Running the group sync pulls in the settled state, after which the friend's row reads
        // Settled.
        SplitSupport.waitFor(() -> AppHost.screenText(settle).contains("Settled"));
    }

    @Test
    public void aReminderPushNamesTheFriendAndOpensWhatIsOwedToThem() throws Exception {
        Group group = setUp("Dinner club");
        // Here the friend pays 300 split with the user, so the user owes 150, and the friend's own
        // API sends the reminder.
        SplitSupport.spend(ravi.api, group.getUUID(), ravi.user(), 300, "Barbeque Nation", asha());
        SplitSupport.fetch(group);
        ravi.api.split().settleReminder(new WalnutMSplitSettleReminder().setReminderFrom(ravi.user())
                .setReminderTo(asha()).setGroupUuid(group.getUUID()).setUserMessage("Dinner money please")).execute();

        @SuppressWarnings("unchecked")
        Map<String, String> data = new Gson().fromJson(pushTo(asha().getMobileNumber()).text, Map.class);
        Robolectric.setupService(WalnutGcmListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("walnut").setData(data).build());

        NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ravi reminded you to settle up", shadowOf(reminder).getContentTitle().toString());
        assertEquals("Dinner money please", shadowOf(reminder).getContentText().toString());
        // Without UPI set up there is nothing to pay with: only the call action is offered.
        for (Notification.Action action : reminder.actions == null ? new Notification.Action[0] : reminder.actions) {
            assertTrue(action.title.toString(), !action.title.toString().equals("Pay Now"));
        }

        // The notification opens the settlement screen with the SettleReminder action.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals("SettleReminder", open.getAction());
        FriendsSettlementActivity settle = Robolectric.buildActivity(FriendsSettlementActivity.class, open).setup().get();
        SplitSupport.layout(settle.findViewById(R.id.friend_settlement_list));
        String screen = AppHost.screenText(settle);
        assertTrue(screen, screen.contains("Rs150"));
        // Showing what is owed clears the reminder notification, leaving none active.
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void aPartPaymentClearsTheSmallerDebtFirstAndLeavesTheRestOwed() throws Exception {
        // setUp creates no groups here; the two groups are made separately so each can be checked
        // on its own.
        setUp();
        Group trip = SplitSupport.group("Trip", "Ravi", ravi.number);
        Group flat = SplitSupport.group("Flat", "Ravi", ravi.number);
        SplitSupport.spend(host.app().getWalnutApiService(), trip.getUUID(), asha(), 200, "Taxi", ravi.user());
        // The friend owes 100 for the trip and 50 for the flat, 150 in all, which is the amount
        // the settle sheet fills in.
        SplitSupport.spend(host.app().getWalnutApiService(), flat.getUUID(), asha(), 100, "Groceries", ravi.user());
        SplitSupport.fetch(trip);
        SplitSupport.fetch(flat);

        FriendsSettlementActivity settle = Robolectric.buildActivity(FriendsSettlementActivity.class,
                FriendsSettlementActivity.launchIntent(host.app(), null, 2)).setup().get();
        ListView friends = settle.findViewById(R.id.friend_settlement_list);
        SplitSupport.layout(friends);
        friends.getChildAt(0).findViewById(R.id.contact_settle).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText amount = sheet.findViewById(R.id.bs_total_amount);
        assertEquals("150", amount.getText().toString());
        // Worked example: paying 120 first clears the smaller 50 on the flat, then 70 goes to the
        // trip, leaving 30 owed there.
        amount.setText("120");
        sheet.findViewById(R.id.settle_container).performClick();
        sheet.findViewById(R.id.settle_container).performClick();

        // Waits on the trip, which takes the remainder, before checking both groups.
        SplitSupport.waitFor(() -> onServer(trip).getCallerBalances().getYouReceived() > 0);
        assertEquals(50.0, onServer(flat).getCallerBalances().getYouReceived(), 0.001);
        assertTrue(onServer(flat).getMagicBalances().isEmpty());
        assertEquals(70.0, onServer(trip).getCallerBalances().getYouReceived(), 0.001);
        assertEquals(30.0, onServer(trip).getMagicBalances().get(0).getAmount(), 0.001);
        // After the sync the list shows the 30 still owed.
        StartedServices.run(PaymentService.class, StartedServices.nextWithAction("walnut.payment.service.SYNC_GROUPS"));
        SplitSupport.waitFor(() -> AppHost.screenText(settle).contains("Owes you\nRs30.00"));
    }

    @Test
    public void settlingWithAFriendTheUserOwesPaysWhatIsOwed() throws Exception {
        Group group = setUp("Dinner club");
        // The friend pays here, so settling from the user's side pays out 150 rather than
        // receiving it.
        SplitSupport.spend(ravi.api, group.getUUID(), ravi.user(), 300, "Barbeque Nation", asha());
        SplitSupport.fetch(group);

        FriendsSettlementActivity settle = Robolectric.buildActivity(FriendsSettlementActivity.class,
                FriendsSettlementActivity.launchIntent(host.app(), null, 1)).setup().get();
        ListView friends = settle.findViewById(R.id.friend_settlement_list);
        SplitSupport.layout(friends);
        friends.getChildAt(0).findViewById(R.id.contact_settle).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("150", ((EditText) sheet.findViewById(R.id.bs_total_amount)).getText().toString());
        sheet.findViewById(R.id.settle_container).performClick();
        sheet.findViewById(R.id.settle_container).performClick();

        // The server records the payment as settled by the user and clears the group's balances.
        SplitSupport.waitFor(() -> onServer(group).getCallerBalances().getYouSettled() > 0);
        assertEquals(150.0, onServer(group).getCallerBalances().getYouSettled(), 0.001);
        assertTrue(onServer(group).getMagicBalances().isEmpty());
        StartedServices.run(PaymentService.class, StartedServices.nextWithAction("walnut.payment.service.SYNC_GROUPS"));
        SplitSupport.waitFor(() -> AppHost.screenText(settle).contains("Settled"));
    }

    /**
     * Scans the server outbox for push messages to the number and returns the last one in outbox
     * order, or null when none was sent.
     */
    private BackendStore.Message pushTo(String number) {
        BackendStore.Message push = null;
        for (BackendStore.Message message : host.server().getOutbox()) {
            if (message.channel.equals("push") && message.address.equals(number)) {
                push = message;
            }
        }
        return push;
    }

    private WalnutMGroupInfo onServer(Group group) {
        try {
            // Reads the group back from the server for this device. An IOException is rethrown as
            // an AssertionError, so callers need no throws clause.
            return host.app().getWalnutApiService().group().get(SplitSupport.deviceUuid(host), group.getUUID(), 0L).execute();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
