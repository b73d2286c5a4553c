/*
 * Turns each URLDownload into a Cronet UrlRequest whose callback drives it to the end. request
 * builds the request and returns it unstarted. The callback records status, headers and length on
 * the download, then skips, resumes or restarts the body and streams it. Every outcome goes
 * through complete or failed, except a user's cancel. A retry or cookie redirect is a new request
 * built by the retry handler, which is given this factory.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * Builds the Cronet request of a URLDownload and carries it out: method, headers, body, the Range that resumes a
 * file already partly on disk, the response into memory or into the file (appended to on 206), progress,
 * timeouts, retries (CronetRetryHandler) and the end reported to the download's listener and to the queue.
 * Callbacks run on executor; a retry that waits runs on its own thread.
 */
internal class CronetRequestFactory(
    private val engine: CronetEngine,
    private val executor: Executor,
    private val listener: CronetRequestCompletionListener,
) {
    /**
     * Each fresh request gets its own retry handler, so retry counts are not shared between
     * downloads.
     */
    fun request(download: URLDownload) = request(download, CronetRetryHandler(download, this))

    /**
     * checkFullFile asks only for the last byte on disk: a one-byte 206 then means the file is already whole.
     * redirectUrl replaces the download's URL (a redirect followed with its cookies).
     */
    fun request(download: URLDownload, retryHandler: CronetRetryHandler, checkFullFile: Boolean = false, redirectUrl: String? = null): UrlRequest {
        val file = download.destinationFile
        // Resumes only a file download that allows it; e.g. 1000 bytes on disk asks for
        // bytes=1000-, or bytes=999- when checkFullFile is set. With 0 bytes no Range header is
        // sent.
        val onDisk = if (file != null && download.canTryResume()) file.length() else 0L
        val rangeBegin = if (onDisk > 0 && checkFullFile) onDisk - 1 else onDisk
        val callback = DownloadCallback(download, retryHandler, rangeBegin)
        val builder = engine.newUrlRequestBuilder(redirectUrl ?: download.url.toString(), callback, executor)
            .setHttpMethod(download.requestMethodString())
        download.requestHeaders?.forEach { (name, value) -> builder.addHeader(name, value) }
        download.contentType?.let { builder.addHeader("Content-Type", it) }
        download.bytesToUpload?.let { builder.setUploadDataProvider(UploadDataProviders.create(it), executor) }
        if (rangeBegin > 0) builder.addHeader("Range", "bytes=$rangeBegin-")
        // Recorded even when 0; onResponseStarted sets it back to 0 unless the server answers 206.
        download.setRangeBeginValue(rangeBegin)
        val request = builder.build()
        download.setNetworkRequest(Cancelable { request.cancel() })
        callback.timeouts.enableTimeouts(request)
        return request
    }

    private inner class DownloadCallback(
        private val download: URLDownload,
        private val retryHandler: CronetRetryHandler,
        private val rangeBegin: Long,
    ) : UrlRequest.Callback() {
        val timeouts = CronetRequestTimeoutHandler(download)
        private var output: OutputStream? = null
        private var received = 0L
        private var expected = -1L
        /** Set when this request is ended on purpose, so its onCanceled is not taken as the user's cancel. */
        private var ended = false

        override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
            // The retry handler returns a follow-up only for redirects that must carry cookies;
            // then this request is ended quietly and the follow-up runs in its place.
            val cookieRedirect = retryHandler.cookieRedirectRequest(info, newLocationUrl)
            if (cookieRedirect == null) {
                request.followRedirect()
                return
            }
            end(request)
            cookieRedirect()
        }

        override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
            timeouts.didReceiveResponse()
            val status = info.httpStatusCode
            val headers = info.allHeaders.mapValues { it.value.joinToString(",") }
            download.setHttpStatusCode(status)
            download.setResponseHeaders(headers)
            download.setEtag(download.getResponseHeader("ETag"))
            expected = download.getResponseHeader("Content-Length")?.toLongOrNull() ?: -1L
            download.setExpectedContentLength(expected)
            // A 416 on a resumed request may mean the stored bytes already cover the file, so the
            // next retry asks for the last byte only.
            if (status == 416 && rangeBegin > 0) {
                download.setCheckForFullFileInNextRetry(true)
                end(request)
                failed(UnsatisfiableRangeException("HTTP 416 for bytes=$rangeBegin-"))
                return
            }
            // A 206 that isFullFileOnDisk accepts for this length means nothing is left to fetch:
            // progress is reported as full and the request ends as a success without reading.
            if (status == 206 && retryHandler.isFullFileOnDisk(expected)) {
                download.setCheckForFullFileInNextRetry(false)
                download.onProgressUpdate(expected, expected)
                end(request)
                complete(true, null)
                return
            }
            download.setCheckForFullFileInNextRetry(false)
            // Any other status sends the body from byte 0, so the offset is cleared and the file
            // below is overwritten, not appended to.
            if (status != 206) download.setRangeBeginValue(0)
            download.notifyListenerOnReceivedResponse()
            // When the body is skipped, 2xx counts as success, 304 as failure with no error, and
            // any other status as failure with an IOException.
            if (!download.responseInterceptor.shouldDownloadBody(status, download.requestMethod, headers)) {
                end(request)
                val success = status / 100 == 2
                complete(success, if (success || status == 304) null else IOException("HTTP $status ${info.httpStatusText}"))
                return
            }
            output = download.destinationFile?.let {
                it.parentFile?.mkdirs()
                FileOutputStream(it, status == 206)
            } ?: ByteArrayOutputStream()
            // Starts the read loop; onReadCompleted reuses this 32 KiB buffer until Cronet reports
            // success.
            request.read(ByteBuffer.allocate(BUFFER_SIZE))
        }

        override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
            timeouts.didRead()
            // flip exposes the bytes Cronet just wrote; clear then frees the whole buffer for the
            // next read.
            byteBuffer.flip()
            output?.write(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining())
            // Counts only this response's bytes, matching expected, which for a 206 is the length
            // of the range.
            received += byteBuffer.remaining()
            download.onProgressUpdate(received, expected)
            byteBuffer.clear()
            request.read(byteBuffer)
        }

        override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
            // Closing first flushes the file before listeners hear of success; an in-memory body
            // is handed to the download.
            val out = output
            close()
            if (out is ByteArrayOutputStream) download.setDownloadedBytes(out.toByteArray())
            complete(true, null)
        }

        override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
            close()
            failed(error)
        }

        override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
            close()
            // Ends started by end() were already reported. Otherwise a cancel while the download
            // is marked timed out becomes a retryable timeout failure, and anything else is the
            // user's cancel.
            if (ended) return
            if (download.didTimeout()) {
                failed(NetworkException("Request timed out", null, NetworkException.ERROR_TIMED_OUT))
                return
            }
            timeouts.didComplete()
            listener.onCancelCompleted(download)
            listener.onDownloadCompleted(download)
        }

        /**
         * Stops the request for this callback's own reasons; the caller reports the outcome right
         * after.
         */
        private fun end(request: UrlRequest) {
            ended = true
            timeouts.didComplete()
            request.cancel()
        }

        private fun close() {
            try {
                output?.close()
            } catch (e: IOException) {
                fi.selbenix.common.Log.warn(e)
            }
            output = null
        }

        private fun failed(error: CronetException) {
            timeouts.didComplete()
            // A cancelled download is never retried; with no retry from the handler the failure is
            // final.
            val retry = if (download.isCanceled) null else retryHandler.retryRequest(error)
            if (retry == null) {
                complete(false, error)
                return
            }
            // Cancel is checked again because time may pass before the retry runs; an exception
            // while retrying ends the download as failed.
            thread(isDaemon = true, name = "URLDownload retry") {
                try {
                    if (!download.isCanceled) retry()
                } catch (e: Exception) {
                    complete(false, e)
                }
            }
        }

        private fun complete(success: Boolean, error: Exception?) {
            // Tells the download's listeners first, then the queue, that the download is over.
            timeouts.didComplete()
            download.notifyListenerOnDownloadComplete(success, error)
            listener.onDownloadCompleted(download)
        }
    }

    private companion object {
        const val BUFFER_SIZE = 32 * 1024
    }
}
