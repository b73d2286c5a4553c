/*
 * Reads any JSON element back as its JSON text, while encoding writes the text as an ordinary JSON
 * string value.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * String serializer that reads any JSON element as its raw JSON string.
 */
object RawJsonStringSerializer : KSerializer<String> {
    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("RawJsonStringSerializer", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        // This only works with a Json format decoder; any other decoder throws
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        // For example, {"a":1} yields the text {"a":1}, and the JSON string "x" yields "x" with
        // its quotes kept.
        return decoder.decodeJsonElement().toString()
    }
}
