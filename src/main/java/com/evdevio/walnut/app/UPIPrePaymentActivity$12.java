/*
 * Resumes a pending UPI payment once the phone-state permission check reports back. On grant with
 * a SIM present, it initializes UPI and passes the captured payment details to the activity's
 * upiPay. On an initialization error or a permission denial, it clears the activity's
 * mSendMoneyInProgress flag.
 */
package com.evdevio.walnut.app;

import android.view.View;
import android.widget.Toast;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.PhoneStatePermissionModel;
import com.evdevio.walnut.app.components.SimUtil;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.UPIApi;

/**
 * Holds the payment arguments, fixed at construction, until the permission result arrives.
 */
class UPIPrePaymentActivity$12 implements PhoneStatePermissionModel.PermissionsGrantedListener {
    final UPIPrePaymentActivity upiActivity;
    final UPIAccount account;
    final UPIInstrument receivingInstrument;
    final double txnAmount;
    final String note;

    UPIPrePaymentActivity$12(UPIPrePaymentActivity upiActivity, UPIAccount account, UPIInstrument receivingInstrument,
            double txnAmount, String note) {
        this.upiActivity = upiActivity;
        this.account = account;
        this.receivingInstrument = receivingInstrument;
        this.txnAmount = txnAmount;
        this.note = note;
    }

    @Override
    public void OnPermissionsGranted() {
        if (SimUtil.isSimPresent(upiActivity)) {
            // Each emitted value only shows the progress bar; the payment itself waits for the
            // completion callback.
            UPIApi.initUPI(upiActivity, false)
                    .subscribe(mustUpdateVPA -> upiActivity.mBottomActionProgress.setVisibility(View.VISIBLE),
                            e -> {
                                // On an error, completion never fires, so no payment is attempted;
                                // the progress bar is hidden and the in-progress flag is reset
                                // here instead.
                                upiActivity.mBottomActionProgress.setVisibility(View.GONE);
                                e.printStackTrace();
                                Toast.makeText(upiActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
                                upiActivity.mSendMoneyInProgress = false;
                            },
                            () -> {
                                upiActivity.mBottomActionProgress.setVisibility(View.GONE);
                                // Runs once after initialization completes, using the amount and
                                // note captured at construction.
                                upiActivity.upiPay(account, receivingInstrument, txnAmount, note);
                            });
        } else {
            Log.p(UPIPrePaymentActivity.TAG, "No sim present");
            upiActivity.showSimAlertDialog();
        }
    }

    @Override
    public void OnPermissionsDenied() {
        Log.p(UPIPrePaymentActivity.TAG, "Phone state permission denied");
        Toast.makeText(upiActivity, "Operation can not be performed without phone state permission", Toast.LENGTH_SHORT).show();
        upiActivity.mSendMoneyInProgress = false;
    }

    @Override
    public void OnPermissionsDeniedForever() {
        // A permanent denial shows a dialog instead of the short toast used for a one-time denial.
        upiActivity.mSendMoneyInProgress = false;
        upiActivity.showPhoneStatePermissionDeniedDialog();
    }
}
