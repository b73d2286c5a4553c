/*
 * Asynchronously supplies an edition's cover bitmap for a bounding box size, passing a bitmap or
 * CoverError to the completion.
 */
package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

@DiscouragedApi
interface EditionCoverBitmapProvider {
    @ExperimentalApi
    fun coverBitmapForEdition(
        edition: Edition,
        boundingBoxSize: IntSize,
        completion: (Bitmap?, CoverError?) -> Unit,
    ): Cancelable
}
