package fi.selbenix.editions.reader.cache;

import android.util.LruCache;

import fi.selbenix.common.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Similar to {@link android.util.LruCache} but supports evicting objects that are still in use
 * (i.e. have nonzero reference count). Retrieving an object with {@link #get(String)}) increases
 * its reference count. Once the reference count has reached zero and the object has been evicted,
 * it will be freed by {@link #entryFreed(Object)} and once a stronger reference has been let go of
 * by the caller cannot be reused from cache anymore.
 */
public class ReferenceCountCache<T>
{
	/**
	 * Holds entries that left the LRU but are still retained by callers, until their last release.
	 */
	private final Set<ReferenceCount<T>> mRetainedObjects = Collections.synchronizedSet(new HashSet<ReferenceCount<T>>());

	private final LruCache<String, ReferenceCount<T>> mCache;

	public ReferenceCountCache(int maxSize)
	{
		mCache = new LruCache<String, ReferenceCount<T>>(maxSize) {

			// Runs on eviction, on replacement under the same key, and on evictAll. It drops the
			// cache's own reference. With no other holders the count reaches 0 here, and onFree
			// removes the entry from the set again.
			@Override
			protected void entryRemoved(boolean evicted, String key, ReferenceCount<T> oldValue, ReferenceCount<T> newValue)
			{
				synchronized(ReferenceCountCache.this) {
					mRetainedObjects.add(oldValue);
					oldValue.release();
				}
			}

			@Override
			protected int sizeOf(String key, ReferenceCount<T> value)
			{
				return ReferenceCountCache.this.sizeOf(key, value);
			}
		};
	}

	public final synchronized int size()
	{
		return mCache.size();
	}

	public final ReferenceCount<T> put(String key, T object)
	{
		synchronized(this) {
			ReferenceCount<T> referenceCount = new ReferenceCount<T>(object, new ReferenceCount.ReferenceCountListener<T>() {
				@Override
				public void onFree(ReferenceCount<T> reference, T object)
				{
					ReferenceCountCache.this.onFree(reference, object);
				}
			});

			// The count becomes 2: one for the LRU and one for the returned caller.
			referenceCount.retain();
			// An existing entry under the same key is replaced and released through entryRemoved.
			mCache.put(key, referenceCount);
			return referenceCount;
		}
	}

	public final ReferenceCount<T> get(String key)
	{
		synchronized(this) {
			ReferenceCount<T> referenceCount = mCache.get(key);
			if(referenceCount != null) {
				referenceCount.retain();
			}

			return referenceCount;
		}
	}

	public final synchronized Map<String, ReferenceCount<T>> snapshot()
	{
		return mCache.snapshot();
	}

	public final void evictAll()
	{
		synchronized(this) {
			mCache.evictAll();
			// Entries still retained are no longer tracked, but their last release still calls
			// entryFreed.
			mRetainedObjects.clear();
		}
	}

	public final synchronized int hitCount()
	{
		return mCache.hitCount();
	}

	public final synchronized int missCount()
	{
		return mCache.missCount();
	}

	public final synchronized int maxSize()
	{
		return mCache.maxSize();
	}

	/**
	 * By default every entry counts as 1, so maxSize is an entry count.
	 */
	protected int sizeOf(String key, ReferenceCount<T> value)
	{
		return 1;
	}

	private void onFree(ReferenceCount<T> reference, T object)
	{
		synchronized(this) {
			mRetainedObjects.remove(reference);
			entryFreed(object);
			Log.verbose("Retained objects after free: " + mRetainedObjects.size());
		}
	}

	/**
	 * Hook called once per object when its last reference is released, while this cache's lock is
	 * held.
	 */
	protected void entryFreed(T object)
	{ }
}
