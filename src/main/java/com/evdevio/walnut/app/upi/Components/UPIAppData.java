/*
 * Holds the MobileAppData value of a UPI response as one string, whatever JSON shape the server
 * sent. The deserializer keeps an object as its JSON text and turns a primitive into its string
 * form.
 */
package com.evdevio.walnut.app.upi.Components;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class UPIAppData {
    /**
     * Takes effect only where it is registered as a type adapter on a GsonBuilder. JSON arrays and
     * JSON null leave appData null. Numbers pass through double, so 5 becomes "5.0".
     */
    public static JsonDeserializer mAppDataDeserializer = new JsonDeserializer<UPIAppData>() {
        @Override
        public UPIAppData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            UPIAppData appData = new UPIAppData();
            if (json.isJsonObject()) {
                appData.appData = json.toString();
            } else if (json.isJsonPrimitive()) {
                JsonPrimitive jsonPrimitiveObject = (JsonPrimitive) json;
                if (jsonPrimitiveObject.isString()) {
                    appData.appData = jsonPrimitiveObject.getAsString();
                } else if (jsonPrimitiveObject.isNumber()) {
                    appData.appData = String.valueOf(jsonPrimitiveObject.getAsDouble());
                } else if (jsonPrimitiveObject.isBoolean()) {
                    appData.appData = String.valueOf(jsonPrimitiveObject.getAsBoolean());
                }
            }

            return appData;
        }
    };

    public String appData;

    public UPIAppData(){

    }

    /**
     * Prefixes the label used by UPIResponse.toPrettyString.
     */
    public String toPrettyString(){
        String pretty = "";
        pretty += "mobileAppData : "  + appData;
        return pretty;
    }
}
