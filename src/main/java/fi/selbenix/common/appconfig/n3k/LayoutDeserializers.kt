/*
 * Gson deserializers for layout specification values: an operator from its symbol, a text style
 * given inline or as a template call, a padding from a bare number or an expression, and enums
 * matched by loose name. Each throws JsonParseException for input it can't map instead of
 * returning null. Nested values are handed back to the Gson context, so their types need adapters
 * of their own.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/** "+", "-", "*", "/", "==", "!=", "<", ">", "<=", ">=", "&&", "||", "??". */
class ExpressionOperatorDeserializer : JsonDeserializer<ExpressionOperator> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionOperator {
        val symbol = json?.takeIf { it.isJsonPrimitive }?.asString
        // The symbol's index picks the entry by ordinal, so both lists must stay in step; e.g.
        // "<=" is index 8, the ninth entry. A non-string or unknown symbol gives -1 and ends in
        // the exception.
        return SYMBOLS.indexOf(symbol).takeIf { it >= 0 }?.let { ExpressionOperator.values()[it] }
            ?: throw JsonParseException("Unrecognized ExpressionOperator $json")
    }

    private companion object {
        /** In the order of ExpressionOperator's entries. */
        val SYMBOLS = listOf("+", "-", "*", "/", "==", "!=", "<", ">", "<=", ">=", "&&", "||", "??")
    }
}

/** An object with "template" calls that template with "arguments"; any other object is the style itself. */
class TextStyleDeserializer : JsonDeserializer<TextStyle> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TextStyle {
        context ?: throw JsonParseException("Context required")
        if (json == null || !json.isJsonObject) throw JsonParseException("Expected a JSON object for TextStyle, got $json")
        val obj = json.asJsonObject
        // Without a "template" key the whole object, not a field of it, is read as the template's
        // values.
        val template = obj.get("template") ?: return TextStyle.Style(context.deserialize(json, TextStyleTemplate::class.java))
        // A missing "arguments" key gives an empty argument list, not null.
        val arguments = obj.get("arguments")?.let { context.deserialize<Array<ExpressionTreeNode>>(it, Array<ExpressionTreeNode>::class.java) }
        return TextStyle.TemplateCall(template.asString, arguments?.toList() ?: emptyList())
    }
}

/** A number is that many points; anything else is an expression. */
class ParsedPaddingDeserializer : JsonDeserializer<ParsedPadding> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ParsedPadding {
        context ?: throw JsonParseException("Context required")
        // e.g. 8 becomes the number atom 8.0, while the string "8" is not a number primitive and
        // goes on to the expression deserializer.
        if (json != null && json.isJsonPrimitive && json.asJsonPrimitive.isNumber) {
            return ParsedPadding(ExpressionTreeNode.Atom(ExpressionTreeAtom.Number(json.asDouble)))
        }
        // A missing or JSON null value makes context.deserialize return null, which is turned into
        // an error here.
        return ParsedPadding(context.deserialize(json, ExpressionTreeNode::class.java) ?: throw JsonParseException("Can't parse null"))
    }
}

/** "linear_vertical", "linearVertical" or "LINEAR_VERTICAL" alike. */
class ChildLayoutDeserializer : JsonDeserializer<ChildLayout> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?) =
        enumByName(ChildLayout.values(), json)
}

class FlowAlignmentDeserializer : JsonDeserializer<FlowAlignment> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?) =
        enumByName(FlowAlignment.values(), json)
}

/** The entry whose name matches the string, ignoring case and underscores. */
private fun <T : Enum<T>> enumByName(values: Array<T>, json: JsonElement?): T {
    // The JSON string and each entry name are reduced the same way, e.g. "A_B", "a_b" and "aB" all
    // become "ab"; lowercase() does not depend on the device locale.
    fun key(name: String) = name.replace("_", "").lowercase()
    val name = json?.takeIf { it.isJsonPrimitive }?.asString?.let(::key)
    // Non-string JSON gives a null key, which no entry matches, so it also ends in the exception.
    return values.firstOrNull { key(it.name) == name } ?: throw JsonParseException("Unrecognized ${values.first().javaClass.simpleName} $json")
}
