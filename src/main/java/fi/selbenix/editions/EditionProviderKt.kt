@file:JvmName("EditionProviderKt")

package fi.selbenix.editions

import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Gets an [Edition].
 *
 * @see [EditionProvider.edition]
 */
public suspend fun EditionProvider.editionAsync(id: UUID): Edition? = suspendCoroutine { continuation ->
    edition(id) { continuation.resume(it) }
}

/**
 * Gets the counts of editions per period.
 *
 * @see [EditionProvider.editionCounts]
 */
public suspend fun EditionProvider.editionCountsAsync(productTags: List<String>? = null): Map<String, Map<String, Int>> =
    suspendCoroutine { continuation ->
        editionCounts(productTags) { continuation.resume(it) }
    }

/**
 * Gets next items of [Paginator].
 *
 * @see [Paginator.next]
 */
public suspend fun Paginator.nextAsync(): Page = suspendCoroutine { continuation ->
    next { continuation.resumeWith(it) }
}
