/*
 * Rebuilds ad records at startup from persisted properties and checks each one against the disk,
 * working on a private background thread. loadState posts the work. The disk mapper returns one
 * Properties per container path that maps identifiers to URL strings, and createAds turns these
 * into Ad objects grouped by container. verifyAds marks each ad EXISTS or DELETED and prunes
 * mapper entries whose ad or container directory is missing, then calls the completion handler on
 * that background thread.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static fi.selbenix.common.Assertions.assertMainThread;
import static fi.selbenix.common.Assertions.assertNotMainThread;
import static fi.selbenix.common.Log.error;

class AdStateLoader {

    private final AdDiskMapper mAdDiskMapper;
    private final Handler mBackgroundThreadHandler;

    AdStateLoader(AdDiskMapper adDiskMapper) {
        // Each loader starts its own thread, which is used only for loadState work.
        HandlerThread thread = new HandlerThread("fi.selbenix.ads.AdStates");
        thread.start();
        mBackgroundThreadHandler = new Handler(thread.getLooper());
        mAdDiskMapper = adDiskMapper;
    }

    interface LoadCompletionHandler {
        /**
         * The first map is keyed by container path, then by identifier. The state map is keyed by
         * identifier only.
         */
        void loadingCompleted(Map<String, Map<String, Ad>> adsByIdentifier, Map<String, Ad.State> stateMap );
    }

    void loadState(File baseDirectory, final LoadCompletionHandler loadCompletionHandler) {
        assertMainThread();

        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Map<String, Properties> containers = mAdDiskMapper.loadContainers(baseDirectory);
                verifyAds(containers, loadCompletionHandler);
            }
        });
    }

    private void verifyAds(
            Map<String, Properties> containers,
            LoadCompletionHandler loadCompletionHandler
    ) {
        assertNotMainThread();
        // Ads with malformed URLs are already left out by createAds.
        Map<String, Map<String, Ad> > adsByContainerDir = createAds( containers );
        Map<String, Ad.State> stateMap = new HashMap<String, Ad.State>();

        for(String containerKey : adsByContainerDir.keySet()) {
            Map<String, Ad> adsByIdentifier = adsByContainerDir.get( containerKey );
            for(String key : adsByIdentifier.keySet()) {
                Ad ad = adsByIdentifier.get(key);

                File adDir = new File(ad.getContainerDir(), ad.getIdentifier());
                if ( adDir.exists() ) {
                    stateMap.put(ad.getIdentifier(), Ad.State.EXISTS);
                } else {
                    stateMap.put(ad.getIdentifier(), Ad.State.DELETED);
                    // The on-disk directory is gone, so the persisted entry is dropped and the ad
                    // is reported as DELETED.
                    mAdDiskMapper.remove(ad.getIdentifier(), ad.getContainerDir());
                }

                File containerDir = ad.getContainerDir();
                if ( !containerDir.exists() ) {
                    // A container whose directory is missing is removed from the mapper as a
                    // whole.
                    mAdDiskMapper.remove(ad.getContainerDir());
                }
            }
        }

        // Runs on the background thread, so any main-thread work has to be posted by the handler
        // itself.
        loadCompletionHandler.loadingCompleted(adsByContainerDir, stateMap);
    }

    private Map<String, Map<String, Ad>> createAds( Map<String, Properties> writeableDirectories ) {
        assertNotMainThread();
        Map<String, Map<String, Ad>> adsByContainerDir = new HashMap<String, Map<String, Ad>>();
        for ( String containerKey : writeableDirectories.keySet() ) {
            Properties properties = writeableDirectories.get( containerKey );
            Map<String, Ad> adsByIdentifier = new HashMap<String, Ad>();
            Enumeration<?> e = properties.propertyNames();
            while( e.hasMoreElements() ) {
                String identifier = (String)e.nextElement();
                String urlString = properties.getProperty(identifier);
                Ad ad;
                try {
                    // Built without a byte size, since only the URL is persisted per identifier.
                    ad = new Ad(identifier, new URL(urlString), new File(containerKey));
                } catch(MalformedURLException mfue) {
                    error(mfue);
                    continue;
                }
                adsByIdentifier.put( identifier, ad );
            }

            adsByContainerDir.put( containerKey, adsByIdentifier );
        }
        return adsByContainerDir;
    }

}
