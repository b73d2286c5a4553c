/*
 * Lists on-disk editions that are ready to be prepared for presentation. It filters the on-disk
 * provider's map, wraps each match as a DownloadedEdition, and asserts main-thread use before each
 * read.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Assertions
import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import java.util.Date
import java.util.UUID

class DownloadedEditionsProviderImpl(
    private val onDiskEditionsProvider: OnDiskEditionsProvider
) : DownloadedEditionsProvider {
    /**
     * All the downloaded editions that are ready to be prepared for presentation.
     */
    override fun downloadedEditions(): List<DownloadedEdition> {
        Assertions.assertMainThread()

        val filteredEditions = onDiskEditionsProvider.onDiskEditions.values.filter {
            it.isReadyToBePreparedForPresentation
        }
        // A missing download date falls back to the current time, so such an edition reports a
        // different date on each call.
        return filteredEditions.map { onDiskData ->
            DownloadedEdition(
                edition = onDiskData.edition,
                downloadedDate = onDiskData.downloadDate ?: Date()
            )
        }
    }

    override fun isEditionDownloaded(id: UUID): Boolean {
        Assertions.assertMainThread()

        val onDiskEdition = onDiskEditionsProvider.onDiskEditions[id]
        // An unknown id and an edition that is not yet ready both yield false.
        return onDiskEdition?.isReadyToBePreparedForPresentation == true
    }
}
