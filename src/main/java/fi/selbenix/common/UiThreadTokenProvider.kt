package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * Wraps [TokenProvider] to assure the [Completion] will get called in the UI thread.
 */
internal class UiThreadTokenProvider(baseTokenProvider: TokenProvider) : TokenProvider {
    /**
     * The wrapped provider is never replaced here, so only the UI-thread delivery of the updatable
     * wrapper is used.
     */
    private val tokenProvider = UpdatableUiTokenProvider(baseTokenProvider)

    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: Completion
    ) {
        tokenProvider.token(reason, trigger, completion)
    }
}
