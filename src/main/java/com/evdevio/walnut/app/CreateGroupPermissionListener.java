/*
 * Reacts to the outcome of the contacts permission request for group creation. On grant it calls
 * the click listener's onClick again, which now passes the permission check and opens the member
 * picker. When the permission is denied for good, it shows a snackbar. Its Settings action opens
 * this app's details page in system settings, or the main settings screen if nothing handles the
 * details page.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;

import com.evdevio.walnut.app.components.PermissionModel;

class CreateGroupPermissionListener extends PermissionModel.PermissionsGrantedListenerHelper {
    final CreateGroupClickListener clickListener;

    CreateGroupPermissionListener(CreateGroupClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void OnPermissionsGranted() {
        // onClick never reads its view argument, so null is enough here.
        clickListener.onClick(null);
    }

    @Override
    public void OnPermissionsDeniedForever() {
        Snackbar.make(clickListener.activity.mGroupInfoRootView, "Contacts permission needed. Please enable it from Settings", Snackbar.LENGTH_LONG)
                .setAction("Settings", v -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", clickListener.activity.getPackageName(), null));
                    // Each intent is checked with resolveActivity before starting it, since
                    // startActivity throws ActivityNotFoundException when no activity can handle
                    // the intent.
                    if (clickListener.activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        clickListener.activity.startActivity(intent);
                    } else {
                        intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        if (clickListener.activity.getPackageManager().resolveActivity(intent, 0) != null) {
                            clickListener.activity.startActivity(intent);
                        }
                    }
                }).show();
    }
}
