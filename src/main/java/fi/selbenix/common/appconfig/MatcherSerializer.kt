/*
 * Decode-only kotlinx serializer that turns one JSON object into a RemoteReporting.Matcher. Keys
 * are checked in a fixed order: "all" set to true, then context_key with or without context_value,
 * then message_has_prefix, and otherwise None. It works only with a JsonDecoder, and serialize
 * always throws.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.has
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object MatcherSerializer : KSerializer<RemoteReporting.Matcher> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Matcher")

    override fun deserialize(decoder: Decoder): RemoteReporting.Matcher {
        require(decoder is JsonDecoder)
        val json: JsonObject = decoder.decodeJsonElement().jsonObject

        // "all": false does not return, so the other keys are still checked; a value for "all"
        // that is not a boolean throws from boolean.
        if (json.has("all")) {
            val allJsonPrimitive = json["all"]?.jsonPrimitive
            allJsonPrimitive?.boolean?.let { if(it) return RemoteReporting.Matcher.All}
        }
        when {
            json.has("context_key") -> {
                val contextKeyJsonPrimitive = json["context_key"]?.jsonPrimitive
                // A number or boolean value is accepted as its text, while an object or array
                // value throws from jsonPrimitive.
                val context_key = contextKeyJsonPrimitive?.content ?: throw SerializationException("context_key is not string")
                // For example, {"context_key":"user","context_value":"42"} gives
                // ContextKeyValue("user", "42"), and without context_value it gives
                // ContextKey("user").
                return if (json.has("context_value")) {
                    val context_value = json["context_value"]?.jsonPrimitive?.content!!
                    RemoteReporting.Matcher.ContextKeyValue(context_key, context_value)
                } else {
                    RemoteReporting.Matcher.ContextKey(context_key)
                }
            }
            // This is reached only when context_key is absent, so an object that has both keys
            // never becomes MessagePrefix.
            json.has("message_has_prefix") -> return RemoteReporting.Matcher.MessagePrefix(
                json["message_has_prefix"]?.jsonPrimitive?.content!!)
        }
        // None is also returned for an empty object or for keys that are not recognised.
        return RemoteReporting.Matcher.None
    }

    override fun serialize(encoder: Encoder, value: RemoteReporting.Matcher) {
        throw NotImplementedError()
    }

}
