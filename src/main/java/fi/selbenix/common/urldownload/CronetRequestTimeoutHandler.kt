/*
 * Cancels a Cronet request that stalls: timers posted on the main looper call timeout(), which
 * marks the owning URLDownload as timed out and cancels the request. enableTimeouts must come
 * first, because it creates the handlers; before that the progress callbacks find null handlers
 * and post nothing. Each response or read event clears every pending timer and restarts the read
 * and call timers, so the connect timer can fire only before the first response.
 */
package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.utils.postDelayed
import org.chromium.net.UrlRequest

internal class CronetRequestTimeoutHandler(private val urlDownload: URLDownload) {

    private var request: UrlRequest? = null
    private var connectTimeoutHandler: Handler? = null
    private var readTimeoutHandler: Handler? = null
    private var callTimeoutHandler: Handler? = null

    private val connectTimeout: Long
        get() = urlDownload.connectTimeout.toLong()

    private val readTimeout: Long
        get() = urlDownload.readTimeout.toLong()

    private val callTimeout: Long
        get() = urlDownload.callTimeout.toLong()

    /**
     * Each handler starts the download's timed-out flag at false, so the flag covers only the
     * request this handler watches.
     */
    init {
        urlDownload.setDidTimeout(false)
    }

    fun enableTimeouts(request: UrlRequest) {
        this.request = request
        connectTimeoutHandler = Handler(Looper.getMainLooper())
        readTimeoutHandler = Handler(Looper.getMainLooper())
        callTimeoutHandler = Handler(Looper.getMainLooper())
        connectTimeoutHandler?.postDelayed(connectTimeout) { timeout() }
        callTimeoutHandler?.postDelayed(callTimeout) { timeout() }
    }

    fun didReceiveResponse() {
        didReceiveData()
    }

    fun didStartReading() {
        didReceiveData()
    }

    fun didRead() {
        didReceiveData()
    }

    fun didComplete() {
        clearTimeouts()
    }

    private fun didReceiveData() {
        clearTimeouts()
        readTimeoutHandler?.postDelayed(readTimeout) { timeout() }
        callTimeoutHandler?.postDelayed(callTimeout) { timeout() }
    }

    private fun clearTimeouts() {
        connectTimeoutHandler?.removeCallbacksAndMessages(null)
        readTimeoutHandler?.removeCallbacksAndMessages(null)
        callTimeoutHandler?.removeCallbacksAndMessages(null)
    }

    private fun timeout() {
        Log.debug { "Request timed out." }
        clearTimeouts()
        // Dropping the handlers turns later progress callbacks into no-ops, so no timer is posted
        // after the request has been canceled.
        connectTimeoutHandler = null
        readTimeoutHandler = null
        callTimeoutHandler = null
        urlDownload.setDidTimeout(true)
        request?.cancel()
        request = null
    }
}
