/*
 * Gson deserializer that reads a color either as direct light and dark variants under "value" or
 * as a reference path under "ref". It needs a deserialization context and a JSON object. Any other
 * shape throws JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.arrayWithName
import fi.selbenix.common.stringValueOrNull
import java.lang.reflect.Type

public class ColorVariantsOrReferenceDeserializer : JsonDeserializer<ColorVariantsOrReference> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ColorVariantsOrReference {
        if (context == null) {
            throw JsonParseException("Context required")
        }

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ColorVariantsOrReference, got $json")
        }

        // "value" is checked first, so an object that has both keys is treated as a Value. The
        // ColorVariants inside it are read by the context.
        json.get("value")?.let {
            val variants = context.deserialize<ColorVariants>(it, ColorVariants::class.java)
            return ColorVariantsOrReference.Value(variants)
        }

        json.arrayWithName("ref")?.let { ref ->
            val referenceStrings = ref.map {
                it.stringValueOrNull ?: throw JsonParseException("ColorReference values must be strings, was $it")
            }
            return ColorVariantsOrReference.Ref(referenceStrings)
        }

        throw JsonParseException("Unrecognized ColorVariantsOrReference value $json")
    }
}
