/*
 * The kotlinx.serialization version of BoundParameterParser. It reads a BoundParameter from a raw
 * JSON tree using the type field. It builds a BoundParameterConsent only when type is consent and
 * every required field is present; in every other case it returns null.
 */
package fi.selbenix.common.analytics.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object BoundParameterSerializer : KSerializer<BoundParameter?> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BoundParameter")

    override fun deserialize(decoder: Decoder): BoundParameter? {
        // The fields are read from the JSON element tree, so any decoder that is not a JSON
        // decoder fails with IllegalArgumentException.
        require(decoder is JsonDecoder)

        val jsonObject = decoder.decodeJsonElement().jsonObject
        // A missing type field gives null here, which falls through the when and returns null.
        val type = jsonObject["type"]?.jsonPrimitive?.content

        when (type) {
            // Currently the only supported type is "consent"
            "consent" -> {
                val name = jsonObject["parameter"]?.jsonPrimitive?.content
                    ?: return null

                val value = jsonObject["value"]?.jsonObject
                    ?: return null

                val consentKey = value["consent_key"]?.jsonPrimitive?.content
                    ?: return null

                // The two possible values are kept as kotlinx JsonElement trees and passed on as
                // they are.
                val ifConsent = value["if_consent_given"]
                    ?: return null

                val ifNoConsent = value["if_consent_not_given"]
                    ?: return null

                return BoundParameterConsent(name, consentKey, ifConsent, ifNoConsent)
            }
        }
        return null
    }

    override fun serialize(encoder: Encoder, value: BoundParameter?) {
        TODO()
    }
}
