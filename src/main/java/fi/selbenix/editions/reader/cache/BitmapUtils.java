/*
 * Decodes images from streams into Android bitmaps in one of two ways: downsampled to about a
 * requested size in two passes over one buffered stream, or a rectangle at full resolution in
 * RGB_565. It can also read only the pixel dimensions. Both bitmap paths record the call in the
 * given ImageCache's Stats, keyed by the requested width and height.
 */
package fi.selbenix.editions.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils
{
	private BitmapUtils()
	{ }

	/**
	 * options may be null; if one is passed in, it is changed in place and keeps the final
	 * inJustDecodeBounds and inSampleSize values.
	 */
	public static Bitmap decodeSampledBitmapFromFile(InputStream inputStream, int requiredWidth, int requiredHeight, ImageCache cache, BitmapFactory.Options options)
		throws IOException
	{
		if(options == null) {
			options = new BitmapFactory.Options();
		}

		// The first pass only reads the image header into outWidth and outHeight; no pixels are
		// allocated. The stream is marked so the second pass starts from the beginning again.
		inputStream = new BufferedInputStream(inputStream);
		inputStream.mark(Integer.MAX_VALUE);
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inputStream, null, options);

		// Calculate sample size
		options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);

		// Actual decoding
		options.inJustDecodeBounds = false;
		// The mark limit of Integer.MAX_VALUE lets the buffer hold everything the bounds pass
		// read, so reset can rewind to the start.
		inputStream.reset();
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

		// decoded is passed as LOG_STATS, which is true, so each call counts one decode under a
		// key such as "1000x750".
		cache.getStats().log(requiredWidth, requiredHeight, ImageCache.LOG_STATS, false, null, false);
		return bitmap;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight)
	{
		return calculateInSampleSize(options, requestedWidth, requestedHeight, false);
	}

	/**
	 * Example: a 4000x3000 original with a 1000x750 request gives 2; with applyFillRatio it gives
	 * 8.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight, boolean applyFillRatio)
	{
		final int originalHeight = options.outHeight;
		final int originalWidth = options.outWidth;

		int inSampleSize = 1;

		if(originalHeight > requestedHeight || originalWidth > requestedWidth) {
			final int halfHeight = originalHeight / 2;
			final int halfWidth = originalWidth / 2;

			// Doubling stops once either halved side is no longer above the request. For the
			// example, 2000/2 = 1000 is not above 1000, so the loop ends at 2.
			while((halfHeight / inSampleSize) > requestedHeight
				&& (halfWidth / inSampleSize) > requestedWidth) {
				inSampleSize *= 2;
			}

			// For the example, actualSize = 12,000,000 / 2 = 6,000,000 and the limit is 1,500,000.
			// Two more doublings reach 8, where actualSize is 1,500,000.
			if(applyFillRatio) {
				long actualSize = originalWidth * originalHeight / inSampleSize;
				final int requestedSize = requestedWidth * requestedHeight;
				final long allowedActualSize = 2 * requestedSize; // 100% "block" fill ratio

				while(actualSize > allowedActualSize) {
					inSampleSize *= 2;
					actualSize /= 2;
				}
			}
		}

		return inSampleSize;
	}

	public static Bitmap decodeBitmapRegionFromFile(InputStream inputStream, Rect rect, ImageCache cache)
		throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = 1;
		options.outWidth = rect.width();
		options.outHeight = rect.height();

		BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
		Bitmap bitmap;
		try {
			bitmap = decoder.decodeRegion(rect, options);
		} finally {
			// The decoder is recycled in finally, so its native resources are released even when
			// decodeRegion throws.
			decoder.recycle();
		}

		cache.getStats().log(rect.width(), rect.height(), ImageCache.LOG_STATS, false, null, false);
		return bitmap;
	}

	public static IntSize decodeSizeFromBitmapStream(InputStream inputStream)
		throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only the header is read and the stream is not rewound, so the caller cannot reuse it for
		// pixels.
		BitmapFactory.decodeStream(inputStream, null, options);
		return new IntSize(options.outWidth, options.outHeight);
	}
}
