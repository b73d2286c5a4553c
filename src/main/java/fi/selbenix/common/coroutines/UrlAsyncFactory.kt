/*
 * Turns UrlDownloadRequest values into queued URLDownload objects and bridges their listener
 * callbacks into coroutines. Every public entry point goes through prepareDownload, which builds
 * and configures the download. From there, make suspends until one completion callback, while
 * makeFlow emits progress events followed by one terminal event. Whether a File or Memory response
 * is built depends only on request.destinationFile, so each public method's cast relies on that
 * field matching the variant it was called for.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import java.net.MalformedURLException
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.suspendCancellableCoroutine

public class UrlAsyncFactory(
    private val queue: IUrlDownloadQueue,
) : UrlAsyncFactoryInterface {

    @Throws(MalformedURLException::class)
    override suspend fun makeMemory(url: String): UrlDownloadResponse.Memory {
        return makeMemory(UrlDownloadRequest(URL(url)))
    }

    override suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse.Memory {
        // The cast holds only when request.destinationFile is null, since make builds a File
        // response whenever it is set.
        return make(request) as UrlDownloadResponse.Memory
    }

    override suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse.File {
        // Checked before queuing, so a request without a destination fails fast with
        // IllegalArgumentException instead of producing a Memory response.
        require(request.destinationFile != null)

        return make(request) as UrlDownloadResponse.File
    }

    override fun makeMemoryFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.Memory>> {
        return makeFlow(request)
    }

    override fun makeFileFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.File>> {
        require(request.destinationFile != null)

        return makeFlow(request)
    }

    private suspend fun make(request: UrlDownloadRequest): UrlDownloadResponse = suspendCancellableCoroutine { continuation ->

        val download = prepareDownload(request)
        download.setListener(
            object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                    // A completion arriving after cancellation is ignored, because the caller has
                    // already received CancellationException.
                    if (!continuation.isCancelled) {
                        if (success) {
                            val response = if (request.destinationFile != null) {
                                UrlDownloadResponse.File.make(download)
                            } else {
                                UrlDownloadResponse.Memory.make(download)
                            }

                            continuation.resume(response)
                        } else {
                            // When no exception is supplied, the message ends in "null".
                            continuation.resumeWithException(Exception("Download failed: ${request.url} - ${e?.localizedMessage}"))
                        }
                    }
                }
            }
        )

        // Cancelling the suspended caller also cancels the underlying transfer.
        continuation.invokeOnCancellation { download.cancel() }
        queue.queueDownload(download)
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun <T : UrlDownloadResponse> makeFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<T>> = callbackFlow {
        val download = prepareDownload(request)
        // Set by the completion callback so that awaitClose does not cancel a download that has
        // already finished.
        var isComplete = false

        download.setListener(
            object : URLDownload.Listener() {
                override fun onDownloadProgress(download: URLDownload) {
                    // If the channel buffer is full, this blocks the callback thread instead of
                    // dropping the event.
                    trySendBlocking(AsyncDownloadEvent.Progress(download.receivedTotalLength, download.expectedTotalContentLength))
                }

                override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                    isComplete = true
                    if (success) {
                        @Suppress("UNCHECKED_CAST")
                        val response = (if (request.destinationFile != null) {
                            UrlDownloadResponse.File.make(download)
                        } else {
                            UrlDownloadResponse.Memory.make(download)
                        }) as T

                        trySendBlocking(AsyncDownloadEvent.Completed(response))

                        close()
                    } else {
                        trySendBlocking(AsyncDownloadEvent.Failed(e))

                        // Collectors see e as the flow's exception after the Failed event; a null
                        // e closes the flow normally.
                        close(e)
                    }
                }
            }
        )

        queue.queueDownload(download)

        // This runs both after close and when the collector cancels, and only the latter leaves
        // isComplete false.
        awaitClose {
            if (!isComplete) {
                download.cancel()
            }
        }
    }.cancellable()

    private fun prepareDownload(request: UrlDownloadRequest): URLDownload {
        // Falls back to an in-memory download when no file download could be created
        val download = request.destinationFile?.let { destinationFile ->
            queue.urlDownloadFactory.downloadToFile(request.url, destinationFile)
        } ?: queue.urlDownloadFactory.downloadToMemory(request.url)

        download.setRequestMethod(request.method)
        request.headers?.let { headers ->
            headers.forEach { (key, value) ->
                download.setRequestHeader(key, value)
            }
        }

        request.contentType?.let { mediaType ->
            download.setContentType(mediaType)
        }

        request.bytesToUpload?.let { data ->
            download.setBytesToUpload(data)
        }

        request.timeoutInMilliseconds?.let { timeoutInMilliseconds ->
            download.setCallTimeout(timeoutInMilliseconds)
        }

        return download
    }
}
