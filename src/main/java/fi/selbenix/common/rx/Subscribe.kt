/*
 * Adds Kotlin extension functions that subscribe to each reactive type with lambdas instead of
 * Consumer and Action objects. Parameters left at their defaults get private stub lambdas. The as*
 * helpers detect these stubs by identity and swap in the library's empty consumer or action. A
 * missing error handler becomes loggingErrorConsumer, so such errors are logged as warnings
 * through Log.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.Completable
import fi.selbenix.rxjava.Flowable
import fi.selbenix.rxjava.Maybe
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.annotations.BackpressureKind
import fi.selbenix.rxjava.annotations.BackpressureSupport
import fi.selbenix.rxjava.annotations.CheckReturnValue
import fi.selbenix.rxjava.annotations.SchedulerSupport
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.functions.Action
import fi.selbenix.rxjava.functions.Consumer
import fi.selbenix.rxjava.internal.functions.Functions

// Noop referenced to by default arguments will never be called, they are constants
private val onNextStub: (Any) -> Unit = { _: Any -> }
/**
 * These stubs are only used as markers. The helpers compare incoming lambdas against these exact
 * instances, so a caller passing an equivalent empty lambda of its own still gets it wrapped.
 */
private val onErrorStub: (Throwable) -> Unit = { _: Throwable -> }
private val onCompleteStub: () -> Unit = {}

/**
 * Used wherever the caller gave no onError, so errors from those subscriptions are logged as
 * warnings.
 */
private val loggingErrorConsumer = Consumer<Throwable> { e -> Log.warn(e) }

/**
 * Helper to specialize on internally known functions as early as possible
 */
private fun <T> asConsumer(f: (T) -> Unit): Consumer<T> = if (f === onNextStub)
    /**
     * Only the stub instance itself, checked with ===, maps to the shared empty consumer. Any
     * other function is wrapped.
     */
    Functions.emptyConsumer()
else
    Consumer { f(it) }

/**
 * Matches by equals rather than ===. For the stub lambda this amounts to being the same instance.
 */
private fun asOnErrorConsumer(f: (Throwable) -> Unit): Consumer<Throwable> = when (f) {
    onErrorStub -> loggingErrorConsumer
    else -> Consumer { f(it) }
}

private fun asOnCompleteAction(f: () -> Unit): Action = if (f === onCompleteStub)
    Functions.EMPTY_ACTION
else
    Action { f() }

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onNextStub): Disposable = subscribe(asConsumer(onNext), asOnErrorConsumer(onError), asOnCompleteAction(onComplete))

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
@BackpressureSupport(BackpressureKind.UNBOUNDED_IN)
fun <T : Any> Flowable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onNextStub): Disposable = subscribe(asConsumer(onNext), asOnErrorConsumer(onError), asOnCompleteAction(onComplete))

/**
 * Takes only two callbacks. onSuccess defaults to the (Any) -> Unit stub, which Kotlin accepts as
 * (T) -> Unit.
 */
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onSuccess: (T) -> Unit = onNextStub): Disposable = subscribe(asConsumer(onSuccess), asOnErrorConsumer(onError))

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Maybe<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onSuccess: (T) -> Unit = onNextStub): Disposable = subscribe(asConsumer(onSuccess), asOnErrorConsumer(onError), asOnCompleteAction(onComplete))

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun Completable.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub): Disposable = when {
        // When both handlers are defaults, this calls subscribe() with no arguments.
        onError === onErrorStub && onComplete === onCompleteStub -> subscribe()
        // Only onComplete was given. Errors here are not passed to loggingErrorConsumer, unlike in
        // the other subscribeBy functions.
        onError === onErrorStub -> subscribe(Action { onComplete() })
        else -> subscribe(asOnCompleteAction(onComplete), Consumer { e -> onError(e) })
    }

/**
 * Same as subscribeBy with only onNext set, so errors are logged and completion is ignored.
 */
@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Observable<T>.subscribeNext(onNext: (T) -> Unit): Disposable =
    subscribe(asConsumer(onNext), asOnErrorConsumer(onErrorStub), asOnCompleteAction(onCompleteStub))

/**
 * Same as Single.subscribeBy with only onSuccess set, so errors are logged.
 */
@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Single<T>.subscribeSuccess(onSuccess: (T) -> Unit): Disposable =
    subscribe(asConsumer(onSuccess), asOnErrorConsumer(onErrorStub))
