/*
 * Turns a JSON object into one ExpressionTreeAtom case by checking which key it holds, in the
 * order number, n_u, string, ref, so an object carrying several of these keys takes the first
 * match. Each case is read back through the Gson context; the n_u case passes its nested value,
 * while the other cases pass the whole object.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Deserializer for [ExpressionTreeAtom] instances.
 */
class ExpressionTreeAtomDeserializer : JsonDeserializer<ExpressionTreeAtom> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeAtom {
        if (json == null) {
            throw JsonParseException("Can't parse null")
        } else if (context == null) {
            throw JsonParseException("Context required")
        } else if (!json.isJsonObject) {
            throw JsonParseException("Expected a JSON object")
        } else {
            val obj = json.asJsonObject

            return when {
                obj.has("number") -> context.deserialize<ExpressionTreeAtom.Number>(json, ExpressionTreeAtom.Number::class.java)
                // Unlike the other cases, the value under n_u is read, so that inner object must
                // hold the n and u keys.
                obj.has("n_u") -> context.deserialize<ExpressionTreeAtom.NumberAndUnit>(obj.get("n_u"), ExpressionTreeAtom.NumberAndUnit::class.java)
                obj.has("string") -> context.deserialize<ExpressionTreeAtom.String>(json, ExpressionTreeAtom.String::class.java)
                obj.has("ref") -> context.deserialize<ExpressionTreeAtom.Reference>(json, ExpressionTreeAtom.Reference::class.java)
                else -> throw JsonParseException("Unsupported ExpressionTreeAtom format")
            }
        }
    }
}
