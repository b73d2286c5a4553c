package fi.selbenix.common.privacypolicy

/** Told when the user's privacy consent changes. */
fun interface PrivacyPolicyConsentListener {
    fun onPrivacyPolicyConsentChanged(consent: PrivacyPolicyConsentInterface)
}

/** Shows the privacy policy (consent) dialog to the user. */
interface PrivacyPolicyPresenterInterface {
    fun presentPrivacyPolicy()
}
