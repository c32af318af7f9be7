/*
 * Holds an error-message table: a default message plus entries keyed by error code, each with a
 * priority, a message, a retry flag and a deleted mark. mDeserializer builds it from a JSON object
 * in which default_msg is the fallback text and every other key names a code.
 * ErrorCodeEntry.toErrorCodeEntry builds entries from the backend's error-code map model instead.
 * The retry state lives in bit 0 of flags.
 */
package com.evdevio.walnut.app.upi.Components;

import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorCodeMap;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ErrorMapEntry
{
    private static final String TAG = ErrorMapEntry.class.getSimpleName();

    @Expose
    @SerializedName("default_msg")
    private String defaultMsg;

    /**
     * Null until the deserializer meets a key other than default_msg; that key is the error code.
     */
    private HashMap<String, ErrorCodeEntry> errorCodes;

    public static class ErrorCodeEntry
    {
        private long _id;
        private String apiName;
        private String errorCode;

        @Expose
        @SerializedName("priority")
        private long priority;

        @Expose
        @SerializedName("error_msg")
        private String errorMsg;

        /**
         * Bit field; the named methods here read or write only bit 0 (retry), while setFlags
         * replaces every bit at once.
         */
        private int flags = 0;
        /**
         * Has no setter; toErrorCodeEntry sets it from the backend model.
         */
        private boolean deleted = false;

        public long getPriority() {
            return priority;
        }

        public void setPriority(long priority) {
            this.priority = priority;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public String getApiName() {
            return apiName;
        }

        public void setApiName(String apiName) {
            this.apiName = apiName;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public long get_id() {
            return _id;
        }

        public void set_id(long _id) {
            this._id = _id;
        }

        public void setFlags(int flags) {
            this.flags = flags;
        }

        public int getFlags() {
            return flags;
        }

        /**
         * Tests bit 0 only, so flags 3 reports true and flags 2 reports false.
         */
        public boolean isRetry() {
            return (flags & 1) == 1;
        }

        /**
         * Sets or clears bit 0 and leaves the other bits alone: flags 6 becomes 7 on true, and 7
         * becomes 6 on false.
         */
        public void setRetry(boolean retry)
        {
            if(retry)
            {
                flags |= 1;
            }
            else
            {
                flags &= ~1;
            }
        }

        public boolean isDeleted() {
            return deleted;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ErrorCodeEntry{");
            builder.append("_id=");builder.append(_id);
            builder.append(", apiName='");builder.append(apiName);builder.append('\'');
            builder.append(", errorCode='");builder.append(errorCode);builder.append('\'');
            builder.append(", priority=");builder.append(priority);
            builder.append(", errorMsg='");builder.append(errorMsg);builder.append('\'');
            builder.append(", flags=");builder.append(flags);
            builder.append("', deleted=");builder.append(deleted);builder.append('\'');
            builder.append('}');
            return builder.toString();
        }

        /**
         * The backend's sub text becomes errorMsg, and priority passes through intValue before it
         * is stored as a long. deleted keeps its default of false when the backend sends no delete
         * value.
         */
        public static ErrorCodeEntry toErrorCodeEntry(WalnutMUPIErrorCodeMap map)
        {
            ErrorCodeEntry entry = new ErrorCodeEntry();
            entry.apiName = map.getApi();
            entry.errorCode = map.getErrorCode();
            entry.errorMsg = map.getSubText();
            entry.priority = map.getPriority().intValue();
            entry.setRetry(map.getRetry());
            if(map.getDelete() != null)
                entry.deleted = map.getDelete();
            return entry;
        }

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ErrorMapEntry{");
        builder.append("defaultMsg=");builder.append(defaultMsg);
        if(errorCodes != null)
        {
            Set<String> set =errorCodes.keySet();
            for(String key : set)
            {
                builder.append("\n");builder.append(key);
                builder.append(errorCodes.get(key));
            }
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Reads "default_msg" as the default message and every other key as an error code entry.
     *
     */
    public static JsonDeserializer mDeserializer = new JsonDeserializer<ErrorMapEntry>() {
        @Override
        public ErrorMapEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A non-object input returns an entry with both defaultMsg and errorCodes null.
            ErrorMapEntry errorMapEntry = new ErrorMapEntry();
            if(json.isJsonObject())
            {
                JsonObject jObj = json.getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> entrySet = jObj.entrySet();
                for(Map.Entry<String, JsonElement> entry : entrySet)
                {
                    // Example: {"default_msg": "Try again", "E1": {"priority": 2, "error_msg":
                    // "Bank down"}} gives defaultMsg "Try again" and one map entry, E1, with
                    // priority 2 and message "Bank down".
                    if(TextUtils.equals(entry.getKey(), "default_msg"))
                    {
                        errorMapEntry.defaultMsg = entry.getValue().getAsString();
                    }
                    else
                    {
                        if(errorMapEntry.errorCodes == null)
                        {
                            errorMapEntry.errorCodes = new HashMap<>();
                        }
                        // A fresh default Gson parses the value, so the entry's errorCode and
                        // apiName stay null unless the value itself has keys with those exact
                        // field names; the code is kept only as the map key.
                        ErrorCodeEntry errorCodeEntry = new Gson().fromJson(entry.getValue(), ErrorCodeEntry.class);
                        errorMapEntry.errorCodes.put(entry.getKey(), errorCodeEntry);
                    }
                }
            }

            return errorMapEntry;
        }
    };
}
