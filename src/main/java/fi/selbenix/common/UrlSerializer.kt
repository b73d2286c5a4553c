/*
 * Stores a java.net.URL as its string form and parses it back with the URL constructor.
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
 * URL serializer
 */
object UrlSerializer : KSerializer<URL> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): URL {
        // A string without a known protocol, such as "example", makes URL throw
        // MalformedURLException, which fails the decoding rather than giving null.
        return URL(decoder.decodeString())
    }
}
