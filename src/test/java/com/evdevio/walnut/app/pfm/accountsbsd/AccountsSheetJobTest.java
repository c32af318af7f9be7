/*
 * Checks the accounts sheet's view model against two stored accounts. Its first state must list an
 * all-accounts entry, then both accounts, with the credit account's bill cycle day taken from
 * preferences. The view model is handed the database and preferences when it is built, and its
 * state is read straight away with no waiting.
 */
package com.evdevio.walnut.app.pfm.accountsbsd;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.SavedStateHandle;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.db.DBHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The accounts sheet's view model, built as its sheet's factory would: the stored accounts, "all accounts" first. */
@RunWith(RobolectricTestRunner.class)
public class AccountsSheetJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theSheetListsTheStoredAccountsWithTheCardsBillDay() throws Exception {
        host.completedInstall();
        Application app = host.app();
        DBHelper db = host.app().getDbHelper();
        db.createAccount("HDFC debit", "1234", 1, true, null);
        db.createAccount("ICICI credit", "8765", 3, true, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The key is the account's name and pan joined by a dash; the type 3 account is expected
        // to pick up 12 from it as its bill cycle day.
        prefs.edit().putInt("ICICI credit-8765", 12).commit();

        // Setting shoouldShowAllAccounts to true in the saved state is what puts the all-accounts
        // entry at the head of the list, giving three entries.
        AccountsBSDViewModel vm = new AccountsBSDViewModel(app, prefs,
                new SavedStateHandle(Collections.singletonMap("shoouldShowAllAccounts", (Object) true)), WalnutDatabase.getInstance(app));

        List<Account> accounts = vm.currentState().getAccounts();
        assertEquals(3, accounts.size());
        assertEquals(app.getString(R.string.all_accounts), accounts.get(0).getName());
        // The two stored accounts may come in either order, so each is told apart by its type.
        for (Account account : accounts.subList(1, 3)) {
            if (account.getType() == 3) {
                assertEquals("8765", account.getPan());
                assertEquals(12, account.getBillCycleDay());
            } else {
                assertEquals("1234", account.getPan());
            }
        }
    }
}
