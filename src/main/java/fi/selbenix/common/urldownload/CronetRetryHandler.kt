/*
 * Decides whether and how a failed or redirected Cronet request for a URLDownload is sent again.
 * Each decision returns a lambda that builds a new request through the CronetRequestFactory and
 * starts it, or null when there is no retry, and the caller decides when to run it. The handler
 * passes itself to every request it builds, so repeated failures of one download draw on the same
 * retryCount budget.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import kotlin.collections.joinToString
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

internal class CronetRetryHandler(private val download: URLDownload, private val requestFactory: CronetRequestFactory) {

    private var retryCount = 0
    /**
     * A negative maxRetryCount on the download selects the default, so -1 allows 3 retries while 0
     * allows none.
     */
    private val maxRetryCount = if (download.maxRetryCount >= 0) download.maxRetryCount else MAX_RETRY_COUNT

    fun retryRequest(error: CronetException): (() -> Unit)? {
        if (retryCount >= maxRetryCount) {
            return null
        }
        retryCount++
        if (error is UnsatisfiableRangeException && download.checkForFullFileInNextRetry()) {
            Log.debug { "Checking if file already exists on disk in full" }
            return {
                requestFactory.request(download, this, true).start()
            }
        }
        if (error is NetworkException) {
            Log.debug { "Retrying immediately" }
            if (error.immediatelyRetryable()) {
                return {
                    requestFactory.request(download, this).start()
                }
            }
            // Unresolvable hosts and lost connectivity stop retrying at once instead of waiting
            // out the backoff.
            if (error.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED ||
                error.errorCode == NetworkException.ERROR_INTERNET_DISCONNECTED
            ) {
                return null
            }
        }
        // The sleep blocks whichever thread runs the lambda; an interrupt skips the retry and
        // restores the thread's interrupt flag.
        return {
            // Waits 1, 3, 5, ... seconds on successive retries.
            val waitSeconds = (retryCount * 2L - 1)
            Log.debug { "Retrying after $waitSeconds seconds." }
            try {
                Thread.sleep(waitSeconds * 1000)
                requestFactory.request(download, this).start()
            } catch (e: InterruptedException) {
                Log.warn(e)
                Thread.currentThread().interrupt()
            }
        }
    }

    fun cookieRedirectRequest(info: UrlResponseInfo?, redirectUrl: String?): (() -> Unit)? {
        if (redirectUrl == null) {
            return null
        }

        // All Set-Cookie values are joined with semicolons into one Cookie header before the
        // redirect is followed; without cookies no redirect lambda is returned.
        info?.allHeaders?.get("Set-Cookie")?.joinToString(";")?.also {
            download.setRequestHeader("Cookie", it)
            return {
                requestFactory.request(download, this, false, redirectUrl).start()
            }
        }

        return null
    }

    /**
     * True only while a full-file check is pending and the response reports a content length of
     * exactly 1.
     */
    fun isFullFileOnDisk(contentLength: Long) =
        download.checkForFullFileInNextRetry() && contentLength == 1L

    companion object {
        private const val MAX_RETRY_COUNT = 3
    }
}
