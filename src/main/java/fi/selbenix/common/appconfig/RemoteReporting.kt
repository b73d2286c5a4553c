/*
 * Decides whether a reporting event is enabled or disabled for remote reporting, using a rule tree
 * that Gson or kotlinx.serialization can load from JSON. The top-level check applies only to
 * listed services or the "*" wildcard, then tries the rules in order. Each rule whose matcher fits
 * the event defers to its own nested rules before falling back to its own action.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.safeUncheckedCast
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class RemoteReporting(
    @SerializedName(value = "services") val services: Collection<String>,
    @SerializedName(value = "filter_rules")
    @JsonAdapter(RuleDeserializer::class)
    @SerialName("filter_rules")
    val filterRules: List<Rule>,
) {
    @Serializable(with = ActionSerializer::class)
    public sealed class Action {
        public data object Disable : Action()
        public data object Enable : Action()
    }

    @Serializable
    public data class Rule(
        val action: Action,
        val matcher: Matcher?,
        @SerialName("filter_rules")
        val filterRules: List<Rule> = listOf(),
    ) {
        public fun action(event: RemoteReportingEvent): Action? {
            // A null matcher makes this null, so the else branch skips any rule that has no
            // matcher.
            return when (matcher?.matches(event)) {
                // The deepest matching nested rule wins: a Disable rule with an Enable child
                // matching the same event yields Enable.
                true -> filterRules.firstNotNullOfOrNull { it.action(event) } ?: action
                else -> null
            }
        }
    }

    public fun action(event: RemoteReportingEvent): Action? =
        when ("*" in services || event.service in services) {
            // Null means the service is listed but no rule matched the event.
            true -> filterRules.firstNotNullOfOrNull { it.action(event) }
            else -> null
        }

    @Serializable(with = MatcherSerializer::class)
    public sealed class Matcher {

        public data object All : Matcher()
        public data object None : Matcher()
        public data class MessagePrefix(val messagePrefix: String) : Matcher()
        public data class ContextKey(val key: String) : Matcher()
        public data class ContextKeyValue(val key: String, val value: String) : Matcher()

        public fun matches(event: RemoteReportingEvent): Boolean =
            when (this) {
                None -> false
                All -> true
                is ContextKey -> event.context?.safeUncheckedCast<Map<String, String>>()

                    ?.containsKey(key) == true

                is ContextKeyValue -> {
                    val ctx = event.context?.safeUncheckedCast<Map<String, String>>()
                    ctx?.containsKey(key) == true && ctx[key] == value
                }

                is MessagePrefix -> event.message.startsWith(messagePrefix)
            }
    }
}
