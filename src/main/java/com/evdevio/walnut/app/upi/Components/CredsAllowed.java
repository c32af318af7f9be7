/*
 * Models the list of credential kinds that a UPI response allows, each with a type, subtype, data
 * type and length. Gson binds the fields through their serialized names and alternates.
 * mDeserializer accepts the list in three shapes: an object wrapping it under Child (as one object
 * or an array), a single bare object, or a bare array. Creds.isEqual compares two entries field by
 * field.
 */
package com.evdevio.walnut.app.upi.Components;

import android.text.TextUtils;

import com.evdevio.walnut.app.components.Log;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CredsAllowed
{
    private static final String TAG = CredsAllowed.class.getSimpleName();

    /**
     * The alternates let plain Gson binding accept any of the three key names for this list.
     */
    @Expose
    @SerializedName(value = "CredAllowed", alternate = {"CredsAllowed", "Child"})
    public ArrayList<Creds> creds;

    public static class Creds
    {
        /**
         * Known values for the type and subtype fields.
         */
        public static String TYPE_OTP = "OTP";

        public static String TYPE_PIN = "PIN";

        public static String SUBTYPE_SMS = "SMS";

        public static String SUBTYPE_MPIN = "MPIN";

        public static String SUBTYPE_NMPIN = "NMPIN";

        public static String SUBTYPE_ATMPIN = "ATMPIN";

        /**
         * Each field takes either the short key or the longer CredsAllowed-prefixed key, so both
         * response formats fill the same entry.
         */
        @Expose
        @SerializedName(value = "type", alternate = "CredsAllowedType")
        private String type;

        @Expose
        @SerializedName(value = "subtype", alternate = "CredsAllowedSubType")
        private String subtype;

        @Expose
        @SerializedName(value = "dType", alternate = "CredsAllowedDType")
        private String dType;

        @Expose
        @SerializedName(value = "dLength", alternate = "CredsAllowedDLength")
        private String dLength;

        public Creds(String type, String subtype, String dType, String dLength) {
            this.type = type;
            this.subtype = subtype;
            this.dType = dType;
            this.dLength = dLength;
        }

        public String getType() {
            return type;
        }

        public String getSubtype() {
            return subtype;
        }

        public String getdType() {
            return dType;
        }

        public String getdLength() {
            return dLength;
        }

        @Override
        public String toString() {
            return "Creds{" +
                    "type='" + type + '\'' +
                    ", subtype='" + subtype + '\'' +
                    ", dType='" + dType + '\'' +
                    ", dLength='" + dLength + '\'' +
                    '}';
        }

        /**
         * Two nulls in the same field count as equal under TextUtils.equals; the argument itself
         * must not be null, since its fields are read directly.
         */
        public boolean isEqual(Creds creds)
        {
            return (TextUtils.equals(type, creds.type) &&
                    TextUtils.equals(subtype, creds.subtype) &&
                    TextUtils.equals(dType, creds.dType) &&
                    TextUtils.equals(dLength, creds.dLength));
        }
    }

    /**
     * This function is used to workaround the issue of differnt keys for same element
     *
     */
    public static JsonDeserializer mDeserializer = new JsonDeserializer<CredsAllowed>() {
        @Override
        public CredsAllowed deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // creds stays null when the input is neither an object nor an array, or when Child is
            // neither; otherwise it is a new list. Each element is parsed with a fresh default
            // Gson, so adapters registered on the caller's Gson do not apply to Creds.
            CredsAllowed credsAllowed = new CredsAllowed();
            if(json.isJsonObject())
            {
                JsonObject jObj = json.getAsJsonObject();
                // Example: {"Child": {"CredsAllowedType": "PIN", "CredsAllowedSubType": "MPIN"}}
                // takes the object branch below and yields a list of one entry with type PIN and
                // subtype MPIN.
                if(jObj.has("Child"))
                {
                    Log.p(TAG, "Child element detected");
                    JsonElement element = jObj.get("Child");

                    if (element.isJsonObject()) {
                        JsonObject childObj = element.getAsJsonObject();
                        credsAllowed.creds = new ArrayList<Creds>();
                        Creds creds = new Gson().fromJson(childObj, Creds.class);
                        credsAllowed.creds.add(creds);
                    } else if (element.isJsonArray()) {
                        JsonArray childArray = element.getAsJsonArray();
                        credsAllowed.creds = new ArrayList<Creds>();
                        for (int i = 0; i < childArray.size(); i++) {
                            Creds creds = new Gson().fromJson(childArray.get(i), Creds.class);
                            credsAllowed.creds.add(creds);
                        }
                    }
                }
                else
                {
                    // An object without Child is taken as a single entry; unknown keys are
                    // ignored, so an object with none of the entry keys yields one entry with
                    // every field null.
                    Log.p(TAG, "No Child element detected, detected Object");
                    credsAllowed.creds = new ArrayList<Creds>();
                    Creds creds = new Gson().fromJson(json, Creds.class);
                    credsAllowed.creds.add(creds);
                }
            }
            else if(json.isJsonArray())
            {
                // Each array element is parsed as one entry, in order.
                Log.p(TAG, "No Child element detected, detected Array");
                JsonArray jsonArray = json.getAsJsonArray();
                credsAllowed.creds = new ArrayList<Creds>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    Creds creds = new Gson().fromJson(jsonArray.get(i), Creds.class);
                    credsAllowed.creds.add(creds);
                }
            }

            return credsAllowed;
        }
    };
}
