/*
 * Keeps a local catalog database of editions up to date from per-organisation issue-list URLs and
 * answers product, edition and count queries from it. Construction opens the database and builds
 * an updater that downloads through the given queue. update() runs one refresh at a time while
 * holding the mutex that the database was also given, then signals updateFlow. Suspending reads
 * move to the fs context and take the same mutex, so they do not overlap a refresh; the paginated
 * editions queries go straight to the database.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator

import java.util.Date
import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EditionsDatabaseListProvider(
    catalogsDatabasePath: String,
    editionsIssueListUrlTemplate: String,
    editionOrgs: List<String>,
    downloadQueue: IUrlDownloadQueue
) {
    /**
     * Non-null only while a refresh is running; update() hands this back instead of launching a
     * second one.
     */
    private var catalogUpdateJob: Job? = null

    private val mutex = Mutex()

    /**
     * With no replay, only current collectors hear of an update; the one-slot DROP_OLDEST buffer
     * lets emit return without suspending, so unread signals collapse into one.
     */
    private val mutableUpdateFlow = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val updateFlow: SharedFlow<Unit> = mutableUpdateFlow.asSharedFlow()

    private val catalogDatabase: CatalogDatabase = CatalogDatabase(editionOrgs, catalogsDatabasePath, mutex)
    private val catalogDatabaseUpdater: CatalogDatabaseUpdater

    init {
        try {
            catalogDatabase.open()
        } catch (e: Throwable) {
            Log.warn(e)
        }
        // For example, org "abc" with template "base/{{org}}/issues" maps "abc" to
        // "base/abc/issues".
        val catalogUrlProvider = editionOrgs.associateWith { editionsIssueListUrlTemplate.replace("{{org}}", it) }
        val factory = UrlAsyncFactory(downloadQueue)
        catalogDatabaseUpdater = CatalogDatabaseUpdater(catalogUrlProvider, factory, catalogDatabase)
    }

    // An update already in progress is returned instead of starting a new one.
    suspend fun update(): Job = withOuterScopeContext(fsWriteContext) {
        catalogUpdateJob?.let { return@withOuterScopeContext it }

        val job = launchWithOuterScope {
            try {
                mutex.withLock {
                    catalogDatabaseUpdater.update()
                    async { mutableUpdateFlow.emit(Unit) }
                }
            } finally {
                // Runs on success, failure or cancellation, so a failed refresh does not block
                // later update() calls.
                catalogUpdateJob = null
            }
        }
        catalogUpdateJob = job
        return@withOuterScopeContext job
    }

    suspend fun products(): List<EditionsProduct> = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.products()
        }
    }

    suspend fun edition(id: UUID): Edition? = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.edition(id)
        }
    }

    fun editions(
        productTags: List<String>?,
        startDate: Date?,
        endDate: Date?,
        pageSize: Int?,
    ): Paginator {
        // Tags that ProductTag.from cannot parse are dropped; a null list is passed on as null.
        val productNames = productTags?.mapNotNull {
            ProductTag.from(it)
        }

        return catalogDatabase.editions(productNames, startDate, endDate, pageSize)
    }

    fun editions(
        title: String,
        productTag: String,
        pageSize: Int?,
    ): Paginator {
        // An unknown tag returns an empty paginator without querying the database.
        val product = ProductTag.from(productTag)
            ?: return EmptyPaginator()
        return catalogDatabase.editions(
            title = title,
            productTag = product,
            pageSize = pageSize
        )
    }

    suspend fun editionCounts(
        productTags: List<String>?,
    ): Map<String, Map<String, Int>> = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            val productNames = productTags?.mapNotNull {
                ProductTag.from(it)
            }

            return@withContext catalogDatabase.editionCounts(productNames)
        }
    }

}
