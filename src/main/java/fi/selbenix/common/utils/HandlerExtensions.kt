/*
 * Posts Kotlin lambdas with the block as the last argument. The top-level postDelayed uses the
 * calling thread's looper, and if the thread has none it only logs a warning and drops the block.
 */
package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log

fun  Handler.postDelayed(delay: Long, block: () -> Unit) {
    postDelayed({ block() }, delay)
}

fun  Handler.postAtTime(uptimeMillis: Long, token: Any, block: () -> Unit) {
    // The token lets removeCallbacksAndMessages(token) cancel the post.
    postAtTime({ block() }, token, uptimeMillis)
}

fun postDelayed(delay: Long, block: () -> Unit) {
    val looper = Looper.myLooper()
    if (looper != null) {
        Handler(looper).postDelayed(delay, block)
        return
    }
    Log.warn { "No looper available" }
}
