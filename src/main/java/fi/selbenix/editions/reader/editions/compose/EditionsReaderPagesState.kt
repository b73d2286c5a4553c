/*
 * Holds the reader's page and grid layout as Compose state, together with the current reading
 * position, and turns gestures into new layouts. Drag, zoom, tap and double-tap handlers either
 * replace layoutInfo.value with a derived copy or hand the state to the behavior, which animates
 * and calls back into it. Published positions go out on one shared flow. A coroutine started in
 * init maps each distinct position to the index of the spread holding it and emits that index on a
 * second flow. The remaining methods convert between positions, page, spread and ad-skipping
 * content indexes, snap offsets and layout coordinates.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context

import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.editions.compose.layouts.LayoutUtils
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

import kotlin.math.abs
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class EditionsReaderPagesState(
    currentPosition: Position,
    layoutInfo: LayoutInfo,
    private val behavior: LazyLayoutBehavior,
    private val scope: CoroutineScope,
    val imageProvider: EditionsReaderImageProvider,
) {
    /**
     * Plain property, not Compose state. Observers learn of changes only through
     * publishCurrentPosition.
     */
    var currentPosition: Position = currentPosition

    /**
     * Every layout change replaces the whole value, so anything reading it during composition
     * recomposes.
     */
    val layoutInfo: MutableState<LayoutInfo> = mutableStateOf(layoutInfo)

    /**
     * With no replay and a one-slot buffer that drops the oldest value, emit never suspends. A
     * collector that falls behind sees only the latest position. Emissions made while nobody
     * collects are lost.
     */
    private val currentPositionMutableSharedFlow =
        MutableSharedFlow<Position>(
            replay = 0, // keep no replay semantics for current position
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
    val currentPositionSharedFlow: SharedFlow<Position> = currentPositionMutableSharedFlow.asSharedFlow()

    /**
     * Same buffering rules as the position flow: emit never suspends and only the newest index
     * survives a slow collector.
     */
    private val currentSpreadIndexMutableSharedFlow =
        MutableSharedFlow<Int>(
            replay = 0, // keep no replay semantics for current spread index
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
    val currentSpreadIndexSharedFlow: SharedFlow<Int> = currentSpreadIndexMutableSharedFlow.asSharedFlow()

    var latestGesture: EditionsReaderGesture = EditionsReaderGesture.None

    init {
        // All fields are declared above this block, so they are already initialized when the
        // behavior receives this.
        behavior.restoreCurrentItemPosition(this)
        // derive the current spread index from every distinct published position
        scope.launchWithOuterScope {
            currentPositionSharedFlow
                .distinctUntilChanged()
                .collect {
                    // Uses the layout at collection time, not at emit time. For example, a
                    // position whose id is in attributes[3].ids emits 3. A position found in no
                    // spread emits nothing.
                    val spreadIndex = this@EditionsReaderPagesState.layoutInfo.value.attributes.indexOfFirst { attributes -> attributes.ids.contains(it.modelItemId) }
                    if (spreadIndex != -1) {
                        currentSpreadIndexMutableSharedFlow.emit(spreadIndex)
                    }
                }
        }
    }

    val mode: LayoutTransition.State
        get() = layoutInfo.value.transition.state

    val layoutOffset: Offset
        get() = layoutInfo.value.offsetState.value

    val swiperSize: IntSize
        get() = layoutInfo.value.swiperSize

    val numItems: Int
        get() = layoutInfo.value.spreads.size

    val spreads: List<EditionsSpreadModel>
        get() = layoutInfo.value.spreads

    /**
     * Rebuilds the layout from the new model, anchored at the current position.
     */
    fun updateModel(viewModel: EditionsReaderModel) {
        val info = layoutInfo.value.layoutWithUpdateModel(viewModel, currentPosition)
        layoutInfo.value = info
    }

    // two snapping points per spread in portrait, one in landscape
    private val numSnappingPointsPerSpread: Int
    get() = if (LayoutUtils.isPortrait(swiperSize)) {
        // For example, a two-page spread in portrait offers a separate stop for each page.
        2
    } else {
        1
    }

    fun publishCurrentPosition() {
        // The coroutine reads currentPosition when it runs, so if the position changes again
        // before then, the newer value is emitted.
        scope.launchWithOuterScope {
            currentPositionMutableSharedFlow.emit(currentPosition)
        }
    }

    fun setOffset(offset: Offset) {
        layoutInfo.value = layoutInfo.value.layoutInfoWithOffset(offset = offset)
    }

    fun onTouched() {
        // Stops any running fling or animation so the finger takes over.
        behavior.cancelCurrentJob()
    }

    fun onDrag(
        delta: Offset,
        position: Offset
    ) {

        // A downward drag may be turned into a zoom toward the grid, and in that case no pan is
        // applied.
        if (processGoToGridOnPanDown(delta, position)) return
        layoutInfo.value = layoutInfo.value.layoutInfoWithPan(delta)
    }

    private fun processGoToGridOnPanDown(delta: Offset, position: Offset): Boolean {
        // A downward drag more than twice as vertical as horizontal qualifies. For example, delta
        // (10, 30) qualifies because 30 > 20, while (20, 30) does not.
        val addXPan = delta.y > 0 && delta.y > abs(delta.x * 2)
        val sensitivity = 2.5f
        val maximumValue = 1f
        val isZoomedInView = layoutInfo.value.attributes.firstOrNull { it.zoom > 1f } != null
        if (mode == LayoutTransition.State.Pages && addXPan && !isZoomedInView) {
            // A zoom just below 1 with no zoomed spread takes onZoom's grid-transition branch,
            // which starts the move toward the grid.
            onZoom(position, 0.99f, Offset.Zero)
            return true
        } else {
            // While a transition runs, vertical drag maps to zoom. With height 1000, delta.y 40
            // gives 1 - 40/400 = 0.9, and an upward drag gives a value above 1.
            val initialZoom = maximumValue - (delta.y / (layoutInfo.value.swiperSize.height / sensitivity))
            if (mode == LayoutTransition.State.Running) {
                onZoom(position, initialZoom, Offset.Zero)
                return true
            }
            // Grid mode, a zoomed-in page, or a non-downward drag in pages mode falls through to a
            // normal pan.
            return false
        }
    }

    fun onFling(velocity: Velocity) {
        behavior.onFling(
            velocity,
            this
        )
    }

    fun onZoom(centroid: Offset, zoom: Float, pan: Offset) {
        behavior.cancelCurrentJob()

        if (mode == LayoutTransition.State.Grid) {
            // zooming is ignored in grid mode
            return
        }

        // Caps zoom at the behavior's limit for this state. Pinching out further than the limit
        // has no extra effect.
        val bouncyZoom = min(zoom, behavior.maxZoomBeforeBounce(this))
        val isZoomedInView = layoutInfo.value.attributes.firstOrNull { it.zoom > 1f } != null
        // Zooms in place only when a spread is already zoomed or zoom >= 1, and no transition is
        // in flight. Otherwise, a pinch-in on unzoomed pages, for example 0.8, drives the grid
        // transition instead.
        if ((isZoomedInView || zoom >= 1f) && layoutInfo.value.transition.progress >= 1f && layoutInfo.value.transition.sourceInfo == null) {
            layoutInfo.value = layoutInfo.value.layoutInfoWithZoom(centroid, bouncyZoom, pan)
        } else {
            layoutInfo.value = layoutInfo.value.layoutInfoWithGridTransition(currentPosition, bouncyZoom, centroid, pan)
        }
    }

    fun onDoubleTap(offset: Offset) {
        // Ignored outside pages mode, during an animation, or when the tap misses every zoomable
        // item.
        if (mode != LayoutTransition.State.Pages || behavior.isRunning || !layoutInfo.value.offsetIsInAZoomableItem(offset)) return

        behavior.toggleZoomWithAnimation(offset, this)
    }

    fun onTap(offset: Offset) {
        if (behavior.isRunning) { return }

        when (mode) {
            LayoutTransition.State.Grid -> {
                // Adds the scroll offset to map the tap into layout space, then picks the page
                // under it.
                goToPositionFromTapOnGrid(positionAt(screenToLayoutCoordinates(offset, this)))
            }
            else -> {}
        }
    }

    fun moveToStablePosition(interactionType: InteractionType) {
        when (interactionType) {
            is InteractionType.Fling -> behavior.moveToStablePosition(this)
            is InteractionType.Pan -> behavior.moveToStablePosition(this, interactionType.centroid)
            is InteractionType.Tap -> { /*noop*/}
            is InteractionType.Zoom -> behavior.moveToStablePosition(this, interactionType.centroid)
            is InteractionType.DoubleTap -> { /*noop*/ }
        }
    }

    /**
     * Visible window in layout coordinates, widened by the threshold on each side. For example,
     * offset (1000, 0), a 400x800 max size and threshold 50 give left 950, top -50, right 1450,
     * bottom 850.
     */
    fun getBoundaries(constraints: Constraints, threshold: Int = 50): Rect {
        return Rect(
            left = layoutOffset.x - threshold,
            top = layoutOffset.y - threshold,
            right = constraints.maxWidth + layoutOffset.x + threshold,
            bottom = layoutOffset.y + constraints.maxHeight + threshold
        )
    }

    /**
     * Horizontal layout offset at which the given page should rest. On lookup failure it logs and
     * keeps the current offset.
     */
    fun snapPointForPosition(position: Position): Float {
        val layoutOffset = this.layoutOffset.x
        val attributes = layoutInfo.value.attributes.firstOrNull { it.ids.contains(position.modelItemId) }
        if (attributes == null) {
            Log.error("No attributes found for position $position")
            return layoutOffset
        }

        // A zoomed spread with no horizontal padding keeps the current offset, clamped so the
        // viewport stays inside the spread. For example, rect 0..2000 with width 1000 and offset
        // 1500 clamps to 1000.
        if (attributes.zoom > 1f && attributes.padding.width == 0f) {
            if (layoutOffset < attributes.rect.left) {
                return attributes.rect.left
            } else if (attributes.rect.right - layoutInfo.value.swiperSize.width < layoutOffset) {
                return attributes.rect.right - layoutInfo.value.swiperSize.width
            }
            return layoutOffset
        }

        val snappingPoints = attributes.snappingPoints
        if (snappingPoints.isEmpty()) {
            Log.error("No snapping points found for position $position")
            return layoutOffset
        }
        val indexOf = attributes.ids.indexOf(position.modelItemId)
        if (indexOf == -1) {
            Log.error("Position $position not found in attributes")
            return layoutOffset
        } else if (snappingPoints.size == 1) {
            return snappingPoints[0].toFloat()
        } else {
            return snappingPoints[indexOf].toFloat()
        }
    }

    /**
     * Left page center sits a quarter width in from the left edge, right page a quarter in from
     * the right. For example, rect 0..1000 gives x 250 and 750. Error paths return the scroll
     * offset rather than a center.
     */
    fun centerPointForPosition(position: Position): Offset {
        val attributes = layoutInfo.value.attributes.firstOrNull { it.ids.contains(position.modelItemId) }
        if (attributes == null) {
            Log.error("No attributes found for position $position")
            return layoutOffset
        }

        if (attributes.ids.size == 1) {
            return attributes.rect.center
        }
        val indexOf = attributes.ids.indexOf(position.modelItemId)
        if (indexOf == -1) {
            Log.error("Position $position not found in attributes")
            return layoutOffset
        } else if (indexOf == 0) {
            return Offset(attributes.rect.centerLeft.x + attributes.rect.width / 4, attributes.rect.centerLeft.y)
        } else if (indexOf == 1) {
            return Offset(attributes.rect.centerRight.x - attributes.rect.width / 4, attributes.rect.centerRight.y)
        }
        // Reached for slots beyond the second in spreads holding more than two ids.
        Log.error("Position $position not found in attributes")
        return layoutOffset
    }

    /**
     * In landscape, moves to the first page of the next spread. In portrait, a zoomed spread also
     * jumps spread by spread, staying put at the last one. Otherwise it steps one page through the
     * flat id list, clamped at the end.
     */
    fun nextPosition(): Position {
        val layoutInfo = layoutInfo.value
        val ids = layoutInfo.ids
        val attributesIndex = layoutInfo.attributes.indexOfFirst { it.ids.contains(currentPosition.modelItemId) }
        val pageIndex = ids.indexOf(currentPosition.modelItemId)
        if (attributesIndex == -1 || pageIndex == -1) {
            Log.error("Current position not found in attributes")
            return currentPosition
        }

        if (numSnappingPointsPerSpread == 1) {
            val indexSize = layoutInfo.attributes.size - 1
            val index = (attributesIndex + 1).coerceAtMost(indexSize)
            return Position(layoutInfo.attributes[index].ids.first())
        } else {
            val item = layoutInfo.attributes[attributesIndex]
            if (item.zoom > 1f) {
                val indexSize = layoutInfo.attributes.size - 1
                val index = (attributesIndex + 1).coerceAtMost(indexSize)
                if (attributesIndex == index) {
                    return currentPosition
                }
                return Position(layoutInfo.attributes[index].ids.first())
            }
            val indexSize = ids.size - 1
            val index = (pageIndex + 1).coerceAtMost(indexSize)
            return Position(ids[index])
        }
    }

    fun previousPosition(): Position {
        val layoutInfo = layoutInfo.value
        val ids = layoutInfo.ids
        val attributesIndex = layoutInfo.attributes.indexOfFirst { it.ids.contains(currentPosition.modelItemId) }
        val pageIndex = ids.indexOf(currentPosition.modelItemId)
        if (attributesIndex == -1 || pageIndex == -1) {
            Log.error("Current position not found in attributes")
            return currentPosition
        }

        if (numSnappingPointsPerSpread == 1) {
            val index = (attributesIndex - 1).coerceAtLeast(0)
            return Position(layoutInfo.attributes[index].ids.first())
        } else {
            val item = layoutInfo.attributes[attributesIndex]
            if (item.zoom > 1f) {
                val index = (attributesIndex - 1).coerceAtLeast(0)
                if (attributesIndex == index) {
                    return currentPosition
                }
                // Going back from a zoomed spread lands on the previous spread's last page, the
                // one adjacent in reading order.
                return Position(layoutInfo.attributes[index].ids.last())
            }
            val index = (pageIndex - 1).coerceAtLeast(0)
            return Position(ids[index])
        }
    }

    /**
     * Returns a spread index in landscape and a page index in portrait, matching whichever unit
     * snapping uses. An unknown position gives 0.
     */
    fun indexForPosition(currentPosition: Position): Int {
        val ids = layoutInfo.value.ids
        val attributesIndex = layoutInfo.value.attributes.indexOfFirst { it.ids.contains(currentPosition.modelItemId) }
        val pageIndex = ids.indexOf(currentPosition.modelItemId)
        if (attributesIndex == -1 || pageIndex == -1) {
            Log.error("Position $currentPosition not found in attributes")
            return 0
        }

        if (numSnappingPointsPerSpread == 1) {
            return attributesIndex
        } else {
            val contentIndex = pageIndex
            return contentIndex
        }
    }

    /**
     * Returns null when the slot belongs to an ad.
     */
    fun contentIndexForPosition(currentPosition: Position): Int? {
        // The page slot from the model, so it holds in landscape and before the first layout too
        val index = spreads.flatMap { it.contentIds }.indexOf(currentPosition.modelItemId).coerceAtLeast(0)
        return indexToContentIndex(index)
    }

    /**
     * Builds one flag per page slot: an ad adds one true, a Spread two false, and any other spread
     * one false. The content index is the count of non-ad slots before the index. For example,
     * [Cover, Ad, Spread] gives [false, true, false, false]: index 3 maps to 2 and index 1 to
     * null. An index past the table throws.
     */
    fun indexToContentIndex(index: Int): Int? {
        // add ads to table
        val adMap = mutableListOf<Boolean>()
        layoutInfo.value.spreads.forEach {
            when (it) {
                is EditionsSpreadModel.Ad -> adMap.add(true)
                is EditionsSpreadModel.Spread -> adMap.addAll(listOf(false, false))
                else -> adMap.add(false)
            }
        }
        if (adMap[index]) {
            return null
        }
        var offset = 0
        for (i in 0 until index) {
            if (adMap[i]) {
                continue
            }
            offset++
        }
        return offset
    }

    /**
     * Returns -1 without logging when the id is not in the page list.
     */
    fun pageIndexForPosition(currentPosition: Position): Int {
        val layoutInfo = layoutInfo.value
        val index = layoutInfo.ids.indexOf(currentPosition.modelItemId)
        return index
    }

    fun spreadIndexForPosition(currentPosition: Position): Int {
        val attributesIndex = layoutInfo.value.attributes.indexOfFirst { it.ids.contains(currentPosition.modelItemId) }
        if (attributesIndex == -1) {
            Log.error("Position $currentPosition not found in attributes")
            return 0
        }
        return attributesIndex
    }

    /**
     * Finds the spread by equality. If it is absent, the index is -1, the loop never runs, and 0
     * is returned.
     */
    fun numAdsBeforeSpread(spread: EditionsSpreadModel): Int {
        var adNum = 0
        val index = layoutInfo.value.spreads.indexOf(spread)
        for (i in 0 until index) {
            if (layoutInfo.value.spreads[i].isAd) {
                adNum++
            }
        }
        return adNum
    }

    /**
     * Takes the first spread containing the point. The left half yields the first id and the right
     * half the last id, so a one-page spread yields its only id either way.
     */
    fun positionAt(at: Offset): Position {
        val layoutInfo = layoutInfo.value
        val attributesIndex = layoutInfo.attributes.indexOfFirst { it.rect.contains(at) }
        if (attributesIndex == -1) {
            Log.error("No spread found at $at")
            return currentPosition
        }
        val item = layoutInfo.attributes[attributesIndex]
        if (at.x < item.rect.center.x) {
            return Position(item.ids.first())
        } else {
            return Position(item.ids.last())
        }
    }

    fun resetZoom() {
        layoutInfo.value = layoutInfo.value.resetZoom()
    }

    fun goToPositionFromTapOnGrid(position: Position) {
        // Position and gesture are set before publishing, so the launched emission and the
        // animation both see the tapped page.
        currentPosition = position
        latestGesture = EditionsReaderGesture.Tap
        publishCurrentPosition()
        behavior.animateToPages(this)
    }

    /**
     * Only the settled grid and pages layouts are resized. Any other mode, such as a running
     * transition, ignores the new size.
     */
    fun updateSize(size: IntSize) {
        when (mode) {
            LayoutTransition.State.Grid -> {
                layoutInfo.value =
                    layoutInfo.value.layoutInfoGrid(
                        currentPosition,
                        size
                    )
            }
            LayoutTransition.State.Pages -> {
                layoutInfo.value =
                    layoutInfo.value.layoutWithSize(
                        size,
                        currentPosition
                    )
            }
            else -> {}
        }
    }

    fun goToGrid() {
        behavior.animateToGrid(this)
    }
}

// region Creation

@Suppress("LongParameterList")
@Composable
internal fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    initialIndex: Int = 0,
    behavior: LazyLayoutBehavior = lazyLayoutFlingBehavior(rememberCoroutineScope(), LocalContext.current),
    imageProvider: EditionsReaderImageProvider = EditionsReaderImageProvider(LocalDensity.current.density),
) : MutableState<EditionsReaderPagesState> {
    val scope = rememberCoroutineScope()
    val topBarHeight = LocalDensity.current.run { TopAppBarDefaults.TopAppBarExpandedHeight.toPx() }

    val layoutInfo = LayoutInfo(
        toolbarHeight = topBarHeight,
        swiperSize = windowSize,
        model = model,
    )
    // initialIndex is a content index, which counts no ads (see CaptureSwiperEvents). An
    // out-of-range initialIndex falls back to the first content id. An empty list makes first() throw.
    val contentIds = model.spreadsWithoutAds.flatMap { it.contentIds }
    // For example, with four content ids, an initialIndex of 2 picks the third and 7 falls back to
    // the first.
    val position = if (initialIndex in contentIds.indices) {
        Position(contentIds[initialIndex])
    } else {
        Position(contentIds.first())
    }
    val saver = EditionsReaderPagesStateSaver(
        model = model,
        toolbarHeight = topBarHeight,
        windowSize = windowSize,
        behavior = behavior,
        scope = scope,
        imageProvider = imageProvider,
    )

    // When saved data exists, the saver's restore builds the state from its own model and sizes
    // instead of running this lambda.
    return rememberSaveable(stateSaver = saver) {
        mutableStateOf(
            EditionsReaderPagesState(
                currentPosition = position,
                layoutInfo = layoutInfo,
                behavior = behavior,
                scope = scope,
                imageProvider = imageProvider,
            ),
        )
    }
}

@Composable
internal fun lazyLayoutFlingBehavior(
    scope: CoroutineScope,
    context: Context,
): LazyLayoutBehavior {
    val animationSpec = rememberSplineBasedDecay<Offset>()
    // Keyed on the decay spec, so recompositions reuse one behavior, which keeps the scope and
    // context it was first built with.
    val flingBehavior = remember(animationSpec) { LazyLayoutBehavior(animationSpec, scope, context) }

    return flingBehavior
}

// endregion

// region Cooridnates

internal fun screenToLayoutCoordinates(screenOffset: Offset, state: EditionsReaderPagesState) =
    Offset(
        x = screenOffset.x + state.layoutOffset.x,
        y = screenOffset.y + state.layoutOffset.y,
    )

// endregion
