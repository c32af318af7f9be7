// Stand-in for the Singular attribution SDK (com.singular.sdk): events are not sent, only logged.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Only logs; the real SDK starts tracking and sends events.
 */
public class Singular {

    private static final String TAG = "Singular";

    public static void init(Context context, SingularConfig config) {
        Log.d(TAG, "init " + config.apiKey);
    }

    public static void event(String name) {
        Log.d(TAG, "event " + name);
    }

    /** An event with attributes given as name, value, name, value ... */
    public static void event(String name, Object... args) {
        Log.d(TAG, "event " + name + " " + Arrays.toString(args));
    }
}
