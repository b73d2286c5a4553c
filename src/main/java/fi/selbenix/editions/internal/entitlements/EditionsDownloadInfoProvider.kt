package fi.selbenix.editions.internal.entitlements

import fi.selbenix.rxjava.Single

/** Where an edition's files and keys come from: the entitlement answer for its guid. */
interface EditionsDownloadInfoProvider {
    fun downloadInfo(guid: String, isAvailableFree: Boolean): Single<DownloadInfo>
}
