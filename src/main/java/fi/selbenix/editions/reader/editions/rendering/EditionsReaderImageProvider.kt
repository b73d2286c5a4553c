/*
 * Serves page thumbnails, full images and tiled images, returning a cached copy when one exists
 * and otherwise rendering and storing it. Each request checks the cache, renders on a miss, stores
 * a non-null result and returns it. A failed render is not cached, so the next request tries
 * again. The cache lock is held only inside each get and set, so two concurrent misses for one key
 * both render, and the later set replaces the earlier entry.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.editions.reader.editions.Page

/**
 * displayDpiScale reaches the renderer only for full and tiled images, not for thumbnails.
 */
class EditionsReaderImageProvider(val displayDpiScale: Float) {
    val cache = EditionsReaderImageCache()

    val renderer = EditionsReaderImageRenderer()

    fun requestThumbnail(page: Page): Bitmap? {
        val cached = cache.getThumbnail(page.id)
        if (cached != null) {
            return cached
        } else {
            val rendered = renderer.renderThumbnail(page.paths)
            if (rendered != null) {
                cache.setThumbnail(page.id, rendered)
                return rendered
            } else {
                return null
            }
        }
    }

    fun requestImage(page: Page, pixelSize: IntSize): Bitmap? {
        val key = EditionsReaderImageKey(page.id, pixelSize)
        val cached = cache.getImage(key)
        if (cached != null) {
            return cached
        } else {
            val rendered = renderer.renderImage(page.paths, pixelSize, displayDpiScale)
            if (rendered != null) {
                cache.setImage(key, rendered)
                return rendered
            } else {
                return null
            }
        }
    }

    /**
     * Uses the same key as requestImage, so a tiled render and a plain render of one page and size
     * overwrite each other in the cache.
     */
    fun requestTiledImage(page: Page, pixelSize: IntSize): PageBitmap.TiledImage? {
        val key = EditionsReaderImageKey(page.id, pixelSize)
        val cached = cache.getTiledImage(key)
        if (cached != null) {
            return cached
        } else {
            val rendered = renderer.renderTiledImage(page.paths, pixelSize, displayDpiScale)
            if (rendered != null) {
                // Wrapped so the cache can store the result and size it through tiledBitmap.
                val image = PageBitmap.TiledImage(rendered)
                cache.setTiledImage(key, image)
                return image
            } else {
                return null
            }
        }
    }

    fun purgeCache() {
        cache.clear()
    }
}
