// Stand-in for the Upswing SDK's biometric cancel callback (one.upswing.sdk.ui): closes the SDK's screen.
package one.upswing.sdk.ui;

import one.upswing.sdk.util.BiometricAuthUtil;

public class BiometricCancelCallback implements BiometricAuthUtil.Callback {

    private final UpswingActivity activity;

    public BiometricCancelCallback(UpswingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
