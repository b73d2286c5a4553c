package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope

@Composable
public fun TapDetection(onTapped: (Offset) -> Unit) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // The Unit key means this block is started once and keeps the onTapped given
                    // then.
                    detectTapWithoutConsume { onTapped(it) }
                },
    )
}

/**
 * Reports the down position of each press that lifts without being consumed, and consumes
 * nothing itself, so that gestures such as zooming or dragging still receive the events.
 */
public suspend fun PointerInputScope.detectTapWithoutConsume(tap: (Offset) -> Unit) {
    coroutineScope {
        awaitEachGesture {
            // A down already consumed by another handler is ignored, so taps are not reported for
            // touches a child has claimed.
            val down = awaitFirstDown(requireUnconsumed = true)
            // Fires on the up; a drag or pinch consumed by the swiper cancels it.
            if (waitForUpOrCancellation() != null) tap(down.position)
        }
    }
}
