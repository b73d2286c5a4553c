/*
 * Fetches DownloadInfo for an edition from an HTTP endpoint as an Rx Single. Free editions are
 * first requested without a token, and other editions first obtain one from TokenProvider.
 * downloadInfo(guid, jwt) performs one request and maps the HTTP status to a
 * DownloadInfoException. The two fetchDownloadInfoWithJwt overloads wrap that request so that an
 * expired, missing or insufficient token leads to asking for a new token and trying again.
 * retryIfPossible clears the canTryToUpdateJwt flag, which limits this to a single retry.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.token
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import java.net.URL
import java.util.UUID

/* Android implementation of interface that fetches download info from REST endpoint */

class DownloadInfoProvider(
    /*
     * Endpoint which is used to query the download info.
     * The query looks like `<url>/<guid>.json?accepted_variants=<variants>`,
     * with a bearer token passed when one is available.
     */
    private val url: URL,
    private val appdataNetworking: AppdataNetworking,
    private val tokenProvider: TokenProvider,
    variants: Array<String>
) : EditionsDownloadInfoProvider {

    /**
     * The variants are joined once, so each request sends them as one comma-separated
     * accepted_variants value; for example, ["a","b"] becomes "a,b".
     */
    private val variants: String = variants.joinToString(",")

    override fun downloadInfo(
        guid: String,
        isAvailableFree: Boolean,
    ): Single<DownloadInfo> =
        if (isAvailableFree) {
            // No token is requested up front; one is fetched only if the response reports NoToken,
            // EntitlementsExpired or NoEntitlements.
            fetchDownloadInfoWithJwt(guid, jwt = null, canTryToUpdateJwt = true)
        } else {
            // A guid that is not a UUID is logged and passed as null, so the token request still
            // proceeds.
            val uuid = try { UUID.fromString(guid) } catch (t: Throwable) { Log.warn(t); null }
             fetchDownloadInfoWithJwt(
                guid, requestReason = TokenProvider.RequestReason.NoToken(uuid), canTryToUpdateJwt = true
             )
        }

    /**
     * Asks TokenProvider for a token for the given reason. An empty token fails with NoToken, and
     * that error is not retried, because this Single lies outside the onErrorResumeNext of the
     * other overload.
     */
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        requestReason: TokenProvider.RequestReason,
        canTryToUpdateJwt: Boolean
    ): Single<DownloadInfo> =
        tokenProvider.token(requestReason, TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD)
            .flatMap { (token) ->
                token?.let {
                    // The destructured token is sent with the request, and the retry flag passes
                    // through unchanged.
                    fetchDownloadInfoWithJwt(guid, it, canTryToUpdateJwt)
                } ?: Single.error(DownloadInfoException.NoToken)
            }

    /**
     * Performs the request and, for the three token-related errors, may fetch a new token with a
     * reason that matches the failure; every other error passes through unchanged.
     */
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwt: String?,
        canTryToUpdateJwt: Boolean
    ): Single<DownloadInfo> =
        downloadInfo(guid, jwt)
            .onErrorResumeNext { error ->
                when (error) {
                     is DownloadInfoException.EntitlementsExpired ->
                         retryIfPossible(
                             canTryToUpdateJwt, guid, error,
                             TokenProvider.RequestReason.NoAccess
                         )
                    is DownloadInfoException.NoEntitlements -> {
                        // An unparsable guid becomes a null UUID instead of failing the retry.
                        val uuid = try { UUID.fromString(guid) } catch (t: Throwable) {
                            Log.warn(t); null }
                        retryIfPossible(
                            canTryToUpdateJwt, guid, error,
                            TokenProvider.RequestReason.NoEntitlements(uuid)
                        )

                    }
                    is DownloadInfoException.NoToken ->  retryIfPossible(
                        canTryToUpdateJwt, guid, error,
                        TokenProvider.RequestReason.NoToken()
                    )
                    else -> Single.error(error)
                }
            }

    /**
     * When the flag is true, this requests a new token for retryReason and repeats the download
     * with the flag set to false, so a second token-related failure surfaces as its own error
     * instead of looping. Otherwise it re-emits the original error.
     */
    private fun retryIfPossible(
        canTryToUpdateJwt: Boolean, guid: String, error: Throwable,
        retryReason: TokenProvider.RequestReason
    ): Single<DownloadInfo> = if (canTryToUpdateJwt) {
        fetchDownloadInfoWithJwt(guid, retryReason, canTryToUpdateJwt = false)
    } else {
        Single.error(error)
    }

    /**
     * Builds <url>/<guid>.json?accepted_variants=…, attaches the bearer token if one is given, and
     * completes the Single from the download listener.
     */
    private fun downloadInfo(guid: String, jwt: String? = null): Single<DownloadInfo> =
        Single.create { emitter: SingleEmitter<DownloadInfo> ->
            val requestUrl = URL(
                url.toAndroidUri().buildUpon().appendPath("$guid.json")
                    .appendQueryParameter("accepted_variants", variants)
                    .build().toString()
            )
            // No bearer token is set when jwt is null; the 400 branch below tells requests apart
            // by whether an Authorization header is present.
            val request =
                appdataNetworking.downloadToMemory(requestUrl)
                    .also { async -> jwt?.let { async.setBearerToken(it) } }

            request.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                    // A null body counts as a network failure before the status is examined,
                    // whatever the status code is.
                    val responseString = download.responseAsUTF8String
                    if (responseString == null) {
                        emitter.onErrorIfNotDisposed(DownloadInfoException.Network)
                        return
                    }
                    // Integer division sends every 2xx status to the parser, for example 204/100
                    // == 2, while 299 → 2 and 300 → 3. The parser's three results map to success,
                    // Unknown or InvalidEntitlements.
                    if (download.httpStatusCode / 100 == 2) {
                        when (val result = DownloadInfoParser.parse(responseString)) {
                            is DownloadInfoParser.Result.Ok ->
                                emitter.onSuccessIfNotDisposed(result.downloadInfo)
                            is DownloadInfoParser.Result.ParsingFailed ->
                                emitter.onErrorIfNotDisposed(DownloadInfoException.Unknown)
                            is DownloadInfoParser.Result.InvalidEntitlement ->
                                emitter.onErrorIfNotDisposed(
                                    DownloadInfoException.InvalidEntitlements
                                )
                        }
                        return
                    }
                    // 401 maps to EntitlementsExpired and 403 maps to NoEntitlements, and the jwt
                    // overload may retry both with a new token.
                    if (download.httpStatusCode == 401) {
                        emitter.onErrorIfNotDisposed(DownloadInfoException.EntitlementsExpired)
                        return
                    }
                    if (download.httpStatusCode == 403) {
                        emitter.onErrorIfNotDisposed(DownloadInfoException.NoEntitlements)
                        return
                    }
                    // A 400 counts as NoToken only when the request went out without an
                    // Authorization header; a 400 that has one falls through to Unknown.
                    if (download.httpStatusCode == 400 && request.getRequestHeader("Authorization") == null) {
                        emitter.onErrorIfNotDisposed(DownloadInfoException.NoToken)
                        return
                    }
                    // Every other status, such as 3xx or 5xx, becomes Unknown and is never
                    // retried.
                    emitter.onErrorIfNotDisposed(DownloadInfoException.Unknown)
                }
            })
            appdataNetworking.queueDownload(request, true)
        }
}
