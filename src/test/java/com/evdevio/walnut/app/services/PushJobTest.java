/*
 * Exercises the app's FCM messaging service against the server from host.server(). deliver builds
 * a data message from key/value pairs, runs onMessageReceived on a worker thread and then settles
 * started services. The tests then inspect what each push_command left behind: server reports,
 * notifications by id, backup counts, sync requests, preferences and queued service starts.
 * Further tests cover the app-version window, the stacking of group messages, and a new token that
 * leads to a registration service run which fetches the server's notifications.
 */
package com.evdevio.walnut.app.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPingPong;
import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.MapATMActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.WebViewActivity;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 32: push messages from the backend, delivered to the app's messaging service as FCM does,
 * and a new push token registered with the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void pushCommandsReachTheUserAndTheBackend() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        DBHelper db = app.getDbHelper();
        // One stored transaction, marked as backed up, gives the reset_backup push a row to act
        // on; the count checked after that push is 1.
        Transaction spend = new Transaction("HDFCBK", "Spent Rs 450 at Big Bazaar", new Date(1500000000000L));
        spend.setTransaction("1234", 450.0, new Date(1500000000000L), "Big Bazaar", 1);
        db.writeTransactionToDb(spend);
        db.markTransactionBackedUpData(db.getTransactionBackupData(10));
        WalnutGcmListenerService service = Robolectric.buildService(WalnutGcmListenerService.class).create().get();

        deliver(service, "push_command", "ping", "ping_id", "p-1");
        // The ping is answered by a pong reported under the account, carrying the ping id and a
        // device UUID built from the account name.
        WalnutMPingPong pong = (WalnutMPingPong) host.server().getReported(AppHost.ACCOUNT).get(0);
        assertEquals("p-1", pong.get("ping_id"));
        assertEquals("device-uuid-" + AppHost.ACCOUNT, pong.get("device_uuid"));

        deliver(service, "push_command", "ping_msg", "ping_id", "p-2", "notification_title", "Walnut offers",
                "notification_msg", "Cashback on bills", "load_url", "https://app-home.example/offers");
        // ping_msg posts its message as notification 90002, and its content intent opens
        // WebViewActivity with load_url as its data.
        Notification message = notification(90002);
        assertEquals("Cashback on bills", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("https://app-home.example/offers", opens.getDataString());

        deliver(service, "push_command", "reset_backup", "all", "true");
        assertEquals(1, db.getTransactionBackupCount(false));
        Account sync = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];
        // A sync request exists for the account of the app's account type on the authority formed
        // from the package name plus .provider.
        assertTrue(ShadowContentResolver.getStatus(sync, app.getPackageName() + ".provider").syncRequests > 0);

        deliver(service, "push_command", "txn_add", "group_uuid", "g-1", "notification_msg", "Ravi added Dinner 600");
        // Group pushes post under id 5009, the same id that the stacking test reads.
        assertEquals("Ravi added Dinner 600", notification(5009).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        host.server().publishNotification("{\"notification_uuid\":\"n-1\",\"notification_type\":\"url\","
                + "\"notification_sub_type\":\"info\",\"title\":\"Bill due tomorrow\",\"short_desc\":\"Airtel Rs 499\","
                + "\"long_desc\":\"Airtel postpaid Rs 499 is due tomorrow\",\"url\":\"https://app-home.example/bills\","
                + "\"show_notification\":true,\"silent_update\":false}");
        // The push carries no content of its own; the title asserted on 90003 exists only in the
        // item published to the server just before.
        deliver(service, "push_command", "new_notification");
        assertEquals("Bill due tomorrow", notification(90003).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        deliver(service, "push_command", "notify_atm", "atm_uuid", "atm-sample-1", "atm_lat", "12.9756",
                "atm_lon", "77.605", "notification_title", "Cash at MG Road", "notification_msg", "An ATM near you has cash");
        Intent atm = null;
        // The ATM notification is not looked up by id; every posted notification is scanned for a
        // content intent to MapATMActivity, and the last match is kept.
        for (Notification n : notifications()) {
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            if (intent.getComponent() != null && MapATMActivity.class.getName().equals(intent.getComponent().getClassName())) {
                atm = intent;
            }
        }
        assertNotNull(atm);
        assertEquals("atm-sample-1", atm.getStringExtra("atmUUID"));
        // The latitude string 12.9756 is expected as a double extra and compared within 1e-9.
        assertEquals(12.9756, atm.getDoubleExtra("latitude", 0), 1e-9);

        // commit writes synchronously, so the flag is true before the push arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Pref-UPIProfileFetched", true).commit();
        deliver(service, "push_command", "logout_upi");
        // The default here is true, so reading false proves the push stored false rather than only
        // removing the key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Pref-UPIProfileFetched", true));
        assertEquals("SYNC_ACCOUNTS", StartedServices.nextWithAction("SYNC_ACCOUNTS").getAction());
    }

    /** A push for other app versions is dropped before its command runs. */
    @Test
    public void aPushOutsideTheAppVersionRangeIsIgnored() throws Exception {
        host.completedInstall();
        WalnutGcmListenerService service = Robolectric.buildService(WalnutGcmListenerService.class).create().get();

        deliver(service, "push_command", "ping", "ping_id", "old", "max_app_version", "416");
        deliver(service, "push_command", "ping", "ping_id", "new", "min_app_version", "418");
        // The asserts below hold only when the app reports version 417: a max of 416 excludes it,
        // a min of 418 excludes it, and bounds of 417 to 417 admit it.
        deliver(service, "push_command", "ping", "ping_id", "this", "min_app_version", "417", "max_app_version", "417");

        List<Object> reported = host.server().getReported(AppHost.ACCOUNT);
        assertEquals(1, reported.size());
        assertEquals("this", ((WalnutMPingPong) reported.get(0)).get("ping_id"));
    }

    /** Group messages stack in one notification, newest last, counted in its title. */
    @Test
    public void groupPushesStackInOneNotification() throws Exception {
        host.completedInstall();
        WalnutGcmListenerService service = Robolectric.buildService(WalnutGcmListenerService.class).create().get();

        deliver(service, "push_command", "txn_add", "group_uuid", "g-1", "notification_msg", "Ravi added Dinner 600");
        deliver(service, "push_command", "comment_add", "group_uuid", "g-1", "notification_msg", "Meera: paid my share");

        Notification stacked = notification(5009);
        // The title counts the messages, and the text lines keep arrival order, oldest first.
        assertEquals("2 Group messages", stacked.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] lines = stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("Ravi added Dinner 600", lines[0].toString());
        assertEquals("Meera: paid my share", lines[1].toString());
    }

    /** A new token from FCM is registered with the backend, which answers with its news feed. */
    @Test
    public void aNewTokenIsRegisteredWithTheBackend() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        host.server().publishNotification("{\"notification_uuid\":\"n-2\",\"notification_type\":\"url\","
                + "\"notification_sub_type\":\"info\",\"title\":\"Your food spends are down\","
                + "\"url\":\"https://app-home.example/insights\",\"show_notification\":false}");
        WalnutGcmListenerService service = Robolectric.buildService(WalnutGcmListenerService.class).create().get();

        // onNewToken leaves a start of GcmInstanceIdListenerService with the instance-id action
        // queued, and the registration and fetch are seen after run executes it.
        service.onNewToken("fcm-token-1");
        StartedServices.run(GcmInstanceIdListenerService.class,
                StartedServices.nextWithAction("com.google.firebase.INSTANCE_ID_EVENT"));

        // A nonzero last-fetch time shows that the feed was fetched; the item is stored even
        // though its show_notification is false.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("Pref-LST-Get-Notifications", 0) > 0);
        assertEquals("Your food spends are down", app.getDbHelper().getNotifications().get(0).getTitle());
    }

    /** Delivers a data message as FCM does: on a worker thread of the messaging service. */
    static void deliver(WalnutGcmListenerService service, String... keyValues) throws Exception {
        Bundle data = new Bundle();
        data.putString("from", "walnut-backend");
        // The arguments are read as key, value pairs; an odd count runs past the end of the array
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // get() blocks until onMessageReceived returns and rethrows any failure wrapped in an
            // ExecutionException, so a crash in the handler fails the test.
            worker.submit(() -> service.onMessageReceived(new RemoteMessage(data))).get();
        } finally {
            worker.shutdown();
        }
        // Called after every push, so the asserts that follow see what the push set off.
        StartedServices.settle();
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) WalnutApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The list is a copy, so notifications posted later do not change a list that is already
        // being scanned.
        return new ArrayList<>(shadowOf(manager).getAllNotifications());
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) WalnutApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // Fails with the id in its message when nothing is posted under that id.
        assertNotNull("no notification " + id, notification);
        return notification;
    }
}
