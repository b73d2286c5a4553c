/*
 * Holds one page's rendered images as Compose state and decides when to render them. setNewSize
 * runs on the main thread and picks the target size from the zoom. When needed, it launches
 * requestImage on the given scope. requestImage runs on the CPU pool, renders the thumbnail once,
 * then renders a tiled bitmap at the stored size if full render is on. The two functions share
 * size, useFullRender and thumbnailIsRendering.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.annotation.MainThread
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.editions.rendering.PageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PageItemImageState(
    val page: Page,
    private val imageProvider: EditionsReaderImageProvider,
    private val densityDpi: Int,
    private val scope: CoroutineScope,
) {
    /**
     * Both are snapshot state, so writes from requestImage on the CPU pool make Compose readers
     * recompose.
     */
    var thumbnail by mutableStateOf<PageBitmap?>(null)
    var bitmap by mutableStateOf<PageBitmap?>(null)

    /**
     * This is the render target read by requestImage when it runs, not when it is launched.
     */
    var size = IntSize.Zero
        private set

    /**
     * This is true only while requestThumbnail runs, and lets setNewSize skip a duplicate
     * thumbnail-only request at zoom 1.
     */
    var thumbnailIsRendering = false

    var position = Offset.Zero
    var drawSize = IntSize.Zero

    var useFullRender = true

    val paintContext = PageItemImagePaintContext()

    @MainThread
    fun setNewSize(
        newSize: IntSize,
        zoom: Float,
        useFullRender: Boolean,
    ) {
        // A zero size never matches, so the first call always goes on.
        if (this.size != IntSize.Zero && this.size == newSize && this.useFullRender == useFullRender) {
            return
        }
        // This is computed before the field is overwritten, so the zoomed branch can re-render
        // when only the mode flips.
        val renderModeChanged = this.useFullRender != useFullRender
        this.useFullRender = useFullRender
        // Below zoom 1, the mode is stored but the size is kept and nothing renders.
        if (zoom < 1f) {
            return
        } else if (zoom == 1f) {
            this.size = newSize
            if (!useFullRender && thumbnailIsRendering) {
                return
            }
            scope.launch {
                requestImage(useFullRender)
            }
        } else if (zoom > 1f) {
            // Zoomed in: render at the page's original size scaled from 72 dpi to the screen density
            val newScaledSize =
                if (page.originalSize == IntSize.Zero) {
                    page.size
                } else {
                    // For example, a 612x792 original at 480 dpi gives 4080x5280.
                    IntSize(
                        (page.originalSize.width * densityDpi / 72f).toInt(),
                        (page.originalSize.height * densityDpi / 72f).toInt(),
                    )
                }
            // The scaled size ignores zoom and newSize, so further zooming only re-renders when
            // the mode changes.
            if (this.size != newScaledSize || renderModeChanged) {
                this.size = newScaledSize
                scope.launch {
                    requestImage(useFullRender)
                }
            }
        }
    }

    private suspend fun requestImage(useFullRender: Boolean) {
        withContext(CoroutineContexts.cpuPool) {
            // A null result leaves thumbnail null, so the next request tries again.
            if (thumbnail == null) {
                thumbnailIsRendering = true
                val image = imageProvider.requestThumbnail(page)
                thumbnail = if (image != null) PageBitmap.Image(image) else null
                thumbnailIsRendering = false
            }
            if (useFullRender) {
                bitmap =
                    imageProvider.requestTiledImage(page, size.let { fi.selbenix.common.IntSize(it.width, it.height) })
            }
        }
    }
}
