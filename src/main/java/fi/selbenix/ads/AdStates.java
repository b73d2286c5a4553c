/*
 * Keeps an in-memory index of ads grouped by container directory path, plus a state for each ad
 * ID. startManager replaces both maps with what AdStateLoader produces and then calls the
 * completion handler. Every other method asserts it runs on the main thread. States are keyed by
 * ad ID alone, so the same ID in two containers shares one state. The disk mapper is told about an
 * ad when its state becomes EXISTS and when ads or containers are removed. verifyAllAds reconciles
 * the index with what is actually on disk.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AdStates {

    /**
     * Shared with the AdStateLoader in startManager, so loading and later updates use the same
     * disk mapper.
     */
    private final AdDiskMapper mAdDiskMapper = new AdDiskMapper();

    /**
     * Map key is the container directory path and the value is a map with ad IDs as keys and Ad instances as
     * values.
     */
    private Map<String, Map<String, Ad>> mContainers = new HashMap<>();

    /**
     * Map key is the ad ID and the value is the state for that ad.
     */
    private Map<String, Ad.State> mStates = new HashMap<>();

    /**
     * The callback replaces both maps wholesale, so any ads added before loading completes are
     * dropped.
     */
    void startManager(final File containersFile, final StartCompletionHandler completionHandler) {
        AdStateLoader adStateLoader = new AdStateLoader(mAdDiskMapper);
        adStateLoader.loadState(containersFile, (containers, states) -> {
            mContainers = containers;
            mStates = states;
            completionHandler.loadingCompleted();
        });
    }

    /**
     * Records the state only for an ad already indexed under this container; an unknown ID and
     * container pair is ignored silently. Only EXISTS touches the disk mapper; other states never
     * remove the ad from it.
     */
    void setState(Ad.State state, String adID, File containerDir) {
        Assertions.assertMainThread();

        Map<String, Ad> containerDict = mContainers.get(containerDir.getPath());
        if (containerDict != null) {
            Ad ad = containerDict.get(adID);
            if (ad != null) {
                mStates.put(adID, state);
                if (state == Ad.State.EXISTS) {
                    mAdDiskMapper.add(ad);
                }
            }
        }
    }

    /**
     * Returns null both when the ad is unknown and when it is indexed but has no recorded state
     * yet.
     */
    Ad.State getState(String adID, File containerDir) {
        Assertions.assertMainThread();
        Map<String, Ad> containerDict = mContainers.get(containerDir.getPath());
        if (containerDict != null && containerDict.get(adID) != null) {
            return mStates.get(adID);
        }

        Log.debug("Ad not found with id '" + adID + "' in container: " + containerDir.getPath());
        return null;
    }

    Ad getAd(String adID, File containerDir) {
        Assertions.assertMainThread();

        Map<String, Ad> containerDict = mContainers.get(containerDir.getPath());
        if (containerDict != null) {
            Ad ad = containerDict.get(adID);
            if (ad != null) {
                return ad;
            }
        }

        Log.debug("Ad not found with id '" + adID + "' in container: " + containerDir.getPath());
        return null;
    }

    Ad getExistingAdWithMatchingUrl(URL remoteUrl, String currentAdID, File currentContainerDir) {
        Assertions.assertMainThread();

        // Iterates over a shallow copy of the outer map; the inner per-container maps are still
        // the live ones.
        Map<String, Map<String, Ad>> containers = new HashMap<>(mContainers);
        Ad matchingAd = null;

        boolean durationHit = false;
        for (String containerID : containers.keySet()) {
            Map<String, Ad> ads = containers.get(containerID);

            for (String adID : ads.keySet()) {
                Ad ad = ads.get(adID);
                Ad.State state = mStates.get(adID);

                // A match needs the same remote URL and a state that is or will be on disk, and
                // must be a different ad: either a different ID or a different container. HashMap
                // order is unspecified, so when several ads match, which one is returned is not
                // fixed.
                if (ad.getRemoteURL().equals(remoteUrl) && Ad.isOrWillBeAvailableOnDisk(state) &&
                        (!ad.getIdentifier().equals(currentAdID) || !ad.getContainerDir().equals(currentContainerDir))) {
                    matchingAd = ad;
                    durationHit = true;
                    break;
                }
            }

            // durationHit only exists to break out of the outer loop once the inner loop has found
            // a match.
            if (durationHit) {
                break;
            }
        }

        return matchingAd;
    }

    /**
     * Inserts the ad, or replaces one with the same identifier, creating the container map on
     * first use. No state is set, so getState returns null until setState is called.
     */
    void add(Ad ad) {
        Assertions.assertMainThread();

        Map<String, Ad> containerDict = mContainers.get(ad.getContainerDir().getPath());
        if (containerDict != null) {
            containerDict.put(ad.getIdentifier(), ad);
        } else {
            containerDict = new HashMap<>();
            containerDict.put(ad.getIdentifier(), ad);
            mContainers.put(ad.getContainerDir().getPath(), containerDict);
        }
    }

    /**
     * The DELETED mark is set only for an indexed ad, but the disk mapper removal runs in every
     * case. The ad itself stays in mContainers.
     */
    void removeAd(String adID, File containerDir) {
        Assertions.assertMainThread();

        if (getAd(adID, containerDir) != null) {
            // We mark the ad as deleted because object references to the Ad might be used
            // still, and using the status we can avoid using the file corresponding
            // to this ad from disk, despite the Ad still being in the mContainers dictionary.
            mStates.put(adID, Ad.State.DELETED);
        }

        mAdDiskMapper.remove(adID, containerDir);
    }

    /**
     * Drops every ad of the container from the index, but their entries in mStates remain.
     */
    void removeContainer(File containerDir) {
        Assertions.assertMainThread();

        mContainers.remove(containerDir.getPath());
        mAdDiskMapper.remove(containerDir);
    }

    /**
     * Returns a new list, empty when the container is unknown.
     */
    List<String> getAdIdentifiers(File containerDir) {
        Assertions.assertMainThread();

        List<String> result = new ArrayList<>();
        Map<String, Ad> containerDict = mContainers.get(containerDir.getPath());
        if (containerDict != null) {
            for (String identifier : containerDict.keySet()) {
                result.add(identifier);
            }
        }

        return result;
    }

    /**
     * Deletes containers missing from disk and ads that are marked to exist but are actually missing from disk.
     */
    void verifyAllAds() {
        Assertions.assertMainThread();

        // Deletions are collected first and applied after the loops, because removeContainer and
        // removeAd change the maps being iterated.
        List<File> containersToDelete = new ArrayList<>();
        List<Ad> adsToDelete = new ArrayList<>();
        for (String containerPath : mContainers.keySet()) {
            File containerDir = new File(containerPath);
            if (!containerDir.exists()) {
                Log.debug("Marking container for deletion: " + containerPath);
                containersToDelete.add(containerDir);
                // Ads inside a missing container are not checked; the whole container is removed
                // instead.
                continue;
            }

            Map<String, Ad> idsToAds = mContainers.get(containerPath);
            for (String adID : idsToAds.keySet()) {
                Ad ad = idsToAds.get(adID);
                Ad.State state = mStates.get(adID);
                // Only ads marked EXISTS are checked; either a missing ad directory or a missing
                // local index file is enough to remove the ad.
                if (state == Ad.State.EXISTS && (!ad.getDir().exists() || !ad.getLocalIndex().exists())) {
                    Log.debug("Marking ad for deletion: " + ad);
                    adsToDelete.add(ad);
                }
            }
        }

        if (containersToDelete.size() > 0) {
            Log.debug("Deleting containers.");
            for (File containerDir : containersToDelete) {
                removeContainer(containerDir);
            }
        }

        if (adsToDelete.size() > 0) {
            Log.debug("Deleting ads.");
            for (Ad ad : adsToDelete) {
                removeAd(ad.getIdentifier(), ad.getContainerDir());
            }
        }
    }

    /**
     * Called once the loader's callback has installed the loaded maps.
     */
    interface StartCompletionHandler {
        void loadingCompleted();
    }
}
