/*
 * Stores a java.net.URI as its string form and parses it back with the URI constructor.
 */
package fi.selbenix.common

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * URI serializer
 */
object UriSerializer : KSerializer<URI> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URI", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URI) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): URI {
        // Invalid syntax, such as the space in "a b", makes URI throw URISyntaxException, which
        // fails the decoding rather than giving null.
        return URI(decoder.decodeString())
    }
}
