/*
 * Describes one cell of a crossword grid, read by Gson from short JSON keys: its bounds, an active
 * flag, neighbor box indexes by direction and optional word-edge flags. The flag checks cut
 * neighbor lookups at word edges, so nextNeighbor and prevNeighbor step along a single word in one
 * orientation. The box also round-trips through an Android Parcel, and CREATOR must read fields in
 * exactly the order writeToParcel writes them.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class CrosswordsBoxModel(
    @SerializedName("id") val id: String,
    @SerializedName("b") val bounds: ArrayList<Float>,
    @SerializedName("a") val active: Boolean,
    @SerializedName("n") val neighbors: Map<String, Int>,
    @SerializedName("f") val flags: ArrayList<String>?
) : Parcelable {
    /**
     * Maps bounds in order to left, top, right and bottom, so bounds needs at least four entries
     * or the lookup throws.
     */
    fun rect(): RectF {
        return RectF(
            bounds[0],
            bounds[1],
            bounds[2],
            bounds[3],
        )
    }
    /**
     * Neighbor values are indexes into the owning crossword's box list, and a missing key yields
     * null, meaning no box on that side.
     */
    fun leftNeighbor(): Int? = neighbors["l"]
    fun upNeighbor(): Int? = neighbors["u"]
    fun rightNeighbor(): Int? = neighbors["r"]
    fun downNeighbor(): Int? = neighbors["d"]
    /**
     * A null flag list counts as no flags, so every word-edge check is then false.
     */
    val isHorizontalWordStart: Boolean get() = flags?.contains("h_ws") ?: false
    val isVerticalWordStart: Boolean get() = flags?.contains("v_ws") ?: false
    val isHorizontalWordEnd: Boolean get() = flags?.contains("h_we") ?: false
    val isVerticalWordEnd: Boolean get() = flags?.contains("v_we") ?: false
    /**
     * Returns null at a word edge, so a box flagged as a vertical word end stops a downward walk
     * even when it has a down neighbor.
     */
    fun nextNeighbor(orientation: CrosswordsOrientation): Int? = when (orientation) {
        CrosswordsOrientation.VERTICAL -> if (isVerticalWordEnd) null else downNeighbor()
        CrosswordsOrientation.HORIZONTAL -> if (isHorizontalWordEnd) null else rightNeighbor()
    }
    fun prevNeighbor(orientation: CrosswordsOrientation): Int? = when (orientation) {
        CrosswordsOrientation.VERTICAL -> if (isVerticalWordStart) null else upNeighbor()
        CrosswordsOrientation.HORIZONTAL -> if (isHorizontalWordStart) null else leftNeighbor()
    }
    override fun describeContents(): Int {
        return 0
    }
    /**
     * Each list size is written before its items so the reader knows how many floats or neighbor
     * pairs follow.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(bounds.size)
        bounds.forEach { dest.writeFloat(it) }
        dest.writeInt(if (active) 1 else 0)
        dest.writeInt(neighbors.size)
        neighbors.forEach {
            dest.writeString(it.key)
            dest.writeInt(it.value)
        }
        dest.writeStringList(this.flags)
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CrosswordsBoxModel> = object : Parcelable.Creator<CrosswordsBoxModel> {
            override fun createFromParcel(parcel: Parcel): CrosswordsBoxModel {
                val id = parcel.readString()
                val boundsSize = parcel.readInt()
                val bounds = ArrayList<Float>(boundsSize).apply {
                    repeat(boundsSize) { add(parcel.readFloat()) }
                }
                val active = parcel.readInt() != 0
                val neighborsSize = parcel.readInt()
                // A LinkedHashMap keeps the neighbor entries in the order they were written.
                val neighbors = LinkedHashMap<String, Int>(neighborsSize).apply {
                    repeat(neighborsSize) { put(parcel.readString()!!, parcel.readInt()) }
                }
                val flags = parcel.createStringArrayList()
                return CrosswordsBoxModel(
                    id = id!!,
                    bounds = bounds,
                    active = active,
                    neighbors = neighbors,
                    flags = flags
                )
            }
            override fun newArray(size: Int): Array<CrosswordsBoxModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
