/*
 * Either a single bitmap or a tiled bitmap; being sealed lets imageMemory's when cover both
 * without an else.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.editions.reader.rendering.TiledBitmap

sealed interface PageBitmap {
    data class Image(val bitmap: Bitmap) : PageBitmap

    data class TiledImage(val tiledBitmap: TiledBitmap) : PageBitmap
}
