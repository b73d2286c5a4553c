/*
 * Portrait means width at most height, so a square swiper counts as portrait.
 */
package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.unit.IntSize

object LayoutUtils {
    fun isPortrait(swiperSize: IntSize): Boolean =
        swiperSize.width <= swiperSize.height
}
