/*
 * Gson deserializer that builds an ElementPadding from the first of the keys single, directional
 * and all that yields a nested object. Each ParsedPadding is deserialized through the context. The
 * keys are tried in that fixed order, so an object with several of them takes the earliest.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.objectWithName
import fi.selbenix.common.tryObjectWithName
import java.lang.reflect.Type

public class ElementPaddingDeserializer : JsonDeserializer<ElementPadding> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ElementPadding {
        // Null input and a missing context are rejected before any key lookup.
        if (json == null) {
            throw JsonParseException("Can't parse null")
        } else if (context == null) {
            throw JsonParseException("Context required")
        } else if (json is JsonObject) {
            json.objectWithName("single")?.let {
                return ElementPadding.Single(
                    context.deserialize(it, ParsedPadding::class.java),
                )
            }

            // The short keys v and h are read separately for the vertical and horizontal values.
            json.objectWithName("directional")?.let {
                return ElementPadding.Directional(
                    vertical = context.deserialize(it.tryObjectWithName("v"), ParsedPadding::class.java),
                    horizontal = context.deserialize(it.tryObjectWithName("h"), ParsedPadding::class.java),
                )
            }

            // The sides are read from t, r, b and l into top, right, bottom and left.
            json.objectWithName("all")?.let {
                return ElementPadding.AllSides(
                    top = context.deserialize(it.tryObjectWithName("t"), ParsedPadding::class.java),
                    right = context.deserialize(it.tryObjectWithName("r"), ParsedPadding::class.java),
                    bottom = context.deserialize(it.tryObjectWithName("b"), ParsedPadding::class.java),
                    left = context.deserialize(it.tryObjectWithName("l"), ParsedPadding::class.java),
                )
            }

            // Reached when none of the three lookups returns a nested object.
            throw JsonParseException("Unrecognized ElementPadding type $json")
        } else {
            throw JsonParseException("Expected a JSON object for ElementPadding, got $json")
        }
    }
}
