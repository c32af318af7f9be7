// Stand-in for the Upswing SDK's BiometricAuthUtil (one.upswing.sdk): the device-lock check before the SDK's
// screens open. Without the biometric prompt of the SDK, a device with no screen lock passes at once (there is
// nothing to confirm); a locked device is reported as an error, so the check stays in force.
package one.upswing.sdk.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

public class BiometricAuthUtil {

    public interface Callback {
        void run();
    }

    public interface ErrorCallback {
        void onError(String message);
    }

    private final Activity activity;

    public BiometricAuthUtil(Activity activity) {
        this.activity = activity;
    }

    public void authenticate(Callback onSuccess, ErrorCallback onError, Callback onCancel) {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard == null || !keyguard.isDeviceSecure()) {
            onSuccess.run();
        } else {
            onError.onError("Device lock confirmation is not available");
        }
    }
}
