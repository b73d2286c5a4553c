package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.subjects.SingleSubject

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Calls [body] when stream completed with value.
 */
inline fun <T> Single<T>.success(crossinline body: (T) -> Unit): Single<T> = this.apply {
    // Returns this same Single, so every call adds its own subscription and a cold Single runs
    // once more per call. A null value never reaches body.
    subscribe { value, _ -> value?.also(body) }
}

/**
 * Calls [body] when stream completed with error.
 */
inline fun <T> Single<T>.error(crossinline body: (Throwable) -> Unit): Single<T> = this.apply {
    subscribe { _, error -> error?.also(body) }
}

/**
 * Calls [body] when stream completed with value or error.
 */
inline fun <T> Single<T>.always(crossinline body: (value: T?, error: Throwable?) -> Unit): Single<T> = this.apply {
    subscribe { value, error -> body(value, error) }
}

inline fun <T> SingleSubject<T>.isCompleted(): Boolean = hasValue() || hasThrowable()

fun <T> SingleEmitter<T>.onSuccessIfNotDisposed(value: T) {
    if (!isDisposed) {
        onSuccess(value)
    }
}

fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) {
        onError(error)
    }
}

/**
 * Suspends coroutine until single is completed and return completed value.
 * It will cancel single when coroutine is canceled.
 */
suspend fun <T> Single<T>.valueOrThrow(): T {
    return suspendCancellableCoroutine { continuation ->
        val disposable = subscribe(
            { continuation.resume(it) },
            { continuation.resumeWithException(it) }
        )
        // Disposing stops the upstream once the coroutine is cancelled; a result arriving after
        // that is not delivered.
        continuation.invokeOnCancellation {
            disposable.dispose()
        }
    }
}

suspend fun <T> Single<T>.valueOrNull(): T? {
    return try {
        valueOrThrow()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.warn(e)
        return null
    }
}

/**
 * Suspends coroutine until single is completed and returns its value or error wrapped in a [Result].
 */
suspend fun <T> Single<T>.valueResult(): Result<T> = suspendCancellableCoroutine { continuation ->
    val disposable = subscribe(
        { continuation.resume(Result.success(it)) },
        { continuation.resume(Result.failure(it)) }
    )
    // Errors resume as Result.failure, so only cancellation makes this throw.
    continuation.invokeOnCancellation {
        disposable.dispose()
    }
}

/**
 * Only next execution is supported. Repeat and subscribe more than one time is not supported now.
 */
fun <T> coroutineSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> { //TODO Test and make the code more readable.
    // Shared by all subscriptions, so a second subscribe overwrites it and dispose cancels only
    // the latest job.
    var job: Job? = null

    return Single
        .create<T> { emitter ->
            job = scope
                .launch {
                    //TODO Start `scope.launch(start = CoroutineStart.LAZY,..)`, inside it start `async` and then `await` on it,
                    // in this case in could it be cancelled.
                    try {
                        // A result that arrives after disposal is dropped rather than emitted.
                        emitter.onSuccessIfNotDisposed(block(this@launch))
                    } catch (throwable: Throwable) {
                        emitter.onErrorIfNotDisposed(throwable)
                    }
                }
        }
        .doOnDispose { job?.cancel() }
        .doFinally { job = null } //To clear internal reference for async block, which can hold inside big classes.
}
