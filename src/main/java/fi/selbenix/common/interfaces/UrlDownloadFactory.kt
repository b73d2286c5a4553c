/*
 * Makes downloads whose body lands in memory or in a file; the file variant may give none.
 */
package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

interface UrlDownloadFactory {
    fun downloadToMemory(url: URL): URLDownload

    fun downloadToFile(url: URL, destinationFile: File): URLDownload?
}
