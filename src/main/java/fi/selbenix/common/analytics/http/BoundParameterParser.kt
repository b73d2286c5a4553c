/*
 * A Gson deserializer that picks the BoundParameter implementation from the type field of a JSON
 * object. Only consent is recognised, so other types and null input give null.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class BoundParameterParser : JsonDeserializer<BoundParameter> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): BoundParameter? {
        json?.asJsonObject?.let {
            val type = it["type"].asString
            when (type) {
                // Currently the only supported type is "consent"
                "consent" -> return BoundParameterConsent.fromConfig(it)
            }
        }
        return null
    }
}
