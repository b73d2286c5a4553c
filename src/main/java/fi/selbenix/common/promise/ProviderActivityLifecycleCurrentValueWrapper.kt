/*
 * Keeps the latest value supplied together with an activity, hides it while that activity is
 * stopped and clears it when the activity is destroyed. update records the activity, pushes the
 * value into a BehaviorSubject of Optional and attaches a fresh lifecycle observer to that
 * activity's lifecycle. The observer's callbacks flip isActivityStopped and call reset on destroy.
 * Callers read value synchronously, use single for the subject's latest Optional, or call last to
 * act now or wait for a value.
 */
package fi.selbenix.common.promise

import android.app.Activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * use only for bound activity lifecycle regards, for non bound lifecycle use ProviderCurrentValueWrapper
 * expect that you want to use only latest value
 */
class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {

    private var subject: BehaviorSubject<Optional<T>> = BehaviorSubject.create()
    private var activity: Activity? = null
    private var isActivityStopped: Boolean = false
    private var lifecycleObserver: LifecycleObserver? = null
    val observable: CurrentValueObservable<Optional<T>>
        get() = CurrentValueObservable(subject)

    val value: T?
        get() {
            // While the activity is stopped this returns null even though the subject still holds
            // the value, until onStart clears the flag.
            if (observable.value?.value != null && !isActivityStopped) {
                return observable.value?.value
            }
            return null
        }

    val single: Single<T>
        get() = observable.take(1).singleOrError().map {
            // After reset the Optional holds null, so this throws and the Single fails; last turns
            // that failure into block(null).
            it.value!!
        }

    fun update(activity: ComponentActivity, value: T) {
        this.activity = activity
        subject.onNext(Optional(value))
        lifecycleObserver?.let {
            activity.lifecycle.removeObserver(it)
        }
        val observer = observer()
        activity.lifecycle.addObserver(observer)
        lifecycleObserver = observer
    }

    fun last(block: (t: T?) -> Unit) {
        // If value is null only because the activity is stopped, single still emits the stored
        // value to block.
        val value = value
        if (value != null) {
            block(value)
        } else {
            single.subscribeBy(
                onError = { block(null) },
                onSuccess = { block(it) }
            )
        }
    }

    private fun observer(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {
            private val self get() = this@ProviderActivityLifecycleCurrentValueWrapper

            override fun onStart(owner: LifecycleOwner) {
                if (owner == self.activity) {
                    self.isActivityStopped = false
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                if (owner == self.activity) {
                    self.isActivityStopped = true
                }
            }

            override fun onDestroy(owner: LifecycleOwner) {
                // Only the destruction of the tracked activity clears the value.
                owner.lifecycle.removeObserver(this)
                if (owner == self.activity) {
                    self.reset()
                }
            }
        }
    }

    private fun reset() {
        subject.onNext(Optional(null))
        isActivityStopped = false
        activity = null
    }
}
