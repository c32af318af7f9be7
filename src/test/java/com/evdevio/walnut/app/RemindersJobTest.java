package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.WalnutAlarmManager;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen.AddNewReminderActivity;
import com.evdevio.walnut.app.services.AlarmJobs;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static com.evdevio.walnut.app.SpendFixtures.open;
import static com.evdevio.walnut.app.SpendFixtures.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: bills and reminders, their alarms and their notifications. */
@RunWith(RobolectricTestRunner.class)
public class RemindersJobTest {

    @Rule
    public AppHost host = new AppHost();

    private DBHelper mDb;

    @Before
    public void setUp() throws Exception {
        SpendFixtures.synchronousRx();
        host.completedInstall();
        mDb = host.app().getDbHelper();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void aReminderAddedFromHomeIsListedAndItsAlarmNotifiesTheBill() throws Exception {
        MainActivity main = host.<MainActivity>launch().get();
        main.findViewById(R.id.add_reminder).performClick();
        NewReminderActivity reminder = open(NewReminderActivity.class, shadowOf(main).getNextStartedActivity());
        ((EditText) reminder.findViewById(R.id.newTransactionName)).setText("Rent");
        ((EditText) reminder.findViewById(R.id.newTransactionAmount)).setText("15000");
        ((Spinner) reminder.findViewById(R.id.newTransactionRepeat)).setSelection(1);
        Calendar due = dayFromToday(2, 12);
        reminder.findViewById(R.id.pickDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        reminder.findViewById(R.id.newTransactionDone).performClick();
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("com.walnut.app.service.SETUP_ALARMS"));

        ReminderViewActivity reminders = open(ReminderViewActivity.class, ReminderViewActivity.launchIntent(host.app()));
        assertTrue(AppHost.screenText(reminders), AppHost.screenText(reminders).contains("Rent\nRs15,000.00"));

        // two days before the bill, at 9, or on its day when that has passed
        ShadowAlarmManager.ScheduledAlarm alarm = AlarmJobs.scheduled(5004);
        Calendar early = dayFromToday(0, 9);
        assertEquals(System.currentTimeMillis() < early.getTimeInMillis() ? early.getTimeInMillis() : dayFromToday(2, 9).getTimeInMillis(),
                alarm.triggerAtTime);
        AlarmJobs.fire(alarm);

        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification bill = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Rent Rs15,000.00", bill.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Due in 2 days", bill.extras.getString(Notification.EXTRA_TEXT));
        Intent review = shadowOf(bill.contentIntent).getSavedIntent();
        BillReviewActivity billReview = open(BillReviewActivity.class, review);
        assertTrue(AppHost.screenText(billReview), AppHost.screenText(billReview).contains("Rent"));
    }

    @Test
    public void aReminderSavedFromTheExitDialogKeepsItsTypedAmount() {
        AddNewReminderActivity reminder = open(AddNewReminderActivity.class, AddNewReminderActivity.newIntent(host.app(), null, null, null));
        ((EditText) reminder.findViewById(R.id.etReminderName)).setText("Rent");
        ((EditText) reminder.findViewById(R.id.etAmount)).setText("15000");
        reminder.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reminder.isFinishing());
        Account rent = mDb.getAccountsByName("Rent").get(0);
        assertEquals("15000", rent.getPan());
        assertEquals(15000.0, ((Statement) mDb.getStatements(new int[]{rent.get_id()}, null, null, null, false).get(0)).getAmount(), 0.001);
    }

    @Test
    public void theBillAlarmTakesTheEarliestComingReminderAndAMonthlyBillRenewsOnceDue() {
        Account rent = reminderAccount("Rent", "15000", 1);
        bill(rent, 15000, dayFromToday(-3, 12), 7);
        Account internet = reminderAccount("Internet", "800", 0);
        bill(internet, 800, dayFromToday(10, 12), 7);
        bill(internet, 900, dayFromToday(5, 12), 7);
        Account wallet = mDb.createAccount("Paytm wallet", "9999", 12, true, null);
        bill(wallet, 50, dayFromToday(1, 12), 6);

        assertTrue(WalnutAlarmManager.setupNextBillAlarm(host.app()));
        assertEquals(dayFromToday(3, 9).getTimeInMillis(), AlarmJobs.scheduled(5004).triggerAtTime);

        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putInt(host.app().getString(R.string.pref_advance_reminder), 7).commit();
        WalnutAlarmManager.setupNextBillAlarm(host.app());
        assertEquals(dayFromToday(3, 9).getTimeInMillis(), AlarmJobs.scheduled(5004).triggerAtTime);

        // the rent fell due three days ago: its next bill is a month after that one
        AlarmJobs.fire(AlarmJobs.scheduled(5004));
        ArrayList<ShortSms> rentBills = mDb.getStatements(new int[]{rent.get_id()}, null, null, null, false);
        Calendar next = dayFromToday(-3, 12);
        next.add(Calendar.MONTH, 1);
        assertEquals(2, rentBills.size());
        assertEquals(next.getTime(), ((Statement) rentBills.get(0)).getDueDate());
    }

    private Account reminderAccount(String name, String amount, int repeat) {
        Account account = new Account(name, amount, 13);
        account.setEndDate(repeat);
        return mDb.createAccount(account);
    }

    private void bill(Account account, double amount, Calendar due, int type) {
        Statement statement = new Statement(null, null, null);
        statement.setStatement(account.getPan(), amount, due.getTime(), type);
        statement.setAccountId(account.get_id());
        mDb.writeStatementToDb(statement);
    }

    private static Calendar dayFromToday(int days, int hour) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    @Test
    public void anAmountThatIsNotANumberLeavesTheBillUnpaid() {
        Account rent = reminderAccount("Rent", "", 1);
        bill(rent, 0, dayFromToday(5, 12), 7);
        ReminderViewActivity reminders = open(ReminderViewActivity.class, ReminderViewActivity.launchIntent(host.app()));
        reminders.findViewById(R.id.bill_mark_as_paid).performClick();
        EditText amount = ShadowDialog.getLatestDialog().findViewById(R.id.link_txn_amount);
        amount.setText(".");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(((Statement) mDb.getStatements(new int[]{rent.get_id()}, null, null, null, false).get(0)).isPaid());
    }

    @Test
    public void aDatePickedForAReminderIsKeptAcrossRotation() {
        Account rent = new Account("Rent", "15000", 13);
        rent.setColorIndex(1);
        rent = mDb.createAccount(rent);
        Intent edit = new Intent(host.app(), NewReminderActivity.class).putExtra("AccountId", (long) rent.get_id());
        ActivityController<NewReminderActivity> screen = Robolectric.buildActivity(NewReminderActivity.class, edit).setup();
        Calendar due = dayFromToday(10, 12);
        screen.get().findViewById(R.id.pickDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        screen.recreate();
        screen.get().findViewById(R.id.newTransactionDone).performClick();
        assertEquals(due.getTimeInMillis() / 1000, mDb.getAccountById(rent.get_id(), false).getStartDate());
    }

    @Test
    public void aSpendPickedForABillAndCancelledIsNotLinkedToTheNextBill() {
        Account bank = SpendFixtures.bankAccount(mDb, "HDFC", "1234");
        Transaction spend = SpendFixtures.spend(mDb, bank, 900, new Date(), "Airtel", "Bills", null);
        bill(reminderAccount("Rent", "", 1), 0, dayFromToday(5, 12), 7);
        Account internet = reminderAccount("Internet", "", 1);
        bill(internet, 0, dayFromToday(3, 12), 7);
        ReminderViewActivity reminders = open(ReminderViewActivity.class, ReminderViewActivity.launchIntent(host.app()));
        RecyclerView list = reminders.findViewById(R.id.alert_list);

        list.getChildAt(0).findViewById(R.id.bill_mark_as_paid).performClick();
        reminders.onActivityResult(4451, Activity.RESULT_OK, new Intent().putExtra("TransactionId", spend.get_id()));
        ShadowDialog.getLatestDialog().findViewById(R.id.link_txn_cancel_btn).performClick();

        list.getChildAt(1).findViewById(R.id.bill_mark_as_paid).performClick();
        EditText amount = ShadowDialog.getLatestDialog().findViewById(R.id.link_txn_amount);
        amount.setText("800");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(((Statement) mDb.getStatements(new int[]{internet.get_id()}, null, null, null, false).get(0)).getTxnUUID());
    }
}
