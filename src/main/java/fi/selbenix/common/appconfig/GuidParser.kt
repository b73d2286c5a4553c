/*
 * Converts a Guid to and from a JSON string for Gson.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import fi.selbenix.common.Guid
import java.lang.reflect.Type

class GuidParser : JsonDeserializer<Guid>, JsonSerializer<Guid> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Guid {
        // Throws on a null element, and also when Guid.newGuid returns null for the string.
        val guidString = json?.asString ?: throw Exception("could not get guid string")
        return Guid.newGuid(guidString) ?: throw Exception("guid not valid")
    }

    /**
     * Writes the Guid's toString form and returns null for a null Guid.
     */
    override fun serialize(src: Guid?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? =
        if (src != null) JsonPrimitive(src.toString()) else null

}
