/*
 * beginProcessing starts a worker thread, which reads the partial issue JSON, opens the archive
 * index (decrypting when a key is given) and collects the first portrait and landscape object of
 * every page. It checks and fills in those objects one by one, reporting progress, and then builds
 * the Issue. Results travel in the same JSON objects: thumbnailsProcessed, links and crosswords
 * are written into them before Issue reads them and before they are serialised into jsonData. Ad
 * loading and every listener call then run on the main thread through post, which drops queued
 * work once cancel is called. Listener calls never check for null, so setListener must come before
 * beginProcessing.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.InternalAccessor;
import fi.selbenix.ads.interfaces.PersistentListener;
import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.model.ContentData;
import fi.selbenix.editions.reader.model.ContentDataLink;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.rendering.RuleEngine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns a downloaded archive and the partial issue JSON into a ready issue: checks that every page
 * and thumbnail file is in the (decrypted) archive, adds each page's links and crosswords from its
 * content file, extracts HTML overlays next to the archive and loads the static ads of ad pages.
 * Listener calls come on the main thread: ad download finish, ready to be opened, then success.
 */
public class IssueProcessor {
    public interface Listener {
        void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] jsonData, boolean hasUnprocessedAdPages);
        void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception error);
        void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float fraction);
        void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue);
        void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long bytesDownloaded, long bytesExpected);
        void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor);
    }

    /**
     * The JSON members checked on every page, in this order; only the first element of each array
     * is used.
     */
    private static final String[] ORIENTATIONS = {"portrait", "landscape"};

    private final AdManager mAdManager;
    private final File mPartialIssueJSON;
    private final File mAdsContainerDirectory;
    private final File mTarFile;
    /**
     * Every post goes through this handler, which puts listener calls on the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    /**
     * Volatile because it is written and read from different threads. It is set before the worker
     * starts, so hasBegunProcessing is true as soon as beginProcessing returns.
     */
    private volatile boolean mBegun;
    /**
     * Cancelling does not stop the worker thread; it only drops posted callbacks, ad progress and
     * the final finish step.
     */
    private volatile boolean mCancelled;

    public IssueProcessor(AdManager adManager, File partialIssueJSON, File extractionDirectory, File adsContainerDirectory,
                          File tarFile, RuleEngine ruleEngine, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        mAdManager = adManager;
        mPartialIssueJSON = partialIssueJSON;
        mAdsContainerDirectory = adsContainerDirectory;
        mTarFile = tarFile;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean hasBegunProcessing() {
        return mBegun;
    }

    public void cancel() {
        mCancelled = true;
    }

    /** Key and IV (hex) decrypt the archive; both null for a plain one. */
    public void beginProcessing(String tarKey, String tarIv) {
        mBegun = true;
        new Thread(() -> {
            try {
                process(tarKey, tarIv);
            } catch (Exception e) {
                // Any exception from process, including a JSON or I/O error, becomes a failure,
                // and that failure is also dropped after cancel.
                post(() -> mListener.onIssueProcessorFailure(this, e));
            }
        }, "IssueProcessor").start();
    }

    private void process(String tarKey, String tarIv) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(mPartialIssueJSON.toPath()), StandardCharsets.UTF_8));
        TarIndex index = TarIndex.Companion.create(mTarFile, tarKey, tarIv);
        // An empty index is reported as a failure at once, instead of as a later missing-file
        // error on the first page.
        if (index.getEntries().isEmpty()) {
            throw new Exception("Archive has no readable entries (wrong key?)");
        }
        IssueFileSource fileSource = new IssueFileSource(mTarFile.getParentFile(), index);
        List<JSONObject> orientations = new ArrayList<>();
        JSONArray spreads = json.getJSONArray("spread");
        for (int s = 0; s < spreads.length(); s++) {
            JSONArray pages = spreads.getJSONObject(s).getJSONArray("page");
            for (int p = 0; p < pages.length(); p++) {
                for (String name : ORIENTATIONS) {
                    // A page without a given orientation array just contributes nothing for it.
                    JSONArray orientation = pages.getJSONObject(p).optJSONArray(name);
                    if (orientation != null) orientations.add(orientation.getJSONObject(0));
                }
            }
        }
        for (int i = 0; i < orientations.size(); i++) {
            processOrientation(orientations.get(i), index, fileSource);
            // The fraction is computed per iteration and captured: with 4 orientation objects the
            // listener gets 0.25, 0.5, 0.75 and 1.0.
            float fraction = (i + 1f) / orientations.size();
            post(() -> mListener.onIssueProcessorProcessingProgress(this, fraction));
        }
        // The Issue is built only after every orientation object has been filled in, so its pages
        // see the added links and crosswords.
        Issue issue = new Issue(json);
        issue.setIssueFileSource(fileSource);
        issue.setAdsContainerPath(mAdsContainerDirectory);
        byte[] jsonData = json.toString().getBytes(StandardCharsets.UTF_8);
        // Ad loading moves to the main thread, where the AdManager calls and the final listener
        // calls happen.
        post(() -> loadAds(issue, jsonData));
    }

    private void processOrientation(JSONObject orientation, TarIndex tarIndex, IssueFileSource fileSource) throws Exception {
        // Each of these files is optional: a missing key gives null, which requireFile accepts.
        for (String key : new String[] {"image", "mdf", "bitmapStore", "textStore"}) {
            requireFile(fileSource, orientation.optString(key, null));
        }
        JSONArray thumbnails = orientation.optJSONArray("thumbnail");
        for (int i = 0; thumbnails != null && i < thumbnails.length(); i++) {
            requireFile(fileSource, thumbnails.getJSONObject(i).getString("image"));
        }
        // Records whether a thumbnail array was present, even an empty one.
        orientation.put("thumbnailsProcessed", thumbnails != null);
        String content = orientation.optString("content", null);
        if (content != null) {
            requireFile(fileSource, content);
            ContentData contentData = new ContentDataLoader().loadContentData(fileSource.fileStream(content));
            if (contentData != null && contentData.getLinks() != null) {
                JSONArray links = new JSONArray();
                for (ContentDataLink link : contentData.getLinks()) {
                    // Each link is stored as "u" for its URL and "r" for [left, top, width,
                    // height]; for example, an area from (10, 20) to (110, 70) becomes [10, 20,
                    // 100, 50].
                    links.put(new JSONObject().put("u", link.getUrl().toString()).put("r", new JSONArray()
                            .put(link.getArea().left).put(link.getArea().top).put(link.getArea().width()).put(link.getArea().height())));
                }
                orientation.put("links", links);
            }
            if (contentData != null && contentData.getCrosswords() != null) {
                // Crosswords are converted through Gson into a JSONObject so they can live in the
                // same JSON.
                orientation.put("crosswords", new JSONObject(new Gson().toJson(contentData.getCrosswords())));
            }
        }
        JSONArray overlays = orientation.optJSONArray("overlay");
        for (int i = 0; overlays != null && i < overlays.length(); i++) {
            String index = overlays.getJSONObject(i).getString("index");
            requireFile(fileSource, index);
            // Every archive entry under the index file's directory is extracted:
            // "ads/a/index.html" gives "ads/a/", and an index with no slash gives "", which
            // extracts every entry.
            extractDirectory(tarIndex, fileSource, index.contains("/") ? index.substring(0, index.lastIndexOf('/') + 1) : "");
        }
    }

    private static void requireFile(IssueFileSource fileSource, String path) throws Exception {
        // A null path counts as absent and optional; a named file missing from the archive fails
        // the whole processing.
        if (path != null && !fileSource.fileExists(path)) {
            throw new Exception("Issue archive has no file '" + path + "'");
        }
    }

    /** Copies the archive's files under prefix into the issue's contents directory. */
    private static void extractDirectory(TarIndex index, IssueFileSource fileSource, String prefix) throws Exception {
        File contents = fileSource.getIssueContentsDir();
        for (String path : index.getEntries().keySet()) {
            File target = new File(contents, path);
            if (!path.startsWith(prefix)) {
                continue;
            }
            // An entry whose canonical path does not lie inside the contents directory, such as
            // one containing "../", stops processing with an exception instead of being written.
            if (!target.getCanonicalPath().startsWith(contents.getCanonicalPath() + File.separator)) {
                throw new Exception("Overlay file outside the issue: " + path);
            }
            // The result of mkdirs is not checked; a directory that cannot be made shows up as an
            // error from the copy.
            target.getParentFile().mkdirs();
            try (InputStream in = fileSource.fileStream(path)) {
                // Existing files are overwritten, so processing the same issue again replaces
                // earlier overlay files.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Loads the ads of ad pages not yet in the ads container. An ad that fails leaves the issue
     * with unprocessed ad pages; processing still succeeds.
     */
    private void loadAds(Issue issue, byte[] jsonData) {
        // Only ads not yet loaded into this container are waited for, and the set collapses pages
        // that share an ad.
        Set<String> pending = new HashSet<>();
        for (String identifier : issue.getAdIdentifiers()) {
            if (!InternalAccessor.hasLoadedAdInternal(mAdManager, identifier, mAdsContainerDirectory)) {
                pending.add(identifier);
            }
        }
        Set<String> failed = new HashSet<>();
        // Listener order: ad download finish, ready to be opened, then success on a later
        // main-thread turn. hasUnprocessedAdPages is true when any ad failed.
        Runnable finish = () -> {
            mListener.onIssueProcessorAdDownloadFinish(this);
            mListener.onIssueReadyToBeOpened(this, issue);
            // On the next turn, so the load context has passed "ready to be opened" on before success ends the load.
            post(() -> mListener.onIssueProcessorSuccess(this, issue, jsonData, !failed.isEmpty()));
        };
        // With nothing pending the ad listener is never registered and everything finishes at
        // once.
        if (pending.isEmpty()) {
            finish.run();
            return;
        }
        PersistentListener adListener = new PersistentListener() {
            private void done(String identifier, File containerDir, boolean loaded) {
                // Events for other containers, and repeats for an identifier already handled, are
                // ignored because remove then returns false; so finish runs at most once.
                if (containerDir.equals(mAdsContainerDirectory) && pending.remove(identifier)) {
                    if (!loaded) failed.add(identifier);
                    if (pending.isEmpty()) {
                        // The listener unregisters itself once the last pending ad has loaded or
                        // failed, even when cancelled.
                        InternalAccessor.removePersistentListenerInternal(mAdManager, this);
                        if (!mCancelled) finish.run();
                    }
                }
            }

            @Override public void onLoaded(String identifier, File containerDir) { done(identifier, containerDir, true); }
            @Override public void onLoadFailed(String identifier, File containerDir) { done(identifier, containerDir, false); }
            @Override public void onLoadStarted(String identifier, File containerDir) { }
            @Override public void onLocalCopyStarted(String identifier, File containerDir) { }
            @Override public void onDownloadStarted(String identifier, File containerDir) { }
            @Override public void onDownloadProgress(String identifier, File containerDir, long received, long total) {
                if (!mCancelled && containerDir.equals(mAdsContainerDirectory)) {
                    mListener.onIssueProcessorAdDownloadProgress(IssueProcessor.this, received, total);
                }
            }
        };
        // Registered before any load starts so callbacks arriving during the loop are not missed.
        InternalAccessor.addPersistentListenerInternal(mAdManager, adListener);
        for (Page page : issue.getPages()) {
            if (pending.contains(page.getAdID())) {
                try {
                    // A malformed or missing ad URL throws here, and it is reported as a failed
                    // load so the pending set can still drain.
                    InternalAccessor.loadAdInternal(mAdManager, page.getAdID(), new URL(page.getAdURL()), page.getAdSize(), mAdsContainerDirectory);
                } catch (Exception e) {
                    Log.error("Ad page '" + page.getAdID() + "' has no valid ad URL", e);
                    adListener.onLoadFailed(page.getAdID(), mAdsContainerDirectory);
                }
            }
        }
    }

    private void post(Runnable runnable) {
        mMainThreadHandler.post(() -> {
            // Cancellation is checked when the runnable runs, not when it is posted, so work
            // queued before cancel is dropped too.
            if (!mCancelled) runnable.run();
        });
    }
}
