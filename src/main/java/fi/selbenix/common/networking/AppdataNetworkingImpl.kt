/*
 * Exposes one download queue both as the queue and as its download factory, passing each call to
 * the queue or to its factory.
 */
package fi.selbenix.common.networking

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownloadQueue

/**
 * [AppdataNetworking] over one [URLDownloadQueue] and its download factory.
 */
class AppdataNetworkingImpl private constructor(queue: URLDownloadQueue) :
    AppdataNetworking, IUrlDownloadQueue by queue, UrlDownloadFactory by queue.urlDownloadFactory {

    /**
     * The queue gets a fixed name and the application context, so it does not keep the caller's
     * activity.
     */
    constructor(context: Context) : this(URLDownloadQueue("fi.selbenix.appdata", context.applicationContext))
}
