package fi.selbenix.editions.reader.cache;

import fi.selbenix.common.Log;

/**
 * A reference counting wrapper. Construct with {@link #ReferenceCount(Object, fi.selbenix.editions.reader.cache.ReferenceCount.ReferenceCountListener)} to hold on
 * to/be able to access an object. Calling {@link #retain()} increases the reference count,
 * guaranteeing the object can be accessed with {@link #getObject()} while the count is  > 0.
 * Once it drops to 0 the object can no longer be accessed.
 */
public class ReferenceCount<T>
{
	/**
	 * onFree runs inside release, while this reference's lock is held.
	 */
	interface ReferenceCountListener<T>
	{
		void onFree(ReferenceCount<T> reference, T object);
	}

	private final T mObject;
	private final ReferenceCountListener<T> mReferenceCountListener;
	private int mReferenceCount;

	ReferenceCount(T object, ReferenceCountListener<T> listener)
	{
		mObject = object;
		mReferenceCountListener = listener;
		// Starts at 1 for the creator, who must release it once.
		mReferenceCount = 1;
	}

	/**
	 * Get the object. This method must only be called in cases when the reference count is still > 0.
	 */
	public T getObject()
	{
		// Returns the object even if it is released right after the check.
		if(getReferenceCount() == 0) {
			throw new IllegalStateException("reference count has reached 0");
		}

		return mObject;
	}

	/**
	 * Get the current reference count.
	 */
	public synchronized int getReferenceCount()
	{
		return mReferenceCount;
	}

	/**
	 * Increase the reference count. This method must only be called in cases when the reference count is still > 0.
	 */
	public synchronized void retain()
	{
		if(mReferenceCount == 0) {
			throw new IllegalStateException("reference count has already reached 0");
		}

		mReferenceCount++;
		Log.verbose("Reference count: " + mReferenceCount);
	}

	/**
	 * Decrease the reference count. If the count reaches 0, the internal {@link
	 * fi.selbenix.editions.reader.cache.ReferenceCount.ReferenceCountListener} is notified. This method must only be called in cases when the reference count is still > 0.
	 */
	public synchronized void release()
	{
		if(mReferenceCount == 0) {
			throw new IllegalStateException("reference count is already 0");
		}

		// The listener fires once, on the step from 1 to 0. After that retain, release and
		// getObject all throw.
		mReferenceCount--;
		if(mReferenceCount == 0) {
			mReferenceCountListener.onFree(this, mObject);
		}

		Log.verbose("Reference count: " + mReferenceCount);
	}
}
