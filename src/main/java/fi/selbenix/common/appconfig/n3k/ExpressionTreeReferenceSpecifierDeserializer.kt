/*
 * Builds an ExpressionTreeReferenceSpecifier from a Gson JSON object by checking which key it
 * holds: name, index or call. Each key maps to an array of payload, optional flag and an optional
 * nested specifier. The nested element goes back through the context, so the chain is rebuilt
 * recursively until an array has only two elements.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ExpressionTreeReferenceSpecifierDeserializer: JsonDeserializer<ExpressionTreeReferenceSpecifier> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeReferenceSpecifier {
        json ?: throw JsonParseException("Can't parse null")
        context ?: throw JsonParseException("Context required")

        if (!json.isJsonObject) {
            throw JsonParseException("Expected a JSON object")
        }

        val jsonObject = json.asJsonObject
        val nameArrayVal = jsonObject.get("name")

        // Keys are tested in the order name, index, call, so an object that holds several keys is
        // read by the first match only.
        if (jsonObject.has("name")) {
            if (!nameArrayVal.isJsonArray) {
                throw JsonParseException("Expected a JSON array")
            }

            val nameArray = nameArrayVal.asJsonArray
            // Element 0 must be a string and element 1 a boolean. An array shorter than two throws
            // an index error, not a JsonParseException.
            val name = nameArray[0].asString
            val optional = nameArray[1].asBoolean
            val specifier = deserializeOptionalSpecifier(context, 2, nameArray)

            return ExpressionTreeReferenceSpecifier.Name(name, specifier, optional)
        } else if (jsonObject.has("index")) {
            val indexArrayVal = jsonObject.get("index")
            if (!indexArrayVal.isJsonArray) {
                throw JsonParseException("Expected a JSON array")
            }

            val indexArray = indexArrayVal.asJsonArray
            val value = context.deserialize<ExpressionTreeNode>(indexArray[0], ExpressionTreeNode::class.java)
            val optional = indexArray[1].asBoolean
            val specifier = deserializeOptionalSpecifier(context, 2, indexArray)

            return ExpressionTreeReferenceSpecifier.Index(value, specifier, optional)
        } else if (jsonObject.has("call")) {
            val callArrayVal = jsonObject.get("call")
            if (!callArrayVal.isJsonArray) {
                throw JsonParseException("Expected a JSON array")
            }

            val callArray = callArrayVal.asJsonArray
            // Gson deserializes the parameters into an Array, which is then copied into the
            // ArrayList that Call needs. For example, [[a, b], false] gives two parameters and no
            // next specifier.
            val parameters = ArrayList(context.deserialize<Array<ExpressionTreeNode>>(callArray[0], Array<ExpressionTreeNode>::class.java).toList())
            val optional = callArray[1].asBoolean
            val specifier = deserializeOptionalSpecifier(context, 2, callArray)

            return ExpressionTreeReferenceSpecifier.Call(parameters, specifier, optional)
        } else {
            throw JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type")
        }
    }

    companion object {
        /**
         * Reads the element at specifierIndex only when the array is longer than that index, for
         * example size 3 with index 2. Otherwise it returns null, which ends the chain.
         */
        private fun deserializeOptionalSpecifier(context: JsonDeserializationContext, specifierIndex: Int, nameArray: JsonArray): ExpressionTreeReferenceSpecifier? {
            if (nameArray.size() > specifierIndex) {
                return context.deserialize(nameArray[specifierIndex], ExpressionTreeReferenceSpecifier::class.java)
            }

            return null
        }
    }
}
