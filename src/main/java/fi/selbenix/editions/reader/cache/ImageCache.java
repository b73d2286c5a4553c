package fi.selbenix.editions.reader.cache;

import fi.selbenix.editions.reader.rendering.TiledBitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores and provides access to bitmap caches.
 * Use {@link ImageCacheManager#getCache(int)} to get an instance.
 *
 */
public class ImageCache
{
	public static final boolean LOG_STATS = true;

	/**
	 * Used unless setMemCacheSizePercent is called.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024 * 1024 * 5; // 5MB, in bytes

	/**
	 * Parameter object for creating {@link ImageCache} instances.
	 */
	public static class ImageCacheParams
	{
		/**
		 * The maximum number of bytes that the cache is allowed to use.
		 */
		public int memCacheSize = DEFAULT_CACHE_SIZE;

		/**
		 * Sets the memory cache size based on a percentage of the maximum available VM memory.
		 *
		 * @param percent a value between 0.01 and 0.8 (inclusive)
		 */
		public void setMemCacheSizePercent(float percent)
		{
			if(percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
					+ "between 0.01 and 0.8 (inclusive)");
			}

			// For example, 0.25 of a 256 MB heap gives 64 MB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
		}
	}

	private final ImageCacheParams mCacheParams;

	private final ReferenceCountCache<TiledBitmap> mMemoryCache;

	private Stats mStats;

	/**
	 * Use {@link ImageCacheManager#getCache(int)} to get an instance.
	 */
	public ImageCache(ImageCacheParams cacheParams)
	{
		mCacheParams = cacheParams;
		// Entries are measured by TiledBitmap.sizeOf, so memCacheSize limits the sum of those
		// values rather than the number of entries.
		mMemoryCache = new ReferenceCountCache<TiledBitmap>(cacheParams.memCacheSize) {

			@Override
			protected int sizeOf(String key, ReferenceCount<TiledBitmap> value)
			{
				return value.getObject().sizeOf();
			}
		};
	}

	/**
	 * The returned handle is already retained for the caller, who must release it. Null keys or
	 * bitmaps store nothing and return null.
	 */
	public ReferenceCount<TiledBitmap> addBitmapToCache(String key, TiledBitmap bitmap)
	{
		if(key != null && bitmap != null) {
			return mMemoryCache.put(key, bitmap);
		}
		else {
			return null;
		}
	}

	/**
	 * @return Suceeds (i.e. doesn't return null) if this bitmap has been accessed recently,
	 *         or null if it has been evicted. 
	 */
	public ReferenceCount<TiledBitmap> getBitmapFromMemCache(String key)
	{
		// A hit retains the entry for the caller, who must release it. A miss returns null.
		return mMemoryCache.get(key);
	}

	public void clearCache()
	{
		// Entries still retained elsewhere stay usable until their last release.
		mMemoryCache.evictAll();
	}

	@Override
	public String toString()
	{
		return "ImageCache@" + Integer.toHexString(super.hashCode()) + "{ mMemoryCache.size: "
			+ mMemoryCache.size() + '}';
	}

	/**
	 * Created on first use and shared by later calls.
	 */
	public Stats getStats()
	{
		if(mStats == null) {
			mStats = new Stats();
		}

		return mStats;
	}

	public String dumpToString()
	{
		return "ImageCache@" + Integer.toHexString(super.hashCode()) + "{ mMemoryCache.size: "
			+ mMemoryCache.size() + '}';
	}

	/**
	 * Counters are grouped by requested size, under keys such as "400x300".
	 */
	public class Stats
	{
		public class StatsEntry
		{
			public long numDecoded;
			public long numReused;
			public long numReuseFound;
			public long numCacheHit;
		}

		private final HashMap<String, StatsEntry> mStatsMap = new HashMap<>();

		private final StringBuilder mBuilder = new StringBuilder();

		/**
		 * Only Boolean.TRUE increments a counter; false and null are ignored.
		 */
		public void log(int requestedWidth, int requestedHeight, Boolean decoded, Boolean reused, Boolean cacheHit, Boolean reuseFound)
		{
			StatsEntry entry = get(requestedWidth, requestedHeight);

			if(Boolean.TRUE.equals(decoded)) {
				entry.numDecoded++;
			}

			if(Boolean.TRUE.equals(reused)) {
				entry.numReused++;
			}

			if(Boolean.TRUE.equals(cacheHit)) {
				entry.numCacheHit++;
			}

			if(Boolean.TRUE.equals(reuseFound)) {
				entry.numReuseFound++;
			}
		}

		public StatsEntry get(int requestedWidth, int requestedHeight)
		{
			// One builder is reused for every lookup, so it is reset before each key is built.
			mBuilder.setLength(0);
			String key = mBuilder.append(requestedWidth).append('x').append(requestedHeight).toString();
			StatsEntry entry = mStatsMap.get(key);
			if(entry == null) {
				entry = new StatsEntry();
				mStatsMap.put(key, entry);
			}

			return entry;
		}

		public String dumpToString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Stats, memory hits/misses: ");
			builder.append(mMemoryCache.hitCount()).append('/')
				.append(mMemoryCache.missCount());
			builder.append(", memory alloc/max/%: ");
			// Sizes are shown in units of 1024, and the percentage is truncated to an int.
			builder.append(mMemoryCache.size() / 1024.0f).append('/')
				.append(mMemoryCache.maxSize() / 1024.0f).append('/')
				.append((int) (mMemoryCache.size() / (float) mMemoryCache.maxSize() * 100.0f));

			for(Map.Entry<String, StatsEntry> iterator : mStatsMap.entrySet()) {
				StatsEntry statsEntry = iterator.getValue();

				builder.append(", {");
				builder.append(iterator.getKey());
				builder.append(", decoded: ");
				builder.append(statsEntry.numDecoded);
				builder.append(", reuse try/actual: ");
				builder.append(statsEntry.numReused);
				builder.append('/');
				builder.append(statsEntry.numReuseFound);
				builder.append('}');
			}

			return builder.toString();
		}
	}
}
