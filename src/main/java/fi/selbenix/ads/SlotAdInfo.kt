package fi.selbenix.ads

import java.net.URL

/**
 * Class that represents information about an available advertisement image or video
 */
data class SlotAdInfo(val id: String, val url: URL, val byteSize: Long)
