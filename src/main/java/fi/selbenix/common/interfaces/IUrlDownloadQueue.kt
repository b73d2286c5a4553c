package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload

interface IUrlDownloadQueue {
    val urlDownloadFactory: UrlDownloadFactory

    fun queueDownload(download: URLDownload)

    /** A prioritized download goes to the head of the queue. */
    fun queueDownload(download: URLDownload, prioritized: Boolean)

    fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int)

    /** Cancels the queued downloads of the same URL and queues this one first. */
    fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload)

    fun cancelAllDownloads()
}
