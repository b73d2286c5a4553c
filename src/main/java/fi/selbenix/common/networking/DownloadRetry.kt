package fi.selbenix.common.networking

import fi.selbenix.common.Mutable

/** Retry policy of a file download: up to 5 retries, waiting 1, 2, 4, 8, 16 seconds; progress starts the count over. */
class DownloadRetry {
    private var retries = 0
    private var bytesAtLastRetry = 0L

    fun shouldRetry(bytesReceived: Long, waitSeconds: Mutable<Float>): Boolean {
        if (bytesReceived > bytesAtLastRetry) {
            bytesAtLastRetry = bytesReceived
            retries = 0
        }
        return shouldRetry(waitSeconds)
    }

    fun shouldRetry(waitSeconds: Mutable<Float>): Boolean {
        if (retries >= MAX_RETRIES) return false
        waitSeconds.value = (1 shl retries).toFloat()
        retries++
        return true
    }

    companion object {
        private const val MAX_RETRIES = 5

        /** Timeouts, throttling and server errors may pass; other statuses will not. */
        @JvmStatic
        fun isRetryableFailureHTTPStatus(status: Int) = status == 408 || status == 429 || status in 500..599
    }
}
