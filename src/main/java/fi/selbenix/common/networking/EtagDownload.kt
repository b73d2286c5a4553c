/*
 * Runs a conditional HTTP download whose ETag lives in the delegate. download sends the delegate's
 * ETag as If-None-Match and queues the request. On completion it classifies the outcome with
 * result, stores the new ETag only on success, logs failures and then calls the delegate back.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

class EtagDownload(private val download: URLDownload, private val downloadQueue: IUrlDownloadQueue) {

	interface Delegate {
		var etag: String?
		fun onDownloadCompleted(download: URLDownload, result: Result)
	}

	enum class Result {
		SUCCESS,
		NOT_MODIFIED,
		FAILED
	}

	private var isDownloading: Boolean = false

	fun download(delegate: Delegate) {
		// A second call while a download is queued is ignored; the flag clears only when
		// completion runs.
		if (isDownloading) return
		val etag = delegate.etag
		download.setRequestHeader("If-None-Match", etag)
		download.setCanTryResume(false)

		download.setListener(object : URLDownload.Listener() {
			override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
				isDownloading = false
				val result = result(download, success)
				if (result == Result.SUCCESS) {
					delegate.etag = download.etag
				}
				if (result == Result.FAILED) {
					Log.error(exception ?: Exception("Unknown error in download. HTTP status code: " + download.httpStatusCode))
				}
				delegate.onDownloadCompleted(download, result)
			}
		})

		isDownloading = true
		downloadQueue.queueDownload(download)
	}

	companion object {
		fun result(download: URLDownload, success: Boolean): Result {
			val isOk = download.httpStatusCode == 200
			val isPartial = download.httpStatusCode == 206
			val isNotModified = download.httpStatusCode == 304

			// Example: status 304 gives NOT_MODIFIED whether or not the transfer succeeded; 200 or
			// 206 with success gives SUCCESS; anything else, such as 404, gives FAILED.
			if (!success || (!isOk && !isPartial)) {
				return if (isNotModified) {
					Result.NOT_MODIFIED
				} else {
					Result.FAILED
				}
			}

			return Result.SUCCESS
		}
	}
}
