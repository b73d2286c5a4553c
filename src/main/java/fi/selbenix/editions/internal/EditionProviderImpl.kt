/*
 * Forwards edition queries to the database list provider. Paginated listings return the provider's
 * Paginator directly, while single-edition and count lookups run in a coroutine from Scopes.main
 * and deliver their results through callbacks.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.Date
import java.util.UUID

internal class EditionProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider
) : EditionProvider {

    override fun editions(
        productTags: List<String>?,
        startDate: Date?,
        endDate: Date?,
        pageSize: Int?
    ): Paginator {
        return editionsDatabaseListProvider.editions(
            productTags, startDate, endDate, pageSize
        )
    }

    override fun editions(title: String?, productTag: String, pageSize: Int?): Paginator {
        // A null title becomes an empty string, so the provider always receives a non-null title.
        return editionsDatabaseListProvider.editions(title.orEmpty(), productTag, pageSize)
    }

    /**
     * The callback gets null whenever the provider finds no edition for this id.
     */
    override fun edition(id: UUID, callback: (Edition?) -> Unit) {
        Scopes.main.launchWithOuterScope {
            callback(editionsDatabaseListProvider.edition(id))
        }
    }

    override fun editionCounts(
        productTags: List<String>?,
        callback: (Map<String, Map<String, Int>>) -> Unit
    ) {
        Scopes.main.launchWithOuterScope {
            callback(editionsDatabaseListProvider.editionCounts(productTags))
        }
    }
}
