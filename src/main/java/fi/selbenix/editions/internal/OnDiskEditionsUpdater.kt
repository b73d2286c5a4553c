/*
 * Keeps downloaded editions in step with the editions database. Two flows collected on the main
 * scope drive it. Each on-disk listing stores the database record for every stored edition in
 * onDiskEditions. Each database update compares those stored records with fresh ones: editions
 * missing from the database are deleted, and editions whose package or metadata version changed
 * are deleted and downloaded again. The callback gets the ids of all affected editions before any
 * redownload starts.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.UUID
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class OnDiskEditionsUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl,
    private val editionsDidUpdate: (Set<UUID>) -> Unit
) {
    /**
     * Database records keyed by the id of each on-disk edition; a null value means the database
     * had no record when the listing arrived. Only the on-disk flow replaces this map, so
     * checkUpdates always compares against the last listing.
     */
    var onDiskEditions = emptyMap<UUID, Edition?>()

    /**
     * An update that arrives before the first on-disk listing finds an empty map, so it finds no
     * changes.
     */
    init {
        editionsDatabaseListProvider.updateFlow
            .onEach { checkUpdates() }
            .launchIn(Scopes.main)
        onDiskEditionsProvider.onDiskEditionFlow
            .onEach { getOnDiskEditions(it) }
            .launchIn(Scopes.main)
    }

    private suspend fun getOnDiskEditions(onDiskData: List<OnDiskEditionsProvider.OnDiskData>) {
        onDiskEditions = onDiskData.map {
            val uuid = it.edition.id

            uuid to editionsDatabaseListProvider.edition(uuid)
        }.toMap()
    }

    private suspend fun checkUpdates() {
        // Look up the current server data for each on disk edition
        val serverEditions = onDiskEditions.keys
            .map {
                it to editionsDatabaseListProvider.edition(it)
            }
            .toMap()

        // Reads serverEditions, so an edition that disappears from the database counts as
        // removed on this update.
        val removedEditions = serverEditions
            .filter { it.value == null }
            .map { it.key }
            .toSet()

        val editionsWithUpdatedArchive = onDiskEditions
            .filter {
                val serverEdition = serverEditions[it.key]

                // Example: stored packageVersion 3 and database packageVersion 4 counts as an
                // archive update. An entry stored as null never counts, even if the database now
                // has that edition.
                serverEdition != null && it.value != null && it.value!!.packageVersion != serverEdition.packageVersion
            }
            .values
            .filterNotNull()

        val editionsWithUpdatedMetadata = onDiskEditions
            .filter {
                val serverEdition = serverEditions[it.key]

                serverEdition != null && it.value != null && it.value!!.metadataVersion != serverEdition.metadataVersion
            }
            .values
            .filterNotNull()

        // Delete any editions removed from the server
        removedEditions.forEach {
            downloadedEditionsManager.deleteEditionAsync(it)
        }

        if (removedEditions.isNotEmpty()) {
            removedEditions.forEach {
                RichieErrorReporting.addBreadcrumb("Deleted edition: $it")
            }
        }

        if (editionsWithUpdatedArchive.isNotEmpty()) {
            editionsWithUpdatedArchive.forEach {
                RichieErrorReporting.addBreadcrumb("Updated archive for edition: ${it.id} (${it.title}, ${it.productTag}")
            }
        }

        if (editionsWithUpdatedMetadata.isNotEmpty()) {
            editionsWithUpdatedMetadata.forEach {
                RichieErrorReporting.addBreadcrumb("Updated metadata for edition: ${it.id} (${it.title}, ${it.productTag}")
            }
        }

        if (removedEditions.isNotEmpty() || editionsWithUpdatedArchive.isNotEmpty() || editionsWithUpdatedMetadata.isNotEmpty()) {
            // The set union means an edition whose archive and metadata both changed is reported
            // only once.
            editionsDidUpdate(
                removedEditions + editionsWithUpdatedArchive.map { it.id } + editionsWithUpdatedMetadata.map { it.id }
            )
        }

        // Delete and redownload any editions that have updated archives
        editionsWithUpdatedArchive.forEach {
            downloadedEditionsManager.deleteEditionAsync(it.id)

            onDiskEditionsProvider.refresh()

            // A failed download is only logged, so the remaining editions in the list are still
            // handled.
            try {
                editionPresenter.downloadEdition(it)
            } catch (ex: Throwable) {
                Log.warn(ex)
            }
        }

        // Delete and redownload any editions that have updated metadata
        editionsWithUpdatedMetadata.forEach {
            downloadedEditionsManager.deleteEditionAsync(it.id)

            onDiskEditionsProvider.refresh()

            try {
                editionPresenter.downloadEdition(it)
            } catch (ex: Throwable) {
                Log.warn(ex)
            }
        }
    }
}
