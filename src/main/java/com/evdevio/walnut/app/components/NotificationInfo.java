/*
 * Builds notification content from JSON strings. The factory methods parse intent descriptions,
 * and each one becomes an Intent wrapped in an Action that is stored in the main, first or second
 * slot. They also parse title and body templates, whose "$id" placeholders are filled with a
 * default value or a contact display name. setNotificationInfo builds the Intent,
 * getNotificationIntentExtras turns typed parameters into its extras, and buildNotificationAction
 * picks the slot. Parse failures are logged, and whatever was set before the failure stays in
 * place.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdevio.walnut.app.MainActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationInfo {
    private static final String TAG = NotificationInfo.class.getSimpleName();

    /**
     * These slots are filled by buildNotificationAction, so a later entry with the same actionType
     * replaces an earlier one.
     */
    public Action mainAction;
    public Action action1, action2;
    public Information information = new Information();

    /**
     * Holds the composed title and message; each stays null when its JSON key is absent or fails
     * to parse.
     */
    public static class Information {
        private String title;
        private String message;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            return builder.toString();
        }
    }

    /**
     * Pairs a label and Intent with display flags and colours. useInNotification defaults to true,
     * matching the JSON default read in setNotificationInfo, while the other flags default to
     * false.
     */
    public class Action {
        private String name;
        private Intent intent;
        private boolean useInNotification = true;
        private boolean useInInsights;
        private boolean cancelNotification;
        private boolean otpVerificationRequired;
        private String textColor;
        private String bgColor;

        /**
         * Used by setMainAction; colours stay null and all flags keep their defaults.
         */
        public Action(String name, Intent intent) {
            this.name = name;
            this.intent = intent;
        }

        public Action(String name,
                     boolean useInNotification,
                     boolean useInInsights,
                     boolean cancelNotification,
                     Intent intent,
                     String textColor,
                     String bgColor) {
            this.name = name;
            this.useInNotification = useInNotification;
            this.useInInsights = useInInsights;
            this.intent = intent;
            this.cancelNotification = cancelNotification;
            this.textColor = textColor;
            this.bgColor = bgColor;
        }

        public String getName() {
            return name;
        }

        public Intent getIntent() {
            return intent;
        }

        public boolean isUseInNotification() {
            return useInNotification;
        }

        public boolean isUseInInsights() {
            return useInInsights;
        }

        public boolean cancelNotification() {
            return cancelNotification;
        }

        public boolean isOtpVerificationRequired() {
            return otpVerificationRequired;
        }

        /**
         * The only flag that can change after construction; setNotificationInfo sets it from
         * "verificationRequired".
         */
        public void setOtpVerificationRequired(boolean otpVerificationRequired) {
            this.otpVerificationRequired = otpVerificationRequired;
        }

        public String getBgColor() {
            return bgColor;
        }

        public String getTextColor() {
            return textColor;
        }
    }

    /**
     * Replaces the main slot only; action1 and action2 are left as they are.
     */
    public void setMainAction(String name, Intent intent) {
        mainAction = new Action(name, intent);
    }

    /**
     * Reads a JSON array of intent objects; a null or empty string skips parsing. On return,
     * mainAction is never null.
     */
    public static NotificationInfo newInstanceWithIntents(Context context, String intentsStr) {
        NotificationInfo notificationInfo = new NotificationInfo();
        if (!TextUtils.isEmpty(intentsStr)) {
            try {
                JSONArray intentsJsonArray = new JSONArray(intentsStr);
                for (int i = 0; i < intentsJsonArray.length(); i++) {
                    JSONObject intentJSONObject = intentsJsonArray.getJSONObject(i);
                    notificationInfo.setNotificationInfo(context, intentJSONObject);
                }
            } catch (JSONException e) {
                // A malformed element ends the loop, but elements parsed before it stay applied.
                Log.d(TAG, "Exception : " + e);
            }
        }
        // For example, an array holding only {"actionType":"main","useInNotification":false} still
        // ends with a main action, one that opens MainActivity. FLAG_ACTIVITY_NEW_TASK lets that
        // intent start from a non-activity context.
        if (notificationInfo.mainAction == null ||
                !notificationInfo.mainAction.useInNotification) {
            Intent launchActivityIntent = new Intent(context, MainActivity.class);
            launchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationInfo.setMainAction(null, launchActivityIntent);
        }

        return notificationInfo;
    }

    /**
     * Expects an object with optional "intents", "title" and "body" keys. Unlike
     * newInstanceWithIntents, it returns null for empty input and adds no fallback main action.
     */
    public static NotificationInfo newInstance(Context context, String intentsStr) {
        NotificationInfo notificationInfo = null;
        if (!TextUtils.isEmpty(intentsStr)) {
            notificationInfo = new NotificationInfo();
            try {
                JSONObject infoJsonObject = new JSONObject(intentsStr);
                //Set intents in NotificationAction objects.
                if (!TextUtils.isEmpty(infoJsonObject.optString("intents"))) {
                    // getString returns the array's text either way, so "intents" may hold an
                    // array or a string containing one.
                    JSONArray intentsJsonArray = new JSONArray(infoJsonObject.getString("intents"));
                    for (int i = 0; i < intentsJsonArray.length(); i++) {
                        JSONObject intentJSONObject = intentsJsonArray.getJSONObject(i);
                        notificationInfo.setNotificationInfo(context, intentJSONObject);
                    }
                }
                //Parse title and message and set in notificationInfo object
                if (!TextUtils.isEmpty(infoJsonObject.optString("title"))) {
                    // The title may likewise be an object or a string encoding one. The body must
                    // be a real object, because getJSONObject throws on a string.
                    JSONObject jsonObject = new JSONObject(infoJsonObject.optString("title"));
                    String title = composeParams(context, jsonObject);
                    notificationInfo.information.setTitle(title);
                }
                if (!TextUtils.isEmpty(infoJsonObject.optString("body"))) {
                    String body = composeParams(context,infoJsonObject.getJSONObject("body"));
                    notificationInfo.information.setMessage(body);
                }
            } catch (JSONException e) {
                // The partially filled object is still returned.
                Log.d(TAG, "Exception : " + e);
            }
        }

        return notificationInfo;
    }

    /**
     * Missing keys become "" through optString. The display flags default to shown in
     * notifications and hidden elsewhere.
     */
    public void setNotificationInfo(Context context, JSONObject jsonObject) {
        String className = jsonObject.optString("className");
        String actionType = jsonObject.optString("actionType");
        String actionName = jsonObject.optString("actionName");
        String actionBgColor = jsonObject.optString("actionBgColor");
        String actionTextColor = jsonObject.optString("actionTextColor");
        String packageName = jsonObject.optString("packageName");
        String action = jsonObject.optString("action");
        String uri = jsonObject.optString("uri");
        String uriType = jsonObject.optString("uriType");
        String extras = jsonObject.optString("params");
        boolean isDisplayInNotification = jsonObject.optBoolean("useInNotification", true);
        boolean isDisplayInInsights = jsonObject.optBoolean("useInInsights", false);
        boolean cancelNotification = jsonObject.optBoolean("cancelNotification", false);
        boolean verificationRequired = jsonObject.optBoolean("verificationRequired", false);

        Intent intent = new Intent();
        // setFlags replaces any flags, so only SINGLE_TOP is set here.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        // With packageName "com.x" and className "Foo", the target is com.x.Foo; without a
        // package, the class is resolved under this app's package name.
        if (!TextUtils.isEmpty(packageName)) {
            intent.setClassName(packageName, packageName+"."+className);
        } else if(!TextUtils.isEmpty(className)) {
            intent.setClassName(context, context.getPackageName()+"."+className);
        }
        if (!TextUtils.isEmpty(uri)) {
            if (!TextUtils.isEmpty(uriType)) {
                intent.setDataAndType(Uri.parse(uri), uriType);
            } else {
                intent.setData(Uri.parse(uri));
            }
        }
        if (!TextUtils.isEmpty(extras)) {
            intent.putExtras(getNotificationIntentExtras(extras));
        }

        // An actionType other than main, action1 or action2 builds an Action that is not stored.
        // Setting the OTP flag on it then affects nothing this object holds.
        Action mAction = buildNotificationAction(actionType,
                isDisplayInNotification,
                isDisplayInInsights,
                cancelNotification,
                actionName,
                intent,
                actionBgColor,
                actionTextColor);

        mAction.setOtpVerificationRequired(verificationRequired);
    }

    private Action buildNotificationAction(String actionType,
                                   boolean isDisplayInNotification,
                                   boolean isDisplayInInsights,
                                   boolean cancelNotification,
                                   String actionName,
                                   Intent intent,
                                   String actionBgColor,
                                   String actionTextColor) {
        Action tAction = new NotificationInfo.Action(actionName,
                isDisplayInNotification,
                isDisplayInInsights,
                cancelNotification,
                intent,
                actionTextColor,
                actionBgColor);

        // optString never returns null, so an empty type simply matches no slot. The main slot
        // accepts an empty name, but action1 and action2 need one.
        if (actionType.equals("main")) {
            mainAction = tAction;
        } else if (!TextUtils.isEmpty(actionName)) {
            if (actionType.equals("action1")) {
                action1 = tAction;
            } else if (actionType.equals("action2")) {
                action2 = tAction;
            }
        }

        return tAction;
    }

    /**
     * Each element is {name, type, value}. Types long, int and boolean are parsed, and "time" with
     * value "sysTime" becomes the current epoch millis. Anything else is stored as a string. A
     * non-numeric value for long, int or time throws NumberFormatException, which the catch below
     * logs, keeping the extras added before that element.
     */
    private Bundle getNotificationIntentExtras(String extras) {
        Bundle oBundle = new Bundle();
        try {
            JSONArray intentsJsonArray = new JSONArray(extras);
            for (int i = 0; i < intentsJsonArray.length(); i++) {
                JSONObject jsonObject = intentsJsonArray.getJSONObject(i);
                String name = jsonObject.optString("name");
                String type = jsonObject.optString("type");
                String value = jsonObject.optString("value");
                if (TextUtils.equals(type, "long")) {
                    oBundle.putLong(name, Long.valueOf(value));
                } else if (TextUtils.equals(type, "boolean")) {
                    // Yields true only for "true" in any letter case; any other text gives false.
                    oBundle.putBoolean(name, Boolean.valueOf(value));
                } else if (TextUtils.equals(type, "int")) {
                    oBundle.putInt(name, Integer.valueOf(value));
                } else if (TextUtils.equals(type, "time")) {
                    if (TextUtils.equals(value, "sysTime"))
                        oBundle.putLong(name,  System.currentTimeMillis());
                    else
                        oBundle.putLong(name, Long.valueOf(value));
                } else {
                    oBundle.putString(name, value);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            Log.d(TAG, "Exception : " + e);
        }

        return oBundle;
    }

    /**
     * Parses the same title/body layout as newInstance, but returns only the Information. It
     * returns null for empty or malformed input.
     */
    public static Information getNotificationInfo(Context context, String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject infoJsonObject = new JSONObject(value);
                Information information = newInformationInstance();
                if (!TextUtils.isEmpty(infoJsonObject.optString("title"))) {
                    JSONObject jsonObject = new JSONObject(infoJsonObject.optString("title"));
                    String title = composeParams(context, jsonObject);
                    information.setTitle(title);
                }
                if (!TextUtils.isEmpty(infoJsonObject.optString("body"))) {
                    String body = composeParams(context,infoJsonObject.getJSONObject("body"));
                    information.setMessage(body);
                }
                return information;
            } catch (JSONException e) {
                Log.d(TAG, " e : " + e);
            }
        }

        return null;
    }

    /**
     * Example: text "Paid $p1" with parameters
     * {"p1":{"value":"{\"number\":\"123\"}","default_value":"someone"}} gives "Paid " followed by
     * the contact name for 123, or "Paid someone" if none is found. When "parameters" is missing,
     * the raw text is returned.
     */
    private static String composeParams(Context context, JSONObject wholeObject) {
        String str = null;
        try {
            str = wholeObject.optString("text");
            String parameters = wholeObject.getString("parameters");
            JSONObject parametersObj = new JSONObject(parameters);
            Iterator<String> keys = parametersObj.keys();
            while (keys.hasNext()) {
                String paramId = keys.next();
                String param = parametersObj.optString(paramId);
                String text = getValue(context, new JSONObject(param));
                // Replaces every occurrence of the placeholder, not just the first.
                str = str.replace("$"+paramId, text);
            }
        } catch(JSONException e){
            Log.d(TAG, " e : " + e);
        }
        return str;
    }

    /**
     * "value" must itself be JSON text for an object with a "number" key; otherwise the default is
     * kept. The result is "" when no default is given.
     */
    private static String getValue(Context context, JSONObject jsonObject) {
        String value = jsonObject.optString("value");
        String defValue = jsonObject.optString("default_value");
        try {
            JSONObject valueJsonObj = new JSONObject(value);
            if (!TextUtils.isEmpty(valueJsonObj.optString("number"))) {
                String contactName = getContactName(context, valueJsonObj.optString("number"));
                if (!TextUtils.isEmpty(contactName)) {
                    defValue = contactName;
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, " e : " + e);
        }
        return defValue;
    }

    /**
     * Returns null when there is no contact or the display name is empty, so getValue keeps its
     * default.
     */
    private static String getContactName(Context context, String phoneNumber) {
        ContactInfo contactInfo = ContactsUtil.contactLookup(context, phoneNumber, false);
        if(contactInfo != null && !TextUtils.isEmpty(contactInfo.displayName))
            return contactInfo.displayName;
        else
            return null;
    }

    public static Information newInformationInstance() {
        return new Information();
    }
}
