/*
 * Produces one page image as a TiledBitmap for an ImageRenderQueue job. The queue builds the
 * operation with a page orientation, target size, purpose and gamma flag, attaches its job record
 * as user info, and passes it to the rule engine. doOperation then takes one of two paths.
 * Full-size pages backed by an MDF file reference are drawn natively into tiles. Thumbnails and
 * other file types are decoded from the issue's files, either whole or as a grid of regions. The
 * cache and tile divider are read from the job record, so the user info must be set before the
 * operation runs.
 */
package fi.selbenix.editions.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.cache.BitmapUtils;
import fi.selbenix.editions.reader.cache.ImageCache;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.PageFileReference;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.util.BitmapTiler;
import fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.editions.reader.util.ImagePurpose;

import java.io.IOException;
import java.util.ArrayList;

public class ImageRenderOperation extends Operation {

    private PageOrientation mPageOrientation;
    private int mWidth;
    private int mHeight;
    /**
     * Purpose value as understood by ImagePurpose; only its thumbnail test is used here, to choose
     * between the thumbnail and full-size paths.
     */
    private int mPurpose;
    private boolean mUseGammaCorrection;

    public ImageRenderOperation(PageOrientation pageOrientation, int width, int height, int purpose,
                                boolean useGammaCorrection) {
        super(true);
        mPageOrientation = pageOrientation;
        mWidth = width;
        mHeight = height;
        mPurpose = purpose;
        mUseGammaCorrection = useGammaCorrection;
    }

    @Override
    protected OperationResults doOperation() {

        // Thumbnails never take the MDF path, even when the page reference is MDF; they always go
        // through loadBitmap and the page's thumbnail list.
        boolean isThumbnail = ImagePurpose.isSizeThumbnail(mPurpose);
        try {
            TiledBitmap bitmap = null;

            if (!isThumbnail && mPageOrientation.getPageFileReference().getType() ==
                    PageFileReference.PageFileReferenceType.MDF) {
                Bitmap[] tiledBitmap = renderMDFBitmap(
                        mPageOrientation,
                        mWidth, mHeight, mUseGammaCorrection);
                if (tiledBitmap != null) {
                    // This path passes the constant 8 as the divider, not the job's legacy divider
                    // that the decode path below uses.
                    bitmap = new TiledBitmap(tiledBitmap, mWidth, mHeight, 8);
                }
            } else {
                Bitmap[] tiledBitmap = loadBitmap(
                        isThumbnail, getImageCache());
                if (tiledBitmap != null) {
                    bitmap = new TiledBitmap(tiledBitmap, mWidth, mHeight, getLegacyTileSizeDivider());
                }
            }

            // A null tile array, meaning the renderer or decoder produced nothing, becomes a
            // failed result rather than an empty bitmap.
            if (bitmap == null) {
                return new OperationResults(new Exception("null bitmap decoded"));
            }

            return new OperationResults(bitmap);
        } catch (Exception e) {
            Log.error("Exception while rendering bitmap", e);
            return new OperationResults(new Exception("Exception while rendering bitmap"));
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; every
            // image cache is cleared before the failure is reported, so later renders have memory
            // to work with.
            EditionsReader.getInstance().getImageCacheManager().clearAllCaches();
            Log.error("OOM while rendering bitmap, cleared caches", e);
            return new OperationResults(new Exception("Out of memory while rendering bitmap"));
        }
    }

    private static Bitmap[] renderMDFBitmap(PageOrientation pageOrientation, int width, int height, boolean useGammaCorrection) {
        PageFileReference mdfFileReference = pageOrientation.getPageFileReference();
        IssueFileSource issueFileSource = pageOrientation.getPage().getIssue().getIssueFileSource();
        return ImageRenderQueue.drawTiledBitmapScaled(
                issueFileSource.fileStream(mdfFileReference.getMdfPath()),
                issueFileSource.fileStream(mdfFileReference.getBitmapStorePath()),
                issueFileSource.fileStream(mdfFileReference.getTextStorePath()),
                issueFileSource.getIssueContentsDir().getAbsolutePath(),
                width, height, useGammaCorrection
        );
    }

    /**
     * Decodes the page or thumbnail file into an array with divider squared slots. With divider 1,
     * the single slot holds the whole image: thumbnails are returned as decoded, while full-size
     * images are redrawn at the exact target size through drawBitmapScaled with opacity forced.
     * Returns null only when that whole-image decode yields null.
     */
    private Bitmap[] loadBitmap(boolean isThumbnail, ImageCache imageCache) throws IOException {
        String resolvedFilename = ImageRenderQueue.resolveRelativeImageFilename(mPageOrientation, mWidth, mHeight,
                isThumbnail);
        IssueFileSource issueFileSource = getPage().getIssue().getIssueFileSource();
        int tileSizeDivider = getLegacyTileSizeDivider();
        Bitmap[] bitmap = new Bitmap[tileSizeDivider * tileSizeDivider];

        if (tileSizeDivider == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888 and has no alpha
            // channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap decodedBitmap = ExtendedFormatsBitmapUtils.decodeSampledBitmapFromStream(resolvedFilename,
                    issueFileSource.fileStream(resolvedFilename), mWidth, mHeight, imageCache, options);
            if (decodedBitmap == null) {
                return null;
            }
            bitmap[0] = isThumbnail ? decodedBitmap
                    : ImageRenderQueue.drawBitmapScaled(decodedBitmap, mWidth, mHeight, true);
        } else {
            // Each tile is the target size divided by the divider, as the readers lay the tiles
            // out. For example, 4000x3000 with divider 2 gives 2000x1500 tiles.
            int tileWidth = mWidth / tileSizeDivider;
            int tileHeight = mHeight / tileSizeDivider;
            BitmapTiler bitmapTiler = new BitmapTiler(mWidth, mHeight, tileWidth, tileHeight);
            ArrayList<Rect> allTiles = bitmapTiler.allTiles();
            // Tile i goes into array slot i. Tiles of the size divided by the divider come out as
            // divider squared, one per slot.
            for (int i = 0; i < allTiles.size(); i++) {
                // A new stream on the same file is opened for each tile, so the file is read once
                // per tile.
                bitmap[i] = BitmapUtils.decodeBitmapRegionFromFile(issueFileSource.fileStream(resolvedFilename),
                        allTiles.get(i), imageCache);
            }
        }

        return bitmap;
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }

    @Override
    public Page getPage() {
        return mPageOrientation.getPage();
    }

    @Override
    public Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    @Override
    public int getIntraPagePriority() {
        return 0;
    }

    /**
     * Both accessors cast the job record that ImageRenderQueue.startJob stores as user info.
     * Calling them before that point, or on an operation with other user info, fails with a cast
     * or null pointer exception.
     */
    ImageCache getImageCache() {
        return ((ImageRenderQueue.ImageRenderJob) this.getUserInfo()).imageCache;
    }

    int getLegacyTileSizeDivider() {
        return ((ImageRenderQueue.ImageRenderJob) this.getUserInfo()).legacyTileSizeDivider;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer(super.toString());
        // Inserts the size in front of the last two characters of the base description, so that
        // string must be at least two characters long.
        result.insert(result.length() - 2, ", size=(" + mWidth + ", " + mHeight + ")");
        return result.toString();
    }
}
