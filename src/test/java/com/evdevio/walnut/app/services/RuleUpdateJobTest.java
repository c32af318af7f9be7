/*
 * Checks rule updates end to end and at the copy step. The first test stores an SBI message that
 * the shipped rules cannot parse, publishes rules that can, and pushes rule_update. It then runs
 * the READ_DATA re-read, which turns the message into a transaction, and the categorise service,
 * which gives it a category. The second test calls copyNewRules directly with three refused sets
 * and one accepted set, and checks that the stored version and the loaded rules change only on
 * acceptance. rulesWithSbi builds every set from the shipped rules.json plus one SBI rule.
 */
package com.evdevio.walnut.app.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 4: the backend publishes newer rules and tells the app by a push; the app takes them,
 * re-reads the messages no rule had parsed, and categorises the new spends by the backend's
 * merchant search.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleUpdateJobTest {

    @Rule
    public AppHost host = new AppHost();

    private WalnutApp mApp;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        mApp = host.app();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @Test
    public void pushedRulesParseAStoredSmsWhichIsThenCategorised() throws Exception {
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MARCH, 18, 13, 5, 0);
        mApp.sendBroadcast(BankSms.received("VM-SBIINB",
                "Rs.640.00 spent on SBI Debit Card xx9876 at SAMPLE CAFE on 18-03-2024", when.getTimeInMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));
        // No shipped rule parses this message, so nothing is stored yet.
        assertTrue(transactions().isEmpty());

        host.server().publishRules(rulesWithSbi(2).toString());
        WalnutGcmListenerService push = Robolectric.buildService(WalnutGcmListenerService.class).create().get();
        // The push is delivered directly on the test thread, unlike PushJobTest's worker-thread
        // deliver.
        push.onMessageReceived(new RemoteMessage.Builder("walnut@fcm.googleapis.com")
                .addData("push_command", "rule_update").addData("rule_version", "2").build());
        // The version is stored before onMessageReceived returns, so it can be asserted without
        // running any service.
        assertEquals(2, mPrefs.getInt("Pref-RulesVersion", -1));
        // The push leaves a READ_DATA start queued, and running it is what turns the stored
        // message into a transaction under version 2.
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.READ_DATA"));

        ArrayList<ShortSms> txns = transactions();
        assertEquals(1, txns.size());
        Transaction txn = (Transaction) txns.get(0);
        assertEquals(640.0, txn.getAmount(), 0.001);
        assertEquals("SBI debit", mApp.getDbHelper().getAccountById(txn.getAccountId()).getName());
        // Parsing leaves the category empty; the categorise run below fills it in.
        assertTrue(txn.isNotCategorised());

        WalnutApp.startServiceToCategorise();
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("com.walnut.app.service.CATEGORIZE"));
        assertEquals("walnut_food", ((Transaction) transactions().get(0)).getTxnCategories());
    }

    @Test
    public void onlyANewerRulesVersionThisAppCanTakeReplacesTheRules() throws Exception {
        assertEquals(1, mPrefs.getInt("Pref-RulesVersion", -1));
        // Version 1 equals the stored version and is refused.
        assertFalse(mApp.copyNewRules(rulesWithSbi(1).toString()));
        // Version 2 asking for app version 418 is refused, since 418 is above the version this app
        // reports.
        assertFalse(mApp.copyNewRules(rulesWithSbi(2).put("min_app_version", 418).toString()));
        // A newer version whose only rule has a name and nothing else is refused as well.
        assertFalse(mApp.copyNewRules("{\"version\": 3, \"min_app_version\": 0, \"rules\": [{\"name\": \"broken\"}]}"));
        // After the three refusals, the stored version, the absent SBIINB rules and HDFCBK's first
        // pattern 101 together show that nothing was replaced.
        assertEquals(1, mPrefs.getInt("Pref-RulesVersion", -1));
        assertNull(mApp.getRules().get("SBIINB"));
        assertEquals(101, mApp.getRules().get("HDFCBK").get(0).getPatternUID());

        assertTrue(mApp.copyNewRules(rulesWithSbi(2).toString()));
        assertEquals(2, mPrefs.getInt("Pref-RulesVersion", -1));
        assertEquals(301, mApp.getRules().get("SBIINB").get(0).getPatternUID());
    }

    private ArrayList<ShortSms> transactions() {
        return mApp.getDbHelper().getTransactions(null, null, null, null, null, true);
    }

    /** The shipped rules with one more bank, as the given version. */
    private JSONObject rulesWithSbi(int version) throws Exception {
        JSONObject rules;
        try (InputStream in = mApp.getAssets().open("rules.json")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // file as one token.
            rules = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        rules.put("version", version);
        // put returns the same JSONObject, so the rule is built in one chained expression, and
        // callers can chain more puts on the result, as with min_app_version. Against the test
        // message, group 1 takes 640.00, group 2 takes 9876, the lazy group 3 stops at the first "
        // on " followed by a date and takes SAMPLE CAFE, and group 4 takes 18-03-2024, read with
        // dd-MM-yyyy.
        rules.getJSONArray("rules").put(new JSONObject()
                .put("name", "SBI").put("sender_UID", 3).put("senders", new JSONArray().put("SBIINB"))
                .put("patterns", new JSONArray().put(new JSONObject()
                        .put("pattern_UID", 301).put("sort_UID", 10).put("sms_type", "transaction")
                        .put("account_type", "debit_card")
                        .put("regex", "(?i)Rs\\.?([\\d,]+(?:\\.\\d+)?) spent on SBI Debit Card xx(\\d{4}) at (.+?) on (\\d{2}-\\d{2}-\\d{4})")
                        .put("data_fields", new JSONObject().put("transaction_type", "debit_card")
                                .put("amount", new JSONObject().put("group_id", 1))
                                .put("pan", new JSONObject().put("group_id", 2))
                                .put("pos", new JSONObject().put("group_id", 3))
                                .put("date", new JSONObject().put("group_id", 4).put("formats",
                                        new JSONArray().put(new JSONObject().put("format", "dd-MM-yyyy"))))))));
        return rules;
    }
}
