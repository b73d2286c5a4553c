/*
 * Keeps rendered page bitmaps in memory under a byte budget of one fifth of the maximum heap.
 * Thumbnails are keyed by page id alone; full-page images, plain or tiled, are keyed by id and
 * pixel size. Every setter stores its entry and then calls purge, which evicts the entry with the
 * smallest used value across both maps until the summed size fits. Each getter calls update on a
 * hit. All public methods lock on the instance, so purge and totalSize always run under that lock.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import java.util.UUID

class EditionsReaderImageCache {
    private val thumbnails = mutableMapOf<UUID, EditionsReaderImageCacheEntry>()

    /**
     * Plain and tiled images share this map, so setImage and setTiledImage with one key replace
     * each other. A getter for the other kind then returns null.
     */
    private val images = mutableMapOf<EditionsReaderImageKey, EditionsReaderImageCacheEntry>()

    /**
     * Aim to keep at most 20% of the available heap used by images.
     */
    private val maxSize = Runtime.getRuntime().maxMemory() / 5

    /**
     * Recomputed by walking both maps on every read, so each pass of the purge loop re-sums every
     * remaining entry.
     */
    private val totalSize: Long
        get() {
            var size: Long = 0

            for (entry in thumbnails.values) {
                size += imageMemory(entry.image).toLong()
            }
            for (entry in images.values) {
                size += imageMemory(entry.image).toLong()
            }

            return size
        }

    fun setThumbnail(uuid: UUID, image: Bitmap) {
        synchronized(this) {
            thumbnails[uuid] = EditionsReaderImageCacheEntry(PageBitmap.Image(image))
            purge()
        }
    }

    /**
     * Returns null on a miss. Only a hit has update called on it.
     */
    fun getThumbnail(uuid: UUID): Bitmap? {
        return synchronized(this) {
            val entry = thumbnails[uuid]
            entry?.update()
            (entry?.image as? PageBitmap.Image)?.bitmap
        }
    }

    fun setImage(key: EditionsReaderImageKey, image: Bitmap) {
        synchronized(this) {
            images[key] = EditionsReaderImageCacheEntry(PageBitmap.Image(image))
            purge()
        }
    }

    fun getImage(key: EditionsReaderImageKey): Bitmap? {
        return synchronized(this) {
            val entry = images[key]
            entry?.update()
            (entry?.image as? PageBitmap.Image)?.bitmap
        }
    }

    fun setTiledImage(key: EditionsReaderImageKey, image: PageBitmap.TiledImage) {
        synchronized(this) {
            images[key] = EditionsReaderImageCacheEntry(image)
            purge()
        }
    }

    /**
     * Returns null when the key holds a plain Image rather than a tiled one, because the cast
     * fails.
     */
    fun getTiledImage(key: EditionsReaderImageKey): PageBitmap.TiledImage? {
        return synchronized(this) {
            val entry = images[key]
            entry?.update()
            (entry?.image as? PageBitmap.TiledImage)
        }
    }

    fun clear() {
        synchronized(this) {
            thumbnails.clear()
            images.clear()
        }
    }

    /**
     * Must run with the instance lock held; only the synchronized setters call it. A zero budget
     * turns eviction off rather than emptying the cache.
     */
    private fun purge() {
        if (maxSize == 0L) {
            return
        }

        while (totalSize > maxSize) {
            val oldestThumbnailEntry = thumbnails.minByOrNull { it.value.used }
            val oldestImageEntry = images.minByOrNull { it.value.used }

            // Whichever map's oldest entry has the earlier used value is evicted. If the values
            // are equal, before is false and the image goes. For example, a thumbnail used at time
            // 5 and an image at time 9 evict the thumbnail.
            if (oldestThumbnailEntry != null && oldestImageEntry != null) {
                if (oldestThumbnailEntry.value.used.before(oldestImageEntry.value.used)) {
                    thumbnails.remove(oldestThumbnailEntry.key)
                } else {
                    images.remove(oldestImageEntry.key)
                }
            } else if (oldestThumbnailEntry != null) {
                thumbnails.remove(oldestThumbnailEntry.key)
            } else if (oldestImageEntry != null) {
                images.remove(oldestImageEntry.key)
            } else {
                // this should be impossible, totalSize should be 0
                break
            }
        }
    }
}

/**
 * Plain bitmaps count byteCount and tiled ones count sizeOf. Since PageBitmap is sealed, this when
 * needs no else branch.
 */
private fun imageMemory(image: PageBitmap): Int {
    return when (image) {
        is PageBitmap.Image -> image.bitmap.byteCount
        is PageBitmap.TiledImage -> image.tiledBitmap.sizeOf()
    }
}
