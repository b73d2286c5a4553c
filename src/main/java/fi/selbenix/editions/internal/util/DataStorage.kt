package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/**
 * Where editions keep their files, under the chosen storage's files dir: `editions/catalog/` (one
 * `<org>.sqlite3` each), `editions/issues/<uuid>/` (one downloaded edition each), covers in the
 * internal cache (`editions-covers/`). Null when the storage is not available.
 */
object DataStorage {
    private fun editionsDir(context: Context, cache: StorageOption): File? = when (cache) {
        StorageOption.INTERNAL -> context.filesDir
        StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)
    }?.let { File(it, "editions") }

    private fun dir(parent: File?, name: String): File? = parent?.let { File(it, name) }?.also { it.mkdirs() }

    @JvmStatic
    fun catalogDatabaseDir(context: Context, cache: StorageOption): File? = dir(editionsDir(context, cache), "catalog")

    /** The JSON catalog of earlier versions (only deleted now). */
    @JvmStatic
    fun issuesJsonFile(context: Context, cache: StorageOption): File? = editionsDir(context, cache)?.let { File(it, "issues.json") }

    @JvmStatic
    fun editionsCoverCacheDir(context: Context, cache: StorageOption): File? = when (cache) {
        StorageOption.INTERNAL -> dir(context.cacheDir, "editions-covers")
        StorageOption.EXTERNAL -> dir(context.externalCacheDir, "editions-covers")
    }

    /** Made when missing; falls back to internal storage when the chosen one is not available. */
    @JvmStatic
    fun issuesCacheDir(context: Context, cache: StorageOption): File =
        dir(editionsDir(context, cache), "issues") ?: dir(editionsDir(context, StorageOption.INTERNAL), "issues")!!

    /** The edition's folder in [issuesCacheDir] (not made here: the downloader looks whether it exists). */
    @JvmStatic
    fun issueDownloadDir(context: Context, cache: StorageOption, id: String?): File? =
        id?.let { File(issuesCacheDir(context, cache), it) }
}
