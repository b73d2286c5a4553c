/*
 * Supplies edition covers as bitmaps or raw bytes, scaled to a requested size. Each request builds
 * a scaled cover URL, samples connectivity once, and hands the work to a CoverProvider backed by
 * an EditionsCoverCache. Both share the filesystem executor, and the provider also uses the CPU
 * executor and the download queue. Results are observed on the UI scheduler and delivered through
 * a completion lambda, inside a Cancelable that owns the Rx subscription. Non-positive sizes
 * complete synchronously with an error. A top-level function derives a cache key from an edition's
 * id and a hash of its cover URL.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.CoverError
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.disposables.Disposable
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class EditionCoverProviderImpl(
    private val downloadQueue: IUrlDownloadQueue,
    context: Context,
    private val isInternetConnectionAvailableProvider: () -> Boolean,
    keepInCachePolicy: KeepInCachePolicy
) : EditionCoverProvider {
    /**
     * The cache lives in internal storage and applies the given keep-in-cache policy; the cover
     * provider below reads and writes it.
     */
    private val cache = EditionsCoverCache(
        DataStorage.editionsCoverCacheDir(context, StorageOption.INTERNAL),
        ExecutorPool.fsExecutor,
        keepInCachePolicy
    )

    private val coverProvider = CoverProvider(
        cache,
        ExecutorPool.fsExecutor,
        ExecutorPool.cpuExecutor,
        downloadQueue
    )

    override fun coverBitmapForEdition(
        edition: Edition,
        boundingBoxSize: IntSize,
        completion: (Bitmap?, CoverError?) -> Unit
    ): Cancelable {
        val coverUrl = coverUrlForEdition(edition, boundingBoxSize)
        // Both dimensions must be positive. For a 0x300 box, completion runs immediately with
        // INVALID_BOUNDING_BOX, inside this call, and an ErrorCancelable is returned.
        return if (boundingBoxSize.width > 0 && boundingBoxSize.height > 0) {
            // Connectivity is checked once per request, and the resulting offline flag is passed
            // to the cover provider for that request only.
            val offline = !isInternetConnectionAvailableProvider.invoke()
            CoverProviderCancelable(edition, coverUrl, boundingBoxSize, offline, completion)
        } else {
            completion.invoke(null, CoverError.INVALID_BOUNDING_BOX)
            return ErrorCancelable()
        }
    }

    override fun coverBytesForEdition(
        edition: Edition,
        targetSize: IntSize,
        completion: (ByteArray?, CoverError?) -> Unit
    ): Cancelable {
        return if (targetSize.width > 0 && targetSize.height > 0) {
            val coverUrl = coverUrlForEdition(edition, targetSize)
            val offline = !isInternetConnectionAvailableProvider()
            CoverBytesProviderCancelable(edition, coverUrl, offline, completion)
        } else {
            completion.invoke(null, CoverError.INVALID_BOUNDING_BOX)
            ErrorCancelable()
        }
    }

    fun purgeCache() {
        cache.purge()
    }

    /**
     * The cover URL is rewritten to a scaled variant that fits within the given size using FIT
     * mode.
     */
    private fun coverUrlForEdition(edition: Edition, boundingBoxSize: IntSize): URL {
        return URL(
            ScaledImageUrlProvider.scaledImageUrl(
                edition.coverUrl,
                boundingBoxSize,
                1,
                ScaledImageUrlProvider.ScaledImageMode.FIT
            )
        )
    }

    /**
     * The subscription starts in init, so the request is already running when the constructor
     * returns. An error reports NO_CACHED_COVER unless the request was cancelled. Any result that
     * still arrives after cancel reports CANCELED.
     */
    private inner class CoverProviderCancelable(
        edition: Edition,
        coverUrl: URL,
        boundingBoxSize: IntSize,
        offline: Boolean,
        private val completion: (Bitmap?, CoverError?) -> Unit
    ) : Cancelable {
        private var didCancel: Boolean = false
        private var disposable: Disposable? = null

        init {
            disposable = coverProvider.getCover(edition, coverUrl, boundingBoxSize, offline)
                .observeOn(UiScheduler.scheduler)
                .subscribeBy(
                    onError = {
                        if (!didCancel) {
                            completion.invoke(null, CoverError.NO_CACHED_COVER)
                        } else {
                            completion.invoke(null, CoverError.CANCELED)
                        }
                    },
                    onSuccess = { bitmap ->
                        if (!didCancel) {
                            completion.invoke(bitmap, null)
                        } else {
                            completion.invoke(null, CoverError.CANCELED)
                        }
                    }
                )
        }

        /**
         * The subscription is disposed before the flag is set. The reference is cleared, so
         * calling cancel again only re-sets the flag.
         */
        override fun cancel() {
            disposable?.dispose()
            disposable = null
            didCancel = true
        }

        override val isCanceled: Boolean
            get() = didCancel
    }

    /**
     * Works like the bitmap variant, except that no size reaches the provider; the target size
     * only shapes the URL.
     */
    private inner class CoverBytesProviderCancelable(
        edition: Edition,
        coverUrl: URL,
        offline: Boolean,
        private val completion: (ByteArray?, CoverError?) -> Unit
    ) : Cancelable {
        private var didCancel: Boolean = false
        private var disposable: Disposable? = null

        init {
            disposable = coverProvider.getCoverBytes(edition, coverUrl, offline)
                .observeOn(UiScheduler.scheduler)
                .subscribeBy(
                    onError = {
                        if (!didCancel) {
                            completion.invoke(null, CoverError.NO_CACHED_COVER)
                        } else {
                            completion.invoke(null, CoverError.CANCELED)
                        }
                    },
                    onSuccess = { bytes ->
                        if (!didCancel) {
                            completion.invoke(bytes, null)
                        } else {
                            completion.invoke(null, CoverError.CANCELED)
                        }
                    }
                )
        }

        override fun cancel() {
            disposable?.dispose()
            disposable = null
            didCancel = true
        }

        override val isCanceled: Boolean
            get() = didCancel
    }
}

/**
 * Builds a key of the form "<edition id>@<hash of cover URL>". Editions that share an id but have
 * different cover URLs therefore get different keys.
 */
fun cacheKeyForEdition(edition: Edition): String {
    val coverUrlBytes = edition.coverUrl.toByteArray()

    val coverUrlHash = try {
        // Each SHA-256 digest byte is printed as two lowercase hex digits, and negative bytes are
        // printed in unsigned form. The hash is therefore always 64 characters.
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(coverUrlBytes)
        hashBytes.joinToString("") { "%02x".format(it) }
    } catch (e: NoSuchAlgorithmException) {
        // Fletcher-16 style checksum when SHA-256 is unavailable
        var p = 0.toUByte()
        var q = 0.toUByte()
        coverUrlBytes.forEach { b ->
            p = ((p + b.toUByte()) % 255u).toUByte()
            q = ((q + p) % 255u).toUByte()
        }
        p.toString(16).padStart(2, '0') + q.toString(16).padStart(2, '0')
    }

    return "${edition.id}@${coverUrlHash}"
}
