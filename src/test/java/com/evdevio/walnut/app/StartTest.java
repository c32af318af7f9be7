package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's start: the launcher activity from the manifest, with the Application it names. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aNewInstallGoesThroughSetupToTheHomeScreen() throws Exception {
        DeviceSmsProvider sms = DeviceSmsProvider.install();
        sms.receive("VM-HDFCBK", "Rs 500.00 debited from a/c **1234 on 01-06-24 to VPA shop@upi", 1717200000000L);

        Activity main = new SetupDriver(host, System.out::println).startAndSkipVerification(null).get();

        String screen = AppHost.screenText(main);
        System.out.println(screen);
        assertTrue(screen, screen.contains("Accounts"));
    }

    @Test
    public void aSetUpInstallOpensTheHomeScreenDirectly() throws Exception {
        host.completedInstall();

        Activity main = host.launch().get();

        assertEquals(MainActivity.class, main.getClass());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next == null || !SplashActivity.class.getName().equals(next.getComponent().getClassName()));
        String screen = AppHost.screenText(main);
        System.out.println(screen);
        assertTrue(screen, screen.contains("Accounts"));
    }
}
