/*
 * Paginator that hands back a single empty page with no further pages.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator

class EmptyPaginator: Paginator {
    override fun next(callback: (Result<Page>) -> Unit) {
        callback(Result.success(
            Page(false, listOf()))
        )
    }
}
