package fi.selbenix.ads

/**
 * Chooses slot ads: the list of ads to download, and per slot the ad to show, keeping a state
 * that can be saved and restored.
 */
interface ISlotAdSelector {
    val adList: List<SlotAdInfo>?

    fun setState(state: String)

    fun enableAd(identifier: String)

    fun adDidDisplay(adIdentifier: String, slotName: String)

    fun adDidNotDisplay(adIdentifier: String, slotName: String)

    fun getState(): String?

    fun getAd(slot: String): String?

    fun release()
}
