/*
 * Refreshes the organization databases held by the catalog. The catalog is closed on the main
 * context, then one updater per configured organization whose database the catalog returns runs
 * concurrently, and finally the catalog is reopened. If the updates throw, the catalog is reopened
 * without cancellation before the error is rethrown. If reopening after a successful update fails
 * with IllegalStateException, the whole update runs once more with retries disabled.
 */
package fi.selbenix.editions.internal.provider

import androidx.annotation.VisibleForTesting
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.withOuterScopeContext
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal class CatalogDatabaseUpdater(
    private val organizationURLs: Map<String, String>,
    private val requestFactory: UrlAsyncFactory,
    @get:VisibleForTesting()
    val catalogDatabase: CatalogDatabase,
) {

    suspend fun update(
        allowRetry: Boolean = true
    ): Unit = withOuterScopeContext(fsWriteContext) {
        val mainContext = MainScope().coroutineContext
        withOuterScopeContext(mainContext) {
            catalogDatabase.close()
        }

        try {
            updateOrganizationDatabases(this)
        } catch (e: Throwable) {
            // NonCancellable lets the reopen still run when the failure is itself a cancellation,
            // so the catalog is not left closed.
            withContext(NonCancellable) {
                withOuterScopeContext(mainContext) {
                    try {
                        catalogDatabase.open()
                    } catch (openError: IllegalStateException) {
                        Log.error(openError)
                    }
                }
            }
            throw e
        }

        try {
            withOuterScopeContext(mainContext) {
                catalogDatabase.open()
            }
        } catch (e: IllegalStateException) {
            Log.error(e)
            if (!allowRetry) {
                Log.error {"Opening databases failed, giving up"}
            } else {
                Log.debug {"Opening databases failed, updating and trying again"}
                // The nested call passes false, so a second open failure is only logged and the
                // recursion stops after one retry.
                update(false)
            }
        }
    }

    private suspend fun updateOrganizationDatabases(scope: CoroutineScope) {
        // Organizations for which getOrganizationDatabase returns null are skipped, so they are
        // never updated.
        organizationURLs.entries.mapNotNull { organizationUrl ->
            catalogDatabase.getOrganizationDatabase(organizationUrl.key)?.let { organizationDatabase ->
                OrganizationDatabaseUpdater(organizationUrl.value, requestFactory, organizationDatabase)
            }
        }
            .map { updater ->
                Log.info("updating ${updater.url}....")
                // Each update starts in the caller's scope and all are awaited together; awaitAll
                // rethrows the first failure, which the catch in update handles.
                scope.async {
                    updater.update()
                }
            }
            .awaitAll()
    }
}
