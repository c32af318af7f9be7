/*
 * Tests the shop screens on a completed install. setUp builds the shop's view model with the app,
 * its default preferences and the analytics events manager, then waits for two categories, which
 * every test starts from. One test reads the grid's merchants per category, sends a merchant click
 * as a view event and takes the navigation intent from the view model's effect. It opens the
 * merchant page from that intent and checks its offer, its copy-code button and its shop button.
 * The other tests open the category page and the tag search by their intents and check which
 * merchant names appear, or check the visibilities once promotions are in.
 */
package com.evdevio.walnut.app.w369;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.analytics.AnalyticsTracker;
import com.evdevio.walnut.app.components.w369.MerchantInfo;
import com.evdevio.walnut.app.components.w369.W369MerchantItem;
import com.evdevio.walnut.app.w369.allmerchantscreen.BrowseAllMerchantsActivity;
import com.evdevio.walnut.app.w369.merchantcatalogue.CategoryMerchantsEntry;
import com.evdevio.walnut.app.w369.merchantcatalogue.ShopFragAction;
import com.evdevio.walnut.app.w369.merchantcatalogue.ShopFragEffect;
import com.evdevio.walnut.app.w369.merchantcatalogue.ShopFragVM;
import com.evdevio.walnut.app.w369.merchantdetails.MerchantDetailsActivity;
import com.evdevio.walnut.app.w369.searchmerchants.SearchMerchantsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.evdevio.walnut.app.CreditScreens.waitFor;
import static com.evdevio.walnut.app.CreditScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: the shop (its tab's view model, as the tab creates it), a merchant's page, the category list and the search. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Built anew in setUp for each test; the page and search tests don't use it.
     */
    private ShopFragVM mShop;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        mShop = new ShopFragVM(host.app(), PreferenceManager.getDefaultSharedPreferences(host.app()),
                AnalyticsTracker.getEventsManager(host.app()));
        // Two categories, fashion and electronics, are what the tests read; the wait ends only
        // when both are in.
        waitFor(() -> mShop.getState().getCategories().size() == 2);
    }

    /**
     * Keeps the entry's order, so the assertions check rank order as well as membership.
     */
    private static List<String> names(CategoryMerchantsEntry entry) {
        List<String> names = new ArrayList<>();
        for (W369MerchantItem merchant : entry.getMerchants()) names.add(merchant.getName());
        return names;
    }

    @Test
    public void theShopListsMerchantsInPairsByRankAndAMerchantsPageShowsItsOffer() throws Exception {
        // three fashion merchants: the grid shows two, the last by rank stays out
        assertEquals(List.of("StyleLoft", "UrbanThreads"), names(mShop.getState().getCategories().get("fashion")));
        assertEquals(List.of("GadgetBay", "VoltKart"), names(mShop.getState().getCategories().get("electronics")));
        // Promotions can arrive after the categories, so they get their own wait.
        waitFor(() -> mShop.getState().getPromotions().size() == 1);

        W369MerchantItem styleLoft = mShop.getState().getCategories().get("fashion").getMerchants().get(0);
        // The click goes in as a view event and comes back as an effect; the next effect must be a
        // navigation, since any other kind fails the cast.
        mShop.onViewEvent(new ShopFragEffect.MerchantClicked(styleLoft));
        Intent page = ((ShopFragAction.NavigateToActivity) mShop.pollEffect()).getIntent();
        assertEquals(MerchantDetailsActivity.class.getName(), page.getComponent().getClassName());

        // The intent from the effect is used as it is, so the page gets exactly the extras the
        // view model put on it.
        Activity merchant = Robolectric.buildActivity(MerchantDetailsActivity.class, page).setup().get();
        String shown = waitForText(merchant, "10% off your first order");
        assertTrue(shown, shown.contains("STYLE10") && shown.contains("Shop now") && shown.contains("NO COST EMI"));
        assertTrue(shown, shown.contains("Add to cart") && shown.contains("Pick Axio Pay Later") && shown.contains("Pay in 3 parts"));

        merchant.findViewById(R.id.tvOfferCopyCode).performClick();
        ClipboardManager clipboard = host.app().getSystemService(ClipboardManager.class);
        // The copy-code button must put exactly STYLE10 as the first item of the primary clip.
        assertEquals("STYLE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // "Shop now" opens the merchant's page (no browser with Custom Tabs here: a plain view)
        merchant.findViewById(R.id.btnBottomAction).performClick();
        Intent shop = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The shop button must open the merchant's redirect URL as a plain ACTION_VIEW intent.
        assertEquals(styleLoft.getRedirectUrl(), shop.getDataString());
    }

    @Test
    public void aCategoryListsAllItsMerchantsUnderItsHeader() throws Exception {
        // The category travels as a MerchantInfo extra under w369MerchantItem; its third argument
        // is the text checked below.
        Intent intent = new Intent(host.app(), BrowseAllMerchantsActivity.class)
                .putExtra("w369MerchantItem", new MerchantInfo("fashion", "Fashion", "Clothes and shoes", null, null));
        Activity browse = Robolectric.buildActivity(BrowseAllMerchantsActivity.class, intent).setup().get();

        // KurtaCo is left out of the shop's two-merchant fashion grid, so waiting for it shows
        // that this page lists all the fashion merchants.
        String shown = waitForText(browse, "KurtaCo");
        assertTrue(shown, shown.contains("Clothes and shoes") && shown.contains("StyleLoft") && shown.contains("UrbanThreads"));
        // GadgetBay is in electronics, so its absence shows the page is limited to the one
        // category.
        assertFalse(shown, shown.contains("GadgetBay"));
    }

    @Test
    public void aPromotionsTagSearchesItsMerchants() throws Exception {
        Intent intent = new Intent(host.app(), SearchMerchantsActivity.class).putExtra("MerchantSearchTag", "sale");
        Activity search = Robolectric.buildActivity(SearchMerchantsActivity.class, intent).setup().get();

        String shown = waitForText(search, "3 parts, no cost");
        assertTrue(shown, shown.contains("StyleLoft"));
        // UrbanThreads is a fashion merchant too, but it must be absent, so the search follows the
        // tag and not the category.
        assertFalse(shown, shown.contains("UrbanThreads"));
    }

    @Test
    public void onceCategoriesAndPromotionsAreInTheShopShowsThemAndNoError() throws Exception {
        waitFor(() -> mShop.getState().getPromotions().size() == 1);
        // Content must show and the error must be gone once promotions have loaded as well as the
        // categories.
        assertEquals(View.VISIBLE, mShop.getState().getContentVisibility());
        assertEquals(View.GONE, mShop.getState().getErrorVisibility());
    }
}
