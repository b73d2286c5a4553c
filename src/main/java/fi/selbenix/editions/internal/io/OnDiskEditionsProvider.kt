package fi.selbenix.editions.internal.io

import android.content.Context
import fi.selbenix.common.Assertions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class OnDiskEditionsProvider(
  private val context: Context,
  mainExecutor: Executor,
  backgroundExecutor: Executor,
  private val storageLocation: StorageOption,
  private val editionProvider: EditionProvider
) {

  /**
   * @return all the [Edition]s that are on disk at the moment when it's called.
   */
  public val onDiskEditions: Map<UUID, OnDiskData> get() {
    // Returns a copy, so later updates don't change what the caller holds.
    return mutableOnDiskEditions.toMap()
  }

  public val onDiskEditionFlow: StateFlow<List<OnDiskData>>
    get() = onDiskEditionsMutableStateFlow.asStateFlow()

  private val onDiskEditionsMutableStateFlow: MutableStateFlow<List<OnDiskData>> =
    MutableStateFlow(listOf())

  public suspend fun refresh() {
    withContext(backgroundExecutorDispatcher) {
      refreshIssues()
    }
  }

  public fun refresh(completion: () -> Unit) {
    Scopes.main.launch {
      refreshIssues()
      completion()
    }
  }

  /**
   * This method stores which [Edition]s are on the disk along with some auxiliary data. This state
   * is kept in memory and [getOnDiskEditions] returns the ones that were stored by the time it's
   * called.
   *
   * @param issueId ID of the issue whose on-disk state is updated.
   * @param isOnDisk Whether or not the issue is on disk.
   * @param isReadyToBePreparedForPresentation Whether or not the issue is ready to be prepared
   * for presentation.
   * @param downloadDate Date when the issue was downloaded or null.
   * @param completion Called after the update is done.
   */
  public fun updateOnDiskStateForIssue(
    issueId: UUID,
    isOnDisk: Boolean,
    isReadyToBePreparedForPresentation: Boolean,
    downloadDate: Date?,
    completion: () -> Unit
  ) {
    // The map is only read and written on the main thread, which is why there's no locking.
    Assertions.assertMainThread()

    if (isOnDisk) {
      Scopes.main.launchWithOuterScope {
        // Only looks up the edition when no entry exists; an existing entry keeps its edition and
        // only gets its flags and date updated.
        val onDiskData = mutableOnDiskEditions[issueId] ?: run {
          val edition = editionProvider.editionAsync(issueId)
          if (edition == null) {
            completion()
            // When the edition can't be resolved, nothing is stored or published, but completion
            // still runs.
            return@launchWithOuterScope
          } else {
            OnDiskData(edition, isReadyToBePreparedForPresentation, downloadDate).also { mutableOnDiskEditions[issueId] = it }
          }
        }

        // Keeps an existing download date when a new non-null date arrives; a null date always
        // clears it. New entries already got this date from the lookup above.
        val updatedDownloadDate =
          if (onDiskData.downloadDate == null && downloadDate != null || downloadDate == null) {
            downloadDate
          } else {
            onDiskData.downloadDate
          }

        mutableOnDiskEditions[issueId] = onDiskData.copy(
          isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation,
          downloadDate = updatedDownloadDate
        )
        publishOnDiskEditions()
        completion()
      }
    } else {
      mutableOnDiskEditions.remove(issueId)
      publishOnDiskEditions()
      completion()
    }
  }

  data class OnDiskData(
    val edition: Edition,
    var isReadyToBePreparedForPresentation: Boolean,
    var downloadDate: Date?
  )

  private var mutableOnDiskEditions = mutableMapOf<UUID, OnDiskData>()

  private val backgroundExecutorDispatcher: CoroutineDispatcher = backgroundExecutor.asCoroutineDispatcher()
  private val mainExecutorDispatcher: CoroutineDispatcher = mainExecutor.asCoroutineDispatcher()

  private suspend fun refreshIssues() {
    withOuterScopeContext(backgroundExecutorDispatcher) {
      val issuesDir: File = DataStorage.issuesCacheDir(context, storageLocation)
      val issueGuids = onDiskIssueGuids(issuesDir).mapNotNull { guid ->
        /* Try to remove non UUID formatted folders. */
        try {
          guid to UUID.fromString(guid)
        } catch (exception: Exception) {
          // A folder whose name isn't a UUID is deleted from disk, not just skipped.
          Helpers.deleteDirectory(File(issuesDir, guid))
          null
        }
      }

      val readyToBePreparedForPresentationGuids = readyToBePreparedForPresentationGuids(issuesDir)
      val completeOnDiskEditions = issueGuids.mapNotNull { (guid, uuid) ->
        val edition = editionProvider.editionAsync(uuid) ?: return@mapNotNull null
        Pair(guid, uuid) to edition
      }

      val onDiskEditionsUpdate = mutableMapOf<UUID, OnDiskData>()
      completeOnDiskEditions.associateByTo(
        onDiskEditionsUpdate,
        { (guidAndUuid, _) -> guidAndUuid.second },
        { (guidAndUuid, edition) ->
          val guid = guidAndUuid.first
          val issueDir = File(issuesDir, guid)
          // The download date comes from the directory's last-modified time. Readiness means a
          // "readyToBePreparedForPresentation" marker file is present.
          OnDiskData(edition, readyToBePreparedForPresentationGuids.contains(guid), Date(issueDir.lastModified()))
        }
      )

      withOuterScopeContext(mainExecutorDispatcher) {
        // Replaces the whole map, so any entry set by updateOnDiskStateForIssue that has no
        // matching folder on disk is dropped here.
        mutableOnDiskEditions = onDiskEditionsUpdate
        publishOnDiskEditions()
      }
    }
  }

  /** Only cares about the folder names, assumes that they are issue UUIDs. */
  private fun onDiskIssueGuids(issuesDir: File?): List<String> {
    // A missing cache directory gives an empty list, so a refresh then clears every entry.
    return if (issuesDir == null || !issuesDir.exists()) {
      listOf()
    } else {
      issuesDir.listFiles()
        ?.filter { it.isDirectory }
        ?.map { issueDir ->
          issueDir.name
        }
        ?: listOf()
    }
  }

  /** Returns only those directories names that contain a "readyToBePreparedForPresentation" file. */
  private fun readyToBePreparedForPresentationGuids(issuesDir: File?): List<String> {
    return if (issuesDir == null || !issuesDir.exists()) {
      listOf()
    } else {
      issuesDir.listFiles()
        ?.filter { issueDir ->
          issueDir.isDirectory && File(issueDir, "readyToBePreparedForPresentation").exists()
        }
        ?.map { issueDir -> issueDir.name }
        ?: listOf()
    }
  }

  private fun publishOnDiskEditions() {
    onDiskEditionsMutableStateFlow.value = mutableOnDiskEditions.values.toList()
  }
}
