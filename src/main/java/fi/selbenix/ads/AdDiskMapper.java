/*
 * Keeps an in-memory map from container directory path to a Properties table of ad identifier to
 * remote URL, and mirrors it to adstates.json in a base directory. loadContainers must run first,
 * since it sets the base directory that add and both remove methods require; otherwise they throw
 * IllegalStateException. Each change edits the map and then rewrites the whole JSON file from a
 * copy of the map, with the save passed to a single-thread executor. Loading and parsing tolerate
 * a missing or malformed file by falling back to an empty or partial map.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps the mapping of ads on disk. Each directory contains following properties per ad:
 * - ad ID
 * - remote URL
 */
class AdDiskMapper {

    /**
     * Tasks given to this executor run one at a time, so saves handed to it do not overlap.
     */
    private final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private File mBaseDirectory;
    /**
     * Keys are container paths as returned by File.getPath(), so the same directory written
     * differently becomes a separate entry.
     */
    private Map<String, Properties> mContainers = new HashMap<>();


    /**
     * Loads ad states from disk
     * @param baseDirectory Base directory, where the containers live
     * @return Loaded container data
     */
    Map<String, Properties> loadContainers(File baseDirectory) {
        // This also becomes the directory every later save writes into.
        mBaseDirectory = baseDirectory;
        Map<String, Properties> containers = loadDatabase(baseDirectory);
        // When no stored data loads, the current map is kept, which is empty on first use, so
        // callers never get null.
        if (containers != null) {
            mContainers = containers;
        }
        return mContainers;
    }

    /**
     * Adds a new ad (or updates an existing one) to the container database
     * @param ad Ad details to store
     */
    void add(Ad ad) {
        if (mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }
        String containerPath = ad.getContainerDir().getPath();
        // Setting an identifier that already exists overwrites its URL, which is how updates
        // happen.
        Properties state = mContainers.get(containerPath);
        if (state == null) {
            state = new Properties();
            state.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
            mContainers.put(containerPath, state);
        } else {
            state.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
        }
        // The whole file is rewritten on each change, not just this container.
        saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
    }

    /**
     * Removes all ads from the given container
     * @param container Container to remove, given as a dir
     */
    void remove(File container) {
        if (mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }
        // Only the map entry is dropped; this method does not delete ad files on disk.
        mContainers.remove(container.getPath());
        saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
    }

    /**
     * Removes a single ad from the given container
     * @param adId Ad Id
     * @param container Container the ad is located
     */
    void remove(String adId, File container) {
        if (mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }
        Properties state = mContainers.get(container.getPath());
        // An unknown container changes nothing, so no save is scheduled.
        if (state != null) {
            state.remove(adId);
            saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
        }
    }

    private static File getAdStateFile(File commonContainer) {
        return new File(commonContainer, "adstates.json");
    }

    private static Map<String, Properties> loadDatabase(File adContainerParentDir) {
        // A null result from the helper is treated as no stored data.
        JSONObject json = Helpers.loadJsonObject(getAdStateFile(adContainerParentDir));
        if (json != null) {
            Map<String, Properties> containers = parseAdData(json);
            Log.debug("Ads loaded.");
            return containers;
        } else {
            Log.debug("Could not load ad state data.");
        }
        return null;
    }

    private static Map<String, Properties> parseAdData(JSONObject json) {
        Map<String, Properties> result = new HashMap<>();
        try {
            // Expected shape is an object keyed by container path, each value an object mapping ad
            // identifier to URL string.
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String containerKey = iterator.next();

                JSONObject containerJson = json.getJSONObject(containerKey);
                Properties properties = new Properties();

                Iterator<String> propertyIterator = containerJson.keys();
                while (propertyIterator.hasNext()) {
                    String propKey = propertyIterator.next();
                    properties.setProperty(propKey, containerJson.getString(propKey));
                }

                result.put(containerKey, properties);
            }
        } catch (Exception ex) {
            // Parsing stops at the first error, but containers already parsed are still returned,
            // so the result may be partial.
            Log.error("Error parsing JSON", ex);
        }
        return result;
    }

    private static void saveAdDataAsync(Map<String, Properties> containers, File commonContainerDir, Executor executor) {
        // Copies the outer map so later puts and removes on mContainers do not change what this
        // queued save writes.
        Map<String, Properties> clone = new HashMap<>(containers);
        LegacyAsyncTask.voidAsyncTask(() -> {
            saveAdData(clone, commonContainerDir);
            return null;
        }, executor);
    }

    private static void saveAdData(Map<String, Properties> containers, File commonContainerDir) {
        try {
            JSONObject root = new JSONObject();
            for (String key : containers.keySet()) {
                Properties properties = containers.get(key);
                // Each Properties entry becomes a string member of the container's JSON object.
                JSONObject json = new JSONObject(properties);
                root.put(key, json);
            }
            String dataStr = root.toString();
            Helpers.saveStringToDisk(getAdStateFile(commonContainerDir), dataStr);
        } catch (Exception ex) {
            Log.error("Couldn't create JSON.", ex);
        }
    }
}
