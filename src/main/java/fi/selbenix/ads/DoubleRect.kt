package fi.selbenix.ads

/**
 * A rectangle in fractions of the image rectangle, (0, 0, 1, 1) being the whole of it.
 */
data class DoubleRect(val x: Double, val y: Double, val width: Double, val height: Double) {
    companion object {
        fun full() = DoubleRect(0.0, 0.0, 1.0, 1.0)
    }
}
