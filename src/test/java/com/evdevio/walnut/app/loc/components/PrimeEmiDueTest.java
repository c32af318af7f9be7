package com.evdevio.walnut.app.loc.components;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDown;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEMI;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocRepaymentDetails;
import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.WalnutAlarmManager;
import com.evdevio.walnut.app.loc.LocSupport;
import com.evdevio.walnut.app.loc.views.LOCTopupEMIActivity;
import com.evdevio.walnut.app.services.AlarmReceiver;
import com.evdevio.walnut.app.services.WalnutGcmListenerService;
import com.evdevio.walnut.app.services.WalnutJobIntentService;
import com.google.api.client.util.DateTime;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22's system entries: the Prime due alarm (5016) reminds of an EMI falling due, and the
 * backend's drawdown_update push brings a paid EMI to the app and opens that top-up.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimeEmiDueTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void anEmiDueTomorrowIsRemindedWhenTheDueAlarmGoesOff() throws Exception {
        host.completedInstall();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 12);
        WalnutMEMI emi = new WalnutMEMI();
        emi.set("emi_uuid", "dd-1-1");
        emi.set("due_date", new DateTime(tomorrow.getTimeInMillis()));
        emi.set("emi_amount", 2107L);
        emi.set("status", "pending");
        WalnutMDrawDown drawDown = new WalnutMDrawDown();
        drawDown.set("dd_uuid", "dd-1");
        drawDown.set("dd_name", "Laptop");
        drawDown.set("dd_status", "success");
        drawDown.set("loan_amount", 12000L);
        drawDown.set("start_date", new DateTime(System.currentTimeMillis()));
        drawDown.set("interest_free", false);
        drawDown.set("is_one_time_payment", false);
        drawDown.set("emi_table", Collections.singletonList(emi));
        WalnutApp.getInstance().getDbHelper().createOrUpdateLoanDrawDown(LoanDrawDown.newInstance(drawDown));

        assertTrue(WalnutAlarmManager.setupNextLOCBillAlarm(host.app()));
        AlarmManager alarms = (AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE);
        PendingIntent due = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == 5016) {
                due = alarm.operation;
            }
        }
        assertNotNull(due);
        Intent fired = shadowOf(due).getSavedIntent();
        new AlarmReceiver().onReceive(host.app(), fired);
        Method work = WalnutJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(WalnutJobIntentService.class).create().get(), fired);

        Notification reminder = notification();
        assertEquals("Prime EMI Due ", shadowOf(reminder).getContentTitle().toString());
        assertEquals("Rs2,107.00 - Laptop due tomorrow",
                reminder.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
    }

    @Test
    public void aPaidEmiPushedByTheBackendReachesTheTopUpAndItsNotice() throws Exception {
        LoanDrawDown topUp = laptopTopUp();
        LoanEMI first = WalnutApp.getInstance().getDbHelper().getFirstLoanEmiByDrawDownUUID(topUp.getUUID());
        assertEquals(LoanEMI.STATUS_PENDING, first.getStatus());

        WalnutMLocRepaymentDetails paid = new WalnutMLocRepaymentDetails();
        paid.setDrawdownUuid(topUp.getUUID());
        paid.setAmount((double) first.getAmount());
        paid.setPaymentType("EMI Payment");
        WalnutApp.getInstance().getWalnutApiService().loc().updateRepayment(paid).execute();

        WalnutGcmListenerService push = Robolectric.buildService(WalnutGcmListenerService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("walnut@fcm.googleapis.com")
                .addData("push_command", "drawdown_update").addData("push_subcommand", "paid_emi")
                .addData("drawdown_uuid", topUp.getUUID()).addData("show_notification", "true")
                .addData("notification_msg", "We have received your EMI").build());
        ShadowLooper.idleMainLooper();

        int paidEmis = 0;
        for (LoanEMI emi : WalnutApp.getInstance().getDbHelper().getLoanEmiByDrawDownUUID(topUp.getUUID())) {
            paidEmis += emi.getStatus() == LoanEMI.STATUS_PAID ? 1 : 0;
        }
        assertEquals(1, paidEmis);
        assertEquals(LoanEMI.STATUS_PAID, WalnutApp.getInstance().getDbHelper().getFirstLoanEmiByDrawDownUUID(topUp.getUUID()).getStatus());
        Notification notice = notification();
        assertEquals("We have received your EMI", shadowOf(notice).getContentText().toString());
        Intent opens = shadowOf(notice.contentIntent).getSavedIntents()[shadowOf(notice.contentIntent).getSavedIntents().length - 1];
        assertEquals(LOCTopupEMIActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(topUp.getUUID(), opens.getStringExtra("DrawdownUUID"));
    }

    @Test
    public void aTopUpOpenedAtItsEmiShowsTheEmiAsTheServerHasIt() throws Exception {
        LoanDrawDown topUp = laptopTopUp();
        // the phone's copy from an earlier sync, when this EMI was three days overdue
        LoanEMI first = WalnutApp.getInstance().getDbHelper().getFirstLoanEmiByDrawDownUUID(topUp.getUUID());
        first.setStatus(LoanEMI.STATUS_DELAYED);
        first.setDueDate(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L);
        WalnutApp.getInstance().getDbHelper().createOrUpdateLoanEMI(first);

        LOCTopupEMIActivity screen = Robolectric.buildActivity(LOCTopupEMIActivity.class,
                LOCTopupEMIActivity.launchIntent(host.app(), first.getUUID())).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.emi_overdue_message).getVisibility());
    }

    @Test
    public void aTopUpNotOnThePhoneIsReportedNotFound() throws Exception {
        LocSupport.approvedLine(host);
        Robolectric.buildActivity(LOCTopupEMIActivity.class,
                LOCTopupEMIActivity.launchIntentForDrawDownInfo(host.app(), "dd-gone")).setup();
        assertEquals("Could not find loan application", ShadowToast.getTextOfLatestToast());
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** A three-month top-up of 12000 drawn on an approved line. */
    private LoanDrawDown laptopTopUp() throws Exception {
        LocSupport.approvedLine(host);
        LoanDrawDown topUp = new LoanDrawDown();
        topUp.setName("Laptop");
        topUp.setCategory("Phone/Gadget");
        topUp.setAmount(12000);
        topUp.setTenure(3);
        topUp.setTenureType("months");
        LOCApi.DrawDown(host.app(), topUp, null, new LOCApi.OnCompleteListenerHelper());
        ShadowLooper.idleMainLooper();
        return topUp;
    }
}
