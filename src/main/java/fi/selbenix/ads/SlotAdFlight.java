/*
 * Pairs an ad with the slot it was chosen for and tracks whether an ad view has taken it over,
 * which turns invalidate into a no-op. invalidate reports the flight to the AdManager singleton.
 * The class is Parcelable, so a flight can be passed between Android components with its
 * taken-over flag intact.
 */
package fi.selbenix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.common.Log;

public final class SlotAdFlight implements Parcelable
{
    private final Ad mAd;
    private final String mSlotName;
    private boolean mUsedInAdView;

    SlotAdFlight(Ad ad, String slotName)
    {
        mAd = ad;
        mSlotName = slotName;
    }

    Ad getAd()
    {
        return mAd;
    }

    String getSlotName()
    {
        return mSlotName;
    }

    /**
     * Mark the ad flight as invalid, unless an ad view has taken it over.
     */
    void invalidate()
    {
        if (mUsedInAdView)
            return;
        Log.debug("Invalidating flight for slot " + mSlotName + ", ad id: " + mAd.getIdentifier());
        AdManager.getInstance().invalidateSlotAdFlight(this);
    }

    /**
     * Marks the ad flight as taken over by an ad view, after which
     * invalidate() does nothing.
     */
    void setUsedInAdView()
    {
        mUsedInAdView = true;
    }

    protected SlotAdFlight(Parcel in)
    {
        // Fields are read in the same order writeToParcel writes them: the ad, the slot name, then
        // the flag as one byte.
        this.mAd = in.readParcelable(Ad.class.getClassLoader());
        this.mSlotName = in.readString();
        this.mUsedInAdView = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(this.mAd, flags);
        dest.writeString(this.mSlotName);
        // The flag is written as byte 1 or 0, and any non-zero byte is read back as true.
        dest.writeByte((byte) (this.mUsedInAdView ? 1 : 0));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<SlotAdFlight> CREATOR = new Creator<SlotAdFlight>()
    {
        @Override
        public SlotAdFlight createFromParcel(Parcel source)
        {
            return new SlotAdFlight(source);
        }

        @Override
        public SlotAdFlight[] newArray(int size)
        {
            return new SlotAdFlight[size];
        }
    };
}
