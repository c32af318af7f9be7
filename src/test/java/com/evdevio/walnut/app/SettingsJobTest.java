package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.preference.PreferenceFragment;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.services.AlarmJobs;

import com.evdevio.walnut.app.services.BankSms;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutNotificationService;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 29: the settings screens, and what the rest of the app does with what is set there. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theExpenseSettingsSilenceNewTransactionsSetTheNetBankingLimitAndMoveTheBillReminder() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 10);
        receive(app, "AD-HDFCBK", "HDFC Bank Credit Card xx5678 statement: Total due Rs 12,340.00, Min due Rs 617.00, due by "
                + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(due.getTime()) + ".");

        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        settings.findViewById(R.id.prefs_layout_expense_settings_rl).performClick();
        ShadowActivity.IntentForResult expenseStart = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AppExpenseSettingsActivity.class.getName(), expenseStart.intent.getComponent().getClassName());
        AppExpenseSettingsActivity expense = Robolectric.buildActivity(AppExpenseSettingsActivity.class, expenseStart.intent).setup().get();
        // net banking and UPI spends of Rs 5,000 or more are not expenses
        AppHost.clickPreference(shownFragment(expense), R.string.upiNetbankingLimitPrefKey);
        ShadowDialog.getLatestDialog().findViewById(R.id.radio_5).performClick();
        // bills are reminded of five days before they are due: the bill alarm moves
        AppHost.clickPreference(shownFragment(expense), R.string.bill_due_date_pref_key);
        Dialog days = ShadowDialog.getLatestDialog();
        ((NumberPicker) days.findViewById(R.id.number_picker)).setValue(5);
        ((AlertDialog) days).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("com.walnut.app.service.SETUP_ALARMS"));
        due.add(Calendar.DATE, -5);
        due.set(Calendar.HOUR_OF_DAY, 9);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        assertEquals(due.getTimeInMillis(), AlarmJobs.scheduled(5004).triggerAtTime);

        AppHost.clickPreference(shownFragment(expense), R.string.pref_title_notifications_settings);
        PreferenceFragment notifications = shownFragment(expense);
        assertEquals(AppPrefNotificationFragment.class, notifications.getClass());
        AppHost.clickPreference(notifications, R.string.pref_key_smart_notifications);

        receive(app, "VM-HDFCBK", "Rs 450.00 spent on HDFC Bank Debit Card xx1234 at BIG BAZAAR on 18-03-2024. Avl bal: Rs 5000.00");
        receive(app, "VM-ICICIB", "ICICI Bank A/c XX4321 debited for Rs 6,000.00 on 18-Mar-2024; NEFT to RAVI. Avl Bal Rs 20,000.00");

        assertEquals(2, app.getDbHelper().getTransactionBackupCount(false));
        Transaction neft = (Transaction) app.getDbHelper().getTransactions(null, new int[]{4}, null, null, null, true).get(0);
        assertTrue(neft.isNotAnExpense());
        assertEquals(app.getString(R.string.transfer_category), neft.getTxnCategories());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            CharSequence text = posted.extras.getCharSequence(Notification.EXTRA_TEXT);
            assertTrue(String.valueOf(text), text == null || !text.toString().contains("450"));
        }
    }

    /**
     * "Hide duplicate SMS notifications" enables the notification listener, which then removes
     * the SMS app's notification of a message the app has notified itself.
     */
    @Test
    public void hidingDuplicateSmsNotificationsRemovesTheSmsAppsCopy() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        Intent open = new Intent(app, AppExpenseSettingsActivity.class).setAction("ShowNotificationsSettings");
        AppExpenseSettingsActivity expense = Robolectric.buildActivity(AppExpenseSettingsActivity.class, open).setup().get();
        AppHost.clickPreference(shownFragment(expense), R.string.pref_key_notification_enable);
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        ComponentName listener = new ComponentName(app, WalnutNotificationService.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(listener));

        String sms = "Rs 450.00 spent on HDFC Bank Debit Card xx1234 at BIG BAZAAR";
        WalnutNotificationService service = Robolectric.buildService(WalnutNotificationService.class).create().get();
        ShadowNotificationListenerService shadow = shadowOf(service);
        shadow.addActiveNotification("com.android.messaging", 7, textNotification(app, sms));
        StatusBarNotification own = new StatusBarNotification(app.getPackageName(), app.getPackageName(), 12, sms,
                Process.myUid(), 0, textNotification(app, "HDFC Bank debit (1234)"), Process.myUserHandle(), null,
                System.currentTimeMillis());
        shadow.addActiveNotification(own);
        service.onNotificationPosted(own);

        // The listener cancels after a delay of 1.5 s on a looper of its own thread, which ends
        // with it: only the main looper is run, moving the clock on.
        for (int i = 0; i < 40 && service.getActiveNotifications().length != 1; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(app.getPackageName(), service.getActiveNotifications()[0].getPackageName());
    }

    /** A row of the accounts list marks its account as not an expense. */
    @Test
    public void anAccountsRowMarksItAsNotAnExpense() throws Exception {
        host.completedInstall();
        Account account = host.app().getDbHelper().createAccount("HDFC Bank debit", "1234", 1, true, null);
        AppExpenseSettingsActivity expense = Robolectric.buildActivity(AppExpenseSettingsActivity.class).setup().get();
        AppHost.clickPreference(shownFragment(expense), R.string.pref_accounts_key);
        ShadowLooper.idleMainLooper();
        ListView rows = expense.findViewById(R.id.accounts_list);
        shadowOf(rows).populateItems();
        View notExpense = rows.getChildAt(0).findViewById(R.id.account_not_expense);
        assertEquals(View.VISIBLE, notExpense.getVisibility());
        notExpense.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(host.app().getDbHelper().getAccountById(account.get_id()).isNotAnExpenseAccount());
    }

    private static void receive(WalnutApp app, String sender, String body) throws Exception {
        app.sendBroadcast(BankSms.received(sender, body, System.currentTimeMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));
    }

    private static Notification textNotification(Context context, String text) {
        return new NotificationCompat.Builder(context, "1008")
                .setSmallIcon(R.drawable.ic_logo).setContentText(text).build();
    }

    static PreferenceFragment shownFragment(Activity activity) {
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_holder);
    }
}
