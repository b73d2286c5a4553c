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
    private val consumed = IntArray(2)
    private var lastY = 0

    init {
        isNestedScrollingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val y = event.rawY.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startNestedScroll(View.SCROLL_AXIS_VERTICAL)
            MotionEvent.ACTION_MOVE -> {
                val dy = lastY - y
                if (dispatchNestedPreScroll(0, dy, consumed, null) && consumed[1] == dy) {
                    lastY = y
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopNestedScroll()
        }
        lastY = y
        return super.onTouchEvent(event)
    }
}
