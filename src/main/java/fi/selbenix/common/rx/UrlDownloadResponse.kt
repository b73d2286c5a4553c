/*
 * Wraps the result of a finished URLDownload as either a file on disk or an in-memory byte array.
 * Each variant keeps the HTTP status code and reads response headers by name back from the
 * download.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

sealed class UrlDownloadResponse(private val getHeader: (String) -> String?, val statusCode: Int) {

    fun responseHeader(name: String): String? = getHeader(name)

    class File(val file: java.io.File, getHeader: (String) -> String?, statusCode: Int) : UrlDownloadResponse(getHeader, statusCode) {

        companion object {
            /**
             * Throws IllegalStateException if the download had no destination file, so use this
             * only for downloads made with downloadToFile.
             */
            fun make(download: URLDownload) = File(checkNotNull(download.destinationFile) { "Destination file not set" }, download::getResponseHeader, download.httpStatusCode)
        }
    }

    class Memory(val bytes: ByteArray, getHeader: (String) -> String?, statusCode: Int) : UrlDownloadResponse(getHeader, statusCode) {

        companion object {
            fun make(download: URLDownload) = Memory(download.downloadedBytes, download::getResponseHeader, download.httpStatusCode)
        }
    }

}
