/*
 * Supplies an edition's cover bytes for a target size through a completion callback and returns a
 * Cancelable.
 */
package fi.selbenix.editions

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

interface EditionCoverBytesProvider {
    fun coverBytesForEdition(
        edition: Edition,
        targetSize: IntSize,
        completion: (ByteArray?, CoverError?) -> Unit,
    ): Cancelable
}
