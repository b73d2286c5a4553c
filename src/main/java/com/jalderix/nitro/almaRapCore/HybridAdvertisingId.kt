/*
 * Reads the device advertising ID and returns it through an async promise. getId fetches the ID on
 * the IO dispatcher and reports DENIED when limit-ad-tracking is on, AUTHORIZED otherwise. With no
 * application context, or when the fetch throws, it returns UNKNOWN with an empty ID.
 * requestPermission prompts for nothing and returns getId's result.
 */
package com.jalderix.nitro.almaRapCore

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HybridAdvertisingId : HybridAdvertisingIdSpec() {
    companion object {
        private const val TAG = "HybridAdvertisingId"
    }

    override fun getId(): Promise<IdResult> {
        return Promise.async {
            try {
                val appContext: Context = NitroModules.applicationContext ?: run {
                    Log.i(TAG, "AdvertisingId: applicationContext is null, skipping advertising ID request")
                    return@async IdResult(id = "", status = IdStatus.UNKNOWN)
                }
                // The lookup blocks, so it runs on Dispatchers.IO rather than on the promise's own
                // context.
                val info = withContext(Dispatchers.IO) {
                    AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                }
                // A null ID becomes empty, while the status still follows the tracking flag.
                return@async IdResult(id = info.id ?: "", status = if (info.isLimitAdTrackingEnabled) IdStatus.DENIED else IdStatus.AUTHORIZED)
            } catch (e: Exception) {
                Log.e(TAG, "Error getting advertising ID: ${e.message}")
            }
            IdResult(id = "", status = IdStatus.UNKNOWN)
        }
    }

    override fun requestPermission(): Promise<IdResult> {
        return getId()
    }
}
