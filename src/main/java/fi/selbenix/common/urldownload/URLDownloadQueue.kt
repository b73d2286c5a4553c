/*
 * Runs URLDownloads through Cronet with a bounded number in flight. Queue changes are posted as
 * tasks to backgroundExecutor, by default a single thread, so the pending deque, the running list
 * and the cancel-wait state are changed only from tasks on that executor. The Cronet engine and
 * request factory are built on that executor at construction. Until then startNextDownload finds
 * no factory and leaves downloads queued, and a later queue or completion event tries again.
 * Completions arrive through CronetRequestCompletionListener and free a slot for the next
 * download.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL
import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.asCoroutineDispatcher
import org.chromium.net.CronetEngine

class URLDownloadQueue @JvmOverloads constructor(
    private val name: String,
    context: Context,
    override val urlDownloadFactory: UrlDownloadFactory = defaultUrlDownloadFactory(),
    private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(),
    private val cacheConfig: CronetFactory.CacheConfig? = null,
) : IUrlDownloadQueue, CronetRequestCompletionListener {

    private var cronetEngine: CronetEngine? = null
    private var requestFactory: CronetRequestFactory? = null
    private val requestExecutor = Executors.newSingleThreadExecutor()
    private var maxConcurrency = 10
    private val urlDownloads: Deque<URLDownload> = ArrayDeque()
    private val runningURLDownloads = mutableListOf<URLDownload>()
    /**
     * Set only while shutDown waits; holds the running downloads whose cancellation has not been
     * confirmed, and cancelContinuation resumes shutDown once it empties.
     */
    private var downloadsWaitingForCancel: MutableList<URLDownload>? = null
    private var cancelContinuation: Continuation<Unit>? = null

    init {
        initHttpClient(context)
    }

    suspend fun shutDown() {
        withOuterScopeContext(backgroundExecutor.asCoroutineDispatcher()) {
            Log.debug { "Shutting down queue: $name" }

            // The engine is shut down only after every previously running download has reported
            // onCancelCompleted; queued downloads are canceled but not waited for.
            val canceledDownloads = cancelDownloads()
            waitForCancelCompletion(canceledDownloads)

            cronetEngine?.shutdown()
            cronetEngine = null
            requestExecutor.shutdown()
            requestFactory = null
            Log.debug { "Shutdown complete" }
        }
    }

    private fun initHttpClient(context: Context) {
        backgroundExecutor.execute {
            cronetEngine = CronetFactory.create(
                context,
                disableCertificatePinning = UrlDownloadQueueSettings.INSTANCE.isCertificatePinningDisabled(),
                cacheConfig = cacheConfig,
            )

            requestFactory = CronetRequestFactory(
                cronetEngine!!,
                requestExecutor,
                this,
            )
        }
    }

    override fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int) {
        // Values below 1 are ignored, so setMaxConcurrentDownloads(0) logs a warning and keeps the
        // previous limit.
        if (maxConcurrentDownloads < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue")
            return
        }

        maxConcurrency = maxConcurrentDownloads
    }

    @Synchronized
    private fun startNextDownload() {
        backgroundExecutor.execute {
            // Nothing starts while the factory is unset, that is before initialisation finishes or
            // after shutDown, or while maxConcurrency downloads are already running.
            requestFactory?.let { requestFactory ->
                if (runningURLDownloads.size < maxConcurrency) {
                    var download: URLDownload? = urlDownloads.pollFirst()

                    if (download != null) {
                        // A canceled download is dropped from the deque without starting, and the
                        // next one is tried.
                        if (download.isCanceled) {
                            startNextDownload()
                            return@execute
                        }

                        download.setQueue(this)
                        Log.debug("Starting download for URL: " + download.url)
                        download.notifyListenerOnStart()

                        // A download counts as running only once start() succeeds; a failure
                        // reports completion with the exception and takes no slot.
                        try {
                            val request = requestFactory.request(download)
                            request.start()
                            runningURLDownloads.add(download)
                        } catch (e: Exception) {
                            Log.error(e)
                            download.notifyListenerOnDownloadComplete(false, e)
                        }

                        // Re-posting keeps filling free slots one task at a time, so with a limit
                        // of 10 and 3 running, up to 7 more start; it stops when the deque is
                        // empty or the limit is reached.
                        startNextDownload()
                    }
                }
            }
        }
    }

    @Synchronized
    override fun queueDownload(download: URLDownload) {
        queueDownload(download, false)
    }

    @Synchronized
    override fun queueDownload(download: URLDownload, prioritized: Boolean) {
        backgroundExecutor.execute {
            download.setQueue(this)
            download.reset()
            // Prioritized downloads go to the front of the deque and are polled next.
            if (prioritized) {
                urlDownloads.addFirst(download)
            } else {
                urlDownloads.addLast(download)
            }
            startNextDownload()
        }
    }

    @Synchronized
    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        backgroundExecutor.execute {
            // Matching queued downloads are canceled in place and later skipped by
            // startNextDownload; running downloads with the same URL are not touched.
            val downloads = ArrayList(urlDownloads)
            for (next in downloads) {
                if (next.url == download.url) {
                    next.cancel()
                }
            }
            queueDownload(download, true)
        }
    }

    @Synchronized
    override fun cancelAllDownloads() {
        backgroundExecutor.execute {
            cancelDownloads()
        }
    }

    private fun cancelDownloads(): Collection<URLDownload> {
        // Both collections are copied and cleared before any cancel() call, so the loops iterate
        // over snapshots that later changes to the collections cannot disturb.
        val queuedDownloads = ArrayList<URLDownload>(urlDownloads)
        val canceledDownloads = ArrayList<URLDownload>(runningURLDownloads)

        urlDownloads.clear()
        runningURLDownloads.clear()

        for (download in canceledDownloads) {
            download.cancel()
        }

        for (download in queuedDownloads) {
            download.cancel()
        }

        // Only the previously running downloads are returned, and shutDown waits for these alone.
        return canceledDownloads
    }

    private suspend fun waitForCancelCompletion(canceledDownloads: Collection<URLDownload>) {
        // With nothing running, the coroutine resumes at once; otherwise the continuation is
        // stored and later resumed by checkCancelCompletion.
        suspendCoroutine { continuation ->
            if (canceledDownloads.isEmpty()) {
                continuation.resume(Unit)
            } else {
                downloadsWaitingForCancel = canceledDownloads.toMutableList()
                cancelContinuation = continuation
            }
        }
    }

    private fun checkCancelCompletion(download: URLDownload) {
        val remaining = downloadsWaitingForCancel
        if (remaining?.contains(download) == true) {
            remaining.remove(download)
        }

        // A null list also counts as finished, so a stored continuation is resumed and cleared
        // once and is not resumed twice.
        if (remaining?.isEmpty() != false) {
            downloadsWaitingForCancel = null
            cancelContinuation?.resume(Unit)
            cancelContinuation = null
        }
    }

    override fun onDownloadCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            // Removing the finished download frees its slot before the next one is started.
            runningURLDownloads.remove(download)
            startNextDownload()
        }
    }

    override fun onCancelCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            checkCancelCompletion(download)
        }
    }

    /**
     * Only removes the download from the queue's own collections; it neither cancels the request
     * nor notifies listeners.
     */
    fun cancelDownload(download: URLDownload) {
        backgroundExecutor.execute {
            Log.debug("Canceling download for URL: " + download.url)
            runningURLDownloads.remove(download)
            urlDownloads.remove(download)
        }
    }

    override fun toString(): String {
        return "URLDownloadQueue{" +
            "mURLDownloads=" + urlDownloads +
            ", mRunningURLDownloads=" + runningURLDownloads +
            ", mName='" + name + '\''.toString() +
            ", mUrlDownloadFactory=" + urlDownloadFactory +
            ", mMaxConcurrency=" + maxConcurrency +
            '}'.toString()
    }
}

/**
 * Default [UrlDownloadFactory] that creates [URLDownload]s either to memory or to a file.
 */
internal fun defaultUrlDownloadFactory() = object : UrlDownloadFactory {
    override fun downloadToMemory(url: URL) = URLDownload(url)
    override fun downloadToFile(url: URL, destinationFile: File) = URLDownload(url, destinationFile)
}
