/*
 * Decodes a partner preference JSON element into a map of string keys to PartnerConfig and wraps
 * that map in PartnerPrefConfigData. Any exception during decoding produces data holding an empty
 * map.
 */
package one.upswing.sdk.partnerprefconfig.util

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import one.upswing.sdk.partnerprefconfig.domain.model.PartnerConfig
import one.upswing.sdk.partnerprefconfig.domain.model.PartnerPrefConfigData

// Falls back to an empty config when the JSON cannot be parsed
class PartnerPrefConfigDeserializer : JsonDeserializer<PartnerPrefConfigData> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PartnerPrefConfigData {
        return try {
            // A new default Gson decodes the map, and the supplied context is not used. Adapters
            // registered on the Gson that called this deserializer therefore do not apply to the
            // nested PartnerConfig values.
            val gson = Gson()
            val partnerPrefConfigType =
                object : TypeToken<Map<String, PartnerConfig>>() {}.type
            // If fromJson returns null, Kotlin's non-null check on this typed local throws, and
            // the catch below turns that into the empty map too.
            val partnerConfigs: Map<String, PartnerConfig> =
                gson.fromJson(json, partnerPrefConfigType)
            PartnerPrefConfigData(partnerConfigs)
        } catch (e: Exception) {
            PartnerPrefConfigData(emptyMap())
        }
    }
}
