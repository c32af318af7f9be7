package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.db.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AccountsExploreTest {
    @Rule
    public AppHost host = new AppHost();

    @Before
    public void setUp() { SpendFixtures.synchronousRx(); }

    @After
    public void tearDown() { RxJavaPlugins.reset(); }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("SCREEN " + type.getSimpleName() + ":\n" + AppHost.screenText(a));
        return a;
    }

    @Test
    public void explore() throws Exception {
        host.completedInstall();
        DBHelper db = host.app().getDbHelper();
        Account acc = SpendFixtures.bankAccount(db, "HDFC Bank", "1234");
        Account card = db.createAccount("HDFC Bank credit", "9876", 3, true, null);
        Account kirana = db.createAccount("Sharma Kirana", "Grocery", 12, true, null);
        Account biz = db.createAccount("AX-AMAZON", "Messages", 9);
        SpendFixtures.spend(db, acc, 450.0, new Date(), "Big Bazaar", host.app().getString(R.string.category_shopping), "home");
        SpendFixtures.spend(db, card, 1200.0, new Date(), "Amazon", host.app().getString(R.string.category_shopping), null);
        com.evdevio.walnut.app.components.ShortSms sms = new com.evdevio.walnut.app.components.ShortSms("AX-AMAZON", "Your order has shipped", new Date());
        db.writeSmsToDb(host.app(), biz, sms, false);
        try { open(AllCreditCardAccountsActivity.class, AllCreditCardAccountsActivity.launchIntent(host.app())); } catch (Throwable t) { t.printStackTrace(); }
        try { open(SpendViewActivity.class, new Intent(host.app(), SpendViewActivity.class).putExtra("startPoint", 0L).putExtra("accountPosition", 0)); } catch (Throwable t) { t.printStackTrace(); }
        try { open(KiranaAccountActivity.class, new Intent(host.app(), KiranaAccountActivity.class).putExtra("AccountId", (long) kirana.get_id())); } catch (Throwable t) { t.printStackTrace(); }
        try { open(BizMessageActivity.class, new Intent(host.app(), BizMessageActivity.class)); } catch (Throwable t) { t.printStackTrace(); }
        try { open(MessageViewActivity.class, new Intent(host.app(), MessageViewActivity.class).putExtra("AccountId", biz.get_id())); } catch (Throwable t) { t.printStackTrace(); }
        try { open(AppExpenseSettingsActivity.class, new Intent(host.app(), AppExpenseSettingsActivity.class)).onAccountsSelected(); ShadowLooper.idleMainLooper(); } catch (Throwable t) { t.printStackTrace(); }
    }
}
