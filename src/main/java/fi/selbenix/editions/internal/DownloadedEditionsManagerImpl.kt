/*
 * Deletes downloaded editions through the issue downloader and, when the host provides an ad
 * manager, also clears each edition's ad assets. Every public entry point launches its work on
 * Scopes.main. The callback variants report back through lambdas, and deleteEditionAsync suspends
 * its caller until the launched job finishes. Single-edition deletion goes through
 * deleteEditionInCurrentContext, which suspends until the downloader's callback-based cleanup
 * resumes it through the main-thread executor. Both providers are queried when needed, so a null
 * ad manager or issue downloader skips that step.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.IOUtils
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainThreadExecutor: Executor,
    private val adManagerProvider: ProviderSingleWrapper<AdManager>,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) : DownloadedEditionsManager {

    /**
     * A getter, so the provider is queried on every use; a null result turns each downloader call
     * below into a skipped step.
     */
    private val issueDownloader: IssueDownloader? get() = issueDownloaderProvider.get()

    override fun deleteAllDownloadedEditions(
        onDeletedEdition: (UUID) -> Unit,
        completion: () -> Unit
    ) {
        Scopes.main.launchWithOuterScope {
            issueDownloader?.deleteAllIssues(false)

            // The ad manager is resolved once here and reused for every edition in the loop below.
            val adManager = adManagerProvider.get() ?: run {
                // If the host application is not using ads, there are no ad assets to clean up,
                // so only report the editions and clear the cache directory before returning.
                for (downloadedEdition in downloadedEditionsProvider.downloadedEditions()) {
                    onDeletedEdition(downloadedEdition.edition.id)
                }
                issueDownloader?.cleanIssueCacheDir(context)
                completion()
                return@launchWithOuterScope
            }

            // If the host application is using ads, clear all edition assets one by one.
            for (downloadedEdition in downloadedEditionsProvider.downloadedEditions()) {
                val editionId = downloadedEdition.edition.id
                // This is a suspend call, so editions are cleaned one after another, and each
                // cleanup finishes before its id is reported.
                deleteEditionInCurrentContext(editionId, adManager)

                onDeletedEdition(downloadedEdition.edition.id)
            }
            // The cache directory is cleared only after every edition has been handled, and
            // completion runs last.
            issueDownloader?.cleanIssueCacheDir(context)
            completion()
        }
    }

    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        Scopes.main.launch {
            deleteEditionInCurrentContext(editionId)
            completion()
        }
    }

    /**
     * The job is launched in Scopes.main rather than as a child of the caller, so join only waits
     * for it; cancelling the caller does not cancel the launched job.
     */
    override suspend fun deleteEditionAsync(editionId: UUID) {
        Scopes.main.launch {
            deleteEditionInCurrentContext(editionId)
        }.join()
    }

    private suspend fun deleteEditionInCurrentContext(
        editionId: UUID,
        adManager: AdManager? = null,
    ) {
        issueDownloader?.deleteIssue(editionId)
        // An explicit ad manager takes precedence over the provider; when both are null, only the
        // issue itself is deleted.
        val adManagerToUse = adManager ?: adManagerProvider.get()
            ?: return

        // Clean up the edition's ad assets when an ad manager is available.
        return suspendCoroutine { continuation ->
            issueDownloader?.cleanIssueDownloadDir(
                context,
                editionId.toString(),
                adManagerToUse,
                object : IOUtils.DeleteCompletion {
                    override fun onDeletionCompleted() {
                        // The suspended caller is resumed through the main-thread executor, not
                        // directly on the thread that delivered the deletion callback.
                        mainThreadExecutor.execute { continuation.resume(Unit) }
                    }
                }
            ) ?: continuation.resume(Unit) // Without an issue downloader there is nothing to clean up.
        }
    }
}
