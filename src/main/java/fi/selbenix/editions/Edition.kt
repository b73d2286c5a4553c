package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

/**
 * An edition of a periodical.
 */
data class Edition(
    val id: UUID,
    val coverSize: IntSize,
    val title: String,
    val description: String?,
    val date: Date,
    val featuredUntil: Date?,
    val isFree: Boolean,
    val productTag: String,
    val productName: String,
    @DiscouragedApi internal val coverUrl: String,
    @DiscouragedApi internal val metadataVersion: Int,
    @DiscouragedApi internal val packageVersion: Int,
) {
    // The part of the product tag before the first "/"
    @DiscouragedApi
    val organizationTag = productTag.split("/")[0]
}
