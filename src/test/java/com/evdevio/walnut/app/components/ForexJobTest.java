package com.evdevio.walnut.app.components;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ForexJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aDollarSpendIsConvertedAtTheBackendRate() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        host.completedInstall();
        WalnutApp app = host.app();
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MARCH, 17, 9, 0, 0);

        app.sendBroadcast(com.evdevio.walnut.app.services.BankSms.received("AD-HDFCBK",
                "USD 25.00 spent on HDFC Bank Credit Card xx5678 at NETFLIX.COM on 17-03-2024", when.getTimeInMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));
        StartedServices.waitFor("conversion", () -> app.getDbHelper().getConversionRateForCurrency("USD") != null);
        Transaction txn = (Transaction) app.getDbHelper().getTransactions(null, null, null, null, null, true).get(0);
        System.out.println("TXN " + txn + " rate " + txn.getConversionRate() + " cur " + txn.getCurrencyAmount() + txn.getCurrencySymbol());
        System.out.println("EUR " + app.getDbHelper().getConversionRateForCurrency("EUR"));
        assertEquals(2075.0, txn.getAmount(), 0.001);
    }
}
