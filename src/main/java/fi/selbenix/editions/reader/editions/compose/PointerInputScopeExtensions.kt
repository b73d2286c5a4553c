/*
 * Turns each touch sequence into pan, zoom, fling, tap or double-tap callbacks. Tap bookkeeping,
 * skipFling and isZooming live outside awaitEachGesture, so they carry across gestures and a tap
 * can be paired with the previous one, while the per-gesture totals start over on every touch.
 * Accumulated motion is compared with the touch slop, and once it is crossed every event goes to
 * pan or zoom and feeds the velocity tracker. On release or cancel the code reports any fling,
 * then classifies taps, calls onInteractionFinished and clears the flags.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs

/**
 * Detects pan, zoom, fling, tap and double tap gestures.
 *
 * Fling velocity is reported to [onFling]. Whether the gesture is handled here depends on the
 * state of [touchConnection]. [onTap] is triggered after the double tap timeout unless a second
 * tap arrives before it.
 */
suspend fun PointerInputScope.detectZoomGesturesAndFling(
    touchConnection: TouchConnection,
    config: DetectZoomGesturesAndFlingConfig = DetectZoomGesturesAndFlingConfig(),
    onZoom: (centroid: Offset, pan: Offset, zoom: Float, rotation: Float) -> Unit,
    onFling: (Velocity) -> Unit,
    onPan: (Offset, Offset) -> Unit,
    onTap: (Offset) -> Unit,
    onDoubleTap: (Offset) -> Unit,
    onTouched: () -> Unit,
    onInteractionFinished: (InteractionType) -> Unit
) = coroutineScope {
    // Pending delayed single tap. Movement, zoom, fling or a second tap cancels it.
    var tapJob: Job? = null
    var tapCount = 0
    var tapPosition = Offset.Zero
    // Uptime of the last down counted as a tap, compared with the next tap's down.
    var lastTapTime = 0L
    var skipFling = false
    // Stays true once a zoom event fires, so later one-finger moves in the same gesture still go
    // to onZoom.
    var isZooming = false
    awaitEachGesture {
        // With double tap disabled the window is 0, so only downs with equal uptime pair up, and
        // onTap fires after no delay.
        var doubleTapTimeout = if (config.disableDoubleTap()) 0L else 250L
        var totalRotation = 0f
        var totalZoom = 1f
        var totalPan = Offset.Zero
        val touchSlop = viewConfiguration.touchSlop
        var lockedToPanZoom = false
        // Latches true once motion passes the slop. It is separate from canceled below, which
        // means the gesture was taken elsewhere.
        var cancelled = false
        var interaction: InteractionType? = null
        val velocityTracker = VelocityTracker()
        // requireUnconsumed is false, so a down already consumed by a child still starts a gesture
        // here.
        val down = awaitFirstDown(requireUnconsumed = false)
        onTouched()
        while (true) {
            val event = awaitPointerEvent()
            // VERTICAL_HANDLED ends the gesture at once. NONE ends it once anyone has consumed a
            // change. UNHANDLED and PENDING keep processing.
            val canceled = when (touchConnection.type) {
                TouchConnection.Type.VERTICAL_HANDLED -> true
                TouchConnection.Type.UNHANDLED, TouchConnection.Type.PENDING -> false
                TouchConnection.Type.NONE -> event.changes.any { it.isConsumed }
            }
            if (!canceled) {
                val zoomChange = event.calculateZoom()
                var rotationChange = event.calculateRotation()
                val panChange = event.calculatePan()
                // While PENDING, totals do not grow, so the slop cannot be crossed, but a gesture
                // already past the slop still dispatches.
                if (!cancelled && touchConnection.type != TouchConnection.Type.PENDING) {
                    totalZoom *= zoomChange
                    totalRotation += rotationChange
                    totalPan += panChange

                    val centroidSize = event.calculateCentroidSize(false)
                    // Example: totalZoom 1.1 with centroid size 100 gives 10 px of zoom motion.
                    val zoomMotion = abs(1 - totalZoom) * centroidSize
                    // Turns degrees into arc length at the centroid distance, e.g. 10° at 90 px
                    // gives about 15.7 px.
                    val rotationMotion = abs(totalRotation * PI.toFloat() * centroidSize / 180f)
                    val panMotion = totalPan.getDistance()

                    if (zoomMotion > touchSlop || rotationMotion > touchSlop || panMotion > touchSlop) {
                        // Fixed when the slop is crossed: with panZoomLock and little rotation,
                        // rotation is zeroed for the rest of the gesture.
                        lockedToPanZoom = config.panZoomLock && rotationMotion < touchSlop
                        cancelled = true
                    }
                }

                if (cancelled) {
                    val centroid = event.calculateCentroid(false)
                    if (lockedToPanZoom) rotationChange = 0f
                    // Pure pan needs no zoom yet in this gesture, zero rotation, zoom exactly 1
                    // and some pan, which is the usual one-finger case.
                    if (!isZooming
                        && rotationChange == 0f
                        && zoomChange == 1f &&
                        panChange != Offset.Zero) {
                        interaction = InteractionType.Pan(centroid)
                        onPan(panChange, centroid)

                        tapJob?.cancel()
                        tapCount = 0
                    } else if (rotationChange != 0f || zoomChange != 1f || panChange != Offset.Zero) {
                        interaction = InteractionType.Zoom(centroid)
                        onZoom(centroid, panChange, zoomChange, rotationChange)
                        isZooming = true
                        skipFling = true
                        tapJob?.cancel()
                        tapCount = 0
                    }

                    // Consuming moved changes keeps other detectors from acting on them. Velocity
                    // is sampled only after the slop.
                    for (change in event.changes) {
                        if (change.positionChanged()) {
                            change.consume()
                            velocityTracker.addPosition(change.uptimeMillis, change.position)
                            tapJob?.cancel()
                            tapCount = 0
                        }
                    }
                }
            }

            // The gesture ends on cancel or when no pointer is still pressed.
            if (canceled || (event.changes.any { it.pressed }).not()) {
                val velocity = velocityTracker.calculateVelocity()
                if (!skipFling && (velocity.x != 0f || velocity.y != 0f)) {
                    interaction = InteractionType.Fling
                    onFling(velocityTracker.calculateVelocity())
                    tapJob?.cancel()
                }
                // A tap is classified only if nothing else, including a fling, claimed the
                // gesture.
                if (interaction == null && !canceled) {
                    val downUptime = down.uptimeMillis
                    tapPosition = down.position
                    val sinceLastDown = downUptime - lastTapTime
                    // Spacing is measured down to down, e.g. downs at 1000 and 1200 ms with a 250
                    // ms window make tapCount 2.
                    tapCount = if (sinceLastDown <= doubleTapTimeout) tapCount + 1 else 1
                    lastTapTime = downUptime
                    if (tapCount == 2) {
                        interaction = InteractionType.DoubleTap
                        skipFling = true
                        tapJob?.cancel()
                        onDoubleTap(tapPosition)
                        tapCount = 0
                    } else {
                        interaction = InteractionType.Tap
                        // Single tap is reported only once no second tap arrives within the timeout
                        tapJob = launch {
                            delay(doubleTapTimeout)
                            onTap(tapPosition)
                        }
                    }
                }
                // Called once per gesture, skipped when no interaction was classified.
                interaction?.let(onInteractionFinished)
                skipFling = false
                isZooming = false
                break
            }
        }
    }
}
