/*
 * Turns a Gson JSON object into one TemplateBody variant by checking which key it has. The inner
 * value is handed back to the context, so the deserializers registered for TextStyleTemplate or
 * ExpressionTreeNode do the actual parsing.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TemplateBodyDeserializer : JsonDeserializer<TemplateBody> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TemplateBody {
        context ?: throw JsonParseException("Context required")

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for TemplateBody, got $json")
        }

        // When both keys are present, textStyle wins and expression is ignored.
        json.get("textStyle")?.let { textStyleJson ->
            return TemplateBody.TextStyle(
                context.deserialize(textStyleJson, TextStyleTemplate::class.java)
            )
        }

        json.get("expression")?.let { exprJson ->
            return TemplateBody.Expression(
                context.deserialize(exprJson, ExpressionTreeNode::class.java)
            )
        }

        // An object with neither key, such as {}, fails here instead of producing a default body.
        throw JsonParseException("Unrecognized TemplateBody type $json")
    }
}
