/*
 * Part of the stand-in for the program's backend: the data the real server alone holds (forex
 * rates, ATMs, merchants, IFSC codes, UPI banks and texts, priority-SMS words, LOC terms, payment
 * and referral settings), read from backend-data.json beside this class on the class path. The
 * values are samples, not real rates, places or bank details. Model entries are written the way
 * the endpoints send them (numbers marked @JsonString in the models as strings).
 */
package com.appspot.walnut_backend_2014.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class BackendData {

    static final String FILE_NAME = "backend-data.json";

    private final JsonObject mRoot;

    private BackendData(JsonObject root) {
        mRoot = root;
    }

    static BackendData load() throws IOException {
        InputStream in = BackendData.class.getResourceAsStream(FILE_NAME);
        if (in == null) {
            System.err.println("Backend stand-in: " + FILE_NAME + " is not on the class path; answering without it");
            return new BackendData(new JsonObject());
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new BackendData(new JsonParser().parse(reader).getAsJsonObject());
        }
    }

    JsonElement get(String key) {
        return mRoot.get(key);
    }

    JsonObject object(String key) {
        JsonElement element = mRoot.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    JsonArray array(String key) {
        JsonElement element = mRoot.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    long number(String key, long fallback) {
        JsonElement element = mRoot.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsLong() : fallback;
    }

    double decimal(String key, double fallback) {
        JsonElement element = mRoot.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
    }

    String string(String key, String fallback) {
        JsonElement element = mRoot.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /** One entry as an endpoints model; null when the file has none. */
    <T> T model(String key, Class<T> type) {
        JsonElement element = mRoot.get(key);
        return element != null && element.isJsonObject() ? toModel(element, type) : null;
    }

    <T> List<T> models(String key, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (JsonElement element : array(key)) {
            list.add(toModel(element, type));
        }
        return list;
    }

    static <T> T toModel(JsonElement element, Class<T> type) {
        try {
            return BackendServer.JSON.fromString(element.toString(), type);
        } catch (IOException e) {
            throw new IllegalStateException(FILE_NAME + ": bad " + type.getSimpleName(), e);
        }
    }
}
