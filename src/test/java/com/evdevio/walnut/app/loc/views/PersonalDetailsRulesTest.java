/*
 * Tests LOCPersonalDetailsView on its own, built over a registration activity for a stored
 * application whose permanent address came from the Aadhaar QR. personalDetails stores that
 * application and builds the view with a parent interface. That interface counts completions in
 * mDone and keeps the last enable state in mActionEnabled; personalDetails then calls GetView and
 * OnShow. Each test ticks the same-address box so the permanent address becomes the current one.
 * It then checks the error shown, the callbacks, and what stored() reads back from the database.
 */
package com.evdevio.walnut.app.loc.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.AppHost;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.loc.LocSupport;
import com.evdevio.walnut.app.loc.components.LoanApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 21's rules on the personal details step: the backend refuses a birth date under the
 * minimum age (its message is shown on the year), and an address whose pincode is not served.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalDetailsRulesTest {

    @Rule
    public AppHost host = new AppHost();

    private LOCPersonalDetailsView mView;
    /**
     * Incremented by OnActionDone; stays 0 while the step is refused.
     */
    private int mDone;
    /**
     * Last value passed to EnableActionText; false until the view enables the action.
     */
    private boolean mActionEnabled;

    @Test
    public void anUnderAgeBirthDateIsRefusedThenAnAdultOneCompletesTheStep() throws Exception {
        View step = personalDetails("560001");
        ((CheckBox) step.findViewById(R.id.loc_reg_personal_same_op_address_checkbox)).setChecked(true);
        ShadowLooper.idleMainLooper();

        EditText year = step.findViewById(R.id.loc_reg_personal_dob_date_year_edittext);
        ((EditText) step.findViewById(R.id.loc_reg_personal_dob_date_day_edittext)).setText("05");
        ((EditText) step.findViewById(R.id.loc_reg_personal_dob_date_month_edittext)).setText("03");
        // Ten years before the current year is under 21 whatever day the test runs, so the backend
        // refuses the date.
        year.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 10));
        mView.OnAction();
        ShadowLooper.idleMainLooper();
        assertEquals("You need to be at least 21 years old", year.getError().toString());
        assertEquals(0, mDone);
        // The refused date must not reach the stored application.
        assertNull(stored().getDOB());

        // With an adult year, the same action completes once and the date is stored. Only the year
        // and the day are checked, with day 5 coming from the 05 typed in.
        year.setText("1990");
        mView.OnAction();
        ShadowLooper.idleMainLooper();
        assertEquals(1, mDone);
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(stored().getDOB());
        assertEquals(1990, born.get(Calendar.YEAR));
        assertEquals(5, born.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void anAddressWhosePincodeIsNotServedCannotBeTheCurrentOne() throws Exception {
        View step = personalDetails("110001");
        ((CheckBox) step.findViewById(R.id.loc_reg_personal_same_op_address_checkbox)).setChecked(true);
        ShadowLooper.idleMainLooper();

        TextView error = step.findViewById(R.id.loc_reg_personal_current_address_error);
        // The error names the pincode and the city, and the action stays disabled, so the step
        // cannot be completed.
        assertEquals("Currently we do not service Pincode 110001 in Bengaluru", error.getText().toString());
        assertFalse(mActionEnabled);
        assertNull(stored().getCurrentAddress());
    }

    /** The step as the registration shows it, for an application whose Aadhaar QR gave the address. */
    private View personalDetails(String pincode) throws Exception {
        host.completedInstall();
        LocSupport.runTasksInline();
        LoanApplication application = new LoanApplication();
        application.setUUID("loc-1");
        application.setStatus(3);
        application.setName("Asha Rao");
        application.setGender("F");
        LoanApplication.Address address = new LoanApplication.Address();
        address.setAddressLine1("12");
        address.setAddressLine2("MG Road");
        address.setCity("Bengaluru");
        address.setState("Karnataka");
        address.setPincode(pincode);
        // NEED_TO_VERIFY is the state AadharData gives an address read from the QR.
        address.setICPincodeStatus(LoanApplication.ICPINCODE_STATUS.NEED_TO_VERIFY);
        application.setPermanentAddress(address);
        // The application returned by the helper is the one passed to the view.
        application = WalnutApp.getInstance().getDbHelper().createOrUpdateLoanApplication(application);

        // The registration activity hosts the view; the step itself is built here rather than
        // taken from the activity.
        LOCRegistrationActivity registration = Robolectric.buildActivity(LOCRegistrationActivity.class,
                LOCRegistrationActivity.launchIntent(host.app(), "loc-1")).setup().get();
        mView = new LOCPersonalDetailsView(registration, application, new LOCRegistrationParentInterface() {
            @Override
            public void OnActionDone() {
                mDone++;
            }

            @Override
            public void ShowActionText(boolean show, String text) {
            }

            @Override
            public void EnableActionText(boolean enable) {
                mActionEnabled = enable;
            }

            @Override
            public void AddToDisposable(Disposable disposable) {
            }
        });
        // GetView comes before OnShow.
        View step = mView.GetView();
        mView.OnShow();
        return step;
    }

    private static LoanApplication stored() {
        // Reads the application again from the database, so the tests see what the view saved
        // rather than the object it holds.
        return WalnutApp.getInstance().getDbHelper().getLoanApplicationByUUID("loc-1");
    }
}
