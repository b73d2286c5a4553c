/*
 * Models download events: byte-count progress, completion carrying the response, or failure with a
 * possibly null exception; Progress and Failed fit any type parameter.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.rx.UrlDownloadResponse

sealed interface AsyncDownloadEvent<out T : UrlDownloadResponse> {
    data class Progress(val downloadedBytes: Long, val expectedTotalBytes: Long) :
        AsyncDownloadEvent<Nothing>

    data class Completed<out T : UrlDownloadResponse>(val response: UrlDownloadResponse) :
        AsyncDownloadEvent<T>

    data class Failed(val error: Exception?) : AsyncDownloadEvent<Nothing>
}
