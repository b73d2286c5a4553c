/*
 * Declares a source of external analytics values. The identifiers and the consent provider are
 * fixed when Values is built, while the sign-in state and the extra attributes can still change.
 */
package fi.selbenix.common.analytics

import fi.selbenix.common.analytics.http.HttpEventLogger

interface ExternalValueProvider {
    val values: Values

    class Values(
            val appSetIdentifier: String?,
            val privacyPolicyConsentProvider: HttpEventLogger.PrivacyPolicyConsentProvider,
            val firebaseInstanceId: String?,
            val appInstallIdentifier: AppInstallIdentifier?
    ) {
        var isSignedIn = false
        var externalAttributes: Map<String, Any?>? = null
    }
}
