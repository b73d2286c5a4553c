/*
 * Draws one edition page in Compose: a Box records the page's root position and size into a
 * remembered PageItemImageState, and a Canvas paints only the on-screen part of the page from that
 * state. The draw path prefers the full bitmap, falls back to the thumbnail, and uses only the
 * thumbnail while a layout transition runs. Either bitmap may be one image or a grid of tiles.
 * Crossword and link overlays and tap detection are composed only outside transitions, and each
 * tap goes first to the puzzle manager, if there is one, then to the links overlay.
 */
package fi.selbenix.editions.reader.editions.compose

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toAndroidRectF
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.editions.rendering.PageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The remember call has no keys, so the state is built once for this composition slot, and later
 * calls with a different page, provider or density keep the first state.
 */
@Composable
internal fun rememberPageItemImageState(
    page: Page,
    imageProvider: EditionsReaderImageProvider,
    densityDpi: Int,
    scope: CoroutineScope,
) = remember {
    mutableStateOf(PageItemImageState(page, imageProvider, densityDpi, scope))
}

@Composable
internal fun PageItem(
    modifier: Modifier = Modifier,
    imageProvider: EditionsReaderImageProvider,
    page: Page,
    scale: Float,
    screenSize: IntSize,
    didStartFillingCrossword: () -> Unit,
    onLinkClicked: (EditionsLink) -> Unit,
    transition: LayoutTransition,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The screen density in dpi is passed to the image state, while the Compose density below is
    // used only to turn the insets into pixels.
    val densityDpi = context.resources.displayMetrics.densityDpi
    val state = rememberPageItemImageState(page, imageProvider, densityDpi, scope)
    // Bumped on every layout change and read by the canvas so that it redraws
    val invalidate = remember { mutableIntStateOf(0) }

    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    // The safe-content insets in pixels, used by drawPage to widen the screen area it clips
    // against so that content under system bars and cutouts is still drawn.
    val safeContentInsets =
        WindowInsets.safeContent.run {
            Rect(
                getLeft(density, direction).toFloat(),
                getTop(density).toFloat(),
                getRight(density, direction).toFloat(),
                getBottom(density).toFloat(),
            )
        }

    // Any transition state other than Pages forces the thumbnail and removes the overlays and tap
    // handling.
    val forceThumbnail = transition.state != LayoutTransition.State.Pages

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    // The position is taken in root coordinates because drawPage compares it with
                    // a screen rectangle that starts at 0,0; the counter bump afterwards makes the
                    // canvas draw again with the new values.
                    state.value.position = it.positionInRoot()
                    state.value.drawSize = it.size
                    invalidate.intValue += 1
                },
    ) {
        // The draw lambda reads invalidate.intValue, so every bump from the positioning callback
        // schedules a redraw; a size change also tells the state whether the full bitmap is
        // wanted, which is false during a transition.
        Canvas(
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .onSizeChanged { size ->
                    state.value.setNewSize(size, scale, !forceThumbnail)
                },
        ) { drawPage(state.value, invalidate.intValue, screenSize, safeContentInsets, forceThumbnail) }
        if (!forceThumbnail) {
            // The puzzle manager may be null, in which case no crossword overlay is shown and taps
            // go only to the links overlay.
            val puzzleManager = rememberPuzzleManager(page, didStartFillingCrossword)
            puzzleManager?.let {
                CrosswordsOverlay(screenSize, it)
            }
            val linksOverlayState = rememberLinksOverlayState(page, onLinkClicked)
            LinksOverlay(linksOverlayState)
            TapDetection { offset ->
                puzzleManager?.handleTap(offset)
                linksOverlayState.handleTap(offset)
            }
        }
    }
}

/**
 * Paints the visible part of the page into the canvas with the state's shared Paint, so any color,
 * style or text size set here carries over to later draws.
 */
@Suppress("NestedBlockDepth")
internal fun DrawScope.drawPage(
    state: PageItemImageState,
    drawState: Int,
    screenSize: IntSize,
    safeContentInsets: Rect,
    forceThumbnail: Boolean = false,
    debug: Boolean = false,
) {
    val frameworkCanvas = drawContext.canvas.nativeCanvas
    val paint = state.paintContext.paint

    // The page bounds are clipped to the inset-widened screen and moved back into page-local
    // coordinates; for example a page at x -300 with width 1000 on a 1080-wide screen with no
    // insets gives the root range 0..700, which becomes 300..1000 locally.
    val drawRect =
        Rect(
            state.position.x,
            state.position.y,
            state.position.x + state.drawSize.width,
            state.position.y + state.drawSize.height,
        ).intersect(
            Rect(
                0f,
                0f,
                screenSize.width + safeContentInsets.left + safeContentInsets.right,
                screenSize.height + safeContentInsets.top + safeContentInsets.bottom,
            ),
        ).translate(-state.position.x, -state.position.y)

    // During a transition only the thumbnail is used; otherwise the full bitmap is used if present
    // and the thumbnail if not.
    val bitmap = if (forceThumbnail) state.thumbnail else state.bitmap ?: state.thumbnail

    if (bitmap != null) {
        // A page wholly off screen gives an empty rectangle, and nothing is drawn.
        if (!drawRect.isEmpty) {
            val targetRectF = drawRect.toAndroidRectF()
            when (bitmap) {
                is PageBitmap.Image -> {
                    val drawBitmap = bitmap.bitmap
                    // The visible rectangle is scaled from draw-size units to bitmap pixels, so
                    // with a draw width of 1000 and a bitmap width of 2000 a left edge of 300
                    // becomes 600.
                    val sourceRect = android.graphics.Rect(
                        (drawRect.left * drawBitmap.width / state.drawSize.width).roundToInt(),
                        (drawRect.top * drawBitmap.height / state.drawSize.height).roundToInt(),
                        (drawRect.right * drawBitmap.width / state.drawSize.width).roundToInt(),
                        (drawRect.bottom * drawBitmap.height / state.drawSize.height).roundToInt(),
                    )
                    frameworkCanvas.drawBitmap(
                        drawBitmap,
                        sourceRect,
                        targetRectF,
                        paint,
                    )
                    if (debug) {
                        paint.textSize = 40f
                        frameworkCanvas.drawText("$sourceRect - ${sourceRect.width()}x${sourceRect.height()}", drawRect.left + 20f, drawRect.top + 20f + 40f, paint)
                        frameworkCanvas.drawText("$targetRectF - ${targetRectF.width()}x${targetRectF.height()}", drawRect.left + 20f, drawRect.top + 20f + 40f * 2 + 10, paint)
                    }
                }
                is PageBitmap.TiledImage -> {
                    val bitmaps = bitmap.tiledBitmap.bitmaps
                    val kSplit = bitmap.tiledBitmap.divider
                    // Tiles are divider by divider cells of equal integer size, and the last
                    // column and row take the remainder; for a width of 2050 and a divider of 4,
                    // tiles are 512 wide and the last one spans 1536..2050.
                    val width = bitmap.tiledBitmap.width / kSplit
                    val height = bitmap.tiledBitmap.height / kSplit
                    val widthFull = bitmap.tiledBitmap.width.toFloat()
                    val heightFull = bitmap.tiledBitmap.height.toFloat()

                    // Source rect
                    val sourceRect = android.graphics.Rect(
                        (drawRect.left * widthFull / state.drawSize.width).roundToInt(),
                        (drawRect.top * heightFull / state.drawSize.height).roundToInt(),
                        (drawRect.right * widthFull / state.drawSize.width).roundToInt(),
                        (drawRect.bottom * heightFull / state.drawSize.height).roundToInt(),
                    )
                    var drawn = 0
                    // The tile list is read in row-major order, so index 5 with a divider of 4 is
                    // column 1 of row 1.
                    for (i in bitmaps.indices) {
                        val kX = i % kSplit
                        val kY = i / kSplit
                        // Tile bounds in full bitmap coordinates
                        val destinationRect = android.graphics.Rect(
                            kX * width,
                            kY * height,
                            if (kX == kSplit - 1) bitmap.tiledBitmap.width else (kX + 1) * width,
                            if (kY == kSplit - 1) bitmap.tiledBitmap.height else (kY + 1) * height,
                        )
                        val drawBitmap = bitmaps[i]
                        // The overlap of this tile with the visible source area, in full-bitmap
                        // pixels; tiles outside the view give an empty rectangle and are skipped.
                        val subSourceRect = android.graphics.Rect(
                            max(destinationRect.left, sourceRect.left),
                            max(destinationRect.top, sourceRect.top),
                            min(destinationRect.right, sourceRect.right),
                            min(destinationRect.bottom, sourceRect.bottom),
                        )
                        if (!subSourceRect.isEmpty) {
                            // The overlap is mapped back to draw coordinates in Int arithmetic, so
                            // each edge is truncated to a whole pixel before it becomes a float.
                            val subTargetRect =
                                RectF(
                                    (subSourceRect.left * state.drawSize.width / bitmap.tiledBitmap.width).toFloat(),
                                    (subSourceRect.top * state.drawSize.height / bitmap.tiledBitmap.height).toFloat(),
                                    (subSourceRect.right * state.drawSize.width / bitmap.tiledBitmap.width).toFloat(),
                                    (subSourceRect.bottom * state.drawSize.height / bitmap.tiledBitmap.height).toFloat(),
                                )
                            // The source rectangle is shifted by the tile's origin into the tile's
                            // own pixels; a tile starting at 512 with an overlap starting at 600
                            // reads from 88.
                            frameworkCanvas.drawBitmap(drawBitmap, subSourceRect.run { android.graphics.Rect(left - destinationRect.left, top - destinationRect.top, right - destinationRect.left, bottom - destinationRect.top) }, subTargetRect, paint)
                            drawn++
                            if (debug) {
                                // These paint changes remain on the shared paint after the debug
                                // outline is drawn.
                                paint.color = Color.RED
                                paint.strokeWidth = 2f
                                paint.style = Paint.Style.STROKE
                                frameworkCanvas.drawRect(subTargetRect, paint)
                            }
                        }
                    }
                    if (debug) {
                        paint.textSize = 40f
                        paint.style = Paint.Style.FILL
                        frameworkCanvas.drawText("Tiles: $drawn of ${bitmaps.size}", drawRect.left + 20f, drawRect.top + 20f + 40f, paint)
                        Log.debug("Drawing tiles: $drawn of ${bitmaps.size}")
                    }
                }
            }
        }
    } else {
        // With no bitmap at all, the visible area is filled with a dark gray placeholder using the
        // paint's current style.
        paint.color = Color.DKGRAY
        frameworkCanvas.drawRect(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom, paint)
    }
    if (debug) {
        // The debug outline sits 20 pixels inside the visible area plus the safe-content insets,
        // showing where content stays clear of system bars.
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE
        paint.color = Color.CYAN
        frameworkCanvas.drawRect(
            drawRect.left + 20f + safeContentInsets.left,
            drawRect.top + 20f + safeContentInsets.top,
            drawRect.right - 20f - safeContentInsets.right,
            drawRect.bottom - 20f - safeContentInsets.bottom,
            paint,
        )
    }
}
