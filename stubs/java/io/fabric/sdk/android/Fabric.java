// Stand-in for Fabric (io.fabric.sdk.android): starts nothing; the call is logged.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Starts no kit; Fabric.with initializes them.
     */
    public static void with(Context context, Crashlytics... kits) {
        Log.d("Fabric", "with " + kits.length + " kit(s)");
    }
}
