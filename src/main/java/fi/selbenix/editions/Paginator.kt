package fi.selbenix.editions

/**
 * Reads a query's editions page by page; each [next] gives the following page.
 */
interface Paginator {
    fun next(callback: (Result<Page>) -> Unit)
}
