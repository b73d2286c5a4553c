package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.editions.reader.editions.EditionPageFilePaths
import fi.selbenix.editions.reader.rendering.MDFPageRenderer
import fi.selbenix.editions.reader.rendering.TiledBitmap
import fi.selbenix.editions.reader.util.avifDecodeSampledBitmapFromStream
import fi.selbenix.editions.reader.util.isAvif

class EditionsReaderImageRenderer {
    /**
     * This value goes both to the native render and to TiledBitmap, and the two must agree.
     */
    val tileSize = 8

    fun renderThumbnail(pageImagePaths: EditionPageFilePaths): Bitmap? {
        val thumbnail = pageImagePaths.thumbnailStream()

        // The result is null when the page has no thumbnail stream. An AVIF decode is requested at
        // THUMBNAIL_SIZE in both dimensions; other formats are decoded as they are.
        return if (thumbnail != null && !isAvif(pageImagePaths.thumbnailPath)) {
            thumbnail.use { BitmapFactory.decodeStream(it) }
        } else if (thumbnail != null) {
            avifDecodeSampledBitmapFromStream(
                pageImagePaths.thumbnailPath,
                thumbnail,
                THUMBNAIL_SIZE,
                THUMBNAIL_SIZE,
            )
        } else {
            null
        }
    }

    fun renderImage(
        pageImagePaths: EditionPageFilePaths,
        pixelSize: IntSize,
        displayDpiScale: Float,
    ): Bitmap? {
        val mdfStream = pageImagePaths.mdfStream()
        val bitmapStream = pageImagePaths.bitmapStoreStream()
        val textStream = pageImagePaths.textStoreStream()
        try {
            // All three streams are required, and if any is missing nothing is rendered.
            if (mdfStream != null && bitmapStream != null && textStream != null) {
                // The flag is true at a displayDpiScale of 2.0 or more, so 2.0 gives true and 1.5
                // gives false.
                return MDFPageRenderer.renderPage(mdfStream, bitmapStream, textStream, pageImagePaths.fileSource.issueContentsDir.absolutePath, pixelSize.width, pixelSize.height, displayDpiScale >= 2f)
            } else {
                return null
            }
        } finally {
            mdfStream?.close()
            bitmapStream?.close()
            textStream?.close()
        }
    }

    fun renderTiledImage(
        pageImagePaths: EditionPageFilePaths,
        pixelSize: IntSize,
        displayDpiScale: Float,
    ): TiledBitmap? {
        val mdfStream = pageImagePaths.mdfStream()
        val bitmapStream = pageImagePaths.bitmapStoreStream()
        val textStream = pageImagePaths.textStoreStream()
        try {
            if (mdfStream != null && bitmapStream != null && textStream != null) {
                val tiledBitmap = MDFPageRenderer.renderTiledPage2(mdfStream, bitmapStream, textStream, pageImagePaths.fileSource.issueContentsDir.absolutePath, pixelSize.width, pixelSize.height, displayDpiScale >= 2f, tileSize)
                if (tiledBitmap == null) {
                    return null
                }
                // The dimensions come from the requested pixelSize, not from the rendered result.
                return TiledBitmap(tiledBitmap, pixelSize.width, pixelSize.height, tileSize)
            } else {
                return null
            }
        } finally {
            mdfStream?.close()
            bitmapStream?.close()
            textStream?.close()
        }
    }
}

private const val THUMBNAIL_SIZE = 512
