package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.SlotAdFlight;

import java.util.Collection;

/**
 * Picks the next ad flight for a slot; null when the selector chooses none.
 */
public interface SlotAds {
    SlotAdFlight nextFlightForSlot(String slotName);

    SlotAdFlight nextFlightForSlots(String... slotNames);

    SlotAdFlight nextFlightForSlots(Collection<String> slotNames);
}
