package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

/**
 * Coordinates issue downloads through the [IssueDownloader]. One download runs at a time,
 * further requests are queued and started once the running one has ended.
 */
internal class IssueDownloadCoordinator(
  context: Context,
  private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) {
  /**
   * This is read again on every access. When it is null, download and cancel requests to the
   * downloader are skipped.
   */
  private val issueDownloader: IssueDownloader?
    get() = issueDownloaderProvider.get()

  private val broadcastManager = LocalBroadcastManager.getInstance(context)

  interface DownloadProgressListener {
    /**
     * Called when the download is starting.
     */
    fun editionWillStartDownload(editionId: UUID)

    /**
     * Called every time the progress of the download has changed.
     *
     * isBeingPreparedForPresentation is false while downloading and true once the download has completed.
     */
    fun editionDownloadProgress(
      editionId: UUID,
      progress: Float,
      downloadedBytes: Long,
      expectedTotalBytes: Long,
      isBeingPreparedForPresentation: Boolean,
    )

    /**
     * Download finished.
     */
    fun editionDidDownload(editionId: UUID)

    /**
     * Download failed.
     */
    fun editionDidFailDownload(
      editionId: UUID,
      exception: Throwable?,
    )

    /**
     * Download canceled before successful completion.
     */
    fun editionDownloadCanceled(editionId: UUID)
  }

  // A running or queued download that can be canceled.
  private class Download(
    val uuid: UUID,
    val downloadValues: ContentValues,
    val downloadCallbacks: IssueDownloader.DownloadCallbacks,
    val progressChangeHandler: ProgressChangeHandler,
    private val cancelFunction: () -> Unit,
  ) : Cancelable {
    /**
     * This stays true after cancel, so downloadIssue starts a new download for this id instead of
     * reusing this one.
     */
    override var isCanceled = false
      private set

    override fun cancel() {
      isCanceled = true
      cancelFunction()
    }
  }

  /**
   * At most one entry is running at a time. startDownload only runs when this map is empty.
   */
  private val downloadingIssues = LinkedHashMap<UUID, Download>()
  private val queue = mutableListOf<Download>()

  fun downloadIssue(
    issueID: UUID,
    downloadValues: ContentValues,
    listener: DownloadProgressListener,
  ): Cancelable {
    val existingDownload = downloadingIssues[issueID] ?: queue.firstOrNull { it.uuid == issueID }
    // Reuse a running or queued download of the same issue unless it was canceled
    if (existingDownload != null && !existingDownload.isCanceled) {
      return existingDownload
    }

    val progressChangeHandler = ProgressChangeHandler(
      issueId = issueID,
      listener = listener,
      downloadEnded = { cleanDownload(issueID) },
    )
    // onIssueReadyReceived tells a normal finish apart from a failure.
    val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {
      var onIssueReadyReceived = false
      override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
        Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
        // A finish that is neither canceled nor preceded by onIssueReady counts as a failure.
        // notifiedError is shared with the receiver, so the listener hears of the failure only
        // once.
        if (!onIssueReadyReceived && !cancelled) {
          cleanDownload(uuid)
          if (!progressChangeHandler.notifiedError) {
            progressChangeHandler.notifiedError = true
            // A null error is replaced, so the listener always gets an exception here.
            listener.editionDidFailDownload(uuid, error ?: Exception("Download completed with an unknown error"))
          }
        }
      }

      override fun onIssueReady(uuid: UUID, openIntent: Intent?) {
        Log.debug { "uuid: $uuid" }
        // Once the issue is ready, a later finish callback is not treated as a failure.
        onIssueReadyReceived = true
      }
    }
    // The handler is marked canceled first, so broadcasts that arrive during cancellation are
    // ignored. Cleanup then starts the next queued download before the listener is told.
    val download = Download(
      uuid = issueID,
      downloadValues = downloadValues,
      downloadCallbacks = downloadCallbacks,
      progressChangeHandler = progressChangeHandler,
      cancelFunction = {
        progressChangeHandler.downloadWasCanceled()
        issueDownloader?.cancelDownload(issueID, true)
        cleanDownload(issueID)
        listener.editionDownloadCanceled(issueID)
      },
    )
    // Any running or waiting download sends this one to the back of the queue, which keeps
    // requests first in, first out.
    when {
      downloadingIssues.isNotEmpty() || queue.isNotEmpty() -> queue.add(download)
      else -> startDownload(download)
    }

    // If nothing is running but the queue is not empty, the head of the queue is started.
    if (downloadingIssues.isEmpty()) {
      continueDownloads()
    }
    return download
  }

  private fun startDownload(download: Download) {
    // The receiver is registered before the download call, so broadcasts sent once it begins reach
    // the handler.
    broadcastManager.registerReceiver(
      download.progressChangeHandler,
      ProgressChangeHandler.getProgressFilter(),
    )
    downloadingIssues[download.uuid] = download
    issueDownloader?.download(download.uuid, download.downloadValues, download.downloadCallbacks)
  }

  private fun continueDownloads() {
    when {
      downloadingIssues.isEmpty() -> {
        queue.firstOrNull()?.let {
          queue.remove(it)
          startDownload(it)
        }
      }
    }
  }

  /**
   * This handles both a running and a queued id, then always tries to advance the queue.
   */
  private fun cleanDownload(issueId: UUID) {
    downloadingIssues[issueId]?.let {
      broadcastManager.unregisterReceiver(it.progressChangeHandler)
      downloadingIssues.remove(issueId)
    }
    queue.firstOrNull { it.uuid == issueId }?.let {
      broadcastManager.unregisterReceiver(it.progressChangeHandler)
      queue.remove(it)
    }
    continueDownloads()
  }
}
