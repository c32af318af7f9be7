package com.evdevio.walnut.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.CategoryInfoBase;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.pfm.preferences.category.CategoryPrefActivity;
import com.evdevio.walnut.app.pfm.preferences.category.ModifyPrefCategoryActivity;
import com.evdevio.walnut.app.pfm.preferences.tag.TagsPrefActivity;
import com.evdevio.walnut.app.repository.CreditCategoryRepository;
import com.evdevio.walnut.app.repository.DebitCategoryRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Date;

import static com.evdevio.walnut.app.SpendFixtures.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PFM preferences: spend categories and tags, listed from where they are kept and changed there. */
@RunWith(RobolectricTestRunner.class)
public class PfmPreferencesJobTest {

    @Rule
    public AppHost host = new AppHost();

    private DBHelper mDb;

    @Before
    public void setUp() throws Exception {
        SpendFixtures.synchronousRx();
        host.completedInstall();
        // what finishing setup stores besides (WalnutService, when setup completes)
        CategoryInfo.storeDefaultCategories(host.app());
        mDb = host.app().getDbHelper();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void aSpendCategoryAddedFromThePreferencesShowsThereAndIsRenamedAndDeletedThere() {
        Transaction vet = SpendFixtures.spend(mDb, SpendFixtures.bankAccount(mDb, "HDFC", "1234"), 900, new Date(), "VET", "Pets", null);
        CategoryPrefActivity categories = open(CategoryPrefActivity.class,
                CategoryPrefActivity.IntentFactory.INSTANCE.newIntent(true, host.app()));
        String screen = AppHost.screenText(categories);
        assertTrue(screen, screen.contains(host.app().getString(R.string.pref_category_title)) && screen.contains("Shopping"));

        categories.findViewById(R.id.fab).performClick();
        ModifyPrefCategoryActivity modify = open(ModifyPrefCategoryActivity.class, shadowOf(categories).getNextStartedActivity());
        ((EditText) modify.findViewById(R.id.etCategoryName)).setText("Pets");
        modify.findViewById(R.id.btnSaveCategory).performClick();
        assertTrue(modify.isFinishing());
        assertTrue(DebitCategoryRepository.INSTANCE.loadAllDebitCategories(host.app()).containsKey("Pets"));

        // Back on the list, the new category shows; renamed there, it and its spends take the new name.
        row(categories, "Pets").findViewById(R.id.ivCategoryEdit).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.etCategoryName)).setText("Dogs");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Dogs", mDb.getTransaction(vet.get_id()).getTxnCategories());

        row(categories, "Dogs").findViewById(R.id.ivCategoryDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        screen = AppHost.screenText(categories);
        assertFalse(screen, screen.contains("Pets") || screen.contains("Dogs"));
        assertFalse(DebitCategoryRepository.INSTANCE.loadAllDebitCategories(host.app()).containsKey("Dogs"));
    }

    @Test
    public void aCreditCategoryRenamedInThePreferencesKeepsItsNewName() {
        CreditCategoryRepository.Companion.loadAllCreditCategories(host.app());
        CreditCategoryRepository.addNewCreditCategoryToPref(CategoryInfoBase.Companion.getMediatorCategoryColors()[0], host.app(), "Gifts", true);
        CategoryPrefActivity categories = open(CategoryPrefActivity.class,
                CategoryPrefActivity.IntentFactory.INSTANCE.newIntent(false, host.app()));

        RecyclerView list = categories.findViewById(R.id.rvCategories);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
        ((View) textView(categories.getWindow().getDecorView(), "Gifts").getParent()).findViewById(R.id.ivCategoryEdit).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.etCategoryName)).setText("Presents");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Presents", CreditCategoryRepository.Companion.loadAllCreditCategories(host.app()).get("Gifts").getCategoryName());
        String screen = AppHost.screenText(categories);
        assertTrue(screen, screen.contains("Presents") && !screen.contains("Gifts"));
    }

    @Test
    public void aRenamedTagFollowsItsSpendsAndADeletedOneLeavesThem() {
        Account card = SpendFixtures.bankAccount(mDb, "HDFC", "1234");
        mDb.addTag("office");
        mDb.addTag("trip");
        Transaction lunch = SpendFixtures.spend(mDb, card, 450, new Date(), "CAFE", null, "office,trip");

        TagsPrefActivity tags = open(TagsPrefActivity.class, new Intent(host.app(), TagsPrefActivity.class));
        String screen = AppHost.screenText(tags);
        assertTrue(screen, screen.contains("#office") && screen.contains("#trip"));

        SpendFixtures.tapRow(tags, "#office");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.etTagName)).setText("work");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        textView(tags.getWindow().getDecorView(), "#trip").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        screen = AppHost.screenText(tags);
        assertTrue(screen, screen.contains("#work") && !screen.contains("#office") && !screen.contains("#trip"));
        assertEquals("work", mDb.getTransaction(lunch.get_id()).getTxnTags());
    }

    @Test
    public void aCategoryCanBeDeletedAfterItsColourPickerIsCancelled() {
        CategoryPrefActivity categories = open(CategoryPrefActivity.class,
                CategoryPrefActivity.IntentFactory.INSTANCE.newIntent(true, host.app()));
        View first = ((RecyclerView) categories.findViewById(R.id.rvCategories)).getChildAt(0);
        first.findViewById(R.id.ivCategoryColor).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelB).performClick();
        ShadowLooper.idleMainLooper();

        first.findViewById(R.id.ivCategoryDelete).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The list's row of the category, scrolled into view. */
    private View row(CategoryPrefActivity categories, String name) {
        RecyclerView list = categories.findViewById(R.id.rvCategories);
        list.scrollToPosition(new ArrayList<>(DebitCategoryRepository.INSTANCE.loadAllDebitCategories(host.app()).keySet()).indexOf(name));
        ShadowLooper.idleMainLooper();
        TextView text = textView(categories.getWindow().getDecorView(), name);
        assertTrue(AppHost.screenText(categories), text != null);
        return (View) text.getParent();
    }

    private static TextView textView(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
