package fi.selbenix.common.privacypolicy

interface PrivacyPolicyConsentInterface {
    /**
     * Adds a listener to be notified of changes in privacy consent state
     *
     * @param listener the listener to add
     */
    fun addListener(listener: PrivacyPolicyConsentListener)

    /**
     * Each of these strings is nullable, so callers must handle their absence.
     */
    val usString: String?
    val iabString: String?
    val gppString: String?
    val gppSid: String?

    /**
     * @return a list of strings with keys accepted by the user.
     */
    val acceptedKeys: List<String>

    /**
     * Returns `true` if the consent for given key has been granted, `false` otherwise.
     */
    fun hasPrivacyConsentForKey(key: String?): Boolean
    val analyticsPrivacyPolicyConsentString: String?
}
