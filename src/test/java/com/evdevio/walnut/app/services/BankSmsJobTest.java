package com.evdevio.walnut.app.services;

import android.content.Intent;
import android.os.Looper;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BankSmsJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aDebitCardSmsBecomesATransaction() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        host.completedInstall();
        WalnutApp app = host.app();
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MARCH, 15, 19, 22, 0);

        app.sendBroadcast(BankSms.received("AD-HDFCBK",
                "Rs.1,250.50 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on 15-03-2024. Avl bal: Rs.45,230.00",
                when.getTimeInMillis()));
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("START " + start);
        WalnutService svc = Robolectric.buildService(WalnutService.class, start).create().startCommand(0, 1).get();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper()) {
                    shadowOf(l).idle();
                }
            }
            Thread.sleep(100);
        }
        ArrayList<ShortSms> txns = app.getDbHelper().getTransactions(null, null, null, null, null, true);
        System.out.println("TXNS " + txns);
        System.out.println("STOPPED " + shadowOf(svc).isStoppedBySelf());
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) System.out.println("NOTIF " + n.extras);
        assertEquals(1, txns.size());
    }
}
