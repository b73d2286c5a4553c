/*
 * Parses a slash-separated tag into organization and product; with no slash, the single name
 * serves as both.
 */
package fi.selbenix.editions.internal.provider

//Tags use following format: Organization/Product
sealed class ProductTag {
    data class OrgProduct(val org: String, val prod: String): ProductTag()
    data class Product(val name:String): ProductTag()
    val organization get() = when(this) {
        is Product -> name
        is OrgProduct -> org
    }
    val product get() = when(this) {
        is Product -> name
        is OrgProduct -> prod
    }

    companion object {
        /**
         * Only the first and last segments count: "a/b/c" gives OrgProduct("a", "c"), and "x"
         * gives Product("x").
         */
        fun from(combined: String): ProductTag? {
            val sequence = combined.split("/")
            val org = sequence.firstOrNull() ?: return null
            return if (sequence.size == 1) {
                Product(org)
            } else {
                val prod = sequence.lastOrNull() ?: return null
                OrgProduct(org, prod)
            }
        }
    }
}
