package fi.selbenix.editions

import androidx.annotation.MainThread

/**
 * A null list means loading failed, which differs from an empty list of products.
 */
public interface EditionProductsProvider {
    /**
     * Gets a list of [EditionsProduct], which contain the product name and tag. These products can
     * be used to get the editions for a specific subset of products.
     *
     * @param callback The callback will be called with the products. If the result is null this
     * means that the loading failed.
     */
    @MainThread
    public fun products(callback: (List<EditionsProduct>?) -> Unit)
}
