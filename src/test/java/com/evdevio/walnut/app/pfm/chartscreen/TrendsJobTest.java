/*
 * Walks from the PFM home view model to the trends screen and through its chart. Three spends are
 * written on one account, one last month and two this month. The top panel click must yield an
 * activity start for the trends screen. The screen is then checked for this month's total, the
 * number of bars, a tap on last month's bar and the budget prompt. spend writes transactions
 * straight into the database, while find and tap reach into the view tree to locate the chart and
 * touch it.
 */
package com.evdevio.walnut.app.pfm.chartscreen;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.ComposeScreen;
import com.evdevio.walnut.app.SplitSupport;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.pfm.budget.BudgetCategoryActivity;
import com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout.PfmEffect;
import com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout.PfmEvent;
import com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout.PfmFragVM;
import com.evdevio.walnut.app.pfm.trends.TrendsActivity;
import com.evdevio.walnut.app.repository.CardRepository;
import com.evdevio.walnut.app.repository.GroupRepository;
import com.evdevio.walnut.app.repository.HomeCardRepository;
import com.evdevio.walnut.app.repository.OffersRepository;
import com.evdevio.walnut.app.repository.PromptRepository;
import com.evdevio.walnut.app.repository.StatementRepository;
import com.evdevio.walnut.app.repository.UpswingRepository;
import com.evdevio.walnut.app.upswingfdui.UpswingClient;
import com.evdevio.walnut.app.utility.AppUtils;
import com.github.mikephil.charting.charts.BarChart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trends screen, opened from the PFM home's top panel: the month bars of the spends in the database. */
@RunWith(RobolectricTestRunner.class)
public class TrendsJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theTopPanelOpensThisMonthsBarATappedBarSelectsItsMonthAndAnUnsetBudgetOpensItsScreen() throws Exception {
        host.completedInstall();
        Application app = host.app();
        DBHelper db = host.app().getDbHelper();
        Account account = db.createAccount("AXIS debit", "9911", 1, true, null);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // This month's two spends add up to 300 + 45.5 = 345.5, the first total expected; last
        // month's single 1200 makes the other bar.
        spend(db, account, 1200.0, lastMonth.getTime(), "RENT CO");
        spend(db, account, 300.0, new Date(), "BOOKS");
        spend(db, account, 45.5, new Date(), "TEA");

        PfmFragVM home = new PfmFragVM(app, new GroupRepository(app), new HomeCardRepository(app), new OffersRepository(app),
                new StatementRepository(app), new CardRepository(app), new PromptRepository(app),
                new UpswingClient(app, UpswingRepository.getInstance(app)));
        home.onEvent(PfmEvent.OnTopPanelClick.INSTANCE);
        PfmEffect effect;
        // The view model may emit other effects first, so effects are polled until one is a
        // StartActivityEffect or none remain; a null left here ends the test at the first call
        // made on it.
        do {
            effect = home.pollEffect();
        } while (!(effect instanceof PfmEffect.StartActivityEffect) && effect != null);
        // The trends screen must be started for a result with request code 4557, from the intent
        // that then builds the activity.
        assertEquals(4557, ((PfmEffect.StartActivityEffect) effect).getRequestCode());
        assertEquals(TrendsActivity.class.getName(), ((PfmEffect.StartActivityEffect) effect).getIntent().getComponent().getClassName());
        TrendsActivity screen = Robolectric.buildActivity(TrendsActivity.class,
                ((PfmEffect.StartActivityEffect) effect).getIntent()).setup().get();

        // One bar a month since the first spend, this month's selected with its amount.
        String text = ComposeScreen.textOnceShown(screen, WalnutApp.getInstance().getCurrencyNumberFormat().format(345.5));
        assertTrue(text, text.contains(AppUtils.getMonthYearText(Calendar.getInstance())));
        BarChart chart = find(screen.getWindow().getDecorView());
        // The chart has no size until it is laid out, and the tap below is placed from its width
        // and height.
        SplitSupport.waitFor(() -> chart.getWidth() > 0);
        // Spends in two months, last month and this one, give two bars.
        assertEquals(2, chart.getXValCount());

        // A tap on the first bar selects last month.
        tap(chart, chart.getWidth() / 4f, chart.getHeight() - 1f);
        text = ComposeScreen.textOnceShown(screen, WalnutApp.getInstance().getCurrencyNumberFormat().format(1200.0));
        assertTrue(text, text.contains(AppUtils.getMonthYearText(lastMonth)));

        // No budget is set: the budget opens the budget screen.
        ComposeScreen.tap(screen, "Set budget");
        ShadowActivity.IntentForResult budget = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BudgetCategoryActivity.class.getName(), budget.intent.getComponent().getClassName());
        assertEquals(4806, budget.requestCode);
    }

    private static void spend(DBHelper db, Account account, double amount, Date date, String pos) {
        Transaction txn = new Transaction("VM-AXIS", "Rs " + amount + " spent at " + pos, date);
        // The transaction gets the account's pan, the amount, date and point of sale, and the
        // account's id before it is written.
        txn.setTransaction(account.getPan(), amount, date, pos, 1);
        txn.setAccountId(account.get_id());
        db.writeTransactionToDb(txn);
    }

    /**
     * Depth-first search of the view tree that returns the first BarChart found, or null when
     * there is none; the loop condition ends at once on a view that is not a ViewGroup.
     */
    private static BarChart find(View view) {
        if (view instanceof BarChart) {
            return (BarChart) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BarChart found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, sharing one downTime, so the chart
     * sees a single tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
