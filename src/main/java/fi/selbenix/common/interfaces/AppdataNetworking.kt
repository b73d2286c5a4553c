package fi.selbenix.common.interfaces

/**
 * The SDK's HTTP access: a download queue that also makes the downloads.
 */
interface AppdataNetworking : IUrlDownloadQueue, UrlDownloadFactory
