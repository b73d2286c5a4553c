/*
 * Measures the disk space taken by downloaded editions under the issues cache directory for the
 * configured storage option. It can sum the whole directory, or measure only the one edition
 * subdirectory whose path contains the edition's UUID. Each query walks the files on the
 * background executor, then passes the byte count to the callback on the main-thread executor. A
 * missing directory or an unmatched edition gives 0.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

class EditionsDiskUsageProviderImpl(
  private val context: Context,
  private val storageLocation: StorageOption,
  private val mainThreadExecutor: Executor,
  private val backgroundExecutor: Executor,
) : EditionsDiskUsageProvider {

  override fun totalDiskUsageByDownloadedEditionsInBytes(
    callback: (usage: Long) -> Unit,
  ) {
    backgroundExecutor.execute {
      val totalUsage = DataStorage.issuesCacheDir(
        context = context,
        cache = storageLocation,
      )?.let { Helpers.getFolderSize(it) } ?: 0L
      mainThreadExecutor.execute { callback(totalUsage) }
    }
  }

  override fun diskUsageByDownloadedEdition(
    editionId: UUID,
    callback: (usage: Long) -> Unit,
  ) {
    backgroundExecutor.execute {
      // The first subdirectory whose absolute path contains the UUID text is measured.
      val editionUsage = DataStorage.issuesCacheDir(
        context = context,
        cache = storageLocation,
      )?.let { issuesCacheDir ->
        onDiskEditionPaths(issuesCacheDir)
          .firstOrNull { it.contains(editionId.toString()) }
          ?.let { Helpers.getFolderSize(File(it)) }
      } ?: 0L
      mainThreadExecutor.execute { callback(editionUsage) }
    }
  }

  private fun onDiskEditionPaths(issuesCacheDir: File?): List<String> {
    if (issuesCacheDir == null) return emptyList()
    if (!issuesCacheDir.exists()) return emptyList()
    // listFiles() returns null when the path is not a readable directory, which is treated as no
    // editions.
    val files = issuesCacheDir.listFiles() ?: return emptyList()
    return files.filter { it.isDirectory }.map { it.absolutePath }
  }
}
