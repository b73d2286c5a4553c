package fi.selbenix.common.interfaces

fun interface Cancelable {
    fun cancel()

    /** Whether [cancel] has been called (false for those that don't keep track). */
    val isCanceled: Boolean get() = false
}

/** Runs posted tasks in order, on the queue's own thread. */
interface RunnableQueue {
    fun post(runnable: Runnable)

    fun postDelayed(delayMillis: Long, runnable: Runnable)
}

interface AnalyticsContextProvider {
    /** The attributes analytics events would carry now. */
    fun analyticsContext(): Map<String, Any>
}

interface AnalyticsContextUpdater {
    /** Sets the given attributes; a null value removes one. */
    fun update(params: Map<String, *>)
}
