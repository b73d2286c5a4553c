/*
 * Stores a UUID as its hyphenated string form and parses that string back.
 */
package fi.selbenix.common

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UuidSerializer : KSerializer<UUID> {
    override val descriptor = PrimitiveSerialDescriptor("java.util.UUID", PrimitiveKind.STRING)

    override fun serialize(
        encoder: Encoder,
        value: UUID,
    ) = encoder.encodeString(value.toString())

    /**
     * UUID.fromString throws IllegalArgumentException for text that is not five hyphen-separated
     * hex groups, such as "abc", and this fails the decoding.
     */
    override fun deserialize(decoder: Decoder) =
        UUID.fromString(decoder.decodeString())
}
