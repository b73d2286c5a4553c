/*
 * Carries a whole edition across Android Parcels: its identifiers, pages, optional ad slot name,
 * articles and zoom limit. writeToParcel and createFromParcel share one field order. Pages go
 * through the Parcel's generic Parcelable mechanism. Articles are written inline by
 * LegacyArticle's own writeToParcel with no class header, so they must be read back directly
 * through LegacyArticle.CREATOR.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable

data class LegacyEdition(
    val id: String,
    val title: String,
    val productName: String,
    val productTag: String,
    val pages: List<Page>,
    val adSlotName: String?,
    val articles: List<LegacyArticle>,
    val maxZoomFactor: Float,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(productName)
        dest.writeString(productTag)
        dest.writeInt(pages.size)
        for (parcelable in pages) {
            // writeParcelable records the Page class name, which readParcelable uses with the
            // given class loader to rebuild each page.
            dest.writeParcelable(parcelable, flags)
        }
        dest.writeString(adSlotName)
        dest.writeInt(articles.size)
        for (article in articles) {
            article.writeToParcel(dest, flags)
        }
        dest.writeFloat(maxZoomFactor)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LegacyEdition> =
            object : Parcelable.Creator<LegacyEdition> {
                // The four leading strings are asserted non-null because they were written from
                // non-null fields, while adSlotName may come back null.
                override fun createFromParcel(parcel: Parcel): LegacyEdition = parcel.run {
                    LegacyEdition(
                        readString()!!,
                        readString()!!,
                        readString()!!,
                        readString()!!,
                        MutableList(readInt()) { readParcelable<Page>(LegacyEdition::class.java.classLoader)!! },
                        readString(),
                        MutableList(readInt()) { LegacyArticle.CREATOR.createFromParcel(this) },
                        readFloat(),
                    )
                }

                override fun newArray(size: Int): Array<LegacyEdition?> = arrayOfNulls(size)
            }
    }
}
