/*
 * Describes where the files of one edition page live (its thumbnail, mdf, bitmap store and text
 * store) and opens each file as a stream through the shared IssueFileSource. The value can pass
 * across Android Parcels. Writing and reading follow one fixed order: the file source first, then
 * the four paths.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.editions.reader.model.IssueFileSource
import java.io.InputStream

data class EditionPageFilePaths(
    val fileSource: IssueFileSource,
    val thumbnailPath: String,
    val mdfPath: String,
    val bitmapStorePath: String,
    val textStorePath: String
) : Parcelable {
    /**
     * Each stream getter passes its path to fileSource.fileStream and may return null.
     */
    fun thumbnailStream(): InputStream? = fileSource.fileStream(thumbnailPath)

    fun mdfStream(): InputStream? = fileSource.fileStream(mdfPath)

    fun bitmapStoreStream(): InputStream? = fileSource.fileStream(bitmapStorePath)

    fun textStoreStream(): InputStream? = fileSource.fileStream(textStorePath)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            // The source writes itself inline, with no class header, so createFromParcel must read
            // it back through IssueFileSource.CREATOR before the strings.
            fileSource.writeToParcel(dest, flags)
            writeString(thumbnailPath)
            writeString(mdfPath)
            writeString(bitmapStorePath)
            writeString(textStorePath)
        }
    }

    companion object CREATOR : Parcelable.Creator<EditionPageFilePaths> {
        override fun createFromParcel(parcel: Parcel): EditionPageFilePaths {
            return EditionPageFilePaths(
                fileSource = IssueFileSource.CREATOR.createFromParcel(parcel),
                thumbnailPath = parcel.readString()!!,
                mdfPath = parcel.readString()!!,
                bitmapStorePath = parcel.readString()!!,
                textStorePath = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<EditionPageFilePaths?> {
            return arrayOfNulls(size)
        }
    }
}
