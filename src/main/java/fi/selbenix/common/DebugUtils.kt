package fi.selbenix.common

object DebugUtils {
    /** Logs the caller's stack, leaving out this call and the given number of frames above it. */
    fun printStackTrace(skipFrames: Int) {
        Log.error(Throwable().stackTrace.drop(1 + skipFrames).joinToString("\n\tat ", "Stack trace:\n\tat "))
    }
}
