package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the home screen's "+" adds a cash spend by hand, which the home screen then lists. */
@RunWith(RobolectricTestRunner.class)
public class ManualTxnJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theHomeFabAddsACashSpend() throws Exception {
        host.completedInstall();
        MainActivity main = (MainActivity) host.launch().get();
        findText(main.getWindow().getDecorView(), "+").performClick();
        Intent add = nextStarted(main, ManualTxnActivity.class);
        assertEquals("AddCashExpense", add.getAction());

        Activity manual = Robolectric.buildActivity(ManualTxnActivity.class, add).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) manual.findViewById(R.id.amount_et)).setText("350");
        ((EditText) manual.findViewById(R.id.pos_et)).setText("Corner Tea Stall");
        // the look-up of earlier spends at this place (an AsyncTask) ends before the form is saved
        FutureTask<Void> lookedUp = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(lookedUp);
        lookedUp.get();
        ShadowLooper.idleMainLooper();
        manual.getWindow().getDecorView().findViewWithTag("walnut_food").performClick();
        ((EditText) manual.findViewById(R.id.note_et)).setText("team chai");
        manual.findViewById(R.id.done_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(manual.isFinishing());
        Intent result = shadowOf(manual).getResultIntent();
        Transaction txn = host.app().getDbHelper().getTransaction(result.getLongExtra("TransactionId", -1));
        assertEquals(350.0, txn.getAmount(), 0.001);
        assertEquals(7, txn.getTxnType());
        assertEquals("walnut_food", txn.getTxnCategories());
        assertEquals("team chai", txn.getTxnNote());
        assertEquals(7, host.app().getDbHelper().getAccountById(txn.getAccountId()).getType());

        shadowOf(main).receiveResult(add, shadowOf(manual).getResultCode(), result);
        long end = System.currentTimeMillis() + 10000;
        while (!(AppHost.screenText(main).contains("Corner Tea Stall") && AppHost.screenText(main).contains("Rs350 Spent"))
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        String home = AppHost.screenText(main);
        assertTrue(home, home.contains("Corner Tea Stall\n") && home.contains("Rs350\n"));
        // the cash account is not an expense account, yet its spends count
        assertTrue(home, home.contains("Cash\nCash\nRs350 Spent\n"));
    }

    @Test
    public void aDecimalCommaAmountWithAnOperatorIsSavedAtItsValue() throws Exception {
        host.completedInstall();
        MainActivity main = (MainActivity) host.launch().get();
        findText(main.getWindow().getDecorView(), "+").performClick();
        Intent add = nextStarted(main, ManualTxnActivity.class);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity manual = Robolectric.buildActivity(ManualTxnActivity.class, add).setup().get();
            ShadowLooper.idleMainLooper();
            ((EditText) manual.findViewById(R.id.amount_et)).setText("12,5+1");
            ((EditText) manual.findViewById(R.id.pos_et)).setText("Corner Tea Stall");
            FutureTask<Void> lookedUp = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(lookedUp);
            lookedUp.get();
            ShadowLooper.idleMainLooper();
            manual.getWindow().getDecorView().findViewWithTag("walnut_food").performClick();
            manual.findViewById(R.id.done_btn).performClick();
            ShadowLooper.idleMainLooper();

            long id = shadowOf(manual).getResultIntent().getLongExtra("TransactionId", -1);
            assertEquals(13.5, host.app().getDbHelper().getTransaction(id).getAmount(), 0.001);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aDatePickedWithItsTimeCancelledIsTheDateShown() throws Exception {
        host.completedInstall();
        MainActivity main = (MainActivity) host.launch().get();
        findText(main.getWindow().getDecorView(), "+").performClick();
        ManualTxnActivity manual = Robolectric.buildActivity(ManualTxnActivity.class, nextStarted(main, ManualTxnActivity.class)).setup().get();
        // the screen's own date row, then the separate DatePickerClickListener
        for (View.OnClickListener pick : new View.OnClickListener[]{manual.mEditDateTimeClickListener, new DatePickerClickListener(manual)}) {
            pick.onClick(null);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -3);
            date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            date.onClick(date, DialogInterface.BUTTON_POSITIVE);
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            assertEquals(Util.DateTimeUtil.getTxnFormattedDate(manual.mTxnCalendar), manual.mDateTV.getText().toString());
            manual.mDateTV.setText("");
        }
    }

    private static Intent nextStarted(Activity from, Class<? extends Activity> type) {
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
