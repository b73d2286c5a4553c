/*
 * Schedules page image renders, merges duplicate requests and delivers results to listeners
 * through the image caches. A request first has its size clamped to the source image on a
 * background handler thread. It then continues on the main thread. There the memory cache is
 * checked, an identical pending job is joined, or a new ImageRenderJob is created and its
 * ImageRenderOperation is handed to the rule engine. Completion callbacks are reposted to the main
 * thread, where the result is cached, the job leaves the pending list and each live listener is
 * called.
 */
package fi.selbenix.editions.reader.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.EditionsReaderGlobals;
import fi.selbenix.editions.reader.cache.ImageCache;
import fi.selbenix.editions.reader.cache.ReferenceCount;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Thumbnail;
import fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.editions.reader.util.ImagePurpose;
import fi.selbenix.editions.reader.util.ZoomFactor;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageRenderQueue implements Operation.Listener {

    private final Context mContext;
    private final RuleEngine mRuleEngine;
    private final Handler mBackgroundThreadHandler;
    private final Handler mMainThreadHandler;
    /**
     * Pending jobs. They are added in renderImage, and a job leaves the list when its operation
     * finishes or fails, or when cancelRenderings drops it.
     */
    private final ArrayList<ImageRenderJob> mJobs = new ArrayList<>();
    private final boolean mUseGammaCorrection;

    public ImageRenderQueue(Context context, RuleEngine ruleEngine, int renderVariant) {
        mContext = context;
        mRuleEngine = ruleEngine;
        HandlerThread bitmaprendererBackgroundThread = new HandlerThread(this.toString());
        bitmaprendererBackgroundThread.start();
        mBackgroundThreadHandler = new Handler(bitmaprendererBackgroundThread.getLooper());
        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();
        // Gamma correction is on for render variants 2 and above, and is passed to every operation
        // this queue starts.
        mUseGammaCorrection = (renderVariant >= 2);
    }

    /**
     * Scales a decoded bitmap to exactly width by height through ImagePageRenderer;
     * ImageRenderOperation calls it with alwaysOpaque true for full-size images.
     */
    protected static Bitmap drawBitmapScaled(Bitmap bitmap, int width, int height, boolean alwaysOpaque) {
        return ImagePageRenderer.renderPage(bitmap, width, height, alwaysOpaque);
    }

    protected static Bitmap drawBitmapScaled(InputStream mdfFile, InputStream bitmapStoreFile,
                                             InputStream textStoreFile, String issueContentsDir,
                                             int width, int height, boolean alwaysOpaque) {
        return MDFPageRenderer.renderPage(mdfFile, bitmapStoreFile, textStoreFile, issueContentsDir,
                width, height, alwaysOpaque);
    }

    /**
     * Renders an MDF page natively into an array of tile bitmaps from the page, bitmap store and
     * text store streams.
     */
    protected static Bitmap[] drawTiledBitmapScaled(InputStream mdfFile, InputStream bitmapStoreFile,
                                                    InputStream textStoreFile, String issueContentsDir,
                                                    int width, int height, boolean alwaysOpaque) {
        return MDFPageRenderer.renderTiledPage(mdfFile, bitmapStoreFile, textStoreFile, issueContentsDir,
                width, height, alwaysOpaque);
    }

    /**
     * The guid and the orientation number are joined directly, followed by width, height and
     * purpose separated by colons. For example, guid abc, orientation 0, size 800x600 and purpose
     * 5 give abc0:800:600:5. The same page at another size or purpose is therefore cached
     * separately.
     */
    static String makeCacheKey(PageOrientation pageOrientation, int width, int height, int imagePurpose) {
        return pageOrientation.getPage().getGuid()
                + pageOrientation.getOrientation().toInt()
                + ":" + width + ":" + height + ":" + imagePurpose;
    }

    /**
     * Ad pages may only be rendered as thumbnails; a full-size request for one throws. For
     * thumbnails, the last entry in list order that is at least as large as the request on both
     * axes wins. With thumbnails 200x300 then 400x600 and a 150x250 request, both fit, so the
     * 400x600 path is returned.
     */
    static String resolveRelativeImageFilename(PageOrientation pageOrientation, int width, int height, boolean isThumbnail) {
        if ((pageOrientation.getPage().getAdID() != null) && !isThumbnail) {
            throw new IllegalArgumentException("cannot render full size image for ads");
        }

        if (isThumbnail) {
            Assertions.assertTrue(pageOrientation.areThumbnailsProcessed());
            Assertions.assertTrue(pageOrientation.getThumbnails().size() > 0);

            String correctFile = null;
            for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                if ((width <= thumbnail.getSize().width) && (height <= thumbnail.getSize().height)) {
                    correctFile = thumbnail.getFileReference().getFilePath();
                }
            }
            if (correctFile != null) {
                return correctFile;
            }
            // no thumbnail is large enough: fall back to the last one
            return pageOrientation.getThumbnails().get(pageOrientation.getThumbnails().size() - 1).getFileReference()
                    .getFilePath();
        } else {
            return pageOrientation.getPageFileReference().getFilePath();
        }
    }

    static ImageCache resolveImageCache(int imagePurpose) {
        return EditionsReader.getInstance().getImageCache(resolveImageCacheId(imagePurpose));
    }

    /**
     * Thumbnail purposes and all other purposes map to different cache ids.
     */
    static int resolveImageCacheId(int imagePurpose) {
        return (ImagePurpose.isSizeThumbnail(imagePurpose)
                ? 1
                : 2);
    }

    /**
     * The size check reads image headers, so it runs on the background handler. Its result is
     * posted to the main thread, where all job bookkeeping happens. Exceptions thrown in that
     * main-thread step, such as the ad or thumbnail state checks, are logged and not rethrown, so
     * the listener is then never called.
     */
    public void renderImage(final RenderListener listener, final PageOrientation pageOrientation,
                            final IntSize uncheckedSize, final int imagePurpose) {
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final IntSize checkedSize = checkImageSize(pageOrientation, uncheckedSize,
                        ImagePurpose.isSizeThumbnail(imagePurpose));
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            renderImageWithCheckedSize(listener, pageOrientation, checkedSize, imagePurpose);
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * If either requested dimension exceeds the image, the whole actual size is returned, not a
     * per-axis minimum: a 3000x2000 request against a 2480x3508 image gives 2480x3508. If the size
     * cannot be read, the request is returned unchanged.
     */
    private IntSize checkImageSize(PageOrientation pageOrientation, IntSize uncheckedSize, boolean isThumbnail) {
        String filename = resolveRelativeImageFilename(pageOrientation, uncheckedSize.width, uncheckedSize.height, isThumbnail);

        final IntSize actualSize;
        try {
            // Without a file name, the page's largest zoomed render size for this orientation and
            // the device zoom factor serves as the limit.
            if (filename == null) {
                actualSize = pageOrientation.getPage().maximumZoomedRenderSizeForOrientation(
                        pageOrientation.getOrientation(), ZoomFactor.zoomFactor(mContext));
            } else {
                actualSize = ExtendedFormatsBitmapUtils.decodeSizeFromBitmapStream(filename,
                        pageOrientation.getPage().getIssue().getIssueFileSource().fileStream(filename));
            }
        } catch (Exception e) {
            // on failure, fall back to the requested size
            Log.error(e);
            return uncheckedSize;
        }

        if ((uncheckedSize.width > actualSize.width) || (uncheckedSize.height > actualSize.height)) {
            return actualSize;
        }
        return uncheckedSize;
    }

    /**
     * Chooses the tile divider. When the canvas limits are known and the size exceeds them, the
     * image is decoded as a 2 by 2 grid. Issues with the native render variant throw instead. An
     * uninitialised canvas applies no limit.
     */
    private void renderImageWithCheckedSize(final RenderListener listener,
                                            final PageOrientation pageOrientation,
                                            IntSize size, final int imagePurpose) {
        int legacyTileSizeDivider = 1;
        if (EditionsReaderGlobals.CANVAS.isInitialized() && !EditionsReaderGlobals.CANVAS.isWithinMaxDimensions(size.width, size.height)) {
            if (pageOrientation.getPage().getIssue().isNativeRenderVariant()) {
                throw new IllegalStateException("m2021 variants are not supported on this device");
            }
            legacyTileSizeDivider = 2;
        }
        renderImage(listener, pageOrientation, size.width, size.height, imagePurpose, legacyTileSizeDivider);
    }

    private void renderImage(final RenderListener listener, final PageOrientation pageOrientation,
                             final int width, final int height, final int imagePurpose, int legacyTileSizeDivider) {
        // sanity
        if (pageOrientation.getPage().getIssue().getIssueFileSource() == null) {
            throw new IllegalStateException("Issue must have base path");
        } else if ((width <= 0) || (height <= 0)) {
            throw new UnsupportedOperationException("Width and height must be more than zero (" + width + ", " + height + ")");
        }

        resolveImageCacheId(imagePurpose);
        ImageCache imageCache = resolveImageCache(imagePurpose);

        // check memory bitmap cache
        String cacheKey = makeCacheKey(pageOrientation, width, height, imagePurpose);
        // A hit is delivered synchronously with wasFromCache true, and no job is created.
        ReferenceCount<TiledBitmap> referenceCountedBitmap = imageCache.getBitmapFromMemCache(cacheKey);
        if (referenceCountedBitmap != null) {
            listener.onRenderImage(pageOrientation, width, height, referenceCountedBitmap,
                    imagePurpose, true);
            // Releases the reference taken by getBitmapFromMemCache right after the callback, as
            // operationDidFinish does, so a listener that keeps the bitmap must retain it.
            referenceCountedBitmap.release();
            imageCache.getStats().log(width, height, null, null, true, null);
        } else {
            // check for duplication
            for (ImageRenderJob existingJob : mJobs) {
                // Jobs match on the same PageOrientation instance (identity, not equals), on
                // size and on purpose. A match adds the listener to that job instead of starting a second one.
                if ((existingJob.pageOrientation == pageOrientation) && (existingJob.width == width) &&
                        (existingJob.height == height) && (existingJob.imagePurpose == imagePurpose)) {
                    Log.debug("identical job already submitted");
                    boolean alreadyExists = false;
                    // Cleared weak references are skipped here, not removed; cancelRenderings
                    // prunes them.
                    for (WeakReference<RenderListener> listenerRef : existingJob.listeners) {
                        RenderListener existingListener = listenerRef.get();
                        if (existingListener != null) {
                            if (existingListener == listener) {
                                alreadyExists = true;
                                break;
                            }
                        }
                    }
                    if (!alreadyExists) {
                        existingJob.listeners.add(new WeakReference<RenderListener>(listener));
                    }
                    return;
                }
            }

            // thumbnail rendering needs processed thumbnails to draw from
            if (ImagePurpose.isSizeThumbnail(imagePurpose)) {
                // Checked before any job is queued, so a request without processed thumbnails
                // fails here on the main thread.
                if (!pageOrientation.areThumbnailsProcessed() || (pageOrientation.getThumbnails() == null)) {
                    throw new IllegalStateException("Thumbnails must exist");
                }
            }

            // start new job
            ImageRenderJob info = new ImageRenderJob();
            info.pageOrientation = pageOrientation;
            info.width = width;
            info.height = height;
            info.listeners = new ArrayList<>();
            info.listeners.add(new WeakReference<RenderListener>(listener));
            info.imagePurpose = imagePurpose;
            info.cacheKey = cacheKey;
            info.imageCache = imageCache;
            info.legacyTileSizeDivider = legacyTileSizeDivider;
            // The job is listed before startJob, so a duplicate request that arrives next finds
            // it. startJob also stores the operation on the job, and cancelRenderings needs that
            // operation.
            mJobs.add(info);
            startJob(info);
        }

        if (Log.isDebug()) {
            Log.debug(imageCache.getStats().dumpToString());
        }
    }

    /**
     * Removes the listener, and any cleared reference, from every pending job. The index steps
     * back after each removal so the next entry is not skipped. A job left with no listeners has
     * its operation cancelled and is flagged, so a late completion skips its callbacks. It is
     * removed from mJobs after the scan, because removing it inside the loop would break the
     * iteration.
     */
    public void cancelRenderings(final RenderListener listener) {
        ArrayList<ImageRenderJob> cancelledJobs = new ArrayList<>();
        for (ImageRenderJob job : mJobs) {
            for (int i = 0; i < job.listeners.size(); i++) {
                WeakReference<RenderListener> ref = job.listeners.get(i);
                RenderListener current = ref.get();
                if ((current == null) || (current == listener)) {
                    job.listeners.remove(ref);
                    i--;
                    if (job.listeners.size() == 0) {
                        cancelledJobs.add(job);
                        job.operation.cancel();
                        job.isCancelled = true;
                        Log.info("Cancelling job " + job);
                    }
                }
            }
        }
        if (Log.isDebug()) {
            Log.debug("found " + cancelledJobs.size() + " jobs to be cancelled");
        }
        mJobs.removeAll(cancelledJobs);
    }

    private void startJob(ImageRenderJob info) {
        if (Log.isVerbose()) {
            Log.verbose("startJob, width: " + info.width + ", height: " + info.height
                    + ", imagePurpose: " + ImagePurpose.toString(info.imagePurpose)
                    + ", pageIndex: " + info.pageOrientation.getPage().getIndexInIssue());
        }
        // The job record travels as user info; the two completion callbacks and the operation's
        // cache and divider lookups read it back.
        Operation generateImageOperation = new ImageRenderOperation(
                info.pageOrientation, info.width, info.height, info.imagePurpose, mUseGammaCorrection);
        generateImageOperation.setListener(this);
        generateImageOperation.setUserInfo(info);
        info.operation = generateImageOperation;
        mRuleEngine.addOperation(generateImageOperation);
    }

    // Operation.Listener implementation
    @Override
    public void operationDidFinish(final Operation operation, final Object result) {
        // Completion is handled on the main thread, where mJobs is managed. The bitmap is added to
        // the job's cache even when the job was cancelled, so a later request with the same key
        // can be served from memory.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                TiledBitmap bitmap = (TiledBitmap) result;
                ImageRenderJob info = (ImageRenderJob) (operation.getUserInfo());
                ImageCache imageCache = info.imageCache;
                String cacheKey = info.cacheKey;
                ReferenceCount<TiledBitmap> referenceCountedBitmap = ((cacheKey != null) && (imageCache != null) ?
                        imageCache.addBitmapToCache(cacheKey, bitmap) : null);

                mJobs.remove(info);
                if (!info.isCancelled) {
                    for (WeakReference<RenderListener> listenerRef : info.listeners) {
                        RenderListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onRenderImage(info.pageOrientation, info.width, info.height,
                                    referenceCountedBitmap, info.imagePurpose, false);
                        }
                    }
                }
                // Drops the reference returned by addBitmapToCache after all listeners were
                // called, cancelled or not. Listeners keep the bitmap only by retaining it.
                if (referenceCountedBitmap != null) {
                    referenceCountedBitmap.release();
                }
            }
        });
    }

    @Override
    public void operationDidFailWithError(final Operation operation, final Exception error) {
        // Failures are not cached; each live listener of a job that was not cancelled receives a
        // null bitmap with wasFromCache false.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageRenderJob info = (ImageRenderJob) (operation.getUserInfo());
                mJobs.remove(info);
                if (!info.isCancelled) {
                    for (WeakReference<RenderListener> listenerRef : info.listeners) {
                        RenderListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onRenderImage(info.pageOrientation, info.width, info.height, null, info.imagePurpose, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * One pending render, shared by all listeners asking for the same page orientation instance,
     * size and purpose; it also serves as the operation's user info.
     */
    static class ImageRenderJob {
        PageOrientation pageOrientation;
        int width;
        int height;
        int imagePurpose;
        /**
         * Held as weak references, so a queued job does not keep its listeners reachable.
         */
        ArrayList<WeakReference<RenderListener>> listeners;
        String cacheKey;
        ImageCache imageCache;
        /**
         * 1 for a whole-image decode, or 2 when the size exceeds the canvas limits.
         */
        int legacyTileSizeDivider;
        Operation operation;
        /**
         * Set by cancelRenderings; the completion callbacks then skip all listeners.
         */
        boolean isCancelled;
    }

    /**
     * referenceCountedBitmap is null when the render failed, and the queue releases its own
     * reference once this call returns.
     */
    public interface RenderListener {
        void onRenderImage(PageOrientation pageOrientation, int width, int height,
                           ReferenceCount<TiledBitmap> referenceCountedBitmap, int imagePurpose,
                           boolean wasFromCache);
    }

}
