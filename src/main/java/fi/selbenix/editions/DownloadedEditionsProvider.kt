package fi.selbenix.editions

import androidx.annotation.MainThread
import java.util.UUID

/**
 * The editions on disk and ready to be read.
 */
interface DownloadedEditionsProvider {
    @MainThread
    fun downloadedEditions(): List<DownloadedEdition>

    @MainThread
    fun isEditionDownloaded(id: UUID): Boolean
}
