package fi.selbenix.editions

import java.util.UUID

/**
 * Bytes the downloaded editions take on disk; callbacks run on the main thread.
 */
interface EditionsDiskUsageProvider {
    fun totalDiskUsageByDownloadedEditionsInBytes(callback: (usage: Long) -> Unit)

    fun diskUsageByDownloadedEdition(editionId: UUID, callback: (usage: Long) -> Unit)
}
