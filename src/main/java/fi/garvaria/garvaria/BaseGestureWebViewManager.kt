/*
 * Supplies a React Native WebView manager whose views ask their parent views not to take over
 * touch gestures while the finger moves in a configured direction. Subclasses supply the exported
 * view name and a GestureInterceptionConfig. createViewInstance wraps a GestureWebView built from
 * that config, and addEventEmitters installs a plain client subclass. Each GestureWebView keeps
 * its own touch state: it is reset on every ACTION_DOWN, updated on each ACTION_MOVE and cleared
 * on ACTION_UP or ACTION_CANCEL.
 */
package fi.garvaria.garvaria

import android.os.SystemClock
import android.view.MotionEvent
import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebView
import com.reactnativecommunity.webview.RNCWebViewClient
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewWrapper
import kotlin.math.abs

abstract class BaseGestureWebViewManager : RNCWebViewManager() {
    protected abstract val interceptionConfig: GestureInterceptionConfig
    protected abstract val reactClass: String

    protected class GestureWebViewClient : RNCWebViewClient() {}

    /**
     * Both flags come from the manager's config; when both are false, intercepted stays false and
     * the parent is never blocked.
     */
    protected class GestureWebView(context: ThemedReactContext, private val interceptHorizontal: Boolean, private val interceptVertical: Boolean) : RNCWebView(context) {
        private var lastX = 0f
        private var lastY = 0f
        private var deltaX = 0f
        private var deltaY = 0f
        private var velocityY = 0f
        private var lastTouchTime: Long = 0
        private var intercepted = false

        init {
            // Setting a listener turns long-clicking back on, so it must be disabled after the
            // listener is set; the listener also consumes any long click that still arrives.
            setOnLongClickListener { true }
            isLongClickable = false
            isHapticFeedbackEnabled = false
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            val x = ev.x
            val y = ev.y
            val ts = SystemClock.uptimeMillis()
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    deltaX = 0f
                    deltaY = 0f
                    lastX = x
                    lastY = y
                    lastTouchTime = ts
                    velocityY = 0f
                    intercepted = false
                }
                MotionEvent.ACTION_MOVE -> {
                    deltaX = abs(x - lastX)
                    deltaY = abs(y - lastY)
                    val touchDuration = ts - lastTouchTime
                    if (touchDuration > 0) {
                        // Speed is in pixels per millisecond between consecutive moves; for
                        // example, 30 px in 10 ms gives 3, which is over the 2f limit below and so
                        // counts as fast. When two events share a timestamp, the previous speed is
                        // kept.
                        velocityY = abs(y - lastY) / touchDuration
                    }
                    lastX = x
                    lastY = y
                    lastTouchTime = ts
                    val isHorizontalSwipe = deltaX > deltaY
                    val isSlowVerticalScroll = velocityY <= 2f

                    // deltaX and deltaY measure the step since the last event, not the distance
                    // from the down point, so the decision is made again on every move.
                    intercepted = (interceptHorizontal && isHorizontalSwipe) || (interceptVertical && isSlowVerticalScroll)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> intercepted = false
            }
            // This runs for every event, so the false set on up or cancel releases the parent
            // again; the WebView still handles the event itself.
            requestDisallowInterceptTouchEvent(intercepted)
            return super.onTouchEvent(ev)
        }
    }

    override fun getName() = reactClass

    override fun createViewInstance(context: ThemedReactContext) = RNCWebViewWrapper(context, GestureWebView(context, interceptionConfig.horizontal, interceptionConfig.vertical))

    override fun addEventEmitters(reactContext: ThemedReactContext, view: RNCWebViewWrapper) {
        view.webView.webViewClient = GestureWebViewClient()
    }
}
