/*
 * Represents a tappable region on an edition page, made of its rectangle, the URL it opens and the
 * ID of the owning page. It can pass across Android Parcels.
 */
package fi.selbenix.editions.reader.editions

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.editions.reader.model.ContentDataLink
import java.net.URL

data class EditionsLink(
    val rect: RectF,
    val url: URL,
    val pageId: String
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            // The RectF is written with its class name and read back with this class's loader,
            // while the URL travels as a Serializable.
            writeParcelable(rect, flags)
            writeSerializable(url)
            writeString(pageId)
        }
    }

    companion object {
        /**
         * Copies area and url from the ContentDataLink and adds the given page ID, which the
         * legacy link lacks.
         */
        fun fromLegacyLink(pageId: String, link: ContentDataLink): EditionsLink {
            return EditionsLink(link.area, link.url, pageId)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<EditionsLink> = object : Parcelable.Creator<EditionsLink> {
            override fun createFromParcel(parcel: Parcel): EditionsLink {
                return EditionsLink(
                    rect = parcel.readParcelable(EditionsLink::class.java.classLoader)!!,
                    url = parcel.readSerializable() as URL,
                    pageId = parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<EditionsLink?> {
                return arrayOfNulls(size)
            }
        }
    }
}
