// Stand-in for the Upswing SDK's SharedPreferenceStore (one.upswing.sdk): the SDK's own preferences file, one
// store per process.
package one.upswing.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.lang.ref.WeakReference;

public class SharedPreferenceStore {

    private static SharedPreferenceStore instance;

    public final SharedPreferences prefs;

    private SharedPreferenceStore(Context context) {
        prefs = context.getSharedPreferences("upswing_sdk_prefs", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getOrCreate(WeakReference<? extends Context> context) {
        if (instance == null) {
            instance = new SharedPreferenceStore(context.get().getApplicationContext());
        }
        return (T) instance;
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** A colour stored as "#RRGGBB", else the default given the same way. */
    public int getColor(String key, String defaultHex) {
        return Color.parseColor(prefs.getString(key, defaultHex));
    }

    /** The prefix of the theme colour keys. */
    public String themePrefix() {
        return "upswing_theme";
    }
}
