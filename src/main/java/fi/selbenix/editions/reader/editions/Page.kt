/*
 * Holds one edition page's data and makes it Parcelable. The secondary constructor reads fields in
 * the same order that writeToParcel writes them, and CREATOR delegates to that constructor. The
 * links are written as a typed array and read back through readLinks.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import java.util.UUID

data class Page(
    val id: UUID,
    val pageNumber: Int,
    val title: String?,
    val kicker: String?,
    val analyticsId: String,
    val size: IntSize,
    val originalSize: IntSize,
    val paths: EditionPageFilePaths,
    val noAdsAfter: Boolean,
    val crosswordsModel: CrosswordsPageModel?,
    val links: List<EditionsLink>?,
) : Parcelable {
    /**
     * Each read must match writeToParcel's order; adding or moving one field shifts every later
     * read. The !! asserts throw if id, analyticsId or paths come back null.
     */
    constructor(parcel: Parcel) : this(
        UUID.fromString(parcel.readString()!!),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        IntSize(parcel.readInt(), parcel.readInt()),
        IntSize(parcel.readInt(), parcel.readInt()),
        parcel.readParcelable<EditionPageFilePaths>(EditionPageFilePaths::class.java.classLoader)!!,
        parcel.readInt() != 0,
        parcel.readParcelable(CrosswordsPageModel::class.java.classLoader),
        parcel.readLinks(),
    )

    /**
     * Each size is written as width then height, and noAdsAfter as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id.toString())
        parcel.writeInt(pageNumber)
        parcel.writeString(title)
        parcel.writeString(kicker)
        parcel.writeString(analyticsId)
        parcel.writeInt(size.width)
        parcel.writeInt(size.height)
        parcel.writeInt(originalSize.width)
        parcel.writeInt(originalSize.height)
        parcel.writeParcelable(paths, flags)
        parcel.writeInt(if (noAdsAfter) 1 else 0)
        parcel.writeParcelable(crosswordsModel, flags)
        // A null list writes a null array, which createTypedArray in readLinks returns as null, so
        // null stays distinct from an empty list.
        parcel.writeTypedArray(links?.toTypedArray(), flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Page> {
        override fun createFromParcel(parcel: Parcel): Page = Page(parcel)

        override fun newArray(size: Int): Array<Page?> = arrayOfNulls(size)
    }
}

// Looks up the links' static CREATOR by reflection to read the typed array.
private fun Parcel.readLinks(): List<EditionsLink>? {
    // get(null) reads the static field. If the value is not a Creator, the safe cast gives null
    // and an IllegalArgumentException is thrown.
    val creator = EditionsLink::class.java.getDeclaredField("CREATOR").get(null) as? Parcelable.Creator<*>
        ?: throw IllegalArgumentException("Could not access CREATOR field in class ${EditionsLink::class.simpleName}")
    @Suppress("UNCHECKED_CAST")
    return createTypedArray(creator as Parcelable.Creator<EditionsLink>)?.toList()
}
