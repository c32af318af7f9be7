/*
 * Builds spend data and drives screens for Robolectric tests. bankAccount and spend write through
 * DBHelper in the app's order, account first, so the transaction can carry its id and PAN. open
 * starts an activity and idles the looper. tapRow finds a visible TextView by exact trimmed text
 * and clicks its nearest clickable ancestor, or the list item when an AdapterView comes first.
 * synchronousRx has to run before Rx work is subscribed.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

/**
 * Support for the account, analytics, report, reminder, summary and insight tests: spends stored
 * with the DBHelper calls the app stores them with (the account, then the transaction on it), and
 * screens opened and tapped as a user would.
 */
final class SpendFixtures {

    private SpendFixtures() {
    }

    /** The app's Rx work runs where it is subscribed, so a test sees its results at once. */
    static void synchronousRx() {
        // Handlers apply when schedulers are obtained; trampoline runs queued work in order on the
        // subscribing thread.
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
    }

    static Account bankAccount(DBHelper db, String bank, String pan) {
        // The account name is the bank plus " debit", so bank "X" gives "X debit".
        return db.createAccount(bank + " debit", pan, 1, true, null);
    }

    static Transaction spend(DBHelper db, Account account, double amount, Date date, String pos, String category, String tags) {
        // The SMS body is built from the double amount, so 250 gives "Rs 250.0 spent at ..." with
        // a trailing .0.
        Transaction txn = new Transaction("VM-BANK", "Rs " + amount + " spent at " + pos, date);
        txn.setTransaction(account.getPan(), amount, date, pos, 1);
        txn.setTxnCategories(category);
        txn.setTxnTags(tags);
        txn.setAccountId(account.get_id());
        // The row id returned by the write is set back on the transaction so callers can look it
        // up.
        txn.set_id(db.writeTransactionToDb(txn));
        return txn;
    }

    /** Starts the screen with the intent its caller built and lets its work settle. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the row (the nearest clickable view) that shows the text, as a user would. */
    static void tapRow(Activity activity, String text) {
        tapRow(activity, activity.getWindow().getDecorView(), text);
    }

    /** As above, within one part of the screen (a page of a pager). */
    static void tapRow(Activity activity, View part, String text) {
        View view = find(part, text);
        if (view == null) {
            throw new AssertionError("no row shows " + text + " in\n" + AppHost.screenText(activity));
        }
        // Walks up the parents until a clickable view is found. An AdapterView parent means a list
        // row, which is clicked through performItemClick so the list's item listener runs.
        while (!view.isClickable()) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                ShadowLooper.idleMainLooper();
                return;
            }
            view = parent;
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        // Views that are invisible or gone, and their children, are skipped, so text on a hidden
        // page never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The shown text must equal the given text after trimming; String.valueOf guards against
        // null text.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first: the first match in child order wins.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
