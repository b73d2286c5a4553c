/*
 * Carries an article's display text, the UUIDs of the pages it spans and its page number across
 * Android Parcels. writeToParcel and CREATOR.createFromParcel must use the same field order: four
 * nullable strings, a count followed by that many serialized UUIDs, then the page number.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class LegacyArticle(
    val title: String?,
    val author: String?,
    val kicker: String?,
    val shortDescription: String?,
    val pagesIds: List<UUID>,
    val pageNumber: String
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(author)
        dest.writeString(kicker)
        dest.writeString(shortDescription)
        // The count goes first so the reader knows how many UUIDs follow; an empty list writes
        // only 0.
        dest.writeInt(pagesIds.size)
        for (id in pagesIds) {
            dest.writeSerializable(id)
        }
        dest.writeString(pageNumber)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LegacyArticle> = object : Parcelable.Creator<LegacyArticle> {
            override fun createFromParcel(parcel: Parcel): LegacyArticle {
                return parcel.run {
                    // Reads in constructor order, which matches writeToParcel; pageNumber is
                    // asserted non-null because it was written from a non-null field.
                    LegacyArticle(
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        MutableList(readInt()) { readSerializable() as UUID },
                        readString()!!,
                    )
                }
            }

            override fun newArray(size: Int): Array<LegacyArticle?> = arrayOfNulls(size)
        }
    }

}
