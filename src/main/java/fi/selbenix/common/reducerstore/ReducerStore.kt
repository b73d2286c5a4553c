/*
 * Value changes only via send: the reducer gives the next value and effects, the change is
 * published, then each effect runs, feeding emitted actions back to send.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class ReducerStore<Value, Action>(
    private val initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    private val requiredLooper: Looper? = null,
    private var value: Value = initialValue,
    private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create(),
) {

    fun send(action: Action) {
        // With a required looper set, a send from any other looper throws.
        if (requiredLooper != null && Looper.myLooper() != requiredLooper) {
            throw AssertionError("Wrong looper: Expected $requiredLooper, got ${Looper.myLooper()}))")
        }
        val (newValue, effects) = reducer.run(value, action)
        updateValue(newValue)
        effects.forEach { effect -> effect.run {
                action -> send(action)
            }
        }
    }

    private fun updateValue(value: Value) {
        // Subscribers get the change before value is reassigned, so getCurrentValue inside onNext
        // still returns the old value.
        valuePublisher.onNext(StoreValueChange(old = this.value, new = value))
        this.value = value
    }
    
    fun getValueObservable(): Observable<StoreValueChange<Value>> = valuePublisher
    fun getCurrentValue(): Value = value
}
