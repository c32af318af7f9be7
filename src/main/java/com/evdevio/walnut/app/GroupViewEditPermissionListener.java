/*
 * Handles the result of the contacts permission request made from the group view screen. When
 * permission is granted, it opens EditGroupActivity for the screen's current group with the action
 * EditGroup and request code 4453, passing the origin for analytics. When permission is denied for
 * good, it shows a Snackbar whose Settings action opens this app's details page. If that page
 * cannot be resolved it opens the general settings screen instead, and it does nothing if neither
 * resolves.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;

import com.evdevio.walnut.app.components.PermissionModel;

class GroupViewEditPermissionListener extends PermissionModel.PermissionsGrantedListenerHelper {
    final GroupViewActivity activity;

    GroupViewEditPermissionListener(GroupViewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void OnPermissionsGranted() {
        Intent intent = new Intent(activity, EditGroupActivity.class);
        intent.setAction("EditGroup");
        intent.putExtra("GroupId", activity.mGroup.get_id());
        intent.putExtra("Origin", GroupViewActivity.class.getSimpleName());
        activity.startActivityForResult(intent, 4453);
    }

    @Override
    public void OnPermissionsDeniedForever() {
        Snackbar.make(activity.mToolbar, "Contacts permission needed. Please enable it from Settings", Snackbar.LENGTH_LONG)
                .setAction("Settings", v -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    // resolveActivity is checked first because startActivity throws when no
                    // activity can handle the intent.
                    if(activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        activity.startActivity(intent);
                    } else {
                        Intent intent2 = new Intent(Settings.ACTION_SETTINGS);
                        if(activity.getPackageManager().resolveActivity(intent2, 0) != null) {
                            activity.startActivity(intent2);
                        }
                    }
                })
                .show();
    }
}
