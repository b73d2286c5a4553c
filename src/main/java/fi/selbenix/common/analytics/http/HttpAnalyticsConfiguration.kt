/*
 * Holds analytics settings that can be decoded with either kotlinx.serialization or Gson, since
 * fields carry both name annotations. Consent lookups are derived on demand from the consent
 * attribute array: consentKeys lists the keys, and attributesForConsentKey returns one key's
 * attributes.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class HttpAnalyticsConfiguration {
    public var events: HashMap<String, Array<HttpAnalyticsEvent>>? = null

    @SerialName("attributes_requiring_privacy_policy_consent_keys")
    @SerializedName("attributes_requiring_privacy_policy_consent_keys")
    public var attributesRequiringPrivacyPolicyConsentKeys: Array<ConsentKeyAttributes>? = null

    @SerialName("bound_parameters")
    @SerializedName("bound_parameters")
    public var boundParameters: Array<@Serializable(with = BoundParameterSerializer::class) BoundParameter?>? = null

    @SerializedName("external")
    public var external: Map<String, Map<String, @Contextual Any>>? = null

    /**
     * Rebuilt on every read, and empty when the array is null.
     */
    public val consentKeys: List<String>
        get() = attributesRequiringPrivacyPolicyConsentKeys?.map { it.key }.orEmpty()

    /**
     * associateBy keeps the last entry for a duplicate key, so earlier attributes for that key are
     * dropped.
     */
    private val consentKeysMap: Map<String, List<String>>
        get() = attributesRequiringPrivacyPolicyConsentKeys?.associateBy(
            keySelector = { it.key },
            valueTransform = { it.attributes },
        ).orEmpty()

    /**
     * An unknown key or a null array gives an empty list, never null.
     */
    public fun attributesForConsentKey(key: String): List<String> =
        consentKeysMap[key].orEmpty()
}
