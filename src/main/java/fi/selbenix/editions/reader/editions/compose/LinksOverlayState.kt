/*
 * Turns a tap in overlay pixels into page coordinates and reports the first link containing it.
 * The size used for this is written by LinksOverlay during layout.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page

class LinksOverlayState(
    val page: Page,
    val onLinkClicked: (EditionsLink) -> Unit
) {
    var size = IntSize.Zero

    fun handleTap(tapPos: Offset) {
        // Before the first layout the size is zero, so taps are ignored rather than dividing by
        // zero.
        if (size.width == 0 || size.height == 0) {
            return
        }

        // This is the inverse of the drawing scale: on a 500 px overlay of a 1000-wide page, a tap
        // at x 100 becomes x 200.
        val scaleWidth = page.size.width.toFloat() / size.width
        val scaleHeight = page.size.height.toFloat() / size.height
        val scaledTapPos = Offset(tapPos.x * scaleWidth, tapPos.y * scaleHeight)

        // Where links overlap, the earliest in the list wins. If no link matches, no callback is
        // made.
        page.links?.firstOrNull {
            it.rect.contains(scaledTapPos.x, scaledTapPos.y)
        }?.let {
            onLinkClicked(it)
        }
    }
}
