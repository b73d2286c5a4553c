/*
 * Turns the end of gestures into animated offset, zoom and layout changes on an
 * EditionsReaderPagesState, and the result depends on whether the state is in Pages, Grid or
 * Running mode. In Pages mode, onFling either starts a decay that pans zoomed content or only
 * records a swipe direction in the private fling field. moveToStablePosition later reads that
 * direction to pick the page to snap to. The snap, zoom, bounce and fling animations that replace
 * the active one run in currentJob, and each cancels the previous job before storing its own.
 * Pages/grid transition animations use currentGridTransitionJob instead, and isRunning reports
 * either job.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import fi.selbenix.common.Helpers
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.util.ZoomFactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow

/**
 * flingSpec drives both the zoomed-page panning and the grid scrolling decays; scope launches
 * every animation coroutine; context supplies the display density and zoom factor read by
 * defaultZoom.
 */
internal class LazyLayoutBehavior(
    internal val flingSpec: DecayAnimationSpec<Offset>,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /**
     * Set only by onFling in Pages mode and cleared by moveToStablePosition after a snap; it stays
     * None for slow or mostly vertical flings and is reset by grid flings.
     */
    private var fling: Fling = Fling.None
    internal var currentJob: Job? = null
    /**
     * Kept apart from currentJob so cancelCurrentJob does not stop a layout transition; each
     * transition sets it back to null when its animation completes.
     */
    internal var currentGridTransitionJob: Job? = null

    /**
     * A job that finished, was cancelled or was never started counts as not running.
     */
    val isRunning: Boolean
        get() = currentJob?.isActive == true || currentGridTransitionJob?.isActive == true

    /**
     * Does nothing beyond clearing the field when no job exists.
     */
    fun cancelCurrentJob() {
        currentJob?.cancel()
        currentJob = null
    }

    /**
     * Ends a drag with the given velocity; the decays start from the current layout offset with
     * the velocity negated, so the content keeps moving with the gesture.
     */
    fun onFling(velocity: Velocity, state: EditionsReaderPagesState) {
        when (state.mode) {
            LayoutTransition.State.Pages -> {
                cancelCurrentJob()

                // While the offset rests inside a zoomed page that needs no bounce, the fling
                // keeps panning that page instead of changing pages.
                if (offsetIsWithingStableZoomedContent(state)) {
                    // A near-zero velocity on both axes leaves the zoomed content where it is.
                    if (abs(velocity.y) < 0.1f && abs(velocity.x) < 0.1f) return
                    // The rect of the first attribute zoomed above 1 bounds the horizontal pan;
                    // without such an attribute nothing is animated.
                    val attributeRect =
                        state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1.0f }?.rect
                            ?: return
                    val width = state.layoutInfo.value.swiperSize.width
                    // The vertical part is handed to setOffset as the change since the last frame,
                    // while x is handed over as an absolute value; previousY holds the last
                    // decayed y for that difference.
                    var previousY = 0f
                    val animation =
                        AnimationState(
                            Offset.VectorConverter,
                            state.layoutOffset,
                            Offset(-velocity.x, -velocity.y),
                        )
                    currentJob =
                        scope.launch {
                            animation.animateDecay(flingSpec) {
                                // Inside the open range left < x < right - width, x is used as
                                // decayed; at or past an edge it is clamped in whole pixels.
                                // Example: left 0, right 3000, width 1000 allows x up to 2000, so
                                // a decayed x of 2300 is applied as 2000 while y keeps moving.
                                if (
                                    attributeRect.left < value.x &&
                                    attributeRect.right - width > value.x
                                ) {
                                    state.setOffset(Offset(value.x, value.y - previousY))
                                } else {
                                    // keep the horizontal offset within the zoomed content edges
                                    state.setOffset(
                                        Offset(
                                            Helpers.clamp(
                                                    value.x.toInt(),
                                                    attributeRect.left.toInt(),
                                                    (attributeRect.right - width).toInt(),
                                                )
                                                .toFloat(),
                                            (value.y - previousY),
                                        ))
                                }
                                previousY = value.y
                            }
                        }
                    // Skips swipe detection, so a zoomed pan never records a page fling.
                    return
                }

                // A swipe counts only when horizontal speed is strictly greater than vertical
                // speed.
                val horizontal = abs(velocity.x) > abs(velocity.y)

                // A positive x velocity above 1000 records Left, which moveToStablePosition turns
                // into a move to the previous position; the analytics gesture is recorded in the
                // same step.
                if (velocity.x > 1000f && horizontal) {
                    fling = Fling.Left
                    state.latestGesture = EditionsReaderGesture.LeftSwipe
                    return
                }

                // Mirror case: below -1000 records Right, which leads to the next position.
                if (velocity.x < -1000f && horizontal) {
                    fling = Fling.Right
                    state.latestGesture = EditionsReaderGesture.RightSwipe
                    return
                }

                // Slower or mostly vertical flings clear both values, so the following snap is
                // decided by the offset alone.
                state.latestGesture = EditionsReaderGesture.None
                fling = Fling.None
            }
            // Grid mode scrolls vertically only: the x velocity is dropped and any pending page
            // fling is cleared.
            LayoutTransition.State.Grid -> {
                cancelCurrentJob()
                fling = Fling.None
                if (abs(velocity.y) < 0.1f) return
                val animation =
                    AnimationState(Offset.VectorConverter, state.layoutOffset, Offset(0f, -velocity.y))
                currentJob =
                    scope.launch {
                        animation.animateDecay(flingSpec) {
                            // The top bound is the negated toolbar height and the bottom bound is
                            // maxOffset.y. The distance is how far y lies past either bound and is
                            // zero inside. Example: toolbarHeight 100 and y -160 clamp to -100,
                            // which gives 60.
                            val gridBottomOffset = -state.layoutInfo.value.toolbarHeight
                            val maxOffsetBottom = state.layoutInfo.value.maxOffset.y
                            val distanceToFarthestLimit =
                                abs(value.y - value.y.coerceIn(gridBottomOffset, maxOffsetBottom))
                            val bounceDistance = state.layoutInfo.value.maxGridBounceDistance
                            // The offset is applied unclamped, so the grid overscrolls during the
                            // decay.
                            state.setOffset(
                                Offset(
                                    value.x,
                                    value.y,
                                ))
                            // Once the overscroll reaches maxGridBounceDistance, the decay stops
                            // and the grid is animated back within its bounds.
                            if (distanceToFarthestLimit >= bounceDistance) {
                                cancelAnimation()
                                currentJob?.cancel()
                                moveToStablePosition(state)
                            }
                        }

                        // Settles the grid back within bounds if the decay ran out beyond one.
                        moveToStablePosition(state)
                    }
            }
            // Flings are ignored while a pages/grid transition is in progress.
            LayoutTransition.State.Running -> {}
        }
    }

    /**
     * Called when a gesture ends. fromCentroid is a screen point, converted to layout coordinates
     * where needed, around which zoom bounces are centred. Grid mode only bounces vertically, and
     * Running mode completes the transition.
     */
    fun moveToStablePosition(
        state: EditionsReaderPagesState,
        fromCentroid: Offset? = null,
    ) {
        when (state.mode) {
            LayoutTransition.State.Grid -> {
                verticalBounceIfNeeded(state)
                return
            }
            LayoutTransition.State.Pages -> {
                // we always want to show a stable page after flinging - however this can be either
                // a page or a zoomed page which is occupying the whole screen
                if (offsetIsWithingStableZoomedContent(state)) return

                // A zoom outside [1, maxZoom], or a zoomed rect that is not at its vertical rest
                // place, is animated back before any page snap is considered.
                if (needsToBounceFromZoom(state)) {
                    bounceBackToStablePositionFromZoomIfNeeded(state, fromCentroid)
                    return
                }

                cancelCurrentJob()
                // The position implied by the offset alone; comparing its index with the current
                // one tells whether the drag already crossed a page.
                val nextPosition = calculateNextPositionFromCurrentOffset(state)

                val currentIndex = state.indexForPosition(state.currentPosition)
                val newIndex = state.indexForPosition(nextPosition)

                // A Right fling ends on nextPosition unless the drag alone already landed on a
                // lower index, and in that case it stays put. Example: current index 4 and drag
                // index 3 keep index 4.
                if (fling == Fling.Right) {
                    state.currentPosition =
                        when {
                            newIndex > currentIndex -> state.nextPosition()
                            newIndex < currentIndex -> state.currentPosition
                            else -> state.nextPosition()
                        }
                    snapToCurrentIndexWithAnimation(state)
                    fling = Fling.None
                    return
                }

                // Mirror of the Right case: it moves to previousPosition unless the drag already
                // landed on a higher index.
                if (fling == Fling.Left) {
                    state.currentPosition =
                        when {
                            newIndex < currentIndex -> state.previousPosition()
                            newIndex > currentIndex -> state.currentPosition
                            else -> state.previousPosition()
                        }
                    snapToCurrentIndexWithAnimation(state)
                    fling = Fling.None
                    return
                }

                // Without a recorded fling, the offset-based result decides.
                state.currentPosition = nextPosition
                snapToCurrentIndexWithAnimation(state)
            }
            LayoutTransition.State.Running -> {
                finishGridTransition(state)
            }
        }
    }

    /**
     * Uses the first attribute whose zoom is not 1. Below 1 it animates back to 1; above maxZoom
     * it animates down to maxZoom; otherwise it re-applies the same zoom so
     * layoutInfoWithZoomStable can re-place the rect. The last two cases need a centroid, and
     * without one nothing happens.
     */
    private fun bounceBackToStablePositionFromZoomIfNeeded(
        state: EditionsReaderPagesState,
        centroid: Offset?,
    ) {
        state.layoutInfo.value.attributes.firstOrNull { it.zoom != 1f }?.let {
            when {
                it.zoom < 1f -> bounceZoomTo1(centroid, state)
                it.zoom > maxZoom(state) ->
                    if (centroid != null) bounceZoomToZoom(centroid, state, maxZoom(state))
                else -> if (centroid != null) bounceZoomToZoom(centroid, state, it.zoom)
            }
        }
    }

    /**
     * Looks up the zoom of the spread holding the current position; a missing spread index counts
     * as zoom 1, that is, not zoomed.
     */
    private fun currentPositionIsZoomed(state: EditionsReaderPagesState): Boolean {
        val spreadIndex = state.spreadIndexForPosition(state.currentPosition)
        return (state.layoutInfo.value.attributes.getOrNull(spreadIndex)?.zoom ?: 1f) != 1f
    }

    /**
     * True when the horizontal offset lies strictly inside (left, right - width) of the first rect
     * zoomed within (1, maxZoom] and that rect is at its vertical rest place. A rect shorter than
     * the screen must be exactly centred, with top equal to floor((screenHeight - height) / 2);
     * for example, screen 2000 and height 1501 require top 249. A taller rect must cover the
     * screen, with screenHeight - height <= top <= 0.
     */
    private fun offsetIsWithingStableZoomedContent(state: EditionsReaderPagesState): Boolean {
        if (state.layoutInfo.value.attributes.isEmpty()) return false
        val width = state.layoutInfo.value.swiperSize.width
        val offsetX = state.layoutOffset.x
        val staticImagePictureRect =
            state.layoutInfo.value.attributes
                .firstOrNull { it.zoom > 1f && it.zoom <= maxZoom(state) }
                ?.rect ?: return false
        val withinWidthBoundary =
            staticImagePictureRect.left < offsetX &&
                staticImagePictureRect.right - width > offsetX
        val heightIsSmallerThanScreenSize =
            staticImagePictureRect.height < state.layoutInfo.value.swiperSize.height
        val withinHeightBoundary =
            if (heightIsSmallerThanScreenSize) {
                staticImagePictureRect.top ==
                    floor(
                            (state.layoutInfo.value.swiperSize.height -
                                staticImagePictureRect.height) / 2f
                        )
                        .toFloat()
            } else {
                staticImagePictureRect.top <= 0f &&
                    staticImagePictureRect.top >=
                        state.layoutInfo.value.swiperSize.height - staticImagePictureRect.height
            }
        return withinWidthBoundary && withinHeightBoundary
    }

    /**
     * Uses the same vertical rest test as offsetIsWithingStableZoomedContent but ignores the
     * horizontal offset, so a page panned sideways does not trigger a zoom bounce.
     */
    private fun needsToBounceFromZoom(state: EditionsReaderPagesState): Boolean {
        if (zoomIsBelowMinZoom(state) || zoomIsAboveMaxZoom(state)) return true
        state.layoutInfo.value.attributes
            .firstOrNull { it.zoom > 1f && it.zoom <= maxZoom(state) }
            ?.let { attributes ->
                val heightIsSmallerThanScreenSize =
                    attributes.rect.height < state.layoutInfo.value.swiperSize.height
                return if (heightIsSmallerThanScreenSize) {
                    attributes.rect.top !=
                        floor(
                                (state.layoutInfo.value.swiperSize.height - attributes.rect.height) /
                                    2f
                            )
                            .toFloat()
                } else {
                    !(attributes.rect.top <= 0f &&
                        attributes.rect.top >=
                            state.layoutInfo.value.swiperSize.height - attributes.rect.height)
                } || zoomIsBelowMinZoom(state) || zoomIsAboveMaxZoom(state)
            }
        return false
    }

    private fun zoomIsBelowMinZoom(state: EditionsReaderPagesState): Boolean {
        return state.layoutInfo.value.attributes.any { it.zoom < 1f }
    }

    /**
     * Checked against maxZoom, which is computed from the attributes still at zoom 1.
     */
    private fun zoomIsAboveMaxZoom(state: EditionsReaderPagesState): Boolean {
        return state.layoutInfo.value.attributes.any { it.zoom > maxZoom(state) }
    }

    /**
     * Stays on the current position unless the offset is at least 20% of the swiper width away
     * from its snap point; beyond that it moves one step in the direction of the sign. Example:
     * width 1000 gives a 200 threshold; with snap 3000, offset 3250 picks nextPosition and offset
     * 2850 stays.
     */
    private fun calculateNextPositionFromCurrentOffset(
        state: EditionsReaderPagesState
    ): Position {

        val currentLayoutOffset = state.layoutOffset.x
        val currentSnapPoint = state.snapPointForPosition(state.currentPosition)
        val changedPagePadding = state.layoutInfo.value.swiperSize.width * 0.2f
        val hasMovedLessThanChangePagePadding =
            abs(currentSnapPoint - currentLayoutOffset) < changedPagePadding

        if (hasMovedLessThanChangePagePadding) {
            return state.currentPosition
        } else {
            val nextPosition: Position =
                if (currentSnapPoint - currentLayoutOffset > 0) {
                    state.previousPosition()
                } else {
                    state.nextPosition()
                }
            return nextPosition
        }
    }

    /**
     * Animates only x toward the snap point with a damping ratio of 1, so it does not overshoot,
     * and keeps the current y on each frame. After arrival it drops zoom if the new current spread
     * is unzoomed, then publishes the position.
     */
    private fun snapToCurrentIndexWithAnimation(state: EditionsReaderPagesState) {
        val newOffset = state.snapPointForPosition(state.currentPosition)
        cancelCurrentJob()
        val animation =
            AnimationState(Float.VectorConverter, initialValue = state.layoutOffset.x)
        currentJob =
            scope.launchWithOuterScope {
                animation.animateTo(
                    newOffset,
                    animationSpec = spring(dampingRatio = 1f, stiffness = 1500f),
                ) {
                    state.setOffset(Offset(value, state.layoutOffset.y))
                }
                resetZoomIfNeeded(state)
                state.publishCurrentPosition()
            }
    }

    /**
     * Jumps to the snap point without animation and acts only in Pages mode.
     */
    fun restoreCurrentItemPosition(state: EditionsReaderPagesState) {
        when (state.mode) {
            LayoutTransition.State.Pages -> {
                state.setOffset(Offset(state.snapPointForPosition(state.currentPosition), state.layoutOffset.y))
                resetZoomIfNeeded(state)
            }
            LayoutTransition.State.Running,
            LayoutTransition.State.Grid -> {}
        }
    }

    /**
     * Leaves zoom untouched while the current spread is zoomed, so resetting never undoes the page
     * being read.
     */
    internal fun resetZoomIfNeeded(state: EditionsReaderPagesState) {
        if (!currentPositionIsZoomed(state)) {
            state.resetZoom()
        }
    }

    /**
     * Zooms out to 1 when any attribute is zoomed above 1, otherwise zooms in to defaultZoom
     * around the given screen point.
     */
    fun toggleZoomWithAnimation(position: Offset, state: EditionsReaderPagesState) {
        state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f }?.let {
            return resetZoomTo1WithAnimation(position, state)
        }
        zoomInToDefaultZoomLevelWithAnimation(position, state)
    }

    private fun zoomInToDefaultZoomLevelWithAnimation(
        centroid: Offset,
        state: EditionsReaderPagesState,
    ) {
        val zoomLevel = defaultZoom(state)
        val finalLayoutInfo = state.layoutInfo.value.layoutInfoWithZoomStable(centroid, zoomLevel)
        animateZoom(state.layoutInfo.value, finalLayoutInfo, state)
    }

    /**
     * If resetZoom returns null, nothing changes; otherwise the position under the point becomes
     * current before the zoom-out animation starts.
     */
    private fun resetZoomTo1WithAnimation(centroid: Offset, state: EditionsReaderPagesState) {
        val position = screenToLayoutCoordinates(centroid, state)
        val finalLayoutInfo = state.layoutInfo.value.resetZoom(position) ?: return
        state.currentPosition = state.positionAt(position)

        animateZoom(state.layoutInfo.value, finalLayoutInfo, state)
    }

    /**
     * Falls back to the centre of the current position when there is no centroid, and also when
     * resetting around the point returns null.
     */
    private fun bounceZoomTo1(centroid: Offset?, state: EditionsReaderPagesState) {
        val centerOfCurrentPosition = state.centerPointForPosition(state.currentPosition)
        val position =
            when {
                centroid != null -> screenToLayoutCoordinates(centroid, state)
                else -> centerOfCurrentPosition
            }
        val finalLayoutInfo =
            state.layoutInfo.value.resetZoom(position)
                ?: state.layoutInfo.value.resetZoom(centerOfCurrentPosition) ?: return
        state.currentPosition = state.positionAt(position)
        animateZoom(state.layoutInfo.value, finalLayoutInfo, state)
    }

    private fun bounceZoomToZoom(
        centroid: Offset,
        state: EditionsReaderPagesState,
        zoom: Float,
    ) {
        val finalLayoutInfo = state.layoutInfo.value.layoutInfoWithZoomStable(centroid, zoom)
        animateZoom(state.layoutInfo.value, finalLayoutInfo, state)
    }

    /**
     * Interpolates from the captured start layout to the final one over 300 ms by a step from 0 to
     * 1. Each frame overwrites state.layoutInfo, and the exact final layout is written once the
     * animation ends so no interpolated values remain.
     */
    private fun animateZoom(
        layoutInfo: LayoutInfo,
        finalLayoutInfo: LayoutInfo,
        state: EditionsReaderPagesState,
    ) {
        cancelCurrentJob()
        val animationSpec = tween<Float>(300)
        val animation = AnimationState(Float.VectorConverter, 0f)
        currentJob =
            scope.launch {
                animation.animateTo(1f, animationSpec) {
                    state.layoutInfo.value =
                        interpolateLayoutInfo(
                            initialLayoutInfo = layoutInfo,
                            finalLayoutInfo = finalLayoutInfo,
                            step = value,
                        )
                }
                state.layoutInfo.value = finalLayoutInfo
                state.publishCurrentPosition()
            }
    }

    /**
     * The factor is (originalPageSize.width / 72) / (pageSize.width / densityDpi), times
     * zoomFactor when positive and 1 otherwise. The page width scaled by it is divided by the
     * unzoomed rect width, halved for multi-item spreads, and the result is never below
     * maxZoomFactor. Example: 720, 480 and 480 dpi give factor 10; width 4800 over a 1200 rect
     * gives 4. With no unzoomed attribute it returns 4.
     */
    private fun defaultZoom(state: EditionsReaderPagesState): Float {
        val zoomFactor = ZoomFactor.zoomFactor(context)
        val displayDensityDpi = context.resources.displayMetrics.densityDpi.toFloat()
        val currentAttributes =
            state.layoutInfo.value.attributes.firstOrNull { it.zoom == 1f } ?: return 4f
        val currentAttributesRect =
            if (currentAttributes.numItems == 1) {
                currentAttributes.rect.size
            } else {
                Size(currentAttributes.rect.size.width / 2, currentAttributes.rect.size.height)
            }

        return maxOf(
            state.layoutInfo.value.maxZoomFactor,
            defaultZoomScale(
                    state.layoutInfo.value.pageSize,
                    state.layoutInfo.value.originalPageSize.width.toFloat() /
                        72f /
                        (state.layoutInfo.value.pageSize.width.toFloat() / displayDensityDpi) *
                        (zoomFactor.takeIf { it > 0f } ?: 1f),
                )
                .width / currentAttributesRect.width,
        )
    }

    // Scales both dimensions of the page size by the given factor.
    private fun defaultZoomScale(pageSize: IntSize, zoomFactor: Float) =
        IntSize(
            (pageSize.width * zoomFactor).toInt(),
            (pageSize.height * zoomFactor).toInt(),
        )

    /**
     * 32000 divided by the longest side of the largest rect still at zoom 1, never below 1; for
     * example, a 2000 by 1600 rect gives 16. It returns 4 when every attribute is zoomed.
     */
    private fun maxZoom(state: EditionsReaderPagesState): Float {
        val attributes =
            state.layoutInfo.value.attributes
                .filter { it.zoom == 1f }
                .maxByOrNull { max(it.rect.width, it.rect.height) }
                ?: return 4f
        return max(
            32000f / max(attributes.rect.width, attributes.rect.height),
            1f,
        )
    }

    /**
     * Same formula but taken over all attributes, zoomed or not, so the limit follows the rect as
     * it grows while zooming.
     */
    fun maxZoomBeforeBounce(state: EditionsReaderPagesState): Float {
        val attributes =
            state.layoutInfo.value.attributes.maxByOrNull {
                max(it.rect.width, it.rect.height)
            } ?: return 4f // default value if no attributes are found
        return max(
            32000f / max(attributes.rect.width, attributes.rect.height),
            1f,
        )
    }

    /**
     * Duration is 250 + 250 * f² ms, where f is the overscroll divided by maxGridBounceDistance,
     * clamped to [0, 1]; for example, 50 past a bound with distance 100 gives 312 ms. x stays at
     * its value from the start of the bounce.
     */
    fun verticalBounceIfNeeded(state: EditionsReaderPagesState) {
        val originalOffset = state.layoutOffset
        val gridBottomOffset = -state.layoutInfo.value.toolbarHeight
        val maxOffsetBottom = state.layoutInfo.value.maxOffset.y
        val distanceToFarthestLimit =
            abs(originalOffset.y - originalOffset.y.coerceIn(gridBottomOffset, maxOffsetBottom))
        val bounceFactor =
            (distanceToFarthestLimit / state.layoutInfo.value.maxGridBounceDistance).coerceIn(0f, 1f)

        // animate in 250ms plus a progression of time according to the bounce amount
        val animationDuration = (250f + 250f * bounceFactor * bounceFactor).toInt()

        // Within bounds nothing is cancelled or started, so any running job continues.
        if (originalOffset.y < gridBottomOffset || originalOffset.y > maxOffsetBottom) {
            cancelCurrentJob()
            val targetY = originalOffset.y.coerceIn(gridBottomOffset, maxOffsetBottom)
            val animation =
                AnimationState(Float.VectorConverter, initialValue = originalOffset.y)
            currentJob =
                scope.launch {
                    animation.animateTo(
                        targetY,
                        animationSpec = tween(durationMillis = animationDuration),
                    ) {
                        state.setOffset(Offset(originalOffset.x, value))
                    }
                }
        }
    }

    /**
     * Left leads to the previous position and Right to the next one in moveToStablePosition.
     */
    enum class Fling {
        Left,
        Right,
        None,
    }

    private fun finishGridTransition(state: EditionsReaderPagesState) {
        // a transition started from pages finishes in pages above 0.75 progress, otherwise in grid
        val transition = state.layoutInfo.value.transition
        // Transitions whose source is not Pages are left where they stopped.
        when {
            transition.progress <= 0.75 &&
                transition.sourceInfo?.transition?.state == LayoutTransition.State.Pages ->
                animateTransitionToGrid(state)
            transition.progress > 0.75 &&
                transition.sourceInfo?.transition?.state == LayoutTransition.State.Pages ->
                animateTransitionToPages(state)
        }
    }

    /**
     * Cancels both jobs and animates to a grid built around the current position. Duration grows
     * with progress to the fourth power, from 250 ms up to maxDuration; for example, progress 0.5
     * with 1000 gives 296 ms.
     */
    private fun animateTransitionToGrid(
        state: EditionsReaderPagesState,
        maxDuration: Int = 1000,
    ) {
        cancelCurrentJob()
        currentGridTransitionJob?.cancel()

        val progress = state.layoutInfo.value.transition.progress
        val currentLayoutInfo = state.layoutInfo.value
        val finalLayoutInfo = state.layoutInfo.value.layoutInfoGrid(state.currentPosition)

        val animation = AnimationState(Float.VectorConverter, 0f)
        val animationDuration = (250f + (maxDuration - 250f) * progress.pow(4)).toInt()

        currentGridTransitionJob =
            scope.launch {
                animation.animateTo(1f, tween(durationMillis = animationDuration)) {
                    state.layoutInfo.value =
                        interpolateLayoutInfo(
                            initialLayoutInfo = currentLayoutInfo,
                            finalLayoutInfo = finalLayoutInfo,
                            step = value,
                            isGridTransition = true,
                        )
                }
                state.layoutInfo.value = finalLayoutInfo
                currentGridTransitionJob = null
            }
    }

    /**
     * The start layout is re-sorted by z-index for the current position before interpolating.
     * Duration is (1 - progress) * maxDuration; for example, progress 0.8 with 2000 gives 400 ms,
     * and progress 1 gives 0 ms.
     */
    private fun animateTransitionToPages(
        state: EditionsReaderPagesState,
        maxDuration: Int = 2000,
    ) {
        cancelCurrentJob()
        currentGridTransitionJob?.cancel()

        val progress = state.layoutInfo.value.transition.progress
        val currentLayoutInfo =
            state.layoutInfo.value.copy(
                attributes =
                    state.layoutInfo.value.sortZIndex(
                        state.currentPosition,
                        state.layoutInfo.value.attributes,
                    )
            )
        val finalLayoutInfo = state.layoutInfo.value.stableLayoutInfo(state.currentPosition)
        val animation = AnimationState(Float.VectorConverter, 0f)
        val animationDuration = ((1f - progress) * maxDuration).toInt()
        currentGridTransitionJob =
            scope.launch {
                animation.animateTo(1f, tween(durationMillis = animationDuration)) {
                    state.layoutInfo.value =
                        interpolateLayoutInfo(
                            initialLayoutInfo = currentLayoutInfo,
                            finalLayoutInfo = finalLayoutInfo,
                            step = value,
                            isGridTransition = true,
                        )
                }
                state.layoutInfo.value = finalLayoutInfo
                currentGridTransitionJob = null
            }
    }

    /**
     * Public entry points use a 500 ms maximum instead of the longer defaults used when finishing
     * a gesture-driven transition.
     */
    fun animateToGrid(state: EditionsReaderPagesState) = animateTransitionToGrid(state, 500)

    fun animateToPages(state: EditionsReaderPagesState) = animateTransitionToPages(state, 500)
}
