/*
 * Describes one HTTP request for an analytics event, readable by both Gson and
 * kotlinx.serialization under the same snake_case names. bodyJson is handled by
 * RawJsonStringSerializer, and outputMode is worked out from which of the three body fields is
 * set.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.RawJsonStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
open class HttpAnalyticsEvent {
  open val body: String? = null

  @SerializedName("body_parameters")
  @SerialName("body_parameters")
  open val bodyParameters: HashMap<String, String>? = null

  @SerializedName("body_json")
  @SerialName("body_json")
  @Serializable(with = RawJsonStringSerializer::class)
  open val bodyJson: String? = null

  open val method: String? = null

  open val url: String? = null

  open val headers: HashMap<String, String>? = null

  @SerializedName("required_privacy_policy_consent_key")
  @SerialName("required_privacy_policy_consent_key")
  open val requiredPrivacyPolicyConsentKey: String? = null

  @SerializedName("response_store_key")
  @SerialName("response_store_key")
  open val responseStoreKey: String? = null

  /**
   * Precedence is body, then bodyJson, then bodyParameters; for example, bodyJson and
   * bodyParameters both set gives JSON, and nothing set falls back to TEXT.
   */
  open val outputMode: OutputMode
    get() =
      when (true) {
        (body != null) -> OutputMode.TEXT
        (bodyJson != null) -> OutputMode.JSON
        (bodyParameters != null) -> OutputMode.FORM
        else -> OutputMode.TEXT
      }

  /**
   * Only bodyParameters, method, url and headers appear here; the body, bodyJson and the two key
   * fields are left out.
   */
  override fun toString(): String {
    return (
      "HttpAnalyticsEvent{" +
        "bodyParameters=" + bodyParameters +
        ", method='" + method + '\'' +
        ", url='" + url + '\'' +
        ", headers=" + headers +
        '}'
      )
  }

  enum class OutputMode {
    TEXT, JSON, FORM
  }
}
