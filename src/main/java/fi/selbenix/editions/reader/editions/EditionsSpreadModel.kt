/*
 * Models the four kinds of reader spread as a sealed hierarchy: Cover and Back wrap one Page,
 * Spread wraps a left and right Page, and Ad wraps an EditionsAd. The shared properties switch
 * over the subtype with exhaustive when expressions, so adding a subtype forces each of them to
 * handle it. Every subtype writes its payload first and its id last as a Serializable UUID. Its
 * CREATOR reads them back in that order, so the id survives parceling instead of being
 * regenerated.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

/**
 * Each subtype overrides id and passes its own value up, so the base id and the subtype id are
 * always the same UUID.
 */
sealed class EditionsSpreadModel(open val id: UUID = UUID.randomUUID()) : Parcelable {
    /**
     * Cover and Back use one page width in portrait and two in landscape; Spread always uses two
     * widths of its left page. For a 600x900 cover, portrait gives 600/900 ≈ 0.67 and landscape
     * 1200/900 ≈ 1.33. Ad has no page size and returns NaN.
     */
    fun aspectRatio(portrait: Boolean): Float {
        val (numerator, denominator) = when (this) {
            is Cover -> (if (portrait) page.size.width else 2 * page.size.width) to page.size.height
            is Back -> (if (portrait) page.size.width else 2 * page.size.width) to page.size.height
            is Spread -> (2 * left.size.width) to left.size.height
            is Ad -> return Float.NaN
        }
        // Float division means a zero height yields Infinity or NaN rather than an exception.
        return (numerator.toFloat() / denominator.toFloat())
    }

    val numItems: Int
        get() = when (this) {
            is Cover -> 1
            is Back -> 1
            is Spread -> 2
            is Ad -> 1
        }

    /**
     * Ad has no pages, so it reports the spread's own id instead.
     */
    val contentIds: List<UUID>
        get() = when (this) {
            is Cover -> listOf(page.id)
            is Back -> listOf(page.id)
            is Spread -> listOf(left.id, right.id)
            is Ad -> listOf(id)
        }

    val isAd: Boolean
        get() = this is Ad

    val isDynamicAd: Boolean
        get() = this is Ad && ad is EditionsAd.Dynamic

    val isZoomable: Boolean
        get() = when (this) {
            is Cover -> true
            is Back -> true
            is Spread -> true
            is Ad -> false
        }

    /**
     * A Spread takes the flag from either of its pages, and Ad always reports true.
     */
    val noAdsAfter: Boolean
        get() = when (this) {
            is Cover -> page.noAdsAfter
            is Back -> page.noAdsAfter
            is Spread -> left.noAdsAfter || right.noAdsAfter
            is Ad -> true
        }

    /**
     * A Spread is bookmarked by its left page only, and an Ad cannot be bookmarked.
     */
    val pageForBookmark: Page?
        get() = when (this) {
            is Cover -> page
            is Back -> page
            is Spread -> left
            is Ad -> null
        }

    data class Cover(
        val page: Page,
        override val id: UUID = UUID.randomUUID(),
    ) : EditionsSpreadModel(id) {
        override fun describeContents(): Int = 0

        /**
         * The page is written before the id; createFromParcel relies on that order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(page, flags)
            dest.writeSerializable(id)
        }

        companion object CREATOR : Parcelable.Creator<Cover> {
            override fun createFromParcel(parcel: Parcel): Cover {
                // The !! throws if the parcel yields a null page, and the cast fails if the next
                // value is not a UUID.
                return Cover(
                    parcel.readParcelable<Page>(Cover::class.java.classLoader)!!,
                    parcel.readSerializable() as UUID,
                )
            }

            override fun newArray(size: Int): Array<Cover?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Spread(
        val left: Page,
        val right: Page,
        override val id: UUID = UUID.randomUUID(),
    ) : EditionsSpreadModel(id) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Left is written before right, and the reader assigns them positionally, so both
            // sides must keep this order.
            dest.writeParcelable(left, flags)
            dest.writeParcelable(right, flags)
            dest.writeSerializable(id)
        }

        companion object CREATOR : Parcelable.Creator<Spread> {
            override fun createFromParcel(parcel: Parcel): Spread {
                return Spread(
                    parcel.readParcelable<Page>(Spread::class.java.classLoader)!!,
                    parcel.readParcelable<Page>(Spread::class.java.classLoader)!!,
                    parcel.readSerializable() as UUID,
                )
            }

            override fun newArray(size: Int): Array<Spread?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Back(
        val page: Page,
        override val id: UUID = UUID.randomUUID(),
    ) : EditionsSpreadModel(id) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(page, flags)
            dest.writeSerializable(id)
        }

        companion object CREATOR : Parcelable.Creator<Back> {
            override fun createFromParcel(parcel: Parcel): Back {
                return Back(
                    parcel.readParcelable<Page>(Back::class.java.classLoader)!!,
                    parcel.readSerializable() as UUID,
                )
            }

            override fun newArray(size: Int): Array<Back?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Ad(
        val ad: EditionsAd,
        override val id: UUID = UUID.randomUUID(),
    ) : EditionsSpreadModel(id) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The ad is read back with Ad's class loader, so EditionsAd subtypes must be loadable
            // from it.
            dest.writeParcelable(ad, flags)
            dest.writeSerializable(id)
        }

        companion object CREATOR : Parcelable.Creator<Ad> {
            override fun createFromParcel(parcel: Parcel): Ad {
                return Ad(
                    parcel.readParcelable<EditionsAd>(Ad::class.java.classLoader)!!,
                    parcel.readSerializable() as UUID,
                )
            }

            override fun newArray(size: Int): Array<Ad?> {
                return arrayOfNulls(size)
            }
        }
    }
}
