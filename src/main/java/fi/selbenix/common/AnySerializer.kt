/*
 * Turns arbitrary JSON into plain Kotlin values: objects become maps, arrays become lists, and
 * primitives become String, Boolean, Int, Long or Double, with nulls inside containers dropped.
 * Decoding works only through a Json decoder, and deserialize hands the whole element to a
 * recursive helper.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object AnySerializer : KSerializer<Any> {

  /**
   * The descriptor declares no elements and only gives the type the name "Any".
   */
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

  override fun serialize(encoder: Encoder, value: Any) {
    TODO()
  }

  override fun deserialize(decoder: Decoder): Any {
    // Other formats fail here with IllegalArgumentException, because decodeJsonElement exists only
    // on JsonDecoder.
    require(decoder is JsonDecoder)
    return decodeJsonElement(decoder.decodeJsonElement())
  }

  /**
   * A top-level JSON null is a JsonPrimitive that is not a string, boolean or number, so it
   * reaches the "Unknown primitive type" throw.
   */
  @Suppress("TooGenericExceptionThrown", "ThrowsCount")
  private fun decodeJsonElement(element: JsonElement): Any = when (element) {
    is JsonPrimitive -> when {
      // Order matters: quoted values stay strings, then the narrowest type wins, so 5 gives Int,
      // 5000000000 gives Long and 1.5 gives Double. JSON nulls in objects and arrays are left out.
      element.isString -> element.content
      element.booleanOrNull != null -> element.boolean
      element.intOrNull != null -> element.int
      element.longOrNull != null -> element.long
      // A number too large for Long, such as 1e30, still parses here and comes back as a Double.
      element.doubleOrNull != null -> element.double
      else -> throw SerializationException("Unknown primitive type: $element")
    }

    is JsonObject -> element.filterValues { it !is JsonNull }.mapValues { decodeJsonElement(it.value) }
    is JsonArray -> element.filter { it !is JsonNull }.map { decodeJsonElement(it) }
    else -> throw SerializationException("Unknown element type: $element")
  }
}
