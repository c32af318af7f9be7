/*
 * Keeps a key-to-string map of UPI text. It is saved as JSON in the default SharedPreferences
 * under "Pref-UpiStrings" and cached in a static map. set saves and parses at once, and get loads
 * from preferences lazily when the cache is empty.
 */
package com.evdevio.walnut.app.upi.Components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class UPIStrings {
    private static final String TAG = "UPIStrings";
    private static HashMap<String, String> mStringMap;

    /**
     * The cache is replaced straight away, so get sees new values even though apply writes to disk
     * in the background. Invalid JSON throws from Gson after the text has already been saved.
     */
    public static void set(Context context, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putString("Pref-UpiStrings", value).apply();

        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Object>>() { }.getType();
        mStringMap = gson.fromJson(value, type);
    }

    /**
     * Returns null when nothing was ever saved or the key is absent. Values are parsed as Object,
     * so only JSON string values can be returned; a number would fail the implicit cast to String
     * with ClassCastException.
     */
    public static String get(Context context, String key) {
        if (mStringMap == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String savedStrings = sharedPreferences.getString("Pref-UpiStrings", null);
            if (savedStrings != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Object>>() { }.getType();
                mStringMap = gson.fromJson(savedStrings, type);
            }
        }
        if (mStringMap != null) {
            String rslt = mStringMap.get(key);

            return rslt;
        }

        return null;
    }
}
