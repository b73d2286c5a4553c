package fi.selbenix.editions

/**
 * A product, retrieved by [EditionProductsProvider.products]. Used to be able to ask for
 * editions including/excluding specific products.
 *
 * @param tag The product tag.
 *
 * @param displayName The actual name of the product.
 */
public data class EditionsProduct(
    val tag: String,
    val displayName: String,
)
