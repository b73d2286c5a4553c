package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.util.UUID

/**
 * Attributes specifying how an [ItemComposable] should be layed out in the current page.
 */
internal data class ItemLayoutAttributes(
    /** The index of this item within the whole list of items */
    val index: Int,

    /** The rectangle in pixels where the item will be displayed. */
    val rect: Rect,

    /** The content padding around the item, in dp */
    val padding: Padding,

    /** A list of pixel offsets to snapping points within the item in order from left to right */
    val snappingPoints: List<Float>,

    /** The item IDs, in the intended swipe direction order */
    val ids: List<UUID>,

    /** The Z-index of the item relative to other items */
    val zIndex: Float = 0F,

    /** Zoom factor of the item */
    val zoom: Float = 1f,

    /** Usually, an item occupies a cell in a grid layout. In some cases, for example in inactive
     * double spreads in reflow comics, the item is allowed to overlap with surrounding items. In
     * that case this boolean should be set to true. */
    val skipFromGridLayout: Boolean = false
) {

    /**
     * Counts the entries in ids, so it can differ from one when the item holds several IDs.
     */
    val numItems: Int get() = ids.size

    /**
     * Prints only index, rect and padding; the snapping points, ids, zIndex, zoom and
     * skipFromGridLayout are left out.
     */
    override fun toString(): String =
        "ItemLayoutAttributes(index=$index, rect=$rect, padding=$padding)"

    /** Move this item to the specified offset. This keeps the item dimensions intact. */
    fun moveTo(offset: Offset): ItemLayoutAttributes = copy(
        rect = Rect(offset.x, offset.y, offset.x + rect.width, offset.y + rect.height),
    )
}
