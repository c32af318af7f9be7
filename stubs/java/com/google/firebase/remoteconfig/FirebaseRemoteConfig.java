// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): there is no config
// server, so a fetch brings no values. Reads answer from the activated values, then from the
// defaults the app set.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, Object> mDefaults = new HashMap<>();
    private final Map<String, Object> mFetched = new HashMap<>();
    private final Map<String, Object> mActivated = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    /** Throws IllegalStateException, as FirebaseApp.getInstance does, when no default app is set up. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp.getInstance();
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public void setDefaults(Map<String, Object> defaults) {
        mDefaults.clear();
        mDefaults.putAll(defaults);
    }

    /** Completes at once and successfully; with no config server nothing new is fetched. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // The cache expiration is ignored; the library can instead fail a fetch that comes too
        // soon after the last one.
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values the active ones; false when nothing was fetched. */
    public boolean activateFetched() {
        // Nothing in this stub ever fills mFetched, so this always returns false and reads keep
        // answering from the defaults.
        if (mFetched.isEmpty()) {
            return false;
        }
        mActivated.clear();
        mActivated.putAll(mFetched);
        mFetched.clear();
        return true;
    }

    /** The activated value, else the default, as a long; 0 when neither is a number. */
    public long getLong(String key) {
        Object value = mActivated.containsKey(key) ? mActivated.get(key) : mDefaults.get(key);
        try {
            return value == null ? 0L : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
