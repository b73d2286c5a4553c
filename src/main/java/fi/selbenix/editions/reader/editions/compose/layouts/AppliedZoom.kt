/*
 * Zoom and top position that calculateAttributes applies only to the spread at index.
 */
package fi.selbenix.editions.reader.editions.compose.layouts

data class AppliedZoom(
    val index: Int,
    val zoom: Float,
    val yPosition: Float,
)
