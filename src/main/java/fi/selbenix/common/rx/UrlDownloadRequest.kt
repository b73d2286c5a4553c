/*
 * Holds the parameters for one URL download. The method defaults to GET and prioritized defaults
 * to false, and every other optional field defaults to null.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

class UrlDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val timeoutInMilliseconds: Int? = null,
    val prioritized: Boolean = false,
    val contentType: ContentType? = null,
    val bytesToUpload: ByteArray? = null,
    val destinationFile: File? = null)
