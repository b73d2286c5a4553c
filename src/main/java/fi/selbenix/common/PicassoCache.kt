package fi.selbenix.common

import android.content.Context
import android.os.StatFs
import java.io.File

private const val MIN_DISK_CACHE_SIZE = 5L * 1024 * 1024
private const val MAX_DISK_CACHE_SIZE = 50L * 1024 * 1024

/** The named folder under the app's cache folder, made when missing. */
fun cacheDir(context: Context, name: String): File = File(context.applicationContext.cacheDir, name).apply { mkdirs() }

/** Picasso's default folder, used before the cache got its own name. */
fun legacyCacheDir(context: Context): File = File(context.applicationContext.cacheDir, "picasso-cache")

/** 2% of the folder's disk, kept within 5 to 50 MB (as Picasso sizes its cache). */
fun calculateDiskCacheSize(dir: File): Long {
    val available = try {
        StatFs(dir.absolutePath).let { it.blockCountLong * it.blockSizeLong } / 50
    } catch (e: IllegalArgumentException) {
        MIN_DISK_CACHE_SIZE
    }
    return available.coerceIn(MIN_DISK_CACHE_SIZE, MAX_DISK_CACHE_SIZE)
}
