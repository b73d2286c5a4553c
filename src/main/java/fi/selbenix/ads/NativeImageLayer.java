/*
 * An image view that shows one ad image file, decoded off the UI thread and downsampled to a bound
 * taken from the display size and the required orientation. Loading happens in the constructor or
 * later through loadImage; unloadImage and dispose cancel a decode in flight through flags checked
 * when it completes. The view hides itself with alpha 0 when its laid-out shape does not match the
 * required orientation. getImageRect reports where a fitted image of the given size sits inside
 * the view.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.BitmapUtils;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {
    private final IntSize mMaxImageSize;
    private final int mRequiredOrientation;
    private final IntSize mImageSize;
    private final String mImagePath;
    private final Executor mExecutor;
    private boolean mImageLoaded;
    private boolean mDisposed;

    /**
     * Orientation codes are 1 portrait, 2 landscape, anything else a square bound. Example: on a
     * 1080x2340 display, orientation 2 bounds decoding to 2340x1080, and 0 bounds it to 1080x1080.
     * A scale of 1 crops to fill; any other value fits the whole image.
     */
    public NativeImageLayer(Context context, String theImagePath, int scale, int requiredOrientation, Executor executor, IntSize size,
            boolean shouldLoadImageImmediately) {
        super(context);

        mRequiredOrientation = requiredOrientation;

        mImagePath = theImagePath;
        mExecutor = executor;
        mImageSize = size;

        IntSize displaySize = Helpers.getDisplayResolution(context);
        int minDisplaySize = Math.min(displaySize.width, displaySize.height);
        int maxDisplaySize = Math.max(displaySize.width, displaySize.height);

        switch (requiredOrientation) {
            case 1: // portrait
                mMaxImageSize = new IntSize(minDisplaySize, maxDisplaySize);
                break;
            case 2: // landscape
                mMaxImageSize = new IntSize(maxDisplaySize, minDisplaySize);
                break;
            default:
                mMaxImageSize = new IntSize(minDisplaySize, minDisplaySize);
                break;
        }

        setAdjustViewBounds(true);

        if (scale == 1) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        if (shouldLoadImageImmediately) {
            loadImage(mImagePath, mExecutor);
        }
    }

    public void loadImage() {
        if (mImageLoaded) {
            Log.verbose("Image has been loaded.");
            return;
        }

        loadImage(mImagePath, mExecutor);
    }

    public void unloadImage() {
        if (!mImageLoaded) {
            return;
        }

        setImageDrawable(null);
        mImageLoaded = false;
    }

    @Override public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // 0 means any orientation is accepted
        if (mRequiredOrientation == 0) return;

        int currentOrientation;

        // A square view counts as portrait, since only a strictly wider view is landscape.
        if (newWidth > newHeight) {
            currentOrientation = 2;
        } else {
            currentOrientation = 1;
        }

        if (currentOrientation != mRequiredOrientation) {
            // Alpha rather than visibility keeps the layout unchanged; isVisible reads the same
            // alpha.
            setAlpha(0.0f);
        } else {
            setAlpha(1.0f);
        }
    }

    @Override public void dispose() {
        setImageDrawable(null);
        mDisposed = true;
    }

    public IntSize getImageSize() {
        return mImageSize;
    }

    /**
     * Computes the fitted image's box from the size given at construction, not from the decoded
     * bitmap. Example: for a 1000x500 view (ratio 2.0) and a 1000x1000 image (ratio 1.0), the else
     * branch gives w=500 and l=250, so the rect is (250,0,750,500). Returns null when no size was
     * given.
     */
    public Rect getImageRect() {
        IntSize imageSize = getImageSize();

        if (null == imageSize) return null;

        int l = 0;
        int t = 0;
        int r = getWidth();
        int b = getHeight();

        float imageViewRatio = (float) r / b;
        float imageRatio = (float) imageSize.width / imageSize.height;

        if (imageRatio > imageViewRatio) {
            int h = (int) ((float) r / imageRatio);
            t = (b - h) / 2;
            b = t + h;
        } else {
            int w = (int) ((float) b * imageRatio);
            l = (r - w) / 2;
            r = l + w;
        }

        return new Rect(l, t, r, b);
    }

    public boolean isVisible() {
        return getAlpha() > 0.001f;
    }

    private void loadImage(final String theImagePath, final Executor executor) {
        // Set before the async work starts, so further public loadImage calls do not start a
        // second decode.
        mImageLoaded = true;

        Log.verbose("Loading image: " + theImagePath);

        LegacyAsyncTask.asyncTask(() -> {
            if (mDisposed) {
                Log.verbose("Image loading cancelled.");
                return null;
            }

            File imageFile = new File(theImagePath);

            // A missing file returns a null bitmap, which reaches the completion step and is
            // logged as a failed load.
            if (!imageFile.exists()) {
                Log.error("Image file does not exist: " + theImagePath);
                return null;
            }

            return BitmapUtils.decodeSampledBitmapFromFile(imageFile, mMaxImageSize.width, mMaxImageSize.height);
        }, image -> {
            // Checked again here because dispose can run while the decode is in progress; without
            // this, a disposed view would get a bitmap. An unloadImage in between also cancels it.
            if (mDisposed || !mImageLoaded) {
                Log.verbose("Image loading cancelled.");
                return null;
            }

            if (null != image) {
                Log.verbose("Image loaded.");
                setImageBitmap(image);
            } else {
                Log.error("Image loading failed.");
            }

            return null;
        }, executor);
    }
}
