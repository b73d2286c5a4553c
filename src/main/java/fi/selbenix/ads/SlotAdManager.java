package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.PersistentListener;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs slot ads, on the main thread: starts with the selector script and state saved on disk,
 * then downloads the current script. Each injected script lists the ads to keep in the ads
 * directory; they are downloaded, and enabled in the selector once on disk. The selector then
 * picks the ad for each slot, and its state is saved after every pick and display.
 */
final class SlotAdManager {
    interface Listener {
        void onAllAdsComplete();

        void onAdSelectorInjected();
    }

    private final SlotAdFiles mSlotAdFiles;
    private final SlotAdSelectorDownloader mSelectorDownloader;
    private final File mAdsDir;
    private final AdManagerInternal mAdManagerInternal;
    private final AdLoading mAdLoading;
    private final KeyValueStore mGlobalParameters;
    private final Listener mListener;
    /** Ads of the selector's list whose load has not ended yet. */
    private final Set<String> mPendingAds = new HashSet<>();
    private ISlotAdSelector mSelector = new PreInitSlotAdSelector();
    private String mState;
    private String mEtag;
    private boolean mDownloadingSelector = true;

    SlotAdManager(SlotAdFiles slotAdFiles, SlotAdSelectorDownloader selectorDownloader, File adsDir,
                  AdManagerInternal adManagerInternal, AdLoading adLoading, KeyValueStore globalParameters,
                  Listener listener) {
        mSlotAdFiles = slotAdFiles;
        mSelectorDownloader = selectorDownloader;
        mAdsDir = adsDir;
        mAdManagerInternal = adManagerInternal;
        mAdLoading = adLoading;
        mGlobalParameters = globalParameters;
        mListener = listener;
        adManagerInternal.addPersistentListener(new AdLoadListener());
        slotAdFiles.loadAdSelector((adSelectorJavascript, etag) -> slotAdFiles.loadState(state -> {
            mState = state;
            mEtag = etag;
            if (adSelectorJavascript != null) {
                injectSelector(adSelectorJavascript);
            }
            downloadSelector();
        }));
    }

    /**
     * Fetches the selector script again, unless a fetch is running.
     */
    void refresh() {
        if (!mDownloadingSelector) {
            downloadSelector();
        }
    }

    boolean isDownloadingAds() {
        return mDownloadingSelector || !mPendingAds.isEmpty();
    }

    /**
     * Null when the selector chooses no ad for the slot or the chosen ad is not on disk.
     */
    SlotAdFlight nextFlightForSlot(String slotName) {
        String adJson = mSelector.getAd(slotName);
        if (adJson == null) {
            return null;
        }
        SlotAdJsonProcessor.AdProcessingResult result = SlotAdJsonProcessor.processAd(adJson, mAdLoading, mAdsDir);
        saveState(result.state);
        return result.ad != null ? new SlotAdFlight(result.ad, slotName) : null;
    }

    void onAdDidDisplay(Ad ad, String slotName) {
        mSelector.adDidDisplay(ad.getIdentifier(), slotName);
        saveState(mSelector.getState());
    }

    void onAdDidNotDisplay(Ad ad, String slotName) {
        mSelector.adDidNotDisplay(ad.getIdentifier(), slotName);
        saveState(mSelector.getState());
    }

    private void downloadSelector() {
        mDownloadingSelector = true;
        mSelectorDownloader.download(mEtag, (adSelectorJavascript, etag) -> {
            mDownloadingSelector = false;
            if (adSelectorJavascript != null) {
                mEtag = etag;
                mSlotAdFiles.saveAdSelector(adSelectorJavascript, etag);
                injectSelector(adSelectorJavascript);
            } else {
                // Unchanged or not reachable: the selector in use stays; loads that failed are retried.
                processAdList();
            }
        });
    }

    /**
     * The new selector takes over the state of the one before.
     */
    private void injectSelector(String adSelectorJavascript) {
        Log.debug("Injecting ad selector.");
        ISlotAdSelector selector = new SlotAdSelector(adSelectorJavascript, mGlobalParameters);
        if (mState != null) {
            selector.setState(mState);
        }
        mSelector.release();
        mSelector = selector;
        mListener.onAdSelectorInjected();
        processAdList();
    }

    private void processAdList() {
        List<SlotAdInfo> adList = mSelector.getAdList();
        if (adList != null) {
            SlotAdJsonProcessor.processAdList(adList, mAdManagerInternal, mAdLoading, mAdsDir,
                    new SlotAdJsonProcessor.ProcessAdListCallback() {
                        @Override
                        public void onDownloadAd(String identifier) {
                            mPendingAds.add(identifier);
                        }

                        @Override
                        public void onEnableAd(String identifier) {
                            mSelector.enableAd(identifier);
                        }
                    });
        }
        notifyIfAllAdsComplete();
    }

    private void notifyIfAllAdsComplete() {
        if (!isDownloadingAds()) {
            mListener.onAllAdsComplete();
        }
    }

    private void saveState(String state) {
        if (state != null) {
            mState = state;
            mSlotAdFiles.saveState(state);
        }
    }

    private class AdLoadListener implements PersistentListener {
        @Override
        public void onLoaded(String identifier, File containerDir) {
            if (mAdsDir.equals(containerDir) && mPendingAds.remove(identifier)) {
                mSelector.enableAd(identifier);
                notifyIfAllAdsComplete();
            }
        }

        @Override
        public void onLoadFailed(String identifier, File containerDir) {
            if (mAdsDir.equals(containerDir) && mPendingAds.remove(identifier)) {
                notifyIfAllAdsComplete();
            }
        }

        @Override
        public void onLoadStarted(String identifier, File containerDir) {
        }

        @Override
        public void onLocalCopyStarted(String identifier, File containerDir) {
        }

        @Override
        public void onDownloadStarted(String identifier, File containerDir) {
        }

        @Override
        public void onDownloadProgress(String identifier, File containerDir, long bytesDownloaded, long downloadTotalBytes) {
        }
    }
}
