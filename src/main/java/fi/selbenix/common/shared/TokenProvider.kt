/*
 * Declares an asynchronous token source. Callers pass why a token is needed and which operation
 * asked for it, and they get the token or null through the completion callback. hasToken reports
 * whether a token is available.
 */
package fi.selbenix.common.shared

import java.util.UUID

interface TokenProvider {

    fun token(reason: RequestReason, trigger: TokenRequestTrigger, completion: (String?) -> Unit)

    val hasToken: Boolean

    sealed class RequestReason {
        object NoAccess : RequestReason()
        class NoEntitlements(val contentId: UUID? = null) : RequestReason()
        class NoToken(val contentId: UUID? = null) : RequestReason()
    }

    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD,
        USER_RATINGS_POST,
        USER_RATINGS_GET,
        READING_LIST_SYNC,
        READING_POSITION_OPERATION,
        READ_BOOKS_LIST_SYNC,
        EDITION_DOWNLOAD,
        RECOMMENDATIONS,
        PLAYLISTS,
        PROTECTED_AUDIO,
    }
}
