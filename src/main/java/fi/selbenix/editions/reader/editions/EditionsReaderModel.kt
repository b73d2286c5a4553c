/*
 * Holds one edition and its ordered spreads, derives counts, page size and aspect ratios from the
 * first Cover spread, and writes itself to a Parcel. The Parcel layout is the edition (written by
 * LegacyEdition itself), then the spread count, then each spread as a Parcelable; createFromParcel
 * reads them back in that same order. invalidate walks the Ad spreads whose ad is
 * EditionsAd.Static and calls SlotAdFlight's non-public invalidate by reflection, logging and
 * skipping any failure.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable

import androidx.compose.ui.unit.IntSize

import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.Log

import java.lang.reflect.Method
import java.util.UUID

data class EditionsReaderModel(
    val edition: LegacyEdition,
    val spreads: List<EditionsSpreadModel>,
): Parcelable {
    /**
     * Computed once at construction from the read-only list, like the two fields below.
     */
    val numSpreads: Int = spreads.size

    /**
     * Keeps the original order of the remaining Cover, Spread and Back entries.
     */
    val spreadsWithoutAds: List<EditionsSpreadModel> = spreads.filterNot { it.isAd }

    val numSpreadsWithoutAds: Int = spreadsWithoutAds.size

    // Falls back to a default size when there is no cover spread
    val pageSize: IntSize
        get() = (spreads.firstOrNull { it is EditionsSpreadModel.Cover } as? EditionsSpreadModel.Cover)?.page?.size
            ?: IntSize(650, 1000)

    /**
     * Uses the same Cover lookup and 650x1000 fallback as pageSize, but reads the page's
     * originalSize instead of size.
     */
    val originalPageSize: IntSize
        get() = (spreads.firstOrNull { it is EditionsSpreadModel.Cover } as? EditionsSpreadModel.Cover)?.page?.originalSize
            ?: IntSize(650, 1000)

    val contentIds: List<UUID>
        get() = spreads.flatMap { it.contentIds }

    /**
     * Width is doubled because a landscape spread shows two pages side by side; with the 650x1000
     * fallback this is 1300 / 1000 = 1.3.
     */
    val spreadAspectRatio: Float
        get() = (pageSize.width * 2).toFloat() / pageSize.height.toFloat()

    /**
     * With the 650x1000 fallback this is 650 / 1000 = 0.65.
     */
    val pageAspectRatio: Float
        get() = pageSize.width.toFloat() / pageSize.height.toFloat()

    // Invalidates the flights of static ads through SlotAdFlight's non-public invalidate method
    fun invalidate() {
        spreads.forEach {
            if (it is EditionsSpreadModel.Ad) {
                val ad = it.ad
                if (ad is EditionsAd.Static) {
                    ad.slotAdFlight?.let { slotAdFlight ->
                        invalidateSlotAdFlight(slotAdFlight)
                    }
                }
            }
        }
    }

    /**
     * Any exception from the lookup or the call is logged and swallowed, so invalidate carries on
     * with the next ad.
     */
    private fun invalidateSlotAdFlight(slotAdFlight: SlotAdFlight) {
        try {
            with(getInvalidateSlotAdFlightMethod()) {
                // Setting isAccessible lets invoke reach the method even though it is not public.
                isAccessible = true
                invoke(slotAdFlight)
            }
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    /**
     * getDeclaredMethod searches only SlotAdFlight itself, not its superclasses, and throws
     * NoSuchMethodException when no such method exists.
     */
    @Throws(Exception::class)
    private fun getInvalidateSlotAdFlightMethod(): Method =
        SlotAdFlight::class.java.getDeclaredMethod("invalidate")

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        edition.writeToParcel(dest, flags)
        // The count must come before the items so createFromParcel knows how many spreads to read.
        dest.writeInt(spreads.size)
        spreads.forEach {
            dest.writeParcelable(it, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<EditionsReaderModel> {
        override fun createFromParcel(parcel: Parcel): EditionsReaderModel {
            val edition = LegacyEdition.CREATOR.createFromParcel(parcel)
            val numSections = parcel.readInt()
            val spreads = buildList(numSections) {
                repeat(numSections) {
                    // Throws if a null spread is read back.
                    add(parcel.readParcelable<EditionsSpreadModel>(EditionsReaderModel::class.java.classLoader)!!)
                }
            }
            return EditionsReaderModel(edition, spreads)
        }

        override fun newArray(size: Int): Array<EditionsReaderModel?> = arrayOfNulls(size)
    }
}
