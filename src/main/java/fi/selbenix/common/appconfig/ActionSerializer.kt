/*
 * Turns a JSON string into a RemoteReporting action: "enable" and "disable" map to their Action
 * objects, while anything else stops decoding with an error.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

internal object ActionSerializer : KSerializer<RemoteReporting.Action> {
    override val descriptor = PrimitiveSerialDescriptor("Action", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): RemoteReporting.Action {
        // Non-JSON decoders are rejected here with IllegalArgumentException.
        require(decoder is JsonDecoder)
        val action = decoder.decodeString()
        // Matching is exact, so "Enable" fails with IllegalStateException.
        return when (action) {
            "enable" -> RemoteReporting.Action.Enable
            "disable" -> RemoteReporting.Action.Disable
            else -> error("Unknown action: $action")
        }
    }

    /**
     * Encoding always throws, so actions can only be read.
     */
    override fun serialize(
        encoder: Encoder,
        value: RemoteReporting.Action
    ) = throw NotImplementedError()
}
