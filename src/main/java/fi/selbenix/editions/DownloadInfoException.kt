/*
 * Sealed failure cases for download info: entitlement problems, a missing token, network errors
 * and an unknown catch-all, each a singleton.
 */
package fi.selbenix.editions

sealed class DownloadInfoException : Exception() {
    data object EntitlementsExpired : DownloadInfoException()
    data object InvalidEntitlements : DownloadInfoException()
    data object NoEntitlements : DownloadInfoException()
    data object NoToken : DownloadInfoException()
    data object Network : DownloadInfoException()
    data object Unknown : DownloadInfoException()
}
