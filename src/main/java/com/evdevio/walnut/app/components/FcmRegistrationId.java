/*
 * Keeps a registration ID in the app's default shared preferences, next to the version code it was
 * stored under. storeRegistrationId writes both keys together. getRegistrationId returns the ID
 * only while the installed version code equals the stored one, and returns an empty string when
 * the versions differ or no ID was saved. Both read the version through getAppVersion, which turns
 * a missing package into a RuntimeException.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import android.preference.PreferenceManager;

import com.evdevio.walnut.app.utility.AppLogger;

public class FcmRegistrationId {

    public static final String TAG = "FcmRegistrationId";

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(context), 0);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            AppLogger.info(TAG, "Registration not found.");
            return "";
        }
        // If the app version changed since the ID was stored, the stored ID is not returned.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            AppLogger.info(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    public static void storeRegistrationId(Context context, String registrationId) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(context) , 0);
        int appVersion = getAppVersion(context);
        AppLogger.info(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }
}
