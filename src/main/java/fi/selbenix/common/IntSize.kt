/*
 * A width and height pair, zero by default, that can be put in a Parcel.
 */
package fi.selbenix.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class IntSize(@JvmField val width: Int = 0, @JvmField val height: Int = 0) : Parcelable
