// Stand-in for the Upswing SDK's ObserverRegistry (one.upswing.sdk): one registry per process that keeps the
// SDK screen currently shown.
package one.upswing.sdk.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ObserverRegistry {

    private static ObserverRegistry instance;

    private WeakReference<? extends Activity> activity;

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getOrCreate(WeakReference<? extends Activity> activity) {
        if (instance == null) {
            instance = new ObserverRegistry();
        }
        instance.activity = activity;
        return (T) instance;
    }

    public Activity getActivity() {
        return activity == null ? null : activity.get();
    }
}
