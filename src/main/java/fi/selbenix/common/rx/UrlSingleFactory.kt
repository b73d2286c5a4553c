/*
 * Turns each UrlDownloadRequest into a lazy Single that runs a URLDownload through a download
 * queue and emits a UrlDownloadResponse. The companion's make builds the download when the Single
 * is subscribed to, applies the request's method, headers, content type, upload bytes and timeout,
 * and then queues it. The listener later emits a File or Memory response, or a DownloadError. The
 * typed factory methods cast this shared result, so the caller must pick the variant that matches
 * whether a destination file was set.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.rxjava.Single

@Suppress("NAME_SHADOWING")
class UrlSingleFactory(private val make: (UrlDownloadRequest) -> Single<UrlDownloadResponse>) {

    /**
     * The cast fails with ClassCastException if the request has a destination file, because make
     * then emits a File response.
     */
    fun makeMemorySingle(request: UrlDownloadRequest) = make(request).map { it as UrlDownloadResponse.Memory }

    fun makeFileSingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.File> {
        require(request.destinationFile != null)
        return make(request).map { it as UrlDownloadResponse.File }
    }

    companion object {

        fun make(queue: IUrlDownloadQueue) = UrlSingleFactory { request ->
            var cancelable: Cancelable? = null

            Single.create<UrlDownloadResponse> { emitter ->
                val download = request.destinationFile?.let { queue.urlDownloadFactory.downloadToFile(request.url, it) }
                    ?: queue.urlDownloadFactory.downloadToMemory(request.url)
                download.setRequestMethod(request.method)

                request.headers?.forEach { (key, value) -> download.setRequestHeader(key, value) }
                request.contentType?.let { download.setContentType(it) }
                request.bytesToUpload?.let { download.bytesToUpload = it }
                request.timeoutInMilliseconds?.let { download.setCallTimeout(it.toInt()) }

                download.setListener(object : URLDownload.Listener() {
                    override fun onCompletion(download: URLDownload, success: Boolean, throwable: Exception?) {
                        // Cleared on completion so that a later dispose does not cancel a download
                        // that has already finished.
                        cancelable = null

                        if (!emitter.isDisposed) {
                            if (success) {
                                val response = if (request.destinationFile != null) {
                                    UrlDownloadResponse.File.make(download)
                                } else {
                                    UrlDownloadResponse.Memory.make(download)
                                }

                                emitter.onSuccess(response)
                            } else {
                                emitter.onError(DownloadError(request.url, throwable ?: Exception("Download failed: ${request.url}")))
                            }
                        }
                    }
                })

                queue.queueDownload(download, request.prioritized)
                // Set only after queueing so doOnDispose can cancel the download; a dispose that
                // happens before this line finds null and cancels nothing.
                cancelable = download
            }.doOnDispose {
                cancelable?.cancel()
            }
        }
    }

}
