/*
 * Declares the coroutine API for URL downloads. Suspend functions return one finished response,
 * while the Flow variants report progress before a final event. The Memory and File variants
 * differ in the response type the caller receives.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import java.net.MalformedURLException
import kotlinx.coroutines.flow.Flow

public interface UrlAsyncFactoryInterface {

    @Throws(MalformedURLException::class)
    public suspend fun makeMemory(url: String): UrlDownloadResponse.Memory

    public suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse.Memory

    public suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse.File

    public fun makeMemoryFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.Memory>>

    public fun makeFileFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.File>>
}
