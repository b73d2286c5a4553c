/*
 * Approximate zero and equality checks; the default tolerance, the square root of one ulp at 1.0,
 * is 2^-26, about 1.5e-8.
 */
package fi.selbenix.common.extensions

import kotlin.math.abs
import kotlin.math.sqrt

fun Double.isAlmostZero(tolerance: Double = sqrt(Math.ulp(1.0))): Boolean {
    // A zero or negative tolerance throws IllegalStateException.
    check(tolerance > 0)
    return abs(this) < tolerance
}

fun Double.almostEquals(other: Double): Boolean {
    return (this - other).isAlmostZero()
}

fun Float.isAlmostZero(tolerance: Double = sqrt(Math.ulp(1.0))): Boolean {
    check(tolerance > 0)
    return abs(this) < tolerance
}
