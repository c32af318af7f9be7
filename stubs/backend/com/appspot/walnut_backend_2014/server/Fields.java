/*
 * Part of the stand-in for the program's backend: reads fields of the endpoints models by their
 * JSON names, for the fields the app itself never reads and so has no getter for.
 */
package com.appspot.walnut_backend_2014.server;

import com.google.api.client.json.GenericJson;

import java.util.List;

final class Fields {

    private Fields() {
    }

    @SuppressWarnings("unchecked")
    static <T> T get(GenericJson model, String name, Class<T> type) {
        Object value = model.get(name);
        return type.isInstance(value) ? (T) value : null;
    }

    /** A list field; lists of models come back as lists of those models. */
    @SuppressWarnings("unchecked")
    static <T> List<T> list(GenericJson model, String name, Class<T> type) {
        Object value = model.get(name);
        return value instanceof List ? (List<T>) value : null;
    }

    static String string(GenericJson model, String name) {
        Object value = model.get(name);
        return value == null ? null : value.toString();
    }

    static Long number(GenericJson model, String name) {
        Object value = model.get(name);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    static Double decimal(GenericJson model, String name) {
        Object value = model.get(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    static boolean flag(GenericJson model, String name) {
        return Boolean.TRUE.equals(model.get(name));
    }
}
