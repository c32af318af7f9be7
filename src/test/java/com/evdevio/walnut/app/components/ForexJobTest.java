/*
 * Feeds a foreign-currency card SMS through the app's broadcast and then runs the service intent
 * it queues with the new-data action. The test then checks how the stored transaction was
 * converted to rupees. The conversion arrives after the parse, so each test polls until the first
 * transaction's rate is no longer zero. transaction returns the first transaction the DB lists.
 */
package com.evdevio.walnut.app.components;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.services.BankSms;
import com.evdevio.walnut.app.services.StartedServices;
import com.evdevio.walnut.app.services.WalnutService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/**
 * Job 33: a card spend in another currency is converted to rupees at the backend's rate
 * (forexRate.get), which the app keeps with the top currencies' rates.
 */
@RunWith(RobolectricTestRunner.class)
public class ForexJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aDollarSpendIsConvertedAtTheBackendRate() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MARCH, 17, 9, 0, 0);

        app.sendBroadcast(BankSms.received("AD-HDFCBK",
                "USD 25.00 spent on HDFC Bank Credit Card xx5678 at NETFLIX.COM on 17-03-2024", when.getTimeInMillis()));
        StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));
        // waitFor polls until the rate is set. Reading the rate at once could still see zero.
        StartedServices.waitFor("the converted spend", () -> transaction(app).getConversionRate() != 0);

        Transaction txn = transaction(app);
        assertEquals(83.0, txn.getConversionRate(), 0.001);
        assertEquals(25.0, txn.getCurrencyAmount(), 0.001);
        // 25 dollars at a rate of 83 gives 25 × 83 = 2075 rupees.
        assertEquals(2075.0, txn.getAmount(), 0.001);
        // The EUR rate is stored too, at 90, even though the message only mentioned dollars.
        assertEquals(90.0, app.getDbHelper().getConversionRateForCurrency("EUR").getConversionRate(), 0.001);
    }

    private static Transaction transaction(WalnutApp app) {
        return (Transaction) app.getDbHelper().getTransactions(null, null, null, null, null, true).get(0);
    }

    @Test
    public void aDollarSpendIsConvertedOnAPhoneWhoseLocaleWritesADecimalComma() throws Exception {
        host.completedInstall();
        WalnutApp app = host.app();
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MARCH, 17, 9, 0, 0);
        Locale locale = Locale.getDefault();
        // Under the German locale, numbers are written with a decimal comma, as in 83,0. The
        // amount must still come out as 2075, so the conversion must not depend on the default
        // locale. The finally restores the locale so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            app.sendBroadcast(BankSms.received("AD-HDFCBK",
                    "USD 25.00 spent on HDFC Bank Credit Card xx5678 at NETFLIX.COM on 17-03-2024", when.getTimeInMillis()));
            StartedServices.run(WalnutService.class, StartedServices.nextWithAction("walnut.service.NEW_DATA"));
            StartedServices.waitFor("the converted spend", () -> transaction(app).getConversionRate() != 0);
        } finally {
            Locale.setDefault(locale);
        }

        assertEquals(2075.0, transaction(app).getAmount(), 0.001);
    }
}
