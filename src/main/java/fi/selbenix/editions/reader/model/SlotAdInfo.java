package fi.selbenix.editions.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot-ad flight and the spread index it is to be shown at.
 */
public class SlotAdInfo {
    private final SlotAdFlight mSlotAdFlight;
    private final int mSpreadIndex;

    public SlotAdInfo(SlotAdFlight slotAdFlight, int spreadIndex) {
        mSlotAdFlight = slotAdFlight;
        mSpreadIndex = spreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }

    @Override
    public String toString() {
        return "SlotAdInfo{" + mSlotAdFlight + ", spreadIndex=" + mSpreadIndex + "}";
    }
}
