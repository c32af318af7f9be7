/*
 * Converts between a JSON object string and a string-to-string map using Gson, and returns null
 * whenever the input is null.
 */
package com.evdevio.walnut.app.components.ga4

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class GA4EventMapConverter {
    fun jsonToMap(value: String?): Map<String, String>? {
        if (value != null) {
            // The anonymous TypeToken subclass keeps the generic Map type, which erasure would
            // otherwise drop.
            val token = object : TypeToken<Map<String, String>>() {}.type
            return Gson().fromJson(value, token)
        }
        return null
    }

    fun mapToJson(map: Map<String, String>?): String? {
        return if (map != null) {
            return Gson().toJson(map)
        } else null
    }
}
