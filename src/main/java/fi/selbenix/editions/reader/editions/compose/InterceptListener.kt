package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Decides who handles a touch on an ad spread. The ad keeps the touch until it moves more than half
 * the paging slop; a vertical move stays with the ad (VERTICAL_HANDLED), a horizontal one goes to
 * the swiper (UNHANDLED). Until then the swiper waits (PENDING).
 */
internal class InterceptListener(context: Context, private val touchConnection: TouchConnection?) {
    private val touchSlop = ViewConfiguration.get(context).scaledPagingTouchSlop
    private var initialTouch: PointF? = null

    /** True while the parent should be kept from intercepting the touch. */
    fun shouldDisallowTouchIntercept(event: MotionEvent): Boolean {
        if (event.pointerCount > 1) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialTouch = PointF(event.x, event.y)
                touchConnection?.type = TouchConnection.Type.PENDING
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val start = initialTouch ?: return touchConnection?.type == TouchConnection.Type.VERTICAL_HANDLED
                val dx = abs(event.x - start.x)
                val dy = abs(event.y - start.y)
                if (dx <= touchSlop / 2 && dy <= touchSlop / 2) return true
                initialTouch = null
                touchConnection?.type = if (dy > dx) TouchConnection.Type.VERTICAL_HANDLED else TouchConnection.Type.UNHANDLED
                return dy > dx
            }
            else -> {
                initialTouch = null
                touchConnection?.type = TouchConnection.Type.NONE
                return false
            }
        }
    }
}
