package fi.selbenix.common.analytics

import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/** The decorator CommonIntentLauncher applies to the URLs it opens, when one is set. */
object UrlAnalyticsDecoratorHolder {
    @Volatile
    var decorator: UrlAnalyticsDecorator? = null

    fun decorator(): UrlAnalyticsDecorator? = decorator
}

/** Answers that no consent is known, so consent-bound events and parameters are left out. */
class DummyPrivacyPolicyConsentProvider : HttpEventLogger.PrivacyPolicyConsentProvider {
    override fun privacyPolicyConsent(): PrivacyPolicyConsentInterface? = null
}

/** The id of this installation of the app. */
class AppInstallIdentifier(val id: String)
