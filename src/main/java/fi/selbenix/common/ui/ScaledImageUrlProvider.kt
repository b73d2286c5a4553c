/*
 * Rewrites image URLs so that their query carries width, height, dpr and mode parameters,
 * optionally after first setting center-x and center-y. A request applies the center parameters
 * first. It then looks up an LRU cache keyed on the centered URL, size, mode and scale. On a miss
 * it parses the URL, replaces those query parameters and caches the result. URLs that fail to
 * parse are logged and returned unchanged.
 */
package fi.selbenix.common.ui

import androidx.collection.LruCache
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.QueryKeyValuePair
import fi.selbenix.common.extensions.queryParams
import fi.selbenix.common.networking.queryStringFromQueryParams
import java.net.MalformedURLException
import java.net.URL

public object ScaledImageUrlProvider {
    /**
     * Crop: The image is resized to target size and cropped from the center if necessary.
     * Fit: The image is resized so that it covers the target size in width or height. All of the image content will be visible in the output image.
     * Stretch: The image is stretched to target size if necessary in order to exactly fit the size.
     */
    public enum class ScaledImageMode {
        CROP,
        FIT,
        STRETCH,
        ;

        /**
         * Lower-case value written to the mode query parameter.
         */
        internal val modeString: String
            get() =
                when (this) {
                    CROP -> "crop"
                    FIT -> "fit"
                    STRETCH -> "stretch"
                }
    }

    /**
     * The centered URL already includes center-x and center-y, so different focus points get
     * separate cache entries.
     */
    private data class CoverUrlCacheKey(
        val imageUrl: String,
        val width: Int,
        val height: Int,
        val mode: ScaledImageMode,
        val scale: Int,
    )

    /**
     * Holds up to 1024 entries, because each entry counts as size one by default.
     */
    private val urlCache = LruCache<CoverUrlCacheKey, String>(1024)

    public fun scaledImageUrl(
        imageUrl: String,
        targetSize: IntSize,
        scale: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        centerX: Float? = null,
        centerY: Float? = null,
    ): String {
        /**
         * Only unpacks targetSize and forwards to the width and height overload.
         */
        return scaledImageUrl(
            imageUrl,
            targetSize.width,
            targetSize.height,
            mode,
            scale,
            centerX,
            centerY,
        )
    }

    public fun scaledImageUrl(
        imageUrl: String,
        width: Int,
        height: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        scale: Int,
        centerX: Float? = null,
        centerY: Float? = null,
    ): String {
        val centeredImageUrl = centeredImageUrl(imageUrl, centerX, centerY)
        val key =
            CoverUrlCacheKey(
                centeredImageUrl,
                width,
                height,
                mode,
                scale,
            )
        // A cache hit skips URL parsing entirely.
        urlCache.get(key)?.let { return it }

        val url =
            try {
                URL(centeredImageUrl)
            } catch (exception: MalformedURLException) {
                Log.error(exception)
                // Returns without caching, so a malformed URL is parsed and logged again on every
                // call.
                return centeredImageUrl
            }
        val modifiedQuery =
            queryStringFromQueryParams(
                queryParamsByModifyingOriginalParams(
                    url,
                    width,
                    height,
                    scale,
                    mode,
                ),
            )
        val urlString: String = urlStringByReplacingQuery(url, modifiedQuery)

        urlCache.put(key, urlString)
        return urlString
    }

    private fun queryParamsByModifyingOriginalParams(
        url: URL,
        width: Int,
        height: Int,
        dpr: Int,
        mode: ScaledImageMode,
    ): List<QueryKeyValuePair> {
        val params = url.queryParams()
        // Replace width, height, dpr and mode if they already exist
        val newQueryParams = params.filterNot { it.key == "width" || it.key == "height" || it.key == "dpr" || it.key == "mode" }.toMutableList()
        newQueryParams.add(QueryKeyValuePair("width", "$width"))
        newQueryParams.add(QueryKeyValuePair("height", "$height"))
        newQueryParams.add(QueryKeyValuePair("dpr", "$dpr"))
        newQueryParams.add(QueryKeyValuePair("mode", "${mode.modeString}"))
        return newQueryParams
    }

    public fun centeredImageUrl(
        imageUrl: String,
        centerX: Float? = null,
        centerY: Float? = null,
    ): String {
        // Both coordinates are required; if either is null, the URL is returned untouched without
        // parsing.
        if (centerX == null || centerY == null) {
            return imageUrl
        }

        val url =
            try {
                URL(imageUrl)
            } catch (exception: MalformedURLException) {
                Log.error(exception)
                return imageUrl
            }
        val modifiedQuery =
            queryStringFromQueryParams(
                centeredQueryParamsByModifyingOriginalParams(
                    url,
                    centerX,
                    centerY,
                ),
            )
        return urlStringByReplacingQuery(url, modifiedQuery)
    }

    private fun centeredQueryParamsByModifyingOriginalParams(
        url: URL,
        centerX: Float,
        centerY: Float,
    ): List<QueryKeyValuePair> {
        val params = url.queryParams()
        // Replace center-x and center-y if they already exist
        val newQueryParams = params.filterNot { it.key == "center-x" || it.key == "center-y" }.toMutableList()
        // Floats use Kotlin's default formatting, so 0.5f is written as "0.5".
        newQueryParams.add(QueryKeyValuePair("center-x", "$centerX"))
        newQueryParams.add(QueryKeyValuePair("center-y", "$centerY"))
        return newQueryParams
    }

    private fun urlStringByReplacingQuery(
        url: URL,
        query: String,
    ): String {
        val urlString = url.toString()
        // With no query, or a blank one, the new query is appended after a question mark.
        // Otherwise the old query text is swapped for the new one by string substitution.
        return url.query?.takeUnless { it.isBlank() }?.let {
            urlString.replace(it, query)
        } ?: "$urlString?$query"
    }
}
