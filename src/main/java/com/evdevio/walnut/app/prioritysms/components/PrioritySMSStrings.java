/*
 * Lazily built singleton of three display strings read from JSON that ShortSms stores. Gson maps
 * the keys heading, text and subtext onto the fields. When the JSON is absent or invalid, a
 * default instance is used instead.
 */
package com.evdevio.walnut.app.prioritysms.components;

import android.content.Context;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrioritySMSStrings {
    private static final String TAG = PrioritySMSStrings.class.getSimpleName();
    private static PrioritySMSStrings sInstance;

    @Expose
    @SerializedName("heading")
    public String mHeading = "Spam Protection Off!";

    @Expose
    @SerializedName("text")
    public String mText = "Automatically block Spam & Fraud SMS";

    @Expose
    @SerializedName("subtext")
    public String mSubText = "";

    private PrioritySMSStrings(Context context) {
    }

    public static PrioritySMSStrings getInstance(Context context) {
        if (sInstance == null) {
            // Assigned before set runs, so the getInstance call inside set returns at once instead
            // of recursing.
            sInstance = new PrioritySMSStrings(context);
            String jsonStr = ShortSms.getCleanSMSStrings(context);
            set(context, jsonStr);
        }
        return sInstance;
    }

    public static void set(Context context, String jsonStr) {
        getInstance(context);
        Log.d(TAG, "json " + jsonStr);
        try {
            // Replaces the singleton wholesale. Gson returns null for null or empty input, which
            // the check below turns back into a default instance.
            sInstance = new Gson().fromJson(jsonStr, PrioritySMSStrings.class);
        } catch (JsonSyntaxException e) {
            // Bad JSON is cleared from storage so it is not parsed again, and sInstance keeps its
            // earlier value.
            ShortSms.setCleanSMSStrings(context, null);
        }
        if (sInstance == null)
            sInstance = new PrioritySMSStrings(context);
        Log.d(TAG, " and this "+sInstance.toString());
    }
}
