/*
 * A single shared provider that starts with null identifiers and a dummy consent provider. After
 * with stores a new Values object, every read of values returns that object.
 */
package fi.selbenix.common.analytics

object ExternalValueProviderImpl : ExternalValueProvider {
    private var currentValues: ExternalValueProvider.Values = ExternalValueProvider.Values(null, DummyPrivacyPolicyConsentProvider(), null, null)

    override val values: ExternalValueProvider.Values
        get() = currentValues

    fun with(values: ExternalValueProvider.Values): ExternalValueProvider {
        currentValues = values
        return this
    }
}
