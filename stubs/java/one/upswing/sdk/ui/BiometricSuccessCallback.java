// Stand-in for the Upswing SDK's biometric success callback (one.upswing.sdk.ui): shows the SDK's web screen.
package one.upswing.sdk.ui;

import one.upswing.sdk.util.BiometricAuthUtil;

public class BiometricSuccessCallback implements BiometricAuthUtil.Callback {

    private final UpswingActivity activity;
    private final boolean isFromDeepLink;

    public BiometricSuccessCallback(UpswingActivity activity, boolean isFromDeepLink) {
        this.activity = activity;
        this.isFromDeepLink = isFromDeepLink;
    }

    @Override
    public void run() {
        activity.showWebFragment(isFromDeepLink);
    }
}
