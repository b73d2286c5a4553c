/*
 * Calls two non-public methods through reflection: invalidate on a SlotAdFlight and
 * isDownloadingSlotAds on an AdManager. Each call looks up the declared method, makes it
 * accessible and invokes it, and any failure is logged and swallowed.
 */
package fi.selbenix.editions.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Log;

import java.lang.reflect.Method;

class AdsPrivateApi {
    static void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        try {
            final Method method = getInvalidateSlotAdFlightMethod();
            method.setAccessible(true);
            method.invoke(slotAdFlight);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    static Method getInvalidateSlotAdFlightMethod() throws Exception {
        return SlotAdFlight.class.getDeclaredMethod("invalidate");
    }

    static boolean isDownloadingSlotAds(AdManager AdManager) {
        try {
            final Method method = getIsDownloadingSlotAdsMethod();
            method.setAccessible(true);

            // A missing method, a null receiver or a null result (which fails unboxing) all end in
            // the catch block and yield false.
            return (Boolean) method.invoke(AdManager);
        } catch (Exception e) {
            Log.error(e);
            return false;
        }
    }

    static Method getIsDownloadingSlotAdsMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("isDownloadingSlotAds");
    }
}
