/*
 * Draws the page's link rectangles over the page area and records the overlay's measured pixel
 * size in the shared LinksOverlayState. Link tap handling happens in LinksOverlayState.handleTap,
 * which uses that recorded size to map taps back to page coordinates.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page

@Composable
fun LinksOverlay(state: LinksOverlayState, showLinks: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates -> state.size = coordinates.size }) {
        if (showLinks) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // These factors map page units to overlay pixels. For example, a page 1000 wide
                // shown on a 500 px overlay gives 0.5, so a link at left 200 is drawn at x 100.
                val scaleWidth = state.size.width.toFloat() / state.page.size.width
                val scaleHeight = state.size.height.toFloat() / state.page.size.height
                // If the page has no links list, nothing is drawn.
                state.page.links?.forEach { link ->
                    val scaledTopLeft =
                        Offset(link.rect.left * scaleWidth, link.rect.top * scaleHeight)
                    val scaledSize =
                        Size(link.rect.width() * scaleWidth, link.rect.height() * scaleHeight)
                    // The alpha of 0x88 keeps the page visible under the highlight.
                    drawRect(color = Color(0x88FF0000),
                        topLeft = scaledTopLeft,
                        size = scaledSize)
                }
            }
        }
    }
}

/**
 * remember has no keys here, so page and onLinkClicked from later recompositions are not picked
 * up.
 */
@Composable
fun rememberLinksOverlayState(
    page: Page,
    onLinkClicked: (EditionsLink) -> Unit
): LinksOverlayState = remember { LinksOverlayState(page, onLinkClicked) }
