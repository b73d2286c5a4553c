/*
 * Turns the downloader's local broadcasts for one issue into DownloadProgressListener calls.
 * Broadcasts carrying another UUID are ignored, and so is every broadcast after
 * downloadWasCanceled. Ready, stopped and open-failed broadcasts run downloadEnded, which lets the
 * coordinator unregister this receiver and start the next queued download. The expected byte total
 * comes from the first positive progress report and is cleared on start, completion and end.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import java.util.UUID

internal class ProgressChangeHandler(
  private val issueId: UUID,
  private val listener: IssueDownloadCoordinator.DownloadProgressListener,
  private val downloadEnded: () -> Unit,
) : BroadcastReceiver() {

  private var expectedTotalBytes: Long = 0L
  private var canceled = false
  /**
   * The coordinator's finish callback also sets this flag, so a failure reaches the listener at
   * most once.
   */
  internal var notifiedError = false

  fun downloadWasCanceled() {
    canceled = true
  }

  companion object {
    @JvmStatic
    fun getProgressFilter(): IntentFilter {
      return IntentFilter("IssueDownloader-Action-DOWNLOAD_PROGRESS_CHANGE").apply {
        addAction("IssueDownloader-Action-ISSUE_OPEN_FAILED")
        addAction("IssueDownloader-Action-ISSUE_READY")
        addAction("IssueDownloader-Action-STOPPED")
        addAction("IssueDownloader-Action-DOWNLOAD_STARTING")
        addAction("IssueDownloader-Action-DOWNLOAD_COMPLETED")
      }
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (canceled) return

    val action = intent.action
    // UUID.fromString throws when the UUID extra is absent or is not a valid UUID.
    val uuid = UUID.fromString(intent.getStringExtra("IssueDownloader-Extra-UUID"))

    if (issueId != uuid) return
    Log.verbose { "issue id: $uuid, action: $action" }

    when (action) {
      "IssueDownloader-Action-DOWNLOAD_COMPLETED" -> {
        // Reports full progress, using the remembered total as both the downloaded and the
        // expected bytes, with the preparation flag set.
        listener.editionDownloadProgress(
          editionId = uuid,
          progress = 1.0f,
          downloadedBytes = expectedTotalBytes,
          expectedTotalBytes = expectedTotalBytes,
          isBeingPreparedForPresentation = true,
        )
        expectedTotalBytes = 0
      }
      "IssueDownloader-Action-DOWNLOAD_PROGRESS_CHANGE" -> {
        // Progress arrives as an integer percent and is passed on divided by 100, so 45 becomes
        // 0.45. Byte counts arrive as floats and are truncated to Long.
        val progress = intent.getIntExtra("IssueDownloader-Extra-PROGRESS", 0)
        val downloadedBytes = intent
          .getFloatExtra(
            "IssueDownloader-Extra-PROGRESS_DOWNLOADED_BYTES",
            0f,
          )
          .toLong()
        val newExpectedBytes = intent
          .getFloatExtra(
            "IssueDownloader-Extra-PROGRESS_EXPECTED_BYTES",
            0f,
          )
          .toLong()
        // Only the first positive total is kept. For example, reports of 0, 5000000 and 5200000
        // leave it at 5000000 until the next start.
        if (expectedTotalBytes == 0L && newExpectedBytes > 0) {
          expectedTotalBytes = newExpectedBytes
        }
        listener.editionDownloadProgress(
          progress = progress / 100f,
          downloadedBytes = downloadedBytes,
          expectedTotalBytes = expectedTotalBytes,
          isBeingPreparedForPresentation = false,
          editionId = uuid,
        )
      }
      "IssueDownloader-Action-DOWNLOAD_STARTING" -> {
        expectedTotalBytes = 0
        listener.editionWillStartDownload(uuid)
      }
      "IssueDownloader-Action-ISSUE_READY" -> {
        onDownloadEnded()
        listener.editionDidDownload(uuid)
      }
      "IssueDownloader-Action-STOPPED" -> onDownloadEnded()
      "IssueDownloader-Action-ISSUE_OPEN_FAILED" -> {
        onDownloadEnded()
        val message = intent.getStringExtra("IssueDownloader-Extra-MESSAGE").ifNotNullOrBlank()
        val exception = message?.let { Exception(it) }
        if (!notifiedError) {
          listener.editionDidFailDownload(editionId = uuid, exception = exception)
          notifiedError = true
        }
      }
    }
  }

  private fun onDownloadEnded() {
    downloadEnded()
    expectedTotalBytes = 0
  }
}
