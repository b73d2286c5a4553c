/*
 * Reconciles a fetched ad list with the ads stored on disk and parses ad-selection results.
 * processAdList walks the list, starting a download for each new or changed ad and enabling each
 * unchanged one, and reports each case through the callback. It then deletes stored ads that the
 * list no longer names. processAd turns a JSON result into the selector state and the matching
 * stored ad.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SlotAdJsonProcessor
{
    interface ProcessAdListCallback {
        void onDownloadAd(String identifier);
        void onEnableAd(String identifier);
    }

    static void processAdList(List<SlotAdInfo> adInfoList, AdManagerInternal adManagerInternal,
                              AdLoading adLoading, File adsDirectory, ProcessAdListCallback callback) {
        // Any exception is logged and ends the pass, so later entries are neither loaded nor
        // enabled and no stale ads are deleted.
        try {
            List<String> existingIdentifierList = new ArrayList<>();

            for (SlotAdInfo slotAdInfo : adInfoList) {
                String identifier = slotAdInfo.getId();
                URL url = slotAdInfo.getUrl();
                long byteSize = slotAdInfo.getByteSize();

                if (!adManagerInternal.hasLoadedAd(identifier, adsDirectory)) {
                    adManagerInternal.loadAd(identifier, url, byteSize, adsDirectory);
                    callback.onDownloadAd(identifier);
                } else {
                    Ad ad = adLoading.getAd(identifier, adsDirectory);
                    URL currentAdUrl = ad != null ? ad.getRemoteURL() : null;
                    // A stored ad whose remote URL cannot be read compares unequal here and is
                    // downloaded again, the same as one whose URL has changed.
                    if (!url.equals(currentAdUrl)) {
                        // this ad is now a different ad under a certain identifier,
                        // getting rid of the old ad
                        adManagerInternal.deleteAd(identifier, adsDirectory);
                        adManagerInternal.loadAd(identifier, url, byteSize, adsDirectory);
                        callback.onDownloadAd(identifier);
                    } else {
                        callback.onEnableAd(identifier);
                    }
                }
                // Every listed identifier is recorded, whether it was downloaded or enabled, so
                // deleteRemovedAds keeps it.
                existingIdentifierList.add(identifier);
            }
            deleteRemovedAds(adManagerInternal, adsDirectory, existingIdentifierList);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    private static void deleteRemovedAds(AdManagerInternal adManagerInternal, File adsDirectory, List<String> existingIdentifierList) {
        for (String storedAdIdentifier : adManagerInternal.getAdIdentifiers(adsDirectory)) {
            if (!existingIdentifierList.contains(storedAdIdentifier)) {
                adManagerInternal.deleteAd(storedAdIdentifier, adsDirectory);
            }
        }
    }

    static class AdProcessingResult {
        final String state;
        final Ad ad;

        AdProcessingResult(String state, Ad ad) {
            this.state = state;
            this.ad = ad;
        }
    }

    static AdProcessingResult processAd(String adJson, AdLoading adLoading, File adsDirectory) {
        String currentState = null;
        try {
            JSONObject json = new JSONObject(adJson);
            currentState = json.getString("currentState");
            String id = json.getString("id");
            // The literal string "null", which is what getString returns for a JSON null, counts
            // as no ad.
            Ad ad = id != null && !"null".equals(id)
                    ? adLoading.getAd(id, adsDirectory)
                    : null;
            return new AdProcessingResult(currentState, ad);
        } catch (Exception e) {
            Log.warn(e);
            // If currentState was read before the failure, it is still returned, with a null ad.
            return new AdProcessingResult(currentState, null);
        }
    }
}
