/*
 * Holds a non-null value that is set once through a SingleSubject: get(block) runs its callback
 * once set is called, get() returns null until then, and getOrSet takes the value from setterBlock
 * when none is stored.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class ProviderSingleWrapper<T : Any> {
    private val singleSubject: SingleSubject<T> = SingleSubject.create()
    val single: Single<T> = singleSubject

    fun isSet() = this.singleSubject.hasValue()

    fun set(value: T) {
        singleSubject.onSuccess(value)
    }

    fun get(block: (t: T) -> Unit) {
        (this.singleSubject.subscribe { block(it!!) })
            .ignoreDisposable()
    }

    /**
     * hasValue is checked first so that blockingGet returns at once instead of waiting.
     */
    fun get(): T? {
        return if (singleSubject.hasValue()) singleSubject.blockingGet() else null
    }

    fun getOrSet(setterBlock: () -> T): T {
        return this.get() ?: run {
            val value = setterBlock()
            this.set(value)
            value
        }
    }

    suspend fun value() = single.valueOrThrow()
    suspend fun valueOrNull() = single.valueOrNull()
}
