// Stand-in for the Upswing SDK's biometric error callback (one.upswing.sdk.ui): tells the user and closes the
// SDK's screen.
package one.upswing.sdk.ui;

import android.widget.Toast;

import one.upswing.sdk.util.BiometricAuthUtil;

public class BiometricErrorCallback implements BiometricAuthUtil.ErrorCallback {

    private final UpswingActivity activity;

    public BiometricErrorCallback(UpswingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
