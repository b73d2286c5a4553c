/*
 * A template parameter whose value depends on privacy consent. fromConfig reads the parameter
 * name, the consent key and both possible values from a JSON object. injectIntoContext later
 * checks consent and writes one of those values into the template context.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonObject
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

class BoundParameterConsent(
    private val name: String,
    private val consentKey: String,
    private val valueIfConsent: Any,
    private val valueIfNoConsent: Any
) : BoundParameter {
    companion object {
        fun fromConfig(jsonObject: JsonObject): BoundParameterConsent? {
            // If any field is missing, fromConfig returns null instead of building a partial
            // parameter.
            val name = jsonObject
                .get("parameter")?.asString
                ?: return null

            val value = jsonObject.get("value")?.asJsonObject
                ?: return null

            val consentKey = value.get("consent_key")?.asString
                ?: return null

            val ifConsent = value.get("if_consent_given")
                ?: return null

            val ifNoConsent = value.get("if_consent_not_given")
                ?: return null

            return BoundParameterConsent(name, consentKey, ifConsent, ifNoConsent)
        }
    }

    override fun injectIntoContext(context: MutableMap<String, Any?>, privacyPolicyConsent: PrivacyPolicyConsentInterface) {
        val value = if (privacyPolicyConsent.hasPrivacyConsentForKey(consentKey)) {
            valueIfConsent
        } else {
            valueIfNoConsent
        }

        // An entry that already has the same name is overwritten.
        context[name] = value
    }
}
