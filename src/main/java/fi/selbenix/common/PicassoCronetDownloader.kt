@file:Suppress("DEPRECATION_ERROR") // OkHttp 3 / Okio 1 call forms (Picasso's), kept by OkHttp 4 as hidden bridges
package fi.selbenix.common

import android.content.Context
import com.squareup.picasso.Downloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Okio
import org.chromium.net.CronetEngine

/**
 * Picasso downloader based on CronetEngine.
 *
 * NB: Use create() methods to customize network stateProvider and cache directory.
 */
class PicassoCronetDownloader internal constructor(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider
) : Downloader {
    override fun load(request: Request): Response {
        // The cast relies on Cronet handing back an HttpURLConnection for the request's URL.
        val urlConnection: HttpURLConnection = cronetEngine.openConnection(request.url().url()) as HttpURLConnection
        val cacheControl = request.cacheControl()
        // Picasso's cache directives decide whether Cronet may answer from its disk cache.
        urlConnection.useCaches = useCaches(cacheControl)

        urlConnection.connect()
        val responseCode = urlConnection.responseCode
        // Any status of 300 or above becomes an IOException, and the connection is closed before
        // throwing.
        if (responseCode >= 300) {
            urlConnection.disconnect()
            throw IOException(
                "HTTP " + responseCode + ": " + urlConnection.responseMessage
            )
        }
        // A missing or non-numeric content-length becomes 0 instead of failing the load.
        val contentLength = try {
            urlConnection.getHeaderField("content-length")?.toLong()
        } catch (error: Throwable) {
            Log.warn(error)
            null
        } ?: 0L
        val responseBuilder = Response.Builder()
        // An unparsable content-type leaves the body without a media type rather than failing.
        val contentType = try {
            val type = urlConnection.getHeaderField("content-type")
            if (type != null) MediaType.parse(type) else null
        } catch (error: Throwable) {
            Log.warn(error)
            null
        }
        val body = ResponseBody.create(
            contentType,
            contentLength,
            Okio.buffer(Okio.source(urlConnection.inputStream))
        )
        // The message is always empty, and the protocol is always reported as HTTP/2 whatever was
        // negotiated.
        return responseBuilder
            .body(body)
            .request(request)
            .protocol(Protocol.HTTP_2)
            .code(responseCode)
            .message("")
            .build()
    }

    /**
     * Offline, the cache is always allowed. Online, it is refused only when noCache is set without
     * onlyIfCached.
     */
    private fun useCaches(cacheControl: CacheControl): Boolean {
        return when {
            !networkStateProvider.isInternetConnectionAvailable() -> true // can only use cache as gracefully degraded mode
            !cacheControl.noCache() || cacheControl.onlyIfCached() -> true
            else -> false
        }
    }

    /**
     * Errors from shutting down the engine are logged, not thrown.
     */
    override fun shutdown() {
        try {
            cronetEngine.shutdown()
        } catch (error: Throwable) {
            Log.warn(error)
        }
    }

    companion object {
        /**
         * @param context used for the cache directory and for building a new cronet engine
         * @param cacheDirName which cache dir to use for cronet disk cache
         */
        fun create(
            context: Context,
            networkStateProvider: NetworkStateProvider,
            cacheDirName: String = "picasso-cache-2"
        ): PicassoCronetDownloader {
            // Sizing the disk cache touches the file system, so this must run off the main thread.
            Assertions.assertNotMainThread()
            val cacheDir = cacheDir(context, cacheDirName)
            val cacheSize = calculateDiskCacheSize(cacheDir)
            val cronetEngine =
                CronetFactory.create(context, includeUserAgent = false, CronetFactory.CacheConfig(cacheDir, cacheSize))
            return create(networkStateProvider, cronetEngine)
        }

        /**
         * Builds a downloader on top of an existing Cronet engine.
         */
        fun create(networkStateProvider: NetworkStateProvider, cronetEngine: CronetEngine): PicassoCronetDownloader {
            return PicassoCronetDownloader(cronetEngine, networkStateProvider)
        }

        /**
         * Delete an existing cache from the legacy cache folder.
         */
        fun deleteLegacyPicassoCache(context: Context) {
            // This only removes the old directory; the current cacheDirName directory is left
            // alone.
            val dir = legacyCacheDir(context)
            if (dir.exists()) {
                Helpers.deleteDirectory(dir)
            }
        }
    }
}
