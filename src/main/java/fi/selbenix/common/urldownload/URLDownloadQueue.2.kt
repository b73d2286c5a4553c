package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.UrlDownloadFactory

import java.io.File
import java.net.URL

/**
 * Default [UrlDownloadFactory] that creates [URLDownload]s either to memory or to a file.
 */
internal fun defaultUrlDownloadFactory() = object : UrlDownloadFactory {
    // Passing destinationFile selects the file-backed download; the one-argument form keeps the
    // result in memory.
    override fun downloadToMemory(url: URL) = URLDownload(url)
    override fun downloadToFile(url: URL, destinationFile: File) = URLDownload(url, destinationFile)
}
