package com.evdevio.walnut.app.services;

import android.preference.PreferenceManager;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RuleUpdateJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void newRulesFromAPushReparseTheStoredSmsAndCategoriseIt() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        host.completedInstall();
        WalnutApp app = host.app();
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MARCH, 18, 13, 5, 0);

        app.sendBroadcast(BankSms.received("VM-SBIINB",
                "Rs.640.00 spent on SBI Debit Card xx9876 at SAMPLE CAFE on 18-03-2024", when.getTimeInMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));
        System.out.println("BEFORE " + app.getDbHelper().getTransactions(null, null, null, null, null, true).size());

        JSONObject rules;
        try (InputStream in = app.getAssets().open("rules.json")) {
            rules = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
        }
        rules.put("version", 2);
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
        host.server().publishRules(rules.toString());

        WalnutGcmListenerService push = Robolectric.buildService(WalnutGcmListenerService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("walnut@fcm.googleapis.com")
                .addData("push_command", "rule_update").addData("rule_version", "2").build());
        System.out.println("VERSION " + PreferenceManager.getDefaultSharedPreferences(app).getInt("Pref-RulesVersion", -1));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.READ_DATA"));
        ArrayList<ShortSms> txns = app.getDbHelper().getTransactions(null, null, null, null, null, true);
        System.out.println("AFTER " + txns);

        WalnutApp.startServiceToCategorise();
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("com.walnut.app.service.CATEGORIZE"));
        txns = app.getDbHelper().getTransactions(null, null, null, null, null, true);
        System.out.println("CAT " + txns);
        assertEquals(1, txns.size());
    }
}
