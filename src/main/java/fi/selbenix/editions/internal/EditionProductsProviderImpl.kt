/*
 * Adapts the database list provider's product list to a callback API: the list, which may be null,
 * is fetched inside a coroutine launched in Scopes.main and then handed to the caller.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionProductsProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider
) : EditionProductsProvider {

    override fun products(callback: (List<EditionsProduct>?) -> Unit) {
        Scopes.main.launch {
            callback(editionsDatabaseListProvider.products())
        }
    }
}
