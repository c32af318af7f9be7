/*
 * Handles the result of a PermissionModel request made before splitting the transaction shown in
 * ShowTxnActivity. On grant, a spend with a positive amount opens RecentGroupsActivity for result
 * with action "SplitTxnIntoGroup". On permanent denial, a snackbar offers to open system settings.
 * It reads the activity's txn, GA_Origin and mRootView fields directly, so these must be set
 * before the permission callback fires.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.widget.Toast;

import com.evdevio.walnut.app.components.PermissionModel;

class SplitTxnPermissionListener extends PermissionModel.PermissionsGrantedListenerHelper {
    final ShowTxnActivity activity;

    SplitTxnPermissionListener(ShowTxnActivity activity){
        this.activity = activity;
    }

    @Override
    public void OnPermissionsGranted() {
        // A zero or negative amount is not splittable and only gets a toast.
        if (activity.txn.getAmount() > 0) {
            Intent intent = new Intent(activity, RecentGroupsActivity.class);
            intent.setAction("SplitTxnIntoGroup");
            long txnId = activity.txn.get_id();
            intent.putExtra("TransactionId", txnId);
            intent.putExtra("Origin", activity.GA_Origin);
            // The result arrives in ShowTxnActivity.onActivityResult under
            // TRANSFER_TO_GROUP_REQUEST.
            activity.startActivityForResult(intent, ShowTxnActivity.TRANSFER_TO_GROUP_REQUEST);
        } else {
            Toast.makeText(activity, activity.getString(R.string.not_a_valid_txn), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void OnPermissionsDeniedForever() {
        Snackbar.make(activity.mRootView, "Contacts permission needed. Please enable it from Settings", Snackbar.LENGTH_LONG)
                .setAction("Settings", v -> {
                    // Build intent that displays the App settings screen.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package:" URI makes the settings intent open this app's own details page.
                    Uri uri = Uri.fromParts("package",
                            activity.getPackageName(), null);
                    intent.setData(uri);
                    // resolveActivity is checked before each start, because starting an
                    // unresolvable intent throws ActivityNotFoundException. The general settings
                    // screen is the fallback, and if neither resolves the tap does nothing.
                    if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        activity.startActivity(intent);

                    } else {
                        intent = new Intent(Settings.ACTION_SETTINGS);
                        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                            activity.startActivity(intent);
                        }

                    }
                })
                .show();
    }
}
