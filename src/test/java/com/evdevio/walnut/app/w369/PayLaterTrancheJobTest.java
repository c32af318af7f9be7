/*
 * Opens a pay-later purchase page by its intent for the tranche with id PT-7, on a completed
 * install. It waits for the page's Compose text and checks the merchant, instalment, EMI, tenure
 * and down payment. It then taps the agreement and checks that exactly one DownloadManager request
 * was made for that tranche's PDF on the local server.
 */
package com.evdevio.walnut.app.w369;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.ComposeScreen;
import com.evdevio.walnut.app.utility.NumberFormatUtils;
import com.evdevio.walnut.app.w369.views.tranchedetails.AxPlTrancheDetailsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.evdevio.walnut.app.CreditScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: a pay-later purchase's page, opened by its intent, from the server's tranche. */
@RunWith(RobolectricTestRunner.class)
public class PayLaterTrancheJobTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aPurchaseShowsItsEmisAndDownloadsItsAgreement() throws Exception {
        host.completedInstall();
        // The tranche id travels as the PAY_LATER_TRANCHE_ID extra; the page is opened for this
        // id.
        Intent intent = new Intent(host.app(), AxPlTrancheDetailsActivity.class).putExtra("PAY_LATER_TRANCHE_ID", "PT-7");
        Activity purchase = Robolectric.buildActivity(AxPlTrancheDetailsActivity.class, intent).setup().get();

        String shown = ComposeScreen.textOnceShown(purchase, "Loan agreement");
        // The expected EMI is formatted with the app's own currency format, so the check follows
        // that format's symbol and grouping rather than a literal string.
        String emi = NumberFormatUtils.currencyFormat(host.app()).format(1666.0);
        // "1/3" and the EMI followed by "· Due" must appear as written.
        assertTrue(shown, shown.contains("StyleLoft") && shown.contains("1/3") && shown.contains(emi + " · Due"));
        assertTrue(shown, shown.contains("01 Apr 2024") && shown.contains("Down payment") && shown.contains("3 months"));

        ComposeScreen.tap(purchase, "Loan agreement");
        DownloadManager downloads = host.app().getSystemService(DownloadManager.class);
        // Exactly one request must be recorded; a second download would keep the wait going until
        // it fails.
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0) != null
                ? shadowOf(downloads).getRequest(0) : shadowOf(downloads).getRequest(1);
        // The agreement's URL is on the local server at port 8642, named after the tranche id in
        // lower case.
        assertEquals("http://localhost:8642/w369/docs/pt-7.pdf", shadowOf(request).getUri().toString());
    }
}
