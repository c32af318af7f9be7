/*
 * Opens the system settings screen for this app's own package when a view is clicked, falling back
 * to the general settings screen.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

class HomeLayoutSettingsClickListener implements View.OnClickListener {
    HomeLayoutSettingsClickListener(HomeLayout homeLayout) {
        this.homeLayout = homeLayout;
    }

    private final HomeLayout homeLayout;

    @Override
    public void onClick(View v) {
        // Go to the detail settings of our package
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        String packageName = homeLayout.mActivity.getPackageName();
        Uri uri = Uri.fromParts("package", packageName, null);
        intent.setData(uri);
        // resolveActivity returns null when no activity handles the intent. Checking first avoids
        // the ActivityNotFoundException that startActivity would throw.
        if (homeLayout.mActivity.getPackageManager().resolveActivity(intent, 0) != null) {  // Can be safe startActivity now
            homeLayout.mActivity.startActivity(intent);
        }
        else {  // Open settings with many options
            // If the general settings screen cannot be resolved either, the click does nothing.
            intent = new Intent(Settings.ACTION_SETTINGS);
            if (homeLayout.mActivity.getPackageManager().resolveActivity(intent, 0) != null) {
                homeLayout.mActivity.startActivity(intent);
            }
        }
    }
}
