/*
 * Wraps the callback-based EditionPresenter.openEdition in a suspending function that resumes with
 * the OpenError the callback delivers.
 */
@file:JvmName("EditionPresenterKt")

package fi.selbenix.editions

import android.content.Context
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

public suspend fun EditionPresenter.openEditionAsync(
    edition: Edition,
    context: Context,
    page: Int? = null,
): OpenError? = suspendCoroutine { continuation ->
    if (page != null) {
        // A null page selects the overload that takes no page.
        openEdition(edition, context, page) { openError ->
            continuation.resume(openError)
        }
    } else {
        openEdition(edition, context) { openError -> continuation.resume(openError) }
    }
}
