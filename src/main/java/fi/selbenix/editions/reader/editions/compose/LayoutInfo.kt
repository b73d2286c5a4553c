/*
 * Holds one snapshot of the reader's layout: per-item attributes (rects, padding, zoom, snapping
 * points), the swiper size, a scroll offset in Compose state and the current transition. Each
 * gesture or resize operation recalculates attributes through calculateAttributes or
 * calculateGridAttributes and returns a new instance through copy, so callers swap in the returned
 * value instead of mutating this one. Offsets are in content coordinates: a screen point plus
 * offsetState gives the content position. Behaviour branches on transition.state. Pages scrolls
 * horizontally and moves a zoomed item vertically, Grid scrolls vertically with a bounce, and
 * Running ignores pans and offsets.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.layouts.AppliedZoom
import fi.selbenix.editions.reader.editions.compose.layouts.calculateAttributes
import fi.selbenix.editions.reader.editions.compose.layouts.calculateGridAttributes
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min

/**
 * When attributes is not passed, the page layout is computed from swiperSize, spacing and model.
 * columnCount is not a parameter of copy, so it carries over unchanged through every copy.
 */
internal class LayoutInfo(
    offset: Offset = Offset.Zero,
    val swiperSize: IntSize,
    val toolbarHeight: Float,
    val spacing: Int = 16,
    private val model: EditionsReaderModel,
    val attributes: List<ItemLayoutAttributes> = calculateAttributes(
        swiperSize = swiperSize,
        spacing = spacing,
        model = model,
    ),
    val transition: LayoutTransition = LayoutTransition(),
    val columnCount: Int = 2,
) {
    /**
     * Read from the model on each access, so it follows whichever model this instance was built
     * with.
     */
    val spreads: List<EditionsSpreadModel>
        get() = model.spreads

    /**
     * Computed once from the attributes given at construction, in attribute order.
     */
    val ids: List<UUID> = attributes.flatMap { it.ids }

    /**
     * The only mutable part of the instance. copy seeds a new state object with the current value,
     * so each returned LayoutInfo has its own independent offsetState.
     */
    val offsetState: MutableState<Offset> = mutableStateOf(offset)
    /**
     * Recomputed on each read from the last attribute, which this code treats as the one reaching
     * farthest right and down.
     */
    private val contentSize: IntSize
        get() = contentSize(attributes)

    val maxOffset: Offset
        get() = maxOffset(contentSize)

    /**
     * Taken from the model at construction, so a copy with a new model picks up that model's
     * sizes.
     */
    val pageSize: IntSize = model.pageSize
    val originalPageSize: IntSize = model.originalPageSize
    val maxZoomFactor: Float = model.edition.maxZoomFactor
    /**
     * Overscroll distance at which a grid pan stops moving. For example, a swiper 1000 px tall
     * gives 200 px.
     */
    val maxGridBounceDistance: Float = swiperSize.height * 0.2f

    /**
     * Uses the last item's rect edge plus its padding, truncated to Int. For example, right 2040.6
     * plus padding 16 gives width 2056, and an empty list gives zero size.
     */
    private fun contentSize(attributes: List<ItemLayoutAttributes>): IntSize {
        if (attributes.isEmpty()) return IntSize.Zero
        
        val last = attributes.last()
        return IntSize(
            (last.rect.right + last.padding.right).toInt(),
            (last.rect.bottom + last.padding.bottom).toInt()
        )
    }

    /**
     * Each axis is the scrollable overflow, clamped at 0 when the content fits. y adds spacing to
     * leave room below the last row. For example, content 3000x800 in a 1080x1920 swiper with
     * spacing 16 gives (1920, 0). layoutInfoGrid passes a different size to measure a new layout.
     */
    private fun maxOffset(contentSize: IntSize, swiperSize: IntSize = this.swiperSize): Offset {
        return Offset(
            x = (contentSize.width.toFloat() - swiperSize.width.toFloat()).coerceAtLeast(0f),
            y = (contentSize.height.toFloat() + spacing - swiperSize.height.toFloat()).coerceAtLeast(0f),
        )
    }

    /**
     * Returns false only when the item under the point maps to a spread that is not zoomable. A
     * point outside every item, or ids with no matching spread, yield true.
     */
    fun offsetIsInAZoomableItem(offset: Offset): Boolean {
        // translate from Compose coordinates to positions in the content
        val origin = Offset(x = offset.x + offsetState.value.x, y = offset.y + offsetState.value.y)

        // Only the first attribute whose rect contains the point is checked.
        val attributes = this.attributes.find { it.rect.contains(origin) }
                ?: return true

        // return@forEach skips an id without a spread, while return false ends the whole function.
        attributes.ids.forEach { id ->
            val spread = spreads.find { it.contentIds.contains(id) } ?: return@forEach

            if (!spread.isZoomable) {
                return false
            }
        }

        return true
    }

    /**
     * Recalculates the layout for a new swiper size. When the current item is the zoomed one, its
     * zoom, layer index and top are kept, and the horizontal position inside the item is
     * preserved. Otherwise the layout is rebuilt unzoomed and snapped to the current item.
     */
    fun layoutWithSize(size: IntSize, currentItem: Position): LayoutInfo {
        // Only the first zoomed item is considered.
        this.attributes.find { it.zoom > 1 }?.let {
            if (it.ids.contains(currentItem.modelItemId)) {
                val layerIndex = this.attributes.indexOf(it)
                val zoom = AppliedZoom(layerIndex, it.zoom, it.rect.top)
                val attributes = calculateAttributes(size, spacing, model, zoom)
                val newSnap = offsetForItem(attributes, currentItem)
                val distanceToAdd = offsetForItem(this.attributes, currentItem)
                // Keeps the distance the user had scrolled past the old snap point. For example,
                // old snap 2000 with offset 2300 gives -300, so a new snap of 1800 becomes 2100. y
                // comes from offsetForItem, which keeps the current y.
                val adjustedSnap = Offset(
                    x = newSnap.x - (distanceToAdd.x - offsetState.value.x),
                    y = newSnap.y,
                )

                return this.copy(
                    offset = adjustedSnap,
                    swiperSize = size,
                    attributes = attributes,
                )
            }
        }

        // Reached when nothing is zoomed or the zoomed item is not the current one, so any zoom is
        // dropped.
        val attributes = calculateAttributes(
            swiperSize = size,
            spacing = spacing,
            model
        )

        return this.copy(
            offset = offsetForItem(attributes, currentItem),
            swiperSize = size,
            attributes = attributes,
        )
    }

    /**
     * Pages rebuilds the layout and snaps to the current item. Grid rebuilds grid attributes but
     * keeps the offset. Running returns this unchanged, so the new model is not applied during a
     * transition.
     */
    fun layoutWithUpdateModel(model: EditionsReaderModel, currentItem: Position): LayoutInfo {
        return when (transition.state) {
            LayoutTransition.State.Pages -> {
                val attributes = calculateAttributes(
                    swiperSize = swiperSize,
                    spacing = spacing,
                    model,
                )
                this.copy(
                    model = model,
                    attributes = attributes,
                    offset = offsetForItem(attributes, currentItem),
                )
            }

            LayoutTransition.State.Grid -> {
                val attributes = calculateGridAttributes(columnCount, swiperSize, model)
                this.copy(
                    model = model,
                    attributes = attributes,
                )
            }

            LayoutTransition.State.Running -> {
                //nothing to do
                this
            }
        }
    }

    /**
     * x comes from the item's snapping points and y stays at the current offset. With two snapping
     * points, the current id's position in ids selects the point. For example, ids [A, B] with
     * points [1000, 1540] and current item B gives x 1540. When no attribute holds the id, the
     * current offset is returned.
     */
    private fun offsetForItem(attributes: List<ItemLayoutAttributes>, currentItem: Position): Offset {
        val offset = attributes
            .firstOrNull { it.ids.contains(currentItem.modelItemId) }
            ?.let {
                when (it.snappingPoints.size) {
                    2 -> Offset(
                        x = it.snappingPoints[it.ids.indexOf(currentItem.modelItemId)].toFloat(),
                        y = offsetState.value.y,
                    )
                    else -> Offset(
                        x = it.snappingPoints[0].toFloat(),
                        y = offsetState.value.y,
                    )
                }
            }
            ?: offsetState.value

        return offset
    }

    /**
     * Same selection as offsetForItem, but y is reset to 0 for a freshly laid-out page view.
     */
    private fun stableOffsetForItem(attributes: List<ItemLayoutAttributes>, currentItem: Position): Offset {
        return attributes
            .firstOrNull { it.ids.contains(currentItem.modelItemId) }
            ?.let {
                when (it.snappingPoints.size) {
                    2 -> Offset(x = it.snappingPoints[it.ids.indexOf(currentItem.modelItemId)].toFloat(), y = 0f)
                    else -> Offset(x = it.snappingPoints[0].toFloat(), y = 0f)
                }
            }
            ?: offsetState.value
    }

    /**
     * In Pages, the delta is subtracted so a finger moving right scrolls left, and x is clamped to
     * [0, maxOffset.x]. Vertical movement of a zoomed item moves that item's rect rather than
     * offsetState.y.
     */
    fun layoutInfoWithPan(delta: Offset): LayoutInfo {
        return when (transition.state) {
            LayoutTransition.State.Pages -> {
                val offsetX = (offsetState.value.x - delta.x).coerceIn(0f, maxOffset.x)

                val attributes = this.attributes.find { it.zoom > 1 }
                if (attributes == null) {
                    // Not zoomed -- just return with the appropriate offset
                    return this.copy(offset = Offset(offsetX, offsetState.value.y))
                } else {
                    // Zoomed spread -- check if it's smaller or larger than the screen space, and scroll accordingly
                    val attributeHeight = attributes.rect.height
                    return if (attributeHeight <= swiperSize.height) {
                        // This attribute is smaller than the screen, don't allow it to be scrolled
                        this.copy(offset = Offset(offsetX, offsetState.value.y))
                    } else {
                        // The top stays within [swiper height - item height, 0]. For example, a
                        // 1920 px screen and a 3000 px item allow tops from -1080 to 0, so neither
                        // item edge comes inside the screen.
                        val newTop = (attributes.rect.top + delta.y).coerceIn(swiperSize.height - attributeHeight, 0f)
                        val updatedAttributes = attributes.moveTo(offset = Offset(attributes.rect.left, newTop))
                        // indexOf replaces the first element equal to the found attribute.
                        val mutableAttributes = this.attributes.toMutableList().apply { this[this.indexOf(attributes)] = updatedAttributes }

                        this.copy(offset = Offset(offsetX, offsetState.value.y), attributes = mutableAttributes)
                    }
                }
            }
            // The grid offset may go up to toolbarHeight above 0 and down to maxOffset.y.
            LayoutTransition.State.Grid -> {
                //we first calculate the clamped version
                val y = offsetState.value.y - (delta.y)
                val yClamped = y.coerceIn(-toolbarHeight, maxOffset.y)

                //we now calculate the distance of the real value to the clamped
                val yDistance = abs(y - yClamped)

                //we now adapt the delta based on this distance, so that the grid bounces back
                val adaptedY = offsetState.value.y - (delta.y * (1 - (yDistance / maxGridBounceDistance)).coerceAtLeast(0f))

                this.copy(
                    offset = Offset(
                        x = offsetState.value.x,
                        y = adaptedY
                    ),
                )
            }

            // Pans are ignored while a transition runs.
            LayoutTransition.State.Running -> {
                return this
            }
        }
    }

    /**
     * Sets an offset directly instead of adding a delta. In Pages, x is clamped and offsetState.y
     * is kept. offset.y instead moves a zoomed item relative to its current top. In Grid, y is
     * taken as given, unclamped. In Running, the offset is ignored.
     */
    fun layoutInfoWithOffset(offset: Offset): LayoutInfo {
        return when (transition.state) {
            LayoutTransition.State.Pages -> {
                val offsetX = offset.x.coerceIn(0f, maxOffset.x)
                val index = this.attributes.indexOfFirst { it.zoom > 1 }
                if (index == -1) {
                    return this.copy(offset = Offset(offsetX, offsetState.value.y))
                }

                // Zoomed spread -- check if it's smaller or larger than the screen space, and scroll accordingly
                val existing = this.attributes[index]
                // An item shorter than the screen is centred vertically. For example, a 1200 px
                // item on a 1920 px screen gets top 360. The top is floored to whole pixels.
                val newTop = if (swiperSize.height > existing.rect.height) {
                    (swiperSize.height - existing.rect.height) / 2
                } else {
                    (existing.rect.top + (-offset.y)).coerceIn(swiperSize.height - existing.rect.height, 0f)
                }.floor()
                val attributes = existing.moveTo(offset = Offset(existing.rect.left, newTop))

                val mutableAttributes = this.attributes.toMutableList()
                mutableAttributes[index] = attributes

                this.copy(
                    offset = Offset(offsetX, offsetState.value.y),
                    attributes = mutableAttributes
                )
            }
            LayoutTransition.State.Grid -> {
                this.copy(
                    offset = Offset(
                        x = offsetState.value.x,
                        y = offset.y,
                    ),
                )
            }

            LayoutTransition.State.Running -> {
                this
            }
        }
    }

    /**
     * @param centroid in screen coordinates
     */
    fun layoutInfoWithZoom(centroid: Offset, zoom: Float, pan: Offset): LayoutInfo {
        // translate from Compose coordinates to positions in the content
        val origin = Offset(x = centroid.x + offsetState.value.x, y = centroid.y + offsetState.value.y)
        // A pinch whose centroid is over no item leaves the layout unchanged.
        val existingIndex = this.attributes.indexOfFirst { it.rect.contains(origin) }

        if (existingIndex == -1) {
            return this
        }

        val existing = this.attributes[existingIndex]
        // A relative offset is one we can use to compare with `centroid`.
        val topLeft = Offset(x = origin.x - existing.rect.left, y = origin.y - existing.rect.top)

        val relativePoint = Offset(x = topLeft.x * zoom, y = topLeft.y * zoom)
        // Scaling by zoom moves that point by topLeft × (zoom - 1). For example, (200, 300) at
        // zoom 1.5 moves by (100, 150). Raising the top by delta.y and adding delta.x to the
        // scroll keeps the point under the fingers.
        val delta = Offset(x = relativePoint.x - topLeft.x, y = relativePoint.y - topLeft.y)
        // zoom is the incremental gesture factor, so it multiplies the item's accumulated zoom.
        val newZoom = existing.zoom * zoom
        // pan.y shifts the item's top, while pan.x is subtracted from the horizontal scroll below.
        val top = (existing.rect.top - delta.y + pan.y).floor()
        val unscrolledZooms = AppliedZoom(existingIndex, newZoom, top)

        val attributes = calculateAttributes(swiperSize, spacing, model, unscrolledZooms)

        // Fix any difference in padding
        val oldPaddingLeft = attributes[existingIndex].padding.left
        val newOffsetX = if (oldPaddingLeft > 0) {
            // We want the most leftward part of the scroll offset to stay constant
            val unrolledLeft = existing.padding.left
            val paddingDiff = unrolledLeft - oldPaddingLeft
            offsetState.value.x + (delta.x - paddingDiff) - pan.x
        } else {
            offsetState.value.x + delta.x - pan.x
        }
        val offset = Offset(newOffsetX, offsetState.value.y)

        return this.copy(offset = offset, attributes = attributes)
    }

    /**
     * Zooms to an absolute target zoom rather than an incremental factor. It also moves the
     * gesture point toward the screen centre, keeps the item's vertical edges within the screen
     * and its horizontal scroll within the item.
     */
    fun layoutInfoWithZoomStable(centroid: Offset, zoom: Float): LayoutInfo {
        val origin = Offset(x = centroid.x + offsetState.value.x, y = centroid.y + offsetState.value.y)
        val existingIndex = this.attributes.indexOfFirst { it.rect.contains(origin) }
        if (existingIndex == -1) {
            return this
        }

        val existing = this.attributes[existingIndex]

        // The ratio to the current zoom. For example, an item at zoom 2 with a target of 3 scales
        // by 1.5.
        val renderedZoomDelta = zoom / existing.zoom

        // A relative offset is one we can use to compare with `centroid`.
        val topLeft = Offset(x = origin.x - existing.rect.left, y = origin.y - existing.rect.top)

        val screenCenter = Offset(x = swiperSize.width.toFloat() / 2.0f, y = swiperSize.height.toFloat() / 2.0f)
        val relativePoint = Offset(x = topLeft.x * renderedZoomDelta, y = topLeft.y * renderedZoomDelta)
        val screenCenterAbsolute = Offset(x = screenCenter.x + offsetState.value.x, y = screenCenter.y + offsetState.value.y)
        val delta = Offset(x = relativePoint.x - topLeft.x, y = relativePoint.y - topLeft.y)
        // The distance from the gesture point to the screen centre, in content coordinates. Adding
        // it to the top and subtracting it from x brings the zoomed point to the centre.
        val centralizeDelta = Offset(x = screenCenterAbsolute.x - origin.x, y = screenCenterAbsolute.y - origin.y)
        val resultHeight = existing.rect.height * renderedZoomDelta

        // An item shorter than the screen is centred vertically. Otherwise its top is clamped so
        // it covers the screen from top to bottom.
        val finalTop = if (resultHeight < swiperSize.height) {
            (swiperSize.height - resultHeight) / 2.0f
        } else {
            val minTop = (swiperSize.height - resultHeight).coerceAtMost(0f)
            val maxTop = 0f
            (existing.rect.top - delta.y + centralizeDelta.y).coerceIn(minTop, maxTop)
        }
        val top = finalTop.floor()

        val unscrolledZooms = AppliedZoom(existingIndex, zoom, top)
        val attributes: List<ItemLayoutAttributes> = calculateAttributes(swiperSize, spacing, model, unscrolledZooms)

        // Fix any difference in padding
        val currentAttributes = attributes[existingIndex]
        val oldPaddingLeft = currentAttributes.padding.left

        val paddingDiff = existing.padding.left - oldPaddingLeft
        // An item no wider than the screen snaps to its first snapping point, or keeps the current
        // x if it has none. A wider item has x limited to [left, right - screen width], so the
        // viewport stays inside the item.
        val newOffsetX = if (currentAttributes.rect.width <= swiperSize.width) {
            // If we have snapping points, those should be the only valid offsets
            currentAttributes.snappingPoints.firstOrNull()?.toFloat() ?: offsetState.value.x
        } else {
            // We want the most leftward part of the scroll offset to stay constant
            val newX = offsetState.value.x + (delta.x - paddingDiff) - centralizeDelta.x
            // Constraint the horizontal movement to the limits of the width of the current item
            newX.coerceIn(currentAttributes.rect.left, currentAttributes.rect.right - swiperSize.width)
        }

        val offset = Offset(newOffsetX, offsetState.value.y)

        return this.copy(offset = offset, attributes = attributes)
    }

    /**
     * at is compared with rects without adding offsetState, so it must already be in content
     * coordinates. The result is null when no item contains it.
     */
    fun resetZoom(at: Offset): LayoutInfo? {
        val index = this.attributes.indexOfFirst { it.rect.contains(at) }
        if (index == -1) {
            return null
        }
        val existing = this.attributes[index]
        // Picks the second snapping point when the tapped item has two and the tap is in its right
        // half. For example, left 1000 and width 1080 put the midpoint at 1540, so x 1700 gives 1.
        val zoomLevel = if (existing.snappingPoints.size == 2 && !(at.x < existing.rect.left + (existing.rect.width / 2))) {
            1
        } else {
            0
        }

        val attributes = calculateAttributes(swiperSize, spacing, model)
        val newExisting = attributes[index]
        // The choice is made on the old zoomed item and applied to the item at the same index in
        // the unzoomed layout.
        val offsetX = when (newExisting.snappingPoints.size) {
            2 -> newExisting.snappingPoints[zoomLevel].toFloat()
            else -> newExisting.snappingPoints[0].toFloat()
        }
        val offset = Offset(offsetX, offsetState.value.y)

        return this.copy(offset = offset, attributes = attributes)
    }

    /**
     * Removes every zoom while keeping the viewport on the same content. It does this by
     * subtracting how much each item to the left of the scroll position shrank.
     */
    fun resetZoom(): LayoutInfo {
        val scrollPosition = offsetState.value.x
        val attributes = calculateAttributes(swiperSize, spacing, model)

        // For example, one item on the left whose width plus padding drops from 2160 to 1080
        // shifts the offset back by 1080.
        val distanceToScroll = this.attributes
            .mapIndexed { index, oldAttributes -> index to oldAttributes }
            .filter { (_, it) -> it.rect.left < scrollPosition } // Only calculate the offsets of those that are to the left of the scroll
            .fold(0f) { sum, (index, oldAttributes) ->
                sum + (oldAttributes.rect.width + oldAttributes.padding.width - (attributes[index].rect.width + attributes[index].padding.width))
            }
        val offset = offsetState.value.copy(x = offsetState.value.x - distanceToScroll)

        // Built with the constructor, not copy, so transition and columnCount fall back to their
        // constructor defaults.
        return LayoutInfo(offset, swiperSize, toolbarHeight, spacing, model, attributes)
    }

    private fun Float.floor(): Float {
        return floor(this)
    }

    /**
     * Returns the unzoomed page layout at y 0 with a finished Pages transition. The item holding
     * the position is brought to the top z-order.
     */
    fun stableLayoutInfo(position: Position): LayoutInfo {
        val attributes = calculateAttributes(swiperSize, spacing, model)
        val index = attributes.indexOfFirst { it.ids.contains(position.modelItemId) }
        val sortedAttributes = sortZIndex(index, attributes)

        return copy(
            offset = stableOffsetForItem(sortedAttributes, position),
            attributes = sortedAttributes,
            transition = LayoutTransition(progress = 1f, state = LayoutTransition.State.Pages),
        )
    }

    /**
     * The vertical offset places the current item's centre in the middle of the area below the
     * toolbar. For example, a centre of 1500 with height 2000 and toolbar 200 gives 1500 - 900 -
     * 200 = 400. A missing item uses centre 0.
     */
    fun layoutInfoGrid(currentItem: Position, size: IntSize = swiperSize) : LayoutInfo{
        val attributes = calculateGridAttributes(columnCount, size, model)

        val spreadAttributes = attributes.firstOrNull { it.ids.contains(currentItem.modelItemId) }
        val spreadVerticalCenter = spreadAttributes?.rect?.center?.y ?: 0f

        val initialOffset = Offset(
            x = 0f,
            y = (spreadVerticalCenter - (size.height.toFloat() - toolbarHeight) / 2f - toolbarHeight)
                .coerceIn(-toolbarHeight, maxOffset(contentSize(attributes), size).y)
        )
        val index = attributes.indexOfFirst { it.ids.contains(currentItem.modelItemId) }
        val sortedAttributes = sortZIndex(index, attributes)

        return copy(
            offset = initialOffset,
            swiperSize = size,
            attributes = sortedAttributes,
            transition = LayoutTransition(progress = 0f, state = LayoutTransition.State.Grid, sourceInfo = this),
        )
    }

    /**
     * @param centroid the centroid of gesture to get zooming origin in stitched content coordinates
     * @param zoom the gesture zoom factor, scaling the transition progress
     * @param pan the pan added to the resulting offset
     */
    fun layoutInfoWithGridTransition(
        currentItem: Position,
        zoom: Float,
        centroid: Offset,
        pan: Offset,
    ): LayoutInfo {
        // The grid target starts at offset 0, then is shifted by spreadCenter - centroid. The
        // current spread's centre then sits at the gesture centroid on screen.
        val destinationAttributes = calculateGridAttributes(columnCount, swiperSize, model)

        //initial grid layout without any offset
        val transitionInitial = copy(
            offset = Offset(0f, 0f),
            swiperSize = swiperSize,
            attributes = destinationAttributes,
            transition = LayoutTransition(progress = 1f, state = LayoutTransition.State.Running, sourceInfo = this),
        )

        val spreadAttributes = destinationAttributes.firstOrNull { it.ids.contains(currentItem.modelItemId) }
        val spreadCenterX = spreadAttributes?.rect?.center?.x ?: 0f
        val spreadCenterY = spreadAttributes?.rect?.center?.y ?: 0f
        val spreadCenter = Offset(spreadCenterX, spreadCenterY)

        //new position with spread vertical center in screen appended
        val transitionCenter = transitionInitial.copy(
            offset = transitionInitial.offsetState.value - centroid + spreadCenter,
        )

        // Interpolating from a stored source keeps repeated gesture updates from compounding on an
        // already interpolated layout.
        val startingLayoutInfo = transition.sourceInfo ?: this

        //we adjust the progress
        val progress = min(1f, transition.progress * zoom)
        val transition = interpolateLayoutInfo(startingLayoutInfo, transitionCenter, 1f - progress, ::cubicEaseOutInterpolation)

        //we add the pan effect to the result
        val offset = transition.offsetState.value + pan

        val index = transition.attributes.indexOfFirst { it.ids.contains(currentItem.modelItemId) }
        val attributes = sortZIndex(index, transition.attributes)

        return transition.copy(
            offset = offset,
            attributes = attributes,
            transition = LayoutTransition(
                progress = progress,
                state = LayoutTransition.State.Running,
                sourceInfo = startingLayoutInfo
            ),
        )
    }

    /**
     * @param topPosition the top position so it will be the one to have a higher z-index and
     *               therefore, appear above any other content
     */
    fun sortZIndex(topPosition: Position, attributes: List<ItemLayoutAttributes>): List<ItemLayoutAttributes> {
        // A missing position gives -1, which the index overload treats as out of range.
        val topIndex: Int = attributes.indexOfFirst { it.ids.contains(topPosition.modelItemId) }
        return sortZIndex(topIndex, attributes)
    }

    /**
     * Each item's zIndex becomes minus its row distance from the top row, so the top row gets 0 and
     * every other row a negative value. Items with skipFromGridLayout are left out of the row
     * count. For example, with 2 columns and topIndex 5 after one skipped item, topRow is (5 - 1)
     * / 2 = 2.
     */
    fun sortZIndex(topIndex: Int, attributes: List<ItemLayoutAttributes>, columnCount: Int = this.columnCount): List<ItemLayoutAttributes> {
        // An out-of-range index, including -1 from a failed lookup, returns copies with their
        // zIndex unchanged.
        if (topIndex < 0 || topIndex >= attributes.size) {
            return attributes.map { it.copy(index = it.index) }
        }

        var skipped = attributes.subList(0, topIndex).count { it.skipFromGridLayout }
        val topRow = (topIndex - skipped) / columnCount

        // we change the zIndex value so compose will sort contents starting from the bottom
        var k = 0
        // k counts skipped items up to and including the current one. For example, with 2 columns,
        // topRow 2 and k 1, index 3 is row 1 and gets zIndex -1.
        return attributes.mapIndexed { index, it ->
            if (it.skipFromGridLayout) {
                k++
            }
            val currentRow = (index - k) / columnCount
            it.copy(zIndex = -abs(topRow - currentRow).toFloat())
        }
    }

    /**
     * The offset argument seeds a fresh offset state, and columnCount is always carried over from
     * this instance.
     */
    fun copy(
        offset: Offset = offsetState.value,
        swiperSize: IntSize = this.swiperSize,
        toolbarHeight: Float = this.toolbarHeight,
        spacing: Int = this.spacing,
        model: EditionsReaderModel = this.model,
        attributes: List<ItemLayoutAttributes> = this.attributes,
        transition: LayoutTransition = this.transition,
    ): LayoutInfo {
        return LayoutInfo(
            offset = offset,
            swiperSize = swiperSize,
            toolbarHeight = toolbarHeight,
            spacing = spacing,
            model = model,
            attributes = attributes,
            transition = transition,
            columnCount = columnCount,
        )
    }
}
