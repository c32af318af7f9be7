package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.Intent;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.loc.LocSupport;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocSmokeExploreTest {
    @Rule
    public AppHost host = new AppHost();

    private void open(Class<? extends Activity> type, Intent intent) {
        try {
            Activity a = Robolectric.buildActivity(type, intent).setup().get();
            LocSupport.runStartedServices();
            ShadowLooper.idleMainLooper();
            System.out.println("SMOKE OK " + type.getSimpleName() + "\n" + AppHost.screenText(a) + "----");
        } catch (Throwable t) {
            System.out.println("SMOKE FAIL " + type.getSimpleName() + " " + t);
            t.printStackTrace(System.out);
        }
    }

    @Test
    public void explore() throws Exception {
        LocSupport.approvedLine(host);
        LoanApplication line = WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();
        LoanDrawDown topUp = new LoanDrawDown();
        topUp.setName("Laptop");
        topUp.setCategory("Phone/Gadget");
        topUp.setAmount(12000);
        topUp.setTenure(3);
        topUp.setTenureType("months");
        LOCApi.DrawDown(host.app(), topUp, null, new LOCApi.OnCompleteListenerHelper());
        ShadowLooper.idleMainLooper();
        LoanEMI first = WalnutApp.getInstance().getDbHelper().getFirstLoanEmiByDrawDownUUID(topUp.getUUID());
        open(LOCCheckEMIActivity.class, LOCCheckEMIActivity.launchIntent(host.app(), line.getUUID(), "LOCTermsActivity"));
        open(LOCTopupsActivity.class, LOCTopupsActivity.launchIntent(host.app(), null));
        open(LOCTopupEMIActivity.class, LOCTopupEMIActivity.launchIntent(host.app(), first.getUUID()));
        open(LOCTopupEMIActivity.class, LOCTopupEMIActivity.launchIntentForDrawDownInfo(host.app(), topUp.getUUID()));
        Intent prepay = new Intent(host.app(), LOCTopupEMIActivity.class).setAction("DrawDownPrePay").putExtra("DrawdownUUID", topUp.getUUID());
        open(LOCTopupEMIActivity.class, prepay);
        open(LOCDrawDownInfoActivity.class, LOCDrawDownInfoActivity.launchIntent(host.app(), topUp.getUUID()));
        open(LOCDrawDownPrePaymentActivity.class, LOCDrawDownPrePaymentActivity.launchIntent(host.app(), "forPrePay", topUp.getUUID(), null));
        open(LOCDrawDownPrePaymentActivity.class, LOCDrawDownPrePaymentActivity.launchIntent(host.app(), "forPayEmi", topUp.getUUID(), first.getUUID()));
        java.util.ArrayList<String> options = new java.util.ArrayList<>();
        options.add("Other");
        open(LOCNeedHelpActivity.class, LOCNeedHelpActivity.launchIntent(host.app(), options, "footer"));
        open(LOCReactivateTopupActivity.class, LOCReactivateTopupActivity.launchIntent(host.app(), line.getUUID(), null));
        open(LOCTermsActivity.class, LOCTermsActivity.launchIntent(host.app(), line.getUUID()));
        open(LOCOfferRevokedActivity.class, LOCOfferRevokedActivity.launchIntent(host.app(), line.getUUID()));
        open(LOCRescheduleAppointmentActivity.class, LOCRescheduleAppointmentActivity.launchIntent(host.app(), line.getUUID()));
        open(LOCInformationActivity.class, LOCInformationActivity.launchLOCFAQIntent(host.app()));
        open(LOCInformationActivity.class, LOCInformationActivity.launchLOCTNCIntent(host.app()));
        open(LOCPickDocumentActivity.class, LOCPickDocumentActivity.launchPickSelfieIntent(host.app(), line.getUUID()));
        open(LOCPickDocumentActivity.class, LOCPickDocumentActivity.launchPickLoanDocumentIntent(host.app(), line.getUUID()));
    }
}
