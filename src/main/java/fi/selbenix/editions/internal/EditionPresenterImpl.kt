/*
 * Downloads editions and opens downloaded ones. Downloads go through an IssueDownloadCoordinator
 * and are tracked by edition id in downloadOperations, so a repeated request gets the running
 * operation back; each finished, failed or canceled callback removes that entry. Opening hands the
 * edition's values to the IssueDownloader and waits for it to produce an intent, keeping one
 * pending listener per edition in issueDownloaderListeners until that listener reports back. The
 * page overloads store a reading index first and then delegate, and the suspend downloadEdition
 * turns the callback form into a call that waits for the result.
 */
package fi.selbenix.editions.internal

import android.content.ContentValues
import android.content.Context
import android.content.Intent

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.reader.editions.ReadingProgressStore

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Implements EditionPresenter on top of the on-disk and downloaded-edition providers.
 * spreadSelectionFrameColor is mutable and is read when each open result arrives, so a change
 * affects later opens.
 */
internal class EditionPresenterImpl(
    context: Context,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
    var spreadSelectionFrameColor: Int = 0xFF3B79BF.toInt(),
) : EditionPresenter {
    private val progressStore = ReadingProgressStore(context)
    private val editionDownloadCoordinator = IssueDownloadCoordinator(context, issueDownloaderProvider)
    /**
     * Asks the provider again on each access and can yield null. startOpeningDownload reads it
     * once into a local and handles the null case.
     */
    private val issueDownloader get() = issueDownloaderProvider.get()

    /**
     * Holds the pending open listener for each edition id from the start of an open until that
     * listener gets either callback. While an entry exists, further opens of that edition are
     * rejected with EDITION_ALREADY_BEING_OPENED.
     */
    internal val issueDownloaderListeners = mutableMapOf<UUID, IssueDownloader.DownloadCallbacks>()

    /**
     * Download operations by edition id. A canceled operation may stay here until its callback
     * removes it, but the isCanceled checks let a new download start in its place.
     */
    internal val downloadOperations = mutableMapOf<UUID, Cancelable>()

    /**
     * Returns the running operation, an ErrorCancelable, or a new coordinator download whose
     * UUID-based callbacks are forwarded to the listener as Edition callbacks.
     */
    override fun downloadEdition(edition: Edition, downloadProgressListener: DownloadProgressListener): Cancelable {
        val editionId = edition.id

        val onDisk = onDiskEditionsProvider.onDiskEditions[editionId]
        val existingDownload = downloadOperations[editionId]

        // A live download is checked before the on-disk state and returned as is. The new listener
        // is not attached to it, so progress keeps going to the listener that started it.
        if (existingDownload?.isCanceled == false) {
            return existingDownload
        } else if (onDisk?.isReadyToBePreparedForPresentation == true) {
            // Reports the failure synchronously through the given listener, before this method
            // returns.
            downloadProgressListener.editionDidFailDownload(edition, Exception("Edition $editionId is already downloaded"))
            return ErrorCancelable()
        }

        val values = downloadValuesFromEdition(edition)

        val downloadOperation = editionDownloadCoordinator.downloadIssue(editionId, values,
            object : IssueDownloadCoordinator.DownloadProgressListener {
                override fun editionWillStartDownload(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }
                    downloadProgressListener.editionWillStartDownload(edition)
                }

                override fun editionDownloadProgress(
                    editionId: UUID,
                    progress: Float,
                    downloadedBytes: Long,
                    expectedTotalBytes: Long,
                    isBeingPreparedForPresentation: Boolean,
                ) {
                    Log.verbose {
                        "edition id: $editionId, progress: $progress, downloaded bytes: $downloadedBytes, " +
                            "expected total bytes: $expectedTotalBytes, is being prepared for presentation: $isBeingPreparedForPresentation"
                    }
                    downloadProgressListener.editionDownloadProgress(
                        edition,
                        progress,
                        isBeingPreparedForPresentation,
                        downloadedBytes,
                        expectedTotalBytes
                    )
                }

                override fun editionDidDownload(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }
                    // The entry is removed first, so a new download request made from the listener
                    // callback is not treated as still running.
                    downloadOperations.remove(editionId)
                    // The on-disk list is refreshed before the listener is told, so the listener
                    // sees the edition as on disk when it gets the callback.
                    onDiskEditionsProvider.refresh {
                        downloadProgressListener.editionDidDownload(edition)
                    }
                }

                override fun editionDidFailDownload(editionId: UUID, exception: Throwable?) {
                    Log.debug { "edition id: $editionId, exception: $exception" }
                    downloadOperations.remove(editionId)
                    downloadProgressListener.editionDidFailDownload(edition, exception)
                }

                override fun editionDownloadCanceled(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }
                    downloadOperations.remove(editionId)
                    downloadProgressListener.editionDownloadCanceled(edition)
                }
            })
        downloadOperations[editionId] = downloadOperation
        return downloadOperation
    }

    /**
     * Returns once the download completes. It throws CancellationException on cancel, or the
     * failure's exception, or a generic one when that is null. An already-downloaded edition makes
     * this throw, and so does one that is already downloading, whose callbacks go to the listener
     * that started it.
     */
    suspend fun downloadEdition(edition: Edition) {
        // This is checked here because the callback form would hand back the running operation
        // without attaching this listener, and the continuation would never resume.
        if (downloadOperations[edition.id]?.isCanceled == false) {
            throw Exception("Edition ${edition.id} is already being downloaded")
        }
        return suspendCoroutine { continuation ->
            downloadEdition(edition, object : DownloadProgressListener {
                // Progress and start events are ignored. Only the three terminal callbacks resume
                // the continuation, and each resumes it once.
                override fun editionWillStartDownload(edition: Edition) { }

                override fun editionDownloadProgress(
                    edition: Edition,
                    progress: Float,
                    isBeingPreparedForPresentation: Boolean,
                    downloadedBytes: Long,
                    expectedTotalBytes: Long
                ) { }

                override fun editionDidDownload(edition: Edition) {
                    continuation.resume(Unit)
                }

                override fun editionDownloadCanceled(edition: Edition) {
                    continuation.resumeWithException(CancellationException())
                }

                override fun editionDidFailDownload(edition: Edition, exception: Throwable?) {
                    continuation.resumeWithException(exception ?: Exception("Unknown error"))
                }
            })
        }
    }

    /**
     * Completes through onFinishedOpening with null after starting the activity, or with an
     * OpenError.
     */
    override fun openEdition(
        edition: Edition,
        context: Context,
        onFinishedOpening: (OpenError?) -> Unit
    ) {
        val id = edition.id
        if (!downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        if (issueDownloaderListeners[id] != null) {
            onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val listener = object : IssueDownloader.DownloadCallbacks {
            // Records whether onIssueReady ran, so the finished callback can tell a failed open
            // from one that has already reported.
            var onIssueReadyReceived = false

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }

                // An error is reported when the process finishes without a ready issue. A canceled
                // process reports nothing to onFinishedOpening.
                if (!onIssueReadyReceived && !cancelled) {
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $error")
                }
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueReady(uuid: UUID, openIntent: Intent?) {
                Log.debug { "uuid: $uuid" }

                onIssueReadyReceived = true
                if (openIntent == null) {
                    Log.error("Unable to open issue.")
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                } else {
                    openIntent.putExtra("ProductTag", edition.productTag)
                    openIntent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    // Needed because startActivity is called on a caller-supplied Context that may
                    // not be an Activity.
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    RichieErrorReporting.addBreadcrumb("Opening Edition, title: '${edition.title}', product tag: '${edition.productTag}', id: '${edition.id}'")
                    context.startActivity(openIntent)
                    onFinishedOpening(null)
                }
                issueDownloaderListeners.remove(uuid)
            }
        }

        // The listener is registered before starting. Without a downloader, startOpeningDownload
        // calls back synchronously, and that callback's removal must find this entry, or later
        // opens would stay blocked.
        issueDownloaderListeners[id] = listener
        val values = downloadValuesFromEdition(edition)

        startOpeningDownload(id, values, listener)
    }

    /**
     * Converts the page to a zero-based index before storing it. For example, page 3 stores index
     * 2, and page 1 stores 0. The normal open then follows.
     */
    override fun openEdition(
        edition: Edition,
        context: Context,
        page: Int,
        onFinishedOpening: (OpenError?) -> Unit
    ) {
        progressStore.storeCurrentIndex(edition.id, page - 1)
        openEdition(edition, context, onFinishedOpening)
    }

    /**
     * Follows the same checks and listener lifecycle as openEdition, but hands the intent to
     * onIntentReady instead of starting it. No NEW_TASK flag is added, so the caller chooses how
     * to launch it.
     */
    override fun getOpenEditionIntent(edition: Edition, onIntentReady: (Intent?, OpenError?) -> Unit) {
        val id = edition.id
        if (!downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        if (issueDownloaderListeners[id] != null) {
            onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val listener = object : IssueDownloader.DownloadCallbacks {
            var onIssueReadyReceived = false

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
                // Same rule as openEdition: the process finished without a ready issue and was not
                // canceled, so null is passed with EDITION_OPENING_ERROR.
                if (!onIssueReadyReceived && !cancelled) {
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $error")
                }
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueReady(uuid: UUID, openIntent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
                if (openIntent == null) {
                    Log.error("Unable to open issue.")
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                } else {
                    openIntent.putExtra("ProductTag", edition.productTag)
                    openIntent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    onIntentReady(openIntent, null)
                }
                issueDownloaderListeners.remove(uuid)
            }
        }

        issueDownloaderListeners[id] = listener
        val values = downloadValuesFromEdition(edition)

        startOpeningDownload(id, values, listener)
    }

    /**
     * Stores page minus one as the current index before fetching the intent, just as the page
     * overload of openEdition does.
     */
    override fun getOpenEditionIntent(edition: Edition, page: Int, onIntentReady: (Intent?, OpenError?) -> Unit) {
        val id = edition.id
        progressStore.storeCurrentIndex(id, page - 1)
        getOpenEditionIntent(edition, onIntentReady)
    }

    /** Without a downloader, the open's process is reported finished at once, so its entry is cleared. */
    private fun startOpeningDownload(id: UUID, values: ContentValues, listener: IssueDownloader.DownloadCallbacks) {
        // Reads the provider once so the null check and the download call use the same instance.
        val downloader = issueDownloader
        if (downloader == null) {
            listener.onDownloadProcessFinished(id, false, null)
            return
        }
        downloader.download(id, values, listener)
    }

    /**
     * Packs the edition's fields into ContentValues under fixed keys. Both the coordinator
     * download and the open flow pass these values on.
     */
    private fun downloadValuesFromEdition(edition: Edition): ContentValues {
        val values = ContentValues()
        values.put("package_version", edition.packageVersion)
        values.put("metadata_version", edition.metadataVersion)
        values.put("name", edition.title)
        values.put("product_name", edition.productName)
        // The id is stored as its string form, not as a UUID object.
        values.put("guid", edition.id.toString())
        values.put("is_available_free", edition.isFree)
        values.put("product_tag", edition.productTag)
        values.put("organization_tag", edition.organizationTag)
        return values
    }
}
