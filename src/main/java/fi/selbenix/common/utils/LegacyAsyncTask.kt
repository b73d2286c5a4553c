/*
 * Runs a block on a background scheduler and passes its result to a callback on the UI executor,
 * returning a Disposable for the subscription. The default scheduler is the io scheduler unless an
 * executor is given. The void variants adapt Unit-returning blocks onto the same pipeline.
 */
@file:JvmName("LegacyAsyncTask")

package fi.selbenix.common.utils

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.concurrent.Executor

@JvmOverloads
fun <T> asyncTask(backgroundBlock: () -> T, mainBlock: (T) -> Unit = {}, executor: Executor? = null): Disposable {
    return Single.just(Unit)
            .observeOn(executor?.let(Schedulers::from) ?: Schedulers.io())
            .map { Optional(backgroundBlock()) }
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .subscribeBy({
                // Failures from backgroundBlock are rethrown from the error callback, not
                // swallowed.
                throw it
            }, {
                mainBlock(it.value as T)
            })
}

@JvmOverloads
fun voidAsyncTask(backgroundBlock: () -> Unit, mainBlock: () -> Unit, executor: Executor? = null): Disposable {
    return asyncTask<Unit?>(backgroundBlock, { mainBlock() }, executor)
}

fun voidAsyncTask(backgroundBlock: () -> Unit, executor: Executor? = null): Disposable {
    return voidAsyncTask(backgroundBlock, {}, executor)
}
