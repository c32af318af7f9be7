/*
 * Builds the share text from the app name: the formatted message, a space, then the link. The
 * title is also formatted with the app name, and both are handed to the share helper.
 */
package com.evdevio.walnut.app.summary;

import android.view.View;

import com.evdevio.walnut.app.utility.AppUtils;

// The rate card's share button: shares the app.
public final class ShareClickListener implements View.OnClickListener {
    public final SummaryActivity activity;

    public ShareClickListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String appName = activity.getString(R.string.app_name);
        AppUtils.shareText(activity, activity.getString(R.string.share_app_message, appName) + " "
                + activity.getString(R.string.share_app_link), activity.getString(R.string.share_app_title, appName));
    }
}
