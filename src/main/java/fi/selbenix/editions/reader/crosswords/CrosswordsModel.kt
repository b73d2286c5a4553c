/*
 * Holds one puzzle on a page: its bounds, a coordinate space label, its boxes and an optional
 * sudoku size string. wordForBox follows the box neighbor links to collect the ids of every box in
 * the word through a given box, or just that box for a sudoku. Like the box model it is
 * Parcelable, writing its own fields and handing each box to the box model's parcel code.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.IntSize

class CrosswordsModel(
    @SerializedName("id") val id: String,
    @SerializedName("bounds") val bounds: ArrayList<Float>,
    @SerializedName("coordinate_space") val coordinateSpace: String,
    @SerializedName("boxes") val boxes: ArrayList<CrosswordsBoxModel>,
    @SerializedName("sudoku") private val _sudoku: String?
) : Parcelable {
    /**
     * Parsed again on every read: a value such as "9x9" gives a SudokuModel built from IntSize(9,
     * 9), while null input, a split without exactly two parts, or a number that fails to parse all
     * yield null.
     */
    val sudoku: SudokuModel? get() {
        _sudoku ?: return null
        try {
            _sudoku.split("x").let {
                if (it.size == 2) {
                    return SudokuModel(IntSize(it.first().toInt(), it.last().toInt()))
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }
    fun rect(): RectF {
        return RectF(
            bounds[0],
            bounds[1],
            bounds[2],
            bounds[3]
        )
    }
    /**
     * Result order is the given box, then the boxes after it, then the boxes before it nearest
     * first: for a word A B C D asked for at C this gives C, D, B, A. Every neighbor index must be
     * a valid position in boxes.
     */
    fun wordForBox(boxIdx: Int, orientation: CrosswordsOrientation): ArrayList<String> {
        val result = ArrayList<String>()
        val box = boxes[boxIdx]
        result.add(box.id)
        // In sudoku mode the result is only the given box, with no neighbor walk.
        if (sudoku != null) {
            return result
        }
        var nextNeighbor = box.nextNeighbor(orientation)
        while (nextNeighbor != null) {
            val neighbor = boxes[nextNeighbor]
            result.add(neighbor.id)
            nextNeighbor = neighbor.nextNeighbor(orientation)
        }
        var prevNeighbor = box.prevNeighbor(orientation)
        while (prevNeighbor != null) {
            val neighbor = boxes[prevNeighbor]
            result.add(neighbor.id)
            prevNeighbor = neighbor.prevNeighbor(orientation)
        }
        return result
    }
    override fun describeContents(): Int {
        return 0
    }
    /**
     * The box count goes before the boxes so createFromParcel knows how many box records to read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(bounds.size)
        bounds.forEach { dest.writeFloat(it) }
        dest.writeString(this.coordinateSpace)
        dest.writeInt(this.boxes.size)
        this.boxes.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(_sudoku)
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CrosswordsModel> = object : Parcelable.Creator<CrosswordsModel> {
            override fun createFromParcel(parcel: Parcel): CrosswordsModel {

                val id = parcel.readString()
                val bounds = ArrayList<Float>().apply {
                    repeat(parcel.readInt()) { add(parcel.readFloat()) }
                }
                val coordinateSpace = parcel.readString()
                val boxes = ArrayList<CrosswordsBoxModel>().apply {
                    repeat(parcel.readInt()) { add(CrosswordsBoxModel.CREATOR.createFromParcel(parcel)) }
                }
                val sudoku = parcel.readString()
                return CrosswordsModel(
                    id = id!!,
                    bounds = bounds,
                    coordinateSpace = coordinateSpace!!,
                    boxes = boxes,
                    _sudoku = sudoku
                )
            }

            override fun newArray(size: Int): Array<CrosswordsModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
