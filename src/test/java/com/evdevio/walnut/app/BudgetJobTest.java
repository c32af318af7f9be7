/*
 * Checks the budget screen against values seeded in the default preferences: a monthly limit under
 * Pref-Credit-Limit and a JSON list of CategoryBudget under Pref-Category-Budget-List. The default
 * categories are stored first so one can be picked from the dialog. The test then reads the screen
 * text, adds a category, saves a new limit, and checks the preferences, the updated remainder and
 * the result the screen returns on back.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.evdevio.walnut.app.components.CategoryBudget;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.pfm.budget.BudgetCategoryActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static com.evdevio.walnut.app.SpendFixtures.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The budget screen: the monthly budget and the categories' budgets, kept in the preferences. */
@RunWith(RobolectricTestRunner.class)
public class BudgetJobTest {

    @Rule
    public AppHost host = new AppHost();

    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        // Stores the default categories, so names such as Shopping are there to pick.
        CategoryInfo.storeDefaultCategories(host.app());
        mPrefs = PreferenceManager.getDefaultSharedPreferences(host.app());
    }

    @Test
    public void aCategoryBudgetAddedAndANewMonthlyBudgetAreKept() {
        // A 20000 limit with one 5000 food budget leaves 20000 - 5000 = 15000 to hand out, the
        // figure the screen must show.
        mPrefs.edit().putInt("Pref-Credit-Limit", 20000)
                .putString("Pref-Category-Budget-List", new Gson().toJson(Collections.singletonList(
                        new CategoryBudget("walnut_food", "Food & Drinks", 5000, 0, 0, 0, null))))
                .apply();

        BudgetCategoryActivity budget = open(BudgetCategoryActivity.class, new Intent(host.app(), BudgetCategoryActivity.class));
        String screen = AppHost.screenText(budget);
        assertTrue(screen, screen.contains("15,000.00 left to give to categories") && screen.contains("Food & Drinks"));
        assertEquals("20000", ((EditText) budget.findViewById(R.id.etAmount)).getText().toString());

        budget.findViewById(R.id.tvSetNow).performClick();
        ShadowLooper.idleMainLooper();
        Dialog pick = ShadowDialog.getLatestDialog();
        // Tapping the Shopping row in the dialog picks it, and the dialog must close.
        SpendFixtures.tapRow(budget, pick.getWindow().getDecorView(), "Shopping");
        assertFalse(pick.isShowing());
        assertTrue(AppHost.screenText(budget).contains("Shopping"));

        ((EditText) budget.findViewById(R.id.etAmount)).setText("30000");
        // The new 30000 limit, less the 5000 still held by food, gives the 25000 remainder
        // asserted below; the added Shopping entry holds nothing yet.
        budget.findViewById(R.id.btnSaveNow).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(30000, mPrefs.getInt("Pref-Credit-Limit", 0));
        assertTrue(mPrefs.getString("Pref-Category-Budget-List", "").contains("Shopping"));
        assertTrue(AppHost.screenText(budget).contains("25,000.00 left to give to categories"));

        // Backing out must finish with RESULT_OK and an intent whose action is ReloadData.
        budget.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(budget).getResultCode());
        assertEquals("ReloadData", shadowOf(budget).getResultIntent().getAction());
    }
}
