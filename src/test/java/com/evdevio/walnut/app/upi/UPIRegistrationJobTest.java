package com.evdevio.walnut.app.upi;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.PickUPIInstrumentActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: UPI registration from the Payments tab's "Send money", SIM binding by SMS, the UPI PIN. */
@RunWith(RobolectricTestRunner.class)
public class UPIRegistrationJobTest {

    @Rule
    public AppHost host = new AppHost();

    private PaymentsDriver mDriver;

    @Before
    public void setUp() throws Exception {
        host.completedInstall();
        mDriver = new PaymentsDriver();
    }

    @After
    public void tearDown() {
        mDriver.release();
    }

    @Test
    public void registeringLinksTheBankAccountSetsThePinAndGoesOnToSendMoney() {
        Activity registration = UpiFixture.register(host, mDriver);

        // the SIM-binding SMS went to the number the backend's UPI profile names
        assertEquals("+919999900000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(UPIUtil.isUPIRegistrationComplete(registration));
        String ready = AppHost.screenText(registration);
        assertTrue(ready, ready.contains("Sample Bank XX") && ready.contains(UpiFixture.VPA));

        Activity pin = UpiFixture.setPin(mDriver, registration);
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        DBHelper db = host.app().getDbHelper();
        assertEquals(UpiFixture.VPA, db.getDefaultVpa().getVirtualAddress());
        assertEquals("SUCCESS", db.getDefaultVpa().getUpiResponseMsg());
        assertTrue(db.getAllUPIAccounts().get(0).isMPINSet());

        // UPI settings: the linked account and UPI ID; its balance, asked with the PIN
        Activity settings = Robolectric.buildActivity(UPISettingsActivity.class).setup().get();
        mDriver.settle();
        RecyclerView banks = settings.findViewById(R.id.upi_account_recyclerview);
        banks.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        banks.layout(0, 0, 1000, 2000);
        banks.getChildAt(0).findViewById(R.id.refresh).performClick();
        mDriver.settle();
        String shown = AppHost.screenText(settings);
        assertTrue(shown, shown.contains("Sample Bank") && shown.contains("Rs25,000.00") && shown.contains(UpiFixture.VPA));

        // done: on to sending money, as the Payments tab asked
        registration.findViewById(R.id.main_toolbar_actionContainer).performClick();
        Intent next = shadowOf(registration).getNextStartedActivity();
        assertEquals(PickUPIInstrumentActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutTheBackendTheIntroOffersARetryAndTheBankListFiltersByName() throws Exception {
        host.setServerUp(false);
        Activity registration = Robolectric.buildActivity(UPIRegistrationActivity.class,
                UPIRegistrationActivity.launchIntent(host.app(), 1)).setup().get();
        mDriver.settle();
        String offline = AppHost.screenText(registration);
        assertTrue(offline, offline.contains("Please check your network settings and retry"));
        TextView action = registration.findViewById(R.id.main_toolbar_action);
        assertEquals("Retry", action.getText().toString());

        host.setServerUp(true);
        registration.findViewById(R.id.main_toolbar_actionContainer).performClick();
        mDriver.settle();
        assertTrue(AppHost.screenText(registration).contains("Pay with UPI"));

        // the bank page: the search narrows the UPI banks to those whose name has the text
        registration.findViewById(R.id.main_toolbar_actionContainer).performClick();
        mDriver.settle();
        EditText search = registration.findViewById(R.id.search_uf_edittext);
        search.setText("exam");
        mDriver.settle();
        String found = AppHost.screenText(registration);
        assertTrue(found, found.contains("Example Bank") && !found.contains("Sample Bank"));
        search.setText("nowhere");
        mDriver.settle();
        assertEquals(View.VISIBLE, registration.findViewById(R.id.no_bank_layout).getVisibility());
    }

    @Test
    public void addingABankRetriesTheAccountFetchThatFailedWhileTheBankWasDown() {
        UpiFixture.register(host, mDriver);
        host.setServerUp(false);
        Activity add = Robolectric.buildActivity(AddUPIBankActivity.class,
                AddUPIBankActivity.launchIntent(host.app())).setup().get();
        mDriver.settle();
        UpiFixture.clickBank((RecyclerView) add.findViewById(R.id.upi_banklist_rv), "Example Bank");
        View action = add.findViewById(R.id.action_container_layout);
        action.performClick();
        mDriver.settle();
        TextView actionText = add.findViewById(R.id.action_text_tv);
        assertEquals("Retry", actionText.getText().toString());

        host.setServerUp(true);
        action.performClick();
        mDriver.settle();
        assertEquals("Add", actionText.getText().toString());
        assertTrue(AppHost.screenText(add).contains("IFSC Code : EXMP0000001"));
    }

    @Test
    public void withPaymentsSuspendedTheAddBeneficiaryScreenSurvivesARotation() {
        UpiFixture.register(host, mDriver);
        UPIUtil.setUPIPaymentEnabled(host.app(), false);
        try {
            ActivityController<UPIAddBankActivity> beneficiary = Robolectric.buildActivity(UPIAddBankActivity.class,
                    UPIAddBankActivity.launchIntent(host.app())).setup();
            beneficiary.recreate();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            UPIUtil.setUPIPaymentEnabled(host.app(), true);
        }
    }
}
