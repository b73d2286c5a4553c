/*
 * Creates and invalidates the native common bitmap and palette managers for one issue id, ignoring
 * callbacks for other issues. An instance exists only if the native library loads. Calls must come
 * in order: the common bitmap store info is loaded, then the rendering context begins, then it
 * ends. Begin reads the whole common bitmap store into memory and creates the managers; end
 * invalidates them. A flag makes repeated begin or end calls do nothing until the other one has
 * run.
 */
package fi.selbenix.editions.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.util.StreamUtilsKt;

import java.io.IOException;
import java.io.InputStream;

public class IssueRenderingLifecycle implements CommonBitmapManagerInfoLoadListener, IssueRenderingLifecycleListener {

    private boolean mCommonBitmapStoreInfoLoaded;
    private String mIssueID;

    private String mCommonManagersFileIdentifier;
    private boolean mManagersCreated;
    private Issue mIssue;

    private IssueRenderingLifecycle(String issueID) {
        mIssueID = issueID;
    }

    public static boolean loadNativeLibraries() {
        try {
            System.loadLibrary("maggio_native");
        } catch (UnsatisfiedLinkError e) {
            Log.error(e);
            return false;
        }
        return true;
    }

    /**
     * Returns null when the native library cannot be loaded, so callers must handle a missing
     * lifecycle.
     */
    public static IssueRenderingLifecycle create(String issueID) {
        if (!loadNativeLibraries()) {
            return null;
        }

        return new IssueRenderingLifecycle(issueID);
    }

    // CommonBitmapManagerInfoLoadListener implementation
    @Override
    public boolean isCommonBitmapManagerLoaded() {
        // True only between a begin that created the managers and the matching end, not merely
        // once the info has been loaded.
        return mManagersCreated;
    }

    @Override
    public void loadedCommonBitmapManagerInfoForIssue(Issue issue) {
        // Uses the absolute path of the issue's contents directory as the identifier passed to
        // every native manager call. The loaded flag is set before the file source check, and
        // nothing here resets it.
        if (!issue.getID().equals(mIssueID)) {
            return;
        }

        mCommonBitmapStoreInfoLoaded = true;
        mIssue = issue;
        if (issue.getIssueFileSource() == null) {
            throw new IllegalStateException("issue file source is null");
        }
        mCommonManagersFileIdentifier = issue.getIssueFileSource().getIssueContentsDir().getAbsolutePath();
    }

    // IssueRenderingLifecycleListener implementation
    @Override
    public void issueRenderingContextDidBeginForIssue(String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        // Begin does nothing until the info callback has run for this issue, and does nothing
        // again while managers already exist.
        if (!mCommonBitmapStoreInfoLoaded || mManagersCreated) {
            return;
        }

        if (mCommonManagersFileIdentifier == null) {
            throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
        }

        if (mIssue == null) {
            throw new IllegalStateException("Issue can't be null for issueID:" + issueID);
        }
        IssueFileSource issueFileSource = mIssue.getIssueFileSource();
        if (issueFileSource == null) {
            throw new IllegalStateException("Issue file source can't be null for issueID:" + issueID);
        }

        String commonBitmapStorePath = mIssue.getCommonBitmapStorePath();
        if (commonBitmapStorePath == null) {
            throw new IllegalStateException("Common bitmap store path can't be null for issueID:" + issueID);
        }

        InputStream inputStream = issueFileSource.fileStream(commonBitmapStorePath);
        if (inputStream == null) {
            throw new IllegalStateException("Issue file stream can't be null for issueID:" + issueID);
        }

        // The native loader takes the whole store as a byte array. The stream is closed in
        // finally, and a close failure is only logged, so the bytes already read are still used.
        byte[] commonBitmapStore;
        try {
            commonBitmapStore = StreamUtilsKt.richie_readAllBytes(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.error(e);
            }
        }
        // The bitmap manager is loaded before the palette manager, both under the same identifier.
        // The flag is set only after both calls return, so an exception leaves it false.
        loadCommonBitmapManager(mCommonManagersFileIdentifier, commonBitmapStore);
        createCommonPaletteManager(mCommonManagersFileIdentifier);
        RichieErrorReporting.INSTANCE.addBreadcrumb("Loaded common managers for issue: " + issueID);
        mManagersCreated = true;
    }

    // IssueRenderingLifecycleListener implementation
    @Override
    public void issueRenderingContextDidEndForIssue(String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        // Acts only after a begin created the managers; clearing the flag lets a later begin
        // create them again.
        if (!mCommonBitmapStoreInfoLoaded || !mManagersCreated) {
            return;
        }

        if (mCommonManagersFileIdentifier == null) {
            throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
        }

        invalidateCommonBitmapManager(mCommonManagersFileIdentifier);
        invalidateCommonPaletteManager(mCommonManagersFileIdentifier);
        RichieErrorReporting.INSTANCE.addBreadcrumb("Invalidated common managers for issue: " + issueID);
        mManagersCreated = false;
    }

    /** Setup and release common bitmap managers */
    public static native void loadCommonBitmapManager(String commonManagerId, byte[] data);

    public static native void invalidateCommonBitmapManager(String commonManagerId);

    public static native void createCommonPaletteManager(String commonManagerId);

    public static native void invalidateCommonPaletteManager(String commonManagerId);

}
