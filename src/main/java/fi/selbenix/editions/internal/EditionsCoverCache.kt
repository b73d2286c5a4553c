/*
 * Stores edition cover images as files in a cache folder, one file per edition key, and reads them
 * back as image bounds, decoded bitmaps or raw bytes. Every method returns null or does nothing
 * when no folder was given or the file is missing. purge trims the folder on fsExecutor once its
 * total size passes maxSize, deleting the oldest files first, sparing editions the keep policy
 * marks, and deleting files whose names do not parse.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionsCoverCache(
    private val cacheFolder: File?,
    private val fsExecutor: Executor,
    private val keepInCachePolicy: KeepInCachePolicy
) {
    /**
     * 100 shl 20 is 100 × 1,048,576 = 104,857,600 bytes.
     */
    private val maxSize = 100 shl 20 // 100MB

    fun coverSizeForEdition(edition: Edition): IntSize? {
        if (cacheFolder == null) {
            return null
        }
        val file = File(cacheFolder, cacheKeyForEdition(edition))
        if (!file.exists()) {
            return null
        }
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true // decode only the bounds so that we can read the image's size
        }
        // With inJustDecodeBounds set, no bitmap is returned, but outWidth and outHeight are
        // filled in. They stay non-positive when the file cannot be decoded, which the check below
        // turns into null.
        BitmapFactory.decodeFile(file.absolutePath, options)

        val imageWidth = options.outWidth
        val imageHeight = options.outHeight

        return if (imageWidth >= 1 && imageHeight >= 1) IntSize(imageWidth, imageHeight) else null
    }

    fun coverForEdition(edition: Edition): Bitmap? {
        if (cacheFolder == null) {
            return null
        }
        val file = File(cacheFolder, cacheKeyForEdition(edition))
        if (!file.exists()) {
            return null
        }
        val options = BitmapFactory.Options().apply {
            // we don't need ARGB here!
            inPreferredConfig = Bitmap.Config.RGB_565
        }

        // RGB_565 uses two bytes per pixel and drops alpha; decodeFile returns null if the file
        // cannot be decoded.
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    fun coverBytesForEdition(edition: Edition): ByteArray? {
        if (cacheFolder == null) {
            return null
        }
        val file = File(cacheFolder, cacheKeyForEdition(edition))
        if (!file.exists()) {
            return null
        }

        return file.readBytes()
    }

    fun saveCoverForEdition(edition: Edition, imageBytes: ByteArray) {
        if (cacheFolder == null) {
            return
        }
        Helpers.saveBytesToDisk(File(cacheFolder, cacheKeyForEdition(edition)), imageBytes)
    }

    /**
     * Check if the disk cache's size goes over [maxSize]. If it does, delete files that
     * should not be kept in cache according to [keepInCachePolicy], starting with the
     * oldest ones.
     */
    fun purge() {
        if (cacheFolder == null) {
            return
        }
        // The policy is prepared on the calling thread before the background task queries it.
        keepInCachePolicy.prepare()

        fsExecutor.execute {
            try {
                val files = cacheFolder.listFiles() ?: return@execute

                if (files.size > 1) {
                    files.sortBy { it.lastModified() }
                }

                val totalSize: Long = files.sumOf { it.length() }

                if (totalSize > maxSize) {
                    // Example: with 110 MB on disk, 10 MB must be freed, and the loop stops once
                    // the deleted lengths add up to at least that.
                    var spaceToFree = totalSize - maxSize
                    for (file in files) {
                        if (spaceToFree <= 0) {
                            break
                        }

                        // A name must split on '@' into exactly two parts with an edition UUID
                        // first. Other names are deleted without lowering spaceToFree, and only
                        // parsable, unkept editions count toward the freed space.
                        val shouldDeleteFile = file.name
                            .split("@")
                            .takeIf { split ->
                                if (split.size != 2) {
                                    Log.error("invalid cache file name: ${file.name}")
                                    file.delete()
                                    false
                                } else {
                                    true
                                }
                            }
                            ?.firstOrNull()
                            ?.let { editionId ->
                                try {
                                    !keepInCachePolicy.keepInCache(UUID.fromString(editionId))
                                } catch (exception: Exception) {
                                    file.delete()
                                    false
                                }
                            }
                            ?: false

                        if (shouldDeleteFile) {
                            // The length is read before deleting, because a deleted file reports
                            // zero.
                            spaceToFree -= file.length()
                            file.delete()
                        }
                    }
                }
            } catch (exception: Exception) {
                // A failure anywhere in the scan is logged and ends this purge.
                Log.error(exception.localizedMessage)
            }
        }
    }
}
