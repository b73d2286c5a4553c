/*
 * Describes an alert read from JSON by either Gson or kotlinx.serialization: a title, buttons with
 * optional action URLs, an identifier, an optional max version, a modification date and a nag type
 * stored as raw text. The raw nag type stays private and is turned into a NagType enum on each
 * read of nagType.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Log
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlertDescription(
    @SerializedName("title") val title: String,
    @SerializedName("buttons") val buttons: List<Button>,
    @SerializedName("identifier") val identifier: String?,
    @SerializedName("max_version") @SerialName("max_version") val maxVersion: Int?,
    @SerializedName("nag_type") @SerialName("nag_type") private val _nagType: String,
    @SerializedName("modified") @Serializable(with = DateSerializer::class) val modified: Date?
) {

    @Serializable
    data class Button(
        @SerializedName("title") val title: String,
        @SerializedName("actionURL") @SerialName("actionURL") @Serializable(with = OptionalUrlSerializer::class) val actionUrl: URL?
    )

    /**
     * Recomputed on every access rather than cached, and never null, because fromString returns a
     * value for any input.
     */
    val nagType: NagType
        get() {
            return AlertDescription.NagType.fromString(_nagType)
        }

    enum class NagType {
        ALWAYS,

        ALWAYS_QUIT,

        ONCE;

        companion object {
            fun fromString(string: String): NagType {
                // Matching is exact and case-sensitive, so "Always" does not match "always".
                return when (string) {
                    "always" -> ALWAYS
                    "always_quit" -> ALWAYS_QUIT
                    "once" -> ONCE
                    else -> {
                        Log.warn { "unknown nag type: $string" }
                        // Any unrecognised string, including an empty one, falls back to ONCE.
                        ONCE
                    }
                }
            }
        }
    }
}
