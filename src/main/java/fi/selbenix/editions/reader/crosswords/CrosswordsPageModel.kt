/*
 * Wraps the list of puzzles on one page and parcels it as a count followed by each puzzle's own
 * parcel data, which createFromParcel reads back in the same order.
 */
package fi.selbenix.editions.reader.crosswords

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class CrosswordsPageModel(
    @SerializedName("crosswords") val crosswords: ArrayList<CrosswordsModel>
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(crosswords.size)
        crosswords.forEach { crossword ->
            crossword.writeToParcel(dest, flags)
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CrosswordsPageModel> = object : Parcelable.Creator<CrosswordsPageModel> {
            override fun createFromParcel(parcel: Parcel): CrosswordsPageModel {
                // The count is read first, and each CrosswordsModel read then consumes exactly the
                // data its writeToParcel wrote.
                val crosswordsCount = parcel.readInt()
                val crosswords = ArrayList<CrosswordsModel>().apply {
                    repeat(crosswordsCount) {
                        add(CrosswordsModel.CREATOR.createFromParcel(parcel))
                    }
                }
                return CrosswordsPageModel(crosswords)
            }
            override fun newArray(size: Int): Array<CrosswordsPageModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
