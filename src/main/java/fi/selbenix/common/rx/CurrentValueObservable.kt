/*
 * Exposes a BehaviorSubject as an Observable that cannot push values, while letting callers read
 * its latest value, or check whether it has one, synchronously.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.subjects.BehaviorSubject

public class CurrentValueObservable<T>(
    private val behaviorSubject: BehaviorSubject<T>,
) : Observable<T>() {

    public val value: T get() = behaviorSubject.value
    public val hasValue: Boolean get() = behaviorSubject.hasValue()

    override fun subscribeActual(observer: Observer<in T>) {
        behaviorSubject.subscribe(observer)
    }
}
