/*
 * Immutable value built by DownloadInfoParser from one entitlement response: two URLs, two
 * versions, an optional variant name, a key and IV strings.
 */
package fi.selbenix.editions.internal.entitlements

import java.net.URL

data class DownloadInfo internal constructor(
    val archiveUrl: URL,
    val metadataUrl: URL,
    val variantName: String?,
    val metadataVersion: Int,
    val archiveVersion: Int,
    val iv: String?,
    val decryptKey: String,
    val dataIv: String?)
