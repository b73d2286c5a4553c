/*
 * Models an ad shown within an edition, in one of two forms. A Static ad lives in a container
 * directory and is named by an ad ID, a SlotAdFlight, or both. A Dynamic ad is only a
 * SlotAdFlight. Being sealed, the set of ad kinds is closed, and each subclass carries its own
 * Parcelable CREATOR.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.ads.SlotAdFlight
import java.io.File

sealed class EditionsAd : Parcelable {
    data class Static(
        val adId: String?,
        val containerPath: File,
        val slotAdFlight: SlotAdFlight?
    ) : EditionsAd() {
        init {
            // This check also runs when createFromParcel builds a Static ad, so a parcel holding
            // neither value throws IllegalArgumentException.
            require(adId != null || slotAdFlight != null) { "Ad ID and SlotAdFlight can't be both null" }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.run {
                writeString(adId)
                // The File is sent as a Serializable, and createFromParcel casts it back to File.
                writeSerializable(containerPath)
                // writeParcelable accepts a null slotAdFlight, and readParcelable then returns
                // null, which the init check tolerates as long as adId is set.
                writeParcelable(slotAdFlight, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<Static> {
            override fun createFromParcel(parcel: Parcel): Static {
                // Fields are read in the same order as writeToParcel writes them: ID, container,
                // flight.
                return Static(
                    adId = parcel.readString(),
                    containerPath = parcel.readSerializable() as File,
                    slotAdFlight = parcel.readParcelable(Static::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<Static?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Dynamic(
        val slotAdFlight: SlotAdFlight
    ) : EditionsAd() {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.run {
                writeParcelable(slotAdFlight, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<Dynamic> {
            override fun createFromParcel(parcel: Parcel): Dynamic {
                return Dynamic(
                    slotAdFlight = parcel.readParcelable(Dynamic::class.java.classLoader)!!
                )
            }

            override fun newArray(size: Int): Array<Dynamic?> {
                return arrayOfNulls(size)
            }
        }
    }
}
