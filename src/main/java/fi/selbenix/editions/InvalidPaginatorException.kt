package fi.selbenix.editions

/**
 * The paginator can no longer be read: the catalog it reads was closed (e.g. by a feed update).
 */
class InvalidPaginatorException : Exception("Paginator is no longer valid")
