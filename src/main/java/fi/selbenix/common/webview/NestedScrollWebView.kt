/*
 * Sends each vertical drag to the nested-scrolling parent before the WebView handles it. The
 * fragment counts how far the parent has moved things since the finger went down and shifts every
 * later event by that amount, so the page sees a steady finger position. A down event resets the
 * count and starts a nested scroll, and an up or cancel event stops it.
 */
package fi.selbenix.common.webview

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * A WebView inside a nested-scrolling parent (e.g. a CoordinatorLayout): each vertical drag step is offered to
 * the parent first; what the parent leaves moves the page.
 */
open class NestedScrollWebView(context: Context) : WebView(context) {
    /**
     * Filled by dispatchNestedPreScroll; index 1 holds the vertical pixels the parent consumed.
     */
    private val consumed = IntArray(2)
    private var lastY = 0
    private var nestedOffsetY = 0

    init {
        isNestedScrollingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Raw screen coordinates, so the view moving with its parent does not alter dy.
        val y = event.rawY.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                nestedOffsetY = 0
                startNestedScroll(View.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_MOVE -> {
                // Finger moving up from 500 to 480 gives dy 20, the amount offered to the parent.
                val dy = lastY - y
                if (dispatchNestedPreScroll(0, dy, consumed, null)) {
                    nestedOffsetY += consumed[1]
                    // The parent took the whole step, so the WebView never sees this event.
                    if (consumed[1] == dy) {
                        lastY = y
                        return true
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopNestedScroll()
        }
        lastY = y
        val shifted = MotionEvent.obtain(event)
        shifted.offsetLocation(0f, nestedOffsetY.toFloat())
        val handled = super.onTouchEvent(shifted)
        shifted.recycle()
        return handled
    }
}
