package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.unit.IntSize
import kotlin.math.min

/** Space around an item; the layout calculators give whole pixels, interpolation gives fractions. */
data class Padding(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    constructor(left: Int, top: Int, right: Int, bottom: Int) :
        this(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    /** The horizontal padding, left and right together. */
    val width: Float get() = left + right

    companion object {
        val zero = Padding(0f, 0f, 0f, 0f)
    }
}

/** The largest size with the aspect ratio of size that fits in bounds, e.g. 650x1000 in 1080x1920 gives 1080x1661. */
fun fitIn(size: IntSize, bounds: IntSize): IntSize {
    val scale = min(bounds.width / size.width.toFloat(), bounds.height / size.height.toFloat())
    return IntSize((size.width * scale).toInt(), (size.height * scale).toInt())
}
