/*
 * Reads an SdkConfig subtype from JSON, either from the root object or from an object nested under
 * a given key. The decoding itself is passed to the wrapped serializer. Writing is not supported.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject

class SdkConfigSerializer<T : SdkConfig>(
    private val configSerializer: KSerializer<T>,
    private val nestedConfigKey: String? = null
) : KSerializer<T> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SdkConfig", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): T {
        // Only a JSON decoder is accepted. Any other decoder fails with IllegalArgumentException.
        require(decoder is JsonDecoder)
        val json = decoder.decodeJsonElement()
        // The root element must be a JSON object, or this throws.
        val jsonObject = json.jsonObject
        // Use the nested object when present, otherwise the root object
        val configObject = nestedConfigKey?.let { jsonObject[it]?.jsonObject } ?: jsonObject
        return decoder.json.decodeFromJsonElement(configSerializer, configObject)
    }

    override fun serialize(encoder: Encoder, value: T) {
        throw NotImplementedError("Serialization is not supported")
    }
}
