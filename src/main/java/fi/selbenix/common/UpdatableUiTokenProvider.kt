package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * Wraps [TokenProvider] to assure the [Completion] will get called in the UI thread and the
 * [TokenProvider] can be updated.
 */
internal class UpdatableUiTokenProvider(var tokenProvider: TokenProvider) : TokenProvider {
    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: Completion
    ) {
        // The provider is read when each request starts, so replacing it affects only later
        // requests. Every completion goes through UiThreadExecutor.
        tokenProvider.token(reason, trigger) { value ->
            UiThreadExecutor.execute {
                completion(value)
            }
        }
    }
}
