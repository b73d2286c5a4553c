/*
 * A Parcelable key that names a model item by its UUID.
 */
package fi.selbenix.editions.reader.editions.compose

import android.os.Parcelable
import java.util.UUID
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class Position(val modelItemId: UUID) : Parcelable
