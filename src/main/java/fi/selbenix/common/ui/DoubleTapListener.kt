/*
 * Called with the touch event of a recognized double tap.
 */
package fi.selbenix.common.ui

import android.view.MotionEvent

fun interface DoubleTapListener {
    fun onDoubleTap(event: MotionEvent)
}
