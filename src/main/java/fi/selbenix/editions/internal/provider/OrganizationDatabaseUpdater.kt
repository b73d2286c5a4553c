/*
 * Refreshes a local organization catalog database from a remote URL. When stored metadata exists,
 * it asks the server for a diff keyed by the stored issues hash and generation; otherwise it
 * downloads the whole catalog. The response's Content-Type decides whether the bytes are applied
 * as a diff or written over the database file. A diff that fails to apply falls back to a full
 * download, and exceptions during either request are logged rather than thrown.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import kotlinx.coroutines.withContext

/**
 * Updates the organization catalog with downloaded information.
 */
internal class OrganizationDatabaseUpdater(
    val url: String,
    val requestFactory: UrlAsyncFactory,
    val organizationCatalogDatabase: OrganizationCatalogDatabase,
) {

    suspend fun update() {
        val organizationDatabaseMetadata = organizationCatalogDatabase.metadata()
        if (organizationDatabaseMetadata !== null) {
            startDiffCatalogUpdate(
                organizationDatabaseMetadata.issuesHash,
                organizationDatabaseMetadata.generation,
            )
        } else {
            startFullCatalogUpdate()
        }
    }

    private suspend fun startFullCatalogUpdate() = withContext(CoroutineContexts.network) {
        RichieErrorReporting.addBreadcrumb("Full catalog URL: $url")

        try {
            val response = requestFactory.makeMemory(url = url)
            processDatabaseResponse(response)
        } catch (exception: Exception) {
            Log.warn("Error updating organization catalog: ${organizationCatalogDatabase.organization} - ${exception.localizedMessage}")
        }
    }

    private suspend fun startDiffCatalogUpdate(hash: String, generation: String) = withContext(CoroutineContexts.network) {
        // A trailing slash is dropped so that a base of "base/" with hash "abc" and generation "7"
        // gives "base/diff/abc?generation=7" rather than a double slash.
        val diffUrl = "${url.removeSuffix("/")}/diff/$hash?generation=$generation"
        RichieErrorReporting.addBreadcrumb("Diff URL: $diffUrl")

        try {
            val response = requestFactory.makeMemory(url = diffUrl)
            processDatabaseResponse(response)
        } catch (exception: Exception) {
            Log.warn("Error getting diff for organization catalog: ${organizationCatalogDatabase.organization} - ${exception.localizedMessage}")
        }
    }

    private suspend fun processDatabaseResponse(response: UrlDownloadResponse.Memory) {
        when (response.responseType()) {
            ResponseType.DIFF -> processDiffDatabaseResponse(response.bytes)
            ResponseType.SQLITE3 -> processFullDatabaseResponse(response.bytes)
            // An unrecognised content type leaves the database untouched and logs nothing.
            ResponseType.UNKNOWN -> { /* No-op */ }
        }
    }

    private suspend fun processFullDatabaseResponse(databaseBytes: ByteArray) = withContext(fsWriteContext) {
        val file = File(organizationCatalogDatabase.path)
        // A failed write is only logged, so the caller cannot tell that the update did not happen.
        if (!Helpers.saveBytesToDisk(file, databaseBytes)) {
            Log.error("Error saving catalog DB")
        }
    }

    private suspend fun processDiffDatabaseResponse(diffBytes: ByteArray) = withContext(fsWriteContext) {
        val diffString = String(diffBytes, Charsets.UTF_8)
        if (!organizationCatalogDatabase.applyDiff(diffString)) {
            // A diff that cannot be applied is replaced by a full download, which switches back to
            // the network context itself.
            startFullCatalogUpdate()
        }
    }

    private fun UrlDownloadResponse.Memory.responseType(): ResponseType {
        // The comparisons below are exact, so a header carrying extra parameters, such as a
        // charset, is treated as UNKNOWN.
        val contentTypeHeader = responseHeader("Content-Type")
        return when {
            contentTypeHeader == "application/x-richie-sqlite-diff" -> ResponseType.DIFF
            contentTypeHeader == "application/vnd.sqlite3" -> ResponseType.SQLITE3
            else -> ResponseType.UNKNOWN
        }
    }

    enum class ResponseType { DIFF, SQLITE3, UNKNOWN }
}
