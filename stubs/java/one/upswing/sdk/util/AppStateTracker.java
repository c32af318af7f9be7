// Stand-in for the Upswing SDK's AppStateTracker (one.upswing.sdk): one tracker per process that keeps the SDK
// screen last created.
package one.upswing.sdk.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class AppStateTracker {

    private static AppStateTracker instance;

    private WeakReference<? extends Activity> activity;

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getOrCreate(WeakReference<? extends Activity> activity) {
        if (instance == null) {
            instance = new AppStateTracker();
        }
        instance.activity = activity;
        return (T) instance;
    }

    public Activity getActivity() {
        return activity == null ? null : activity.get();
    }
}
