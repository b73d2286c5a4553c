/*
 * Deletes downloaded editions, either all at once with a per-id callback or singly by callback or
 * suspending call.
 */
package fi.selbenix.editions

import java.util.UUID

@Suppress("TooManyFunctions")
interface DownloadedEditionsManager {
    fun deleteAllDownloadedEditions(
        onDeletedEdition: (editionId: UUID) -> Unit,
        completion: () -> Unit,
    )

    fun deleteEdition(
        editionId: UUID,
        completion: () -> Unit,
    )

    suspend fun deleteEditionAsync(editionId: UUID)
}
