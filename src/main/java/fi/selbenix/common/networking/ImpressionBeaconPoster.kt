/*
 * Fires each beacon URL through a supplied callback, in list order.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class ImpressionBeaconPoster(private val callBeacon: (url: URL) -> Unit) {
    fun postToBeacons(urls: List<URL>) {
        for (url in urls) {
            callBeacon(url)
        }
    }

    companion object {
        /**
         * Builds a poster that queues one URLDownload per URL, with a listener that overrides
         * nothing.
         */
        fun makeURLDownloading(queue: IUrlDownloadQueue) : ImpressionBeaconPoster =
            ImpressionBeaconPoster(
                callBeacon = { url ->
                    val download = URLDownload(url)
                    download.setListener(object : URLDownload.Listener() {} )
                    queue.queueDownload(download)
                }
            )
    }

}
