/*
 * Declares, as an abstract package-private class, the internal operations an ad manager must
 * provide. These cover running work on an executor, loading, querying and deleting ads by
 * identifier and container directory, copying MRAID support, recording error analytics, linking ad
 * views to slot ad flights, and registering persistent listeners. Nothing is implemented here;
 * subclasses supply every behaviour.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.PersistentListener;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class AdManagerInternal {

    abstract Executor getExecutor();

    abstract boolean copyMraid(String adIdentifier, File targetPlaceDir);

    abstract void addErrorAnalyticsEvent(JSONArray errorEvents, JSONObject errorEvent403);

    abstract void loadAd(String identifier, URL remoteURL, long byteSize, File containerDir);

    abstract void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight);

    abstract void invalidateSlotAdFlight(SlotAdFlight slotAdFlight);

    abstract boolean isLoadingAd(String identifier, File containerDir);

    abstract boolean hasLoadedAd(String identifier, File containerDir);

    abstract void deleteAd(String identifier, File containerDir);

    abstract void deleteContainer(File containerDir);

    abstract List<String> getAdIdentifiers(File containerDir);

    abstract boolean isDownloadingSlotAds();

    abstract RichieMraidEventProcessor getEventProcessor();

    abstract void addPersistentListener(PersistentListener listener);

    abstract void removePersistentListener(PersistentListener listener);

}
