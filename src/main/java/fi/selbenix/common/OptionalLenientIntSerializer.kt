/*
 * Decodes a JSON value into a nullable Int. Quoted strings are parsed as decimal text, and numbers
 * are converted by trying int, long, float and double in turn. Objects, arrays and failed parses
 * become null. Encoding writes 0 for null.
 */
package fi.selbenix.common

import fi.selbenix.common.extensions.ifNotNullOrBlank
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * Expects an optional Int field, which is either:
 *  - missing
 *  - has explicit null
 *  - has an Int.
 *
 * Other values (e.g. String representations of an Int) are treated as an Int.
 * Unsupported values/types are treated as null.
 */
object OptionalLenientIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("OptionalIntSerializer", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int?) {
        // Null is written as 0, so a null comes back as 0 rather than null.
        encoder.encodeInt(value ?: 0)
    }

    override fun deserialize(decoder: Decoder): Int? {
        // Needs the JSON format because it reads the raw element; other decoders fail the require
        // check with IllegalArgumentException.
        require(decoder is JsonDecoder)
        val element = decoder.decodeJsonElement()

        if (element is JsonPrimitive) {
            if (element.isString) {
                return try {
                    // Text such as "12.5" or "abc" makes toInt throw, which is logged and gives
                    // null.
                    element.content.ifNotNullOrBlank()?.toInt()
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                }
            } else {
                return when {
                    // The order matters here. 5000000000 fails intOrNull but passes longOrNull,
                    // and toInt keeps the low 32 bits, giving 705032704. 3.7 fails int and long,
                    // reaches floatOrNull and truncates to 3. An explicit JSON null is a
                    // non-string primitive, so it fails every branch and gives null.
                    element.intOrNull != null -> element.int
                    element.longOrNull != null -> element.long.toInt()
                    element.floatOrNull != null -> element.float.toInt()
                    element.doubleOrNull != null -> element.double.toInt()
                    else -> null
                }
            }
        } else {
            // Unsupported type
            Log.warn { "Unsupported element: $element" }
            return null
        }
    }
}
