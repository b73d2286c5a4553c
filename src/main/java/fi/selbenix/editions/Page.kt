/*
 * Holds one fetched page of editions; hasNext tells whether more follow.
 */
package fi.selbenix.editions

public data class Page(
    public val hasNext: Boolean,
    val editions: List<Edition>,
)
