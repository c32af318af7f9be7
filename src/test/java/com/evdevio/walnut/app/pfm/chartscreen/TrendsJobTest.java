package com.evdevio.walnut.app.pfm.chartscreen;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.SpendBarData;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.db.DBHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The trends chart's view model, built as its screen's factory would: this month's bar from the database. */
@RunWith(RobolectricTestRunner.class)
public class TrendsJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void thisMonthsBarHoldsItsSpendsAndTheBudgetOpensItsScreenWhenUnset() throws Exception {
        host.completedInstall();
        Application app = host.app();
        DBHelper db = host.app().getDbHelper();
        Account account = db.createAccount("AXIS debit", "9911", 1, true, null);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        spend(db, account, 1200.0, lastMonth.getTime(), "RENT CO");
        spend(db, account, 300.0, new Date(), "BOOKS");
        spend(db, account, 45.5, new Date(), "TEA");

        TrendsActVM vm = new TrendsActVM(app, PreferenceManager.getDefaultSharedPreferences(app), WalnutDatabase.getInstance(app));
        ShadowLooper.idleMainLooper();

        List<SpendBarData> bars = vm.getViewState().getSpendData();
        assertEquals(2, bars.size());
        assertEquals(1200.0, bars.get(0).amount, 0.001);
        assertEquals(345.5, bars.get(1).amount, 0.001);
        // This month's bar is the one selected, its amount written out as the app writes amounts.
        assertEquals(1, vm.getViewState().getSelectedIndex());
        assertEquals(WalnutApp.getInstance().getCurrencyNumberFormat().format(345.5), vm.getViewState().getSpendsText());

        vm.onViewEvent(TrendsIntent.BudgetClicked.INSTANCE);
        TrendsAction action = vm.pollEffect();
        assertTrue(String.valueOf(action), action instanceof TrendsAction.NavigateToActivity);
        Intent budget = ((TrendsAction.NavigateToActivity) action).getIntent();
        assertEquals(com.evdevio.walnut.app.pfm.budget.BudgetCategoryActivity.class.getName(), budget.getComponent().getClassName());
    }

    private static void spend(DBHelper db, Account account, double amount, Date date, String pos) {
        Transaction txn = new Transaction("VM-AXIS", "Rs " + amount + " spent at " + pos, date);
        txn.setTransaction(account.getPan(), amount, date, pos, 1);
        txn.setAccountId(account.get_id());
        db.writeTransactionToDb(txn);
    }
}
