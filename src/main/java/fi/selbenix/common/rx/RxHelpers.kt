package fi.selbenix.common.rx

import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.common.UiThreadExecutor
import java.net.URL

object UiScheduler {
    val scheduler: Scheduler = Schedulers.from(UiThreadExecutor)
}

/** The subscription runs until the source ends; nothing keeps it to dispose it early. */
@Suppress("UnusedReceiverParameter")
fun Disposable.ignoreDisposable() = Unit

/** A download of url that failed. */
class DownloadError(val url: URL, cause: Throwable) : Exception("Download failed: $url", cause)
