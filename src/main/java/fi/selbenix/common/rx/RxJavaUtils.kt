@file:JvmName("RxJavaUtils")

package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.exceptions.UndeliverableException
import fi.selbenix.rxjava.plugins.RxJavaPlugins

import java.io.IOException

/**
 * Each call replaces the global RxJava error handler, so install it once, early.
 */
fun setUndeliverableExceptionHandler() {
    /* Errors RxJava cannot deliver arrive here, wrapped in UndeliverableException. I/O and interruption errors are
     * ignored, NullPointerException and IllegalArgumentException go to the thread's uncaught exception handler and
     * everything else is logged. */
    try {
        // Only UndeliverableException is unwrapped to its cause. NullPointerException and
        // IllegalArgumentException go to the thread's uncaught handler, and nothing happens if
        // that handler is null. RxJava throws here when its plugins are locked down.
        RxJavaPlugins.setErrorHandler { e: Throwable? ->
            when (val ude = if (e is UndeliverableException) e.cause else e) {
                is IOException -> Unit
                is InterruptedException -> Unit
                is NullPointerException -> Thread.currentThread().uncaughtExceptionHandler
                    ?.uncaughtException(Thread.currentThread(), ude)
                is IllegalArgumentException -> Thread.currentThread().uncaughtExceptionHandler
                    ?.uncaughtException(Thread.currentThread(), ude)
                else -> Log.warn(ude)
            }
        }
    } catch (ignored: Throwable) {
        // Failing to install the handler is ignored.
    }
}
