/*
 * Persists the slot ad selector script, its ETag and a state string as files, doing all disk work
 * on a background executor. Saves are fire-and-forget. Loads read on the background executor and
 * then hand the result to the completion on the main executor. Whether a load queued after a save
 * sees the new content depends on the background executor running its tasks in order.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.concurrent.Executor;

class SlotAdFiles
{
    private final File mAdSelectorFile;
    private final File mEtagFile;
    private final File mStateFile;
    private final Executor mBackgroundExecutor;
    private final Executor mMainExecutor;

    SlotAdFiles(Executor mainExecutor, Executor backgroundExecutor,
                File adSelectorFile, File etagFile, File stateFile) {
        this.mMainExecutor = mainExecutor;
        this.mBackgroundExecutor = backgroundExecutor;
        this.mAdSelectorFile = adSelectorFile;
        this.mEtagFile = etagFile;
        this.mStateFile = stateFile;
    }

    void saveAdSelector(String adSelectorJavascript, String adSelectorETag)
    {
        Log.debug("Saving ad selector.");
        saveString(mAdSelectorFile, adSelectorJavascript);
        // A null ETag leaves the etag file as it was, so a later load can return an ETag from an
        // earlier save alongside the new script.
        if (adSelectorETag != null)
        {
            saveString(mEtagFile, adSelectorETag);
        }
    }

    interface AdSelectorLoadCompletion
    {
        void onComplete(String adSelectorJavascript, String etag);
    }

    void loadAdSelector(AdSelectorLoadCompletion completion)
    {
        Log.debug("Loading ad selector.");

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Both files are read in the same background task, so the completion receives the
                // script and the ETag together in one call.
                String adSelectorJavascript = Helpers.loadStringFromDisk(mAdSelectorFile);
                String etag = Helpers.loadStringFromDisk(mEtagFile);

                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(adSelectorJavascript, etag);
                    }
                });
            }
        });
    }

    void saveState(String stateXml)
    {
        Log.debug("Saving state.");
        saveString(mStateFile, stateXml);
    }

    interface StringLoadCompletion
    {
        void onComplete(String str);
    }

    void loadState(final StringLoadCompletion completion)
    {
        Log.debug("Loading state.");
        loadString(mStateFile, completion);
    }

    /**
     * There is no completion, so the caller returns at once and cannot learn whether the write
     * succeeded.
     */
    private void saveString(final File path, final String str)
    {
        mBackgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run() {
                Helpers.saveStringToDisk(path, str);
            }
        });
    }

    private void loadString(final File path, final StringLoadCompletion completion)
    {
        mBackgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run() {
                final String stateXml = Helpers.loadStringFromDisk(path);

                mMainExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        completion.onComplete(stateXml);
                    }
                });
            }
        });
    }
}
