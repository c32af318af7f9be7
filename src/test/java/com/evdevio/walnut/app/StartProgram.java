/*
 * Seeds the simulated SMS inbox with one bank spend message dated yesterday, then hands control to
 * SetupDriver, which walks the new install through setup and prints each screen's text.
 */
package com.evdevio.walnut.app;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The start program (README: mvn -q test -Dtest=StartProgram; left out of the normal test run).
 * Starts the program as Android would under Robolectric, with the backend replacement running:
 * the Application from the manifest, then the launcher activity from the MAIN/LAUNCHER intent. On
 * this new install MainActivity starts first-time setup, which a user walks through (the intro,
 * the SMS permission prompt, the Google account chooser, the backup profile choice when the
 * backend has one); the phone-number verification that follows is skipped, and the home screen
 * shows. Each screen's text is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        // The phone's SMS inbox holds one bank SMS of yesterday.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        // The day is formatted in the default time zone, so the date written inside the message
        // matches the day of its timestamp. For example, a run at 10:00 on the 15th gives
        // "14-MM-yyyy" and a timestamp on the 14th.
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(yesterday));
        DeviceSmsProvider.install().receive("VM-HDFCBK",
                "Rs 450.00 spent on HDFC Bank Debit Card ending 1234 at BIG BAZAAR on " + day + ". Avl bal: Rs 10,000.00", yesterday);

        // Every screen's text goes to System.out::println, so the walk through setup is visible on
        // the console instead of being checked by assertions.
        new SetupDriver(host, System.out::println).startAndSkipVerification(null);
    }
}
