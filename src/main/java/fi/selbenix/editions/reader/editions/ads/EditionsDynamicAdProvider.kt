package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight

/** Hands out the dynamic ad flights the reader inserts around the current spread. */
interface EditionsDynamicAdProviderInterface {
    /** The next flight for the edition's ad slot, or null when there is none to show. */
    fun nextFlight(): SlotAdFlight?
}

class EditionsDynamicAdProvider(
    private val adManager: AdManager,
    private val adSlotName: String,
) : EditionsDynamicAdProviderInterface {
    override fun nextFlight(): SlotAdFlight? = adManager.nextFlightForSlot(adSlotName)
}
