/*
 * Ties an object's lifetime to a subscription: the object stays referenced until the subscription
 * is disposed.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

/** Holds a reference to an object until disposed. */
internal data class KeepAliveDisposable(private var keepAlive: Any?) : Disposable {

    override fun dispose() { keepAlive = null }
    /**
     * Also true at once if constructed with null.
     */
    override fun isDisposed() = keepAlive == null

    data class WrappingObserver<T>(
        val wrapped: Observer<T>,
        val keepAlive: Any,
    ) : Observer<T> {
        /**
         * Downstream receives a composite, so disposing it disposes the upstream subscription and
         * releases the keep-alive reference together.
         */
        override fun onSubscribe(disposable: Disposable) = wrapped.onSubscribe(CompositeDisposable().apply {
            add(disposable)
            add(KeepAliveDisposable(keepAlive))
        })
        override fun onNext(t: T) = wrapped.onNext(t)
        override fun onError(e: Throwable) = wrapped.onError(e)
        override fun onComplete() = wrapped.onComplete()
    }
}
