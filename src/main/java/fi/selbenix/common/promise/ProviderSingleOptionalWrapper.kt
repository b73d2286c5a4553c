/*
 * Holds a value that is set once through a SingleSubject, wrapped in Optional so that a null T can
 * be stored.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class ProviderSingleOptionalWrapper<T> {
    private var singleSubject: SingleSubject<Optional<T>> = SingleSubject.create()
    val single: Single<Optional<T>> = singleSubject

    fun isSet() = this.singleSubject.hasValue()

    fun set(value: T) {
        singleSubject.onSuccess(Optional(value))
    }

    /**
     * Waits until set is called, then passes the unwrapped value, which may be null despite the
     * cast.
     */
    fun get(block: (t: T) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        (this.singleSubject.subscribe { block(it.value as T) })
            .ignoreDisposable()
    }

    /**
     * Returns null both when nothing is set and when null was stored, so getOrSet calls
     * setterBlock in either case.
     */
    fun get(): T? {
        return if (singleSubject.hasValue()) singleSubject.blockingGet().value else null
    }

    fun getOrSet(setterBlock: () -> T): T {
        return this.get() ?: run {
            val value = setterBlock()
            this.set(value)
            value
        }
    }

    suspend fun value() = single.valueOrThrow().value
}
