package fi.selbenix.common.urldownload

interface ProgressListener {
    /** Bytes received so far of the response body, and the body's expected length (-1 when unknown). */
    fun onProgressUpdate(currentReceivedByteCount: Long, expectedTotalByteCount: Long)
}

/** Told when a request of CronetRequestFactory has ended, and when a canceled one has stopped. */
interface CronetRequestCompletionListener {
    fun onDownloadCompleted(download: URLDownload)

    fun onCancelCompleted(download: URLDownload)
}

/** The server answered 416 to a Range request: the part on disk may already be the whole file. */
class UnsatisfiableRangeException(message: String) : org.chromium.net.CronetException(message, null)
