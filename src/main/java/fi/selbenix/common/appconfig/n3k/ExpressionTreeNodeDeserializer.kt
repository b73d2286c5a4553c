/*
 * Builds an ExpressionTreeNode from a JSON object that holds either an atom key or an operation
 * key, checked in that order. An atom object is read whole as an Atom through the Gson context,
 * while an operation is checked by hand: it needs an object with an operator and an operands array
 * of at least two entries. The first two operands are each read back as ExpressionTreeNode through
 * the context, so nested operations are built recursively.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Deserializer for [ExpressionTreeNode] instances.
 */
class ExpressionTreeNodeDeserializer : JsonDeserializer<ExpressionTreeNode> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeNode {
        if (context == null) {
            throw JsonParseException("Context required")
        } else if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ExpressionTreeNode, got $json")
        } else if (json.has("atom")) {
            // The whole object is passed, so its atom field fills Atom.atom.
            return context.deserialize<ExpressionTreeNode.Atom>(json, ExpressionTreeNode.Atom::class.java)
        } else if (json.has("operation")) {
            val operationJson = json.get("operation")
            if (!operationJson.isJsonObject) {
                throw JsonParseException("Expected a JSON object for operation")
            }

            val operation = operationJson.asJsonObject
            if (!operation.has("operator") || !operation.has("operands")) {
                throw JsonParseException("Expected operator and operands for operation $operation")
            }

            val operator = context.deserialize<ExpressionOperator>(operation.get("operator"), ExpressionOperator::class.java)
            val operandJsonArray = operation.get("operands")

            if (!operandJsonArray.isJsonArray) {
                throw JsonParseException("Expected an array of operands, got $operandJsonArray")
            }

            val operands = operandJsonArray.asJsonArray
            // Fewer than two operands fail here; entries past the second are never read, so [a, b,
            // c] yields an operation over a and b.
            if (operands.size() < 2) {
                throw JsonParseException("Expected two operands, got $operands")
            }

            val p1 = context.deserialize<ExpressionTreeNode>(operands.get(0), ExpressionTreeNode::class.java)
            val p2 = context.deserialize<ExpressionTreeNode>(operands.get(1), ExpressionTreeNode::class.java)
            return ExpressionTreeNode.Operation(operator!!, p1!!, p2!!)
        } else {
            throw JsonParseException("Unrecognized ExpressionTreeNode type")
        }
    }
}
