/*
 * Turns a JSON array of remote reporting rule objects into a list of Rule values, recursing into
 * each object's nested filter rules. Every rule gets an action, a matcher and a possibly empty
 * list of child rules. An action other than enable or disable stops the whole parse with an
 * exception.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.common.appconfig.RemoteReporting.Action
import fi.selbenix.common.appconfig.RemoteReporting.Matcher
import fi.selbenix.common.appconfig.RemoteReporting.Rule
import java.lang.reflect.Type

/**
 * Deserializes a list of remote reporting rules, including their nested filter rules.
 * Throws on an unknown action.
 */
internal class RuleDeserializer : JsonDeserializer<List<Rule>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<Rule> {
        return filterRules(json)
    }

    /**
     * Each element must be a JSON object. A "filter_rules" key that is missing or not an array
     * gives an empty child list rather than an error.
     */
    private fun filterRules(json: JsonElement): List<Rule> {
        return json.asJsonArray
            .map { it.asJsonObject }
            .map {
                Rule(
                    action = action(it),
                    matcher = matcher(it),
                    filterRules = if (it.has("filter_rules") && it["filter_rules"].isJsonArray) {
                        filterRules(it["filter_rules"].asJsonArray)
                    } else {
                        emptyList()
                    }
                )
            }
    }

    private fun action(item: JsonObject): Action {
        // Matching ignores case, so "ENABLE" and "Enable" both give Action.Enable.
        return when (item["action"].asString.lowercase()) {
            "enable" -> Action.Enable
            "disable" -> Action.Disable
            else -> throw IllegalStateException("Unknown action: ${item["action"]}")
        }
    }

    private fun matcher(item: JsonObject): Matcher {
        // Checks run in a fixed order, and the first match wins: "all", then "context_key", then
        // "message_has_prefix". An object that has none of these keys gets Matcher.None.
        return when {
            // "all": false does not match here, so the later keys are still checked for that
            // object.
            item.has("all") && item["all"].asBoolean -> Matcher.All
            item.has("context_key") -> {
                val contextKey = item["context_key"].asString
                // {"context_key": "k"} gives ContextKey("k"). Adding "context_value": "v" gives
                // ContextKeyValue("k", "v").
                if (item.has("context_value")) {
                    Matcher.ContextKeyValue(contextKey, item["context_value"].asString)
                } else {
                    Matcher.ContextKey(contextKey)
                }
            }
            item.has("message_has_prefix") -> Matcher.MessagePrefix(item["message_has_prefix"].asString)
            else -> Matcher.None
        }
    }
}
