/*
 * Gives uniform access to an issue's files, either as entries of a tar index or as plain files
 * under a directory, and can be passed in a Parcel. When a TarIndex is present, every lookup and
 * stream goes through its entries map; otherwise paths are resolved against issueContentsDir.
 */
package fi.selbenix.editions.reader.model

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.editions.reader.loading.TarIndex
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class IssueFileSource @JvmOverloads constructor(
    val issueContentsDir: File,
    private val tarIndex: TarIndex? = null,
) : Parcelable {

    fun fileExists(filePath: String): Boolean =
        if (tarIndex != null) {
            tarIndex.entries[filePath] != null
        } else {
            this.issueContentsDir.resolve(filePath).exists()
        }

    fun fileStream(filePath: String): InputStream? =
        if (tarIndex != null) {
            val entry = tarIndex.entries[filePath] ?: return null
            tarIndex.entryStream(entry)
        } else {
            // Unlike the tar branch, a missing file here throws FileNotFoundException instead of
            // returning null.
            FileInputStream(issueContentsDir.resolve(filePath))
        }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(issueContentsDir)
        // A 0 or 1 marker comes before the index so createFromParcel knows whether to read one,
        // and reads must follow this exact order.
        if ( tarIndex == null ) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            tarIndex.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<IssueFileSource> {
        override fun createFromParcel(parcel: Parcel): IssueFileSource {
            val issueContentsDir = parcel.readSerializable() as File
            val tarIndex =
                if (parcel.readInt() == 0) null else TarIndex.CREATOR.createFromParcel(parcel)

            return IssueFileSource(issueContentsDir, tarIndex)
        }

        override fun newArray(size: Int): Array<IssueFileSource?> = arrayOfNulls(size)
    }
}
