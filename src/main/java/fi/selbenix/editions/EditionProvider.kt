package fi.selbenix.editions

import androidx.annotation.MainThread
import java.util.Date
import java.util.UUID

/**
 * The two editions overloads filter differently. The first takes several product tags plus a date
 * range. The second takes exactly one tag and an optional title, so filtering by several tags
 * needs one Paginator per tag. The edition callback uses null for both "not found" and "load
 * failed". The editionCounts callback takes a non-null map and so has no null to signal failure.
 */
public interface EditionProvider {
    /**
     * Gets an [Edition].
     *
     * @param id The id of the [Edition] to fetch.
     * @param callback The callback will be called with the fetched [Edition] or null if the
     * [Edition] wasn't found, or the loading failed.
     */
    @MainThread
    public fun edition(id: UUID, callback: (Edition?) -> Unit)

    /**
     * Get a paginated Paginator of editions with the provided publishing dates, optionally for
     * only specific products.
     *
     * @param productTags Optional a subset of product tags to filter on. If null, the editions for
     * all products will be returned. See more details at [EditionsProduct].
     * @param startDate Optional start date of the editions.
     * @param endDate Optional end date for the editions.
     * @param pageSize Optional number of how many items should be in a page. If null, the default
     * page size will be used.
     *
     * @return A paginator ready to fetch the pages.
     */
    @MainThread
    public fun editions(
        productTags: List<String>? = null,
        startDate: Date? = null,
        endDate: Date? = null,
        pageSize: Int? = null,
    ): Paginator

    /**
     * Same as [editions] method where startDate and endDate are not provided, supporting the "title"
     * search parameter.
     *
     * @param title Optional text to match against the edition titles.
     * @param productTag A single product tag to filter on. If multiple products needs to be
     * filtered create a [Paginator] for each.
     * @param pageSize Optional number of how many items should be in a page.
     *
     * @return A paginator ready to fetch the pages.
     */
    @MainThread
    public fun editions(
        title: String?,
        productTag: String,
        pageSize: Int? = null,
    ): Paginator

    /**
     * Gets the counts of editions per period.
     *
     * @param productTags Optional a subset of product tags to filter on. If null, the editions for
     * all products will be returned (see more details at [EditionsProduct]).
     *
     * @param callback The callback will get a map of [Map]s for each counted period with the
     * counts in there.
     */
    @MainThread
    public fun editionCounts(
        productTags: List<String>? = null,
        callback: (Map<String, Map<String, Int>>) -> Unit,
    )
}
