/*
 * Converts URLs to and from string values, turning any string that fails to parse into null.
 */
package fi.selbenix.common

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Deserialize to null if string not valid URL
 */
object OptionalUrlSerializer : KSerializer<URL?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): URL? {
        return runCatching {
            URL(decoder.decodeString())
        }.getOrNull()
    }
}
