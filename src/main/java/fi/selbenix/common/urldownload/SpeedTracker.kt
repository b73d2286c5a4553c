package fi.selbenix.common.urldownload

import android.os.SystemClock

/**
 * A download's speed in bytes per second over its last few seconds, from the growing byte counts it
 * is given.
 */
class SpeedTracker {
    private val samples = ArrayDeque<Pair<Long, Long>>()

    fun addCurrentByteCount(byteCount: Long) {
        val now = SystemClock.elapsedRealtime()
        samples.addLast(now to byteCount)
        while (samples.size > 2 && now - samples.first().first > WINDOW_MILLIS) samples.removeFirst()
    }

    /** 0 until two counts a moment apart are known. */
    fun getCurrentSpeed(): Double {
        val (firstTime, firstBytes) = samples.firstOrNull() ?: return 0.0
        val (lastTime, lastBytes) = samples.last()
        return if (lastTime > firstTime) (lastBytes - firstBytes) * 1000.0 / (lastTime - firstTime) else 0.0
    }

    private companion object {
        const val WINDOW_MILLIS = 5000L
    }
}
