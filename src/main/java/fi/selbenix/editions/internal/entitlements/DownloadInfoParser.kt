/*
 * Turns a JSON entitlement response into a DownloadInfo or one of two failure results. Text that
 * is not valid JSON, or a URL string the URL constructor rejects, throws inside parse and becomes
 * ParsingFailed. Well-formed JSON that lacks a required field becomes InvalidEntitlement.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import org.json.JSONObject
import java.net.URL

object DownloadInfoParser {
    sealed class Result {
        object ParsingFailed : Result()
        object InvalidEntitlement : Result()
        data class Ok(val downloadInfo: DownloadInfo) : Result()
    }

    fun parse(json: String): Result =
        try {
            val `object` = JSONObject(json)
            val archiveURL = `object`.optStringOrNull("archive_url")
            val metadataURL = `object`.optStringOrNull("metadata_url")
            val variantName  = `object`.optStringOrNull("variant_name")
            // optInt yields 0 when the key is absent, so a missing version fails the check below,
            // which requires at least 1.
            val metadataVersion = `object`.optInt("metadata_version")
            val packageVersion = `object`.optInt("package_version")
            val iv = `object`.optStringOrNull("iv")
            val key = `object`.optStringOrNull("key")
            val sourceIV = `object`.optStringOrNull("source_iv")
            when {
                // Both URLs, the key, versions of at least 1 and at least one of iv or source_iv
                // are required, while variant_name may be absent; for example, a null iv with a
                // present source_iv still passes.
                archiveURL == null || metadataURL == null || (iv == null &&
                        sourceIV == null) || key == null || metadataVersion < 1 ||
                        packageVersion < 1 -> Result.InvalidEntitlement
                else -> Result.Ok(
                    DownloadInfo(
                        archiveUrl = URL(archiveURL),
                        metadataUrl = URL(metadataURL),
                        variantName = variantName,
                        metadataVersion = metadataVersion,
                        archiveVersion = packageVersion,
                        iv = iv,
                        decryptKey = key,
                        dataIv = sourceIV
                    )
                )
            }

        } catch (e: Exception) {
            // Any exception, including MalformedURLException from the URL constructors, is logged
            // and reported as ParsingFailed.
            Log.error(e)
            Result.ParsingFailed
        }
}
