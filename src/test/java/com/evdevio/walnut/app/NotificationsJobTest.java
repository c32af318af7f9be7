package com.evdevio.walnut.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotification;
import com.evdevio.walnut.app.components.Notification;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Date;

import static com.evdevio.walnut.app.SpendFixtures.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the insights the backend publishes, on the home card and in the feed, and favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NotificationsJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        SpendFixtures.synchronousRx();
        host.completedInstall();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void aPublishedInsightIsShownOnHomeAndInTheFeedAndItsFavouriteReachesTheBackend() throws Exception {
        host.server().publishNotification("{\"notification_uuid\":\"insight-1\",\"notification_type\":\"image\","
                + "\"notification_sub_type\":\"food_spends\",\"title\":\"Your food spends are down\","
                + "\"short_desc\":\"Rs 1,200 less than last month\",\"image_url\":\"https://app-home.example/insights/food.png\","
                + "\"show_notification\":false,\"show_on_main_screen\":true}");
        String deviceUuid = PreferenceManager.getDefaultSharedPreferences(host.app()).getString("Pref-Device-Uuid", null);
        // what the push services do, off the main thread, when the backend has something new
        Thread sync = new Thread(() -> host.app().updateWalnutUserNotifications(host.app(), "push-token-1", deviceUuid));
        sync.start();
        while (sync.isAlive()) {
            ShadowLooper.idleMainLooper();
            sync.join(20);
        }

        // a device syncs by default: no "turn on sync" card comes first
        ContentResolver.setMasterSyncAutomatically(true);
        MainActivity main = host.<MainActivity>launch().get();
        assertTrue(AppHost.screenText(main), AppHost.screenText(main).contains("Rs 1,200 less than last month"));
        main.findViewById(R.id.see_all_insights).performClick();
        NotificationsActivity feed = open(NotificationsActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(AppHost.screenText(feed), AppHost.screenText(feed).contains("Rs 1,200 less than last month"));

        feed.findViewById(R.id.notificationPriority).performClick();
        for (int i = 0; i < 100 && !favouriteOnBackend(deviceUuid); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(favouriteOnBackend(deviceUuid));
        assertTrue(host.app().getDbHelper().getNotifications().get(0).isFavorite());
    }

    @Test
    public void aGifInsightShowsAsACardInTheFeed() {
        Notification gif = new Notification();
        gif.setType(4);
        gif.setUUID("gif-1");
        gif.setTitle("Your weekend spends");
        gif.setImageUrl("https://app-home.example/insights/weekend.gif");
        gif.setNotificationTime(new Date());
        host.app().getDbHelper().createOrUpdateNotification(gif);
        ContentResolver.setMasterSyncAutomatically(true);
        NotificationsActivity feed = open(NotificationsActivity.class, new Intent(host.app(), NotificationsActivity.class));
        assertTrue(AppHost.screenText(feed), AppHost.screenText(feed).contains("Your weekend spends"));
    }

    private boolean favouriteOnBackend(String deviceUuid) throws Exception {
        WalnutMUserInfo info = new WalnutMUserInfo();
        info.setDeviceUuid(deviceUuid);
        info.setNotificationSyncTime(0L);
        for (WalnutMUserNotification n : host.app().getWalnutApiService().user().whatsNew(info).execute().getObjects()) {
            if ("insight-1".equals(n.getNotificationUuid())) {
                return Boolean.TRUE.equals(n.getFavourite());
            }
        }
        return false;
    }
}
