/*
 * Supplies edition covers, either as bitmaps or as raw bytes, using the disk cache when it is good
 * enough and otherwise downloading through the shared queue. Cache reads and writes run on the
 * file-system executor, and scaling of cached covers runs on the CPU executor. Both public methods
 * follow the same path: when offline they go straight to the cache; otherwise they check the
 * cache, download if needed, and fall back to the cache on any error.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.editions.Edition
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.net.URL
import java.util.concurrent.Executor

internal class CoverProvider(private val cache: EditionsCoverCache, fsExecutor: Executor, cpuExecutor: Executor, downloadQueue: IUrlDownloadQueue) {

    private val urlSingleFactory: UrlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private val fsScheduler: Scheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler: Scheduler = Schedulers.from(cpuExecutor)

    /**
     * Only covers taken from the cache are scaled to the box; a downloaded bitmap is returned at
     * its decoded size.
     */
    fun getCover(edition: Edition, url: URL, boundingBoxSize: IntSize, offline: Boolean): Single<Bitmap> {
        if (offline) {
            return getCoverFromCache(edition, boundingBoxSize)
        }

        // Starting from just(Unit) on fsScheduler moves the cache lookup below off the calling
        // thread.
        return Single.just(Unit).observeOn(fsScheduler)
            .flatMap {
                val cachedSize = cache.coverSizeForEdition(edition)
                // A cached cover is reused if it reaches the box in either dimension; for example,
                // a 600x900 cover serves a 500x1000 box because 600 >= 500.
                if (cachedSize != null && coverSizeIsBigEnough(cachedSize, boundingBoxSize)) {
                    val bitmap = cache.coverForEdition(edition) ?: throw Exception("no cover in cache")
                    Single.just(scaleCover(bitmap, boundingBoxSize))
                } else {
                    urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url)).observeOn(fsScheduler).map { memory ->
                        val bitmap = BitmapFactory.decodeByteArray(memory.bytes, 0, memory.bytes.size)
                        // Only replace the cached cover with a wider one
                        if ((cachedSize?.width ?: 0) < bitmap.width) {
                            // With nothing cached the comparison uses width 0, so any decoded
                            // cover is saved.
                            cache.saveCoverForEdition(edition, memory.bytes)
                        }
                        bitmap
                    }
                }
            }.onErrorResumeNext(getCoverFromCache(edition, boundingBoxSize))
    }

    /**
     * Returns encoded bytes, so cached data is neither decoded nor scaled.
     */
    fun getCoverBytes(edition: Edition, url: URL, offline: Boolean): Single<ByteArray> {
        if (offline) {
            return getCoverBytesFromCache(edition)
        }

        return Single.just(Unit).observeOn(fsScheduler)
            .flatMap {
                // Any cached entry is returned as it is, with no size check, unlike getCover.
                if (cache.coverSizeForEdition(edition) != null) {
                    val bytes = cache.coverBytesForEdition(edition) ?: throw Exception("no cover in cache")
                    Single.just(bytes)
                } else {
                    urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url)).observeOn(fsScheduler).map { memory ->
                        // Only cache the bytes if they decode to an image
                        val bitmap = BitmapFactory.decodeByteArray(memory.bytes, 0, memory.bytes.size)
                        // Bytes that fail to decode are still returned to the caller; they are
                        // just not stored.
                        if (bitmap != null) {
                            cache.saveCoverForEdition(edition, memory.bytes)
                        }
                        memory.bytes
                    }
                }
            }.onErrorResumeNext(getCoverBytesFromCache(edition))
    }

    /**
     * Reaching the box in one dimension is enough because scaleCover fits the cover by its tighter
     * side.
     */
    private fun coverSizeIsBigEnough(coverSize: IntSize, boundingBoxSize: IntSize): Boolean {
        return coverSize.width >= boundingBoxSize.width || coverSize.height >= boundingBoxSize.height
    }

    private fun getCoverFromCache(edition: Edition, boundingBoxSize: IntSize): Single<Bitmap> {
        return Single
                .just(Unit)
                .observeOn(fsScheduler)
                .map { cache.coverForEdition(edition) ?: throw Exception("no cached bitmap") }
                .observeOn(cpuScheduler).map { bitmap -> scaleCover(bitmap, boundingBoxSize) }
    }

    /**
     * The final observeOn only moves delivery of the bytes to the CPU executor; no work runs
     * there.
     */
    private fun getCoverBytesFromCache(edition: Edition): Single<ByteArray> {
        return Single
                .just(Unit)
                .observeOn(fsScheduler)
                .map { cache.coverBytesForEdition(edition) ?: throw Exception("no cached bitmap") }
                .observeOn(cpuScheduler)
    }

    // Fits the cover inside the bounding box, keeping its aspect ratio
    private fun scaleCover(cover: Bitmap, boundingBoxSize: IntSize): Bitmap {
        // This is the width the cover would have at the box height, capped at the box width; for
        // example, a 400x600 cover in a 300x300 box gives min(400*300/600 = 200, 300) = 200.
        val scale = minOf(cover.width * boundingBoxSize.height.toFloat() / cover.height, boundingBoxSize.width.toFloat())
        val width = Math.rint(scale.toDouble()).toInt()
        // Height is derived from the rounded width to keep the ratio: 600*200/400 = 300.
        val height = Math.rint((cover.height.toFloat() * width / cover.width).toDouble()).toInt()
        // When no resize is needed, the same bitmap is returned instead of allocating a copy.
        if (width == cover.width && height == cover.height) {
            return cover
        }
        return Bitmap.createScaledBitmap(cover, width, height, true)
    }
}
