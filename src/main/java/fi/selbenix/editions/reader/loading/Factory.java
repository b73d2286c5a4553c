/*
 * Holds five collaborators shared by every issue load and passes them, along with one issue's
 * URLs, sizes, versions and paths, to each IssueLoadContext it creates. If the constructor throws
 * an IllegalStateException, it is logged and turned into null; any other exception from the
 * constructor propagates to the caller.
 */
package fi.selbenix.editions.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.editions.reader.TarKeyStore;
import fi.selbenix.editions.reader.rendering.RuleEngine;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Builds issue load contexts on the reader's shared engine, ad manager, download queue and
 * file-system executor.
 */
public class Factory {
    /**
     * Shared by all contexts this factory creates; none is made per issue.
     */
    private final RuleEngine mRuleEngine;
    private final AdManager mAdManager;
    private final URLDownloadQueue mDownloadQueue;
    private final Executor mFileSystemExecutor;
    private final TarKeyStore mTarKeyStore;

    public Factory(RuleEngine ruleEngine, AdManager adManager, URLDownloadQueue downloadQueue, Executor fileSystemExecutor, TarKeyStore tarKeyStore) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mTarKeyStore = tarKeyStore;
    }

    /** Null when the context's directories cannot be created. */
    public IssueLoadContext createIssueLoadContext(String issueID, URL archiveURL, long archiveSize, int archiveVersion,
                                                   boolean archiveNeedsProcessing, URL metadataURL, long metadataSize,
                                                   int metadataVersion, boolean metadataNeedsProcessing, File metadataXMLPath,
                                                   File partialIssueJSONPath, File downloadDirectory, File extractionDirectory,
                                                   File adsContainerDirectory, File tarFile,
                                                   CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        // Callers must handle null, which stands for the logged IllegalStateException only.
        try {
            return new IssueLoadContext(mRuleEngine, mAdManager, issueID, archiveURL, archiveSize, archiveVersion,
                    archiveNeedsProcessing, metadataURL, metadataSize, metadataVersion, metadataNeedsProcessing,
                    metadataXMLPath, partialIssueJSONPath, downloadDirectory, extractionDirectory, adsContainerDirectory,
                    tarFile, mDownloadQueue, mFileSystemExecutor, commonBitmapManagerInfoLoadListener, mTarKeyStore);
        } catch (IllegalStateException e) {
            Log.error("Creating issue load context failed", e);
            return null;
        }
    }
}
