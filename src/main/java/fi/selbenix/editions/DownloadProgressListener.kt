package fi.selbenix.editions

/**
 * Follows one edition's download: start, progress (0..1, then preparation for presentation), and
 * its end, one of done, failed or canceled.
 */
interface DownloadProgressListener {
    fun editionWillStartDownload(edition: Edition)

    fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        isBeingPreparedForPresentation: Boolean,
        downloadedBytes: Long,
        expectedTotalBytes: Long,
    )

    fun editionDidDownload(edition: Edition)

    fun editionDidFailDownload(edition: Edition, exception: Throwable?)

    fun editionDownloadCanceled(edition: Edition)
}
