package fi.selbenix.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Log;

import java.io.File;

/**
 * Helpers for decoding bitmaps from files at reduced resolution to limit memory use.
 */
public class BitmapUtils {

    public static Bitmap decodeSampledBitmapFromFile(File file, int width, int height) {
        final String path = file.getAbsolutePath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image dimensions into outWidth and outHeight; no pixels are
        // allocated.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options); // just query bounds
        options.inSampleSize = calculateInSampleSize(options, width, height);

        // Must be reset before the real decode, otherwise decodeFile would return null again.
        options.inJustDecodeBounds = false;

        // Loop until the bitmap was loaded successfully, or out of memory exception was not thrown.
        // Instead of throwing out of memory exception, we just double the sample size to load a
        // smaller image and try again. At some point we should get a valid bitmap.
        boolean loadFinished = false;
        Bitmap bitmap = null;
        do {
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                loadFinished = true;
            } catch (OutOfMemoryError e) {
                Log.error("Out of memory while loading image! Trying again with a bigger sample size.");
                System.gc();
                // Doubling halves each dimension, so every retry needs about a quarter of the
                // memory.
                options.inSampleSize *= 2;
            }
        } while (!loadFinished);

        return bitmap;
    }

    /**
     * Returns the largest power of two that still keeps both decoded dimensions at or above the
     * requested size. For a 4000x3000 image and 1000x1000 requested, the halves are 2000x1500.
     * 1500/2 is below 1000, so the result is 2 and the decoded image is 2000x1500.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;
        if (height <= reqHeight && width <= reqWidth) {
            return inSampleSize;
        }

        int halfHeight = height / 2;
        int halfWidth = width / 2;
        while ((halfHeight / inSampleSize) >= reqHeight
            && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

}
