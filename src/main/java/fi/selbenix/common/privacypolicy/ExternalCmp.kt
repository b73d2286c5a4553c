package fi.selbenix.common.privacypolicy

/**
 * This interface is used by External CMP's to provide access to the default privacy policy implementation
 */
interface ExternalCmp : PrivacyPolicyConsentInterface, PrivacyPolicyPresenterInterface {
    /**
     * Get the id of this External CMP
     */
    fun getId(): String

    /**
     * Configure this External CMP. The lambda argument provideUserExternalId should
     * be called by the External CMP only if they need a user external id from the app
     */
    fun configure(provideUserExternalId: (() -> String?)?)
}
