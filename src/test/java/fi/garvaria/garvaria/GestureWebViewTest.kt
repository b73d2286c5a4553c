/*
 * Tests two webview view managers the app registers with React Native. Each view is created
 * through its manager and put inside a Parent that records the last
 * requestDisallowInterceptTouchEvent call. Synthetic touches go straight to the inner webView.
 * Each event is stamped with the current uptime, so the shadow clock steps between moves set the
 * drag speed that decides whether the webview keeps or releases the gesture.
 */
package fi.garvaria.garvaria

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebViewWrapper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class GestureWebViewTest {
    /** A parent that records whether its child asked it not to intercept. */
    private class Parent(context: android.content.Context) : FrameLayout(context) {
        /**
         * Holds only the last value asked for, so each assertion sees the decision made at the
         * latest event.
         */
        var disallowed = false
        override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            disallowed = disallowIntercept
        }
    }

    private fun create(name: String): Pair<Parent, RNCWebViewWrapper> {
        val host = ApplicationProvider.getApplicationContext<MainApplication>().reactNativeHost
        @Suppress("UNCHECKED_CAST")
        val manager = host.viewManagers[name] as SimpleViewManager<RNCWebViewWrapper>
        val view = manager.createView(ThemedReactContext(host.reactApplicationContext, host.application))
        val parent = Parent(host.application)
        parent.addView(view)
        return parent to view
    }

    private fun RNCWebViewWrapper.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time both equal the current uptime, so the clock advances between
        // calls are the intervals between moves.
        webView.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun gestureWebviewKeepsSidewaysAndSlowVerticalDrags() {
        val (parent, view) = create("GestureWebview")
        view.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A 40 px sideways move with no time elapsed keeps the gesture in the webview.
        view.touch(MotionEvent.ACTION_MOVE, 140f, 105f)
        assertEquals(true, parent.disallowed)
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        view.touch(MotionEvent.ACTION_MOVE, 140f, 130f) // 25 px in 16 ms: slow
        assertEquals(true, parent.disallowed)
        ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        view.touch(MotionEvent.ACTION_MOVE, 140f, 230f) // 100 px in 10 ms: a fling
        assertEquals(false, parent.disallowed)
        view.touch(MotionEvent.ACTION_UP, 140f, 230f)
        // Lifting the finger after the fling leaves the parent free.
        assertEquals(false, parent.disallowed)
    }

    @Test
    fun horizontalGestureWebviewLetsVerticalDragsGo() {
        val (parent, view) = create("HorizontalGestureWebview")
        view.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        // 2 px sideways against 20 px down is a vertical drag, so the parent is left to take it.
        view.touch(MotionEvent.ACTION_MOVE, 102f, 120f)
        assertEquals(false, parent.disallowed)
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        // 38 px sideways against 5 px down is a sideways drag, so the webview keeps it.
        view.touch(MotionEvent.ACTION_MOVE, 140f, 125f)
        assertEquals(true, parent.disallowed)
        // Long clicks are turned off on this webview.
        assertEquals(false, view.webView.isLongClickable)
    }
}
