/*
 * Turns a page's files into bitmaps. Thumbnails are decoded from a thumbnail stream, either as
 * AVIF or through BitmapFactory. Full and tiled images are drawn by MDFPageRenderer from three
 * streams: mdf, bitmap store and text store. withPageStreams opens those three streams and closes
 * them after the render, returning null if any is absent.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.editions.reader.editions.EditionPageFilePaths
import fi.selbenix.editions.reader.rendering.MDFPageRenderer
import fi.selbenix.editions.reader.rendering.TiledBitmap
import fi.selbenix.editions.reader.util.avifDecodeSampledBitmapFromStream
import fi.selbenix.editions.reader.util.isAvif
import java.io.InputStream

class EditionsReaderImageRenderer {
    /**
     * Passed both to renderTiledPage2 and to the TiledBitmap constructor, so the tile layout and
     * its wrapper agree.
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

    /**
     * The last argument is true only when displayDpiScale is at least 2. A scale of 2.0 passes
     * true and 1.5 passes false.
     */
    fun renderImage(
        pageImagePaths: EditionPageFilePaths,
        pixelSize: IntSize,
        displayDpiScale: Float,
    ): Bitmap? = withPageStreams(pageImagePaths) { mdfStream, bitmapStream, textStream ->
        MDFPageRenderer.renderPage(mdfStream, bitmapStream, textStream, pageImagePaths.fileSource.issueContentsDir.absolutePath, pixelSize.width, pixelSize.height, displayDpiScale >= 2f)
    }

    /**
     * Returns null when any page stream is missing or when renderTiledPage2 returns null.
     */
    fun renderTiledImage(
        pageImagePaths: EditionPageFilePaths,
        pixelSize: IntSize,
        displayDpiScale: Float,
    ): TiledBitmap? = withPageStreams(pageImagePaths) { mdfStream, bitmapStream, textStream ->
        val tiledBitmap = MDFPageRenderer.renderTiledPage2(mdfStream, bitmapStream, textStream, pageImagePaths.fileSource.issueContentsDir.absolutePath, pixelSize.width, pixelSize.height, displayDpiScale >= 2f, tileSize)
            ?: return@withPageStreams null
        TiledBitmap(tiledBitmap, pixelSize.width, pixelSize.height, tileSize)
    }

    /** Opens the page's three streams, renders with them and closes them, whatever the render does. */
    private inline fun <T> withPageStreams(
        pageImagePaths: EditionPageFilePaths,
        render: (mdfStream: InputStream, bitmapStream: InputStream, textStream: InputStream) -> T?,
    ): T? {
        val mdfStream = pageImagePaths.mdfStream()
        val bitmapStream = pageImagePaths.bitmapStoreStream()
        val textStream = pageImagePaths.textStoreStream()
        try {
            return if (mdfStream != null && bitmapStream != null && textStream != null) {
                render(mdfStream, bitmapStream, textStream)
            } else {
                null
            }
        } finally {
            mdfStream?.close()
            bitmapStream?.close()
            textStream?.close()
        }
    }
}

/**
 * Used as both the width and the height target, and only for AVIF thumbnails.
 */
private const val THUMBNAIL_SIZE = 512
