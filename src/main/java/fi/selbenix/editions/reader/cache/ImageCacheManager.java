/*
 * Keeps ImageCache instances under integer ids, such as the thumbnail and full-size ids, in a
 * SparseArray. Each id can be set up only once, and getCache throws for an id that was never set
 * up.
 */
package fi.selbenix.editions.reader.cache;

import android.util.SparseArray;

public class ImageCacheManager
{
	public static final int CACHE_ID_THUMBNAILS = 1;
	public static final int CACHE_ID_FULLSIZE = 2;

	private SparseArray<ImageCache> mCaches;

	public ImageCacheManager(int numCaches)
	{
		mCaches = new SparseArray<ImageCache>(numCaches);
	}

	/**
	 * sizePercent outside 0.01 to 0.8 throws IllegalArgumentException before anything is stored.
	 */
	public void setUpCache(int cacheId, float sizePercent)
	{
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
		cacheParams.setMemCacheSizePercent(sizePercent);
		setUpCache(cacheId, new ImageCache(cacheParams));
	}

	public void setUpCache(int cacheId, ImageCache cache)
	{
		// Registering a second cache under an id that is already in use throws instead of
		// replacing the first one.
		if(mCaches.get(cacheId) != null) {
			throw new IllegalStateException("cache already exists: " + cacheId);
		}

		mCaches.put(cacheId, cache);
	}

	public void clearAllCaches()
	{
		// SparseArray is walked by index, and keyAt maps each index back to its cache id.
		for(int index = 0, size = mCaches.size(); index < size; ++index) {
			ImageCache cache = mCaches.get(mCaches.keyAt(index));
			cache.clearCache();
		}
	}

	public ImageCache getCache(int cacheId)
	{
		ImageCache cache = mCaches.get(cacheId);
		if(cache == null) {
			throw new IllegalArgumentException("no such cache: " + cacheId);
		}

		return cache;
	}
}
