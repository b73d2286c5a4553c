package fi.selbenix.editions.internal.util

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking

/**
 * AdManager internals the editions need, reached by reflection (the reader's
 * [fi.selbenix.editions.reader.AdsPrivateApi] for its networking).
 */
internal object AdsPrivateApi {
    /** The AdManager already made in this process (AdManager.getInstance() is package-private), if any. */
    fun adManagerInstance(): AdManager? = try {
        AdManager::class.java.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null) as? AdManager
    } catch (e: Exception) {
        null
    }

    fun appdataNetworking(adManager: AdManager): AppdataNetworking? =
        fi.selbenix.editions.reader.AdsPrivateApi.getAppdataNetworking(adManager)
}
