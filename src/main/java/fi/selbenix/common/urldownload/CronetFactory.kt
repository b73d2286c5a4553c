package fi.selbenix.common.urldownload

import android.content.Context
import java.io.File
import fi.selbenix.common.UserAgent
import org.chromium.net.CronetEngine

object CronetFactory {
    /** A disk cache of at most cacheSize bytes in cacheDir. */
    class CacheConfig(val cacheDir: File, val cacheSize: Long)

    /**
     * The engine sends the SDK's user agent unless includeUserAgent is false. No public keys are pinned, so
     * disableCertificatePinning has nothing to turn off.
     */
    fun create(
        context: Context,
        includeUserAgent: Boolean = true,
        cacheConfig: CacheConfig? = null,
        @Suppress("UNUSED_PARAMETER") disableCertificatePinning: Boolean = false,
    ): CronetEngine {
        val builder = CronetEngine.Builder(context)
        if (includeUserAgent) {
            UserAgent.getUserAgent(context)?.let { builder.setUserAgent(it) }
        }
        cacheConfig?.let {
            it.cacheDir.mkdirs()
            builder.setStoragePath(it.cacheDir.absolutePath).enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, it.cacheSize)
        }
        return builder.build()
    }
}
