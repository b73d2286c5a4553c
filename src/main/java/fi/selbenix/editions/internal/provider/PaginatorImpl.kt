/*
 * Serves query results page by page to a callback. Each next call launches on the main scope and
 * holds the shared mutex. On the first call it runs the raw query. It then reads up to pageSize
 * editions from the same cursor on the fs context, so each page continues where the last one
 * stopped. After invalidate, calls report InvalidPaginatorException.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.InvalidPaginatorException
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PaginatorImpl(
    val pageSize: Int = 0,
    val query: String,
    val db: SQLiteDatabase,
    val mutex: Mutex,
    val readEdition: (Cursor) -> Edition?
) : Paginator {

    /**
     * Created on the first next and kept across pages until the rows run out or invalidate closes
     * it.
     */
    private var cursor: Cursor? = null
    /**
     * Once the query has thrown, later pages come back as empty successes with hasNext false, not
     * as failures.
     */
    private var queryFailure = false
    private var isValid = true

    override fun next(callback: (Result<Page>) -> Unit) {
        Scopes.main.launch {
            // Holding the mutex serializes pages, so two next calls never read the cursor at once.
            mutex.withLock {
                if (!isValid) {
                    return@withLock callback(Result.failure(InvalidPaginatorException()))
                }

                if (cursor == null && !queryFailure) {
                    executeQueryIfNeeded()
                }

                val result = nextEditions()

                callback(result)
            }
        }
    }


    fun invalidate() {
        isValid = false
        cursor?.close()
    }

    /**
     * This should only be executed when the user has called [next] for the first time
     */
    private suspend fun executeQueryIfNeeded() = withContext(CoroutineContexts.fs) {
        try {
            cursor = db.rawQuery(query, null)
        } catch (e: Exception) {
            queryFailure = true
        }
    }

    private suspend fun nextEditions(): Result<Page> = withContext(CoroutineContexts.fs) {
        if (queryFailure) return@withContext Result.success(Page(false, listOf()))
        return@withContext cursor?.let {
            try {
                val editions = mutableListOf<Edition>()
                var i = 0
                // A pageSize of 0 means no limit: every remaining row goes into one page.
                while (i < pageSize || pageSize == 0) {
                    if (!it.moveToNext()) break
                    try {
                        val edition = readEdition(it)
                        // Null rows and rows that throw are skipped and do not count toward
                        // pageSize.
                        if (edition == null) continue
                        editions.add(
                            edition
                        )
                        i++
                    } catch(e: Exception) {
                        Log.error("Error parsing Edition: ${e.localizedMessage}")
                    }
                }

                // With pageSize 2 and exactly 2 rows, the loop stops on the last row, so hasNext
                // is true; the next call then returns an empty page with hasNext false.
                val afterLast = it.isAfterLast

                if (afterLast) {
                    it.close()
                }

                Result.success(
                    Page(
                        hasNext = !afterLast,
                        editions = editions
                    )
                )
            } catch (e: Exception) {
                Result.failure(InvalidPaginatorException())
            }
        } ?:
        Result.failure(InvalidPaginatorException())
    }

}
