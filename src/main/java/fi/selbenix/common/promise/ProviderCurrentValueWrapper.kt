/*
 * Keeps the latest value from update in a BehaviorSubject and offers it as an observable, a
 * one-shot Single, a nullable snapshot, a callback and a suspend read.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ProviderCurrentValueWrapper<T : Any> {
    private val subject: BehaviorSubject<T> = BehaviorSubject.create()
    val observable: CurrentValueObservable<T> = CurrentValueObservable(subject)

    fun update(value: T) {
        subject.onNext(value)
    }

    val single: Single<T>
        get() = observable.take(1).singleOrError()

    val value: T?
        get() = observable.value

    /**
     * Before any update, block does not run immediately but on the first value; value() suspends
     * in the same way.
     */
    fun last(block: (t: T) -> Unit) {
        val value = value
        if (value != null) {
            block(value)
        } else {
            single.subscribeBy(
                onSuccess = { block(it) }
            )
        }
    }

    suspend fun value(): T = suspendCoroutine { continuation ->
        last { continuation.resume(it) }
    }

}
